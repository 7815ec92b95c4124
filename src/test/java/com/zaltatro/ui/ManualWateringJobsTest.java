package com.zaltatro.ui;

import static com.zaltatro.ControllerCalls.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.zaltatro.ControllerCalls;
import com.zaltatro.R;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.standin.StandIns;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Manual watering, rain delay and the calendar as a person reaches them: the home list, the
 * controller's card, the dashboard it opens once loaded and the dashboard's own button, against the
 * stand-in controller.
 */
@RunWith(RobolectricTestRunner.class)
public class ManualWateringJobsTest {

    private StandIns hosts;
    /**
     * The stored controller; its id is the key for ControllerManager lookups and for the screen's
     * extra.
     */
    private RBController controller;
    /**
     * Only the latest activity built through next is kept here, since each call overwrites it, so
     * tearDown tears down that one alone.
     */
    private ActivityController<? extends Activity> screen;
    /**
     * Set by fromHome; open and the intents built in tests depend on it being set first.
     */
    private Activity dashboard;

    /**
     * screen stays null if a test fails before any activity was built, hence the guard.
     */
    @After
    public void tearDown() {
        if (screen != null) screen.pause().stop().destroy();
        disconnect(hosts);
    }

    /**
     * Five plus clicks give "5 min", and the queued entry is {2, 0, 300, 0}: the zone first and
     * the run time in seconds third (5 × 60 = 300).
     */
    @Test
    public void runsZoneTwoForFiveMinutesAndStopsIt() throws Exception {
        controllerOfModel("ESP_ME");
        RemoteActivity remote = start(R.id.remoteButton);
        ListView list = remote.findViewById(R.id.listView);
        await(() -> list.getChildCount() == 4);

        View zone2 = list.getChildAt(1);
        for (int i = 0; i < 5; i++) zone2.findViewById(R.id.plusButton).performClick();
        idle();
        assertEquals("5 min", ((TextView) list.getChildAt(1).findViewById(R.id.runTimeLabel)).getText().toString());
        remote.findViewById(R.id.startButton).performClick();
        await(() -> queue().size() == 1);
        assertArrayEquals(new int[]{2, 0, 300, 0}, queue().get(0));
        // A disabled Start button is taken as the sign that the controller accepted the run.
        await(() -> !remote.findViewById(R.id.startButton).isEnabled());   // running: the controller confirmed

        clickStop(remote);
        await(() -> queue().isEmpty());
        await(() -> remote.findViewById(R.id.startButton).isEnabled());
    }

    /**
     * Captures the latest dialog before the click so that assertSame can prove that no new dialog
     * opened.
     */
    @Test
    public void startingWithNoZoneSelectedIsRefused() throws Exception {
        controllerOfModel("ESP_ME");
        RemoteActivity remote = start(R.id.remoteButton);
        ListView list = remote.findViewById(R.id.listView);
        await(() -> list.getChildCount() == 4);

        Dialog before = ShadowDialog.getLatestDialog();
        remote.findViewById(R.id.startButton).performClick();
        // Two seconds of looper time give any request the click might send a chance to reach the
        // queue.
        idleFor(2000);
        assertTrue(queue().isEmpty());
        assertSame(before, ShadowDialog.getLatestDialog());   // no "running station" progress either
    }

    /**
     * Eight rows: one for all zones, four zones and programs A to C, so program A's row is at
     * position 5 (1 + 4).
     */
    @Test
    public void runsAProgramThenQueuesTwoZonesAdvancesAndStops() throws Exception {
        controllerOfModel("ESP_TM2v2");
        ScheduleManualWateringActivity watering = start(R.id.remoteButton);
        RecyclerView rows = watering.findViewById(R.id.scheduleList);
        await(() -> rows.getAdapter().getItemCount() == 1 + 4 + 3);   // all zones, the 4 zones in programs, programs A-C

        // program A from its row: the controller queues its zones 1-3 (10, 15, 5 min)
        row(rows, 5).findViewById(R.id.runButton).performClick();
        // Program A queues three entries; the first, {1, 1, 600, 1}, is zone 1 for 600 s (10 min).
        await(() -> queue().size() == 3);
        assertArrayEquals(new int[]{1, 1, 600, 1}, queue().get(0));
        watering.findViewById(R.id.stopButton).performClick();
        await(() -> queue().isEmpty());

        // zone 2 for 5 minutes and zone 3 for 4, then Start
        pickMinutes(watering, rows, 2, 5);
        // Row position equals the zone number because position 0 is the all-zones row.
        pickMinutes(watering, rows, 3, 4);
        watering.findViewById(R.id.startButton).performClick();
        await(() -> queue().size() == 2);
        // 5 min and 4 min become 300 s and 240 s, queued in the order they were picked.
        assertArrayEquals(new int[]{2, 0, 300, 0}, queue().get(0));
        assertArrayEquals(new int[]{3, 0, 240, 0}, queue().get(1));

        // the screen reads the queue back on its next refresh
        idleFor(15_000);
        // After the 15 seconds of idling above, the running list should show both queued zones,
        // with zone 2 first and marked Remaining.
        RecyclerView running = watering.findViewById(R.id.runtimeList);
        await(() -> running.getChildCount() == 2 && getString(R.string.Remaining).contentEquals(
                ((TextView) running.getChildAt(0).findViewById(R.id.statusTextView)).getText()));
        assertTrue(((TextView) running.getChildAt(0).findViewById(R.id.zoneTextView)).getText().toString().endsWith("Zone 2"));

        watering.findViewById(R.id.advanceButton).performClick();
        // Advance drops the head entry, leaving zone 3 alone in the queue.
        await(() -> queue().size() == 1 && queue().get(0)[0] == 3);
        watering.findViewById(R.id.stopButton).performClick();
        await(() -> queue().isEmpty());
        // Once the queue is empty, the schedule list is shown again.
        assertEquals(View.VISIBLE, watering.findViewById(R.id.scheduleList).getVisibility());
    }

