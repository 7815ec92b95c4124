/*
 * Screen for manually starting a watering program or a single zone on the current Solem
 * controller, and for stopping it. Tapping a program row marks that program and clears zone run
 * times. Giving a zone a run time clears the program choice and every other zone's run time.
 * onStart then runs the chosen program, or failing that the chosen zone, after a stop request.
 * Controller events arrive on the main thread and can end the busy state, report a lost link, or
 * ask for a numeric key through a dialog.
 */
package com.zaltatro.TBOS.ui.Integration;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.zaltatro.R;
import com.zaltatro.TBOS.SolemZaltaTro;
import com.zaltatro.TBOS.common.SoundPlayer;
import com.zaltatro.TBOS.ui.Solem.WFBLActivity;
import com.zaltatro.rainbirdlib.Solem.ble.BleManager;
import com.zaltatro.rainbirdlib.Solem.ble.ControllerEvent;
import com.zaltatro.rainbirdlib.Solem.integration.SolemControllers;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.model.RBStation;
import com.zaltatro.ui.StationRunAdapter;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Manual Running of Zones
 */
public class TBOSManual extends WFBLActivity {

    ManualZoneAdapter adapter;
    /**
     * Zone that last got a run time. It stays set after a program is chosen, but onStart uses it
     * only when programToRun is 0.
     */
    RBStation stationToRun;
    /**
     * Selected program number, counting from 1. 0 means no program is selected.
     */
    int programToRun;

    /**
     * Program rows are found by their tag, the program number as text. For example, with program 2
     * chosen, row "2" gets the green check and the other rows get a grey X. Passing 0 matches no
     * row, so every row gets an X and zone run times are left alone.
     */
    private void updateProgramSelection(int programNumber) {
        // mark the selected program and clear the mark of all others
        for(int i = 0; i < ControllerType.TBOS_BT.getMaximumAvailablePrograms(); i++) {
            final TextView rowView = (TextView) findViewById(R.id.selectionPanel).findViewWithTag(String.format("%s",i+1));

            if (programNumber == i+1) {
                rowView.setText(getString(R.string.awesome_icon_check));
                rowView.setTextColor(ContextCompat.getColor(this,R.color.rbGreen));
                // Choosing a program wipes any zone run time, so a zone and a program are not both
                // set up in the list.
                adapter.clearAllZoneRuntimes();
            } else {
                rowView.setText(getString(R.string.awesome_icon_x));
                rowView.setTextColor(ContextCompat.getColor(this,R.color.dividerGray));
            }
        }

        programToRun = programNumber;

    }

