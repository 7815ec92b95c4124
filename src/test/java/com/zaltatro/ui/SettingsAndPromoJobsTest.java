package com.zaltatro.ui;

import static com.zaltatro.ControllerCalls.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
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
import org.robolectric.RobolectricTestRunner;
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

    /**
     * Set by store() at the start of each test and handed to disconnect after it.
     */
    private StandIns hosts;
    private RBController controller;

    /** the stand-in controller, stored as setup leaves it, with the EULA accepted */
    private void store(String model) throws Exception {
        hosts = StandIns.start(model, "secret").pointAppHere();
        controller = storeController(hosts, ControllerType.valueOf(model), "92118");
    }

    @After
    public void tearDown() {
        disconnect(hosts);
    }

    @Test
    public void celsiusChosenInTheSettingsShowsTheForecastInCelsius() throws Exception {
        store("ESP_TM2");
        ActivityController<MainActivity> home = launchHome();
        AppSettingsActivity settings = appSettings(home.get());
        click(settings.findViewById(R.id.celsiusRadio));
        click(settings.findViewById(R.id.cancelButton));
        // Pausing and resuming runs the home screen's lifecycle callbacks again after the settings
        // screen has closed.
        home.pause().resume();

        RecyclerView cards = openDashboard(home.get()).findViewById(R.id.stationCards);
        // The manager's copy of the controller gets weatherData once the forecast has loaded.
        // Until then the expected texts can't be built.
        await(() -> ControllerManager.getInstance().getController(controller.getId()).weatherData != null);
        List<String> celsius = new ArrayList<>();
        for (RBWeatherData day : ControllerManager.getInstance().getController(controller.getId()).weatherData) {
            // Each day's high and low rounded to whole degrees, in the form the cards show. A high
            // of 21.6 and a low of 9.2 give "22° 9°".
            celsius.add(String.format("%.0f\u00B0 %.0f\u00B0", day.getHigh(), day.getLow()));
        }
        // The pattern allows a minus sign, so forecasts below zero still match. Every card text of
        // this form must be one of the Celsius pairs.
        await(() -> texts(cards).stream().anyMatch(t -> t.matches("-?\\d+\u00B0 -?\\d+\u00B0")));

        for (String shown : texts(cards)) {
            if (shown.matches("-?\\d+\u00B0 -?\\d+\u00B0")) assertTrue(shown, celsius.contains(shown));
        }
    }

    @Test
    public void aRemoteConfigPromoForTheControllersModelShowsOnceOnTheHomeScreen() throws Exception {
        store("ESP_TM2");
        // Two promos are set as defaults. Only the first lists ESP_TM2, the stored model, so the
        // ESP_ME3 one must never show.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Map.of(ZaltaTro.RB1_REMOTE_CONFIG_PROMOS,
                "[{\"id\":\"tm2spring\",\"title\":\"Spring offer\",\"message\":\"New module\",\"link\":\"https://example.com/offer\",\"allowedOnModels\":[\"ESP_TM2\"]},"
                        + "{\"id\":\"other\",\"title\":\"Other offer\",\"link\":\"https://example.com/other\",\"allowedOnModels\":[\"ESP_ME3\"]}]"));
        ActivityController<MainActivity> home = launchHome();
        // On the first launch, before any dashboard visit, no promo is up.
        assertNull(promo("Spring offer"));

        ControllerDetailActivityNewer dashboard = openDashboard(home.get());
        // The dashboard's cancel button leaves it, and the resume below brings home back on
        // screen, where the promo is expected.
        click(dashboard.findViewById(R.id.cancelButton));
        home.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog promo = promo("Spring offer");
        assertNotNull(promo);
        assertNull(promo("Other offer"));
        // The negative button dismisses the promo. After another pause and resume it must not come
        // back, which is what "once" means here.
        promo.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        home.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(promo("Spring offer"));
    }

    // ---------------------------------------------------------------------------------------

    /** the controller's card on the home list, tapped: it connects, then opens the dashboard */
    private ControllerDetailActivityNewer openDashboard(MainActivity home) throws Exception {
        // tapCard starts the connection. The dashboard intent is captured instead of launched, so
        // the network status can be loaded before the activity is created from it.
        tapCard(home);
        Intent opened = started(home, ControllerDetailActivityNewer.class);
        loadNetworkStatus();
        return create(opened, ControllerDetailActivityNewer.class).get();
    }

    /** what the dashboard finds loaded when a card opens it (as ControllerDashboardTest loads it): the stick's network status */
    private static void loadNetworkStatus() throws Exception {
        // The callback adds each reply to the list, and await polls until the first one arrives.
        // Its result JSON's internetUp flag goes into the static
        // LoadEditControllerClass.internetConnected, which the dashboard reads.
        List<RPCResponse> replies = new ArrayList<>();
        RPCRequestManager.getInstance().getNetworkStatus(callback(replies));
        await(() -> !replies.isEmpty());
        LoadEditControllerClass.internetConnected = new JSONObject(replies.get(0).getResult()).getBoolean("internetUp");
    }

    /** the promo dialog with this title that is showing, or null */
    private static AlertDialog promo(String title) {
        // Only AlertDialogs that are still showing are considered, matched on the text of their
        // title view. contentEquals compares the title's CharSequence with the String. The first
        // match is returned.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView shown = dialog instanceof AlertDialog ? dialog.findViewById(androidx.appcompat.R.id.alertTitle) : null;
            if (dialog.isShowing() && shown != null && title.contentEquals(shown.getText())) return (AlertDialog) dialog;
        }
        return null;
    }

    /**
     * A method declared in the class shadows any same-named method from the static wildcard
     * import, so calls in this class use this one. It fails on a missing view and idles the main
     * looper after the click.
     */
    private static void click(View view) {
        assertNotNull(view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
