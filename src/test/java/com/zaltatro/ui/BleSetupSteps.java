package com.zaltatro.ui;

import static com.zaltatro.ui.ControllerSetupSteps.await;
import static com.zaltatro.ui.ControllerSetupSteps.findButton;
import static com.zaltatro.ui.ControllerSetupSteps.idle;
import static com.zaltatro.ControllerCalls.disconnect;
import static com.zaltatro.ControllerCalls.startWhenFree;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zaltatro.R;
import com.zaltatro.TBOS.ui.Integration.TBOSControllerSelectionActivity;
import com.zaltatro.presenter.ControllerSetupPresenter.SetupStep;
import com.zaltatro.standin.StandIns;
import com.zaltatro.standin.WifiModulePeripheral;
import com.zaltatro.ui.provisioning.SelectAccessoryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.List;

/**
 * Adding a controller over Bluetooth: its Wi-Fi module (stand-in peripheral in front of the
 * ESP-TM2 stand-in) is provisioned from the home screen's "+", through the picker and the
 * accessory screen's Bluetooth module, the module's scan list and its Wi-Fi join. Each job is its
 * own test class (the app keeps its connection in static singletons).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BleSetupSteps {

    /**
     * All three are rebuilt for every test in setUp.
     */
    StandIns hosts;
    WifiModulePeripheral module;
    ControllerSetupActivity setup;

    @Before
    public void setUp() throws Exception {
        // The model comes from model(), which subclasses override to run the same flow against
        // another controller type.
        hosts = startWhenFree(model(), null);
        Application app = RuntimeEnvironment.getApplication();
        // Location and Bluetooth permissions are granted up front so no permission request
        // interrupts the scan or the connection.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // Set before the home screen is built below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("eulaAccepted", true).apply();
        // the phone is on the home network, whose key the module is given below
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // COMPLETED marks the phone as associated with HomeNetwork, not just configured for it.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNetwork");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        // and no network up yet (so the Wi-Fi step leaves the key to the module)
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Only the password typed for HomeNetwork is compared with this key: "garden-hose" joins,
        // any other value fails.
        module = new WifiModulePeripheral(hosts.controller).attach();
        module.networkKeys.put("HomeNetwork", "garden-hose");

        // home screen "+" -> the controller picker -> ESP-TM2 -> the accessory screen -> the Bluetooth module
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity home = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idle();
        home.findViewById(R.id.addControllerButton).performClick();
        TBOSControllerSelectionActivity picker = Robolectric.buildActivity(TBOSControllerSelectionActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        RecyclerView types = picker.findViewById(R.id.cardSelectionList);
        // The picker list is measured and laid out by hand. Without a layout,
        // findViewHolderForAdapterPosition returns null.
        types.measure(0, 0);
        types.layout(0, 0, 1080, 4000);
        // Adapter position 1 is taken to be ESP-TM2, so reordering the picker list breaks every
        // subclass.
        types.findViewHolderForAdapterPosition(1).itemView.performClick();     // ESP-TM2
        SelectAccessoryActivity accessory = Robolectric.buildActivity(SelectAccessoryActivity.class,
                shadowOf(picker).getNextStartedActivity()).setup().get();
        accessory.findViewById(R.id.Lnk2Card).performClick();
        // ControllerSetupActivity is built from the intent the accessory screen started, keeping
        // its extras.
        setup = Robolectric.buildActivity(ControllerSetupActivity.class, shadowOf(accessory).getNextStartedActivity()).setup().get();
        assertEquals(SetupStep.Intro2, setup.getSetupStep());
    }

    /** the controller behind the module (a ControllerType name) */
    String model() {
        return "ESP_TM2";
    }

    @After
    public void tearDown() {
        // Released after every test, because the app keeps its connection in static singletons
        // that would otherwise carry into the next test.
        disconnect(hosts);
    }

    void next() {
        // The save button advances every setup step.
        setup.findViewById(R.id.saveButton).performClick();
    }

    void type(int id, String text) {
        ((EditText) setup.findViewById(id)).setText(text);
    }

    /** the module is found by the discovery and picked */
    void pickModule() {
        module.advertise();
        // Lets the discovery result reach the row list before it is read.
        idle();
        ViewGroup rows = setup.findViewById(R.id.bleRowsLayout);
        // Row 0 must be this module; any other device listed first fails here.
        assertEquals(module.name(), ((TextView) rows.getChildAt(0).findViewById(R.id.bleLabel)).getText().toString());
        rows.getChildAt(0).performClick();
    }

    /** the app reads the module; name, zip, password, then Wi-Fi: yes */
    void reachWifiStep(String name) {
        pickModule();
        await(() -> setup.getSetupStep() == SetupStep.Name);
        type(R.id.nameText, name);
        next();
        await(() -> setup.getSetupStep() == SetupStep.Zip);
        type(R.id.zipcodeText, "92101");
        next();
        await(() -> setup.getSetupStep() == SetupStep.Password);
        type(R.id.passwordText, "1234");
        type(R.id.repasswordText, "1234");
        next();
        await(() -> setup.getSetupStep() == SetupStep.WifiYesNo);
        // The yes button is found by its text inside the step's fragment, since it is looked up
        // without an id.
        findButton(setup.findViewById(R.id.fragmentLayout), setup.getString(R.string.yes)).performClick();
        await(() -> setup.getSetupStep() == SetupStep.Wifi);
        // the step opens with its help: OK
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
    }

    /** the network of that name in the Wi-Fi step's list (the module's scan) */
    void pickNetwork(String ssid) {
        ViewGroup networks = setup.findViewById(R.id.wifiRowsLayout);
        for (int i = 0; i < networks.getChildCount(); i++) {
            View row = networks.getChildAt(i);
            List<String> texts = new java.util.ArrayList<>();
            // A row matches when any text in it equals the SSID exactly.
            ControllerSetupSteps.collectTexts(row, texts);
            if (texts.contains(ssid)) {
                row.performClick();
                return;
            }
        }
        // Fails the test when the module's scan list holds no such network.
        throw new AssertionError("no network " + ssid);
    }
}
