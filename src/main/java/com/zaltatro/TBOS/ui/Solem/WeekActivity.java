/*
 * Lets the user toggle watering days, held as a seven-bit mask in which bit i matches list row i.
 * The mask comes in through the jours extra, is unpacked into mNewDays (which the list adapter
 * reads), and is packed back into a RESULT_OK jours extra on back. When a program index is given
 * and that program's frequency has Solem value 0, updateUI reloads the flags from the program's
 * custom days.
 */
package com.zaltatro.TBOS.ui.Solem;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltatro.R;
import com.zaltatro.rainbirdlib.Solem.integration.SolemControllers;
import com.zaltatro.rainbirdlib.model.RBProgram;
import com.zaltatro.rainbirdlib.utilities.BitParsingUtility;

public class WeekActivity extends WFBLActivity {


    private WeekListAdapter mListAdapter;
    private ListView mDaysListView;
    /**
     * This array is shared with WeekListAdapter, so toggling an entry here changes what the list
     * draws.
     */
    private final boolean[] mNewDays = new boolean[7];
    private int mWeekDays;

    /**
     * -1 when no programIndex extra was passed; updateUI then leaves the days alone.
     */
    private int programIndex;

    @Override
    protected void updateUI() {
        super.updateUI();

        if (programIndex == -1) return;

        // Only a frequency whose Solem value is 0 carries custom days to load; any other value
        // keeps the current flags.
        if (((RBProgram) SolemControllers.getCpyController().getPrograms().get(programIndex)).getFrequency().getSolemValue() != 0) return;

        boolean[] customDays = ((RBProgram) SolemControllers.getCpyController().getPrograms().get(programIndex)).getFrequency().getCustomDays();
        // The custom-day flags go through a hex string and are parsed base 16 into the same mask
        // form the jours extra uses.
        String hexString = BitParsingUtility.booleanArrayToHexString(customDays);
        int weekDays = Integer.parseInt(hexString,16);

        mWeekDays = weekDays;

        int daysIt = mWeekDays;
        for (int i = 0; i < 7; i++) {
            mNewDays[i] = (daysIt & 1) != 0;
            daysIt >>= 1;
        }
        mListAdapter = new WeekListAdapter(this, R.layout.week_listitem, mNewDays);
        mDaysListView.setAdapter(mListAdapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.week_activity);
        TextView mActivityTitleTextView = (TextView) findViewById(R.id.enteteTextView);
        mActivityTitleTextView.setText(R.string.Joursarrosage);

        Bundle bundle = getIntent().getExtras();
        // A missing jours key reads as 0, so every day starts unchecked.
        mWeekDays = bundle.getInt("jours");

        programIndex = bundle.getInt("programIndex", -1);

        mDaysListView = (ListView) findViewById(R.id.daysListView);
        mDaysListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                handleListClick(position);
            }
        });
        // Example: jours = 5 (binary 101) gives mNewDays[0] = true, mNewDays[1] = false,
        // mNewDays[2] = true, and the rest false.
        int daysIt = mWeekDays;
        for (int i = 0; i < 7; i++) {
            mNewDays[i] = (daysIt & 1) != 0;
            daysIt >>= 1;
        }
        mListAdapter = new WeekListAdapter(this, R.layout.week_listitem, mNewDays);
        mDaysListView.setAdapter(mListAdapter);
    }

    @Override
    public void onBackPressed() {
        // Repacks the flags into a mask: with rows 0 and 2 checked, days = 1 + 4 = 5.
        int days = 0;
        for (int i = 0; i < 7; i++) {
            int mask = 1 << i;
            if (mNewDays[i]) {
                days += mask;
            }
        }
        Intent intent = new Intent();
        intent.putExtra("jours", days);
        // setResult runs before super.onBackPressed so the result is set when the activity
        // finishes.
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    private void handleListClick(int position) {
        mNewDays[position] = !mNewDays[position];
        // invalidateViews redraws the rows so getView reads the toggled flag.
        mDaysListView.invalidateViews();
    }

}
