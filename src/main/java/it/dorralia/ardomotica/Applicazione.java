/*
 * Holds one shared instance each of the persistent model, the three controllers and the sync
 * manager, and exposes them through getInstance() after onCreate() has stored the instance. The
 * components are created in the constructor. A lifecycle callback registered in onCreate() tracks
 * the activity in the foreground, and getCurrentActivity() returns it to other code. Code that
 * calls getInstance() must run after onCreate(), because before that it returns null.
 */
package it.dorralia.ardomotica;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import it.dorralia.ardomotica.controllo.ControlloMenu;
import it.dorralia.ardomotica.controllo.ControlloMenuImpostazioni;
import it.dorralia.ardomotica.controllo.ControlloPrincipale;
import it.dorralia.ardomotica.modello.ModelloPersistente;
import it.dorralia.ardomotica.service.GestoreSincronizzazione;

public class Applicazione extends Application {

    public static final String TAG = Applicazione.class.getSimpleName();
    /**
     * singleton. E' inizializzata in onCreate().
     */
    private static Applicazione singleton;
    /**
     * riferimento all'attività attualmente visualizzata a schermo.
     */
    private Activity currentActivity;
    private ModelloPersistente modello;
    private ControlloPrincipale controlloPrincipale;
    private ControlloMenu controlloMenu;
    private ControlloMenuImpostazioni controlloMenuImpostazioni;
    private GestoreSincronizzazione gestoreSincronizzazione;

    /**
     * Every component is built here, before onCreate() runs. None of these fields is reassigned
     * later, so each getter returns the same non-null object for the life of the process.
     */
    public Applicazione() {
        currentActivity = null;
        modello = new ModelloPersistente();
        controlloPrincipale = new ControlloPrincipale();
        controlloMenu = new ControlloMenu();
        controlloMenuImpostazioni = new ControlloMenuImpostazioni();
        gestoreSincronizzazione = new GestoreSincronizzazione();
    }

    /**
     * @return riferimento al singleton.
     */
    public static Applicazione getInstance() {
        return singleton;
    }

    /**
     * inizializza il singleton.
     */
    @Override
    public void onCreate() {
        Log.d(TAG, "Applicazione creata...");
        // Until this line runs, getInstance() returns null, so any static helper that calls it has
        // to be used after the application has been created.
        singleton = (Applicazione) getApplicationContext();
        // Registered once per process. From here on, each resume and stop of any activity updates
        // currentActivity.
        registerActivityLifecycleCallbacks(new GestoreAttivita());
    }

    /**
     * Null before any activity has resumed, and again after the last resumed activity has been
     * stopped.
     */
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public ModelloPersistente getModello() {
        return modello;
    }

    public ControlloPrincipale getControlloPrincipale() {
        return controlloPrincipale;
    }

    public ControlloMenu getControlloMenu() {
        return controlloMenu;
    }

    public ControlloMenuImpostazioni getControlloMenuImpostazioni() {
        return controlloMenuImpostazioni;
    }

    public GestoreSincronizzazione getGestoreSincronizzazione() {
        return gestoreSincronizzazione;
    }

    /**
     * gestore del ciclo di vita delle attività. Tiene aggiornato in modo trasparente il riferimento a
     * currentActivity.
     */
    private class GestoreAttivita implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            Log.v(TAG, "onActivityCreated: " + activity);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Log.v(TAG, "onActivityDestroyed: " + activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            Log.v(TAG, "onActivityStarted: " + activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Log.d(TAG, "currentActivity initialized: " + activity);
            // The most recently resumed activity always replaces the previous one, without waiting
            // for the older one to stop.
            currentActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Log.v(TAG, "onActivityPaused: " + activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // The identity check is needed because Android resumes a newly opened activity before
            // stopping the one it covers. Without the check, stopping the old screen would clear
            // the reference to the new one.
            if (currentActivity == activity) {
                Log.d(TAG, "currentActivity stopped: " + activity);
                currentActivity = null;
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            Log.v(TAG, "onActivitySaveInstanceState: " + activity);
        }
    }
}
