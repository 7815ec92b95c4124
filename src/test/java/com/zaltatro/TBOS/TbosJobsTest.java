package com.zaltatro.TBOS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltatro.R;
import com.zaltatro.TBOS.ui.Integration.MigTBOSActivity;
import com.zaltatro.TBOS.ui.Integration.TBOSDelayWatering;
import com.zaltatro.TBOS.ui.Solem.BleSolemActivityManager;
import com.zaltatro.TBOS.ui.Solem.HelpBlActivity;
import com.zaltatro.TBOS.ui.Solem.ManualActivity;
import com.zaltatro.rainbirdlib.Solem.ble.BleManager;
import com.zaltatro.rainbirdlib.Solem.ble.Utils;
import com.zaltatro.rainbirdlib.Solem.integration.SolemControllers;
import com.zaltatro.rainbirdlib.Solem.model.SolemTBOSController;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.standin.TbosPeripheral;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The TBOS (Bluetooth) jobs through the app's screens, against the stand-in controller
 * (TbosPeripheral) on Robolectric's Bluetooth: add, open (status, battery), manual valve run and
 * stop, rain delay, and a refused command.
 */
@RunWith(RobolectricTestRunner.class)
public class TbosJobsTest {

    private static final String MAC = "F4:78:00:12:34:56";
    private TbosPeripheral peripheral;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        peripheral = new TbosPeripheral(MAC, "JARDIN", 4).attach();
    }

    @After
    public void tearDown() {
        BleSolemActivityManager.deinitialize();
        BleManager.getInstance().endConnection();
        BleManager.getInstance().getNearbyDevices().clear();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** what the home screen does before it opens a TBOS controller: scan, and it is seen */
    private void seen() {
        BleSolemActivityManager.initialize(msg -> { });
        BleSolemActivityManager.startBleScanner();
        peripheral.advertise();
        idle();
    }

    /** the controller stored (as the add path stores it) and opened from the home list */
    private ActivityController<MigTBOSActivity> open() {
        peripheral.installMode = false;
        SolemTBOSController found = new SolemTBOSController(ControllerType.TBOS_BT);
        found.setName(peripheral.name);
        found.getControllerInfo().getNetworkInfo().setMacAddress(MAC);
        found.setBluetoothKey(peripheral.key);
        Utils.createController(found);
        SolemTBOSController stored = (SolemTBOSController) ControllerManager.getInstance().controllerForStick(MAC);
        SolemControllers.setOrgController(stored);
        SolemTBOSController copy = new SolemTBOSController(stored.getType());
        stored.copyFieldsTo(copy);
        SolemControllers.setCpyController(copy);
        seen();
        ActivityController<MigTBOSActivity> home = Robolectric.buildActivity(MigTBOSActivity.class).setup();
        idle();
        return home;
    }

    @Test
    public void addControllerFoundByTheScan() {
        ActivityController<HelpBlActivity> add = Robolectric.buildActivity(HelpBlActivity.class,
                new Intent().putExtra("type", ControllerType.TBOS_BT.getModelId())).setup();
        peripheral.advertise();
        idle();
        ListView list = add.get().findViewById(R.id.helpListView);
        assertEquals(3, list.getAdapter().getCount());
        shadowOf(list).performItemClick(2);
        idle();

        assertEquals(Activity.RESULT_OK, shadowOf(add.get()).getResultCode());
        assertTrue(add.get().isFinishing());
        assertFalse(peripheral.installMode);
        RBController stored = ControllerManager.getInstance().controllerForStick(MAC);
        assertNotNull(stored);
        assertEquals("JARDIN", stored.getName());
    }

    @Test
    public void openShowsStatusAndBattery() {
        peripheral.programs[0].durations[1] = 300;
        peripheral.runningProgram = 1;
        peripheral.runningStation = 2;
        peripheral.remainingSeconds = 300;
        MigTBOSActivity home = open().get();

        String status = ((TextView) home.findViewById(R.id.stateTextView)).getText().toString();
        assertTrue(status, status.contains("00:05"));
        assertEquals(4, SolemControllers.getOrgController().getBatteryLevel());
        assertEquals(R.drawable.battery4,
                shadowOf(home.findViewById(R.id.batteryImageView).getBackground()).getCreatedFromResId());
    }

    /** the home screen opens a child screen (its button's onClick), which is then shown */
    private static <T extends Activity> ActivityController<T> child(ActivityController<MigTBOSActivity> home, Class<T> type) {
        Intent next = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        home.pause();
        ActivityController<T> screen = Robolectric.buildActivity(type, next).setup();
        home.stop();
        idle();
        return screen;
    }

    /** back from a child screen to the home screen */
    private static void back(ActivityController<?> screen, ActivityController<MigTBOSActivity> home) {
        screen.get().finish();
        screen.pause();
        home.restart().resume();
        screen.stop().destroy();
        idle();
    }

    @Test
    public void runValveTwoForThreeMinutesAndStop() {
        peripheral.programs[0].durations[1] = 180;   // valve 2 runs 3 minutes in program A
        ActivityController<MigTBOSActivity> home = open();
        home.get().onManualWater(null);
        ManualActivity manual = child(home, ManualActivity.class).get();

        manual.findViewById(R.id.button2).performClick();
        manual.findViewById(R.id.sendButton).performClick();
        idle();
        assertEquals(2, peripheral.runningStation);
        assertEquals(180, peripheral.remainingSeconds);
        assertEquals(TbosPeripheral.ORIGIN_STATION, peripheral.manualOrigin);

        manual.findViewById(R.id.stopButton).performClick();
        idle();
        assertEquals(0, peripheral.runningStation);
    }

    @Test
    public void setFiveDaysRainDelayAndClearIt() {
        ActivityController<MigTBOSActivity> home = open();
        home.get().onDelayWatering(null);
        ActivityController<TBOSDelayWatering> delay = child(home, TBOSDelayWatering.class);
        for (int i = 0; i < 5; i++) delay.get().findViewById(R.id.plusButton).performClick();
        back(delay, home);
        assertFalse(peripheral.on);
        assertEquals(5, peripheral.offDays);
        String status = ((TextView) home.get().findViewById(R.id.stateTextView)).getText().toString();
        assertTrue(status, status.contains("5"));

        home.get().onDelayWatering(null);
        delay = child(home, TBOSDelayWatering.class);
        for (int i = 0; i < 5; i++) delay.get().findViewById(R.id.minusButton).performClick();
        back(delay, home);
        assertTrue(peripheral.on);
        assertEquals(0, peripheral.offDays);
    }

    @Test
    public void refusedCommandShowsTheError() {
        ActivityController<MigTBOSActivity> home = open();
        peripheral.nackNext = 0x04;  // incompatible data
        home.get().onClickRefresh(null);
        idle();

        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.messageView);
        assertEquals(home.get().getString(R.string.connectperdue), message.getText().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
