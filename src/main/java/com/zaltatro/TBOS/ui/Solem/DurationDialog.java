/*
 * Modal dialog that edits the run time, in seconds, of one station in a program, using an hour
 * picker (0–12) and a minute picker (0–59). The constructor copies every station's run time and
 * takes the chosen station's value as the starting point. onCreate builds the pickers, the title
 * and three buttons. OK writes hours*3600 + minutes*60 into that station program, Remove writes 0,
 * and Cancel writes nothing. Each button then posts TIME_END to the owner's handler. The program
 * object is shared with the caller and is changed in place.
 */
package com.zaltatro.TBOS.ui.Solem;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import androidx.core.content.ContextCompat;

import com.zaltatro.R;
import com.zaltatro.TBOS.ui.Solem.uiHelpers.CustomNumberPicker;
import com.zaltatro.rainbirdlib.Solem.model.SolemTBOSController;
import com.zaltatro.rainbirdlib.model.RBProgram;
import com.zaltatro.rainbirdlib.model.RBStation;
import com.zaltatro.rainbirdlib.model.RBStationProgram;

public class DurationDialog extends androidx.appcompat.app.AlertDialog {


    /**
     * Message code posted to the owner handler when any of the three buttons closes the dialog.
     */
    public static final int TIME_END = 5523789;

    private final Context mContext;
    private CustomNumberPicker mNumberPickerHour;
    private CustomNumberPicker mNumberPickerMinute;
    private final Handler mOwnerHandler;
    private final RBProgram mProgram;
    private final int mNumStation;
    private final int[] durations;
    private int currentDuration;
    private final SolemTBOSController controller;

    public DurationDialog(Context context, Handler handler, RBProgram program, SolemTBOSController controller, int mNumStation)
    {
        super(context);

        currentDuration = -1;
        mContext = context;
        mOwnerHandler = handler;
        mProgram = program;
        // One entry per station program in list order; the entry at mNumStation gives the starting
        // value.
        durations = new int[program.getStationProgramList().size()];
        for (int i = 0; i < durations.length; i++) {
            durations[i] = program.getStationProgramList().get(i).getRunTime();
        }

        this.mNumStation = mNumStation;
        // mNumStation must be a valid index into the program's station list, or this throws
        // ArrayIndexOutOfBoundsException.
        this.currentDuration = durations[mNumStation];
        this.controller = controller;

    }

