package com.zaltatro.ui;

import static com.zaltatro.ControllerCalls.phoneOnWifi;
import static com.zaltatro.ControllerCalls.await;
import static com.zaltatro.ControllerCalls.callback;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.zaltatro.R;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.presenter.LoadEditControllerClass;
import com.zaltatro.rainbirdlib.rpc.RPCResponse;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBWeatherData;
import com.zaltatro.rainbirdlib.rpc.RPCRequestManager;
import com.zaltatro.standin.StandIns;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Jobs that reach a controller's dashboard from the home screen, against the stand-in controller
 * and cloud: the temperature unit chosen in the app settings, and a Remote Config promo for the
 * controller's model.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndPromoJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private StandIns hosts;
    private RBController controller;

    /** the stand-in controller, stored as setup leaves it, with the EULA accepted */
    private void store(String model) throws Exception {
        hosts = StandIns.start(model, "secret").pointAppHere();
        phoneOnHomeWifi();
        // the database outlives a test (one open helper per process)
        for (RBController stored : ControllerManager.getInstance().getAllControllers()) {
            ControllerManager.getInstance().deleteController(stored);
        }
        controller = ControllerManager.getInstance().createRBController(ControllerType.valueOf(model));
        controller.setName("Garden");
        controller.getControllerInfo().getNetworkInfo().setMacAddress(hosts.controller.mac);
        controller.getControllerInfo().setPassword("secret");
        controller.getControllerInfo().setZipCode("92118");
        controller.getControllerInfo().setCountryCode("US");
        controller.setSerialNumber(hosts.controller.sip.serial);
        controller.setIncompleteRecord(false);
        ControllerManager.getInstance().updateController(controller);
        prefs.edit().putBoolean("eulaAccepted", true).apply();
    }

    @After
    public void tearDown() {
        RPCRequestManager.getInstance().disconnectClient();
        if (hosts != null) hosts.stop();
    }

    @Test
    public void celsiusChosenInTheSettingsShowsTheForecastInCelsius() throws Exception {
        store("ESP_TM2");
        ActivityController<MainActivity> home = start();
        click(home.get().findViewById(R.id.toolbarLeftButton));
        AppSettingsActivity settings = next(home.get(), AppSettingsActivity.class);
        click(settings.findViewById(R.id.celsiusRadio));
        click(settings.findViewById(R.id.cancelButton));
        home.pause().resume();

        RecyclerView cards = openDashboard(home.get()).findViewById(R.id.stationCards);
        await(() -> ControllerManager.getInstance().getController(controller.getId()).weatherData != null);
        List<String> celsius = new ArrayList<>();
        for (RBWeatherData day : ControllerManager.getInstance().getController(controller.getId()).weatherData) {
            celsius.add(String.format("%.0f\u00B0 %.0f\u00B0", day.getHigh(), day.getLow()));
        }
        await(() -> texts(cards).stream().anyMatch(t -> t.matches("-?\\d+\u00B0 -?\\d+\u00B0")));

        for (String shown : texts(cards)) {
            if (shown.matches("-?\\d+\u00B0 -?\\d+\u00B0")) assertTrue(shown, celsius.contains(shown));
        }
    }

    @Test
    public void aRemoteConfigPromoForTheControllersModelShowsOnceOnTheHomeScreen() throws Exception {
        store("ESP_TM2");
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Map.of(ZaltaTro.RB1_REMOTE_CONFIG_PROMOS,
                "[{\"id\":\"tm2spring\",\"title\":\"Spring offer\",\"message\":\"New module\",\"link\":\"https://example.com/offer\",\"allowedOnModels\":[\"ESP_TM2\"]},"
                        + "{\"id\":\"other\",\"title\":\"Other offer\",\"link\":\"https://example.com/other\",\"allowedOnModels\":[\"ESP_ME3\"]}]"));
        ActivityController<MainActivity> home = start();
        assertNull(promo("Spring offer"));

        ControllerDetailActivityNewer dashboard = openDashboard(home.get());
        click(dashboard.findViewById(R.id.cancelButton));
        home.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog promo = promo("Spring offer");
        assertNotNull(promo);
        assertNull(promo("Other offer"));
        promo.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        home.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(promo("Spring offer"));
    }

    // ---------------------------------------------------------------------------------------

    private ActivityController<MainActivity> start() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** the controller's card on the home list, tapped: it connects, then opens the dashboard */
    private ControllerDetailActivityNewer openDashboard(MainActivity home) throws Exception {
        RecyclerView list = home.binding.cardList;
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent[] opened = {null};
        await(() -> (opened[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(ControllerDetailActivityNewer.class.getName(), opened[0].getComponent().getClassName());
        loadNetworkStatus();
        ControllerDetailActivityNewer dashboard = Robolectric.buildActivity(ControllerDetailActivityNewer.class, opened[0]).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return dashboard;
    }

    /** what the dashboard finds loaded when a card opens it (as ControllerDashboardTest loads it): the stick's network status */
    private static void loadNetworkStatus() throws Exception {
        List<RPCResponse> replies = new ArrayList<>();
        RPCRequestManager.getInstance().getNetworkStatus(callback(replies));
        await(() -> !replies.isEmpty());
        LoadEditControllerClass.internetConnected = new JSONObject(replies.get(0).getResult()).getBoolean("internetUp");
    }

    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent[] opened = {null};
        await(() -> (opened[0] = shadowOf(from).getNextStartedActivity()) != null);
        Intent intent = opened[0];
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T started = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    /** the promo dialog with this title that is showing, or null */
    private static AlertDialog promo(String title) {
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView shown = dialog instanceof AlertDialog ? dialog.findViewById(androidx.appcompat.R.id.alertTitle) : null;
            if (dialog.isShowing() && shown != null && title.contentEquals(shown.getText())) return (AlertDialog) dialog;
        }
        return null;
    }

    private static void click(View view) {
        assertNotNull(view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    private void phoneOnHomeWifi() {
        phoneOnWifi("HomeNetwork");
    }
}
