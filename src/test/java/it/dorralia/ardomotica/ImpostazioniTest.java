/*
 * Drives the settings screen under Robolectric against a fake device named casa with password
 * segreta. Before each test the main activity starts, its settings menu item is picked, and the
 * settings activity is built from the intent that the pick recorded. The helpers touch a
 * preference by key the way a user does, type into text dialogs, pick entries in list dialogs, and
 * press the test action, waiting through Avvio.attendi for its command to end. The tests check
 * summaries and which fields each mode enables, password masking, the messages and request counts
 * of the configuration test, and how the notification switch schedules the update service and
 * toggles BootReceiver.
 */
package it.dorralia.ardomotica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceScreen;
import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import it.dorralia.ardomotica.activity.ActivityImpostazioni;
import it.dorralia.ardomotica.activity.ActivityPrincipale;
import it.dorralia.ardomotica.dispositivo.DispositivoFinto;
import it.dorralia.ardomotica.service.ArdomoticaUpdateService;
import it.dorralia.ardomotica.service.BootReceiver;

@RunWith(RobolectricTestRunner.class)
public class ImpostazioniTest {

    /**
     * A new fake device for each test, stopped by fermaDispositivo afterwards.
     */
    private DispositivoFinto dispositivo;
    /**
     * Built from the recorded intent; every helper and test reads this activity.
     */
    private ActivityImpostazioni impostazioni;

    @Before
    public void apriImpostazioni() throws Exception {
        // The tests that use INTERNET mode must send this name and password to be accepted.
        dispositivo = new DispositivoFinto(0, "casa", "segreta", 205);
        ActivityPrincipale principale = Avvio.avviaApp();
        Avvio.menu(principale, R.id.menu_impostazioni);
        // The menu only requests the start; Robolectric records the intent without creating the
        // activity, so the activity is built by hand on the next line.
        Intent intent = shadowOf(principale).getNextStartedActivity();
        impostazioni = Robolectric.buildActivity(ActivityImpostazioni.class, intent).setup().get();
        // Runs work posted during setup, so the screen is settled before a test reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void fermaDispositivo() {
        // Runs after every test, including one that fails.
        dispositivo.ferma();
    }

    /** Touches the preference with that key in the list, as a user does. */
    private DialogPreference tocca(int chiave) {
        // The preference is matched by its key string, not by its position, so the helpers keep
        // working if the list order changes.
        PreferenceScreen schermata = impostazioni.getPreferenceScreen();
        for (int i = 0; i < schermata.getPreferenceCount(); i++) {
            if (schermata.getPreference(i).getKey().equals(impostazioni.getString(chiave))) {
                // onItemClick takes a list position, and the list counts header views ahead of the
                // preferences. For example, with one header, preference 2 sits at position 3.
                schermata.onItemClick(impostazioni.getListView(), null, i + impostazioni.getListView().getHeaderViewsCount(), 0);
                shadowOf(Looper.getMainLooper()).idle();
                // A dialog preference is returned so the caller can reach its dialog. For any
                // other kind, such as the notification checkbox, the touch is the whole action and
                // null comes back.
                return schermata.getPreference(i) instanceof DialogPreference ? (DialogPreference) schermata.getPreference(i) : null;
            }
        }
        // Fails the test when no preference on the screen has that key.
        throw new AssertionError("nessuna preferenza " + impostazioni.getString(chiave));
    }