    protected void onCreate(Bundle savedInstanceState)
    {
        // The layout must contain CustomNumberPicker views with the ids hourPicker and
        // minutePicker.
        View view = LayoutInflater.from(mContext).inflate(R.layout.station_dialog, null);

        mNumberPickerHour = (CustomNumberPicker)view.findViewById(R.id.hourPicker);
        mNumberPickerMinute = (CustomNumberPicker)view.findViewById(R.id.minutePicker);

        mNumberPickerHour.setMaxValue(12);
        mNumberPickerHour.setMinValue(0);
        mNumberPickerHour.setLongClickable(false);
        mNumberPickerHour.setClickable(false);

        // Zero-padded labels for 0 through 12, so 5 shows as "05"; NumberPicker needs at least as
        // many labels as values in its range.
        String[] mHours = new String[13];
        for (int i = 0; i < mHours.length; i++)
        {
            mHours[i] = String.format("%02d", i);
        }
        mNumberPickerHour.setDisplayedValues(mHours);

        mNumberPickerMinute.setMaxValue(59);
        mNumberPickerMinute.setMinValue(0);
        mNumberPickerMinute.setLongClickable(false);
        mNumberPickerMinute.setClickable(false);

        // Sixty labels cover 0 through 59, and they still cover the range when the maximum drops
        // to 0 at 12 hours.
        String[] mMinutes = new String[60];
        for (int i = 0; i < mMinutes.length; i++)
        {
            mMinutes[i] = String.format("%02d", i);
        }
        mNumberPickerMinute.setDisplayedValues(mMinutes);

        NumberPicker.OnValueChangeListener minuteListener = new NumberPicker.OnValueChangeListener()
        {
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {}
        };
        // 12 hours is the upper limit, so the minutes are locked to 0 there
        NumberPicker.OnValueChangeListener hourListener = new NumberPicker.OnValueChangeListener()
        {
            public void onValueChange(NumberPicker picker, int oldVal, int newVal)
            {
                // At 12 the minute maximum drops to 0, so the longest pick is 12:00.
                if (newVal == 12) {
                    DurationDialog.this.mNumberPickerMinute.setValue(0);
                    DurationDialog.this.mNumberPickerMinute.setMaxValue(0);
                }
                else
                {
                    DurationDialog.this.mNumberPickerMinute.setMaxValue(59);
                }
            }
        };
        this.mNumberPickerHour.setOnValueChangedListener(hourListener);
        this.mNumberPickerMinute.setOnValueChangedListener(minuteListener);

        // Integer division gives whole hours, so a stored 5400 seconds selects hour 1.
        this.mNumberPickerHour.setValue(this.currentDuration / 3600);

        // NumberPicker.setValue does not notify the change listener, so the 12-hour minute lock is
        // applied here by hand before the minutes are set.
        if (this.mNumberPickerHour.getValue() == 12) {
            this.mNumberPickerMinute.setMaxValue(0);
        }  else {
            this.mNumberPickerMinute.setMaxValue(59);
        }
        // The minutes left after whole hours: 5400 gives 30, and leftover seconds are dropped, so
        // 5430 also shows 01:30.
        this.mNumberPickerMinute.setValue(this.currentDuration % 3600 / 60);

        setIcon(0);
        view.setPadding(0, 50, 0, 50);

        // An empty or missing name falls back to the upper-cased valve label with a 1-based
        // number, so index 2 shows number 3.
        String stationName = controller.getStations().get(mNumStation).getName();
        if (stationName == null || stationName.length() == 0) {
            setTitle(getContext().getString(R.string.valve).toUpperCase() + " " + (mNumStation + 1));
        } else
            setTitle(stationName);
        setView(view);

        setButton(DialogInterface.BUTTON_POSITIVE, this.mContext.getResources().getString(R.string.tbos_ok), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // 1 h 30 min gives 5400 seconds; the largest possible value is 43200, at 12:00.
                DurationDialog.this.currentDuration = (3600 * DurationDialog.this.mNumberPickerHour.getValue() + 60 * DurationDialog.this.mNumberPickerMinute.getValue());

                // The program is changed in place, so the owner sees the new run time through its
                // own reference.
                DurationDialog.this.mProgram.getStationProgramList().get(DurationDialog.this.mNumStation).setRunTime(DurationDialog.this.currentDuration);

                Message message = Message.obtain(DurationDialog.this.mOwnerHandler);
                // The owner gets this one code for OK, cancel and remove alike, and must reread
                // the program to see what changed.
                message.what = TIME_END;
                message.sendToTarget();
            }
        });

        // Cancel leaves the program untouched and only notifies the owner.
        setButton(DialogInterface.BUTTON_NEGATIVE, this.mContext.getResources().getString(R.string.annuler), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {

                Message message = Message.obtain(DurationDialog.this.mOwnerHandler);
                message.what = TIME_END;
                message.sendToTarget();
            }
        });

        setButton(DialogInterface.BUTTON_NEUTRAL, this.mContext.getResources().getString(R.string.enlever), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // A run time of 0 is what the durations list shows as "-- : --".
                DurationDialog.this.mProgram.getStationProgramList().get(DurationDialog.this.mNumStation).setRunTime(0);

                Message message = Message.obtain(DurationDialog.this.mOwnerHandler);
                message.what = TIME_END;
                message.sendToTarget();
            }
        });

        // Back presses and outside taps do not close the dialog, so it is closed through a button
        // and its TIME_END message.
        setCancelable(false);

        // AlertDialog creates its buttons during super.onCreate, and getButton returns them only
        // after that, so the recoloring must follow this call.
        super.onCreate(savedInstanceState);

        getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mContext, R.color.apptheme_color));
        getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mContext, R.color.apptheme_color));
        getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(mContext, R.color.apptheme_color));
    }
}
