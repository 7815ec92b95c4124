/*
 * Lets the user choose how many days, 0 to 14, to suspend watering on the current controller. The
 * slider and the plus and minus buttons share daysDelay. Every slider change also writes it to the
 * copy controller's off state. Only in onStop is the value compared with the original controller's
 * off state and sent as irriStateOff(days) or irriStateOn().
 */
package com.zaltatro.TBOS.ui.Integration;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zaltatro.R;
import com.zaltatro.TBOS.ui.Solem.WFBLActivity;
import com.zaltatro.rainbirdlib.Solem.integration.SolemControllers;
import com.zaltatro.rainbirdlib.model.RBStation;
import com.zaltatro.ui.uiHelpers.AwesomeTextView;

public class TBOSDelayWatering extends WFBLActivity {

    /**
     * Serves both as the slider maximum and as the cap for the plus button.
     */
    private static final int MAX_DAYS_DELAY = 14;

    TextView nameLabel;
    TextView timeLabel;
    SeekBar timeSlider;
    AwesomeTextView plusButton;
    AwesomeTextView minusButton;
    int daysDelay = 0;

    protected SeekBar.OnSeekBarChangeListener sliderListener = new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Also fires when setProgress changes the value from code, so the buttons' numeric
            // label is then replaced here. Pressing plus from 1 sets "2", then setProgress(2)
            // replaces it with the today-and-tomorrow text. A value of 0 shows "0".
            daysDelay = progress;

             if (progress == 1) {
                timeLabel.setText(R.string.today);
            } else if (progress == 2) {
                timeLabel.setText(R.string.todayAndTomorrow);
            } else {
                 int numDays = progress;
                timeLabel.setText(String.format("%d", numDays));
            }
            // The copy controller tracks every change; the original is only changed in onStop.
            SolemControllers.getCpyController().setOffState(daysDelay);
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            TextView label = (TextView) seekBar.getTag();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tbosdelay_watering);

        TextView titleLabel = findViewById(R.id.toolbarTitle);
        titleLabel.setText("Delay Watering");
        Button cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setText(getString(R.string.back));
        Button saveButton = findViewById(R.id.saveButton);
        saveButton.setVisibility(View.INVISIBLE);

        nameLabel = (TextView) findViewById(R.id.nameLabel);
        timeLabel = (TextView) findViewById(R.id.timeLabel);
        timeSlider = (SeekBar) findViewById(R.id.timeSlider);
        plusButton = (AwesomeTextView) findViewById(R.id.plusButton);
        minusButton = (AwesomeTextView) findViewById(R.id.minusButton);

        nameLabel.setText("Days Delay");
        timeLabel.setText("0");

        plusButton.setOnClickListener(plusListener);
        minusButton.setOnClickListener(minusListener);
        timeSlider.setOnSeekBarChangeListener(sliderListener);
        timeSlider.setMax(MAX_DAYS_DELAY);
        // Starts from the original controller's off state. A nonzero value makes setProgress fire
        // the listener, which sets the label and the copy; at 0 the listener does not fire and the
        // label stays "0".
        daysDelay = SolemControllers.getOrgController().getOffState();
        timeSlider.setProgress(daysDelay);
     }

    public void cancelButtonClick(View view) {
        onBackPressed();
    }

    private final View.OnClickListener plusListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Caps daysDelay at MAX_DAYS_DELAY, so extra presses at 14 only repeat the label and
            // setProgress.
            if (daysDelay < MAX_DAYS_DELAY) {
                daysDelay += 1;
            }
            RBStation station = (RBStation) timeLabel.getTag();
            int numDays = daysDelay;
            timeLabel.setText(String.format("%d", numDays));
            timeSlider.setProgress(daysDelay);
        }
    };

    private final View.OnClickListener minusListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stops at 0, so extra presses never make the delay negative.
            if (daysDelay > 0) {
                daysDelay -= 1;
            }
            RBStation station = (RBStation) timeLabel.getTag();
            int numDays = daysDelay;
            timeLabel.setText(String.format("%d", numDays));
            timeSlider.setProgress(daysDelay);
        }
    };

    /**
     * Sends a command only when the value differs from the original's off state: 0 turns
     * irrigation back on, and any positive value turns it off for that many days. It runs on every
     * stop, including when the user leaves for another app.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (daysDelay != SolemControllers.getOrgController().getOffState()) {
            if (daysDelay > 0) {
                SolemControllers.getOrgController().irriStateOff(daysDelay);
            } else {
                SolemControllers.getOrgController().irriStateOn();
            }
        }
    }
}