    private void scriviEConferma(int chiave, String testo) {
        EditTextPreference preferenza = (EditTextPreference) tocca(chiave);
        // Types into the dialog's own edit text; the value is stored only when OK is pressed
        // below.
        preferenza.getEditText().setText(testo);
        ((AlertDialog) preferenza.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the change listeners run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void scegliNellaLista(int chiave, int posizione) {
        tocca(chiave);
        // The list dialog that tocca just opened is the latest alert dialog shown.
        AlertDialog lista = ShadowAlertDialog.getLatestAlertDialog();
        // Picking an entry stores its value and closes the dialog.
        lista.getListView().performItemClick(null, posizione, posizione);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void provaConfigurazione() {
        // The test action is clicked as a view in the action bar. Avvio.attendi then waits, up to
        // its time limit, for any command the action starts.
        impostazioni.findViewById(R.id.menu_test).performClick();
        Avvio.attendi();
    }

    /** Checks which of name, password and IP the current mode leaves enabled. */
    private void abilitati(boolean nome, boolean password, boolean ip) {
        // Each field is found by its preference key and its enabled state compared.
        assertEquals(nome, impostazioni.findPreference(impostazioni.getString(R.string.prefNomeDispositivo)).isEnabled());
        assertEquals(password, impostazioni.findPreference(impostazioni.getString(R.string.prefPasswordDispositivo)).isEnabled());
        assertEquals(ip, impostazioni.findPreference(impostazioni.getString(R.string.prefIpDispositivo)).isEnabled());
    }

    @Test
    public void leModificheAggiornanoIRiassunti() {
        // The screen shows six preferences.
        assertEquals(6, impostazioni.getPreferenceScreen().getPreferenceCount());
        // With no mode saved, the screen starts as entry 0 leaves it: name and password enabled,
        // IP disabled.
        abilitati(true, true, false);
        // A disabled preference ignores the touch, so no dialog opens.
        assertNull(tocca(R.string.prefIpDispositivo).getDialog());
        // Entry 1 is the local mode, which swaps the enabled fields. Entry 0 swaps them back.
        scegliNellaLista(R.string.prefModalita, 1);
        abilitati(false, false, true);
        scegliNellaLista(R.string.prefModalita, 0);
        abilitati(true, true, false);
        scegliNellaLista(R.string.prefModalita, 1);
        // Confirming the address with OK stores it in the shared preferences, and the
        // configuration from ArdomoticaUtil then holds it.
        scriviEConferma(R.string.prefIpDispositivo, "127.0.0.1:" + dispositivo.getPorta());
        assertEquals("LOCAL", ArdomoticaUtil.getClientConfiguration().getConnectionMode());
        assertEquals("127.0.0.1:" + dispositivo.getPorta(), ArdomoticaUtil.getClientConfiguration().getIpAddress());
        // The mode summary shows the entry's label, not the stored value LOCAL.
        assertEquals("Rete locale", impostazioni.findPreference(impostazioni.getString(R.string.prefModalita)).getSummary().toString());
        // The IP summary is the address text itself.
        assertEquals("127.0.0.1:" + dispositivo.getPorta(), impostazioni.findPreference(impostazioni.getString(R.string.prefIpDispositivo)).getSummary());
    }

    @Test
    public void laPasswordEMascherataESiSalvaSoloConOk() {
        DialogPreference preferenza = tocca(R.string.prefPasswordDispositivo);
        Dialog dialog = preferenza.getDialog();
        // The password dialog has its own layout, with a text field and a show-password checkbox.
        EditText testo = dialog.findViewById(R.id.testoPassword);
        CheckBox mostra = dialog.findViewById(R.id.checkBoxMostraPassword);
        testo.setText("segreta");
        // The text starts masked; each click on the checkbox toggles the masking.
        assertTrue(testo.getTransformationMethod() instanceof PasswordTransformationMethod);
        mostra.performClick();
        assertFalse(testo.getTransformationMethod() instanceof PasswordTransformationMethod);
        mostra.performClick();
        assertTrue(testo.getTransformationMethod() instanceof PasswordTransformationMethod);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ArdomoticaUtil.getClientConfiguration().getPassword());

        // A new touch reopens the dialog; text typed there is saved only by OK.
        preferenza = tocca(R.string.prefPasswordDispositivo);
        ((EditText) preferenza.getDialog().findViewById(R.id.testoPassword)).setText("segreta");
        ((AlertDialog) preferenza.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("segreta", ArdomoticaUtil.getClientConfiguration().getPassword());
        // The summary never shows the text: for the seven letters of segreta it reads six
        // asterisks, so its length does not follow the password.
        assertEquals("******", preferenza.getSummary());
    }

    @Test
    public void provaDellaConfigurazione() {
        // Only the name is set, in the starting mode, which also needs a password.
        scriviEConferma(R.string.prefNomeDispositivo, "casa");
        provaConfigurazione();
        // The check lists each missing field on its own line and sends nothing, as the request
        // count of 0 shows.
        assertEquals("Configurazione incompleta:\nPassword è un campo obbligatorio\n", SchermataPrincipaleTest.messaggio());
        assertEquals(0, dispositivo.getRichieste());

        // imposta writes the shared preferences directly, skipping the dialogs; the configuration
        // test reads them from there.
        SchermataPrincipaleTest.imposta(R.string.prefModalita, "LOCAL");
        SchermataPrincipaleTest.imposta(R.string.prefIpDispositivo, "127.0.0.1:" + dispositivo.getPorta());
        provaConfigurazione();
        assertEquals(impostazioni.getString(R.string.configurazioneOk), SchermataPrincipaleTest.messaggio());
        // The configuration test sends exactly one request to the device.
        assertEquals(1, dispositivo.getRichieste());

        // With the device stopped, the same test ends with the generic configuration error.
        dispositivo.ferma();
        provaConfigurazione();
        assertEquals(impostazioni.getString(R.string.configurazioneErrore), SchermataPrincipaleTest.messaggio());
    }

    @Test
    public void provaConPasswordErrata() {
        // In INTERNET mode the client posts to its configured url. Pointing the JVM-wide HTTP
        // proxy at the fake device makes that request reach it.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(dispositivo.getPorta()));
        try {
            SchermataPrincipaleTest.imposta(R.string.prefNomeDispositivo, "casa");
            SchermataPrincipaleTest.imposta(R.string.prefPasswordDispositivo, "sbagliata");
            provaConfigurazione();
            // A wrong password gets its own message, not the generic error.
            assertEquals(impostazioni.getString(R.string.errorePassword), SchermataPrincipaleTest.messaggio());
        } finally {
            // These properties are JVM-wide, so they are cleared even when the assertion fails;
            // otherwise later tests would keep going through the proxy.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void leNotificheProgrammanoIlServizio() {
        // Robolectric's alarm manager records alarms instead of firing them, so the schedule can
        // be read back.
        ShadowAlarmManager allarmi = shadowOf((AlarmManager) impostazioni.getSystemService(Context.ALARM_SERVICE));
        PackageManager pm = impostazioni.getPackageManager();
        ComponentName boot = new ComponentName(impostazioni, BootReceiver.class);

        // Touching the checkbox turns notifications on.
        tocca(R.string.prefNotificaAbilitata);
        ShadowAlarmManager.ScheduledAlarm allarme = allarmi.getNextScheduledAlarm();
        // The repeating interval starts at 15 minutes, which is 900000 ms.
        assertEquals(15 * 60 * 1000L, allarme.getIntervalMs());
        // The alarm's pending intent starts the update service.
        assertEquals(ArdomoticaUpdateService.class.getName(), shadowOf(allarme.operation).getSavedIntent().getComponent().getClassName());
        // Enabling notifications also enables BootReceiver, which schedules the service again
        // after a boot.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(boot));

        // Entry 2 is 30 minutes; the old alarm is replaced, not joined by a second one.
        scegliNellaLista(R.string.prefInterfalloNotifica, 2);
        assertEquals(1, allarmi.getScheduledAlarms().size());
        assertEquals(30 * 60 * 1000L, allarmi.getNextScheduledAlarm().getIntervalMs());

        // A second touch turns notifications off, which cancels the alarm and disables the
        // receiver.
        tocca(R.string.prefNotificaAbilitata);
        assertTrue(allarmi.getScheduledAlarms().isEmpty());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(boot));

        // Changing the interval while notifications are off schedules nothing.
        scegliNellaLista(R.string.prefInterfalloNotifica, 3);
        assertTrue(allarmi.getScheduledAlarms().isEmpty());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(boot));
    }
}
