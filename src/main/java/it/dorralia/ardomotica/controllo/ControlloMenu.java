/*
 * Builds the main screen's menu actions and the read cycle behind its refresh item. The refresh
 * listener does nothing while the model holds a RUNNING_COMMAND bean, which CommandExecutor sets
 * before a request and clears after it. Otherwise aggiorna builds a read request for six LED pins
 * and the temperature pin, validates the configuration and runs the request in a CommandExecutor.
 * ReadCommandExecutorHandler then turns the values read back into a DeviceStatus, saves it under
 * DEVICE_STATUS and announces it with a local AGGIORNA broadcast.
 */
package it.dorralia.ardomotica.controllo;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.MenuItem;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.dorralia.ardomotica.Applicazione;
import it.dorralia.ardomotica.ArdomoticaUtil;
import it.dorralia.ardomotica.Costanti;
import it.dorralia.ardomotica.R;
import it.dorralia.ardomotica.activity.ActivityPrincipale;
import it.dorralia.ardomotica.client.model.ClientConfiguration;
import it.dorralia.ardomotica.client.model.Command;
import it.dorralia.ardomotica.client.model.PinValue;
import it.dorralia.ardomotica.modello.CommandResult;
import it.dorralia.ardomotica.modello.DeviceStatus;

import java.util.Date;

public class ControlloMenu {

    private final MenuItem.OnMenuItemClickListener azioneImpostazioni = new AzioneImpostazioni();

    private final MenuItem.OnMenuItemClickListener azioneAggiorna = new AzioneAggiorna();

    public MenuItem.OnMenuItemClickListener getAzioneImpostazioni() {
        return azioneImpostazioni;
    }

    public MenuItem.OnMenuItemClickListener getAzioneAggiorna() {
        return azioneAggiorna;
    }

    /**
     * Casts the current activity to ActivityPrincipale without an instanceof check, unlike the
     * other handlers in this class.
     */
    private class AzioneImpostazioni implements MenuItem.OnMenuItemClickListener {

