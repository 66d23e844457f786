/*
 * Each run builds a "read" command for six LED pins and the temperature pin, then hands it to
 * CommandExecutor with a handler that receives the result. The handler turns a successful result
 * into a DeviceStatus and drops failed or incomplete readings. It then compares the new velocity
 * with the stored status and posts a notification on a change, but only when no activity is
 * showing. Last, it saves the new status and sends a local AGGIORNA broadcast so that open screens
 * can refresh.
 */
package it.dorralia.ardomotica.service;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.dorralia.ardomotica.Applicazione;
import it.dorralia.ardomotica.ArdomoticaUtil;
import it.dorralia.ardomotica.Costanti;
import it.dorralia.ardomotica.R;
import it.dorralia.ardomotica.activity.ActivityPrincipale;
import it.dorralia.ardomotica.client.model.ClientConfiguration;
import it.dorralia.ardomotica.client.model.Command;
import it.dorralia.ardomotica.client.model.PinValue;
import it.dorralia.ardomotica.controllo.CommandExecutor;
import it.dorralia.ardomotica.controllo.ICommandExecutorHandler;
import it.dorralia.ardomotica.modello.CommandResult;
import it.dorralia.ardomotica.modello.DeviceStatus;

import java.util.Date;

public class ArdomoticaUpdateService extends IntentService {
	
	private static final String TAG = ArdomoticaUpdateService.class.getSimpleName();

	public ArdomoticaUpdateService() {
		super(TAG);
	}

