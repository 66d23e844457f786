/*
 * Settings screen built from the impostazioni preference XML. At creation it fills each field's
 * summary and enables either the device name and password fields (INTERNET mode) or the IP field
 * (any other mode). While in the foreground it reacts to saved changes, either by refreshing
 * summaries or by starting, stopping or restarting the notification service through the sync
 * manager. Its menu runs a configuration test supplied by the settings controller.
 * comandoInviato(), comandoConcluso() and finestraMessaggio() are public entry points that show a
 * progress dialog, dismiss it and show a message.
 */
package it.dorralia.ardomotica.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import it.dorralia.ardomotica.Applicazione;
import it.dorralia.ardomotica.ArdomoticaUtil;
import it.dorralia.ardomotica.R;
import it.dorralia.ardomotica.vista.PasswordDialog;

public class ActivityImpostazioni extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static String TAG = ActivityImpostazioni.class.getSimpleName();
    private ListPreference prefModalita;
    private EditTextPreference prefNomeDispositivo;
    private PasswordDialog prefPasswordDispositivo;
    private EditTextPreference prefIpDispositivo;
    private CheckBoxPreference prefNotificaAbilitata;
    private ListPreference prefInterfalloNotifica;
    private ProgressDialog progress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // TODO verificare e fixare warning
        PreferenceManager.setDefaultValues(getBaseContext(), R.xml.impostazioni, false);
        // Defaults are written just before this line, with readAgain false, so values already
        // saved are left untouched. On first launch, keys with an XML default therefore have a
        // value when aggiornaStato() reads prefModalita below.
        addPreferencesFromResource(R.xml.impostazioni);

        //Get Preference variables
        prefModalita = (ListPreference) findPreference(getString(R.string.prefModalita));
        // Each cast requires its key to be declared in the XML with the matching preference type,
        // and PasswordDialog for the password key; a mismatch throws ClassCastException here.
        prefNomeDispositivo = (EditTextPreference) findPreference(getString(R.string.prefNomeDispositivo));
        prefPasswordDispositivo = (PasswordDialog) findPreference(getString(R.string.prefPasswordDispositivo));
        prefIpDispositivo = (EditTextPreference) findPreference(getString(R.string.prefIpDispositivo));
        prefNotificaAbilitata = (CheckBoxPreference) findPreference(getString(R.string.prefNotificaAbilitata));
        prefInterfalloNotifica = (ListPreference) findPreference(getString(R.string.prefInterfalloNotifica));
        // Summaries are set once for every leaf preference; later edits are shown through
        // onSharedPreferenceChanged.
        initSummary(getPreferenceScreen());
        aggiornaStato();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_impostazioni, menu);
        MenuItem item = menu.findItem(R.id.menu_test);
        item.setOnMenuItemClickListener(Applicazione.getInstance().getControlloMenuImpostazioni().getAzioneProvaConfigurazione());
        return true;
    }

    @Override
    protected void onResume() {
        // Listening only between onResume and onPause means changes saved while this screen is not
        // in front update neither the summaries nor the service from here.
        super.onResume();
        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregister the listener
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Each key is matched against its string resource. A change of mode enables its own fields.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals(getString(R.string.prefModalita))) {
            aggiornaStato();
        }
        if (key.equals(getString(R.string.prefNomeDispositivo))) {
            prefNomeDispositivo.setSummary(sharedPreferences.getString(key, ""));
        }
        if (key.equals(getString(R.string.prefPasswordDispositivo))) {
            // Any saved password, even an empty one, is shown as a mask.
            prefPasswordDispositivo.setSummary("******");
        }
        if (key.equals(getString(R.string.prefIpDispositivo))) {
            prefIpDispositivo.setSummary(sharedPreferences.getString(key, ""));
        }
        if (key.equals(getString(R.string.prefNotificaAbilitata))) {
            aggiornaServizioNotifiche();
        }
        if (key.equals(getString(R.string.prefInterfalloNotifica))) {
            // A new interval is applied by stopping the service first and then enabling it again,
            // in that order, while notifications are on.
            riavviaServizioNotifiche();
        }
    }

    private void aggiornaStato() {
        // Any mode other than INTERNET, such as LOCAL, enables only the IP field, which matches
        // the fields validateConfiguration requires for each mode.
        if (prefModalita.getValue().equals("INTERNET")) {
            prefNomeDispositivo.setEnabled(true);
            prefPasswordDispositivo.setEnabled(true);
            prefIpDispositivo.setEnabled(false);
        } else {
            prefNomeDispositivo.setEnabled(false);
            prefPasswordDispositivo.setEnabled(false);
            prefIpDispositivo.setEnabled(true);
        }
    }

    private void aggiornaServizioNotifiche() {
        if (prefNotificaAbilitata.isChecked()) {
            Applicazione.getInstance().getGestoreSincronizzazione().abilitaServizioNotifiche();
        } else {
            Applicazione.getInstance().getGestoreSincronizzazione().fermaServizioNotifiche();
        }
    }

    private void riavviaServizioNotifiche() {
        Applicazione.getInstance().getGestoreSincronizzazione().fermaServizioNotifiche();
        // Stopping is unconditional, so with notifications off an interval change just leaves the
        // service stopped.
        if (prefNotificaAbilitata.isChecked()) {
            Applicazione.getInstance().getGestoreSincronizzazione().abilitaServizioNotifiche();
        }
    }

    /**
     * Walks the tree depth-first: groups are recursed into, and only leaves get a summary.
     */
    private void initSummary(Preference p) {
        if (p instanceof PreferenceGroup) {
            PreferenceGroup pGrp = (PreferenceGroup) p;
            for (int i = 0; i < pGrp.getPreferenceCount(); i++) {
                initSummary(pGrp.getPreference(i));
            }
        } else {
            updatePrefSummary(p);
        }
    }

    private void updatePrefSummary(Preference p) {
        if (p instanceof EditTextPreference) {
            String text = ((EditTextPreference) p).getText();
            // A field titled password, in any letter case, is masked only when it is non-blank. A
            // blank one shows its raw text, which may be null and then clears the summary.
            if (p.getTitle().toString().equalsIgnoreCase("password") && !ArdomoticaUtil.stringaVuota(text)) {
                p.setSummary("******");
            } else {
                p.setSummary(text);
            }
        }
        // With a blank password the summary is left as it was.
        if (p instanceof PasswordDialog) {
            String password = ((PasswordDialog) p).getPassword();
            if (!ArdomoticaUtil.stringaVuota(password)) {
                p.setSummary("******");
            }
        }

    }

    public void comandoInviato() {
        progress = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.controlloConfigurazione), true);
    }

    public void comandoConcluso() {
        // Guards against a call before comandoInviato() has ever shown a dialog.
        if (progress == null) {
            return;
        }
        progress.dismiss();
    }

    public void finestraMessaggio(String messaggio) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(messaggio);
        builder.setPositiveButton(getString(R.string.ok), null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
