/*
 * Runs the edit screen for one controller reached through SolemControllers, and keeps two objects
 * apart: commands and reads go to the Org controller, while edits are held in the Cpy controller.
 * updateState compares the two and shows whether new programming is waiting to be sent. Event-bus
 * ControllerEvents drive the flow: onResume asks for identification or status, and each status or
 * write reply refreshes the UI and re-arms a status poll every STATUS_DELAY milliseconds. Before
 * opening a child screen the activity records it in mLaunched, so that onResume can push changes
 * back and re-sync. On Android 12 and later the permission listeners run as a chain.
 */
package com.zaltatro.TBOS.ui.Integration;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.zaltatro.R;
import com.zaltatro.TBOS.SolemZaltaTro;
import com.zaltatro.TBOS.common.SoundPlayer;
import com.zaltatro.TBOS.ui.Solem.AdvancedActivity;
import com.zaltatro.TBOS.ui.Solem.InfoActivity;
import com.zaltatro.TBOS.ui.Solem.ManualActivity;
import com.zaltatro.TBOS.ui.Solem.ProgramActivity;
import com.zaltatro.TBOS.ui.Solem.WFBLActivity;
import com.zaltatro.common.permissionmanager.PermissionManager;
import com.zaltatro.rainbirdlib.Solem.ble.ControllerEvent;
import com.zaltatro.rainbirdlib.Solem.ble.Utils;
import com.zaltatro.rainbirdlib.Solem.integration.SolemControllers;
import com.zaltatro.rainbirdlib.Solem.model.SolemTBOSController;
import com.zaltatro.rainbirdlib.model.queueManagement.QueueManager;

import org.joda.time.DateTime;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import callbacks.PermissionResultListener;

public class MigTBOSActivity extends WFBLActivity
{
    /**
     * Values for mLaunched, recording which child screen was opened last so onResume knows what to
     * sync when the user comes back.
     */
    private static final int LAUNCHED_NONE = 0;
    private static final int LAUNCHED_INFO = 1;
    private static final int LAUNCHED_MANUAL = 2;
    private static final int LAUNCHED_PROGRAM = 3;
    private static final int LAUNCHED_VALVES = 4;
    private static final int LAUNCHED_ON_OFF = 5;
    private static final int LAUNCHED_ADVANCED = 6;

    /**
     * Delay in milliseconds between the last status reply and the next periodic status read,
     * passed to postDelayed.
     */
    static final int STATUS_DELAY = 30000;

    EditText controllerName;
    ImageView mBatteryImageView;
    ImageView mRssiImageView;

    TextView productTypeLabel;
    TextView productZonesLabel;

    CardView delayCard;
    LinearLayout delayCardLayout;

    ToggleButton irrigationToggle;
    TextView irrigationToggleLabel;
    TextView irrigationStateLabel;

    private TextView irrigationStatus;

    private ImageView mAlertImageView;

    protected boolean mBatteryReported;
    /**
     * Holds one of the LAUNCHED_ values; onResume resets it to LAUNCHED_NONE after handling it.
     */
    private int mLaunched;

    /**
     * True only while updateState sets the toggle from controller state, so the toggle listener
     * changes only the display and sends no command.
     */
    private boolean mSettingToggle;

    public static final int TBOS_ACTIVITY = 4342;

    /**
     * Permission callbacks built in onCreate; each one looks up the next in the chain when it
     * fires.
     */
    private PermissionResultListener mListenerLocPermission;
    private PermissionResultListener mListenerCoarseLocPermission;
    private PermissionResultListener mListenerBTCPermission;
    private PermissionResultListener mListenerBTPermission;

