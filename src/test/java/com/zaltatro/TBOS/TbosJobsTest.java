/*
 * Runs the TBOS controller jobs through the app's real screens under Robolectric, with a
 * peripheral object playing the Bluetooth controller. setUp gives each test a fresh peripheral,
 * and tests set its fields either before opening a screen, to shape what the app reads, or
 * afterwards, to change the controller under a running screen. The static helpers start, open,
 * tapTheCard, child and back replay activity changes by hand. Each one takes the intent the
 * current screen asked to start, pauses the opener, sets up the new screen, stops the opener, and
 * then idles the main looper so queued Bluetooth callbacks run. Assertions read both the screens'
 * views and the peripheral's fields, so a broken command path shows up as a peripheral value that
 * never changed.
 */
package com.zaltatro.TBOS;

import static com.zaltatro.ControllerCalls.card;
import static com.zaltatro.ControllerCalls.emptyDatabase;
import static com.zaltatro.ControllerCalls.endBluetooth;
import static com.zaltatro.ControllerCalls.idle;
import static com.zaltatro.ControllerCalls.latestAlert;
import static com.zaltatro.ControllerCalls.launchHome;
import static com.zaltatro.ControllerCalls.phoneWithBluetooth;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.zaltatro.R;
import com.zaltatro.TBOS.ui.Integration.TBOSControllerSelectionActivity;
import com.zaltatro.TBOS.ui.Integration.MigTBOSActivity;
import com.zaltatro.TBOS.ui.Integration.TBOSDelayWatering;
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
import com.zaltatro.ui.MainActivity;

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
 * The TBOS (Bluetooth) jobs from the home list (MainActivity), against the stand-in controller
 * (TbosPeripheral) on Robolectric's Bluetooth: add, open the card (status, battery), manual valve
 * run and stop, rain delay, and a refused command.
 */
@RunWith(RobolectricTestRunner.class)
public class TbosJobsTest {

    /**
     * The stored controller is later looked up with controllerForStick under this same string, so
     * it must match the peripheral's advertised address.
     */
    private static final String MAC = "F4:78:00:12:34:56";
    /**
     * The peripheral is rebuilt by setUp for every test, so field changes made in one test never
     * carry into another.
     */
    private TbosPeripheral peripheral;
    /**
     * These screen controllers and intents are filled only by addTheScannedController and read by
     * backHome, so backHome needs that helper to have run first.
     */
    private ActivityController<MainActivity> main;
    private ActivityController<TBOSControllerSelectionActivity> picker;
    private ActivityController<HelpBlActivity> add;
    /**
     * These are the intents the picker and the add screen were started with; receiveResult is
     * handed the same intent so the result reaches the screen that asked for it.
     */
    private Intent toPicker, toAdd;

    @Before
    public void setUp() {
        // Bluetooth is set up before the peripheral is created and attached in the next line.
        phoneWithBluetooth();
        peripheral = new TbosPeripheral(MAC, "JARDIN", 4).attach();
    }

    @After
    public void tearDown() {
        // This is paired with phoneWithBluetooth in setUp, so each test's Bluetooth ends with it.
        endBluetooth();
    }

    /** the phone's home list (the launcher), EULA accepted */
    static ActivityController<MainActivity> start() {
        // The flag is written before launchHome so MainActivity starts with the EULA already
        // accepted; apply() updates the in-memory preferences at once, so the launch sees it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("eulaAccepted", true).apply();
        return launchHome();
    }

    /** the controller stored (as the add path stores it), its card tapped on the home list, the scan sees it */
    static ActivityController<MigTBOSActivity> open(TbosPeripheral peripheral) {
        // The database is emptied first so the controller stored below is card 0, which tapTheCard
        // clicks.
        emptyDatabase();
        // Install mode is off here, as for a controller already set up; the add tests show that in
        // this mode the add screen asks for the key, which is why the key is stored with the
        // record below.
        peripheral.installMode = false;
        SolemTBOSController found = new SolemTBOSController(ControllerType.TBOS_BT);
        found.setName(peripheral.name);
        found.getControllerInfo().getNetworkInfo().setMacAddress(peripheral.mac);
        found.setBluetoothKey(peripheral.key);
        Utils.createController(found);
        return tapTheCard(start(), peripheral);
    }

