package com.zaltatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.zaltatro.TBOS.ui.Solem.BleSolemActivityManager;
import com.zaltatro.rainbirdlib.Solem.ble.BleManager;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.rpc.RPCCall;
import com.zaltatro.rainbirdlib.rpc.RPCRequestManager;
import com.zaltatro.rainbirdlib.rpc.RPCResponse;
import com.zaltatro.rainbirdlib.rpc.UpdateFromRPC;
import com.zaltatro.rainbirdlib.sipCommands.SIPCommandKeys;
import com.zaltatro.standin.StandIns;
import com.zaltatro.ui.AppSettingsActivity;
import com.zaltatro.ui.ControllerSettingsActivity;
import com.zaltatro.ui.ControllerSettingsAdapter;
import com.zaltatro.ui.MainActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Commands the tests send to the stand-in controller through the app's own RPCRequestManager, the
 * phone's Wi-Fi as the app reads it, the controller stored as setup stores it, and the steps a
 * person takes from the home list to the screens the tests drive.
 */
public final class ControllerCalls {

    /**
     * Static helpers only.
     */
    private ControllerCalls() {
    }

    /**
     * Blocks until the first reply and returns only that one. A communication failure throws from
     * the callback instead.
     */
    public static RPCResponse sip(SIPCommandKeys key, int argument) {
        List<RPCResponse> replies = new ArrayList<>();
        RPCRequestManager.getInstance().createCommandRequest(key, argument, callback(replies));
        await(() -> !replies.isEmpty());
        return replies.get(0);
    }

    public static RPCResponse custom(String hex) {
        List<RPCResponse> replies = new ArrayList<>();
        RPCRequestManager.getInstance().createCustomCommandRequest(hex, callback(replies));
        await(() -> !replies.isEmpty());
        return replies.get(0);
    }

    /**
     * A failure reported on the main looper throws out of await's idle(), so the test fails at
     * once rather than after the 60 s timeout.
     */
    public static UpdateFromRPC callback(List<RPCResponse> replies) {
        return new UpdateFromRPC() {
            @Override public void didUpdateDataFromRPC(RPCCall call, RPCResponse response) { replies.add(response); }
            @Override public void communicationFailure(RPCCall call, JSONObject params, String message) { throw new AssertionError(call + ": " + message); }
        };
    }

