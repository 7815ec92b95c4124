/*
 * Edits the station durations of one program chosen by an intent extra, working on scratch copies
 * of all the controller's programs rather than on the controller itself. Each copy is rebuilt with
 * empty containers and then filled by copyFieldsTo. The selected copy's station list feeds a
 * DurationsListAdapter. Tapping a row opens a DurationDialog on that copy, and when the dialog
 * posts TIME_END through the handler the list is redrawn. Going back, whether by the system key or
 * the relabelled cancel button, writes the copies back to the controller. updateUI rebuilds the
 * copies and the adapter from the controller's current state.
 */
package com.zaltatro.TBOS.ui.Solem;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltatro.R;
import com.zaltatro.rainbirdlib.Solem.integration.SolemControllers;
import com.zaltatro.rainbirdlib.model.RBFrequency;
import com.zaltatro.rainbirdlib.model.RBProgram;
import com.zaltatro.rainbirdlib.model.RBStartTime;
import com.zaltatro.rainbirdlib.model.RBStationProgram;

import java.util.ArrayList;

/**
 * Activity for displaying/editing the watering durations of one program
 */
public class ProgramStationsDurationActivity extends WFBLActivity {

    /**
     * Handle button messages from dialog
     */
    protected Handler mButtonHandler = new Handler() {
        // Only TIME_END is acted on; it redraws the rows so that a duration changed in the dialog
        // becomes visible.
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DurationDialog.TIME_END) {
                forwardShowValues(ProgramStationsDurationActivity.this);
            }
        }
    };
    /**
     * Listview containing all the station durations of the program
     */
    private ListView mDurationsListView;
    /**
     * Listview adapter for the durations list
     */
    private DurationsListAdapter mDurationsListAdapter;
    /**
     * Current program the user is configuring
     */
    private RBProgram mPgmCurrent;
    /**
     * Which program to change
     */
    private int mPgmSelection;

    /**
     * Holds scratch copies of the controller's programs at the same indexes. Edits land here and
     * reach the controller only in onBackPressed.
     */
    private RBProgram[] mCpyPrograms;

    /**
     * These static forwarders let the anonymous listener and the handler reach private methods.
     */
    static void forwardDurationListClick(ProgramStationsDurationActivity activity, int id) {
        activity.handleDurationListClick(id);
    }

    private void handleDurationListClick(int id) {
        // The dialog is handed the scratch program, so anything it changes there stays out of the
        // controller until back is pressed. id is the position of the tapped row.
        DurationDialog dialog = new DurationDialog(ProgramStationsDurationActivity.this, mButtonHandler, mPgmCurrent, SolemControllers.getCpyController(), id);
        dialog.show();
    }

    private void showValues() {
        // Redraws the visible rows from the current data without rebuilding the adapter.
        mDurationsListView.invalidateViews();
    }

    static void forwardShowValues(ProgramStationsDurationActivity activity) {
        activity.showValues();
    }

    public void cancelButtonClick(View v) {

        // Routing through onBackPressed means that leaving by this button also writes the copies
        // back.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        //Update controller with calculated values
        for (int iter = 0; iter < 3; ++iter) {
            // Copies scratch programs 0 to 2 onto the controller's programs with the same index.
            mCpyPrograms[iter].copyFieldsTo(SolemControllers.getCpyController().getPrograms().get(iter));
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.program_durations_activity);

        // Customize top toolbar
        TextView txt = (TextView) findViewById(R.id.toolbarTitle);
        txt.setText(getResources().getString(R.string.stationsDuration));
        Button cancelBtn = (Button) findViewById(R.id.cancelButton);
        cancelBtn.setText(getResources().getString(R.string.back));
        Button saveBtn = (Button) findViewById(R.id.saveButton);
        // There is no separate save step, because changes are committed on going back.
        saveBtn.setVisibility(View.INVISIBLE);

        // Get the program being updated
        mPgmSelection = getIntent().getIntExtra("IndiceProg", 0);

        // Dupliquer les programmes RAM
        mCpyPrograms = new RBProgram[SolemControllers.getCpyController().getPrograms().size()];

        for (int iter = 0; iter < SolemControllers.getCpyController().getPrograms().size(); ++iter) {
            // Each copy gets a frequency, 8 start times and 12 stations before copyFieldsTo copies
            // the controller program into it.
            mCpyPrograms[iter] = new RBProgram();
            mCpyPrograms[iter].setFrequency(new RBFrequency());
            ArrayList<RBStartTime> startTimes = new ArrayList<>();
            for (int i = 0; i < 8; i++) {
                startTimes.add(new RBStartTime());
            }
            mCpyPrograms[iter].setStartTimes(startTimes);
            ArrayList<RBStationProgram> stations = new ArrayList<>();
            for (int i = 0; i < 12; i++) {
                stations.add(new RBStationProgram());
            }
            mCpyPrograms[iter].setStations(stations);

            SolemControllers.getCpyController().getPrograms().get(iter).copyFieldsTo(mCpyPrograms[iter]);

        }

        // Both the dialog and the adapter work on this copy, not on the controller's program.
        mPgmCurrent = mCpyPrograms[mPgmSelection];

        // Update name
        TextView name = (TextView) findViewById(R.id.textView);
        name.setText(String.format(getResources().getString(R.string.editingProgramStationsDuration), mPgmCurrent.getName()));


        mDurationsListView = (ListView) findViewById(R.id.timesListView);
        mDurationsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int id, long rowId) {
                // The list position is passed on as the id handed to the dialog.
                forwardDurationListClick(ProgramStationsDurationActivity.this, id);
            }
        });

        mDurationsListAdapter = new DurationsListAdapter(this, R.layout.program_listitem, SolemControllers.getCpyController(), mPgmCurrent.getStationProgramList());
        mDurationsListView.setAdapter(mDurationsListAdapter);

        // setTimes gets the same list the constructor already received.
        mDurationsListAdapter.setTimes(mPgmCurrent.getStationProgramList());

        showValues();

    }

    @Override
    protected void updateUI() {
        super.updateUI();
        // Rebuilds the copies from the controller, which drops any edits not yet written back by
        // onBackPressed. It repeats the onCreate setup step by step.
        mCpyPrograms = new RBProgram[SolemControllers.getCpyController().getPrograms().size()];

        for (int iter = 0; iter< SolemControllers.getCpyController().getPrograms().size(); ++iter) {
            mCpyPrograms[iter] = new RBProgram();
            mCpyPrograms[iter].setFrequency(new RBFrequency());
            ArrayList<RBStartTime> startTimes = new ArrayList<>();
            for (int i = 0; i < 8; i++) {
                startTimes.add(new RBStartTime());
            }
            mCpyPrograms[iter].setStartTimes(startTimes);
            ArrayList<RBStationProgram> stations = new ArrayList<>();
            for (int i = 0; i < 12; i++) {
                stations.add(new RBStationProgram());
            }
            mCpyPrograms[iter].setStations(stations);
            SolemControllers.getCpyController().getPrograms().get(iter).copyFieldsTo(mCpyPrograms[iter]);
        }

        // mPgmSelection keeps the index read in onCreate, so the same program is shown after the
        // rebuild.
        mPgmCurrent = mCpyPrograms[mPgmSelection];
        // Update name
        TextView name = (TextView) findViewById(R.id.textView);
        name.setText(String.format(getResources().getString(R.string.editingProgramStationsDuration), mPgmCurrent.getName()));

        // A new adapter is bound so that the rows point at the new copy's station list instead of
        // the discarded one.
        mDurationsListAdapter = new DurationsListAdapter(this, R.layout.program_listitem, SolemControllers.getCpyController(), mPgmCurrent.getStationProgramList());
        mDurationsListView.setAdapter(mDurationsListAdapter);

        mDurationsListAdapter.setTimes(mPgmCurrent.getStationProgramList());
        showValues();
    }

}
