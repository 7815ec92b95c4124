package com.zaltatro.ui;

import static com.zaltatro.ControllerCalls.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import com.zaltatro.R;
import com.zaltatro.common.InputValidator;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.rpc.RPCRequestManager;
import com.zaltatro.rainbirdlib.rpc.RPCResponse;
import com.zaltatro.rainbirdlib.sipCommands.SIPCommandKeys;
import com.zaltatro.standin.StandIns;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings screen's network groups and simulstations, reached as a person does: the home list,
 * the controller's card, the dashboard's settings button and its password dialog, against the
 * stand-in controller and cloud.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerSettingsWifiJobsTest {

    private StandIns hosts;
    private RBController controller;
    private Activity dashboard;

    @After
    public void tearDown() {
        RPCRequestManager.getInstance().disconnectClient();
        if (hosts != null) hosts.stop();
    }

    @Test
    public void showsTheControllersNetworkInfo() throws Exception {
        ControllerSettingsActivity settings = openSettings("ST8X_WF2", ControllerType.ST8X_WF2, "HomeNetwork");
        await(() -> texts(row(settings, R.string.networkInfo, R.string.subnetMask)).contains("255.0.0.0"));
        assertTrue(texts(row(settings, R.string.networkInfo, R.string.defaultGateway)).contains("127.0.0.1"));
    }

    @Test
    public void turnsSimulstationsOn() throws Exception {
        ControllerSettingsActivity settings = openSettings("ESP_2WIRE", ControllerType.ESP_2WIRE, "HomeNetwork");
        ((ToggleButton) row(settings, R.string.simulstations, R.string.global).findViewById(R.id.notificationToggle)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        settings.findViewById(R.id.saveButton).performClick();

        await(() -> hosts.controller.sip.cdtGet(0x1C, 0, 0, 0) == 2);
    }

    @Test
    public void movesTheControllerToAnotherWifiNetworkFromItsScanList() throws Exception {
        // the phone is on the controller's own hotspot, where the Wi-Fi can be changed
        ControllerSettingsActivity settings = openSettings("ST8X_WF2", ControllerType.ST8X_WF2, "ZALTATRO" + "02AB12CD34EF".substring(6));
        row(settings, R.string.networkSettings, R.string.changeWifi).findViewById(R.id.button).performClick();
        ControllerSettingsWifiActivity wifi = (ControllerSettingsWifiActivity) next(settings);
        await(() -> wifi.getSupportFragmentManager().findFragmentByTag(SetupWifiFragment.class.getSimpleName()) != null);
        SetupWifiFragment networks = (SetupWifiFragment) wifi.getSupportFragmentManager().findFragmentByTag(SetupWifiFragment.class.getSimpleName());
        ((View) find(networks.binding.wifiRowsLayout, TextView.class, "Neighbour").getParent()).performClick();
        networks.binding.passwordText.setText("neighbour-key");
        wifi.findViewById(R.id.saveButton).performClick();

        await(() -> "Neighbour".equals(hosts.controller.wifiSsid) && "neighbour-key".equals(hosts.controller.wifiPassword));
        assertTrue(wifi.isFinishing());
        assertEquals("Neighbour", ControllerManager.getInstance().getController(controller.getId()).getControllerInfo().getAccessPointConfig().getWifiSsid());
    }

    /** off the controller's hotspot the Wi-Fi cannot be changed: the app says so and opens nothing */
    @Test
    public void changingTheWifiOffTheHotspotIsRefused() throws Exception {
        ControllerSettingsActivity settings = openSettings("ST8X_WF2", ControllerType.ST8X_WF2, "HomeNetwork");
        row(settings, R.string.networkSettings, R.string.changeWifi).findViewById(R.id.button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(InputValidator.errors.contains(settings.getString(R.string.mustBeAP)));
        assertEquals(null, shadowOf(settings).getNextStartedActivity());
        assertEquals("HomeNetwork", hosts.controller.wifiSsid);
    }

    /** back on the dashboard after a password change, the open session speaks with the new key */
    @Test
    public void afterAPasswordChangeTheDashboardKeepsTalkingToTheController() throws Exception {
        ControllerSettingsActivity settings = openSettings("ST8X_WF2", ControllerType.ST8X_WF2, "HomeNetwork");
        find(row(settings, R.string.controllerInfo, R.string.controllerPassword), EditText.class).setText("garden42");
        settings.findViewById(R.id.saveButton).performClick();
        await(() -> "garden42".equals(hosts.controller.password) && settings.isFinishing());
        shadowOf(dashboard).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("8200080209", new org.json.JSONObject(custom("02").getResult()).getString("data"));
    }

    // ---------------------------------------------------------------------------------------

    /** home list -> card -> dashboard -> settings button -> password dialog -> settings screen */
    private ControllerSettingsActivity openSettings(String model, ControllerType type, String phoneSsid) throws Exception {
        // the database outlives a test (one open helper per process): start from an empty list
        for (RBController stored : ControllerManager.getInstance().getAllControllers()) ControllerManager.getInstance().deleteController(stored);
        hosts = StandIns.start(model, "secret").pointAppHere();
        hosts.controller.zipCode = "92123";
        hosts.controller.country = "US";
        Context context = ZaltaTroApplication.getContext();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(phoneSsid);
        shadowOf(info).setSupplicantState(android.net.wifi.SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        controller = ControllerManager.getInstance().createRBController(type);
        controller.setName("Garden");
        controller.getControllerInfo().getNetworkInfo().setMacAddress(hosts.controller.mac);
        controller.getControllerInfo().getNetworkInfo().setStickVersion(hosts.controller.stickVersion);
        controller.getControllerInfo().setPassword("secret");
        controller.getControllerInfo().setZipCode("92123");
        controller.getControllerInfo().setCountryCode("US");
        controller.setSerialNumber(hosts.controller.sip.serial);
        controller.setIncompleteRecord(false);
        ControllerManager.getInstance().updateController(controller);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("eulaAccepted", true).apply();
        return fromHome("secret");
    }

    private ControllerSettingsActivity fromHome(String controllerPassword) throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        home.binding.cardList.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        home.binding.cardList.layout(0, 0, 1080, 4000);
        home.binding.cardList.findViewHolderForAdapterPosition(0).itemView.performClick();
        dashboard = next(home);

        await(() -> dashboard.findViewById(R.id.settingsButton) != null && dashboard.findViewById(R.id.settingsButton).isEnabled());
        dashboard.findViewById(R.id.settingsButton).performClick();
        if (!RPCRequestManager.getInstance().isControllerOnAP()) {   // on the controller's hotspot no password is asked
            await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                    && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class) != null);
            Dialog password = ShadowDialog.getLatestDialog();
            find(password.getWindow().getDecorView(), EditText.class).setText(controllerPassword);
            ((AlertDialog) password).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        ControllerSettingsActivity settings = (ControllerSettingsActivity) next(dashboard);
        await(() -> settings.findViewById(R.id.configSettings) != null
                && ((ExpandableListView) settings.findViewById(R.id.configSettings)).getExpandableListAdapter() != null);
        // the screen first reads the controller's clock (time, then date, then its flow monitor) into its rows
        await(() -> ControllerManager.getInstance().getController(controller.getId()).getControllerInfo().getTime()
                == hosts.controller.sip.now().getHour() * 60 + hosts.controller.sip.now().getMinute());
        for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
        return settings;
    }

    /** the activity the given one starts next, created as the system would */
    @SuppressWarnings("unchecked")
    private static Activity next(Activity from) throws Exception {
        Intent[] started = {null};
        await(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(started[0].getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, started[0]).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** expands the group titled groupName and returns the row titled fieldName */
    private static View row(ControllerSettingsActivity settings, int groupName, int fieldName) {
        ExpandableListView list = settings.findViewById(R.id.configSettings);
        ControllerSettingsAdapter adapter = (ControllerSettingsAdapter) list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            if (!settings.getString(groupName).equals(adapter.getGroup(g))) continue;
            if (!list.isGroupExpanded(g)) list.performItemClick(adapter.getGroupView(g, false, null, list), list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), g);
            shadowOf(Looper.getMainLooper()).idle();
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                View child = adapter.getChildView(g, c, false, null, list);
                if (texts(child).contains(settings.getString(fieldName))) return child;
            }
        }
        throw new AssertionError("no row " + settings.getString(fieldName));
    }

    private static <T extends View> T find(View view, Class<T> kind) {
        if (kind.isInstance(view) && view.getVisibility() == View.VISIBLE) return kind.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), kind);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static <T extends TextView> T find(View view, Class<T> kind, String text) {
        if (kind.isInstance(view) && text.equals(((TextView) view).getText().toString())) return kind.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), kind, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
