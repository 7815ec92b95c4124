/*
 * Lists the start times of one program and lets the user edit each one in a TimeDialog. The edits
 * go to working copies of the copy controller's programs: onCreate and updateUI build one copy per
 * program with fresh frequency, start-time and station objects, then fill it with copyFieldsTo. A
 * row click opens the dialog on the chosen start time of the current copy; the dialog reports
 * TIME_END to mButtonHandler, which redraws the list. Back, or the cancel button, copies the first
 * three working programs back into the copy controller.
 */
package com.zaltatro.TBOS.ui.Solem;

import android.content.Intent;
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

public class ProgramStartTimesActivity extends WFBLActivity {

    private ListView mTimesListView;
    private ProgramStartTimesListAdapter mListAdapter;

    /**
     * Program index from the "IndiceProg" extra, 0 when it is missing.
     */
    private int mPgmSelection;
    /**
     * One working copy for each program of the copy controller.
     */
    private RBProgram[] mCpyPrograms;
    /**
     * The copy being edited; the adapter and the dialog both work on its start-time list.
     */
    private RBProgram mPgmCurrent;

    /**
     * Handler for updates
     */
    protected Handler mButtonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // TIME_END from the dialog triggers a redraw of the list; other messages are ignored.
            switch (msg.what) {
                case TimeDialog.TIME_END:
                    showValues();
                    break;
                default:
            }
        }
    };

    /**
     * Handle when an item on the list is clicked and bring up the dialog
     **/
    private void handleListClick(int index) {
        // The dialog edits the start time at this index in the current copy and signals through
        // the handler when it finishes.
        TimeDialog time = new TimeDialog(this, mButtonHandler, mPgmCurrent, index);
        time.show();
    }

    /**
     * Update the display to show the new values
     **/
    private void showValues() {
        // Redraws the rows from the same adapter and list, which shows edits made in place.
        mTimesListView.invalidateViews();
    }

    /**
     * Cancel button on the screen
     **/
    public void cancelButtonClick(View v) {
        // Cancel goes through onBackPressed, so edits are still written back.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Writes back only programs 0 to 2, so both lists need at least three programs.
        for (int iN = 0; iN < 3; iN++) {
            if (SolemControllers.getCpyController() != null)
                mCpyPrograms[iN].copyFieldsTo(SolemControllers.getCpyController().getPrograms().get(iN));
        }
        super.onBackPressed();
    }


    /**
     * Initiate with all the relevant components
     **/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.program_starttimes_activity);

        //Set title and texts
        TextView entete = (TextView) findViewById(R.id.toolbarTitle);
        entete.setText(getResources().getString(R.string.tbos_startTimes));
        ((Button) findViewById(R.id.cancelButton)).setText(getResources().getString(R.string.back));
        ((Button) findViewById(R.id.saveButton)).setVisibility(View.INVISIBLE);
        //Get the program selection
        Intent intent = getIntent();
        mPgmSelection = intent.getIntExtra("IndiceProg", 0);

        //Get the programs and get the relevant information
        if (SolemControllers.getCpyController() != null) {
            // The array is sized to the controller's program count.
            mCpyPrograms = new RBProgram[SolemControllers.getCpyController().getPrograms().size()];
            for (int iPgm = 0; iPgm < SolemControllers.getCpyController().getPrograms().size(); iPgm++) {
                // Each copy gets a new frequency, 8 empty start times and 12 stations before
                // copyFieldsTo fills it from the controller's program.
                mCpyPrograms[iPgm] = new RBProgram();
                mCpyPrograms[iPgm].setFrequency(new RBFrequency());
                // Build start times
                ArrayList<RBStartTime> times = new ArrayList<>();
                for (int i = 0; i < 8; i++) {
                    times.add(new RBStartTime());
                }
                mCpyPrograms[iPgm].setStartTimes(times);
                // build stations
                ArrayList<RBStationProgram> boxes = new ArrayList<>();
                for (int i = 0; i < 12; i++) {
                    boxes.add(new RBStationProgram());
                }
                mCpyPrograms[iPgm].setStations(boxes);
                SolemControllers.getCpyController().getPrograms().get(iPgm).copyFieldsTo(mCpyPrograms[iPgm]);
            }
        }
        // The current copy comes from the selection index, which must be within the program count.
        mPgmCurrent = mCpyPrograms[mPgmSelection];

        TextView title = (TextView) findViewById(R.id.textView);
        title.setText(String.format(getResources().getString(R.string.editingProgramStartTimes), mPgmCurrent.getName()));

        mTimesListView = (ListView) findViewById(R.id.timesListView);
        mTimesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                handleListClick(position);
            }
        });

        // The adapter is given the current copy's start-time list, and setTimes passes the same
        // list again.
        mListAdapter = new ProgramStartTimesListAdapter(this, R.layout.program_listitem,
                mPgmCurrent.getStartTimes());
        mTimesListView.setAdapter(mListAdapter);

        mListAdapter.setTimes(mPgmCurrent.getStartTimes());

        showValues();
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        // Rebuilds every copy from the controller, which throws away edits that have not been
        // written back.
        mCpyPrograms = new RBProgram[SolemControllers.getCpyController().getPrograms().size()];
        for (int iPgm = 0; iPgm < SolemControllers.getCpyController().getPrograms().size(); iPgm++) {
            // build the program copy with its frequency
            mCpyPrograms[iPgm] = new RBProgram();
            mCpyPrograms[iPgm].setFrequency(new RBFrequency());
            // Build start times
            ArrayList<RBStartTime> times = new ArrayList<>();
            for (int i = 0; i < 8; i++) {
                times.add(new RBStartTime());
            }
            mCpyPrograms[iPgm].setStartTimes(times);
            // build stations
            ArrayList<RBStationProgram> boxes = new ArrayList<>();
            for (int i = 0; i < 12; i++) {
                boxes.add(new RBStationProgram());
            }
            mCpyPrograms[iPgm].setStations(boxes);
            SolemControllers.getCpyController().getPrograms().get(iPgm).copyFieldsTo(mCpyPrograms[iPgm]);
        }
        // Points the current program at the new copy, so later dialogs and the new adapter use it.
        mPgmCurrent = mCpyPrograms[mPgmSelection];

        TextView title = (TextView) findViewById(R.id.textView);
        title.setText(String.format(getResources().getString(R.string.editingProgramStartTimes), mPgmCurrent.getName()));

        mListAdapter = new ProgramStartTimesListAdapter(this, R.layout.program_listitem,
                mPgmCurrent.getStartTimes());
        mTimesListView.setAdapter(mListAdapter);

        mListAdapter.setTimes(mPgmCurrent.getStartTimes());

        showValues();
    }
}