	@Override
	public void onHandleIntent(Intent intent) {
		Log.d(TAG, "Eseguo service...");
		Command command = new Command("read");
		// Pin ids are the LED prefix plus an index from 0 to 5, and readUpdateStatus reads that
		// index back out of each id.
		for(int i=0; i<6; i++) {
			command.addPinValue(new PinValue(Costanti.LED_PIN_PREFIX + i));
		}
		command.addPinValue(new PinValue(Costanti.TEMP_PIN));
		
		final ClientConfiguration clientConfiguration = ArdomoticaUtil.getClientConfiguration();
		// Any validation message means the configuration cannot be used, so the run ends quietly
		// and the stored status stays as it was.
		if (!ArdomoticaUtil.validateConfiguration(clientConfiguration).isEmpty()) {
			return;
		}
		
		CommandExecutor commandExecutor = new CommandExecutor(command, clientConfiguration, new UpdateCommandExecutorHandler());
		commandExecutor.execute();
		
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "Service creato");
	}
	
	private class UpdateCommandExecutorHandler implements ICommandExecutorHandler {
		
		public final String TAG = UpdateCommandExecutorHandler.class.getName();
		
		public void onStart() {
			Log.d(TAG, "Comando inviato...");
		}

		@Override
		public void onComplete(CommandResult commandResult) {
			Log.d(TAG, "Comando eseguito...");
			Applicazione app = Applicazione.getInstance();
			// On the first run nothing is stored yet, so oldStatus is null and the new status is
			// saved without a notification.
			DeviceStatus oldStatus = (DeviceStatus) app.getModello().getPersistentBean(Costanti.DEVICE_STATUS, DeviceStatus.class);
			DeviceStatus newStatus  = readUpdateStatus(commandResult);
			if (newStatus == null) {
				//Ci sono stati problemi di lettura, esco
				return;
			} 
			// Only a change in velocity notifies, while changes to the timer, the timed velocity
			// or the temperature are saved silently.
			if (oldStatus != null && oldStatus.getVelocity() != newStatus.getVelocity()) {
				// Notifica
				postNotification(newStatus);
			}
			//Salvo lo stato
			app.getModello().saveBean(Costanti.DEVICE_STATUS, newStatus);

			//Invio l'intent di aggiornamento
			Intent intent = new Intent(Costanti.AGGIORNA);
			LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
			
		}

		private void postNotification(DeviceStatus status) {
			Applicazione app = Applicazione.getInstance();
			// A non-null current activity means the app is in the foreground, where the AGGIORNA
			// broadcast already updates the screen.
			if (app.getCurrentActivity() != null) {
				Log.d(TAG, "L'applicazione è in esecuzione... Non visualizzo la notifica");
				return;
			}
			Log.i(TAG, "Mostro notifica");
			creaCanaleNotifiche();
			
			// FLAG_ONE_SHOT lets this pending intent open ActivityPrincipale only once.
			PendingIntent notificaPendingintent = PendingIntent.getActivity(app, 0, new Intent(app, ActivityPrincipale.class), PendingIntent.FLAG_ONE_SHOT);
			NotificationCompat.Builder notificaBuilder = new NotificationCompat.Builder(app, Costanti.CANALE_NOTIFICHE);
			notificaBuilder.setContentIntent(notificaPendingintent)
			.setAutoCancel(true)
			.setSmallIcon(R.drawable.notification_icon)
			.setContentTitle(getString(R.string.titoloNotifica))
			.setContentText(getString(R.string.nuovaVelocita) + " " + status.getVelocity());
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// The fixed id 1 makes each new notification replace the previous one instead of
			// stacking.
			notificationManager.notify(1, notificaBuilder.build());
			
		}
		
		private void creaCanaleNotifiche() {
			// Notification channels exist only from Android O onward, so older systems need no
			// channel.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				return;
			}
	        // Crea canale notifiche
	        CharSequence name = getString(R.string.nome_canale_notifiche);
	        String description = getString(R.string.descrizione_canale_notifiche);
	        int importance = NotificationManager.IMPORTANCE_HIGH;
	        NotificationChannel channel = new NotificationChannel(Costanti.CANALE_NOTIFICHE, name, importance);
	        channel.setDescription(description);
	        // Configure the notification channel.
	        channel.enableLights(true);
	        channel.setLightColor(Color.RED);
	        channel.enableVibration(true);
	        channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
	        // Register the channel with the system. You can't change the importance
	        // or other notification behaviors after this.
	        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	        // Creating a channel that already exists with the same id does nothing, so calling
	        // this before every notification is harmless.
	        notificationManager.createNotificationChannel(channel);
		}

		private DeviceStatus readUpdateStatus(CommandResult commandResult) {
			if (!commandResult.isSuccess()) {
				Log.w(TAG, commandResult.getErrors());
				return null;
			}
			Command cmd = commandResult.getCommand();
			Long timer = cmd.getTimer();
			// A result without a timer is treated as an incomplete reading and is dropped like a
			// failure.
			if (timer == null) {
				return null;
			}
			// Velocity is 0 when every LED pin is off, otherwise the index of a lit pin plus one.
			// For example, if only LED index 2 is nonzero, status becomes 3. If several pins are
			// lit, the last one in the list wins.
			int status = 0; //0->stato spento
			int timedStatus = 0; //0->stato spento
			int temp = 0;
			for(PinValue pv : cmd.getPinValues()) {
				if (pv.getValue() == null) {
					continue;
				}
				// The temperature pin holds a raw integer that convertTemp turns into the stored
				// double.
				if (pv.getPinId().equals(Costanti.TEMP_PIN)) {
					temp = pv.getValue();
				}
				if (pv.getPinId().startsWith(Costanti.LED_PIN_PREFIX)) {
					int value = pv.getValue();
					if (value != 0) {
						// The id from its fifth character onward is parsed as the index, so a
						// prefix of any other length would break the parse.
						status = Integer.parseInt(pv.getPinId().substring(4)) + 1;
					}
				}
			}
			// Timed pins get no prefix check, so every non-null, nonzero timed pin must also carry
			// its index from the fifth character.
			for(PinValue pv : cmd.getTimedPinValues()) {
				if (pv.getValue() == null) {
					continue;
				}
				int value = pv.getValue();
				if (value != 0) {
					timedStatus = Integer.parseInt(pv.getPinId().substring(4)) + 1;
				}
			}
			
			Log.d(TAG, "Temp: " + temp);
			Log.d(TAG, "Status: " + status);
			Log.d(TAG, "TimedStatus: " + timedStatus);
			Log.d(TAG, "Timer: " + timer);
			
			// lastUpdate is stamped with the device clock time at which the reading was decoded.
			return new DeviceStatus(status, timedStatus, timer, ArdomoticaUtil.convertTemp(temp), new Date());
		}
		
	}

}