    /**
     * Starts the chain with coarse location, answered by mListenerLocPermission; onStart calls it,
     * so this runs on every start.
     */
    private void askForNecessaryPermissions() {

        // Location Permission
        PermissionManager.requestPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION, mListenerLocPermission,
                                            getResources().getString(R.string.locationPermissionDenied));
    }

    /**
     * Returns the same label whatever start is; the Org controller lookup has no effect on the
     * result.
     */
    private String getIrrigationActionString(boolean start)
    {
        String actionStr;
        SolemControllers.getOrgController();
        actionStr = "Irrigation Event";
        return actionStr;
    }

    /**
     * Newlines in the no_more_events text become spaces, so the text shows on one line.
     */
    private String getNextScheduledRunInfo()
    {
        String retStr;
        retStr = getResources().getString(R.string.no_more_events);
        return retStr.replace('\n', ' ');
    }

    /**
     * Shown instead of the delay screen when irrigation is off; OK refreshes the UI.
     */
    private void showIrrigationOffDialog() {
        AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
        helpBuilder.setMessage(R.string.irrigationIsOff);
        helpBuilder.setTitle(R.string.informations);
        helpBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                updateUI();
            }
        });
        AlertDialog helpDialog = helpBuilder.show();
        // getButton is only usable after show(), so the button is tinted afterwards.
        helpDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                ContextCompat.getColor(this, R.color.apptheme_color));
    }

    /**
     * Called by the base class's status-detect runnable; each tick starts a status read, and the
     * reply re-arms the runnable.
     */
    @Override
    protected void fonctionRunnableStatusDetect() {
        requestStatus();
    }

    /**
     * Called after every controller event, including ones ignored because the screen is not
     * resumed. An off-state of 0xFF is shown as irrigation off; any other value is shown as on.
     */
    private void updateControllerDisplay() {
        SolemTBOSController controller = SolemControllers.getOrgController();

        if (controller.getOffState() == 0xFF) {
            irrigationToggle.setChecked(false);
            irrigationToggle.setTextColor(Color.LTGRAY);
            irrigationToggle.invalidate();
            irrigationToggleLabel.setText(R.string.irrigationOff);
        } else {
            irrigationToggle.setChecked(true);
            irrigationToggle.setTextColor(getResources().getColor(R.color.rbGreen));
            delayCard.setEnabled(true);
            irrigationToggleLabel.setText(R.string.irrigationOn);
        }

        // Signal and battery icons here come from the Cpy controller, while updateState reads them
        // from the Org controller.
        if (mRssiImageView != null) {
            updateRssiImage(SolemControllers.getCpyController(), mRssiImageView);
        }

        if (mBatteryImageView != null) {
            updateBatteryImage(SolemControllers.getCpyController(), mBatteryImageView);
        }
    }

    @Override
    public void bleTimeoutStop() {
        super.bleTimeoutStop();
    }

    public void cancelButtonClick(View v)
    {
        finish();
    }

    /**
     * Writes the whole Cpy configuration through the Org controller; the busy indicator is cleared
     * when the matching controller event arrives.
     */
    protected void configRequest()
    {
        showBusy(true);
        SolemControllers.getOrgController().writeConfiguration(SolemControllers.getCpyController());
    }
    /**
     * Passes the count straight to irriStateOff; the toggle uses 0xFF through the same call to
     * switch irrigation off.
     */
    protected void daysDelayRequest(int nbrDays)
    {
        SolemControllers.getOrgController().irriStateOff(nbrDays);
    }


    /**
     * Writes only the edited name; onSaveSync uses this instead of configRequest when the names
     * differ.
     */
    protected void nameRequest()
    {
        showBusy(true);
        SolemControllers.getOrgController().writeName(SolemControllers.getCpyController().getName());
    }

    /**
     * onActivityResult runs before onResume, so the state reset here decides what onResume does
     * next.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // INFO_ACTIVITY_RESULT_DFU from InfoActivity starts the BLE firmware update for the
            // original controller; any other result is ignored.
            case InfoActivity.INFO_ACTIVITY:
                if (resultCode == InfoActivity.INFO_ACTIVITY_RESULT_DFU) {
                    launchBleDfuActivity(SolemControllers.getOrgController());
                }
                break;
            case 4641:
                // Clearing hasBeenRead and setting isFirstStatus makes onResume call requestInfo,
                // and the next status reply then copies the Org controller into the Cpy controller
                // again. Any other result closes this screen.
                if (resultCode == Activity.RESULT_OK) {
                    mLaunched = LAUNCHED_NONE;
                    hasBeenRead = false;
                    isFirstStatus = true;
                } else {
                    finish();
                }
            default:
                break;
        }
    }

    /**
     * Marks the info screen as launched; onResume has no special case for it and just refreshes.
     */
    public void onClickInfo(View view) {
        mLaunched = LAUNCHED_INFO;
        clickInfo();
    }

    /**
     * Drops any pending poll first, so the explicit read does not overlap a scheduled one; the
     * status reply posts the poll again.
     */
    public void onClickRefresh(View view)
    {
        if (!isResumed) {
            return;
        }
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        requestStatus();
    }

    /**
     * Runs on the main thread and only acts while resumed and for the Org controller.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onControllerEvent(ControllerEvent event)
    {
        if (isResumed == true) {
            if (event.controller.equals(SolemControllers.getOrgController()) == true) {
                switch (event.type) {
                    case 2:
                        // The event body carries the value under "key" for askForKey.
                        askForKey(event.body.getInt("key"));
                        break;
                    case 1:
                        // Shows the connectperdue message once per activity instance (mWarningTold
                        // is reset in onCreate) and closes the screen if the configuration was
                        // never read.
                        SoundPlayer.getInstance().playSound(false);
                        showBusy(false);
                        if (mWarningTold == false) {
                            SolemZaltaTro.getInfoManager().showMessage( mThisActivity, R.string.connectperdue );
                            mWarningTold = true;
                        }
                        updateUI();
                        if (hasBeenRead == false) {
                            finish();
                        }
                        break;
                    case 6:
                        // A write finished: plays the sound with true, refreshes and re-arms the
                        // status poll.
                        SoundPlayer.getInstance().playSound(true);
                        updateUI();
                        showBusy(false);
                        mStatusDetectHandler.postDelayed(mStatusDetectRunnable, STATUS_DELAY);
                        break;
                    case 3:
                        onProductIdentification();
                        break;
                    case 4:
                        // Only the first status after entry copies fields and status from Org into
                        // Cpy, so the edit copy starts equal and later polls do not overwrite the
                        // user's edits.
                        if (isFirstStatus == true) {
                            checkProductUpdate(SolemControllers.getOrgController());
                            SolemControllers.getOrgController().copyFieldsTo(SolemControllers.getCpyController());
                            SolemControllers.getOrgController().copyStatusTo(SolemControllers.getCpyController());
                        }
                        isFirstStatus = false;
                        hasBeenRead = true;
                        updateUI();
                        showBusy(false);
                        mStatusDetectHandler.postDelayed(mStatusDetectRunnable, STATUS_DELAY);
                        break;
                    default:
                        break;
                }
            }
        }
        updateControllerDisplay();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The save button is hidden; saving goes through onSaveSync instead.
        setContentView( R.layout.activity_mig_tbos);

        TextView title = findViewById(R.id.toolbarTitle);
        title.setText(getResources().getString(R.string.editController));

        Button btn = findViewById( R.id.cancelButton);
        btn.setText(getResources().getString(R.string.back));

        btn = findViewById( R.id.saveButton);
        btn.setVisibility(View.INVISIBLE);

        mWarningTold = false;
        mLaunched = LAUNCHED_NONE;
        mBatteryReported = false;

        controllerName = findViewById( R.id.controllerName);
        // An empty field is ignored, so clearing the text never blanks the stored name. A
        // different name is stored in the Cpy controller and flagged as new programming to send.
        controllerName.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String orgName = SolemControllers.getCpyController().getName();
                String newName = s.toString();
                if (newName.length() > 0) {
                    if (newName.equals(orgName) == false) {
                        SolemControllers.getCpyController().setName(newName);
                        mStateTextView.setText(getString(R.string.newProgrammingToSend));
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        productTypeLabel = findViewById(R.id.productTypeLabel);
        productZonesLabel = findViewById(R.id.productZonesLabel);

        mBatteryImageView = findViewById(R.id.batteryImageView);
        mRssiImageView = findViewById(R.id.rssiImageView);
        mAlertImageView = findViewById(R.id.alertImageView);

        irrigationToggleLabel = findViewById(R.id.irrigationToggleLabel);
        mStateTextView = findViewById(R.id.stateTextView);
        // If the Cpy controller is null, the name and product labels stay empty.
        SolemTBOSController controller = SolemControllers.getCpyController();
        if (controller != null) {
            controllerName.setText(controller.getName());
            productTypeLabel.setText(controller.getType().getSeries());
            if (controller.getType().isLXController()) {
                // For example, a controller with 6 stations shows "6 " followed by the lxStations
                // text on LX types, or by the zones text on other types.
                productZonesLabel.setText(String.format("%s %s", controller.getStations().size(), getString(R.string.lxStations)));
            } else {
                productZonesLabel.setText(String.format("%s %s", controller.getStations().size(), getString(R.string.zones)));
            }
        }

        delayCard = findViewById(R.id.delayCard);
        delayCardLayout = findViewById(R.id.delayCardLayout);

        irrigationToggle = findViewById(R.id.irrigationToggle);
        // The listener captures the Cpy controller from above and mirrors each command into its
        // off-state, so the Org and Cpy off-states agree afterwards.
        irrigationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked == true) {
                    if (!mSettingToggle) {
                        // Turning on sends irriStateOn and sets off-state 0.
                        SolemControllers.getOrgController().irriStateOn();
                        controller.setOffState(0);
                    }
                    delayCard.setCardBackgroundColor(Color.WHITE);
                    irrigationToggleLabel.setText(R.string.irrigationOn);
                } else {
                    if (!mSettingToggle) {
                        // Turning off first stops any manual watering, then sends
                        // irriStateOff(0xFF).
                        SolemTBOSController sourceController = SolemControllers.getOrgController();
                        sourceController.irriManualStopRequest();
                        sourceController.irriStateOff(0xFF);
                        controller.setOffState(0xFF);
                    }
                    delayCard.setCardBackgroundColor(Color.LTGRAY);
                    irrigationToggleLabel.setText(R.string.irrigationOff);
                }
                // hide and show again to force the card to redraw
                delayCard.setVisibility(View.GONE);
                delayCard.setVisibility(View.VISIBLE);
            }
        });

        // Rebuilds the simulated calendar from scratch: three past days, today, and the loop adds
        // days 1 to 6 ahead, ten days in all.
        QueueManager qManager = SolemControllers.getOrgController();
        if ( qManager !=null) {
            qManager.getSimulatedCalendarQueue().clear();
            DateTime cal = DateTime.now();
            qManager.addSimulatedQueueEventsForEntitiesWithValidSchedulesOnDate(cal.minusDays(3));
            qManager.addSimulatedQueueEventsForEntitiesWithValidSchedulesOnDate(cal.minusDays(2));
            qManager.addSimulatedQueueEventsForEntitiesWithValidSchedulesOnDate(cal.minusDays(1));
            qManager.addSimulatedQueueEventsForEntitiesWithValidSchedulesOnDate(cal);
            for (int i = 1; i < 7; i += 1) {
                qManager.addSimulatedQueueEventsForEntitiesWithValidSchedulesOnDate(cal.plusDays(i));
            }
        }
        updateState();
        // Replaces whatever updateState just wrote, so the first label shown is synchroOK.
        mStateTextView.setText(R.string.synchroOK);

        // On Android 12+ the requests are chained: location, then Bluetooth connect, then Bluetooth scan
        mListenerCoarseLocPermission = new PermissionResultListener() {
            @Override
            public void onResult(boolean pPermissionGranted)
            {
                if (pPermissionGranted) {
                    Log.d("onResult", "Location permission granted" );
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                         PermissionManager.requestPermission( MigTBOSActivity.this, Manifest.permission.ACCESS_FINE_LOCATION, getBTCPermissionListener(MigTBOSActivity.this),
                                                              getResources().getString(R.string.bluetoothAssociationRequired));
                    }
                } else {
                    Log.i("onResult", "Coarse Location Connection permission denied" );
                }
            }
        };

        // First link, used by askForNecessaryPermissions. Below Android 12 the chain ends here
        // once location is granted.
        mListenerLocPermission = new PermissionResultListener() {
            @Override
            public void onResult(boolean pPermissionGranted)
            {
                if(pPermissionGranted){
                    Log.d("onResult", "Location permission granted" );
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        PermissionManager.requestPermission( MigTBOSActivity.this, Manifest.permission.BLUETOOTH_CONNECT, getBTCPermissionListener(MigTBOSActivity.this),
                                                             getResources().getString(R.string.bluetoothAssociationRequired));
                    }
                }else{
                    Log.i("onResult", "Location Connection permission denied" );
                }
            }
        };

        // Second link: after Bluetooth connect is granted, asks for Bluetooth scan.
        mListenerBTCPermission = new PermissionResultListener() {
            @Override
            public void onResult(boolean pPermissionGranted)
            {
                if(pPermissionGranted){
                    Log.d("onResult", "Bluetooth Scan permission granted" );
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                         PermissionManager.requestPermission( MigTBOSActivity.this, Manifest.permission.BLUETOOTH_SCAN, getBTPermissionListener(MigTBOSActivity.this),
                                                              getResources().getString(R.string.bluetoothAssociationRequired));
                    }
                }else{
                    Log.i("onResult", "Bluetooth Scan permission denied" );
                }
            }
        };

        // Last link; it only logs the result.
        mListenerBTPermission = new PermissionResultListener() {
            @Override
            public void onResult(boolean pPermissionGranted)
            {
                if(pPermissionGranted){
                    Log.d("onResult", "Bluetooth Scan permission granted" );
                }else{
                    Log.i("onResult", "Bluetooth Scan permission denied" );
                }
            }
        };
    }

    /**
     * The listeners fetch the next link through these accessors when they fire, not when they are
     * built. That matters because mListenerBTCPermission is assigned after mListenerLocPermission
     * in onCreate.
     */
    static PermissionResultListener getBTPermissionListener(MigTBOSActivity pInstance) { return pInstance.mListenerBTPermission; }

    static PermissionResultListener getBTCPermissionListener(MigTBOSActivity pInstance){return pInstance.mListenerBTCPermission;}

    /**
     * Returns true without inflating anything, so the menu has no items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }
    public void onDelayWatering(View view) {
        // Reads the Org controller; an off-state of 0xFF shows the dialog instead of opening the
        // delay screen.
        boolean on =  (SolemControllers.getOrgController().getOffState()!=0xFF);
        if (on == false) {
            showIrrigationOffDialog();
        } else {
            // LAUNCHED_ON_OFF makes onResume send the Cpy off-state set on the delay screen to the
            // controller.
            mLaunched = LAUNCHED_ON_OFF;
            startActivity(new Intent(MigTBOSActivity.this, TBOSDelayWatering.class));
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }
    public void onManualWater(View view)
    {
        mLaunched = LAUNCHED_MANUAL;
        startActivity(new Intent(MigTBOSActivity.this, ManualActivity.class));
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every selection is reported as handled.
        return true;
    }

    public void onPrograms(View view) {
        mLaunched = LAUNCHED_PROGRAM;
        startActivity(new Intent(MigTBOSActivity.this, ProgramActivity.class));
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if(mLaunched != LAUNCHED_NONE) {
            switch (mLaunched) {
                case LAUNCHED_ON_OFF:
                    // The delay screen leaves its choice in the Cpy off-state; it is sent here
                    // through irriStateOff.
                    int delay = SolemControllers.getCpyController().getOffState();
                    SolemControllers.getOrgController().irriStateOff(delay);
                    // Copier les stations même si état modifié
                    SolemControllers.getOrgController().copyStatusTo(SolemControllers.getCpyController());
                    break;
                case LAUNCHED_MANUAL:
                    // Copier les stations même si état modifié
                    SolemControllers.getOrgController().copyStatusTo(SolemControllers.getCpyController());
                    break;
            }
            // After any child screen: refresh, start a status read, and re-arm the poll.
            updateUI();
            mLaunched = LAUNCHED_NONE;
            onClickRefresh(null);
            mStatusDetectHandler.postDelayed(mStatusDetectRunnable, STATUS_DELAY);
        } else {
            // On first entry the controller has not been read, so identification starts the read
            // sequence; otherwise only status is refreshed.
            if (hasBeenRead ==false) {
                requestInfo();
            } else {
                onClickRefresh(null);
            }
        }
    }

    public void onSaveSync(View v)
    {
        // An empty message means the programming is consistent; otherwise it is shown in a dialog.
        String errMsg = Utils.checkProgrammingConsistency(SolemControllers.getCpyController());
        if (errMsg.length() == 0) {
            mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);

            String n1 = SolemControllers.getOrgController().getName();
            String n2 = SolemControllers.getCpyController().getName();
            // When the names differ, only the name is written on this save; the configuration is
            // written on a save where the names already match.
            if (n1.equals(n2) == false) {
                nameRequest();
            } else {
                configRequest();
            }
        } else {
            AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
            helpBuilder.setMessage(errMsg);
            helpBuilder.setTitle(R.string.erreurspgm);
            helpBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    updateUI();
                }
            });
            AlertDialog helpDialog = helpBuilder.show();
            helpDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                    ContextCompat.getColor(this, R.color.apptheme_color));
        }
    }

    public void onSeasonalAdjust(View view) {
        // LAUNCHED_ADVANCED has no case in onResume, so returning only refreshes.
        mLaunched = LAUNCHED_ADVANCED;
        startActivity(new Intent(MigTBOSActivity.this, AdvancedActivity.class));
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

    }

    @Override
    protected void onStart() {
        super.onStart();
        askForNecessaryPermissions();
    }

    /**
     * Same as onClickInfo.
     */
    public void onViewSettings(View view) {
        mLaunched = LAUNCHED_INFO;
        clickInfo();
    }

    /**
     * Each request shows the busy indicator; the matching controller event hides it.
     */
    protected void requestInfo()
    {
        showBusy(true);
        SolemControllers.getOrgController().identification();
    }
    protected void requestRead()
    {
        showBusy(true);
        SolemControllers.getOrgController().readConfiguration();
    }
    protected void requestStatus()
    {
        showBusy(true);
        SolemControllers.getOrgController().readState();
    }


    protected void updateState()
    {
        // Icons and the valve/sensor/time alert here come from the Org controller.
        if (mRssiImageView != null) {
            updateRssiImage(SolemControllers.getOrgController(), mRssiImageView);
        }
        if (mBatteryImageView != null) {
            updateBatteryImage(SolemControllers.getOrgController(), mBatteryImageView);
        }
        updateValveSensorTimeAlert(SolemControllers.getOrgController(), mAlertImageView);

        // Status Controller from Controller
        if (SolemControllers.getOrgController().isDataDifferent(SolemControllers.getCpyController()) == true) {
            // Any pending status-string runnable is removed first so only one is queued; it runs
            // 3000 ms later.
            updateStatusStringHandler.removeCallbacks(updateStatusStringRunnable);
            mStateTextView.setText(getString(R.string.newProgrammingToSend));
            updateStatusStringHandler.postDelayed(updateStatusStringRunnable, 3000);
        } else {
            String cpyName = SolemControllers.getOrgController().getName();
            String orgName = SolemControllers.getCpyController().getName();
            // Setting the field to the Cpy name fires the TextWatcher, which finds the name
            // unchanged and does nothing.
            if (cpyName.equals(orgName) == false) {
                updateStatusStringHandler.removeCallbacks(updateStatusStringRunnable);
                mStateTextView.setText(getString(R.string.newProgrammingToSend));
                controllerName.setText(SolemControllers.getCpyController().getName());
                updateStatusStringHandler.postDelayed(updateStatusStringRunnable, 3000);
            } else {
                // Shown only when neither the data nor the names differ.
                mStateTextView.setText(Utils.statusString(SolemControllers.getOrgController()));
            }
        }
        // Re-setting the toggle fires its listener whenever the checked state changes; here it only
        // refreshes the display and sends no command to the controller.
        boolean on =  (SolemControllers.getOrgController().getOffState()!=0xFF);
        mSettingToggle = true;
        irrigationToggle.setChecked(on);
        mSettingToggle = false;

        // Runs on every UI refresh, after the toggle is set.
        checkBattery();
    }

    @Override
    protected void updateUI()
    {
        // The base refresh runs first, then this screen's state and toggle.
        super.updateUI();

        updateState();
    }
}