    @Test
    public void clearsAThreeDayRainDelayTheControllerHolds() throws Exception {
        hosts = StandIns.start("ESP_TM2v2", "secret").pointAppHere();
        hosts.controller.sip.rainDelayDays = 3;   // set from the dashboard in ControllerDashboardTest
        controllerOfModel(null);
        fromHome();
        // Waits until the app's model copy reports the controller's 3-day delay.
        await(() -> ControllerManager.getInstance().getController(controller.getId()).getSnooze() == 3);   // the dashboard read the controller's delay
        RecyclerView cards = dashboard.findViewById(R.id.stationCards);
        layOut(cards);
        TextView status = cards.findViewById(R.id.nextIrrigationText);   // the status card
        assertTrue(status.getText().toString(), status.getText().toString().startsWith(getString(R.string.delayTime)));
        ControllerHomepageDelayWateringActivity delay = open(R.id.delayButtonLayout);
        SeekBar slider = delay.findViewById(R.id.snoozeSlider);
        // The slider opens at the stored 3 days; three DPAD_LEFT presses below bring it to 0.
        assertEquals(3, slider.getProgress());
        assertEquals(getString(R.string.days, 3), ((TextView) delay.findViewById(R.id.snoozeLabel)).getText().toString());
        for (int i = 0; i < 3; i++) slider.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        delay.findViewById(R.id.saveButton).performClick();
        await(delay::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(delay).getResultCode());
        assertEquals(0, hosts.controller.sip.rainDelayDays);
        assertEquals(0, ControllerManager.getInstance().getController(controller.getId()).getSnooze());
    }

    /**
     * Zeroing program A's run times leaves program B, which runs every 2nd day starting tomorrow,
     * so days 0 to 3 read false, true, false, true.
     */
    @Test
    public void calendarMarksTheDaysAStoredProgramRuns() throws Exception {
        hosts = StandIns.start("ESP_ME", "secret").pointAppHere();
        java.util.Arrays.fill(hosts.controller.sip.runMinutes[0], 0);   // only program B: every 2nd day, next tomorrow
        controllerOfModel(null);
        CalendarActivity calendar = start(R.id.calendarButton);
        DateTime today = DateTime.now();
        boolean[] marked = new boolean[4];
        for (int i = 0; i < 4; i++) {
            DateTime day = today.plusDays(i);
            // Joda's months run 1 to 12, and the subtraction gives the 0-based month these
            // CalendarDay.from calls take.
            marked[i] = calendar.matches(CalendarDay.from(day.getYear(), day.getMonthOfYear() - 1, day.getDayOfMonth()));
        }
        assertArrayEquals(new boolean[]{false, true, false, true}, marked);
        // today's list is empty; tomorrow's shows program B's zone 4 at 08:00
        assertEquals(0, ((ListView) calendar.findViewById(R.id.listView)).getAdapter().getCount());
        DateTime tomorrow = today.plusDays(1);
        // Tomorrow has one event: program B's run.
        assertEquals(1, calendar.getEventsForDay(CalendarDay.from(tomorrow.getYear(), tomorrow.getMonthOfYear() - 1, tomorrow.getDayOfMonth())).size());
    }

