/*
 * Edits a cyclic watering period: a length of 1 to 31 days and a start offset, in days from today,
 * inside that length. The values arrive as the "periode" and "synchro" intent extras and go back
 * in the same keys as an OK result when the user presses back. The length picker's index is the
 * length minus 1, and the start picker lists dates from today with its maximum kept at the length
 * minus 1, so changing the length shrinks or widens the choice of start dates. When a program
 * index is given, updateUI reloads both values from that program in the copy controller.
 */
package com.zaltatro.TBOS.ui.Solem;

import android.content.Intent;
import android.os.Bundle;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zaltatro.R;
import com.zaltatro.TBOS.ui.Solem.uiHelpers.CustomNumberPicker;
import com.zaltatro.rainbirdlib.Solem.integration.SolemControllers;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Logic for period activity
 */
public class PeriodActivity extends WFBLActivity {

    /**
     * Index is the period length minus 1, so 0 to 30 covers 1 to 31 days.
     */
    private CustomNumberPicker periodLengthPicker;
    /**
     * Index is the start offset in days from today, shown as a date.
     */
    private CustomNumberPicker startDayPicker;

    private int programIndex;
    private int mPeriodLength;
    private int mSynchroDay;
    /**
     * Working values: a length of 1 to 31 and a start offset from 0 to the length minus 1.
     */
    private int mPeriodNew;
    private int mSynchroNew;

    private String[] mDates;

    /**
     * Constructor
     **/
    public PeriodActivity() {

    }

    /**
     * Spawn the dates for the next 31 days, starting today
     **/
    private void spawnDates() {
        Calendar c = Calendar.getInstance();
        Date newDate;
        // 31 dates cover the largest offset, 30, which a 31-day period allows.
        mDates = new String[31];
        for (int i = 0; i < 31; i++) {
            newDate = c.getTime();
            // Entry i is today plus i days, as a long date in the device locale.
            mDates[i] = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(newDate);
            // Adding to DAY_OF_YEAR rolls over into the next month and the next year.
            c.add(Calendar.DAY_OF_YEAR, 1);
        }
    }

    /**
     * Mapped to the back button of the phone
     **/
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // Adding 1 turns the index back into a length, for example index 6 gives 7 days.
        mPeriodNew = periodLengthPicker.getValue() + 1;
        mSynchroNew = startDayPicker.getValue();
        intent.putExtra("periode", mPeriodNew);
        intent.putExtra("synchro", mSynchroNew);
        // The result is OK even when nothing was changed.
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    /**
     * Initiate with all the relevant components
     **/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.period_activity);

        //Set the title and get and apply all the relevant information from the intent
        ((TextView) findViewById(R.id.enteteTextView)).setText(R.string.Periode);
        Bundle b = getIntent().getExtras();
        mPeriodLength = b.getInt("periode");
        mSynchroDay = b.getInt("synchro");
        // -1 when no program index is passed, which turns off the reload in updateUI.
        programIndex = b.getInt("programIndex", -1);
        // A length of 0 is shown as every day (length 1) with offset 0.
        if (mPeriodLength == 0) {
            // no 0.
            mPeriodNew = 1;
            mSynchroNew = 0;
        } else {
            mPeriodNew = mPeriodLength;
            mSynchroNew = mSynchroDay;
        }
        periodLengthPicker = findViewById(R.id.periodLengthPicker);
        startDayPicker = findViewById(R.id.startDayPicker);
        periodLengthPicker.setMaxValue(30);
        periodLengthPicker.setMinValue(0);
        periodLengthPicker.setLongClickable(false);
        periodLengthPicker.setClickable(false);

        //Populate the period lengths
        String[] list = new String[31];
        for (int i = 0; i < 31; i++) {
            if (i == 0) {
                // Index 0 reads "every day"; index i reads as every i+1 days, for example index 2
                // reads as every 3 days.
                list[i] = getString(R.string.touslesjours);
            } else {
                list[i] = String.format(Locale.FRANCE, "%s %d %s", getString(R.string.tousles), i + 1, getString(R.string.jours));
            }
        }
        periodLengthPicker.setDisplayedValues(list);
        startDayPicker.setMaxValue(30);
        startDayPicker.setMinValue(0);
        startDayPicker.setLongClickable(false);
        startDayPicker.setClickable(false);

        //Prepare for the date selection
        spawnDates();

        //Set up the Start Date selector
        final NumberPicker.OnValueChangeListener startDateListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int newVal) {
                // Takes the date labels off, limits the start range to the new period (index 6
                // allows offsets 0 to 6), then puts the labels back.
                startDayPicker.setDisplayedValues(null);
                startDayPicker.setMaxValue(newVal);
                periodLengthPicker.setWrapSelectorWheel(false);
                startDayPicker.setWrapSelectorWheel(false);
                startDayPicker.setDisplayedValues(mDates);
            }
        };
        startDayPicker.setDisplayedValues(mDates);
        periodLengthPicker.setOnValueChangedListener(startDateListener);

        periodLengthPicker.setWrapSelectorWheel(false);
        startDayPicker.setWrapSelectorWheel(false);

        // The start value is set while its maximum is still 30, and the maximum then drops to the
        // length minus 1, so an offset beyond the period is clamped by NumberPicker.
        periodLengthPicker.setValue(mPeriodNew - 1);
        startDayPicker.setValue(mSynchroNew);
        startDayPicker.setMaxValue(mPeriodNew - 1);
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        // Reloads only when a program index was given and that program's frequency has the Solem
        // value 4, reading its cyclic days and remaining days.
        if (programIndex != -1 && SolemControllers.getCpyController().getPrograms().get(programIndex).getFrequency().getSolemValue() == 4) {
            mPeriodLength = SolemControllers.getCpyController().getPrograms().get(programIndex).getFrequency().getCyclicDays();
            mSynchroDay = SolemControllers.getCpyController().getPrograms().get(programIndex).getFrequency().getDaysRemaining();
            //Same period length rules as in onCreate
            if (mPeriodLength == 0) {
                // no 0.
                mPeriodNew = 1;
                mSynchroNew = 0;
            } else {
                mPeriodNew = mPeriodLength;
                mSynchroNew = mSynchroDay;
            }
            //Set up the combo boxes: the maximum first, so that setValue is not clamped to the old one
            periodLengthPicker.setValue(mPeriodNew - 1);
            startDayPicker.setMaxValue(mPeriodNew - 1);
            startDayPicker.setValue(mSynchroNew);
        }
    }
}
