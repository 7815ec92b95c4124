/*
 * Lets the user enable or disable each station of a controller and rename it, then hands the
 * result back to the calling screen. onCreate builds the views, reads the program id and creates
 * the presenter through the overridable createPresenter hook. onResume asks the presenter to load
 * the controller by id. When the controller arrives through onControllerLoaded, the list adapter
 * is filled with its stations and the program is loaded. Row toggles and name edits are forwarded
 * to the presenter as they happen, and saveButtonClick calls presenter.onSave before finishing
 * with RESULT_OK.
 */
package com.zaltatro.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import callbacks.AddStationView;
import com.zaltatro.R;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.presenter.AddStationPresenter;
import com.zaltatro.presenter.AddStationPresenterImpl;
import com.zaltatro.rainbirdlib.database.StationRBDataSource;
import com.zaltatro.rainbirdlib.model.RBConnectedHomeStatus;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBStation;
import com.zaltatro.rainbirdlib.rpc.RPCCall;
import com.zaltatro.rainbirdlib.rpc.RPCResponse;
import com.zaltatro.rainbirdlib.rpc.UpdateFromRPC;
import com.zaltatro.ui.uiHelpers.BaseActivity;
import com.zaltatro.ui.uiHelpers.GoogleHomeEditText;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Acts as the presenter's view (AddStationView) and as an RPC listener; only communication
 * failures produce visible feedback.
 */
public class AddStationActivity extends BaseActivity implements AddStationView, UpdateFromRPC
{
    private static final String TAG = AddStationActivity.class.getSimpleName();
    static String getTag() { return TAG; }

    /**
     * Set by createPresenter during onCreate, so it is non-null by the time onResume or any button
     * handler runs.
     */
    protected AddStationPresenter presenter = null;

    protected Button cancelButton;
    protected Button saveButton;
    protected ListView stationList;
    protected StationListAdapter stationAdapter;

    /**
     * Overwritten by every row holder that is built: taken from shared preferences when
     * connected-home entry 2 reports status 1, otherwise true.
     */
    protected boolean googleHomeHideDialog = false;

    public HashMap stationNames = new HashMap();

    /**
     * Stays 0 when neither the saved state nor the launching intent carries "ProgramExtra".
     */
    protected long programId = 0;

    /**
     * Subclasses override this to supply a different presenter implementation; onCreate calls it
     * last, after all views are found.
     */
    protected void createPresenter()
    {
        presenter = new AddStationPresenterImpl(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_station);

        TextView title = (TextView) findViewById(R.id.toolbarTitle);

        if (mController.getType().isLXController()) {

            title.setText(getString(R.string.lxStations));

        } else {

            title.setText(getString(R.string.stations));
        }

        cancelButton = (Button) findViewById(R.id.cancelButton);
        saveButton = (Button) findViewById(R.id.saveButton);
        stationList = (ListView) findViewById(R.id.listView);

        // A saved state takes precedence over the intent, so a program id restored after
        // recreation is not replaced by the original launch extra.
        if (savedInstanceState != null)
            programId = savedInstanceState.containsKey("ProgramExtra") ? savedInstanceState.getLong("ProgramExtra") : 0;
        else
            programId = getIntent().hasExtra("ProgramExtra") ? getIntent().getLongExtra("ProgramExtra", 0) : 0;

        createPresenter();
    }

