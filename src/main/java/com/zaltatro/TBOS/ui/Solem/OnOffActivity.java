/*
 * Shows and changes whether the organisation controller irrigates (ON) or is switched off, either
 * for 1 to 14 days or permanently. The radio group picks the mode, and the pending choice is kept
 * in mOffStateNew: 0 for ON, a day count, or the permanent code 255. Clicking ON sends the request
 * at once through onClickTransmit, while clicking OFF shows the day picker and the send button.
 * setOnOff and updateSendButton re-read the controller's current off state, and controller events
 * for that controller, delivered on the main thread, refresh the screen through updateUI.
 */
package com.zaltatro.TBOS.ui.Solem;

import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zaltatro.R;
import com.zaltatro.TBOS.SolemZaltaTro;
import com.zaltatro.TBOS.common.SoundPlayer;
import com.zaltatro.TBOS.ui.Solem.uiHelpers.CustomNumberPicker;
import com.zaltatro.rainbirdlib.Solem.ble.ControllerEvent;
import com.zaltatro.rainbirdlib.Solem.integration.SolemControllers;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Manual ON and OFF activity
 */

public class OnOffActivity extends WFBLActivity {
    /**
     * Parallel to mOffDays: entry i holds the off state for picker index i, with index 0 holding
     * the permanent code.
     */
    int[] mOffDaysValues;
    String[] mOffDays;
    private CustomNumberPicker mPicker;
    /**
     * Pending off state: 0 means ON, 1 to 14 is a day count and the permanent value means off with
     * no end date.
     */
    int mOffStateNew;
    private RadioGroup mOnOffRadioGroup;
    private FloatingActionButton mSendButton;
    /**
     * Off-state code for permanent off, set to 255 in onCreate before populateOffDays and setOnOff
     * read it.
     */
    private int permanent;

    /**
     * Constructor
     **/
    public OnOffActivity() {

    }

    /**
     * Handle a list click
     **/
    private void handleListClick(int newValue) {
        // Picker index 0 is the "off permanent" entry, so it maps to the permanent code; any other
        // index equals its day count, for example index 3 gives 3 days.
        if (newValue == 0) {
            mOffStateNew = permanent;
        } else {
            mOffStateNew = newValue;
        }
        // show the selection on the number picker
        if (mOffStateNew != permanent) {
            // Converts the state back to a picker index: 255 becomes 0, and 5 stays 5.
            mPicker.setValue(mOffStateNew);
        } else {
            mPicker.setValue(0);
        }
        updateSendButton();
    }

    /**
     * Populate the off days string and corresponding int array
     **/
    private void populateOffDays() {
        // There are 15 entries: index 0 is permanent, index 1 uses the singular day label and
        // indexes 2 to 14 use the plural label.
        mOffDays = new String[15];
        mOffDaysValues = new int[15];
        mOffDays[0] = getString(R.string.off) + " " + getString(R.string.tbos_permanent);
        mOffDaysValues[0] = permanent;
        mOffDays[1] = getString(R.string.off) + " " + String.format("1 %s", getString(R.string.jour));
        mOffDaysValues[1] = 1;
        for (int i = 2; i <= 14; i++) {
            // A fixed locale keeps the day number's formatting the same whatever the device
            // language.
            mOffDays[i] = getString(R.string.off) + " " + String.format(Locale.FRANCE, "%d %s", i, getString(R.string.jours));
            mOffDaysValues[i] = i;
        }
    }

    @Override
    public void enableView(View view, boolean enabled) {
        view.setEnabled(enabled);
    }

    /*** Do the Manual OFF request  ***/
    protected void manualOffRequest(int offState) {
        // offState is sent as-is, either a day count or the permanent code.
        SolemControllers.getOrgController().irriStateOff(offState);
    }

    /*** Do the Manual ON request  ***/
    protected void manualOnRequest() {
        SolemControllers.getOrgController().irriStateOn();
    }

    /**
     * The transmit button handler
     **/
    @Override
    public void onClickTransmit(View v) {
        //Show progress bar
        SolemZaltaTro.getInfoManager().showProgress(this);
        //Disable the send button
        enableView(mSendButton, false);
        //Run the corresponding action based on the radio button
        if (mOnOffRadioGroup.getCheckedRadioButtonId() == R.id.onRadioButton) {
            // Only a checked ON button sends ON; any other checked state sends OFF with the
            // pending value.
            manualOnRequest();
        } else {
            manualOffRequest(mOffStateNew);
        }
    }

