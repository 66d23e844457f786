/*
 * Fragment for the main screen. It shows the device's state image, temperature, pending timed
 * change and last update time, and offers six speed buttons whose click and long-click handlers
 * come from the application's main controller. aggiornaStato reads the stored DeviceStatus and the
 * running Command from the application's model and refreshes the views. It relies on the view
 * fields set in onCreateView, so it can only run after that. scegliData and scegliOra chain a date
 * picker into a time picker and hand the combined moment and the speed to the controller's
 * azioneTimed.
 */
package it.dorralia.ardomotica.vista;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.TimePickerDialog;

import it.dorralia.ardomotica.Applicazione;
import it.dorralia.ardomotica.ArdomoticaUtil;
import it.dorralia.ardomotica.Costanti;
import it.dorralia.ardomotica.R;
import it.dorralia.ardomotica.client.model.Command;
import it.dorralia.ardomotica.client.model.PinValue;
import it.dorralia.ardomotica.modello.DeviceStatus;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Vista principale dell'applicazione
 *
 */
public class VistaPrincipale extends Fragment {

	private ImageView immagineStato;
	private TextView testoTimedCommand;
	private TextView testoUltimoAggiornamento;
	private TextView testoTemperatura;
	
	private View bottoneAzione1,bottoneAzione2,bottoneAzione3,bottoneAzione4,bottoneAzione5,bottoneAzione6;

	public static final String TAG = "VistaPrincipale";  

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v =  inflater.inflate(R.layout.vista_principale, container, false);

		Log.d(TAG, "VistaPrincipale.onCreateView()");

		immagineStato = v.findViewById(R.id.immagineStato);  
		testoTimedCommand = v.findViewById(R.id.testoTimedCommand);
		// Both texts start empty. aggiornaStato fills them only when a status is stored, and fills
		// the last-update text only when its timestamp is set.
		testoTimedCommand.setText("");
		testoUltimoAggiornamento = v.findViewById(R.id.testoUltimoAggiornamento);
		testoUltimoAggiornamento.setText("");
		testoTemperatura = v.findViewById(R.id.testoTemperatura);
		
		Typeface face = Typeface.createFromAsset( getActivity().getAssets(), "digital.ttf" ); 
		testoTemperatura.setTypeface(face);

		bottoneAzione1 = v.findViewById(R.id.bottoneVelocita1);
		bottoneAzione1.setOnClickListener(Applicazione.getInstance().getControlloPrincipale().getAzioneVelocita1());
		bottoneAzione1.setOnLongClickListener(Applicazione.getInstance().getControlloPrincipale().getAzioneVelocitaTimed1());
		bottoneAzione2 = v.findViewById(R.id.bottoneVelocita2);
		bottoneAzione2.setOnClickListener(Applicazione.getInstance().getControlloPrincipale().getAzioneVelocita2());
		bottoneAzione2.setOnLongClickListener(Applicazione.getInstance().getControlloPrincipale().getAzioneVelocitaTimed2());
		bottoneAzione3 = v.findViewById(R.id.bottoneVelocita3);
		bottoneAzione3.setOnClickListener(Applicazione.getInstance().getControlloPrincipale().getAzioneVelocita3());
		bottoneAzione3.setOnLongClickListener(Applicazione.getInstance().getControlloPrincipale().getAzioneVelocitaTimed3());
		bottoneAzione4 = v.findViewById(R.id.bottoneVelocita4);
		bottoneAzione4.setOnClickListener(Applicazione.getInstance().getControlloPrincipale().getAzioneVelocita4());
		bottoneAzione4.setOnLongClickListener(Applicazione.getInstance().getControlloPrincipale().getAzioneVelocitaTimed4());
		bottoneAzione5 = v.findViewById(R.id.bottoneVelocita5);
		bottoneAzione5.setOnClickListener(Applicazione.getInstance().getControlloPrincipale().getAzioneVelocita5());
		bottoneAzione5.setOnLongClickListener(Applicazione.getInstance().getControlloPrincipale().getAzioneVelocitaTimed5());
		bottoneAzione6 = v.findViewById(R.id.bottoneVelocita6);
		bottoneAzione6.setOnClickListener(Applicazione.getInstance().getControlloPrincipale().getAzioneVelocita6());
		bottoneAzione6.setOnLongClickListener(Applicazione.getInstance().getControlloPrincipale().getAzioneVelocitaTimed6());

