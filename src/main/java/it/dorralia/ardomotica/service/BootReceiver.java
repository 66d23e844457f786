package it.dorralia.ardomotica.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import it.dorralia.ardomotica.Applicazione;
import it.dorralia.ardomotica.R;

/**
 * After a boot, schedules the update service again when notifications are enabled. Enabled in the
 * manifest only while they are (GestoreSincronizzazione).
 */
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			return;
		}
		Applicazione app = Applicazione.getInstance();
		if (PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.prefNotificaAbilitata), false)) {
			app.getGestoreSincronizzazione().abilitaServizioNotifiche();
		}
	}
}
