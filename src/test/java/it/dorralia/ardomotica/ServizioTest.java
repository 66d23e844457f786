/*
 * Robolectric tests of the background update service against a DispositivoFinto on a loopback
 * port, with the app set to LOCAL mode and an initial write sent before each test. eseguiServizio
 * fires the service's alarm by hand and runs the service synchronously. The tests then check the
 * saved status, the notifications posted, and the AGGIORNA local broadcasts counted in
 * aggiornamenti. The last test checks that the boot receiver schedules the alarm only when
 * notifications are enabled.
 */
package it.dorralia.ardomotica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import it.dorralia.ardomotica.dispositivo.DispositivoFinto;
import it.dorralia.ardomotica.modello.DeviceStatus;
import it.dorralia.ardomotica.service.ArdomoticaUpdateService;
import it.dorralia.ardomotica.service.BootReceiver;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ServizioTest {

    private final Applicazione app = Applicazione.getInstance();
    private final NotificationManager notifiche = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowAlarmManager allarmi = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private DispositivoFinto dispositivo;
    /**
     * Counts AGGIORNA local broadcasts received during the current test; JUnit builds a new
     * instance per test, so it starts at 0 each time.
     */
    private int aggiornamenti;

    @Before
    public void avviaDispositivo() throws Exception {
        // Port 0 lets the system pick a free port, so the preference below must read getPorta()
        // after the server starts.
        dispositivo = new DispositivoFinto(0, "casa", "segreta", 205);
        SchermataPrincipaleTest.imposta(R.string.prefModalita, "LOCAL");
        SchermataPrincipaleTest.imposta(R.string.prefIpDispositivo, "127.0.0.1:" + dispositivo.getPorta());
        // Puts a starting value on the device; the tests expect it back as velocity 3.
        SchermataPrincipaleTest.invia("write", 0, 3);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                aggiornamenti++;
            }
        }, new IntentFilter(Costanti.AGGIORNA));
    }

    @After
    public void fermaDispositivo() {
        // Stops the server with no delay so each test's port is released.
        dispositivo.ferma();
    }

    /** Starts the update service as its alarm does. */
    private void eseguiServizio() throws Exception {
        // Enabling schedules the alarm; ShadowAlarmManager only records it, so its PendingIntent
        // is fired here by hand.
        app.getGestoreSincronizzazione().abilitaServizioNotifiche();
        PendingIntent operazione = allarmi.getNextScheduledAlarm().operation;
        operazione.send();
        // Sending the intent only records the service start; the service is then built and its
        // onHandleIntent called directly on this thread.
        Intent avvio = shadowOf(app).getNextStartedService();
        assertEquals(ArdomoticaUpdateService.class.getName(), avvio.getComponent().getClassName());
        Robolectric.buildIntentService(ArdomoticaUpdateService.class, avvio).create().get().onHandleIntent(avvio);
        Avvio.attendi();
    }

    @Test
    public void unaNuovaVelocitaVieneNotificata() throws Exception {
        // A status saved beforehand makes the service's read a follow-up reading, so a velocity of
        // 3 counts as new and is notified.
        app.getModello().saveBean(Costanti.DEVICE_STATUS, new DeviceStatus(1, 0, 0L, 20.0, new Date()));
        SchermataPrincipaleTest.programmaConUnPinSenzaValore();
        eseguiServizio();

        assertEquals(3, SchermataPrincipaleTest.stato().getVelocity());
        assertEquals(2, SchermataPrincipaleTest.stato().getTimedVelocity());
        assertEquals(1, aggiornamenti);
        Notification notifica = shadowOf(notifiche).getAllNotifications().get(0);
        assertEquals(Costanti.CANALE_NOTIFICHE, notifica.getChannelId());
        assertEquals("Nuova velocità 3", shadowOf(notifica).getContentText());
    }

    @Test
    public void nessunaNotificaAllaPrimaLetturaNeConLAppInVista() throws Exception {
        // No status is saved yet, so this first reading posts no notification.
        eseguiServizio();
        assertEquals(3, SchermataPrincipaleTest.stato().getVelocity());
        assertTrue(shadowOf(notifiche).getAllNotifications().isEmpty());

        SchermataPrincipaleTest.invia("write", 0, 5);
        // With the app in view, even the change from 3 to 5 must post no notification.
        Avvio.avviaApp();
        eseguiServizio();
        assertEquals(5, SchermataPrincipaleTest.stato().getVelocity());
        assertTrue(shadowOf(notifiche).getAllNotifications().isEmpty());
    }

    @Test
    public void dopoIlRiavvioIlServizioTornaProgrammato() {
        ComponentName boot = new ComponentName(app, BootReceiver.class);
        // Enables the receiver component explicitly so the boot broadcast is delivered to it.
        app.getPackageManager().setComponentEnabledSetting(boot, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the pending broadcast on the main looper before asserting.
        shadowOf(Looper.getMainLooper()).idle();
        // Notifications are not enabled yet, so the boot broadcast schedules no alarm.
        assertNull(allarmi.getNextScheduledAlarm());

        // commit writes synchronously, so the preference is set before the second broadcast.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.prefNotificaAbilitata), true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // 15 × 60 × 1000 = 900000 ms, a fifteen-minute repeat.
        assertEquals(15 * 60 * 1000L, allarmi.getNextScheduledAlarm().getIntervalMs());
    }
}