    /**
     * Android calls this after onCreate and before onResume, so the restored id is already in
     * place when onResume loads the controller.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // the id is saved as a long in onSaveInstanceState
        controllerId = (int) savedInstanceState.getLong("ControllerID_Extra");
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        // The id is taken from the presenter rather than the field, and stored as a long that
        // onRestoreInstanceState reads back.
        savedInstanceState.putLong("ControllerID_Extra", presenter.getControllerId());
        savedInstanceState.putLong("ProgramExtra", programId);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Runs on every resume, so returning to the screen reloads the controller and rebuilds the
        // station list from scratch.
        if(presenter != null) presenter.loadController(controllerId);
    }

    /**
     * Presenter callback once the controller is available; any exception is reported to analytics
     * and swallowed, which can leave the list without an adapter.
     */
    @Override
    public void onControllerLoaded(RBController controller)
    {
        try
        {

            // A new adapter is built on each load instead of reusing the old one, so stations from
            // an earlier load never linger.
            stationAdapter = new StationListAdapter(this, R.layout.station_enable_row);

            stationAdapter.addAll(controller.getStations());
            stationList.setAdapter(stationAdapter);

            // The program is loaded only after the station rows are bound to the list.
            presenter.loadProgram(programId);

        }
        catch (Exception ex)
        {
            ZaltaTro.sendAnalyticsException(getTag(), "onControllerLoaded", ex);
        }
    }

    /**
     * Nothing is refreshed here; the list is rebuilt only through onControllerLoaded.
     */
    @Override
    public void onControllerUpdated()
    {
    }

    /**
     * Cancelling by the back key goes through cancelButtonClick with a null view, so the keyboard
     * step is skipped and RESULT_CANCELED is set.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        cancelButtonClick(null);
    }

    public void cancelButtonClick(View view)
    {
        try {
            // The view is null when called from onBackPressed, so hiding the keyboard is only
            // attempted for a real button tap.
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            // Both buttons are disabled and greyed first so a second tap cannot trigger another
            // cancel or save while the activity finishes.
            cancelButton.setEnabled(false);
            saveButton.setEnabled(false);
            cancelButton.setTextColor(Color.LTGRAY);
            saveButton.setTextColor(Color.LTGRAY);

            setResult(RESULT_CANCELED);
            finish();
        } catch (Exception ex) {
            ZaltaTro.sendAnalyticsException(getTag(), "cancelButtonClick", ex);
        }
    }

    /**
     * If an exception is thrown before setResult, it is reported to analytics and the activity
     * stays open with no result set.
     */
    public void saveButtonClick(View view)
    {
        try {
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            cancelButton.setEnabled(false);
            saveButton.setEnabled(false);
            cancelButton.setTextColor(Color.LTGRAY);
            saveButton.setTextColor(Color.LTGRAY);

            Intent intent = new Intent();
            // The caller only receives "ProgramExtra" when the presenter works on a program;
            // otherwise the result intent carries no extras.
            if (presenter.isProgramBased())
            intent.putExtra("ProgramExtra", presenter.getProgramId());

            // The presenter saves before the result is set, so the caller is not told RESULT_OK
            // for a save that threw.
            presenter.onSave();

            setResult(RESULT_OK, intent);
            finish();
        } catch (Exception ex) {
            ZaltaTro.sendAnalyticsException(getTag(), "saveButtonClick", ex);
        }
    }

    /**
     * Shows the RPC error text to the user in a dialog.
     */
    @Override
    public void communicationFailure(RPCCall call, JSONObject jsonObject, String errorText)
    {
        showCommunicationFailureDialog(errorText);
    }
    @Override
    public void didUpdateDataFromRPC(RPCCall call, RPCResponse response) { }

    /**
     * Raw ArrayAdapter whose items are RBStation objects; rows are recycled, so a row's listeners
     * find their station through view tags rather than fixed references.
     */
    private class StationListAdapter extends ArrayAdapter
    {
        protected Context context;

        public StationListAdapter(Context context, int layoutResourceId)
        {
            super(context, layoutResourceId);
            this.context = context;
        }