        public final String TAG = AzioneImpostazioni.class.getSimpleName();

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            ((ActivityPrincipale) Applicazione.getInstance().getCurrentActivity()).mostraImpostazioni();
            return true;
        }
    }

    private class AzioneAggiorna implements MenuItem.OnMenuItemClickListener {

        public final String TAG = AzioneAggiorna.class.getSimpleName();

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // The bean is non-null from CommandExecutor.onPreExecute until onPostExecute, so a
            // refresh tapped during a request is dropped instead of starting a parallel one.
            // Returning true still marks the click as handled.
            Object lock = Applicazione.getInstance().getModello().getBean(Costanti.RUNNING_COMMAND);
            if (lock != null) {
                Log.d(TAG, "C'è già un comando in esecuzione. Ignoro il comando...");
                return true;
            }
            Log.d(TAG, "Aggiorno lo stato");
            aggiorna();
            return true;
        }
    }

    /**
     * Does not check the RUNNING_COMMAND lock itself; only the menu action checks it before
     * calling.
     */
    public void aggiorna() {
        Command command = new Command("read");
        // Requests LED pins 0 to 5, each PinValue created with only its id.
        for (int i = 0; i < 6; i++) {
            command.addPinValue(new PinValue(Costanti.LED_PIN_PREFIX + i));
        }
        command.addPinValue(new PinValue(Costanti.TEMP_PIN));
        final ClientConfiguration clientConfiguration = ArdomoticaUtil.getClientConfiguration();
        // An empty string means the configuration passed; any other text is the message shown, and
        // no request is sent.
        String errore = ArdomoticaUtil.validateConfiguration(clientConfiguration);
        if(! errore.isEmpty()) {
            Activity activity = Applicazione.getInstance().getCurrentActivity();
            if (activity != null && activity instanceof ActivityPrincipale) {
                ((ActivityPrincipale) activity).showErrorMessage(errore);
            }
            return;
        }
        CommandExecutor commandExecutor = new CommandExecutor(command,
                clientConfiguration,
                new ReadCommandExecutorHandler());
        commandExecutor.execute();
    }

    /**
     * Keeps the start time between onStart and onComplete, which CommandExecutor calls in that
     * order on the same instance, so the logged elapsed time spans the whole request.
     */
    private class ReadCommandExecutorHandler implements ICommandExecutorHandler {

        public final String TAG = ReadCommandExecutorHandler.class.getName();
        private Date start;

        @Override
        public void onStart() {
            Log.d(TAG, "Comando inviato...");
            Activity activity = Applicazione.getInstance().getCurrentActivity();
            if (activity != null && activity instanceof ActivityPrincipale) {
                ((ActivityPrincipale) Applicazione.getInstance().getCurrentActivity()).aggiornaStato();
            }
            start = new Date();
        }

        @Override
        public void onComplete(CommandResult result) {
            Log.d(TAG, "Comando eseguito...");
            Activity activity = Applicazione.getInstance().getCurrentActivity();
            // Everything, including saving the new status, is skipped when ActivityPrincipale is
            // no longer the current activity by the time the request ends.
            if (activity != null && activity instanceof ActivityPrincipale) {
                Command command = result.getCommand();
                ((ActivityPrincipale) Applicazione.getInstance().getCurrentActivity()).aggiornaStato();
                long millis = (new Date()).getTime();
                Log.d(TAG, "Comando eseguito in " + (millis - start.getTime()) + "ms - Risultato: " + result);
                if(! result.isSuccess()) {
                    Log.w(TAG, result.getErrors());
                    // The error text must match ERROR_WRONG_PASSWORD exactly to get the password
                    // message; any other failure is reported as a timeout.
                    if(result.getErrors().equals(Costanti.ERROR_WRONG_PASSWORD)) {
                        ((ActivityPrincipale) Applicazione.getInstance().getCurrentActivity()).showErrorMessage(
                               activity.getString(R.string.errorePassword));
                    }
                    else {
                        ((ActivityPrincipale) Applicazione.getInstance().getCurrentActivity()).showErrorMessage(
                               activity.getString(R.string.erroreTimeout));
                    }
                    return;
                }
                // Without the command there are no pin values to read, so nothing is saved.
                if (command == null) {
                    return;
                }
                gestisciRisultato(command);
            }
        }

        private void gestisciRisultato(Command command) {
            Activity activity = Applicazione.getInstance().getCurrentActivity();
            ActivityPrincipale principale = null;
            if (activity != null && activity instanceof ActivityPrincipale) {
                principale = (ActivityPrincipale) activity;
            }
            // A missing timer in the answer is treated like a timeout: the error is shown and the
            // stored status is left unchanged.
            Long timer = command.getTimer();
            if(timer == null) {
               if(principale != null) {
                  principale.showErrorMessage(principale.getString(R.string.erroreTimeout));
               }
               return;
            }
            int status = 0;
            int temperatura = 0;
            // Later pins overwrite earlier ones, so temperature keeps the last non-null TEMP_PIN
            // value and status keeps the last LED that reads non-zero.
            for (PinValue pinValue : command.getPinValues()) {
                if (pinValue.getValue() == null) continue;
                if (pinValue.getPinId().equals(Costanti.TEMP_PIN)) {
                    temperatura = pinValue.getValue();
                }
                if (pinValue.getPinId().startsWith(Costanti.LED_PIN_PREFIX)) {
                    if (pinValue.getValue() == 0)
                        continue;
                    // The characters from index 4 on are parsed as the LED index and shifted to a
                    // 1-based speed, so "2" gives status 3. Status stays 0 when every LED reads 0
                    // or none was read.
                    status = Integer.parseInt(pinValue.getPinId().substring(4)) + 1;
                }
            }
            int timedStatus = 0;
            // Timed pins follow the same rule; timedStatus stays 0 when no timed pin is on.
            for(PinValue pinValue : command.getTimedPinValues()) {
                if(pinValue.getValue() == null || pinValue.getValue() == 0) continue;
                timedStatus = Integer.parseInt(pinValue.getPinId().substring(4)) + 1;
            }
            Log.d(TAG, "Temp: " + temperatura);
            Log.d(TAG, "Status: " + status);
            Log.d(TAG, "TimedStatus: " + timedStatus);
            Log.d(TAG, "Timer: " + timer);
            // The raw temperature goes through ArdomoticaUtil.convertTemp, and the current time
            // stamps the reading.
            DeviceStatus stato = new DeviceStatus(status, timedStatus, timer, ArdomoticaUtil.convertTemp(temperatura), new Date());
            Applicazione.getInstance().getModello().saveBean(Costanti.DEVICE_STATUS, stato);
            // The local AGGIORNA broadcast lets receivers registered with LocalBroadcastManager
            // reload the saved status.
            Intent intent = new Intent(Costanti.AGGIORNA);
            LocalBroadcastManager.getInstance(Applicazione.getInstance()).sendBroadcast(intent);
        }

    }
}
