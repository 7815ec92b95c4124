package com.zaltatro.TBOS.ui.Solem;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltatro.R;
import com.zaltatro.TBOS.SolemZaltaTro;
import com.zaltatro.TBOS.common.SoundPlayer;
import com.zaltatro.rainbirdlib.Solem.ble.BleManager;
import com.zaltatro.rainbirdlib.Solem.ble.ControllerEvent;
import com.zaltatro.rainbirdlib.Solem.ble.CtesWFBL;
import com.zaltatro.rainbirdlib.Solem.ble.Utils;
import com.zaltatro.rainbirdlib.Solem.integration.SolemControllers;
import com.zaltatro.rainbirdlib.Solem.model.SolemTBOSController;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.utilities.StringUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;

/**
 * Adds a Bluetooth controller of the model given in the extra "type" (model id): shows how to
 * wake the controller, lists the controllers the scan finds (HelpBlAdapter) and, on a tap, reads
 * the chosen one and stores it.
 *  - a controller in install mode gives its key: its install ends with its name and that key;
 *  - an installed controller asks for its key (askForKey), then its configuration is read.
 * Result (request 4846): RESULT_OK once the controller is stored, RESULT_FIRST_USER when
 * Bluetooth is off (nothing can be scanned), RESULT_CANCELED when the user leaves.
 */
public class HelpBlActivity extends WFBLActivity implements BleSolemActivityManagerI {

    private HelpBlAdapter mAdapter;
    /**
     * Rebuilt from BleManager's nearby table on every scan message. The adapter shows it after its
     * two guide rows.
     */
    private final ArrayList<Bundle> mDevices = new ArrayList<Bundle>();
    private SolemTBOSController mController;
    private boolean mInstall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.helpbl_activity);

        ((TextView) findViewById(R.id.toolbarTitle)).setText(R.string.addController);
        ((Button) findViewById(R.id.cancelButton)).setText(R.string.cancel);
        findViewById(R.id.saveButton).setVisibility(View.INVISIBLE);

        // type may be null for an unknown model id; the adapter then gets an empty series.
        ControllerType type = ControllerType.valueFromModelId(getIntent().getStringExtra("type"));
        mAdapter = new HelpBlAdapter(this, R.layout.help_listitem, mDevices);
        mAdapter.setBlType(type != null ? type.getSeries() : "");
        ListView list = findViewById(R.id.helpListView);
        list.setAdapter(mAdapter);
        // Positions past the guide map to mDevices by minus 2, e.g. position 3 is the second
        // device. Taps past the list do nothing.
        list.setOnItemClickListener((parent, view, position, id) -> {
            // rows 0 and 1 are the guide
            if (position >= 2 && position - 2 < mDevices.size()) onDeviceSelected(mDevices.get(position - 2));
        });

        // Default result when the user leaves; it is replaced when Bluetooth is off or when a
        // controller is stored.
        setResult(RESULT_CANCELED);
        // Finishing inside onCreate means onResume never runs, so no scan is started.
        if (!SolemZaltaTro.isBluetoothLEStarted()) {
            setResult(RESULT_FIRST_USER);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The scan runs only while the screen is resumed; onPause stops it and drops this
        // listener.
        BleSolemActivityManager.initialize(this);
        BleSolemActivityManager.startBleScanner();
    }

    @Override
    protected void onPause() {
        BleSolemActivityManager.deinitialize();
        super.onPause();
    }

    @Override
    public void onBleNotify(Message msg) {
        switch (msg.what) {
            case CtesWFBL.NOTIFIE_NEW_DEVICE:
            case CtesWFBL.NOTIFIE_OLD_DEVICE:
                // the nearby table holds the latest advertising of every controller seen
                mDevices.clear();
                for (Bundle b : BleManager.getInstance().getNearbyDevices().values()) {
                    // The list is rebuilt from the whole table each time, so a controller
                    // disappears as soon as its advertising flags DFU.
                    if (!b.getBoolean(CtesWFBL.INBUNDLE_IN_DFU)) mDevices.add(b);
                }
                mAdapter.setList(mDevices);
                mAdapter.notifyDataSetChanged();
                break;
            case CtesWFBL.NOTIFIE_FIN_SSACTION:
                // end of a scan period: scan again while the screen is shown
                if (isResumed) BleSolemActivityManager.startBleScanner();
                break;
            default:
                break;
        }
    }

    /**
     * Stops the scan, builds the controller from the advertising bundle and starts identification.
     * The outcome comes back as ControllerEvent.
     */
    private void onDeviceSelected(Bundle device) {
        // Stopped before talking to the controller, so no scan message rebuilds the list during
        // identification.
        BleSolemActivityManager.deinitialize();
        // The advertised type is an int; zeroFill pads it to the four-digit model id, e.g. 3
        // becomes "0003".
        ControllerType type = ControllerType.valueFromModelId(StringUtils.zeroFill(device.getInt(CtesWFBL.INBUNDLE_TYPE), 4));
        // The cast assumes createRBController returns a SolemTBOSController for this type; any
        // other class throws ClassCastException.
        mController = (SolemTBOSController) ControllerManager.getInstance().createRBController(type);
        mController.setName(device.getString(CtesWFBL.INBUNDLE_NAME));
        mController.getControllerInfo().getNetworkInfo().setMacAddress(device.getString(CtesWFBL.INBUNDLE_MADRESSE));
        // The chosen controller becomes the original. The copy starts as a fresh controller of the
        // same type.
        SolemControllers.setOrgController(mController);
        SolemControllers.setCpyController(new SolemTBOSController(type));
        // Read now, so the events below know which path identification took.
        mInstall = device.getBoolean(CtesWFBL.INBUNDLE_IN_INST);
        showBusy(true);
        if (mInstall) {
            mController.identificationInstall();
        } else {
            mController.identification();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onControllerEvent(ControllerEvent event) {
        // event.controller is compared by identity with the controller created in
        // onDeviceSelected.
        if (!isResumed || event.controller != mController) return;
        switch (event.type) {
            case 3:
                if (mInstall) {
                    // the install ends with the controller's name and the key it gave
                    mController.exitInstall(mController.getName(), mController.getBluetoothKey());
                } else {
                    onProductIdentification();
                }
                break;
            case 2:
                askForKey(event.body.getInt("key"));
                break;
            case 4:
            // Both event types end the same way. The controller is stored by
            // Utils.createController before RESULT_OK is set.
            case 6:
                showBusy(false);
                SoundPlayer.getInstance().playSound(true);
                Utils.createController(mController);
                setResult(RESULT_OK);
                finish();
                break;
            case 1:
                showBusy(false);
                SoundPlayer.getInstance().playSound(false);
                SolemZaltaTro.getInfoManager().showMessage(mThisActivity, R.string.connectperdue);
                // The scan was stopped in onDeviceSelected, so it is set up again and the user can
                // pick another controller.
                BleSolemActivityManager.initialize(this);
                BleSolemActivityManager.startBleScanner();
                break;
            default:
                break;
        }
    }

    /**
     * Leaves with the result set in onCreate, which is RESULT_CANCELED when Bluetooth was on.
     */
    public void cancelButtonClick(View view) {
        finish();
    }
}
