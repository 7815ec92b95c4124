package com.zaltatro.ui;

import static com.zaltatro.ControllerCalls.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.zaltatro.R;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.universal.UniversalConstants;
import com.zaltatro.rainbirdlib.universal.UniversalRequestManager;
import com.zaltatro.standin.ControllerSip;
import com.zaltatro.ui.uiHelpers.AwesomeTextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Learn flow on an ESP-ME3 stand-in, reached as a person does: home card,
 * dashboard, settings (password), the flow group's flow sensor screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FlowJobsTest {

    /**
     * One ControllerSettingsJobsTest instance gives both the setup (openSettings and its hosts)
     * and the teardown, so the hosts it starts are stopped through that same instance.
     */
    private final ControllerSettingsJobsTest from = new ControllerSettingsJobsTest();

    @After
    public void tearDown() {
        // Delegated so the controller started by from.openSettings is stopped after every test
        // here, whether it passed or failed.
        from.tearDown();
    }

    /**
     * Full learn: start it from the flow screen, confirm, and advance the learn-status poll until
     * the relearn layout appears, then check the controller marked exactly its available zones as
     * learned.
     */
    @Test
    public void startsLearnFlowAndFollowsItsStatusUntilTheZonesAreLearned() throws Exception {
        NewFlowSensorHomepageActivity flow = openFlow(from.openSettings("ESP_ME3", ControllerType.ESP_ME3));
        ControllerSip sip = from.hosts.controller.sip;
        // A fresh controller has no learned zones, so the screen must first show the not-learned
        // status; pressing learn before that could hit a screen still loading.
        await(() -> flow.getString(R.string.flowHasNotBeenLearned).equals(flow.binding.flowLearnStatusTextView.getText().toString()));

        flow.binding.flowLearnButton.performClick();
        yes();
        // The controller's learnProgress leaves 0xFF once the learn command reaches it; the end of
        // the test expects it back at 0xFF.
        await(() -> sip.learnProgress != 0xFF);
        await(() -> flow.getString(R.string.cancelLearn).equals(flow.binding.flowLearnButton.getText().toString()));
        // Saving stays disabled while the learn runs; the last assert checks that it is enabled
        // again once the sequence ends.
        assertFalse(flow.binding.mainLayout.saveButton.isEnabled());

        // the screen polls the learn status until the controller's sequence ends
        await(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(17)); return flow.binding.relearnFlowLayout.getVisibility() == View.VISIBLE; });
        // Each round of the await idles 17 simulated seconds, one poll interval, so the loop stops
        // after the poll whose reply shows the sequence done.
        assertEquals(0xFF, sip.learnProgress);
        // Zone by zone the learned flag must equal the available flag: every available zone
        // learned and no unavailable zone marked.
        for (int s = 0; s < sip.maxStations; s++) assertEquals(sip.available[s], sip.flowLearned[s]);
        assertTrue(flow.binding.mainLayout.saveButton.isEnabled());
    }

    /**
     * Relearn one zone: with all available zones seeded as learned, open the per-zone rates from
     * the relearn button, toggle zone 2 and save, then expect only that zone cleared and queued
     * for learning.
     */
    @Test
    public void relearnsOneZoneFromThePerZoneFlowRates() throws Exception {
        ControllerSettingsActivity settings = from.openSettings("ESP_ME3", ControllerType.ESP_ME3);
        ControllerSip sip = from.hosts.controller.sip;
        // Seeding comes before openFlow so the flow screen reads learned zones and shows the
        // relearn layout rather than the learn layout.
        System.arraycopy(sip.available, 0, sip.flowLearned, 0, sip.maxStations);   // the zones' flow was learned before
        NewFlowSensorHomepageActivity flow = openFlow(settings);
        // Also waiting for the request manager's command count to reach 0 lets the screen's load
        // requests finish before the relearn button is pressed.
        await(() -> flow.binding.relearnFlowLayout.getVisibility() == View.VISIBLE && UniversalRequestManager.getInstance().getCommandCount() == 0);

        flow.binding.relearnFlowButton.performClick();
        FlowRatesPerZoneHomepageActivity rates = (FlowRatesPerZoneHomepageActivity) next(flow);
        RecyclerView list = rates.findViewById(R.id.flowPerZoneList);
        // The second row's rate field fills only after the controller's rates have loaded;
        // toggling before that could be undone by the load.
        await(() -> list.getChildCount() > 1 && ((TextView) list.getChildAt(1).findViewById(R.id.flowRateEditText)).getText().length() > 0);
        ((ToggleButton) list.getChildAt(1).findViewById(R.id.flowLearnToggle)).setChecked(true);   // zone 2
        rates.findViewById(R.id.saveButton).performClick();
        // Saving a relearn asks for confirmation, which yes accepts.
        yes();

        // The rates screen finishing marks the save as done; its result code is then checked to be
        // RESULT_OK.
        await(rates::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(rates).getResultCode());
        // Index 1 is zone 2: only it loses its learned flag and is set in learnZones, while zones
        // 1 and 3 stay learned.
        assertFalse(sip.flowLearned[1]);
        assertTrue(sip.flowLearned[0] && sip.flowLearned[2]);
        assertTrue(sip.learnZones[1] && !sip.learnZones[0]);
        // The result is handed to the flow screen by hand; the flow screen then starts the learn,
        // seen as its button reading cancel learn.
        shadowOf(flow).receiveResult(rates.getIntent(), Activity.RESULT_OK, null);
        await(() -> flow.getString(R.string.cancelLearn).equals(flow.binding.flowLearnButton.getText().toString()));
    }

    /**
     * Relearn all zones, declined: pressing no on its confirmation and then saving must leave
     * every learned flag as seeded and zone 1 not queued.
     */
    @Test
    public void decliningRelearnAllKeepsTheLearnedZones() throws Exception {
        ControllerSettingsActivity settings = from.openSettings("ESP_ME3", ControllerType.ESP_ME3);
        ControllerSip sip = from.hosts.controller.sip;
        System.arraycopy(sip.available, 0, sip.flowLearned, 0, sip.maxStations);   // the zones' flow was learned before
        NewFlowSensorHomepageActivity flow = openFlow(settings);
        await(() -> flow.binding.relearnFlowLayout.getVisibility() == View.VISIBLE && UniversalRequestManager.getInstance().getCommandCount() == 0);

        flow.binding.relearnFlowButton.performClick();
        FlowRatesPerZoneHomepageActivity rates = (FlowRatesPerZoneHomepageActivity) next(flow);
        RecyclerView list = rates.findViewById(R.id.flowPerZoneList);
        await(() -> list.getChildCount() > 1 && ((TextView) list.getChildAt(1).findViewById(R.id.flowRateEditText)).getText().length() > 0);
        // The relearn-all control is reached as the last child of the list's parent layout rather
        // than by id, so this depends on that layout's child order.
        ViewGroup screen = (ViewGroup) list.getParent();
        screen.getChildAt(screen.getChildCount() - 1).performClick();   // Relearn all zones
        // Declining is what is under test; the save after it must not relearn anything.
        no();
        rates.findViewById(R.id.saveButton).performClick();

        await(rates::isFinishing);
        for (int s = 0; s < sip.maxStations; s++) assertEquals(sip.available[s], sip.flowLearned[s]);
        assertFalse(sip.learnZones[0]);
    }

    /**
     * After a learn, the per-zone rates must show the controller's learned rate in GPM, and an
     * edited rate must be written back to the controller in L/s.
     */
    @Test
    public void afterALearnThePerZoneRatesShowTheControllersRatesAndSaveANewOne() throws Exception {
        NewFlowSensorHomepageActivity flow = openFlow(from.openSettings("ESP_ME3", ControllerType.ESP_ME3));
        ControllerSip sip = from.hosts.controller.sip;
        await(() -> flow.getString(R.string.flowHasNotBeenLearned).equals(flow.binding.flowLearnStatusTextView.getText().toString()));
        flow.binding.flowLearnButton.performClick();
        yes();
        await(() -> flow.getString(R.string.cancelLearn).equals(flow.binding.flowLearnButton.getText().toString()));
        // Each round runs one poll through nextPoll until the relearn layout appears, which marks
        // the learn as finished.
        await(() -> { nextPoll(); return flow.binding.relearnFlowLayout.getVisibility() == View.VISIBLE; });

        flow.binding.relearnFlowButton.performClick();
        // The pause is made explicitly through the instrumentation so the flow screen runs its
        // onPause before the rates screen starts.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(flow);   // the flow screen goes behind the rates
        FlowRatesPerZoneHomepageActivity rates = (FlowRatesPerZoneHomepageActivity) next(flow);
        RecyclerView list = rates.findViewById(R.id.flowPerZoneList);
        // Two decimals here must match the rate field's text exactly, since the await below
        // compares strings.
        String shown = String.format("%.2f", 1.2f * UniversalConstants.LPS_TO_GPM);   // the stand-in's 1.2 L/s, in GPM
        await(() -> list.getChildCount() > 0 && shown.equals(((EditText) list.getChildAt(0).findViewById(R.id.flowRateEditText)).getText().toString()));
        EditText zone1 = list.getChildAt(0).findViewById(R.id.flowRateEditText);

        // Focus goes to the field before its text is set, as when a person types into it.
        zone1.requestFocus();
        zone1.setText("30");   // GPM
        rates.findViewById(R.id.saveButton).performClick();
        await(rates::isFinishing);
        // The controller keeps the rate as float bits in an int, so intBitsToFloat decodes it; 30
        // GPM times GPM_TO_LPS is compared within 0.01 to absorb float rounding.
        assertEquals(30 * UniversalConstants.GPM_TO_LPS, Float.intBitsToFloat(sip.flowRate[0]), 0.01f);
    }

    /**
     * The first group header's indicator must be an AwesomeTextView holding the down-arrow icon
     * string, so the arrow is drawn by the icon font and not an image.
     */
    @Test
    public void theSettingsGroupHeadersDrawTheirArrowsInTheIconFont() throws Exception {
        ControllerSettingsActivity settings = from.openSettings("ESP_ME3", ControllerType.ESP_ME3);
        ExpandableListView list = settings.findViewById(R.id.configSettings);
        // An ExpandableListView creates its row views only on layout; without it getChildAt(0)
        // would return null.
        layOut(list);
        TextView arrow = list.getChildAt(0).findViewById(R.id.indicatorView);
        assertTrue(arrow instanceof AwesomeTextView);
        assertEquals(settings.getString(R.string.awesome_icon_down_arrow), arrow.getText().toString());
    }

    // ---------------------------------------------------------------------------------------

    /** switches the flow sensor on in the settings' flow group and opens the flow sensor screen */
    private NewFlowSensorHomepageActivity openFlow(ControllerSettingsActivity settings) throws Exception {
        ((ToggleButton) row(settings, R.string.flowSensorSettings, R.string.flowSensorInstalled).findViewById(R.id.notificationToggle)).setChecked(true);
        // The toggle sends the setting to the controller; waiting for flowMonitorOn to become true
        // makes sure it arrived before the flow screen opens.
        await(() -> from.hosts.controller.sip.flowMonitorOn);
        NewFlowSensorHomepageActivity flow = ControllerSettingsJobsTest.openFlowSensor(settings);
        // The screen shows either the learn layout or the relearn layout, depending on whether
        // zones are learned; either one visible means it has loaded.
        await(() -> flow.binding.flowLearnLayout.getVisibility() == View.VISIBLE || flow.binding.relearnFlowLayout.getVisibility() == View.VISIBLE);
        return flow;
    }

    /** the flow screen's next 17 s learn-status poll, with real time for its replies to come in, as on a phone */
    private static void nextPoll() {
        // One full poll interval of simulated time makes the screen send its next status request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(17));
        // Then 1.5 s of real time, idling throughout, lets replies that need real time arrive and
        // be handled on the main looper.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) idle();
    }

    private static void yes() {
        // Waits until the latest dialog is a showing AlertDialog, since a confirmation can appear
        // only after earlier work on the looper has run.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling afterwards runs the work the button posted, such as sending the command.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Same steps as yes, but presses the negative button.
     */
    private static void no() {
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