    /** the first card of the home list tapped, the scan sees the controller: its TBOS home */
    static ActivityController<MigTBOSActivity> tapTheCard(ActivityController<MainActivity> main, TbosPeripheral peripheral) {
        // The card is tapped before the peripheral advertises, so the scan started by the tap is
        // what sees it; idle then lets the scan result reach MainActivity.
        card(main.get(), 0).performClick();
        peripheral.advertise();
        idle();
        // Robolectric only records the intent MainActivity asked to start, so the test builds the
        // next screen from that intent itself.
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(MigTBOSActivity.class.getName(), next.getComponent().getClassName());
        // Pausing the opener before setting up the new screen, and stopping it afterwards, follows
        // the platform's order when one activity opens another.
        main.pause();
        ActivityController<MigTBOSActivity> home = Robolectric.buildActivity(MigTBOSActivity.class, next).setup();
        main.stop();
        // This idle lets the work the new TBOS home queued on the main looper finish before the
        // caller asserts on its views.
        idle();
        return home;
    }

    /**
     * This is the instance form of open, bound to this test's peripheral.
     */
    private ActivityController<MigTBOSActivity> open() {
        return open(peripheral);
    }

    /** the home list's add button, TBOS in the type picker, and a tap on the controller the add screen lists */
    private void addTheScannedController() {
        // The database is emptied so the added controller becomes card 0 on the home list later.
        emptyDatabase();
        main = start();
        // The button's click handler is called directly, with no View.
        main.get().addControllerButtonClick(null);
        toPicker = shadowOf(main.get()).getNextStartedActivity();
        picker = Robolectric.buildActivity(TBOSControllerSelectionActivity.class, toPicker).setup();
        RecyclerView types = picker.get().findViewById(R.id.cardSelectionList);
        // A RecyclerView binds no rows until it is measured and laid out; the tall 8000-pixel
        // layout makes room for row 7, so findViewHolderForAdapterPosition(7) returns a holder
        // instead of null.
        types.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        types.layout(0, 0, 1080, 8000);
        types.findViewHolderForAdapterPosition(7).itemView.performClick();   // TBOS
        toAdd = shadowOf(picker.get()).getNextStartedActivity();
        add = Robolectric.buildActivity(HelpBlActivity.class, toAdd).setup();
        // The peripheral advertises only after the add screen is set up, so that screen's scan is
        // the one that lists it.
        peripheral.advertise();
        idle();
        ListView list = add.get().findViewById(R.id.helpListView);
        // Checking the row count first makes a changed list fail here instead of clicking the
        // wrong row at index 2.
        assertEquals(3, list.getAdapter().getCount());
        shadowOf(list).performItemClick(2);
        idle();
    }

    /** the add screen done (controller stored), its result back through the picker to the home list */
    private void backHome() {
        // The add screen must have set RESULT_OK and be finishing; backHome then hands that result
        // up the chain by hand, since Robolectric does not route it.
        assertEquals(Activity.RESULT_OK, shadowOf(add.get()).getResultCode());
        assertTrue(add.get().isFinishing());
        add.pause();
        // The picker receives the add screen's result and is expected to finish in turn.
        shadowOf(picker.get()).receiveResult(toAdd, Activity.RESULT_OK, null);
        assertTrue(picker.get().isFinishing());
        // MainActivity is stopped before it receives its result and is then restarted and resumed,
        // the same order in which the platform delivers a result to a stopped activity.
        main.pause().stop();
        shadowOf(main.get()).receiveResult(toPicker, Activity.RESULT_OK, null);
        main.restart().resume();
        idle();
    }

