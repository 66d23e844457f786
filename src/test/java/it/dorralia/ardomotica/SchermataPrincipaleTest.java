package it.dorralia.ardomotica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.dorralia.ardomotica.activity.ActivityPrincipale;
import it.dorralia.ardomotica.modello.DeviceStatus;
import it.dorralia.ardomotica.modello.ModelloPersistente;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SchermataPrincipaleTest {

    @Test
    public void laSchermataMostraLoStatoSalvato() {
        Applicazione.getInstance().getModello().saveBean(Costanti.DEVICE_STATUS, new DeviceStatus(3, 5, 600L, 21.456, new Date()));
        ActivityPrincipale activity = Avvio.avviaApp();

        ImageView immagine = activity.findViewById(R.id.immagineStato);
        assertEquals(R.drawable.ic_control3, shadowOf(immagine.getDrawable()).getCreatedFromResId());
        assertEquals("Temperatura 21.46", Avvio.testo(activity, R.id.testoTemperatura));
        assertTrue(Avvio.testo(activity, R.id.testoTimedCommand).startsWith("Nuova velocità 5 alle "));
        assertTrue(Avvio.testo(activity, R.id.testoUltimoAggiornamento).startsWith("Ultimo aggiornamento: "));
    }

    @Test
    public void senzaStatoITestiRestanoVuoti() {
        ActivityPrincipale activity = Avvio.avviaApp();
        assertEquals("", Avvio.testo(activity, R.id.testoTimedCommand));
        assertEquals("", Avvio.testo(activity, R.id.testoUltimoAggiornamento));
    }

    @Test
    public void loStatoSalvatoSopravviveAlRiavvio() {
        Applicazione.getInstance().getModello().saveBean(Costanti.DEVICE_STATUS, new DeviceStatus(2, 0, 0L, 19.5, new Date()));
        DeviceStatus letto = (DeviceStatus) new ModelloPersistente().getPersistentBean(Costanti.DEVICE_STATUS, DeviceStatus.class);
        assertEquals(2, letto.getVelocity());
        assertEquals(19.5, letto.getTemp(), 0);
    }
}
