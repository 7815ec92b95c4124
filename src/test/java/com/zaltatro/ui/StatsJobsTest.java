package com.zaltatro.ui;

import static com.zaltatro.ControllerCalls.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;
import com.zaltatro.ControllerCalls;
import com.zaltatro.R;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.standin.StandIns;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;

/** Water statistics of an ST8 (the dashboard's stats button) against the stand-in controller. */
@RunWith(RobolectricTestRunner.class)
public class StatsJobsTest {

    private StandIns hosts;
    private RBController controller;

    @After
    public void tearDown() {
        disconnect(hosts);
    }

    @Test
    public void waterStatisticsFromTheDashboardShowTheControllersMinutes() throws Exception {
        // This overload also sets the hosts and controller fields, and it takes only the model
        // name.
        storeController("ST8X_WF2");
        LocalDate today = hosts.controller.sip.now().toLocalDate();
        // Each array has eight entries, one per zone index, so 30 minutes goes to the first zone
        // today and 45 minutes to the second zone two months ago.
        hosts.controller.sip.wateredMinutes.put(today, new int[]{30, 0, 0, 0, 0, 0, 0, 0});
        hosts.controller.sip.wateredMinutes.put(today.minusMonths(2), new int[]{0, 45, 0, 0, 0, 0, 0, 0});

        StatsActivity stats = fromHome(ControllerDetailActivityNewer.class, R.id.statsButtonLayout, StatsActivity.class);
        BarChart usage = stats.findViewById(R.id.waterUsageChart);
        await(() -> usage.getBarData() != null);
        // this year's bars: the month before last (index 1, bar 11), then this month (bar 13)
        assertEquals(45f, usage.getBarData().getDataSetByIndex(1).getEntryForIndex(10).getY(), 0f);
        assertEquals(30f, usage.getBarData().getDataSetByIndex(1).getEntryForIndex(12).getY(), 0f);
        assertEquals(stats.getString(R.string.minutes, 30), text(stats, R.id.currentGallonsTextView));
        // the schedule asks zones 1-3 for 30 minutes a day: this month's savings are what did not run
        int programmed = 30 * today.getDayOfMonth();
        assertEquals(programmed, (int) ((BarChart) stats.findViewById(R.id.waterSavingsChart)).getBarData().getDataSetByIndex(0).getEntryForIndex(24).getY());
        assertEquals(stats.getString(R.string.minutes, programmed - 30), text(stats, R.id.thisMonthMinutesTextView));
    }

    @Test
    public void aControllerWithNothingProgrammedOrWateredShowsNoCharts() throws Exception {
        storeController("ST8X_WF2");
        // Zeroing every run-minutes array leaves a schedule with nothing programmed, and no
        // watering log entries are added.
        for (int[] minutes : hosts.controller.sip.runMinutes) java.util.Arrays.fill(minutes, 0);
        StatsActivity stats = open(StatsActivity.class);
        // The minutes text reading 0 shows the screen has finished loading, so the null chart data
        // below means no data, not data still loading.
        await(() -> text(stats, R.id.currentGallonsTextView).equals(stats.getString(R.string.minutes, 0)));
        assertNull(((BarChart) stats.findViewById(R.id.waterUsageChart)).getBarData());
        assertNull(((BarChart) stats.findViewById(R.id.waterSavingsChart)).getBarData());
    }

    @Test
    public void flowStatisticsFromTheDashboardsReportCardShowTheLoggedMinutes() throws Exception {
        storeController("ESP_ME3");
        LocalDate today = hosts.controller.sip.now().toLocalDate();
        // Today's 22-entry array puts 20 minutes on the second zone. The single entry 13 months
        // back puts 40 minutes on the first zone.
        hosts.controller.sip.wateredMinutes.put(today, new int[]{0, 20, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        hosts.controller.sip.wateredMinutes.put(today.minusMonths(13), new int[]{40});

        StatsFlowActivity stats = fromHome(ControllerHomepageDetailActivityNewer.class, R.id.reportButton, StatsFlowActivity.class);
        BarChart usage = stats.findViewById(R.id.waterUsageChart);
        await(() -> usage.getBarData() != null);
        // the rightmost bars are this month and the same month a year ago; one further left, a month earlier
        assertEquals(20f, usage.getBarData().getDataSetByIndex(1).getEntryForIndex(11).getY(), 0f);
        assertEquals(40f, usage.getBarData().getDataSetByIndex(0).getEntryForIndex(10).getY(), 0f);
        // The current text here is the plain number followed by the minutesText string, not the
        // minutes format used on the ST8 screen.
        assertEquals("20 " + stats.getString(R.string.minutesText), text(stats, R.id.currentGallonsTextView));
    }

    // ---------------------------------------------------------------------------------------

    /** the stand-in controller, stored as setup leaves it (named, in the list, EULA accepted) */
    private void storeController(String model) throws Exception {
        hosts = StandIns.start(model, null).pointAppHere();
        controller = ControllerCalls.storeController(hosts, ControllerType.valueOf(model), null);
    }

    /** home list: tap the card, then on the dashboard the view that leads to the screen */
    private <T extends Activity> T fromHome(Class<? extends Activity> dashboard, int button, Class<T> screen) {
        MainActivity home = launchHome().get();
        tapCard(home);
        Activity board = next(home, dashboard);
        RecyclerView boardCards = board.findViewById(R.id.stationCards);
        // The report card is the third card, so once the adapter has more than two items the list
        // scrolls to position 2 and the card's button is attached. The wait ends when the button
        // view can be found.
        await(() -> {   // a view of the card list (the report card, third) once it is loaded
            if (boardCards.getAdapter() != null && boardCards.getAdapter().getItemCount() > 2) boardCards.scrollToPosition(2);
            return board.findViewById(button) != null;
        });
        board.findViewById(button).performClick();
        return next(board, screen);
    }

    private <T extends Activity> T open(Class<T> screen) {
        // ControllerID_Extra carries the stored controller's id, so the screen opens without going
        // through the home list or dashboard.
        Intent intent = new Intent(ZaltaTroApplication.getContext(), screen).putExtra("ControllerID_Extra", controller.getId());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        // The cast throws ClassCastException if the id names a view that is not a TextView, and
        // findViewById returning null ends in a NullPointerException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