		aggiornaStato();

		return v;

	}

	/**
	 * Finds the speed selected by the running command. It scans pins LED_PIN_PREFIX plus 0 to 5
	 * and returns the index of the first pin whose value is 1, plus one. For example, if only the
	 * pin with suffix 2 is 1, the result is 3. It returns 0 when no pin qualifies because pins are
	 * missing, have null values or are not 1.
	 */
	private int getComandoSelezionato(Command c) {

		for(int i=0; i<6; i++) {
			PinValue pv = c.getPinValue(Costanti.LED_PIN_PREFIX+i);
			if (pv!=null && pv.getValue()!=null && pv.getValue().intValue()==1) {
				return i+1;
			}
		}

		return 0;

	}

	public void aggiornaStato() {


		// Buttons are refreshed first, so they reflect the running command even when no device
		// status is stored and the method returns early.
		aggiornaStatoPulsanti();

 		DeviceStatus stato = (DeviceStatus) Applicazione.getInstance().getModello().getPersistentBean(Costanti.DEVICE_STATUS, DeviceStatus.class);	

 		
		if (stato == null) {
			return;
		}

		// ArdomoticaUtil picks the drawable for the state image from the reported speed.
		immagineStato.setImageDrawable(getActivity().getResources().getDrawable(ArdomoticaUtil.getImmagineStato(stato.getVelocity())));
		
		// The pattern #0.## keeps at least one integer digit and up to two decimals, with no
		// trailing zeros. For example, 21.456 shows as 21.46 and 20.0 as 20.
		DecimalFormat twoDForm = new DecimalFormat("#0.##");
		testoTemperatura.setText(getString(R.string.temperatura) + " "+ twoDForm.format(stato.getTemp()));

		
		// With the timer off a fixed message is shown. Otherwise the text gives the target speed
		// and the timer time formatted by ArdomoticaUtil.
		if (!stato.isTimerEnabled()) {
			testoTimedCommand.setText(getActivity().getString(R.string.stringaNoTimedCommand));
		} else {
			testoTimedCommand.setText(getActivity().getString(R.string.stringaNuovaVelocita) + " " 
					+ stato.getTimedVelocity() + " " + getActivity().getString(R.string.stringaAlle) + " " 
					+ ArdomoticaUtil.getTimedString(stato.getTimer()));
		}

		if (stato.getLastUpdate()!=null) {
			testoUltimoAggiornamento.setText(getActivity().getString(R.string.stringaUltimoAggiornamento) + " " + ArdomoticaUtil.getDateString(stato.getLastUpdate()));
		}

	}

	/**
	 * While a command is running, every button is disabled and faded to 0.3 alpha except the one
	 * for the selected speed, which keeps its current alpha. For example, with speed 4 running,
	 * button 4 is left untouched. With no running command, all six are enabled and faded back to
	 * full alpha, since comandoSelezionato stays 0.
	 */
	private void aggiornaStatoPulsanti() {


		Command c = (Command) Applicazione.getInstance().getModello().getBean(Costanti.RUNNING_COMMAND);
		int comandoSelezionato = 0;
		boolean enabled = false;
		if (c!=null) {
			comandoSelezionato = getComandoSelezionato(c);
		} else {
			enabled = true;
		}
		
		bottoneAzione1.setEnabled(enabled);
		bottoneAzione2.setEnabled(enabled);
		bottoneAzione3.setEnabled(enabled);
		bottoneAzione4.setEnabled(enabled);
		bottoneAzione5.setEnabled(enabled);
		bottoneAzione6.setEnabled(enabled);
		
		if (comandoSelezionato!=1) {
			crossFadeImmagine(bottoneAzione1, enabled);
		}

		if (comandoSelezionato!=2) {
			crossFadeImmagine(bottoneAzione2, enabled);
		}
		
		if (comandoSelezionato!=3) {
			crossFadeImmagine(bottoneAzione3, enabled);
		}

		if (comandoSelezionato!=4) {
			crossFadeImmagine(bottoneAzione4, enabled);
		}
		
		if (comandoSelezionato!=5) {
			crossFadeImmagine(bottoneAzione5, enabled);
		}
		
		if (comandoSelezionato!=6) {
			crossFadeImmagine(bottoneAzione6, enabled);
		}
	}

	/**
	 * Animates the view's alpha to 1 when enabled or 0.3 when disabled, over the platform's medium
	 * animation duration.
	 */
	private void crossFadeImmagine(View immagine, boolean abilitato) {

		float alpha = abilitato ? 1f : 0.3f;

		immagine.animate().alpha(alpha).setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));

	}

	/**
	 * Starts scheduling a speed change. It shows a date picker whose confirmation passes the
	 * chosen day and the speed on to scegliOra. Cancelling ends the flow with nothing scheduled.
	 */
	public void scegliData(final int velocita) {



		DatePickerDialog.Builder builder = new DatePickerDialog.Builder() {
			@Override
			public void onPositiveActionClicked(DialogFragment fragment) {
				DatePickerDialog datePickerDialog = (DatePickerDialog) fragment.getDialog();

				// If the dialog is gone, the action is dropped without calling the base handler or
				// opening the time picker.
				if(datePickerDialog == null)
					return;

				Log.d(TAG, "Date picked: " + datePickerDialog.getFormattedDate(SimpleDateFormat.getDateInstance()));

				Calendar day = datePickerDialog.getCalendar();

				Log.d(TAG, "Date picked: " + day);

				super.onPositiveActionClicked(fragment);

				scegliOra(velocita,day);

			}

			@Override
			public void onNegativeActionClicked(DialogFragment fragment) {
				super.onNegativeActionClicked(fragment);


			}
		};

		builder.positiveAction(getString(R.string.ok));
		builder.negativeAction(getActivity().getString(R.string.annulla));

		DialogFragment fragment = DialogFragment.newInstance(builder);
		fragment.show(getFragmentManager(), null);



	}

	/**
	 * Shows a time picker preset to the current hour and minute. On confirmation it writes them
	 * into the given calendar, changing it in place, and passes the calendar with the speed to the
	 * controller's azioneTimed.
	 */
	public void scegliOra(final int velocita, final Calendar calendar) {

		
		Calendar now = new GregorianCalendar();  
		
		TimePickerDialog.Builder builder = new TimePickerDialog.Builder(now.get(Calendar.HOUR_OF_DAY),now.get(Calendar.MINUTE)) {
			
			@Override
			public void onPositiveActionClicked(DialogFragment fragment) {
				TimePickerDialog timePickerDialog = (TimePickerDialog) fragment.getDialog();

				if(timePickerDialog == null)
					return;


				// Only hour and minute are overwritten. The date, seconds and milliseconds stay as
				// they were in the calendar returned by the date picker.
				calendar.set(Calendar.HOUR_OF_DAY, timePickerDialog.getHour());
				calendar.set(Calendar.MINUTE, timePickerDialog.getMinute());
				
				Log.d(TAG, "Timed date: " + String.valueOf(calendar));

				Applicazione.getInstance().getControlloPrincipale().azioneTimed(calendar,velocita);
				
				super.onPositiveActionClicked(fragment);

			}

			@Override
			public void onNegativeActionClicked(DialogFragment fragment) {
				super.onNegativeActionClicked(fragment);

			}
		};

		builder.positiveAction("OK");
		builder.negativeAction(getActivity().getString(R.string.annulla));

		DialogFragment fragment = DialogFragment.newInstance(builder);
		fragment.show(getFragmentManager(), null);
	}


}
