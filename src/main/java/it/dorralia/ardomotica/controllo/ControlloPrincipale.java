/*
 * Turns the main screen's controls into write requests that set which of six LED pins is on,
 * either at once or after a delay. Taps call azioneCambiaVelocita, and long presses hand a speed
 * to the main view's scegliData; azioneTimed turns a chosen moment into a delay in seconds. Both
 * paths build a pin list with at most one pin on and go through eseguiCommand, which checks the
 * configuration and runs a CommandExecutor. WriteCommandExecutorHandler then stores the written
 * speed in the persisted DeviceStatus and sends a local AGGIORNA broadcast.
 */
package it.dorralia.ardomotica.controllo;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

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

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ControlloPrincipale {

    private final MenuItem.OnMenuItemClickListener azioneSpegni = new AzioneSpegni();

    private final MenuItem.OnMenuItemClickListener azioneNoTimer = new AzioneNoTimer();

    /**
     * There is one tap listener for each speed from 1 to 6; the long-press set also has speed 0.
     */
    private final View.OnClickListener azioneVelocita1 = new AzioneVelocita(1);

    private final View.OnClickListener azioneVelocita2 = new AzioneVelocita(2);

    private final View.OnClickListener azioneVelocita3 = new AzioneVelocita(3);

    private final View.OnClickListener azioneVelocita4 = new AzioneVelocita(4);

    private final View.OnClickListener azioneVelocita5 = new AzioneVelocita(5);

    private final View.OnClickListener azioneVelocita6 = new AzioneVelocita(6);

    private final View.OnLongClickListener azioneVelocitaTimed1 = new AzioneVelocitaTimed(1);

    private final View.OnLongClickListener azioneVelocitaTimed2 = new AzioneVelocitaTimed(2);

    private final View.OnLongClickListener azioneVelocitaTimed3 = new AzioneVelocitaTimed(3);

    private final View.OnLongClickListener azioneVelocitaTimed4 = new AzioneVelocitaTimed(4);

    private final View.OnLongClickListener azioneVelocitaTimed5 = new AzioneVelocitaTimed(5);

    private final View.OnLongClickListener azioneVelocitaTimed6 = new AzioneVelocitaTimed(6);

    private final View.OnLongClickListener azioneVelocitaTimed0 = new AzioneVelocitaTimed(0); // velocita' 0: spegnimento programmato

    public final String TAG = ControlloPrincipale.class.getName();

    /**
     * A speed v from 1 to 6 switches LED v-1 on and every other LED off. Speed 0 matches no index,
     * so all six LEDs are written as 0. For v=3 the list is LED 2 on, then LEDs 0, 1, 3, 4 and 5
     * off.
     */
    private void azioneCambiaVelocita(int velocita) {
        Command command = new Command("write");
        if(velocita > 0)
            command.addPinValue(new PinValue(Costanti.LED_PIN_PREFIX + (velocita - 1), 1));
        for(int i = 0; i < 6; i++) {
            if(i == velocita - 1) continue;
            command.addPinValue(new PinValue(Costanti.LED_PIN_PREFIX + i, 0));
        }
        eseguiCommand(command);
    }

    /**
     * Si esegue il comando dato
     * @param command
     */
    private void eseguiCommand(Command command) {
        // A null configuration gets the check-configuration message, and validation runs only on a
        // non-null configuration.
        final ClientConfiguration clientConfiguration = ArdomoticaUtil.getClientConfiguration();
        if(clientConfiguration == null) {
            Activity activity = Applicazione.getInstance().getCurrentActivity();
            if(activity != null && activity instanceof ActivityPrincipale) {
                ((ActivityPrincipale)activity).showCheckConfigurationMessage();
            }
            return;
        }
        String errore = ArdomoticaUtil.validateConfiguration(clientConfiguration);
        // Non-empty text from validateConfiguration is the error shown, and no request is sent.
        if(! errore.isEmpty()) {
            Activity activity = Applicazione.getInstance().getCurrentActivity();
            if (activity != null && activity instanceof ActivityPrincipale) {
                ((ActivityPrincipale) activity).showErrorMessage(errore);
            }
            return;
        }
        CommandExecutor commandExecutor = new CommandExecutor(command,
                clientConfiguration,
                new WriteCommandExecutorHandler());
        commandExecutor.execute();
    }

    /**
     * Imposta la velocita' data all'istante indicato
     * @param calendar istante di esecuzione; se null il timer vale 0
     * @param velocita
     */
    public void azioneTimed(Calendar calendar, int velocita) {
        // With no calendar the timer stays 0; AzioneNoTimer calls this with speed 0.
        long timer = 0;
        if(calendar != null) {
            timer = calcolaTimer(calendar);
            // -1 marks a moment in the past. Any other result from calcolaTimer is at least 30, so
            // -1 cannot clash with a real delay.
            if(timer == -1) {
                Activity activity = Applicazione.getInstance().getCurrentActivity();
                if(activity != null && activity instanceof ActivityPrincipale) {
                    ((ActivityPrincipale)activity).showErrorMessage(activity.getString(R.string.erroreDataFutura));
                }
                return;
            }
        }
        Log.d(TAG, "Tra "+timer+" sec imposto la velocita' "+velocita);
        // Uses the same pin list as azioneCambiaVelocita, but sends it as a timedWrite carrying
        // the delay in seconds.
        Command command = new Command("timedWrite", timer);
        if(velocita > 0)
           command.addPinValue(new PinValue(Costanti.LED_PIN_PREFIX + (velocita - 1), 1));
        for(int i = 0; i < 6; i++) {
            if(i == velocita - 1) continue;
            command.addPinValue(new PinValue(Costanti.LED_PIN_PREFIX + i, 0));
        }
        eseguiCommand(command);
    }

    private long calcolaTimer(Calendar calendar) {
        Calendar now = new GregorianCalendar();
        // The comparison is strict, so only a moment already past returns -1 for the caller to
        // report.
        if(calendar.before(now)) {
            Log.d(TAG, "Now: "+now);
            Log.d(TAG, "Timed date: "+calendar);
            return -1;
        }
        // The difference is in whole seconds, truncated, with a floor of 30. A moment 10 s ahead
        // gives 30, one 5 minutes ahead gives 300, and the current instant gives 30.
        long timer = (calendar.getTime().getTime() - now.getTime().getTime()) / 1000;
        if(timer <= 30) timer = 30;
        Log.d(TAG, "Executing timer " + timer + " secs");
        return timer;
    }

    public MenuItem.OnMenuItemClickListener getAzioneSpegni() {
        return azioneSpegni;
    }

    public View.OnClickListener getAzioneVelocita1() {
        return azioneVelocita1;
    }

    public View.OnClickListener getAzioneVelocita2() {
        return azioneVelocita2;
    }

    public View.OnClickListener getAzioneVelocita3() {
        return azioneVelocita3;
    }

    public View.OnClickListener getAzioneVelocita4() {
        return azioneVelocita4;
    }

    public View.OnClickListener getAzioneVelocita5() {
        return azioneVelocita5;
    }

    public View.OnClickListener getAzioneVelocita6() {
        return azioneVelocita6;
    }

    public View.OnLongClickListener getAzioneVelocitaTimed1() {
        return azioneVelocitaTimed1;
    }

    public View.OnLongClickListener getAzioneVelocitaTimed2() {
        return azioneVelocitaTimed2;
    }

    public View.OnLongClickListener getAzioneVelocitaTimed3() {
        return azioneVelocitaTimed3;
    }

    public View.OnLongClickListener getAzioneVelocitaTimed4() {
        return azioneVelocitaTimed4;
    }

    public View.OnLongClickListener getAzioneVelocitaTimed5() {
        return azioneVelocitaTimed5;
    }

    public View.OnLongClickListener getAzioneVelocitaTimed6() {
        return azioneVelocitaTimed6;
    }

    public View.OnLongClickListener getAzioneVelocitaTimed0() {
        return azioneVelocitaTimed0;
    }

    public MenuItem.OnMenuItemClickListener getAzioneNoTimer() {
        return azioneNoTimer;
    }

    /**
     * As in the read handler, start is set in onStart and read in onComplete, which
     * CommandExecutor calls in that order on the same instance.
     */
    private class WriteCommandExecutorHandler implements ICommandExecutorHandler {

       public final String TAG = WriteCommandExecutorHandler.class.getName();

       private Date start;

        @Override
        public void onStart() {
            Log.d(TAG, "Comando inviato...");
            Activity activity = Applicazione.getInstance().getCurrentActivity();
            if(activity != null && activity instanceof ActivityPrincipale) {
                ((ActivityPrincipale) Applicazione.getInstance().getCurrentActivity()).aggiornaStato();
            }
            start = new Date();
        }

        @Override
        public void onComplete(CommandResult result) {
            Log.d(TAG, "Comando eseguito...");
            Activity activity = Applicazione.getInstance().getCurrentActivity();
            // With no current activity at all the result is dropped, and the stored status is not
            // updated.
            if(activity == null) return;
            ActivityPrincipale activityPrincipale = null;
            // When another activity is on screen, activityPrincipale stays null. Failures are then
            // only logged, while a success still updates the stored status.
            if(activity instanceof ActivityPrincipale) {
                activityPrincipale = (ActivityPrincipale) Applicazione.getInstance().getCurrentActivity();
                activityPrincipale.aggiornaStato();
            }
            long millis = (new Date()).getTime();
            Log.d(TAG, "Comando eseguito in " + (millis - start.getTime()) + "ms");
            if(! result.isSuccess()) {
               if(activityPrincipale == null)
                  Log.w(TAG, result.getErrors());
               else {
                  // An exact match with ERROR_WRONG_PASSWORD picks the password message; every
                  // other failure is shown as a timeout.
                  if(result.getErrors().equals(Costanti.ERROR_WRONG_PASSWORD)) {
                     activityPrincipale.showErrorMessage(activityPrincipale.getString(
                           R.string.errorePassword));
                  }
                  else {
                     activityPrincipale.showErrorMessage(activityPrincipale.getString(
                        R.string.erroreTimeout));
                  }
               }
               return;
            }
            gestisciComando(result.getCommand(), activityPrincipale);
        }

       private void gestisciComando(Command command, ActivityPrincipale activityPrincipale) {
          int velocita = 0;
          // The speed comes from the pins that were sent: the last pin with a non-zero value gives
          // its index plus 1. So LED 2 on gives 3, and all pins at 0 give 0.
          for(PinValue pinValue : command.getPinValues()) {
             if(pinValue.getValue() == 0) continue;
             velocita = Integer.parseInt(pinValue.getPinId().substring(4)) + 1;
          }
          Log.d(TAG, "Status: "+velocita);
          // If no status is persisted, a blank one is saved first. The setters below change the
          // object returned here, which is then saved again.
          DeviceStatus stato = (DeviceStatus)Applicazione.getInstance().getModello().getPersistentBean(Costanti.DEVICE_STATUS, DeviceStatus.class);
          if(stato == null) {
             stato = new DeviceStatus(0, 0, 0L, 0.0, null);
             Applicazione.getInstance().getModello().saveBean(Costanti.DEVICE_STATUS, stato);
          }
          // A plain write changes only the current speed. A timedWrite changes only the programmed
          // speed and its timer, and leaves the current speed as stored.
          if(command.getType().equals("write"))
             stato.setVelocity(velocita);
          else if(command.getType().equals("timedWrite")) {
             stato.setTimedVelocity(velocita);
             stato.setTimer(command.getTimer());
          }
          // Saves again so the changes made through the setters are stored, then AGGIORNA tells
          // local receivers to redraw.
          Applicazione.getInstance().getModello().saveBean(Costanti.DEVICE_STATUS, stato);
          Intent intent = new Intent(Costanti.AGGIORNA);
          LocalBroadcastManager.getInstance(Applicazione.getInstance()).sendBroadcast(intent);

       }

    }

    /**
     * Switches everything off with speed 0 through the same write path, without checking the
     * RUNNING_COMMAND lock.
     */
    private class AzioneSpegni implements MenuItem.OnMenuItemClickListener {

        public final String TAG = AzioneSpegni.class.getSimpleName();

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            Log.d(TAG, "Spegno il dispositivo");
            azioneCambiaVelocita(0);
            return true;
        }
    }

    /**
     * Sends a timedWrite with delay 0 and every LED off, also without a lock check.
     */
    private class AzioneNoTimer implements MenuItem.OnMenuItemClickListener {

       public final String TAG = AzioneNoTimer.class.getSimpleName();

       @Override
       public boolean onMenuItemClick(MenuItem item) {
          azioneTimed(null, 0);
          return true;
       }
    }

    private class AzioneVelocita implements View.OnClickListener {

        public final String TAG = AzioneVelocita.class.getName();

        private int velocita;

        private AzioneVelocita(int velocita) {
            this.velocita = velocita;
        }

        @Override
        public void onClick(View v) {
           // While a command is running, from CommandExecutor.onPreExecute to onPostExecute, the
           // tap does nothing.
           Object lock = Applicazione.getInstance().getModello().getBean(Costanti.RUNNING_COMMAND);
           if(lock != null) {
              Log.d(TAG, "C'è già un comando in esecuzione. Ignoro il comando...");
              return;
           }
           Log.d(TAG, "Cambio velocita' in "+velocita);
           azioneCambiaVelocita(velocita);
        }
    }

    private class AzioneVelocitaTimed implements View.OnLongClickListener {

        public final String TAG = AzioneVelocita.class.getName();

        private int velocita;

        private AzioneVelocitaTimed(int velocita) {
            this.velocita = velocita;
        }

        @Override
        public boolean onLongClick(View v) {
            // Returns true in every branch, so the long press is consumed and Android does not
            // follow it with a click.
            Object lock = Applicazione.getInstance().getModello().getBean(Costanti.RUNNING_COMMAND);
            if(lock != null) {
               Log.d(TAG, "C'è già un comando in esecuzione. Ignoro il comando...");
               return true;
            }
            // Casts the current activity without a type check and passes the speed, 0 to 6, to
            // scegliData on the main view.
            ActivityPrincipale activityPrincipale = (ActivityPrincipale)Applicazione.getInstance().getCurrentActivity();
            activityPrincipale.getVistaPrincipale().scegliData(velocita);
            return true;
        }
    }

}
