package com.zaltatro.ui;

import static com.zaltatro.ControllerCalls.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.zaltatro.ControllerCalls;
import com.zaltatro.R;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.standin.StandIns;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Firmware updates of Wi-Fi controllers as the home list (MainActivity) starts them when a tapped
 * controller reports firmware older than the images the app ships: the SIP block upload of
 * FirmwareUpdateService (ESP-ME3) and the HTTP upload of LoadEditUniControllerClass (ISK), and the
 * ESP-ME3 flow firmware update its settings pass up to the home list, against the stand-in controller.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    private StandIns hosts;
    private RBController controller;
    private MainActivity home;

    /** Android creates a bound service and hands it the binding intent; so does the host here */
    @BeforeClass
    public static void bindRealServices() {
        System.setProperty("robolectric.bindRealServices", "true");
    }

    @After
    public void tearDown() {
        disconnect(hosts);
    }

    @Test
    public void anEspMe3OnOldFirmwareIsUpdatedAndOpensOnTheNewVersion() throws Exception {
        startController("ESP_ME3", ControllerType.ESP_ME3);
        hosts.controller.sip.firmwareMinor = 20;      // below 2.24
        hosts.controller.serverMode = false;          // no internet: the app checks the firmware itself

        tapCard();
        confirmUpdate();
        // The one-element array lets the lambda keep the intent. getNextStartedActivity removes it
        // from the queue, so it could not be read again after the wait.
        Intent[] opened = {null};
        awaitRunning(() -> (opened[0] = shadowOf(home).getNextStartedActivity()) != null);

        // One commit, and both the controller and the app's stored record end on minor version 41.
        assertEquals(1, hosts.controller.sip.commits);
        assertEquals(41, hosts.controller.sip.firmwareMinor);
        assertEquals(ControllerHomepageDetailActivityNewer.class.getName(), opened[0].getComponent().getClassName());
        assertEquals(41, ControllerManager.getInstance().getController(controller.getId()).getControllerInfo().minorFirmwareVersion);
    }

    @Test
    public void anIskUploadTheControllerRefusesShowsTheFailureAfterOneRetry() throws Exception {
        startController("RC2", ControllerType.RC2);
        // Minor 100 is below the shipped image's 107, so the update is offered.
        hosts.controller.sip.firmwareMinor = 100;
        hosts.controller.serverMode = false;          // no internet: the app checks the firmware itself
        // Every upload is answered with HTTP 503.
        hosts.controller.refuseUploadsWith = 503;

        tapCard();
        confirmUpdate();
        awaitRunning(() -> texts().contains("Firmware upload failed"));
        // A 2 s pause that cannot fail, since only 90 s waits assert. Any further retry would show
        // up in the count.
        awaitRunning(() -> false, 2000);
        // The first attempt plus exactly one retry.
        assertEquals(2, hosts.controller.uploadAttempts);
        // The refused upload leaves the firmware where it was.
        assertEquals(100, hosts.controller.sip.firmwareMinor);
    }

    /** 3.0 is newer than the ISK image (2.107): no update prompt, the dashboard opens */
    @Test
    public void anIskOnFirmware3IsNotAskedToUpdate() throws Exception {
        startController("RC2", ControllerType.RC2);
        // The major version decides: 3.0 passes even though minor 0 is below 107.
        hosts.controller.sip.firmwareMajor = 3;
        hosts.controller.sip.firmwareMinor = 0;
        hosts.controller.serverMode = false;

        tapCard();
        Intent[] opened = {null};
        awaitRunning(() -> (opened[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(ControllerHomepageDetailActivityNewer.class.getName(), opened[0].getComponent().getClassName());
        assertEquals(0, hosts.controller.uploadAttempts);
    }

    /** an ISK on the stand-in's own firmware takes the image the app ships and then reports its version, 2.107 */
    @Test
    public void anIskUpdatedFromItsCardReportsTheShippedVersion() throws Exception {
        startController("RC2", ControllerType.RC2);
        // The firmware is left at the controller's own default. The update still runs and ends on
        // 107.
        hosts.controller.serverMode = false;          // no internet: the app checks the firmware itself

        tapCard();
        confirmUpdate();
        Intent[] opened = {null};
        awaitRunning(() -> (opened[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(ControllerHomepageDetailActivityNewer.class.getName(), opened[0].getComponent().getClassName());
        assertEquals(107, hosts.controller.sip.firmwareMinor);
        assertEquals(107, ControllerManager.getInstance().getController(controller.getId()).getControllerInfo().minorFirmwareVersion);
    }

    /** ESP-ME3 on 1.12: "Update Firmware" in the settings' flow group, passed up to the home screen, updates it to a flow-capable version */
    @Test
    public void theFlowGroupsUpdateFirmwareRunsAFlowCapableVersion() throws Exception {
        startController("ESP_ME3", ControllerType.ESP_ME3);
        hosts.controller.sip.firmwareMajor = 1;
        hosts.controller.sip.firmwareMinor = 12;
        ActivityController<MainActivity> launched = launchHome();
        home = launched.get();
        ControllerCalls.tapCard(home);
        Intent opened = started(home, ControllerHomepageDetailActivityNewer.class);
        Activity dashboard = create(opened, Activity.class).get();
        launched.pause().stop();                      // the dashboard covers the home screen
        ControllerSettingsActivity settings = openSettings(dashboard, hosts, controller, "secret");

        clickGroup(settings, R.string.flowSensorSettings);
        ShadowDialog.getLatestDialog().findViewById(R.id.right_button).performClick();   // Update Firmware
        ShadowDialog.getLatestDialog().findViewById(R.id.right_button).performClick();   // Update
        // Results are passed by hand in the order Android delivers them. Settings goes to the
        // dashboard first; the dashboard's result reaches the home list after it restarts and
        // before it resumes.
        shadowOf(dashboard).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        launched.restart();
        shadowOf(home).receiveResult(opened, shadowOf(dashboard).getResultCode(), shadowOf(dashboard).getResultIntent());
        launched.resume();

        awaitRunning(() -> shadowOf(home).getNextStartedActivity() != null);   // the card opens again once updated
        assertEquals(2, hosts.controller.sip.firmwareMajor);
        // Any minor from 14 on passes; the test does not pin the target version.
        assertTrue(hosts.controller.sip.firmwareMinor >= 14);
        // The app's stored record agrees with what the controller reports.
        assertEquals(hosts.controller.sip.firmwareMinor, ControllerManager.getInstance().getController(controller.getId()).getControllerInfo().minorFirmwareVersion);
    }

    // ---------------------------------------------------------------------------------------

    /** the controller as setup stores it, the phone on the home Wi-Fi, the EULA accepted */
    private void startController(String model, ControllerType type) throws Exception {
        // "secret" is the settings password; the flow-group test opens settings with the same
        // word.
        hosts = startWhenFree(model, "secret");
        controller = storeController(hosts, type, null);
    }

    /** the launcher and a tap on the controller's card */
    private void tapCard() {
        home = launchHome().get();
        ControllerCalls.tapCard(home);
    }

    /** the app's update prompt, answered with "Update" */
    private void confirmUpdate() {
        String title = ZaltaTroApplication.getContext().getString(R.string.majrequisetitre);
        // Waits for a showing AlertDialog that carries the update title. While any other dialog is
        // the latest, the wait goes on.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ControllerCalls.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(title));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void awaitRunning(BooleanSupplier condition) {
        awaitRunning(condition, 90_000);
    }

    /** like ControllerCalls.await, with the main looper's clock running (the app's delayed checks) */
    private static void awaitRunning(BooleanSupplier condition, long millis) {
        long deadline = System.currentTimeMillis() + millis;
        boolean met;
        while (!(met = condition.getAsBoolean()) && System.currentTimeMillis() < deadline) {
            // Steps of 250 ms rather than await's 1 s, so the app's delayed checks fire close to
            // their times.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        // Only the default 90 s wait fails on time-out; shorter waits return quietly either way.
        assertTrue("timed out", millis < 90_000 || met);
    }

    private static List<String> texts() {
        List<String> out = new ArrayList<>();
        // Covers every dialog still showing, not only the latest, so text in an older dialog
        // beneath a newer one is found too.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) out.addAll(ControllerCalls.texts(d.getWindow().getDecorView()));
        return out;
    }
}
