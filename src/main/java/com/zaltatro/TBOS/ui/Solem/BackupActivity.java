/*
 * Lets the user ask the controller returned by SolemControllers.getOrgController() for a backup
 * restore after a delay of 0 to 90 days, or cancel a pending one, and shows how many days remain.
 * The send button opens a confirmation dialog, and confirming reads the picker and sends the
 * request. Sending and cancelling both mark the screen busy first. The screen leaves that state
 * only when a matching ControllerEvent arrives on the EventBus main thread, which also refreshes
 * the remaining-delay banner through updateUI.
 */
package com.zaltatro.TBOS.ui.Solem;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zaltatro.R;
import com.zaltatro.TBOS.SolemZaltaTro;
import com.zaltatro.TBOS.common.SoundPlayer;
import com.zaltatro.TBOS.ui.Solem.uiHelpers.CustomNumberPicker;
import com.zaltatro.rainbirdlib.Solem.ble.ControllerEvent;
import com.zaltatro.rainbirdlib.Solem.integration.SolemControllers;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BackupActivity extends WFBLActivity {

    protected LinearLayout nextBackupLayout;
    protected TextView nextBackupTextView;
    protected TextView cancelTextView;
    protected CustomNumberPicker backupDelayPicker;
    protected FloatingActionButton sendButton;

    /**
     * Makes the lost-connection message appear at most once for each activity instance, because
     * nothing here sets it back to false.
     */
    protected boolean mWarningTold = false;



    protected void backupRestoreRequest() {
        showBusy(true);
        // The picker value is the number of days itself, because label index i stands for i days,
        // so choosing "2 jours" sends 2.
        int delay = this.backupDelayPicker.getValue();
        SolemControllers.getOrgController().backupRestoreRequest(delay);
    }

    protected void cancelBackupRestoreRequest() {
        showBusy(true);
        SolemControllers.getOrgController().cancelBackupRestoreRequest();
    }

    public void onClickCancelBackupRestore(View view) {
        //The view is of little value here
        cancelBackupRestoreRequest();
    }

    @Override
    public void onClickTransmit(View view) {

        //The view is of little value here

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.restoreFromASave);
        builder.setMessage(R.string.areYouSure);
        builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
            }
        });

        builder.setPositiveButton(R.string.restore, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                backupRestoreRequest();
            }
        });

        // Dialog buttons only exist once the dialog is shown, so their colours must be set after
        // show().
        final AlertDialog ad = builder.show();

        ad.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.apptheme_color));
        ad.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.red));

    }


    // ------------ Events

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onControllerEvent(ControllerEvent controllerEvent) {
        // Events that arrive while the activity isn't resumed are dropped entirely, so the busy
        // state they would clear stays as it is until a later event.
        if ((!this.isResumed)) {
            return;
        }
        // Events from any other controller are ignored, so only the controller this screen talks
        // to can change its state.
        if (!controllerEvent.controller.equals(SolemControllers.getOrgController())) {
            return;
        }
        switch (controllerEvent.type) {
            // Types 4 and 6 are handled the same way: the display is refreshed from the controller
            // and the busy state is cleared.
            case 4:
                updateUI();
                showBusy(false);
                break;

            // Sending to the controller failed
            case 1:
                SoundPlayer.getInstance().playSound(false);
                showBusy(false);
                // Every failure plays the failure sound, but only the first one also shows the
                // message.
                if (!mWarningTold) {
                    SolemZaltaTro.getInfoManager().showMessage(mThisActivity, R.string.connectperdue);

                    mWarningTold = true;
                }
                updateUI();
            break;

            case 6:
                updateUI();
                showBusy(false);
                break;

        }
    }



    // ------------ AppCompatActivity

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);

        mActivityTitleTextView = findViewById(R.id.enteteTextView);
        mActivityTitleTextView.setText(R.string.restoreFromASave);

        this.nextBackupLayout = (LinearLayout) findViewById(R.id.nextBackupLayout);
        this.nextBackupTextView = (TextView) findViewById(R.id.nextBackupTextView);


        this.cancelTextView = (TextView) findViewById(R.id.cancelTextView);
        this.cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickCancelBackupRestore(v);
            }
        });

        this.backupDelayPicker  = (CustomNumberPicker)findViewById(R.id.backupDelayPicker);
            // The range 0 to 90 gives 91 values, matching the 91 labels built below;
            // setDisplayedValues needs at least max − min + 1 entries.
            this.backupDelayPicker.setMaxValue(90);
            this.backupDelayPicker.setMinValue(0);
            // Turning off clicks and long clicks on the picker leaves scrolling as the way to
            // choose a value.
            this.backupDelayPicker.setLongClickable(false);
            this.backupDelayPicker.setClickable(false);


        String[] days = new String[91];
        for (int i = 0; i < 91; i++) {
            // The labels are "now" for 0 and "tomorrow" for 1, and anything else is the count plus
            // the plural unit, so 5 becomes "5 jours".
            if (i == 0) {
                days[i] = getString(R.string.now);
            } else if (i==1){
                days[i] = getString(R.string.tbos_tomorrow);
            }
            else {
                days[i] = String.format("%d %s", i, getString(R.string.jours));
            }
        }
        this.backupDelayPicker.setDisplayedValues(days);

        this.sendButton = (FloatingActionButton) findViewById(R.id.sendButton);
        this.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickTransmit(v);
            }
        });

        updateUI();
    }


    @Override
    protected void updateUI() {

        super.updateUI();

        // Re-enabled on every refresh, so the button stays usable after a failure or a completed
        // request.
        this.sendButton.setEnabled(true);

        long nextBackupDelay = SolemControllers.getOrgController().getBackupDelay();
        // The banner appears only when a delay is pending; a delay of zero or less hides it.
        if (nextBackupDelay>0) {
            String nextBackupString = getString(R.string.nextBackupRestoreIn) + " : ";
            nextBackupString += SolemControllers.getOrgController().getBackupDelay() + " ";
            // A delay of exactly 1 takes the singular unit and anything above takes the plural, so
            // 3 gives "<nextBackupRestoreIn> : 3 <jours>".
            if (SolemControllers.getOrgController().getBackupDelay()>1) {
               nextBackupString += getString(R.string.jours);
            }
            else {
                nextBackupString += getString(R.string.jour);
            }
            this.nextBackupTextView.setText(nextBackupString);
            this.nextBackupLayout.setVisibility(View.VISIBLE);
        }
        else {
            this.nextBackupLayout.setVisibility(View.GONE);
        }
    }

}
