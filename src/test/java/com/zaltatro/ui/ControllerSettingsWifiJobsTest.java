/*
 * Robolectric tests that drive the controller settings screen along the user's path and check the
 * result on the controller object in hosts. Each test first calls openSettings. It starts hosts,
 * stores a matching controller record, sets the phone's current Wi-Fi network, opens the dashboard
 * from the home list and then opens settings with the password. The tests then change views and
 * press save. They poll with await until hosts.controller or the app's stored record shows the
 * change. The phone SSID passed to openSettings decides the case: a name built on the "ZALTATRO"
 * prefix reaches the Wi-Fi change screen, and "HomeNetwork" does not.
 */
package com.zaltatro.ui;

import static com.zaltatro.ControllerCalls.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zaltatro.ControllerCalls;
import com.zaltatro.R;
import com.zaltatro.common.InputValidator;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.standin.StandIns;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The settings screen's network groups and simulstations, reached as a person does: the home list,
 * the controller's card, the dashboard's settings button and its password dialog, against the
 * stand-in controller and cloud.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerSettingsWifiJobsTest {

    /**
     * Assigned by openSettings at the start of every test; tearDown disconnects it afterwards.
     */
    private StandIns hosts;
    /**
     * The app's stored record for the controller; its id is used to read the record back from
     * ControllerManager after a save.
     */
    private RBController controller;
    /**
     * Kept so that a result from the settings screen can be handed back to the dashboard that
     * opened it.
     */
    private Activity dashboard;

    @After
    public void tearDown() {
        // Runs after each test and disconnects the hosts that openSettings started.
        disconnect(hosts);
    }

    @Test
    public void showsTheControllersNetworkInfo() throws Exception {
        ControllerSettingsActivity settings = openSettings("ST8X_WF2", ControllerType.ST8X_WF2, "HomeNetwork");
        // The settings rows fill in asynchronously, so the first value is awaited. Once it shows,
        // the gateway row can be checked straight away.
        await(() -> texts(row(settings, R.string.networkInfo, R.string.subnetMask)).contains("255.0.0.0"));
        assertTrue(texts(row(settings, R.string.networkInfo, R.string.defaultGateway)).contains("127.0.0.1"));
    }

    @Test
    public void turnsSimulstationsOn() throws Exception {
        ControllerSettingsActivity settings = openSettings("ESP_2WIRE", ControllerType.ESP_2WIRE, "HomeNetwork");
        ((ToggleButton) row(settings, R.string.simulstations, R.string.global).findViewById(R.id.notificationToggle)).setChecked(true);
        // Runs the work the toggle change posted on the main looper before save reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
        settings.findViewById(R.id.saveButton).performClick();

        // Success is checked on the controller side: the save has landed only when this value
        // appears in the sip store of hosts.controller.
        await(() -> hosts.controller.sip.cdtGet(0x1C, 0, 0, 0) == 2);
    }

    @Test
    public void movesTheControllerToAnotherWifiNetworkFromItsScanList() throws Exception {
        // the phone is on the controller's own hotspot, where the Wi-Fi can be changed
        ControllerSettingsActivity settings = openSettings("ST8X_WF2", ControllerType.ST8X_WF2, "ZALTATRO" + "02AB12CD34EF".substring(6));
        // The phone SSID given to openSettings has the hotspot form, so this button opens the
        // Wi-Fi screen instead of refusing.
        row(settings, R.string.networkSettings, R.string.changeWifi).findViewById(R.id.button).performClick();
        ControllerSettingsWifiActivity wifi = (ControllerSettingsWifiActivity) next(settings);
        // The network list fragment is added after the activity starts, so it is awaited by the
        // tag it is registered under, its class's simple name.
        await(() -> wifi.getSupportFragmentManager().findFragmentByTag(SetupWifiFragment.class.getSimpleName()) != null);
        SetupWifiFragment networks = (SetupWifiFragment) wifi.getSupportFragmentManager().findFragmentByTag(SetupWifiFragment.class.getSimpleName());
        ((View) find(networks.binding.wifiRowsLayout, TextView.class, "Neighbour").getParent()).performClick();
        // The password is set on the fragment's binding directly, after a row has been picked from
        // the scan list.
        networks.binding.passwordText.setText("neighbour-key");
        wifi.findViewById(R.id.saveButton).performClick();

        // Both the SSID and the key must reach hosts.controller; awaiting only one could pass
        // before the other is written.
        await(() -> "Neighbour".equals(hosts.controller.wifiSsid) && "neighbour-key".equals(hosts.controller.wifiPassword));
        assertTrue(wifi.isFinishing());
        // The app's own stored record must also carry the new SSID, read back by id through
        // ControllerManager.
        assertEquals("Neighbour", ControllerManager.getInstance().getController(controller.getId()).getControllerInfo().getAccessPointConfig().getWifiSsid());
    }

    /** a controller not in permanent hotspot mode keeps its hotspot timeout when its Wi-Fi is moved */
    @Test
    public void movingTheWifiKeepsTheControllersHotspotTimeout() throws Exception {
        ControllerSettingsActivity settings = openSettings("ST8X_WF2", ControllerType.ST8X_WF2, "ZALTATRO" + "02AB12CD34EF".substring(6));
        row(settings, R.string.networkSettings, R.string.changeWifi).findViewById(R.id.button).performClick();
        ControllerSettingsWifiActivity wifi = (ControllerSettingsWifiActivity) next(settings);
        await(() -> wifi.getSupportFragmentManager().findFragmentByTag(SetupWifiFragment.class.getSimpleName()) != null);
        SetupWifiFragment networks = (SetupWifiFragment) wifi.getSupportFragmentManager().findFragmentByTag(SetupWifiFragment.class.getSimpleName());
        ((View) find(networks.binding.wifiRowsLayout, TextView.class, "Neighbour").getParent()).performClick();
        networks.binding.passwordText.setText("neighbour-key");
        wifi.findViewById(R.id.saveButton).performClick();

        // Only the SSID is awaited; the timeout is read once it has arrived, so it reflects the
        // same save.
        await(() -> "Neighbour".equals(hosts.controller.wifiSsid));
        assertEquals(20, hosts.controller.apTimeoutNoLan);
    }

    /** when the phone has left the hotspot, a network weaker than -70 dBm is asked about first */
    @Test
    public void aWeakNetworkIsConfirmedOffTheHotspot() throws Exception {
        ControllerSettingsActivity settings = openSettings("ST8X_WF2", ControllerType.ST8X_WF2, "ZALTATRO" + "02AB12CD34EF".substring(6));
        row(settings, R.string.networkSettings, R.string.changeWifi).findViewById(R.id.button).performClick();
        ControllerSettingsWifiActivity wifi = (ControllerSettingsWifiActivity) next(settings);
        await(() -> wifi.getSupportFragmentManager().findFragmentByTag(SetupWifiFragment.class.getSimpleName()) != null);
        SetupWifiFragment networks = (SetupWifiFragment) wifi.getSupportFragmentManager().findFragmentByTag(SetupWifiFragment.class.getSimpleName());
        ((View) find(networks.binding.wifiRowsLayout, TextView.class, "Neighbour").getParent()).performClick();   // -71 dBm
        networks.binding.passwordText.setText("neighbour-key");
        // The phone moves to the home network after the row is chosen but before save, so the save
        // runs while the phone is off the hotspot.
        phoneJoins("HomeNetwork");
        wifi.findViewById(R.id.saveButton).performClick();
        // Lets the confirmation dialog be created and shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // A dialog without a message view compares as null, so the test fails on the assertion
        // rather than on a NullPointerException.
        assertEquals(wifi.getString(R.string.weakStickWifiSignalMessage), message == null ? null : message.getText().toString());
    }

    /** off the controller's hotspot the Wi-Fi cannot be changed: the app says so and opens nothing */
    @Test
    public void changingTheWifiOffTheHotspotIsRefused() throws Exception {
        // With "HomeNetwork" as the phone's network, the change-Wi-Fi button meets the off-hotspot
        // case.
        ControllerSettingsActivity settings = openSettings("ST8X_WF2", ControllerType.ST8X_WF2, "HomeNetwork");
        row(settings, R.string.networkSettings, R.string.changeWifi).findViewById(R.id.button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The refusal is checked in three places: the mustBeAP error text recorded in
        // InputValidator.errors, no activity started, and the controller's SSID left as it was.
        assertTrue(InputValidator.errors.contains(settings.getString(R.string.mustBeAP)));
        assertEquals(null, shadowOf(settings).getNextStartedActivity());
        assertEquals("HomeNetwork", hosts.controller.wifiSsid);
    }

    /** back on the dashboard after a password change, the open session speaks with the new key */
    @Test
    public void afterAPasswordChangeTheDashboardKeepsTalkingToTheController() throws Exception {
        ControllerSettingsActivity settings = openSettings("ST8X_WF2", ControllerType.ST8X_WF2, "HomeNetwork");
        // The password row's EditText is located by type inside that row and not by id.
        find(row(settings, R.string.controllerInfo, R.string.controllerPassword), EditText.class).setText("garden42");
        settings.findViewById(R.id.saveButton).performClick();
        // The new password must reach the controller and the settings screen must close before its
        // result is read.
        await(() -> "garden42".equals(hosts.controller.password) && settings.isFinishing());
        // Robolectric does not pass a finished activity's result back to the one that started it.
        // The code and data are delivered by hand, with the intent settings was started with as
        // the request.
        shadowOf(dashboard).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        // The check is made on the reply data of a raw command sent through the dashboard after it
        // has taken in the result.
        assertEquals("8200080209", new org.json.JSONObject(custom("02").getResult()).getString("data"));
    }

    // ---------------------------------------------------------------------------------------

    /** home list -> card -> dashboard -> settings button -> password dialog -> settings screen */
    private ControllerSettingsActivity openSettings(String model, ControllerType type, String phoneSsid) throws Exception {
        // The password "secret" given here must be the same one passed to
        // ControllerCalls.openSettings below.
        hosts = StandIns.start(model, "secret").pointAppHere();
        // Zip code and country are set on the controller before the record is stored with the same
        // zip, "92123".
        hosts.controller.zipCode = "92123";
        hosts.controller.country = "US";
        controller = storeController(hosts, type, "92123");
        // Copies the stick version the controller reports into the stored record, and
        // updateController saves it, so both sides carry the same version.
        controller.getControllerInfo().getNetworkInfo().setStickVersion(hosts.controller.stickVersion);
        ControllerManager.getInstance().updateController(controller);
        // The phone's network is set before the dashboard opens, so every screen from here on sees
        // the same SSID.
        phoneJoins(phoneSsid);
        dashboard = fromHome(Activity.class);
        return ControllerCalls.openSettings(dashboard, hosts, controller, "secret");
    }

    /** the phone is joined to the network named ssid */
    private static void phoneJoins(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        // A COMPLETED supplicant state makes the connection read as established, not just
        // associated.
        shadowOf(info).setSupplicantState(android.net.wifi.SupplicantState.COMPLETED);
        // The info is set on the application context's WifiManager, the one app code gets from
        // getSystemService.
        shadowOf((WifiManager) ZaltaTroApplication.getContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }
}
