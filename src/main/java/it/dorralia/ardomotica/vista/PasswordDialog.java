/*
 * Preference that asks for a password in a dialog and stores it as a string through the
 * preference's persistence. The field value holds the last saved text. onSetInitialValue loads it,
 * onCreateDialogView copies it into the edit field each time the dialog opens, and onDialogClosed
 * copies the field back and persists it only when the user confirms.
 */
package it.dorralia.ardomotica.vista;

import android.content.Context;
import android.preference.DialogPreference;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import it.dorralia.ardomotica.R;

/**
 * Dialog preference per richiedere e salvare usando le SharedPreferences una password all'utente
 */

public class PasswordDialog extends DialogPreference {


	private static final String TAG = PasswordDialog.class.getSimpleName();

	private EditText testoPassword;

	private CheckBox checkBoxMostraPassword;

	private String value;


	public PasswordDialog(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Persistence must stay on for persistString and getPersistedString to write and read the
		// stored preference.
		setPersistent(true);
		setTitle(R.string.password);
		setDialogLayoutResource(R.layout.password_dialog);

	}




	@Override
	protected View onCreateDialogView() {
		View v = super.onCreateDialogView();
		testoPassword = v.findViewById(R.id.testoPassword);

		checkBoxMostraPassword = v.findViewById(R.id.checkBoxMostraPassword);
		checkBoxMostraPassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The box is read after the click has already toggled it. Unchecked masks the
				// characters and checked shows them in clear.
				if (!checkBoxMostraPassword.isChecked()) {
					Log.w(TAG,"checkBoxMostraPassword checked");
					testoPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
				} else {
					Log.w(TAG,"checkBoxMostraPassword unchecked");
					testoPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());	
				}

			}
		});

		testoPassword.setText(value);
		return v;
	}



	@Override
	protected void onDialogClosed(boolean positiveResult) {

		if (positiveResult) {

			Log.d(TAG, "Saving password");
			value = testoPassword.getText().toString();
			persistString(getPassword());	


		}

	}



	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {

		if (restoreValue) {
			// An empty string comes back when nothing has been stored yet.
			value = this.getPersistedString("");

			Log.d(TAG,"Restoring password");

		}
	}


	public String getPassword() {
		return value;
	}


}