    @Override
    public void askForKey(final int mKeyCode) {

        // The pending status check is cancelled and busy is hidden, so the dialog waits for user
        // input.
        this.mbluetoothKeyError = true;
        this.mStatusDetectHandler.removeCallbacks(this.mStatusDetectRunnable);
        this.mAlertDlgTitle = R.string.clefchangeetitre;
        this.showBusy(false);

        LayoutInflater layoutInflater = getLayoutInflater();
        final View view = layoutInflater.inflate(R.layout.simple_edittext_layout, new LinearLayout(this.mThisActivity),false);

        EditText keyEditText = view.findViewById(R.id.editText);

      final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.q((CharSequence)this.getString(this.mAlertDlgTitle));
        builder.h((CharSequence)this.getString(R.string.clefsecuritesaisir));

        keyEditText.setHint(R.string.clefsecurite);
        keyEditText.setFocusable(true);
        keyEditText.setInputType(InputType.TYPE_CLASS_NUMBER);

        builder.r(view);
        // The numeric input type and the key filter limit what can be typed into the key field.
        keyEditText.setFilters(new InputFilter[] { this.mKeyInputFilter });
        builder.i(R.string.annuler, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling drops the Bluetooth connection instead of continuing without a key.
                BleManager.getInstance().endConnection();
            }
        });
        builder.m(R.string.valider, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                InputMethodManager inputManager = (InputMethodManager)TBOSManual.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(keyEditText.getWindowToken(), 0);
                String password = keyEditText.getText().toString();

                // An empty entry takes the wrong-key branch before parseInt, so parseInt never
                // sees an empty string.
                if (password.length() == 0 || mKeyCode != Integer.parseInt(password)) {
                    TBOSManual.this.mAlertDlgTitle = R.string.cleferronee;
                    // The dialog is reopened through a posted call, so it runs after this click
                    // handler returns, with the title now set to cleferronee.
                    new Handler().post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    TBOSManual.this.askForKey(mKeyCode);
                                }
                            });
                } else {
                    mbluetoothKeyError = false;
                    // The entered key equals the one the controller asked for, so it is stored on
                    // the controller before the manual request is sent.
                    SolemControllers.getOrgController().setBluetoothKey(mKeyCode);
                    TBOSManual.this.showBusy(true);
                    SolemControllers.getOrgController().manualRequest();
                }

            }
        });

        final AlertDialog dialog = builder.s();

        // With the dialog not cancelable, only the cancel or validate buttons close it.
        dialog.setCancelable(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        Button cancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        cancel.setTextColor(ContextCompat.getColor(this, R.color.apptheme_color));
        Button confirm = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        confirm.setTextColor(ContextCompat.getColor(this, R.color.apptheme_color));

    }

    public void cancelButtonClick(View view) {

        onBackPressed();

    }


    protected void manualRunProgramRequest(int programNbr){
        showBusy(true);
        SolemControllers.getOrgController().irriManualRunProgramRequest(programNbr);
    }

    protected void manualRunValveRequest(int valveNbr, int duration){
        showBusy(true);
        SolemControllers.getOrgController().irriManualRunValveRequest(valveNbr, duration);
    }

    protected void manualStopRequest(){
        showBusy(true);
        SolemControllers.getOrgController().irriManualStopRequest();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onControllerEvent(final ControllerEvent controllerEvent) {
        // Events are ignored while the activity is not resumed.
        if (!isResumed) {
            return;
        }

        // Events from any other controller are dropped.
        if (!controllerEvent.controller.equals(SolemControllers.getOrgController())) return;

        switch (controllerEvent.type) {
            case   4:
              SoundPlayer.getInstance().playSound(true);
              showBusy(false);
                break;

            case   1:
              showBusy(false);
              SoundPlayer.getInstance().playSound(false);
              showBusy(false);
              // The connectperdue message appears only while mWarningTold is false. Setting it
              // keeps later events of this type silent until the flag is cleared.
              if (!mWarningTold) {
                SolemZaltaTro.getInfoManager().showMessage(mThisActivity,R.string.connectperdue);
                mWarningTold = true;
              }
                break;

            case   2:
                // The controller's event body carries the expected key, which is checked against
                // the user's entry in askForKey.
                askForKey(controllerEvent.body.getInt("key"));
                break;
            default:
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tbosmanual);
        TextView tv = (TextView)findViewById(R.id.toolbarTitle);
        tv.setText(getResources().getString(R.string.manualRun));
        Button button = (Button)findViewById(R.id.cancelButton);
        button.setVisibility(View.VISIBLE);
        button.setText(getResources().getString(R.string.back));
        button = (Button)findViewById(R.id.saveButton);
        // Nothing on this screen is saved, so the save button is hidden and the cancel button
        // reads back.
        button.setVisibility(View.INVISIBLE);

        final ListView lv =  (ListView) findViewById(R.id.zoneList);

        // The adapter lists the controller's stations. Its run-time callback sends each change to
        // processRunTimeChange, so program and zone choices stay exclusive.
        adapter = new ManualZoneAdapter(this, R.id.zoneList, SolemControllers.getOrgController().getStations());
        adapter.setOnRunTimeChangeListener(new StationRunAdapter.OnRunTimeChangeListener() {
            @Override
            public void onRunTimeChange(RBStation runningStation) {
                processRunTimeChange(runningStation);
            }
        });
        lv.setAdapter(adapter);

        // The screen starts with no program and no zone selected, so onStart does nothing until
        // one is picked.
        stationToRun = null;
        programToRun = 0;
    }

    public void onStart(View view) {
        // A chosen program wins over a zone run time. A stop request is sent before each start so
        // the new run begins from a stopped controller.
        if (programToRun>0) {
            manualStopRequest();
            manualRunProgramRequest(programToRun);
        } else {
            if (stationToRun != null) {
                manualStopRequest();
                // The zone runs for its scheduled run time as read from the station.
                manualRunValveRequest(stationToRun.getStationNumber(), stationToRun.getScheduledRunTime());
            }
        }
    }

    public void onStop(View view) {
        manualStopRequest();
    }

    /**
     * Called when a zone's run time changes in the list.
     */
    protected void processRunTimeChange(RBStation station) {
        // cancel program selection if a valve duration is defined
        updateProgramSelection(0);

        // clear valve durations except for the selected valve
        for (int i = 0; i < adapter.getCount(); i++){
            RBStation s = (RBStation) adapter.getItem(i);
            // Stations are matched by id. Every other station's run time is zeroed, so only this
            // zone keeps a duration.
            if (s.getId() != station.getId())
                s.setRunTime(0);
        }

        // The list is refreshed so the zeroed run times show on screen.
        adapter.notifyDataSetChanged();
        stationToRun = station;

    }

    public void progButtonClick(View view) {

        // The tapped view's tag holds the program number as text, such as "3", in the same format
        // updateProgramSelection uses to find rows.
        int progNumber = Integer.parseInt((String)((TextView) view).getTag());

        updateProgramSelection(progNumber);
    }
}
