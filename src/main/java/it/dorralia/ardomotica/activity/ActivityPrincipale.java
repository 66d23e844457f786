/*
 * Main screen that hosts the VistaPrincipale fragment and wires the action bar items to actions
 * from the menu and main controllers. aggiornaStato() reads the running command from the shared
 * model; while one exists it shows a progress layout on the refresh item and disables menu_spegni
 * and menu_no_timer, then it refreshes the fragment. aggiornaStato() runs on resume and on every
 * AGGIORNA local broadcast received between onResume() and onPause(). Dialog helpers show errors
 * and an offer to open the settings screen.
 */
package it.dorralia.ardomotica.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.dorralia.ardomotica.Applicazione;
import it.dorralia.ardomotica.Costanti;
import it.dorralia.ardomotica.R;
import it.dorralia.ardomotica.client.model.Command;
import it.dorralia.ardomotica.vista.VistaPrincipale;

public class ActivityPrincipale extends AppCompatActivity {

    public static final String TAG = "ActivityPrincipale";
    private ReceiverAggiornamento receiverAggiornamento;
    private MenuItem menuItemAggiorna;
    private MenuItem menuItemSpegni;
    private MenuItem menuItemNoTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()::ActivityPrincipale. SavedInstance: " + savedInstanceState);
        setContentView(R.layout.activity_principale);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_principale, menu);
        menuItemAggiorna = menu.findItem(R.id.menu_aggiorna);
        menuItemAggiorna.setOnMenuItemClickListener(Applicazione.getInstance().getControlloMenu().getAzioneAggiorna());
        menuItemSpegni = menu.findItem(R.id.menu_spegni);
        menuItemSpegni.setOnMenuItemClickListener(Applicazione.getInstance().getControlloPrincipale().getAzioneSpegni());
        menuItemNoTimer = menu.findItem(R.id.menu_no_timer);
        menuItemNoTimer.setOnMenuItemClickListener(Applicazione.getInstance().getControlloPrincipale().getAzioneNoTimer());
        MenuItem impostazioni = menu.findItem(R.id.menu_impostazioni);
        impostazioni.setOnMenuItemClickListener(Applicazione.getInstance().getControlloMenu().getAzioneImpostazioni());
        // Needed here because the menu items are only assigned in this method.
        aggiornaStato();
        impostaLongClick();
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Re-attached whenever the menu is prepared, so a view created anew for the item also gets
        // the listener.
        impostaLongClick();
        return super.onPrepareOptionsMenu(menu);
    }

    private void impostaLongClick() {
        // The lookup is posted so it runs after the current message finishes, when the action bar
        // may have created a view for menu_spegni. If no view is found, no listener is set.
        Handler mainHandler = new Handler();
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                View v = findViewById(R.id.menu_spegni);
                if (v != null) {
                    v.setOnLongClickListener(Applicazione.getInstance().getControlloPrincipale().getAzioneVelocitaTimed0());
                }
            }
        };
        mainHandler.post(myRunnable);
    }

    public VistaPrincipale getVistaPrincipale() {
        return (VistaPrincipale) getSupportFragmentManager().findFragmentById(R.id.vistaPrincipale);
    }

    public void mostraImpostazioni() {
        startActivity(new Intent(this, ActivityImpostazioni.class));
    }

    public void aggiornaStato() {
        Command comandoCorrente = (Command) Applicazione.getInstance().getModello().getBean(Costanti.RUNNING_COMMAND);
        // onResume() can run before the menu exists; in that case only the fragment is refreshed.
        if (menuItemAggiorna != null) {
            // A null RUNNING_COMMAND bean means no command is in progress. While one is set, the
            // two command items stay disabled until a later refresh finds the bean cleared.
            if (comandoCorrente == null) {
                menuItemAggiorna.setActionView(null);
                menuItemSpegni.setEnabled(true);
                menuItemNoTimer.setEnabled(true);
            } else {
                menuItemAggiorna.setActionView(R.layout.actionbar_indeterminate_progress);
                menuItemSpegni.setEnabled(false);
                menuItemNoTimer.setEnabled(false);
            }
            impostaLongClick();
        }
        getVistaPrincipale().aggiornaStato();
    }

    public void showErrorMessage(String messaggioErrore) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.errori));
        builder.setMessage(messaggioErrore);
        builder.setPositiveButton(getString(R.string.ok), null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void showCheckConfigurationMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.erroreConfigurazioneAssente));
        // The positive button opens ActivityImpostazioni; the neutral one only closes the dialog.
        builder.setPositiveButton(getString(R.string.impostazioni), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mostraImpostazioni();
            }
        });
        builder.setNeutralButton(getString(R.string.annulla), null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the new receiver registered in onResume(), so broadcasts refresh the screen
        // only while it is in the foreground.
        LocalBroadcastManager.getInstance(Applicazione.getInstance()).unregisterReceiver(receiverAggiornamento);
    }

    @Override
    public void onResume() {
        super.onResume();
        aggiornaStato();
        receiverAggiornamento = new ReceiverAggiornamento();
        LocalBroadcastManager.getInstance(Applicazione.getInstance()).registerReceiver(receiverAggiornamento, new IntentFilter(Costanti.AGGIORNA));
    }

    public class ReceiverAggiornamento extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LocalBroadcastManager delivers on the main looper, so updating menu items here
            // happens on the UI thread.
            aggiornaStato();
        }
    }
}
