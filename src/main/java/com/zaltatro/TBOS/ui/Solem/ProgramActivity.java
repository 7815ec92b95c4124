/*
 * Edits the programs of the copy controller in place. Tapping a list row stores its index in
 * mProgram, and each button handler reads that program from SolemControllers.getCpyController()
 * when it is pressed. Days and period go to their screens as extras and come back through
 * onActivityResult, which writes them into the program's RBFrequency. Start times and durations
 * get only the index, and the inter-output delay dialog answers through mDelayHandler. Nothing
 * here sends the copy or reverts it.
 */
package com.zaltatro.TBOS.ui.Solem;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltatro.R;
import com.zaltatro.rainbirdlib.Solem.integration.SolemControllers;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.model.RBFrequency;
import com.zaltatro.rainbirdlib.utilities.BitParsingUtility;

import java.util.ArrayList;

/**
 * Programs of the TBOS controller being edited (the copy controller): a program is picked in the
 * list, then its watering days (WeekActivity, "jours"), its period (PeriodActivity, "periode" /
 * "synchro"), its start times or its station durations (extra "IndiceProg"), or its delay between
 * valves (InterOuputsDelayDialog). The changes stay on the copy until the home screen sends the
 * programming.
 */
public class ProgramActivity extends WFBLActivity {

    /**
     * Request codes that tell onActivityResult which screen answered; the start-time and duration
     * screens are started without a result, so they never reach it.
     */
    private static final int REQUEST_WEEK = 1;
    private static final int REQUEST_PERIOD = 2;

    private ProgramNGListAdapter mListAdapter;
    private int mProgram = 0;

    /**
     * Runs on the main looper, so the setter touches the copy controller on the same thread as the
     * rest of the activity; any message other than OK changes nothing but is still reported as
     * handled.
     */
    private final Handler mDelayHandler = new Handler(Looper.getMainLooper(), msg -> {
        if (msg.what == InterOuputsDelayDialog.INTER_OUTPUTS_DELAY_OK) {
            SolemControllers.getCpyController().getPrograms().get(mProgram).setInterOutputsDelay(msg.getData().getInt(InterOuputsDelayDialog.INTER_OUTPUTS_DELAY_RESULT_KEY));
        }
        return true;
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.program_activity);
        ((TextView) findViewById(R.id.enteteTextView)).setText(R.string.programmes);

        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < SolemControllers.getCpyController().getPrograms().size(); i++) {
            // Row labels come from the position, not from the program itself: index 0 gives the
            // programme string followed by A, and index 2 gives it followed by C.
            names.add(String.format("%s %s", ZaltaTroApplication.getApplication().getString(R.string.programme), (char) ('A' + i)));
        }
        mListAdapter = new ProgramNGListAdapter(this, R.layout.custom_listitem, names);
        ListView list = findViewById(R.id.programListView);
        list.setAdapter(mListAdapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            mProgram = position;
            mListAdapter.setSelectedItem(position);
            mListAdapter.notifyDataSetChanged();
        });
        // mProgram starts at 0, so the first row is shown selected before any tap.
        mListAdapter.setSelectedItem(mProgram);
    }

    private RBFrequency frequency() {
        return SolemControllers.getCpyController().getPrograms().get(mProgram).getFrequency();
    }

    public void onWeekDays(View view) {
        Intent intent = new Intent(this, WeekActivity.class);
        intent.putExtra("programIndex", mProgram);
        // The custom days array is packed into one int by going through a hex string read in base
        // 16; onActivityResult undoes it with %02X, so 10 comes back as "0A".
        intent.putExtra("jours", Integer.parseInt(BitParsingUtility.booleanArrayToHexString(frequency().getCustomDays()), 16));
        startActivityForResult(intent, REQUEST_WEEK);
    }

    public void onPeriod(View view) {
        Intent intent = new Intent(this, PeriodActivity.class);
        intent.putExtra("programIndex", mProgram);
        intent.putExtra("periode", frequency().getCyclicDays());
        intent.putExtra("synchro", frequency().getDaysRemaining());
        startActivityForResult(intent, REQUEST_PERIOD);
    }

    public void onStartTimes(View view) {
        startActivity(new Intent(this, ProgramStartTimesActivity.class).putExtra("IndiceProg", mProgram));
    }

    public void onDurations(View view) {
        startActivity(new Intent(this, ProgramStationsDurationActivity.class).putExtra("IndiceProg", mProgram));
    }

    public void onInterOutputsDelay(View view) {
        new InterOuputsDelayDialog(this, mDelayHandler, SolemControllers.getCpyController().getPrograms().get(mProgram).getInterOutputsDelay()).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled screen, or one that returns no data, leaves the copy untouched.
        if (resultCode != RESULT_OK || data == null) return;
        if (requestCode == REQUEST_WEEK) {
            // chosen days: custom frequency
            frequency().setTypeFromSolemValue(0);
            frequency().setCustomDays(BitParsingUtility.getDaysSetBoolArrayFromHex(String.format("%02X", data.getIntExtra("jours", 0))));
        } else if (requestCode == REQUEST_PERIOD) {
            // every "periode" days, the next one in "synchro" days: cyclic frequency
            frequency().setTypeFromSolemValue(4);
            // Missing extras fall back to a period of 1 and a synchro of 0.
            frequency().setCyclicDays(data.getIntExtra("periode", 1));
            frequency().setDaysRemaining(data.getIntExtra("synchro", 0));
        }
    }

    public void cancelButtonClick(View view) {
        // Leaves the same way as the back button; changes already written to the copy stay there.
        onBackPressed();
    }
}
