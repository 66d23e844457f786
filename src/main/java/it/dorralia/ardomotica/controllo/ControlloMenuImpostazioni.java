/*
 * Tests the saved connection settings from the settings screen by sending the same read request
 * the main screen uses to refresh. AzioneProvaConfigurazione validates the configuration and
 * starts a CommandExecutor. CheckConfigurationCommandExecutorHandler brackets the request with
 * comandoInviato and comandoConcluso and reports the outcome in a message window. The values read
 * are not used; only success or failure is reported.
 */
package it.dorralia.ardomotica.controllo;

import android.app.Activity;
import android.view.MenuItem;

import it.dorralia.ardomotica.Applicazione;
import it.dorralia.ardomotica.ArdomoticaUtil;
import it.dorralia.ardomotica.Costanti;
import it.dorralia.ardomotica.R;
import it.dorralia.ardomotica.activity.ActivityImpostazioni;
import it.dorralia.ardomotica.client.model.ClientConfiguration;
import it.dorralia.ardomotica.client.model.Command;
import it.dorralia.ardomotica.client.model.PinValue;
import it.dorralia.ardomotica.modello.CommandResult;

public class ControlloMenuImpostazioni {

    private final MenuItem.OnMenuItemClickListener azioneProvaConfigurazione = new AzioneProvaConfigurazione();

    public MenuItem.OnMenuItemClickListener getAzioneProvaConfigurazione() {
        return azioneProvaConfigurazione;
    }

    /**
     * Unlike the main screen's actions, this one does not check the RUNNING_COMMAND lock before
     * sending.
     */
    private class AzioneProvaConfigurazione implements MenuItem.OnMenuItemClickListener {
       public final String TAG = AzioneProvaConfigurazione.class.getSimpleName();

       @Override
       public boolean onMenuItemClick(MenuItem item) {
          Command command = new Command("read");
          for (int i = 0; i < 6; i++) {
             command.addPinValue(new PinValue(Costanti.LED_PIN_PREFIX + i));
          }
          command.addPinValue(new PinValue(Costanti.TEMP_PIN));
          final ClientConfiguration clientConfiguration = ArdomoticaUtil.getClientConfiguration();
          String errore = ArdomoticaUtil.validateConfiguration(clientConfiguration);
          // A validation error goes to the message window and no request is sent; the click is
          // still consumed.
          if(! errore.isEmpty()) {
             Activity activity = Applicazione.getInstance().getCurrentActivity();
             if (activity != null && activity instanceof ActivityImpostazioni) {
                ((ActivityImpostazioni) activity).finestraMessaggio(errore);
             }
             return true;
          }
          CommandExecutor commandExecutor = new CommandExecutor(command,
                clientConfiguration,
                new CheckConfigurationCommandExecutorHandler());
          commandExecutor.execute();
          return true;
       }
    }

    private class CheckConfigurationCommandExecutorHandler implements ICommandExecutorHandler {

        @Override
        public void onStart() {
            Activity activity = Applicazione.getInstance().getCurrentActivity();
            if(activity != null && activity instanceof ActivityImpostazioni) {
                    ((ActivityImpostazioni) activity).comandoInviato();
            }
        }

        @Override
        public void onComplete(CommandResult result) {
            // Both callbacks act only while ActivityImpostazioni is the current activity;
            // otherwise the outcome is not shown.
            Activity activity = Applicazione.getInstance().getCurrentActivity();
            if(activity != null && activity instanceof ActivityImpostazioni) {
               ((ActivityImpostazioni) activity).comandoConcluso();
               if(result.isSuccess()) {
                  ((ActivityImpostazioni) activity).finestraMessaggio(activity.getString(R.string.configurazioneOk));

               }
               else {
                  // Only an exact match with ERROR_WRONG_PASSWORD gets the password message; any
                  // other failure gets the generic configuration error.
                  if(result.getErrors().equals(Costanti.ERROR_WRONG_PASSWORD)) {
                     ((ActivityImpostazioni) activity).finestraMessaggio(activity.getString(R.string.errorePassword));
                  }
                  else {
                     ((ActivityImpostazioni) activity).finestraMessaggio(activity.getString(R.string.configurazioneErrore));
                  }
               }
            }
        }
    }

}