    /** runs the main looper until the condition holds, 60 s at most */
    public static void await(BooleanSupplier condition) {
        // The condition is checked before the looper runs, so one that already holds returns
        // without idling. Each pass idles the main looper and then sleeps 10 ms, which gives the
        // networking threads time to reply.
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            // An interrupt becomes a test failure.
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** the phone joined to the Wi-Fi network of this name, the active network being Wi-Fi */
    public static void phoneOnWifi(String ssid) {
        // Both the Wi-Fi SSID and a Wi-Fi transport on the active network are set, so either way
        // of reading Wi-Fi sees the phone on it.
        Context context = ZaltaTroApplication.getContext();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** the phone with Bluetooth LE, the app granted the Bluetooth and location permissions */
    public static void phoneWithBluetooth() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // With this feature on, hasSystemFeature(FEATURE_BLUETOOTH_LE) checks pass.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    /** after a Bluetooth test: the app's TBOS session and connection ended, its scan results gone */
    public static void endBluetooth() {
        // The session is ended before the connection, and the scan results are cleared. These
        // singletons outlive a test, so the next test would otherwise see this test's devices.
        BleSolemActivityManager.deinitialize();
        BleManager.getInstance().endConnection();
        BleManager.getInstance().getNearbyDevices().clear();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** StandIns.start(model, password), pointed at; their ports are fixed: waits while another run on this machine holds them */
    public static StandIns startWhenFree(String model, String password) throws Exception {
        // The deadline is 300 000 ms, about 150 tries at 2 s each. Only BindException is retried;
        // any other failure to start propagates at once.
        long deadline = System.currentTimeMillis() + 300_000;
        while (true) {
            try {
                return StandIns.start(model, password).pointAppHere();
            } catch (java.net.BindException busy) {
                assertTrue("stand-in ports stay busy", System.currentTimeMillis() < deadline);
                Thread.sleep(2000);
            }
        }
    }

    /** after a test: the app's session closed, the stand-ins stopped */
    public static void disconnect(StandIns hosts) {
        // hosts may be null when a test failed before starting them. The app's client is closed
        // either way.
        RPCRequestManager.getInstance().disconnectClient();
        if (hosts != null) hosts.stop();
    }

    /** the database outlives a test (one open helper per process): an empty controller list */
    public static void emptyDatabase() {
        for (RBController stored : ControllerManager.getInstance().getAllControllers()) ControllerManager.getInstance().deleteController(stored);
    }

    /**
     * The stand-in controller as setup stores it, the only one in the list: named "Garden", its MAC,
     * serial and password (when it has one), the zip code in the US (null: none); the phone on the
     * home Wi-Fi and the EULA accepted.
     */
    public static RBController storeController(StandIns hosts, ControllerType type, String zipCode) {
        // The list is emptied first, so the controller stored here is card 0.
        emptyDatabase();
        Context context = ZaltaTroApplication.getContext();
        phoneOnWifi("HomeNetwork");
        RBController controller = ControllerManager.getInstance().createRBController(type);
        controller.setName("Garden");
        controller.getControllerInfo().getNetworkInfo().setMacAddress(hosts.controller.mac);
        if (hosts.controller.password != null) controller.getControllerInfo().setPassword(hosts.controller.password);
        // The zip code and country "US" are set together. A null zip leaves both unset.
        if (zipCode != null) {
            controller.getControllerInfo().setZipCode(zipCode);
            controller.getControllerInfo().setCountryCode("US");
        }
        controller.setSerialNumber(hosts.controller.sip.serial);
        controller.setIncompleteRecord(false);
        ControllerManager.getInstance().updateController(controller);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("eulaAccepted", true).apply();
        return controller;
    }

    /** the launcher (MainActivity) as the system starts it; from here on a screen the manifest lacks does not start */
    public static ActivityController<MainActivity> launchHome() {
        Context context = ZaltaTroApplication.getContext();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The screen is built as MainActivity whatever class the launch intent names.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, launch).setup();
        idle();
        return home;
    }

    /** the home screen's left toolbar button and the App settings screen it opens */
    public static AppSettingsActivity appSettings(MainActivity home) {
        click(home.findViewById(R.id.toolbarLeftButton));
        return next(home, AppSettingsActivity.class);
    }

    /** measures the view and lays it out on a 1080 x 4000 screen */
    public static void layOut(View view) {
        // EXACTLY specs force this size. A RecyclerView binds holders only for positions that fit
        // in 4000 px, so for a position below that findViewHolderForAdapterPosition returns null.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
    }

    /** the card at the position of the home list, laid out */
    public static View card(MainActivity home, int position) {
        RecyclerView list = home.findViewById(R.id.cardList);
        layOut(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** a tap on the first card of the home list; what earlier screens started is dropped first */
    public static void tapCard(MainActivity home) {
        // Each call removes one started intent. The empty loop drains them all, so started() later
        // sees the intent from this tap and not an older one.
        while (shadowOf(home).getNextStartedActivity() != null) { }
        card(home, 0).performClick();
    }

    /** the launcher, a tap on the controller's card, and the screen the tap opens (of this class) once loaded */
    public static <T extends Activity> T fromHome(Class<T> screen) {
        MainActivity home = launchHome().get();
        tapCard(home);
        return next(home, screen);
    }

    /** the intent of the activity `from` starts next, once it is started; of the expected class unless that is Activity */
    public static Intent started(Activity from, Class<? extends Activity> expected) {
        // A one-element array, because the lambda can only capture effectively final locals.
        Intent[] started = {null};
        // Each poll removes the oldest started intent, so the intent returned is the first one
        // started since the queue was last drained.
        await(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        // The class is compared by name. Passing Activity.class skips the check.
        if (expected != Activity.class) assertEquals(expected.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    /** the activity the intent names, created as the system would */
    public static <T extends Activity> ActivityController<? extends T> create(Intent intent, Class<T> kind) {
        Class<? extends T> type;
        try {
            // asSubclass throws ClassCastException when the named class is not of the kind.
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(kind);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // The intent is passed so the screen reads the extras the previous screen put in it.
        ActivityController<? extends T> screen = Robolectric.buildActivity(type, intent).setup();
        idle();
        return screen;
    }

    /** the activity `from` starts next (of the expected class unless that is Activity), created as the system would */
    public static <T extends Activity> ActivityController<? extends T> startedNext(Activity from, Class<T> expected) {
        return create(started(from, expected), expected);
    }

    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        return startedNext(from, expected).get();
    }

    public static Activity next(Activity from) {
        return next(from, Activity.class);
    }

    /** the dashboard's settings button, the password dialog (not on the controller's hotspot), and the settings screen once it has read the controller's clock */
    public static ControllerSettingsActivity openSettings(Activity dashboard, StandIns hosts, RBController controller, String password) throws Exception {
        // The button can be missing or disabled until the dashboard has loaded, so both are
        // awaited before the tap.
        await(() -> dashboard.findViewById(R.id.settingsButton) != null && dashboard.findViewById(R.id.settingsButton).isEnabled());
        dashboard.findViewById(R.id.settingsButton).performClick();
        if (!RPCRequestManager.getInstance().isControllerOnAP()) {   // on the controller's hotspot no password is asked
            // Only a showing dialog with a visible EditText counts. An earlier dialog that is
            // still the latest does not.
            await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                    && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class) != null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            find(dialog.getWindow().getDecorView(), EditText.class).setText(password);
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        ControllerSettingsActivity settings = next(dashboard, ControllerSettingsActivity.class);
        await(() -> settings.findViewById(R.id.configSettings) != null
                && ((ExpandableListView) settings.findViewById(R.id.configSettings)).getExpandableListAdapter() != null);
        // the screen first reads the controller's clock (time, then date, then its flow monitor) into its rows
        await(() -> ControllerManager.getInstance().getController(controller.getId()).getControllerInfo().getTime()
                == hosts.controller.sip.now().getHour() * 60 + hosts.controller.sip.now().getMinute());
        // The clock wait above compares minutes since midnight, for example 14:05 gives 14 * 60 +
        // 5 = 845. These 20 passes of idle and 50 ms sleep, about 1 s, let the date and flow
        // monitor reads that follow land.
        for (int i = 0; i < 20; i++) { idle(); Thread.sleep(50); }
        return settings;
    }

    /** on the settings screen, expands the group titled groupName and returns the row titled fieldName */
    public static View row(ControllerSettingsActivity settings, int groupName, int fieldName) {
        ExpandableListView list = settings.findViewById(R.id.configSettings);
        ControllerSettingsAdapter adapter = (ControllerSettingsAdapter) list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            // Groups are matched by their title string, not by position.
            if (!settings.getString(groupName).equals(adapter.getGroup(g))) continue;
            // A click toggles a group, so it is sent only when the group is collapsed.
            if (!list.isGroupExpanded(g)) list.performItemClick(adapter.getGroupView(g, false, null, list), list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), g);
            idle();
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                // The row is built fresh from the adapter with no convert view. The view returned
                // is not one attached to the list.
                View child = adapter.getChildView(g, c, false, null, list);
                if (texts(child).contains(settings.getString(fieldName))) return child;
            }
        }
        // This is reached when no group has the title, or when no child of such a group shows the
        // field's text.
        throw new AssertionError("no row " + settings.getString(fieldName));
    }

    /** on the settings screen, taps the group titled groupName */
    public static void clickGroup(ControllerSettingsActivity settings, int groupName) {
        ExpandableListView list = settings.findViewById(R.id.configSettings);
        ControllerSettingsAdapter adapter = (ControllerSettingsAdapter) list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            if (settings.getString(groupName).equals(adapter.getGroup(g))) {
                // A group that is already expanded collapses.
                list.performItemClick(adapter.getGroupView(g, false, null, list), list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), g);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no group " + settings.getString(groupName));
    }

    /** taps the view and runs what the tap posted */
    public static void click(View view) {
        // performClick() returns false when the view has no click listener, which fails the test.
        assertTrue(view.performClick());
        idle();
    }

    /** the texts of the visible text views at and below the view */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // TextView subclasses such as Button and EditText count, and empty texts are kept. Only a
        // text view's own visibility is checked: children of an invisible group are still
        // collected.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /** the first text view at or below the view that shows the text (visible or not), or null */
    public static View find(View view, String text) {
        // contentEquals compares characters, so styled text matches too. The search is depth-first
        // in child order.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** the first visible view of the kind at or below the view, or null */
    public static <T extends View> T find(View view, Class<T> kind) {
        // An invisible view of the kind is skipped, but its children are still searched.
        if (kind.isInstance(view) && view.getVisibility() == View.VISIBLE) return kind.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), kind);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** the first text view of the kind at or below the view that shows the text (visible or not), or null */
    public static <T extends TextView> T find(View view, Class<T> kind, String text) {
        if (kind.isInstance(view) && text.equals(((TextView) view).getText().toString())) return kind.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), kind, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** the alert dialog shown last */
    public static AlertDialog latestAlert() {
        // Dialogs are kept in the order shown. The last AlertDialog wins even if it was dismissed,
        // and the assertion fails when none was shown.
        AlertDialog latest = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog) latest = (AlertDialog) dialog;
        }
        assertNotNull(latest);
        return latest;
    }

    /** the drag handler the home screen attaches to its list (what a long-press drag drives) */
    public static ItemTouchHelper.Callback dragCallback(MainActivity home) throws Exception {
        // These are private fields read by name: MainActivity's cardDragHelper and
        // ItemTouchHelper's mCallback. Renaming either one makes getDeclaredField throw
        // NoSuchFieldException.
        Field helperField = MainActivity.class.getDeclaredField("cardDragHelper");
        helperField.setAccessible(true);
        Field callbackField = ItemTouchHelper.class.getDeclaredField("mCallback");
        callbackField.setAccessible(true);
        return (ItemTouchHelper.Callback) callbackField.get(helperField.get(home));
    }
}
