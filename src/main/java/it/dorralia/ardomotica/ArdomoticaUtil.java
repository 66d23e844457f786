/*
 * Static helpers shared by the screens: a blank-string test, conversion of a raw temperature
 * reading, short localized date strings for timed commands, and choosing a status icon. Two
 * helpers read the connection settings from default shared preferences and validate them. These
 * configuration helpers go through Applicazione.getInstance(), so they work only after the
 * application's onCreate() has run.
 */
package it.dorralia.ardomotica;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import it.dorralia.ardomotica.client.model.ClientConfiguration;

import java.text.DateFormat;
import java.util.Date;

public class ArdomoticaUtil {

    private static String TAG = ArdomoticaUtil.class.getName();

    public static boolean stringaVuota(String stringa) {
        // Null, empty and whitespace-only strings all count as blank; for example, "  " returns
        // true.
        return stringa == null || stringa.trim().isEmpty();
    }

    public static Double convertTemp(int temp) {
        // The raw count is scaled to millivolts over a 5 V range of 1024 steps, then offset by 500
        // and divided by 10. For example, 205 gives about 1000.98 mV and about 50.1, while 102
        // gives about 498.05 mV and about -0.2.
        double milliVolt = (temp * (5.0 / 1024.0) * 1000);
        double tempC = (milliVolt - 500) / 10;
        return tempC;
    }

    /**
     * Produce a string of the date a given time in the future.
     *
     * @param timeToRun Time in the future.
     * @return Description of a date / time in in SHORT format.
     */
    public static String getTimedString(Long timeToRun) {
        Log.d(TAG, "Timed command in " + timeToRun + " seconds");
        Date time = new Date();
        // timeToRun is in seconds, so it is multiplied by 1000 before being added to the current
        // time. For example, 90 gives a date 90 000 ms ahead.
        Date toRun = new Date(time.getTime() + timeToRun * 1000);
        return getDateString(toRun);
    }

    /**
     * Localize a date object.
     *
     * @param date The date to localize.
     * @return short formatted date.
     */
    public static String getDateString(Date date) {
        Log.d(TAG, "Date " + date);
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date);
    }

    /**
     * The configuration that the settings screen stores; the mode defaults as in impostazioni.xml.
     */
    public static ClientConfiguration getClientConfiguration() {
        Applicazione app = Applicazione.getInstance();
        SharedPreferences preferenze = PreferenceManager.getDefaultSharedPreferences(app);
        // Mode falls back to INTERNET when it is unset. Device name, password and IP stay null if
        // they were never saved, and validateConfiguration reports them as missing for the
        // matching mode.
        ClientConfiguration configuration = new ClientConfiguration(Costanti.MOCK_URL);
        configuration.setConnectionMode(preferenze.getString(app.getString(R.string.prefModalita), "INTERNET"));
        configuration.setDeviceID(preferenze.getString(app.getString(R.string.prefNomeDispositivo), null));
        configuration.setPassword(preferenze.getString(app.getString(R.string.prefPasswordDispositivo), null));
        configuration.setIpAddress(preferenze.getString(app.getString(R.string.prefIpDispositivo), null));
        return configuration;
    }

    /**
     * Returns an empty string when the configuration is usable. Otherwise it returns a header line
     * followed by one line per missing field. INTERNET needs the device name and password, LOCAL
     * needs the IP address, and any other mode yields no errors. Example: INTERNET with a blank
     * name and a set password gives the header plus one line for the name.
     */
    public static String validateConfiguration(ClientConfiguration configuration) {
        final Applicazione applicazione = Applicazione.getInstance();
        if (configuration == null) {
            return applicazione.getString(R.string.erroreConfigurazioneAssente);
        }
        StringBuilder msg = new StringBuilder();
        if (configuration.getConnectionMode().equals("INTERNET") && ArdomoticaUtil.stringaVuota(configuration.getDeviceID())) {
            msg.append(applicazione.getString(R.string.nomeDispositivo) + " " + applicazione.getString(R.string.campoRichiesto));
            msg.append("\n");
        }

        if (configuration.getConnectionMode().equals("INTERNET") && ArdomoticaUtil.stringaVuota(configuration.getPassword())) {
            msg.append(applicazione.getString(R.string.password) + " " + applicazione.getString(R.string.campoRichiesto));
            msg.append("\n");
        }

        if (configuration.getConnectionMode().equals("LOCAL") && ArdomoticaUtil.stringaVuota(configuration.getIpAddress())) {
            msg.append(applicazione.getString(R.string.ipDispositivo) + " " + applicazione.getString(R.string.campoRichiesto));
            msg.append("\n");
        }
        if (!msg.toString().isEmpty()) {
            msg.insert(0, Applicazione.getInstance().getString(R.string.erroreConfigurazione) + "\n");
        }
        return msg.toString();
    }

    /**
     * Scelta dell'immagine del controllo a seconda dei valori
     *
     * @param valore
     * @return drawableResource
     */
    public static int getImmagineStato(int valore) {
        // Values 1 to 6 pick ic_control1 to ic_control6. Zero, negative values and anything above
        // 6 fall back to ic_controloff.
        if (valore == 1) {
            return R.drawable.ic_control1;
        } else if (valore == 2) {
            return R.drawable.ic_control2;
        } else if (valore == 3) {
            return R.drawable.ic_control3;
        } else if (valore == 4) {
            return R.drawable.ic_control4;
        } else if (valore == 5) {
            return R.drawable.ic_control5;
        } else if (valore == 6) {
            return R.drawable.ic_control6;
        } else {
            return R.drawable.ic_controloff;
        }
    }
}