        /**
         * On a fresh row the holder is created once and the toggle listener attached once;
         * recycled rows only rebind data. Exceptions are logged and reported, and the row is
         * returned as it stands.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            try {
                RBStation station = (RBStation) getItem(position);
                StationRowHolder holder = null;

                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.station_enable_row, parent, false);

                    holder = new StationRowHolder(convertView);
                    holder.statusToggle.setOnCheckedChangeListener(checkedChangeListener);
                    convertView.setTag(holder);
                } else {
                    holder = (StationRowHolder) convertView.getTag();
                }

                // A null item leaves a recycled row showing whatever it last held.
                if (station != null) {

                    // The tags must point at the new station before setText and setChecked run,
                    // because those calls fire the name watcher and the toggle listener, which
                    // read the station from these tags.
                    holder.statusToggle.setTag(station);
                    holder.nameEdit.setTag(station);

                    // Concatenating with an empty string turns the number into text; passing an
                    // int to setText would be taken as a resource id.
                    holder.numberView.setText("" + station.getStationNumber());

                    // The name comes from the presenter, so an edit made before the row scrolled
                    // away is shown again when it returns. Setting it also fires the watcher,
                    // which reports the same name back.
                    String stationName = presenter.getCurrentStationName(station);
                    holder.nameEdit.setText(stationName);

                    Log.i (getTag(), String.format ("************ View station Name: %s", station.getName()));

                    RBStation controllerStation = mController.getStationWithId(station.getId());
                    Log.i (getTag(), String.format ("************ Controller station Name: %s", controllerStation.getName()));

                    // setChecked fires the toggle listener, but because the value matches
                    // station.isEnabled() the listener's guard forwards nothing.
                    holder.statusToggle.setChecked(station.isEnabled());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                ZaltaTro.sendAnalyticsException(getTag(), "getView", ex);
            }

            return convertView;
        }

        /**
         * Shared by all rows; the station comes from the button's tag. Only a real change is
         * applied: for example, a station that is enabled and toggled off updates the model to
         * false and then tells the presenter.
         */
        CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                RBStation station = (RBStation) buttonView.getTag();

                if (isChecked != station.isEnabled()) {
                    StationRBDataSource datasource = new StationRBDataSource();
                    // The station object is updated first, so a later rebind of this row shows the
                    // new state and does not report the same change twice.
                    station.setEnabled(isChecked);
                    presenter.onSelectStationForActivation(station, isChecked);
                }
            }
        };

        /**
         * Each change forwards the full current text of the field to the presenter for the station
         * held in the field's tag.
         */
        protected class StationNameWatcher implements TextWatcher
        {
            private final View view;

            private StationNameWatcher (View view)
            {
                this.view = view;
            }

            public void afterTextChanged(Editable s)
            {
                String text = s.toString();
                RBStation station = (RBStation) view.getTag();
                presenter.onChangeStationName(station, text);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        }

        /**
         * Holds one row's views so recycled rows skip repeated findViewById calls; its constructor
         * also wires the name watcher and the name field's static settings.
         */
        public class StationRowHolder
        {
            TextView numberView;
            ToggleButton statusToggle;
            EditText nameEdit;

            public StationRowHolder(View v)
            {
                numberView = v.findViewById(R.id.numberLabel);
                nameEdit = (EditText) v.findViewById(R.id.nameText);
                statusToggle = (ToggleButton) v.findViewById(R.id.statusToggle);

                // One watcher per field, added once here; getView never adds another, so edits are
                // not reported twice.
                nameEdit.addTextChangedListener(new StationNameWatcher(nameEdit));

                // Only when this entry exists with status 1 are the controller and hide-dialog
                // flag pushed into GoogleHomeEditText's static settings, which every name field
                // then shares.
                RBConnectedHomeStatus googleHomeStatus = ZaltaTro.connectedHomeStatuses.get(2);

                if (googleHomeStatus != null && googleHomeStatus.status == 1)
                {
                    // The hide-dialog flag is stored per controller, under a key the controller
                    // supplies, and defaults to false.
                    String key = mController.googleHomePreferenceKey();
                    googleHomeHideDialog = sharedPreferences.getBoolean(key, false);
                    GoogleHomeEditText googleHomeEditText = (GoogleHomeEditText) v.findViewById(R.id.nameText);

                    GoogleHomeEditText.setController(mController);
                    GoogleHomeEditText.setHideDialog(googleHomeHideDialog);
                }
                else
                {
                    googleHomeHideDialog = true;
                }

                // Clears any focus the name field took while the row was being built.
                nameEdit.clearFocus();
            }
        }
    }
}
