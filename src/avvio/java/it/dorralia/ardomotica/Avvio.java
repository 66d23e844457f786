package it.dorralia.ardomotica;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import it.dorralia.ardomotica.activity.ActivityPrincipale;

/**
 * Starts the app under Robolectric, its host here: the launcher activity of the manifest, with
 * the device settings given as system properties, then one refresh when a device is set; prints
 * what the main screen shows. Run by the README's start command, left out of the test run.
 * <p>
 * LOCAL mode: -Dardomotica.ip=127.0.0.1:PORT. INTERNET mode: -Dardomotica.nome=NAME
 * -Dardomotica.password=PASSWORD -Dardomotica.server=127.0.0.1:PORT, the server that stands for
 * the one at Costanti.MOCK_URL (reached as an HTTP proxy).
 */
@RunWith(RobolectricTestRunner.class)
public class Avvio {

    @Test
    public void avvia() {
        String ip = System.getProperty("ardomotica.ip");
        String server = System.getProperty("ardomotica.server");
        Applicazione app = Applicazione.getInstance();
        SharedPreferences.Editor preferenze = PreferenceManager.getDefaultSharedPreferences(app).edit();
        if (ip != null) {
            preferenze.putString(app.getString(R.string.prefModalita), "LOCAL")
                    .putString(app.getString(R.string.prefIpDispositivo), ip);
        } else if (server != null) {
            preferenze.putString(app.getString(R.string.prefModalita), "INTERNET")
                    .putString(app.getString(R.string.prefNomeDispositivo), System.getProperty("ardomotica.nome"))
                    .putString(app.getString(R.string.prefPasswordDispositivo), System.getProperty("ardomotica.password"));
            System.setProperty("http.proxyHost", server.split(":")[0]);
            System.setProperty("http.proxyPort", server.split(":")[1]);
        }
        preferenze.commit();
        ActivityPrincipale activity = avviaApp();
        if (ip != null || server != null) {
            menu(activity, R.id.menu_aggiorna);
            attendi();
        }
        ImageView immagine = activity.findViewById(R.id.immagineStato);
        System.out.println("Ardomotica, schermata principale:\n  immagine: "
                + app.getResources().getResourceEntryName(shadowOf(immagine.getDrawable()).getCreatedFromResId())
                + "\n  " + testo(activity, R.id.testoTemperatura)
                + "\n  " + testo(activity, R.id.testoTimedCommand)
                + "\n  " + testo(activity, R.id.testoUltimoAggiornamento));
        AlertDialog messaggio = ShadowAlertDialog.getLatestAlertDialog();
        if (messaggio != null) {
            System.out.println("  messaggio: " + shadowOf(messaggio).getMessage());
        }
    }

    /** The launcher activity of the manifest, started and shown. */
    public static ActivityPrincipale avviaApp() {
        Intent avvio = Applicazione.getInstance().getPackageManager().getLaunchIntentForPackage("it.dorralia.ardomotica");
        ActivityPrincipale activity = Robolectric.buildActivity(ActivityPrincipale.class, avvio).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Picks an item of the action bar's menu, as a user's touch does. */
    public static void menu(ActivityPrincipale activity, int id) {
        Toolbar barra = activity.findViewById(androidx.appcompat.R.id.action_bar);
        barra.getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread run until the command in progress, if any, has ended. */
    public static void attendi() {
        long limite = System.currentTimeMillis() + 15000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (Applicazione.getInstance().getModello().getBean(Costanti.RUNNING_COMMAND) != null
                && System.currentTimeMillis() < limite && pausa());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean pausa() {
        try {
            Thread.sleep(20);
            return true;
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String testo(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
