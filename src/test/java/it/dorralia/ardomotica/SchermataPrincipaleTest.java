package it.dorralia.ardomotica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.TimePickerDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import it.dorralia.ardomotica.activity.ActivityPrincipale;
import it.dorralia.ardomotica.client.model.Command;
import it.dorralia.ardomotica.client.model.PinValue;
import it.dorralia.ardomotica.client.model.operator.ClientFactory;
import it.dorralia.ardomotica.dispositivo.DispositivoFinto;
import it.dorralia.ardomotica.modello.DeviceStatus;
import it.dorralia.ardomotica.modello.ModelloPersistente;

import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SchermataPrincipaleTest {

    private DispositivoFinto dispositivo;

    @Before
    public void avviaDispositivo() throws Exception {
        // 205 is the device's raw temperature reading. The app converts it with
        // ArdomoticaUtil.convertTemp and shows it as 50.1.
        dispositivo = new DispositivoFinto(0, "casa", "segreta", 205);
        // Every test starts in LOCAL mode, pointed at this device; the INTERNET tests override
        // these values.
        imposta(R.string.prefModalita, "LOCAL");
        imposta(R.string.prefIpDispositivo, "127.0.0.1:" + dispositivo.getPorta());
    }

    @After
    public void fermaDispositivo() {
        dispositivo.ferma();
        // aggiornaViaInternet sets the JVM-wide proxy without clearing it, so it is cleared here.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    static void imposta(int chiave, String valore) {
        Applicazione app = Applicazione.getInstance();
        // commit writes synchronously, so the next read of the preferences already sees the value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(chiave), valore).commit();
    }

    /** Sends a command to the device through the app's client, without the screen. */
    static Command invia(String tipo, long timer, int velocita) throws Exception {
        // A read carries no timer and pins without values, for the reply to fill in; the other
        // types use the timer constructor.
        Command comando = tipo.equals("read") ? new Command(tipo) : new Command(tipo, timer);
        for (int i = 0; i < 6; i++) {
            // Six pins, led_0 to led_5. Speed v sets led_(v-1) to 1 and the others to 0: speed 4
            // lights led_3, and speed 0 lights none.
            comando.addPinValue(tipo.equals("read") ? new PinValue("led_" + i) : new PinValue("led_" + i, i == velocita - 1 ? 1 : 0));
        }
        // execute fills the reply into this same command, which is then returned.
        ClientFactory.getInstance().getClient(ArdomoticaUtil.getClientConfiguration()).execute(comando);
        return comando;
    }

    /** Gives the device a program of speed 2 in which led_2 has no value. */
    static void programmaConUnPinSenzaValore() throws Exception {
        // A 600-second program where led_1 at 1 gives speed 2, and led_2 carries no value.
        Command comando = new Command("timedWrite", 600);
        comando.addPinValue(new PinValue("led_1", 1));
        comando.addPinValue(new PinValue("led_2"));
        ClientFactory.getInstance().getClient(ArdomoticaUtil.getClientConfiguration()).execute(comando);
    }

    static DeviceStatus stato() {
        // Null when the app has stored no status yet, as in the timeout test.
        return (DeviceStatus) Applicazione.getInstance().getModello().getPersistentBean(Costanti.DEVICE_STATUS, DeviceStatus.class);
    }

    static String messaggio() {
        // The message of the most recent alert, whichever screen opened it, turned into a String
        // so assertEquals compares text.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private static int immagine(ActivityPrincipale activity) {
        // The resource id the status image was loaded from, to compare with R.drawable values.
        return shadowOf(((ImageView) activity.findViewById(R.id.immagineStato)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Long-clicks the view, then confirms the date picker and the time picker that it opens at the
     * instant that far from now.
     */
    private static void programma(ActivityPrincipale activity, int vista, int campo, int quantita) {
        Calendar istante = Calendar.getInstance();
        // The target is now plus that amount of the field. For example, HOUR_OF_DAY 2 is two hours
        // ahead, and DAY_OF_MONTH -1 is yesterday.
        istante.add(campo, quantita);
        // A long click opens the date picker first.
        activity.findViewById(vista).performLongClick();
        Dialog data = picker(activity);
        ((DatePickerDialog) data).date(istante.get(Calendar.DAY_OF_MONTH), istante.get(Calendar.MONTH), istante.get(Calendar.YEAR));
        data.findViewById(Dialog.ACTION_POSITIVE).performClick();
        // Lets the confirmation run and show the time picker before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog ora = picker(activity);
        ((TimePickerDialog) ora).hour(istante.get(Calendar.HOUR_OF_DAY)).minute(istante.get(Calendar.MINUTE));
        ora.findViewById(Dialog.ACTION_POSITIVE).performClick();
        // Waits for the command the confirmation started, if there is one; for a past instant
        // there is none.
        Avvio.attendi();
    }

    /** The device holds a program of that speed, due in about that many seconds. */
    private static void assertProgramma(int velocita, long secondi) throws Exception {
        // Reads the device itself through the client, to see what it holds rather than what the
        // screen shows.
        Command letto = invia("read", 0, 0);
        assertEquals(6, letto.getTimedPinValues().size());
        for (PinValue pin : letto.getTimedPinValues()) {
            // Only led_(velocita-1) is 1; with velocita 0, all six are 0.
            assertEquals(pin.getPinId().equals("led_" + (velocita - 1)) ? 1 : 0, (int) pin.getValue());
        }
        // The timer is in seconds within (secondi-120, secondi]. For 7200 that is 7081 to 7200,
        // which covers the dropped seconds and the time spent.
        assertTrue(letto.getTimer() > secondi - 120 && letto.getTimer() <= secondi);
    }

    private static Dialog picker(ActivityPrincipale activity) {
        // Idles first so a freshly shown dialog fragment is attached.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // The last fragment in the list with a live dialog is kept; null comes back when none
            // shows.
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
                dialog = (Dialog) ((DialogFragment) fragment).getDialog();
            }
        }
        return dialog;
    }

    @Test
    public void laSchermataMostraLoStatoSalvato() {
        // Saved before the activity starts, so the screen draws this status at launch: speed 3,
        // program speed 5, timer 600, temperature 21.456.
        Applicazione.getInstance().getModello().saveBean(Costanti.DEVICE_STATUS, new DeviceStatus(3, 5, 600L, 21.456, new Date()));
        ActivityPrincipale activity = Avvio.avviaApp();

        assertEquals(R.drawable.ic_control3, immagine(activity));
        // 21.456 is shown rounded as 21.46.
        assertEquals("Temperatura 21.46", Avvio.testo(activity, R.id.testoTemperatura));
        assertTrue(Avvio.testo(activity, R.id.testoTimedCommand).startsWith("Nuova velocità 5 alle "));
        assertTrue(Avvio.testo(activity, R.id.testoUltimoAggiornamento).startsWith("Ultimo aggiornamento: "));
    }

    @Test
    public void senzaStatoITestiRestanoVuoti() {
        ActivityPrincipale activity = Avvio.avviaApp();
        // With no status, the program and last-update texts stay empty.
        assertEquals("", Avvio.testo(activity, R.id.testoTimedCommand));
        assertEquals("", Avvio.testo(activity, R.id.testoUltimoAggiornamento));
    }

    @Test
    public void loStatoSalvatoSopravviveAlRiavvio() {
        Applicazione.getInstance().getModello().saveBean(Costanti.DEVICE_STATUS, new DeviceStatus(2, 0, 0L, 19.5, new Date()));
        // A new model has nothing in memory, so this read comes from the file, as after a restart.
        DeviceStatus letto = (DeviceStatus) new ModelloPersistente().getPersistentBean(Costanti.DEVICE_STATUS, DeviceStatus.class);
        assertEquals(2, letto.getVelocity());
        assertEquals(19.5, letto.getTemp(), 0);
    }

    @Test
    public void aggiornaLeggeIlDispositivo() throws Exception {
        // Speed 4 and a 600-second program of speed 6 are put on the device before the app starts,
        // so only the refresh can show them.
        invia("write", 0, 4);
        invia("timedWrite", 600, 6);
        ActivityPrincipale activity = Avvio.avviaApp();
        Avvio.menu(activity, R.id.menu_aggiorna);
        Avvio.attendi();

        assertEquals(4, stato().getVelocity());
        assertEquals(6, stato().getTimedVelocity());
        // The device counts the timer down, so a few seconds may have passed: 591 to 600.
        assertTrue(stato().getTimer() > 590 && stato().getTimer() <= 600);
        assertEquals(ArdomoticaUtil.convertTemp(205), stato().getTemp(), 0.001);
        assertEquals(R.drawable.ic_control4, immagine(activity));
        assertEquals("Temperatura 50.1", Avvio.testo(activity, R.id.testoTemperatura));
        assertTrue(Avvio.testo(activity, R.id.testoTimedCommand).startsWith("Nuova velocità 6 alle "));

        // A program with one valueless pin still reads as speed 2, from led_1.
        programmaConUnPinSenzaValore();
        Avvio.menu(activity, R.id.menu_aggiorna);
        Avvio.attendi();
        assertEquals(2, stato().getTimedVelocity());
    }

    @Test
    public void aggiornaViaInternet() throws Exception {
        // The speed is written in LOCAL mode first; the refresh then goes through the proxy to the
        // same device, which checks the name and password.
        invia("write", 0, 2);
        imposta(R.string.prefModalita, "INTERNET");
        imposta(R.string.prefNomeDispositivo, "casa");
        imposta(R.string.prefPasswordDispositivo, "segreta");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(dispositivo.getPorta()));
        ActivityPrincipale activity = Avvio.avviaApp();
        Avvio.menu(activity, R.id.menu_aggiorna);
        Avvio.attendi();
        assertEquals(2, stato().getVelocity());

        // Same screen with a wrong password: the refresh ends in the password error.
        imposta(R.string.prefPasswordDispositivo, "sbagliata");
        Avvio.menu(activity, R.id.menu_aggiorna);
        Avvio.attendi();
        assertEquals(activity.getString(R.string.errorePassword), messaggio());
    }

    @Test
    public void unCampoMancanteVieneElencatoENullaParte() {
        imposta(R.string.prefModalita, "INTERNET");
        imposta(R.string.prefPasswordDispositivo, "segreta");
        ActivityPrincipale activity = Avvio.avviaApp();
        Avvio.menu(activity, R.id.menu_aggiorna);
        // With no name, the check lists the field and sends nothing; the speed button clicked
        // afterwards sends nothing either.
        assertEquals("Configurazione incompleta:\nNome del dispositivo è un campo obbligatorio\n", messaggio());
        activity.findViewById(R.id.bottoneVelocita2).performClick();
        assertEquals(0, dispositivo.getRichieste());
    }

    @Test
    public void unDispositivoCheNonRispondeDaTimeout() {
        // With the device stopped, the refresh is reported with the timeout message and no status
        // is stored.
        dispositivo.ferma();
        ActivityPrincipale activity = Avvio.avviaApp();
        Avvio.menu(activity, R.id.menu_aggiorna);
        Avvio.attendi();
        assertEquals(activity.getString(R.string.erroreTimeout), messaggio());
        assertEquals(null, stato());
    }

    @Test
    public void velocitaCambiaEIgnoraIClicDuranteUnComando() {
        ActivityPrincipale activity = Avvio.avviaApp();
        View bottone3 = activity.findViewById(R.id.bottoneVelocita3);
        // The first click starts a command and disables its button. The speed 5 click and the
        // refresh made while it runs are ignored, leaving one request.
        bottone3.performClick();
        assertFalse(bottone3.isEnabled());
        activity.findViewById(R.id.bottoneVelocita5).performClick();
        Avvio.menu(activity, R.id.menu_aggiorna);
        Avvio.attendi();

        assertEquals(1, dispositivo.getRichieste());
        // Speed 3 set pin 2; the ignored speed 5 would have set pin 4.
        assertEquals(1, dispositivo.getPin(2));
        assertEquals(0, dispositivo.getPin(4));
        // The button is enabled again when the command ends.
        assertTrue(bottone3.isEnabled());
        assertEquals(3, stato().getVelocity());
        assertEquals(R.drawable.ic_control3, immagine(activity));
        // The new status was also saved to file, so a fresh model reads speed 3.
        DeviceStatus dopoIlRiavvio = (DeviceStatus) new ModelloPersistente().getPersistentBean(Costanti.DEVICE_STATUS, DeviceStatus.class);
        assertEquals(3, dopoIlRiavvio.getVelocity());
    }

    @Test
    public void spegniAzzeraIPin() throws Exception {
        invia("write", 0, 2);
        ActivityPrincipale activity = Avvio.avviaApp();
        // The off item writes 0 to every pin and the image becomes the off one.
        Avvio.menu(activity, R.id.menu_spegni);
        Avvio.attendi();
        for (int i = 0; i < 6; i++) {
            assertEquals(0, dispositivo.getPin(i));
        }
        assertEquals(0, stato().getVelocity());
        assertEquals(R.drawable.ic_controloff, immagine(activity));
    }

    @Test
    public void velocitaProgrammata() throws Exception {
        ActivityPrincipale activity = Avvio.avviaApp();
        // A program of speed 4 two hours ahead, which is 7200 seconds.
        programma(activity, R.id.bottoneVelocita4, Calendar.HOUR_OF_DAY, 2);

        assertProgramma(4, 7200);
        assertEquals(4, stato().getTimedVelocity());
        assertTrue(stato().getTimer() > 7200 - 120 && stato().getTimer() <= 7200);
        assertTrue(Avvio.testo(activity, R.id.testoTimedCommand).startsWith("Nuova velocità 4 alle "));
    }

    @Test
    public void unIstantePassatoNonVieneInviato() {
        ActivityPrincipale activity = Avvio.avviaApp();
        // Yesterday is refused with the future-date message before anything is sent.
        programma(activity, R.id.bottoneVelocita4, Calendar.DAY_OF_MONTH, -1);
        assertEquals(activity.getString(R.string.erroreDataFutura), messaggio());
        assertEquals(0, dispositivo.getRichieste());
    }

    @Test
    public void spegnimentoProgrammato() throws Exception {
        invia("write", 0, 5);
        ActivityPrincipale activity = Avvio.avviaApp();
        // A long click on the off item programs speed 0 one hour ahead.
        programma(activity, R.id.menu_spegni, Calendar.HOUR_OF_DAY, 1);

        assertProgramma(0, 3600);
        assertEquals(0, stato().getTimedVelocity());
        assertTrue(Avvio.testo(activity, R.id.testoTimedCommand).startsWith("Nuova velocità 0 alle "));
    }

    @Test
    public void annullaIlProgramma() throws Exception {
        invia("timedWrite", 600, 3);
        ActivityPrincipale activity = Avvio.avviaApp();
        // Cancelling the program leaves the device's timer at 0 and the text showing the
        // no-program string.
        Avvio.menu(activity, R.id.menu_no_timer);
        Avvio.attendi();
        assertEquals(0L, (long) invia("read", 0, 0).getTimer());
        assertEquals(activity.getString(R.string.stringaNoTimedCommand), Avvio.testo(activity, R.id.testoTimedCommand));
    }
}