    /** the key typed in the add screen's key dialog, confirmed */
    private static void typeTheKey(int key) {
        // latestAlert returns the most recently shown AlertDialog, so the key dialog must be the
        // last one shown.
        AlertDialog dialog = latestAlert();
        ((EditText) dialog.findViewById(R.id.editText)).setText(String.valueOf(key));
        // Confirming sends the typed key, and idle lets the peripheral's reply come back before
        // the caller goes on.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void addControllerFoundByTheScan() {
        addTheScannedController();
        backHome();

        // This test never sets installMode, yet it reads false once the add is done.
        assertFalse(peripheral.installMode);
        assertEquals("JARDIN", ((TextView) card(main.get(), 0).findViewById(R.id.controller_name)).getText().toString());
        // The lookup by address proves the controller record was written, not only that the card
        // was drawn.
        RBController stored = ControllerManager.getInstance().controllerForStick(MAC);
        assertEquals("JARDIN", stored.getName());
    }

    @Test
    public void addAnInstalledControllerWithItsKey() {
        // With install mode off, the add screen asks for the key, and typeTheKey answers that
        // dialog.
        peripheral.installMode = false;
        addTheScannedController();
        typeTheKey(peripheral.key);
        backHome();

        BleManager.getInstance().getNearbyDevices().clear();   // later: the scan has dropped what it saw while adding (10 s unseen)
        // This reuses the MainActivity that backHome left resumed, rather than launching a new
        // one.
        MigTBOSActivity home = tapTheCard(main, peripheral).get();
        assertEquals("JARDIN", ((TextView) home.findViewById(R.id.controllerName)).getText().toString());
        assertEquals(peripheral.key, ((SolemTBOSController) ControllerManager.getInstance().controllerForStick(MAC)).getBluetoothKey());
        // The label is the peripheral's zone count followed by the localized "zones" string.
        assertEquals(peripheral.zones + " " + home.getString(R.string.zones), ((TextView) home.findViewById(R.id.productZonesLabel)).getText().toString());
    }

