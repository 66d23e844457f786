/*
 * Turns periodic device polling on and off. Enabling reads the interval from preferences,
 * schedules a repeating alarm that starts ArdomoticaUpdateService, and enables BootReceiver.
 * Disabling cancels that alarm and disables the receiver. Both methods build the same
 * PendingIntent, with request code 0 and the same service intent, so the cancel matches the alarm
 * that was scheduled.
 */
package it.dorralia.ardomotica.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import it.dorralia.ardomotica.Applicazione;
import it.dorralia.ardomotica.R;

public class GestoreSincronizzazione {
	
	private static final String TAG = GestoreSincronizzazione.class.getSimpleName();

	public void abilitaServizioNotifiche() {
		
		Applicazione app = Applicazione.getInstance();
		
		String intervalStr = PreferenceManager
		  .getDefaultSharedPreferences(app)
		  .getString(app.getString(R.string.prefInterfalloNotifica), app.getString(R.string.pref15minVal));
		
		// The preference stores minutes as a string, with 15 minutes as the default. A value such
		// as "15" gives 15 × 60 × 1000 = 900000 ms between runs. A non-numeric value throws
		// NumberFormatException.
		int interval = Integer.parseInt(intervalStr);
		
		Log.d(TAG, "Abilito il servizio di notifica ogni " + interval + " minuti");
		
		PendingIntent operation = PendingIntent.getService(
			app,
			0,
			new Intent(app, ArdomoticaUpdateService.class),
			PendingIntent.FLAG_UPDATE_CURRENT);
		
		AlarmManager alarmMgr = (AlarmManager)app.getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME does not wake a sleeping device, and an inexact repeat lets the system
		// shift runs. The first run is due about one second after enabling.
		alarmMgr.setInexactRepeating(
			AlarmManager.ELAPSED_REALTIME,
			SystemClock.elapsedRealtime() + 1000, 
			interval * 60 * 1000,
			operation);
		
		ComponentName receiver = new ComponentName(app, BootReceiver.class);
		PackageManager pm = app.getPackageManager();
		// The receiver is enabled together with the alarm so that both are switched on as a pair.
		pm.setComponentEnabledSetting(
		  receiver,
		  PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
		  PackageManager.DONT_KILL_APP);
		

	}
	
	public void fermaServizioNotifiche() {
		Log.d(TAG, "Disabilito il servizio di notifica");
		Applicazione app = Applicazione.getInstance();
		PendingIntent operation = PendingIntent.getService(
			app,
			0,
			new Intent(app, ArdomoticaUpdateService.class),
			PendingIntent.FLAG_UPDATE_CURRENT);
		
		AlarmManager alarmMgr = (AlarmManager)app.getSystemService(Context.ALARM_SERVICE);
		// cancel matches any alarm whose PendingIntent has the same intent and request code as the
		// one built here.
		alarmMgr.cancel(operation);
		
		ComponentName receiver = new ComponentName(app, BootReceiver.class);
		PackageManager pm = app.getPackageManager();
		// Disabling the receiver mirrors the enable step in abilitaServizioNotifiche.
		pm.setComponentEnabledSetting(
		  receiver,
		  PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
		  PackageManager.DONT_KILL_APP);

		
	}

}
