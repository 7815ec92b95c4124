/*
 * Reaches ControllerSettingsActivity through openSettings. That helper starts the hosts, lets
 * cloudAccount seed the cloud, and stores the controller with zip 92123. It then walks the home
 * list, dashboard and password dialog. Tests edit rows found by group and field string ids, press
 * save, and wait on hosts.controller, hosts.cloud or ControllerManager for the result.
 * cloudAccount must be assigned before openSettings runs, because openSettings applies it while
 * the hosts are being prepared; tearDown disconnects hosts after each test.
 */
package com.zaltatro.ui;

import static com.zaltatro.ControllerCalls.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zaltatro.ControllerCalls;
import com.zaltatro.R;
import com.zaltatro.common.InputValidator;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBFlowSensor;
import com.zaltatro.standin.FlumeSignInStandIn;
import com.zaltatro.standin.StandIns;
import com.zaltatro.ui.uiHelpers.FlumeAuthenticationActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Controller settings as a person reaches them: the home list, the controller's card, the
 * dashboard's settings button and its password dialog, then the settings screen against the
 * stand-in controller and cloud.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerSettingsJobsTest {

    /**
     * Set by openSettings and passed to disconnect in tearDown.
     */
    StandIns hosts;
    /**
     * The stored record; checks read it back by id from ControllerManager after the app saves.
     */
    RBController controller;
    /** what the cloud holds for the controller before the app starts (e.g. the connected-home services it offers) */
    java.util.function.Consumer<StandIns> cloudAccount = h -> { };

    @After
    public void tearDown() {
        disconnect(hosts);
    }

    @Test
    public void renamesTheControllerAndChangesItsZip() throws Exception {
        ControllerSettingsActivity settings = openSettings("ST8X_WF2", ControllerType.ST8X_WF2);
        type(settings, R.string.controllerInfo, R.string.controllerName, "Patio");
        type(settings, R.string.weatherSettings, R.string.controllerZip, "90210");
        settings.findViewById(R.id.saveButton).performClick();

        // The host's zip changing shows the save reached the controller; country must stay US, as
        // openSettings set it.
        await(() -> "90210".equals(hosts.controller.zipCode));
        await(settings::isFinishing);
        assertEquals("US", hosts.controller.country);
        assertEquals("Patio", ControllerManager.getInstance().getController(controller.getId()).getName());
        // A freshly built MainActivity reads the stored list, so Patio on its cards shows the
        // rename was persisted rather than only displayed.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(texts(home.binding.cardList).contains("Patio"));
    }

    @Test
    public void anInvalidZipIsRefused() throws Exception {
        ControllerSettingsActivity settings = openSettings("ST8X_WF2", ControllerType.ST8X_WF2);
        // A four-digit zip, which the form is expected to reject with the invalidZip message.
        type(settings, R.string.weatherSettings, R.string.controllerZip, "9021");
        settings.findViewById(R.id.saveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // InputValidator.errors holds the messages raised during validation. The screen staying
        // open and the host keeping 92123 show that nothing was sent.
        assertTrue(InputValidator.errors.contains(settings.getString(R.string.invalidZip)));
        assertTrue(!settings.isFinishing());
        assertEquals("92123", hosts.controller.zipCode);
    }

    @Test
    public void changesTheControllerPasswordAndTheAppUsesTheNewOne() throws Exception {
        ControllerSettingsActivity settings = openSettings("ST8X_WF2", ControllerType.ST8X_WF2);
        type(settings, R.string.controllerInfo, R.string.controllerPassword, "garden42");
        settings.findViewById(R.id.saveButton).performClick();

        // The host password is checked first, then the stored one, then a second trip from home
        // that has to get past the password prompt with garden42.
        await(() -> "garden42".equals(hosts.controller.password));
        await(settings::isFinishing);
        assertEquals("garden42", ControllerManager.getInstance().getController(controller.getId()).getControllerInfo().getPassword());
        // the app uses the new password: from the home list again, the settings open with it
        assertNotNull(fromHome("garden42"));
    }

    @Test
    public void setsTheControllerDateAndTime() throws Exception {
        ControllerSettingsActivity settings = openSettings("ST8X_WF2", ControllerType.ST8X_WF2);
        // Tapping the time row's field opens a TimePickerDialog; the date row's field opens a
        // DatePickerDialog in the same way.
        row(settings, R.string.controllerInfo, R.string.controllerTime).findViewById(R.id.controlFieldEditText).performClick();
        android.app.TimePickerDialog time = (android.app.TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(7, 45);
        time.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        row(settings, R.string.controllerInfo, R.string.controllerDate).findViewById(R.id.controlFieldEditText).performClick();
        android.app.DatePickerDialog date = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so month argument 2 is checked as month 3 in the
        // LocalDate comparison below.
        date.updateDate(2027, 2, 15);
        date.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Two texts in the time row, label and value, show the picked time was written back to the
        // row before saving.
        assertEquals(2, texts(row(settings, R.string.controllerInfo, R.string.controllerTime)).size());
        assertTrue(texts(row(settings, R.string.controllerInfo, R.string.controllerDate)).get(1).contains("2027"));
        settings.findViewById(R.id.saveButton).performClick();

        // sip.now() is the host's clock; the date, hour 7 and minute 45 must all match once the
        // save arrives.
        await(() -> hosts.controller.sip.now().toLocalDate().equals(java.time.LocalDate.of(2027, 3, 15))
                && hosts.controller.sip.now().getHour() == 7 && hosts.controller.sip.now().getMinute() == 45);
    }

    @Test
    public void turnsTheRainForecastOn() throws Exception {
        ControllerSettingsActivity settings = openSettings("ST8X_WF2", ControllerType.ST8X_WF2);
        View row = row(settings, R.string.weatherSettings, R.string.forecastedRainSwitch);
        ((ToggleButton) row.findViewById(R.id.notificationToggle)).setChecked(true);
        settings.findViewById(R.id.saveButton).performClick();

        // forecastedRain holds JSON objects per controller; one with Status 1 means the toggle's
        // save reached the cloud.
        await(() -> hosts.cloud.forecastedRain.values().stream().anyMatch(f -> f.has("Status") && f.get("Status").getAsInt() == 1));
        assertTrue(ControllerManager.getInstance().getController(controller.getId()).rainForecastEnabled);
    }

    @Test
    public void setsTheFlowSensorKFactorAndThresholdsAndReadsThemBackFromTheController() throws Exception {
        ControllerSettingsActivity settings = openSettings("ESP_ME3", ControllerType.ESP_ME3);
        ((ToggleButton) row(settings, R.string.flowSensorSettings, R.string.flowSensorInstalled).findViewById(R.id.notificationToggle)).setChecked(true);
        // The installed toggle sends a flow-monitor command on its own, before any save, so the
        // test waits for sip.flowMonitorOn.
        await(() -> hosts.controller.sip.flowMonitorOn);
        NewFlowSensorHomepageActivity flow = openFlowSensor(settings);

        // a sensor that takes a K-factor and offset, then the values and a higher threshold
        flow.binding.sensorTypeButton.performClick();
        // Wheel position 0 picks the type that later reads back as OTHER, with the K-factor and
        // offset fields visible.
        flow.binding.wheelPicker.setSelectedItemPosition(0);
        // The wheel choice is confirmed with the Done button, found inside durationBar by its
        // text.
        find(flow.binding.durationBar, android.widget.Button.class, flow.getString(R.string.done)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        flow.binding.kfactorEditText.setText("2.5");
        flow.binding.offsetEditText.setText("0.25");
        String high = flow.binding.flowHighThresholdTextView.getText().toString();
        // The plus button must change the high threshold's text; the new text is what the
        // controller has to hand back later.
        flow.binding.highThresholdPlusButton.performClick();
        assertTrue(!high.equals(flow.binding.flowHighThresholdTextView.getText().toString()));
        String raisedHigh = flow.binding.flowHighThresholdTextView.getText().toString();
        flow.binding.mainLayout.saveButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // a fresh flow screen reads the sensor from the controller
        NewFlowSensorHomepageActivity again = openFlowSensor(settings);
        assertEquals(RBFlowSensor.FlowSensorType.OTHER.name, again.binding.sensorTypeButton.getText().toString());
        assertEquals(View.VISIBLE, again.binding.flowSensorParamLayout.getVisibility());
        // Values are shown with the format %02.4f, so 2.5 reads back as 2.5000 and 0.25 as 0.2500.
        assertEquals(String.format("%02.4f", 2.5f), again.binding.kfactorEditText.getText().toString());
        assertEquals(String.format("%02.4f", 0.25f), again.binding.offsetEditText.getText().toString());
        assertEquals(raisedHigh, again.binding.flowHighThresholdTextView.getText().toString());
    }

    /** the flow group of an ESP-ME3 below firmware 1.14 asks for the flow firmware, and reminds of an update chosen earlier */
    @Test
    public void flowFirmwarePromptBelow114AndItsReminder() throws Exception {
        ControllerSettingsActivity settings = openSettings("ESP_ME3", ControllerType.ESP_ME3);
        RBController stored = ControllerManager.getInstance().getController(controller.getId());
        // Lowers the stored firmware to 1.13, then rebuilds settings from the same intent so the
        // new screen reads that version.
        stored.getControllerInfo().majorFirmwareVersion = 1;
        stored.getControllerInfo().minorFirmwareVersion = 13;
        ControllerManager.getInstance().updateController(stored);
        settings = (ControllerSettingsActivity) Robolectric.buildActivity(ControllerSettingsActivity.class, settings.getIntent()).setup().get();
        // A final copy is needed for the await lambda because settings is reassigned.
        ControllerSettingsActivity atOneThirteen = settings;
        await(() -> ((ExpandableListView) atOneThirteen.findViewById(R.id.configSettings)).getExpandableListAdapter() != null);

        clickGroup(settings, R.string.flowSensorSettings);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.flowFwUpdateTitle), ((TextView) prompt.findViewById(R.id.dialog_header)).getText().toString());
        // The first prompt's right button chooses the update, and the next dialog's right button
        // confirms it.
        prompt.findViewById(R.id.right_button).performClick();   // update firmware
        ShadowDialog.getLatestDialog().findViewById(R.id.right_button).performClick();
        // Result code 2000 and pendingFlowFwUpdate holding the controller id are what choosing the
        // update leaves behind.
        assertEquals(2000, shadowOf(settings).getResultCode());
        assertEquals(controller.getId(), PreferenceManager.getDefaultSharedPreferences(settings).getLong("pendingFlowFwUpdate", 0));

        // the next visit reminds of the pending update instead of asking again
        ControllerSettingsActivity later = (ControllerSettingsActivity) Robolectric.buildActivity(ControllerSettingsActivity.class, settings.getIntent()).setup().get();
        await(() -> ((ExpandableListView) later.findViewById(R.id.configSettings)).getExpandableListAdapter() != null);
        // With pendingFlowFwUpdate stored, the group shows the reminder header instead of the
        // update prompt.
        clickGroup(later, R.string.flowSensorSettings);
        assertEquals(later.getString(R.string.flowFwUpdateHeader1), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_header)).getText().toString());

        // at 1.14 the group simply opens
        stored.getControllerInfo().minorFirmwareVersion = 14;
        ControllerManager.getInstance().updateController(stored);
        ControllerSettingsActivity current = (ControllerSettingsActivity) Robolectric.buildActivity(ControllerSettingsActivity.class, settings.getIntent()).setup().get();
        await(() -> ((ExpandableListView) current.findViewById(R.id.configSettings)).getExpandableListAdapter() != null);
        Dialog before = ShadowDialog.getLatestDialog();
        assertNotNull(row(current, R.string.flowSensorSettings, R.string.flowSensorInstalled));
        assertTrue(ShadowDialog.getLatestDialog() == before);
    }

    @Test
    public void linksFlumeThroughItsSignInAndShowsItLinked() throws Exception {
        // offerConnectedHome makes the cloud list connected-home services for this MAC, so the
        // Flume row exists on the screen.
        cloudAccount = h -> h.cloud.offerConnectedHome(h.controller.mac);
        ControllerSettingsActivity settings = openSettings("ST8X_WF2", ControllerType.ST8X_WF2);
        ((ToggleButton) row(settings, R.string.connectedHome, R.string.flume).findViewById(R.id.notificationToggle)).setChecked(true);
        // Checking the Flume toggle starts the sign-in screen, which next returns as the settings
        // screen's next started activity.
        FlumeAuthenticationActivity signIn = (FlumeAuthenticationActivity) next(settings);
        // signInOnPage performs over HTTP what the WebView would do with the form.
        signInOnPage(signIn, FlumeSignInStandIn.EMAIL, FlumeSignInStandIn.PASSWORD);
        assertTrue(signIn.isFinishing());
        // Hands the sign-in result back to the settings screen as the framework would on return.
        shadowOf(settings).receiveResult(signIn.getIntent(), shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());

        // the account has two places: the app asks which one
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && settings.getString(R.string.location).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        // Item 1 is Cabin; the cloud is later expected to hold 1002 as the chosen location for
        // this MAC.
        assertEquals("Cabin", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[1].toString());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        await(() -> hosts.cloud.flumeLocations.containsKey(hosts.controller.mac));
        await(() -> settings.getString(R.string.flumeActivationSuccessST8).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));

        assertEquals(1002, (int) hosts.cloud.flumeLocations.get(hosts.controller.mac));
        // The connected-home entry at index 3 must now have Status 1; it is the same entry the
        // back-out test expects at 0.
        assertEquals(1, hosts.cloud.connectedHome.get(hosts.controller.mac).get(3).get("Status").getAsInt());
        assertTrue(((ToggleButton) row(settings, R.string.connectedHome, R.string.flume).findViewById(R.id.notificationToggle)).isChecked());
    }

    /** leaving the sign-in page with back links nothing and turns the Flume toggle off again */
    @Test
    public void backingOutOfFlumeSignInLinksNothing() throws Exception {
        cloudAccount = h -> h.cloud.offerConnectedHome(h.controller.mac);
        ControllerSettingsActivity settings = openSettings("ST8X_WF2", ControllerType.ST8X_WF2);
        ToggleButton flume = row(settings, R.string.connectedHome, R.string.flume).findViewById(R.id.notificationToggle);
        flume.setChecked(true);
        FlumeAuthenticationActivity signIn = (FlumeAuthenticationActivity) next(settings);
        // Back through the dispatcher finishes the sign-in screen; its result is then delivered to
        // settings like a normal return.
        signIn.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(signIn.isFinishing());
        shadowOf(settings).receiveResult(signIn.getIntent(), shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        // The toggle is unchecked again, the cloud entry stays at Status 0, and no Flume location
        // is recorded.
        assertTrue(!flume.isChecked());
        assertEquals(0, hosts.cloud.connectedHome.get(hosts.controller.mac).get(3).get("Status").getAsInt());
        assertTrue(hosts.cloud.flumeLocations.isEmpty());
    }

    /** the connected-home rows show what the cloud holds: Alexa linked with its email, the others not */
    @Test
    public void connectedHomeRowsShowTheCloudsStatus() throws Exception {
        // Seeds the cloud before openSettings: entry 1 of the connected-home list gets Status 1
        // and an email in its Params, which the Alexa row must show.
        cloudAccount = h -> {
            h.cloud.offerConnectedHome(h.controller.mac);
            com.google.gson.JsonObject alexa = h.cloud.connectedHome.get(h.controller.mac).get(1);
            alexa.addProperty("Status", 1);
            alexa.getAsJsonObject("Params").addProperty("email", "me@example.com");
        };
        ControllerSettingsActivity settings = openSettings("ESP_TM2", ControllerType.ESP_TM2);

        View alexa = row(settings, R.string.connectedHome, R.string.amazon_alexa);
        assertTrue(((ToggleButton) alexa.findViewById(R.id.notificationToggle)).isChecked());
        assertEquals("me@example.com", ((EditText) alexa.findViewById(R.id.alexaEmailEditText)).getText().toString());
        assertTrue(alexa.findViewById(R.id.syncAlexaButton).isEnabled());
        // Every other service row must stay off.
        for (int other : new int[]{R.string.alarmCom, R.string.google_home, R.string.flume}) {
            assertTrue(!((ToggleButton) row(settings, R.string.connectedHome, other).findViewById(R.id.notificationToggle)).isChecked());
        }
    }

    /** what the WebView does with the page the sign-in screen loads: the form is shown, filled in and posted; the reply's cookie is kept */
    private static void signInOnPage(FlumeAuthenticationActivity signIn, String email, String password) throws Exception {
        WebView web = signIn.findViewById(R.id.webViewSSO);
        // The page URL is whatever the sign-in screen loaded into the WebView; its HTML is fetched
        // directly.
        URL page = new URL(shadowOf(web).getLastLoadedUrl());
        String form = new String(page.openStream().readAllBytes(), StandardCharsets.UTF_8);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // onPageFinished is called for the form page first, as the WebView would after loading it.
        client.onPageFinished(web, page.toString());
        // Extracts the action attribute with a dot-all regex and resolves it against the page URL,
        // so a relative action works. The greedy leading .* means the last action attribute in the
        // page wins.
        URL action = new URL(page, form.replaceAll("(?s).*action=\"([^\"]+)\".*", "$1"));
        HttpURLConnection post = (HttpURLConnection) action.openConnection();
        post.setDoOutput(true);
        // Posts the email and password URL-encoded as a form body; the reply must be 200.
        post.getOutputStream().write(("email=" + URLEncoder.encode(email, StandardCharsets.UTF_8) + "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        assertEquals(200, post.getResponseCode());
        // Stores the reply's Set-Cookie for the action URL before onPageFinished fires for that
        // URL.
        CookieManager.getInstance().setCookie(action.toString(), post.getHeaderField("Set-Cookie"));
        client.onPageFinished(web, action.toString());
    }

    // ---------------------------------------------------------------------------------------

    /** home list -> card -> dashboard -> settings button -> password dialog -> settings screen */
    ControllerSettingsActivity openSettings(String model, ControllerType type) throws Exception {
        // Starts the hosts with password secret and sets zip 92123 and country US on the host
        // before the controller is stored with the same zip.
        hosts = startWhenFree(model, "secret");
        hosts.controller.zipCode = "92123";
        hosts.controller.country = "US";
        // cloudAccount runs here, after the hosts exist and before the controller is stored and
        // opened.
        cloudAccount.accept(hosts);
        controller = storeController(hosts, type, "92123");
        // Copies the host's stick version onto the stored network info and saves it before
        // opening.
        controller.getControllerInfo().getNetworkInfo().setStickVersion(hosts.controller.stickVersion);
        ControllerManager.getInstance().updateController(controller);
        // Opens settings through the password dialog with secret.
        return fromHome("secret");
    }

    private ControllerSettingsActivity fromHome(String controllerPassword) throws Exception {
        // Starts from the home list via ControllerCalls.fromHome and enters the given password at
        // the settings prompt.
        return ControllerCalls.openSettings(ControllerCalls.fromHome(Activity.class), hosts, controller, controllerPassword);
    }

    static NewFlowSensorHomepageActivity openFlowSensor(ControllerSettingsActivity settings) throws Exception {
        // The button in the change-flow-settings row opens NewFlowSensorHomepageActivity.
        row(settings, R.string.flowSensorSettings, R.string.changeFlowSettings).findViewById(R.id.button).performClick();
        NewFlowSensorHomepageActivity flow = (NewFlowSensorHomepageActivity) next(settings);
        // Waits until the K-factor field has text, so the screen has read the sensor before the
        // test touches it.
        await(() -> flow.binding.kfactorEditText.getText().length() > 0);
        return flow;
    }

    private static void type(ControllerSettingsActivity settings, int group, int field, String text) {
        View row = row(settings, group, field);
        // Uses the first EditText in the row, then idles so any main-thread work from the edit
        // runs.
        EditText edit = find(row, EditText.class);
        assertNotNull(edit);
        edit.setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