    @Test
    public void aWrongKeyIsAskedAgain() {
        peripheral.installMode = false;
        addTheScannedController();
        // The first dialog is kept so the assertion below can show that the retry is a new dialog,
        // not the old one left open.
        AlertDialog asked = latestAlert();
        // Any key other than the peripheral's counts as wrong; adding 1 guarantees a mismatch.
        typeTheKey(peripheral.key + 1);

        assertNotSame(asked, latestAlert());
        assertTrue(latestAlert().isShowing());
        assertEquals("Wrong Security Key",
                ((TextView) latestAlert().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // After a wrong key nothing is stored under the address.
        assertNull(ControllerManager.getInstance().controllerForStick(MAC));
    }

    @Test
    public void openShowsStatusAndBattery() {
        // Program 0's duration for valve 2 and the running state are set before opening, so the
        // first status read sees 300 s left; 300 s is five minutes, which the status shows as
        // 00:05.
        peripheral.programs[0].durations[1] = 300;
        peripheral.runningProgram = 1;
        peripheral.runningStation = 2;
        peripheral.remainingSeconds = 300;
        MigTBOSActivity home = open().get();

        assertEquals("JARDIN", ((TextView) home.findViewById(R.id.controllerName)).getText().toString());
        String status = ((TextView) home.findViewById(R.id.stateTextView)).getText().toString();
        assertTrue(status, status.contains("00:05"));
        // getCreatedFromResId gives the resource the battery background was loaded from, which
        // ties level 4 to the battery4 drawable.
        assertEquals(4, SolemControllers.getOrgController().getBatteryLevel());
        assertEquals(R.drawable.battery4,
                shadowOf(home.findViewById(R.id.batteryImageView).getBackground()).getCreatedFromResId());
    }

    /** a screen opens a child screen (its button's onClick), which is then shown */
    static <T extends Activity> ActivityController<T> child(ActivityController<? extends Activity> home, Class<T> type) {
        // The caller must already have triggered the opener's click handler; the class check makes
        // a wrong navigation fail here.
        Intent next = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        home.pause();
        ActivityController<T> screen = Robolectric.buildActivity(type, next).setup();
        home.stop();
        idle();
        return screen;
    }

    /** back from a child screen to the screen that opened it */
    static void back(ActivityController<?> screen, ActivityController<? extends Activity> home) {
        // The child is finished before it pauses, as with a real back press; the rain delay test
        // finds the peripheral changed only after back, so work done on leaving depends on this
        // order.
        screen.get().finish();
        screen.pause();
        // The opener is resumed before the child is stopped and destroyed, matching the platform's
        // back order.
        home.restart().resume();
        screen.stop().destroy();
        idle();
    }

    @Test
    public void runValveTwoForThreeMinutesAndStop() {
        peripheral.programs[0].durations[1] = 180;   // valve 2 runs 3 minutes in program A
        ActivityController<MigTBOSActivity> home = open();
        // The handler is called directly with no View, and child then opens the manual screen it
        // started.
        home.get().onManualWater(null);
        ManualActivity manual = child(home, ManualActivity.class).get();

        // Valve 2 is selected and sent; the peripheral then runs it for program A's 180 s set
        // above.
        manual.findViewById(R.id.button2).performClick();
        manual.findViewById(R.id.sendButton).performClick();
        idle();
        assertEquals(2, peripheral.runningStation);
        assertEquals(180, peripheral.remainingSeconds);
        // The manual run is recorded with ORIGIN_STATION, the origin for a run started per
        // station.
        assertEquals(TbosPeripheral.ORIGIN_STATION, peripheral.manualOrigin);

        manual.findViewById(R.id.stopButton).performClick();
        idle();
        // A running station of 0 means nothing is running after stop.
        assertEquals(0, peripheral.runningStation);
    }

    @Test
    public void setFiveDaysRainDelayAndClearIt() {
        ActivityController<MigTBOSActivity> home = open();
        home.get().onDelayWatering(null);
        ActivityController<TBOSDelayWatering> delay = child(home, TBOSDelayWatering.class);
        // Five taps on plus make a five-day delay; back then sends it, and the asserts check that
        // the peripheral turned off with 5 off days.
        for (int i = 0; i < 5; i++) delay.get().findViewById(R.id.plusButton).performClick();
        back(delay, home);
        assertFalse(peripheral.on);
        assertEquals(5, peripheral.offDays);
        String status = ((TextView) home.get().findViewById(R.id.stateTextView)).getText().toString();
        // The refreshed home status must show the day count.
        assertTrue(status, status.contains("5"));

        home.get().onDelayWatering(null);
        delay = child(home, TBOSDelayWatering.class);
        // Five taps on minus bring the delay back to zero, and the controller is on again.
        for (int i = 0; i < 5; i++) delay.get().findViewById(R.id.minusButton).performClick();
        back(delay, home);
        assertTrue(peripheral.on);
        assertEquals(0, peripheral.offDays);
    }

    @Test
    public void aRainDelaySetAtTheControllerStaysAfterARefresh() {
        peripheral.on = false;                       // off until switched on
        ActivityController<MigTBOSActivity> home = open();
        peripheral.offDays = 3;                      // then a 3-day delay is set at the controller
        // The refresh is started from the home after the delay was changed at the controller; the
        // asserts check that reading status left the controller off with its 3 days.
        home.get().onClickRefresh(null);
        idle();

        assertFalse(peripheral.on);
        assertEquals(3, peripheral.offDays);
    }

    @Test
    public void refusedCommandShowsTheError() {
        ActivityController<MigTBOSActivity> home = open();
        peripheral.nackNext = 0x04;  // incompatible data
        home.get().onClickRefresh(null);
        idle();

        // getLatestDialog returns the most recent dialog of any kind, here the error dialog whose
        // messageView shows the connectperdue string.
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.messageView);
        assertEquals(home.get().getString(R.string.connectperdue), message.getText().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