    /**
     * The screen is built directly with the controller id extra, after fromHome has loaded the
     * controller.
     */
    @Test
    public void manualWateringScreenLoadsTheControllerAndWatersAZone() throws Exception {
        controllerOfModel("ESP_ME");
        fromHome();   // the dashboard connected and read the schedule; nothing in the app starts this screen, the host does
        screen = Robolectric.buildActivity(ManualWateringActivity.class, new Intent(dashboard, ManualWateringActivity.class).putExtra("ControllerID_Extra", controller.getId())).setup();
        ManualWateringActivity manual = (ManualWateringActivity) screen.get();
        // The screen opens a zone-choice AlertDialog on its own; the test waits until it is
        // showing.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog zones = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(5, zones.getListView().getAdapter().getCount());   // all zones + the 4 zones in programs
        // Item 2 is zone 2, because item 0 is all zones.
        zones.getListView().performItemClick(zones.getListView().getChildAt(2), 2, 2);   // zone 2
        zones.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        manual.findViewById(R.id.startWateringButton).performClick();
        await(() -> queue().size() == 1);
        // With no time picked, zone 2 gets its program A time: 15 min = 900 s.
        assertArrayEquals(new int[]{2, 0, 900, 0}, queue().get(0));   // zone 2's program A time, 15 min
    }

    // ---------------------------------------------------------------------------------------

    /** the controller as setup stores it ("Garden", the stand-in's MAC and serial), the phone on the home Wi-Fi, the EULA accepted */
    private void controllerOfModel(String model) throws Exception {
        // A null model means the test already started hosts, so that instance is reused.
        if (model != null) hosts = StandIns.start(model, "secret").pointAppHere();
        controller = storeController(hosts, ControllerType.valueOf(hosts.controller.sip.model), "92118");
    }

    /** the launcher, a tap on the controller's card, the dashboard it opens once loaded, then the dashboard's button */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T start(int button) {
        // Requires controllerOfModel to have run first.
        fromHome();
        return open(button);
    }

    /** the screen the dashboard's button opens */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(int button) {
        // The button has to exist and be enabled before the click; the test waits for both.
        await(() -> dashboard.findViewById(button) != null && dashboard.findViewById(button).isEnabled());
        dashboard.findViewById(button).performClick();
        // The caller's T is not checked here; a wrong type fails with a ClassCastException where
        // the result is assigned.
        return (T) next(dashboard);
    }

    /**
     * Sets dashboard to whatever screen the card tap started.
     */
    private void fromHome() {
        MainActivity home = launchHome().get();
        tapCard(home);
        dashboard = next(home);
    }

    /** the activity the given one starts next, created as the system would */
    private Activity next(Activity from) {
        // Idling first lets the pending start request be issued before it is looked up.
        idle();
        screen = startedNext(from, Activity.class);
        return screen.get();
    }

    /** taps the zone's row, turns the picker to the minutes and taps Done */
    private void pickMinutes(ScheduleManualWateringActivity watering, RecyclerView rows, int zone, int minutes) {
        row(rows, zone).performClick();
        // The minutes are set on the picker through the activity's binding, not through touch
        // input.
        watering.binding.dateSingleDayPicker.setMinutes(minutes);
        watering.findViewById(R.id.durationDoneButton).performClick();
        idle();
    }

    private static View row(RecyclerView rows, int position) {
        rows.scrollToPosition(position);
        // Polls up to 50 × 20 ms = 1 s of looper time until the row at that position is bound; if
        // it never binds, the line after throws a NullPointerException.
        for (int i = 0; i < 50 && rows.findViewHolderForAdapterPosition(position) == null; i++) idleFor(20);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private void clickStop(Activity activity) {
        View stop = null;
        // Scans every touchable view and keeps the last TextView whose text is exactly "Stop".
        for (View v : activity.getWindow().getDecorView().getTouchables())
            if (v instanceof TextView && "Stop".contentEquals(((TextView) v).getText())) stop = v;
        // If no view matched, stop is null and this throws, failing the test.
        stop.performClick();
    }

    private List<int[]> queue() {
        // Copies the list while holding the sip's monitor; the int arrays inside are shared, not
        // copied.
        synchronized (hosts.controller.sip) {
            return new ArrayList<>(hosts.controller.sip.queue);
        }
    }

    /**
     * Formats with the app context, so it matches what the screens show, for example R.string.days
     * with 3.
     */
    private static String getString(int id, Object... args) {
        return ZaltaTroApplication.getContext().getString(id, args);
    }

    /**
     * Advances the main looper's clock by that much and runs whatever becomes due.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** runs the main looper, then until the condition holds */
    private static void await(BooleanSupplier condition) {
        // Idles once first so that work already posted runs before the condition is polled.
        idle();
        ControllerCalls.await(condition);
    }
}
