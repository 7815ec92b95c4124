/*
 * Activity screen for sending manual irrigation commands to the controller returned by
 * SolemControllers.getOrgController(). A two-way menu switches between a station panel, with an
 * all-stations test button, twelve station buttons and hour/minute pickers, and a list of the
 * controller's programs. User choices are kept in mMenuSelected, mOptionSelected and mDuration.
 * onClickTransmit reads these fields to pick which controller request to send. Each request first
 * shows the busy indicator, and EventBus controller events later clear it, prompt for a Bluetooth
 * key, or report a lost connection. After nearly every change updateSendAndStopButton recomputes
 * whether the send and stop buttons are enabled.
 */
package com.zaltatro.TBOS.ui.Solem;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zaltatro.R;
import com.zaltatro.TBOS.SolemZaltaTro;
import com.zaltatro.TBOS.common.SoundPlayer;
import com.zaltatro.TBOS.ui.Solem.uiHelpers.CustomNumberPicker;
import com.zaltatro.rainbirdlib.Solem.ble.BleManager;
import com.zaltatro.rainbirdlib.Solem.ble.ControllerEvent;
import com.zaltatro.rainbirdlib.Solem.integration.SolemControllers;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;

import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ManualActivity extends WFBLActivity {

    private RadioButton mTestButton;
    private RadioButton mProgramButton;
    private RadioButton allStationsButton;
    private RadioButton stationButton1;
    private RadioButton stationButton2;
    private RadioButton stationButton3;
    private RadioButton stationButton4;
    private RadioButton stationButton5;
    private RadioButton stationButton6;
    private RadioButton stationButton7;
    private RadioButton stationButton8;
    private RadioButton stationButton9;
    private RadioButton stationButton10;
    private RadioButton stationButton11;
    private RadioButton stationButton12;

    private TextView mStationName;
    private LinearLayout durationView;
    private LinearLayout mFragmentStation;
    private ListView mFragmentProgram;
    private ProgramNGListAdapter mListAdapter;
    public FloatingActionButton mSendButton;
    public FloatingActionButton mStopButton;

    private CustomNumberPicker mNumberPickerHour;
    private CustomNumberPicker mNumberPickerMinute;
    /**
     * Menu tag in use: 0 for the station panel, 1 for the program list, -1 when neither is
     * checked.
     */
    protected int mMenuSelected;
    /**
     * In the station menu, 0 means all stations and 1 to 12 a station number. In the program menu
     * it is the list position plus one. -1 means nothing is selected.
     */
    protected int mOptionSelected;
    /**
     * Duration in minutes, always derived as hours * 60 + minutes from the pickers, so 1 h 30
     * gives 90.
     */
    private int mDuration;

    /**
     * Clears every station check, sets mOptionSelected to -1 and hides all panels, then shows only
     * the panel for mMenuSelected. The view fields must already be bound, which is why onCreate
     * calls this only after its findViewById calls.
     */
    private void initOptions() {
        this.allStationsButton.setChecked(false);
        this.stationButton1.setChecked(false);
        this.stationButton2.setChecked(false);
        this.stationButton3.setChecked(false);
        this.stationButton4.setChecked(false);
        this.stationButton5.setChecked(false);
        this.stationButton6.setChecked(false);
        this.stationButton7.setChecked(false);
        this.stationButton8.setChecked(false);
        this.stationButton9.setChecked(false);
        this.stationButton10.setChecked(false);
        this.stationButton11.setChecked(false);
        this.stationButton12.setChecked(false);
        this.mOptionSelected = -1;
        this.mStationName.setVisibility(View.GONE);
        this.durationView.setVisibility(View.GONE);
        this.mFragmentStation.setVisibility(View.GONE);
        this.mFragmentProgram.setVisibility(View.GONE);
        if (this.mMenuSelected == 0) {
            this.mFragmentStation.setVisibility(View.VISIBLE);
            if (SolemControllers.getOrgController() != null) {
                int numberOfStations = SolemControllers.getOrgController().getStations().size();
                RadioButton[] buttons = {stationButton1, stationButton2, stationButton3,
                        stationButton4, stationButton5, stationButton6, stationButton7,
                        stationButton8, stationButton9, stationButton10, stationButton11,
                        stationButton12};
                // Each button's tag holds its station number, and buttons numbered above the
                // controller's station count are hidden. With 6 stations, buttons 7 to 12 are gone
                // and buttons 1 to 6 are visible.
                for (int i = 0; i < 12; i++) {
                    View button = buttons[i];
                    int value = Integer.parseInt(button.getTag().toString());
                    if (value > numberOfStations) {
                        button.setVisibility(View.GONE);
                    } else {
                        button.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else if (this.mMenuSelected == 1) {
            this.mFragmentProgram.setVisibility(View.VISIBLE);
        }
    }

    /****
     * BLE step Request for secure key.
     */
    @Override
    public void askForKey(final int mKeyCode) {
        if (!mbluetoothKeyError) mAlertDlgTitle = R.string.clefchangeetitre;   // a re-ask keeps "wrong key"
        mbluetoothKeyError = true;
        // Stops the inherited status-detect callback so it cannot run while the user is typing the
        // key.
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);

        showBusy(false);
        LayoutInflater inflater = this.getLayoutInflater();
        View textLayout = inflater.inflate(R.layout.simple_edittext_layout, new LinearLayout(mThisActivity), false);
        final EditText keyEditText = (EditText) textLayout.findViewById(R.id.editText);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(getString(mAlertDlgTitle));
        alert.setMessage(getString(R.string.clefsecuritesaisir));
        keyEditText.setHint(R.string.clefsecurite);
        keyEditText.setFocusable(true);
        keyEditText.setInputType(Integer.parseInt("2")); //number
        alert.setView(textLayout);
        keyEditText.setFilters(new InputFilter[]{mKeyInputFilter}); //set authorized char
        alert.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                BleManager.getInstance().endConnection();
                updateSendAndStopButton();
            }
        });
        alert.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface whichDialog, int whichButton) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(keyEditText.getWindowToken(), 0);

                String result = keyEditText.getText().toString();
                // An empty entry, or a number that differs from the key the controller sent,
                // re-opens the prompt with the "wrong key" title instead of connecting.
                if ((result.length() == 0) || (mKeyCode != Integer.parseInt(result))) {
                    mAlertDlgTitle = R.string.cleferronee;
                    // The re-ask is posted so it runs after this click handler returns, once the
                    // current dialog has finished closing.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            askForKey(mKeyCode);
                        }
                    });
                } else {
                    mbluetoothKeyError = false;
                    // Stores the accepted key on the controller, then repeats the manual-mode
                    // request so the connection can go on with it.
                    SolemControllers.getOrgController().setBluetoothKey(mKeyCode);
                    showBusy(true);
                    SolemControllers.getOrgController().manualRequest();
                }
            }
        });
        final AlertDialog myKeyDialog = alert.show();

        // Not cancelable, so the user has to choose cancel or validate and cannot leave the key
        // step unresolved.
        myKeyDialog.setCancelable(false);
        if (myKeyDialog.getWindow() != null) {
            myKeyDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        // getButton only returns the dialog buttons after show(), so the colours have to be set
        // here rather than on the builder.
        myKeyDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.apptheme_color));
        myKeyDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.apptheme_color));
    }

    public void cancelButtonClick(View view) {
        onBackPressed();
    }

    @Override
    public void enableView(View btn, boolean enabled) {
        btn.setEnabled(enabled);
    }

    /**
     * Request manual program.
     *
     * @param idx Index of program to run
     */
    protected void manualRunProgramRequest(final int idx) {
        showBusy(true);
        SolemControllers.getOrgController().irriManualRunProgramRequest(idx);
    }

    /**
     * Request manual irrigation valve
     *
     * @param idx     Index of valve to run
     * @param minutes Duration in minutes
     */
    protected void manualRunValveRequest(final int idx, int minutes) {
        showBusy(true);
        SolemControllers.getOrgController().irriManualRunValveRequest(idx, minutes);
    }

    /**
     * Request manual stop.
     */
    protected void manualStopRequest() {
        showBusy(true);
        SolemControllers.getOrgController().irriManualStopRequest();
    }

    protected void manualTestValvesRequest(int minutes) {
        showBusy(true);
        SolemControllers.getOrgController().irriManualTestValvesRequest(minutes);
    }

    /**
     * Clicking the menu already checked deselects it (-1), and clicking the other one switches to
     * it. Either way the program-list highlight is cleared, and initOptions drops any station or
     * program choice.
     */
    public void menuSelected(View view) {
        int tag = Integer.parseInt(view.getTag().toString());
        this.mListAdapter.setSelectedItem(-1);
        this.mListAdapter.notifyDataSetChanged();
        if (this.mMenuSelected != tag) {
            this.mMenuSelected = tag;
            initOptions();
            this.selectButton(this.mMenuSelected);
        } else {
            this.mMenuSelected = -1;
            initOptions();
            this.selectButton(this.mMenuSelected);
        }
        updateSendAndStopButton();
    }

    /**
     * Both buttons stay disabled until a controller event calls updateSendAndStopButton again.
     */
    public void onClickStop(View view) {
        showBusy(true);
        enableView(mSendButton, false);
        enableView(mStopButton, false);
        manualStopRequest();
    }

    @Override
    public void onClickTransmit(View view) {
        enableView(mSendButton, false);
        enableView(mStopButton, false);
        // Station menu: option 0 tests every valve for mDuration minutes, and options 1 to 12
        // become the zero-based valve index. For example, station 3 sends valve 2.
        if (this.mMenuSelected == 0) {
            if ((this.mOptionSelected >= 0) && (this.mOptionSelected <= 12)) {
                if (this.mOptionSelected == 0) {
                    manualTestValvesRequest(this.mDuration);
                } else {
                    manualRunValveRequest(this.mOptionSelected - 1, this.mDuration);
                }
            }
        } else if (this.mMenuSelected == 1) {
            // Program menu: the 1-based option is passed as is, so the second list row (position
            // 1) sends manualRunProgramRequest(2).
            if ((this.mOptionSelected > 0) && (this.mOptionSelected <= SolemControllers.getOrgController().getPrograms().size())) {
                manualRunProgramRequest(this.mOptionSelected);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onControllerEvent(ControllerEvent controllerEvent) {
        // Events are ignored while the screen is not resumed, or when they come from any
        // controller other than the current one.
        if (!this.isResumed) {
            return;
        }

        if (!controllerEvent.controller.equals(SolemControllers.getOrgController())) {
            return;
        }
        switch (controllerEvent.type) {
            // Plays the sound with true, ends the busy state and re-enables the buttons.
            case 4:
                SoundPlayer.getInstance().playSound(true);
                showBusy(false);
                updateSendAndStopButton();
                break;
            // Plays the sound with false and ends the busy state. The lost-connection message is
            // shown only the first time, while mWarningTold is unset, and the buttons are
            // refreshed.
            case 1:
                showBusy(false);
                SoundPlayer.getInstance().playSound(false);
                showBusy(false);
                if (!mWarningTold) {
                    SolemZaltaTro.getInfoManager().showMessage(mThisActivity, R.string.connectperdue);
                    mWarningTold = true;
                }
                updateSendAndStopButton();
                break;
            case 2:
                // The expected key arrives as the int "key" in the event body and is checked
                // locally by askForKey.
                int keyValue2Use = controllerEvent.body.getInt("key");
                askForKey(keyValue2Use);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manual_activity);

        TextView tv = findViewById(R.id.toolbarTitle);
        tv.setText(R.string.commandemanuelle);
        Button button = findViewById(R.id.cancelButton);
        button.setVisibility(View.VISIBLE);
        Resources resource = getResources();
        button.setText(resource.getString(R.string.back));

        button = findViewById(R.id.saveButton);
        button.setVisibility(View.INVISIBLE);

        mSendButton = findViewById(R.id.sendButton);
        mStopButton = findViewById(R.id.stopButton);
        mTestButton = findViewById(R.id.testButton);
        mProgramButton = findViewById(R.id.programButton);
        mFragmentStation = findViewById(R.id.fragmentTest);
        mFragmentProgram = findViewById(R.id.fragmentProgram);

        mNumberPickerHour = (CustomNumberPicker) findViewById(R.id.hourPicker);
        mNumberPickerMinute = (CustomNumberPicker) findViewById(R.id.minutePicker);

        //default
        mDuration = 1;

        // The hour picker runs 0 to 12 and the minute picker 0 to 59, and both show two-digit
        // labels such as "05".
        mNumberPickerHour.setMaxValue(12);
        mNumberPickerHour.setMinValue(0);
        mNumberPickerHour.setLongClickable(false);
        mNumberPickerHour.setClickable(false);
        String[] valuesHours = new String[13];
        for (int i = 0; i < valuesHours.length; i++) {
            valuesHours[i] = String.format(Locale.FRANCE,"%02d", i);
        }

        mNumberPickerHour.setDisplayedValues(valuesHours);
        mNumberPickerHour.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue) {
                // At 12 hours the minute picker is forced to 0 and capped there, so the longest
                // duration is 12:00, which is 720 minutes. Any other hour restores the 0 to 59
                // range.
                if (newValue == 12) {
                    mNumberPickerMinute.setValue(0);
                    mNumberPickerMinute.setMaxValue(0);
                } else {
                    mNumberPickerMinute.setMaxValue(59);
                }
                mDuration = mNumberPickerHour.getValue()*60+mNumberPickerMinute.getValue();
                updateSendAndStopButton();
            }
        });

        mNumberPickerMinute.setMaxValue(59);
        mNumberPickerMinute.setMinValue(0);
        mNumberPickerMinute.setLongClickable(false);
        mNumberPickerMinute.setClickable(false);
        String[] valuesMinutes = new String[60];
        for (int i = 0; i < valuesMinutes.length; i++) {
            valuesMinutes[i] = String.format(Locale.FRANCE,"%02d", i);
        }
        mNumberPickerMinute.setDisplayedValues(valuesMinutes);
        mNumberPickerMinute.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue) {
              mDuration = mNumberPickerHour.getValue()*60+mNumberPickerMinute.getValue();
                updateSendAndStopButton();
            }
        });
        // Starts at 0 h 01, which matches the default mDuration of 1. setValue does not fire the
        // change listener, which is why mDuration is set by hand above.
        mNumberPickerMinute.setValue(1);

        // One row per program of the controller
        ArrayList<String> stringArrayList = new ArrayList<String>();
        if (SolemControllers.getOrgController() != null) {
            for (int i = 0; i < SolemControllers.getOrgController().getPrograms().size(); i++) {
                // Rows are labelled with letters from 65 + i, so the third program (i = 2) becomes
                // the program string followed by 'C'.
                String trame = String.format("%s %s", ZaltaTroApplication.getApplication().getString(R.string.programme), (char) (65 + i));
                stringArrayList.add(trame);
            }
        }

        mListAdapter = new ProgramNGListAdapter(this, R.layout.custom_listitem, stringArrayList);

        // Assign adapter to ListView
        mFragmentProgram.setAdapter(mListAdapter);

        // ListView Item Click Listener
        mFragmentProgram.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mListAdapter.setSelectedItem(position);
                mListAdapter.notifyDataSetChanged();
                // Stores the row as a 1-based option, matching the range check used in
                // onClickTransmit and updateSendAndStopButton.
                mOptionSelected = position + 1;
                updateSendAndStopButton();
            }
        });

        allStationsButton = findViewById(R.id.button0);
        stationButton1 = findViewById(R.id.button1);
        stationButton2 = findViewById(R.id.button2);
        stationButton3 = findViewById(R.id.button3);
        stationButton4 = findViewById(R.id.button4);
        stationButton5 = findViewById(R.id.button5);
        stationButton6 = findViewById(R.id.button6);
        stationButton7 = findViewById(R.id.button7);
        stationButton8 = findViewById(R.id.button8);
        stationButton9 = findViewById(R.id.button9);
        stationButton10 = findViewById(R.id.button10);
        stationButton11 = findViewById(R.id.button11);
        stationButton12 = findViewById(R.id.button12);

        durationView = findViewById(R.id.durationView);
        mStationName = findViewById(R.id.stationName);

        // Called once every view is bound. The menu is then set to the station panel explicitly
        // and its radio button checked.
        initOptions();
        this.mMenuSelected = 0;
        this.selectButton(0);
        updateSendAndStopButton();
    }

    /**
     * Tapping the checked station again clears the choice (-1). selectOption then reapplies the
     * choice to the buttons, the name label and the pickers.
     */
    public void optionSelected(View view) {
        int tag = Integer.parseInt(view.getTag().toString());
        if (this.mOptionSelected != tag) {
            this.mOptionSelected = tag;
        } else {
            this.mOptionSelected = -1;
        }
        this.selectOption(this.mOptionSelected);
        updateSendAndStopButton();
    }

    public void selectButton(int mMenu) {
        switch (mMenu) {
            case 0:
                mTestButton.setChecked(true);
                mProgramButton.setChecked(false);
                break;
            case 1:
                mTestButton.setChecked(false);
                mProgramButton.setChecked(true);
                break;
            default:
                mTestButton.setChecked(false);
                mProgramButton.setChecked(false);
                break;
        }
    }

    public void selectOption(int optionIndex) {
        // initOptions resets mOptionSelected to -1 and hides the duration view, so the chosen
        // index is reassigned below and the view is shown again.
        this.initOptions();
        this.durationView.setVisibility(View.VISIBLE);

        switch (optionIndex) {
            case 0:
                this.allStationsButton.setChecked(true);
                break;
            case 1:
                this.stationButton1.setChecked(true);
                break;
            case 2:
                this.stationButton2.setChecked(true);
                break;
            case 3:
                this.stationButton3.setChecked(true);
                break;
            case 4:
                this.stationButton4.setChecked(true);
                break;
            case 5:
                this.stationButton5.setChecked(true);
                break;
            case 6:
                this.stationButton6.setChecked(true);
                break;
            case 7:
                this.stationButton7.setChecked(true);
                break;
            case 8:
                this.stationButton8.setChecked(true);
                break;
            case 9:
                this.stationButton9.setChecked(true);
                break;
            case 10:
                this.stationButton10.setChecked(true);
                break;
            case 11:
                this.stationButton11.setChecked(true);
                break;
            case 12:
                this.stationButton12.setChecked(true);
                break;
            // Any index outside 0 to 12, including -1, leaves no station checked and keeps the
            // duration pickers hidden.
            default:
                this.durationView.setVisibility(View.GONE);
                break;
        }

        this.mOptionSelected = optionIndex;
        if (this.mOptionSelected > 0) {
            mNumberPickerHour.setMaxValue(12);
            mNumberPickerMinute.setMaxValue(59);
            if (SolemControllers.getOrgController() != null) {
                // Station lists are zero-based while options are 1-based. A blank or null name
                // falls back to the upper-cased valve string plus the number, such as "<VALVE> 4".
                String stationName = SolemControllers.getOrgController().getStations().get(this.mOptionSelected - 1).getName();
                String name2Show = stationName;
                if (stationName == null || stationName.equals("")) {
                    name2Show = getString(R.string.valve).toUpperCase() + " " + this.mOptionSelected;
                }
                mStationName.setText(name2Show);
                mStationName.setVisibility(View.VISIBLE);
                // The first watering duration is divided by 60 to get minutes, and a result of 0
                // is raised to 1. For example, 5400 gives 90 minutes. If no controller exists,
                // mDuration keeps its previous value.
                mDuration = SolemControllers.getOrgController().getFirstWateringDurationForStationAtIndex(this.mOptionSelected - 1) / 60;
                if (mDuration == 0) {
                    mDuration = 1;
                }
            }
            // The hour is set first because it decides the minute cap. 90 minutes sets 1 h, keeps
            // the 59 cap and then sets 30 minutes, while 720 sets 12 h, caps minutes at 0 and sets
            // 0.
            mNumberPickerHour.setValue(mDuration/60);
            if (mNumberPickerHour.getValue()==12) {
                mNumberPickerMinute.setMaxValue(0);
            }else {
                mNumberPickerMinute.setMaxValue(59);
            }
            mNumberPickerMinute.setValue(mDuration%60);
        } else if (this.mOptionSelected == 0) {
            // All-stations test uses a fixed 2-minute default, with hours locked to 0 and minutes
            // limited to 10. The pickers then show 00:02.
            mDuration = 2;
            mNumberPickerHour.setMaxValue(0);
            mNumberPickerMinute.setMaxValue(10);
            mStationName.setText(getString(R.string.allstations));
            mStationName.setVisibility(View.VISIBLE);

            mNumberPickerHour.setValue(mDuration/60);
            mNumberPickerMinute.setValue(mDuration%60);
        }
    }

    /**
     * Only a controller in normal mode gets enabled buttons, and otherwise both are disabled. In
     * normal mode stop is always enabled. Send needs a station option from 0 to 12 with a non-zero
     * duration, or a program option from 1 to the program count. For example, option 3 with 2
     * programs keeps send disabled.
     */
    public void updateSendAndStopButton() {
        if ((SolemControllers.getOrgController() != null) && (SolemControllers.getOrgController().isInNormalMode())) {
            boolean enabled = false;
            FloatingActionButton button4Use = mSendButton;
            if ((this.mMenuSelected == 0) && (this.mOptionSelected >= 0) && (this.mOptionSelected <= 12) && (mDuration != 0)) {
                enabled = true;
            } else if (this.mMenuSelected == 1) {
                if ((this.mOptionSelected > 0) && (this.mOptionSelected <= SolemControllers.getOrgController().getPrograms().size())) {
                    enabled = true;
                }
            }
            enableView(button4Use, enabled);
            enableView(mStopButton, true);
        } else {
            enableView(mSendButton, false);
            enableView(mStopButton, false);
        }
    }
}
