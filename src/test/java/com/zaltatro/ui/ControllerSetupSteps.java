package com.zaltatro.ui;

import static com.zaltatro.ControllerCalls.disconnect;
import static com.zaltatro.ControllerCalls.startWhenFree;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zaltatro.R;
import com.zaltatro.presenter.ControllerSetupPresenter.SetupStep;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.standin.StandIns;
import com.zaltatro.ui.provisioning.SelectAccessoryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Adding a Wi-Fi controller (ESP-TM2 stand-in on this machine): from the accessory picker through
 * the setup wizard, as a person taps through it. Each job is its own test class, so that each runs
 * in a fresh JVM (the app keeps its connection in static singletons).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ControllerSetupSteps {

    StandIns hosts;
    WifiManager wifi;
    ControllerSetupActivity setup;

    @Before
    public void setUp() throws Exception {
        hosts = startWhenFree("ESP_TM2", null);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // wifi must be assigned before joinNetwork runs a few lines below, because joinNetwork
        // installs its connection info on this manager.
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // the phone is on the controller's own hotspot
        joinNetwork("ZALTATRO" + hosts.controller.mac.substring(6));
        // and has no other network (so the Wi-Fi step goes straight to the controller)
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        // "+" then the module with the hotspot (LNK): SelectAccessoryActivity starts the setup
        SelectAccessoryActivity picker = Robolectric.buildActivity(SelectAccessoryActivity.class).setup().get();
        // Tapping the card should start an activity, which the next line reads; the assertion
        // after it makes a wrong target fail here instead of in a later step.
        picker.findViewById(R.id.LnkCard).performClick();
        Intent started = shadowOf(picker).getNextStartedActivity();
        assertEquals(ControllerSetupActivity.class.getName(), started.getComponent().getClassName());
        // Built from the picker's own intent, so whatever the picker put into it reaches the
        // wizard.
        setup = Robolectric.buildActivity(ControllerSetupActivity.class, started).setup().get();
    }

    @After
    public void tearDown() {
        disconnect(hosts);
    }

    // ---------------------------------------------------------------------------------------

    /** Intro: Next finds the controller on its hotspot and creates it; the name step follows */
    void reachNameStep() {
        // The wizard must open on Intro1; any other first step fails the test before Next is
        // pressed.
        assertEquals(SetupStep.Intro1, setup.getSetupStep());
        next();
        // The step change is awaited rather than asserted at once, because it appears only after
        // the main looper has run.
        await(() -> setup.getSetupStep() == SetupStep.Name);
        assertNotNull(ControllerManager.getInstance().controllerForStick(hosts.controller.mac));
    }

    /**
     * Chains the name, zip and password steps, waiting for each step before typing into it; the
     * zip is fixed at 92101.
     */
    void reachPasswordStep(String name) {
        reachNameStep();
        type(R.id.nameText, name);
        next();
        await(() -> setup.getSetupStep() == SetupStep.Zip);
        type(R.id.zipcodeText, "92101");
        next();
        await(() -> setup.getSetupStep() == SetupStep.Password);
    }

    void next() {
        // The same save button acts as Next on every step.
        setup.findViewById(R.id.saveButton).performClick();
    }

    /**
     * Sets the text directly, with no key events, and throws ClassCastException if the id is not
     * an EditText.
     */
    void type(int id, String text) {
        ((EditText) setup.findViewById(id)).setText(text);
    }

    /**
     * Searches only under fragmentLayout and matches the exact visible label, so a button
     * elsewhere or with other casing is not found and the assertion names the missing text.
     */
    void clickButton(String text) {
        Button button = findButton(setup.findViewById(R.id.fragmentLayout), text);
        assertNotNull("no button " + text, button);
        button.performClick();
    }

    /**
     * Depth-first search in child order that returns the first match, or null if no Button
     * anywhere in the tree carries exactly this text.
     */
    static Button findButton(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Reads only the most recently shown dialog and fails if none has been shown.
     */
    static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", dialog);
        List<String> texts = new ArrayList<>();
        collectTexts(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    /**
     * Pre-order walk that records every TextView, so button labels and EditText contents are
     * collected too, since both classes extend TextView.
     */
    static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /**
     * Each call replaces the connection info with a completed connection to the given SSID.
     */
    void joinNetwork(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /**
     * Runs the tasks already due without moving the looper clock forward.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** runs the main looper (its clock one second a round) until the condition holds, 60 s at most */
    static void await(BooleanSupplier condition) {
        // The deadline is wall-clock time, while each round moves the looper clock by one second.
        // With the 20 ms sleep, a 60 s run can make up to about 3000 rounds, so looper time can
        // pass far beyond 60 s.
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            // The condition is checked once before any timeout check, so a condition that already
            // holds returns immediately.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interruption is turned into a test failure.
                throw new AssertionError(e);
            }
        }
    }
}
