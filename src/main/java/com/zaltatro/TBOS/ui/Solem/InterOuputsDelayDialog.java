/*
 * Shows a modal dialog for editing a delay held in seconds, through hour, minute and second
 * pickers, and reports the outcome to the owner's Handler as a Message. The constructor keeps the
 * starting seconds, and onCreate splits them across the pickers, installs the two buttons and then
 * recolours them. OK sends INTER_OUTPUTS_DELAY_OK with the recombined seconds stored under
 * INTER_OUTPUTS_DELAY_RESULT_KEY; Cancel sends INTER_OUTPUTS_DELAY_CANCEL with no data.
 */
package com.zaltatro.TBOS.ui.Solem;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.zaltatro.R;
import com.zaltatro.TBOS.ui.Solem.uiHelpers.CustomNumberPicker;

public class InterOuputsDelayDialog extends androidx.appcompat.app.AlertDialog {
	public static final String INTER_OUTPUTS_DELAY_RESULT_KEY = "inter_outputs_delay_result";

	public final static int INTER_OUTPUTS_DELAY_OK = 5066557;
	public final static int INTER_OUTPUTS_DELAY_CANCEL = 5063473;

	private final Context mContext;
	private int mCurrentDuration;
	private CustomNumberPicker mNumberPickerHour;
	private CustomNumberPicker mNumberPickerMinute;
	private CustomNumberPicker mNumberPickerSecond;
	private final Handler mOwnerHandler;

	
	public InterOuputsDelayDialog(Context context, Handler ownerHandler, int currentDuration) {
		super(context);
		mContext = context;
		mCurrentDuration = currentDuration;
		mOwnerHandler = ownerHandler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LayoutInflater factory = LayoutInflater.from(mContext);
		View linearLayout = factory.inflate(R.layout.inter_outputs_delay_dialog, null);
		
		// calcul de la durée courante
		int hours = mCurrentDuration / 3600;
		int minutes = (mCurrentDuration - hours * 3600) / 60;
		int seconds = mCurrentDuration - hours * 3600 - minutes * 60;
		
		mNumberPickerHour = (CustomNumberPicker) linearLayout.findViewById(R.id.hourPicker);
		mNumberPickerMinute = (CustomNumberPicker) linearLayout.findViewById(R.id.minutePicker);
		mNumberPickerSecond = (CustomNumberPicker) linearLayout.findViewById(R.id.secondPicker);

		// texte heure bt
		{
			// Hours are limited to 0–8, while minutes and seconds below run 0–59.
			mNumberPickerHour.setMaxValue(8);
			mNumberPickerHour.setMinValue(0);
			mNumberPickerHour.setLongClickable(false);
			mNumberPickerHour.setClickable(false);
			// Each displayed label is zero-padded to two digits, so a value of 5 reads "05".
			String[] valuesHour = new String[24];
			for (int i = 0; i < 24; i++) {
				valuesHour[i] = String.format("%02d", i);
			}
			mNumberPickerHour.setDisplayedValues(valuesHour);
		}
		
		// texte minute bt
		
		{
			mNumberPickerMinute.setMaxValue(59);
			mNumberPickerMinute.setMinValue(0);
			mNumberPickerMinute.setLongClickable(false);
			mNumberPickerMinute.setClickable(false);
			String[] valuesMinute = new String[60];
			for (int i = 0; i < 60; i++) {
				valuesMinute[i] = String.format("%02d", i);
			}
			mNumberPickerMinute.setDisplayedValues(valuesMinute);
		}

		// texte seconde bt
		{
			mNumberPickerSecond.setMaxValue(59);
			mNumberPickerSecond.setMinValue(0);
			mNumberPickerSecond.setLongClickable(false);
			mNumberPickerSecond.setClickable(false);
			String[] valuesSecond = new String[60];
			for (int i = 0; i < 60; i++) {
				valuesSecond[i] = String.format("%02d", i);
			}
			mNumberPickerSecond.setDisplayedValues(valuesSecond);
		}

		// Values are set only after each picker's range and labels are in place, so they fall
		// within the configured limits.
		mNumberPickerHour.setValue(hours);
		mNumberPickerMinute.setValue(minutes);
		mNumberPickerSecond.setValue(seconds);

		setIcon(0);
		linearLayout.setPadding(0, 50, 0, 50);
		setTitle(mContext.getString(R.string.interOutputsDelay));
		setView(linearLayout);

		// 'OK' button
		setButton(BUTTON_POSITIVE, mContext.getResources().getString(R.string.tbos_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Bundle bundle = new Bundle(1);
				// Recombines the pickers into seconds, e.g. 1, 2 and 5 give 3600 + 120 + 5 = 3725.
				mCurrentDuration = mNumberPickerHour.getValue() * 3600 + mNumberPickerMinute.getValue() * 60 + mNumberPickerSecond.getValue();
				bundle.putInt(INTER_OUTPUTS_DELAY_RESULT_KEY, mCurrentDuration);

				// Message.obtain binds the message to the owner Handler, and sendToTarget queues
				// it, so the owner handles the result later on that Handler's thread.
				Message m = Message.obtain(mOwnerHandler);
				m.what = INTER_OUTPUTS_DELAY_OK;
				m.setData(bundle);
				m.sendToTarget();
			}
		});

		// 'Annuler' button
		setButton(BUTTON_NEGATIVE, mContext.getResources().getString(R.string.annuler), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Message m = Message.obtain(mOwnerHandler);
				m.what = INTER_OUTPUTS_DELAY_CANCEL;
				m.sendToTarget();
			}
		});

		// With cancelling turned off, the back key and outside touches cannot close the dialog, so
		// it is left through the two buttons.
		setCancelable(false);
		// AlertDialog creates its buttons during super.onCreate, so getButton can only return them
		// after this call; recolouring them earlier would fail.
		super.onCreate(savedInstanceState);

		getButton(BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mContext, R.color.apptheme_color));
		getButton(BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mContext, R.color.apptheme_color));

	}
}