    /**
     * Event listener for handling controller events
     **/
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onControllerEvent(ControllerEvent event) {
        // Events that arrive while the screen is not resumed are dropped.
        if (isResumed) {
            // Events from other controllers are ignored.
            if (event.controller.equals(SolemControllers.getOrgController())) {
                switch (event.type) {
                    case 1:
                        // Connection lost: warn only once
                        SoundPlayer.getInstance().playSound(false);
                        showBusy(false);
                        if (!mWarningTold) {
                            SolemZaltaTro.getInfoManager().showMessage(mThisActivity, R.string.connectperdue);
                            mWarningTold = true;
                        }
                        updateUI();
                        break;
                    // Plays the sound with true instead of false, clears the busy indicator and
                    // reloads the screen from the controller.
                    case 4:
                        SoundPlayer.getInstance().playSound(true);
                        showBusy(false);
                        updateUI();
                        break;
                }
            }
        }
    }

    /**
     * Initiate with all the relevant components
     **/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onoff_activity);

        ((TextView) findViewById(R.id.enteteTextView)).setText(getString(R.string.tbos_on) + " / " + getString(R.string.off));

        //Initiate the permanent and send button
        permanent = 255;
        mSendButton = findViewById(R.id.sendButton);
        mOnOffRadioGroup = findViewById(R.id.onOffRadioGroup);

        //Create the on and off buttons and assign their actions
        RadioButton onRadioButton = findViewById(R.id.onRadioButton);
        RadioButton offRadioButton = findViewById(R.id.offRadioButton);
        onRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ON clears the pending state and hides the picker, and then transmits directly
                // without waiting for the send button.
                mOffStateNew = 0;
                mPicker.setVisibility(View.INVISIBLE);
                updateSendButton();
                onClickTransmit(null);
            }
        });
        offRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Manual ON / OFF.
                if (mOffStateNew == 0) {
                    // Switching to OFF with no day count chosen defaults to permanent off.
                    mOffStateNew = permanent;
                }
                if (mOffStateNew != permanent) {
                    mPicker.setValue(mOffStateNew);
                } else {
                    mPicker.setValue(0);
                }
                mPicker.setVisibility(View.VISIBLE);
                updateSendButton();
            }
        });

        //Set up the off days picker
        mPicker = (CustomNumberPicker) findViewById(R.id.offDaysPicker);
        // populateOffDays reads permanent, so it must run after permanent is assigned.
        populateOffDays();
        // A maximum of 14 gives picker indexes 0 to 14, one for each label.
        mPicker.setMaxValue(mOffDays.length - 1);
        mPicker.setMinValue(0);
        mPicker.setLongClickable(false);
        mPicker.setClickable(false);
        mPicker.setDisplayedValues(mOffDays);
        mPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int newVal) {
                // The new index is turned into an off state by handleListClick.
                handleListClick(newVal);
            }
        });

        //Update the screen and the send button
        setOnOff();
        // Runs after setOnOff, so mOffStateNew matches the controller; if the controller is ON the
        // pending state stays 0 and the button stays hidden.
        updateSendButton();
    }

    /**
     * Set On or OFF state
     **/
    protected void setOnOff() {
        // Refresh On ou off state
        int selectedButton;

        // An off state of 0 means ON; any other value is a day count or the permanent code.
        if (SolemControllers.getOrgController().getOffState() == 0) {
            mPicker.setVisibility(View.INVISIBLE);
            selectedButton = R.id.onRadioButton;
        } else {
            mPicker.setVisibility(View.VISIBLE);
            // Seeds the pending state from the controller, so the send button starts hidden until
            // the user picks a different value.
            mOffStateNew = SolemControllers.getOrgController().getOffState();
            if (mOffStateNew != permanent) {
                mPicker.setValue(mOffStateNew);
            } else {
                mPicker.setValue(0);
            }
            selectedButton = R.id.offRadioButton;
        }

        mOnOffRadioGroup.check(selectedButton);
    }

    /**
     * Update the send button
     **/
    protected void updateSendButton() {
        // The button is visible only when a radio button is checked, the pending state differs
        // from the controller's, and the pending state is above 0; for example, controller off 3
        // days and 5 picked shows it, while 3 picked again hides it.
        if (mOnOffRadioGroup.getCheckedRadioButtonId() >= 0 && mOffStateNew != SolemControllers.getOrgController().getOffState() && mOffStateNew > 0) {
            mSendButton.setVisibility(View.VISIBLE);
        } else {
            mSendButton.setVisibility(View.INVISIBLE);
        }
        //Ensure the send button is enabled if it's visible
        if (mSendButton.getVisibility() == View.VISIBLE) {
            enableView(mSendButton, true);
        }
    }

    @Override
    protected void updateUI() {
        // Reloads from the controller, which replaces any picker choice that has not been sent.
        setOnOff();
        updateSendButton();
    }
}
