package com.zaltatro.ui;

import static com.zaltatro.ControllerCalls.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zaltatro.ControllerCalls;
import com.zaltatro.R;
import com.zaltatro.common.UnitPreferences;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.universal.UniversalConstants;
import com.zaltatro.standin.StandIns;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The live flow gauge of an ESP-ME3 with its flow monitor on, reached from the home list. */
@RunWith(RobolectricTestRunner.class)
public class FlowGaugeTest {

    private StandIns hosts;

    @After
    public void tearDown() {
        disconnect(hosts);
    }

    @Test
    public void theGaugeOfARunningProgramShowsTheControllersFlowRate() throws Exception {
        storeController("ESP_ME3");
        // The monitor being on and zones 1 to 6 (indices 0 to 5) being learned are what the
        // dashboard reads on its second load.
        hosts.controller.sip.flowMonitorOn = true;
        java.util.Arrays.fill(hosts.controller.sip.flowLearned, 0, 6, true);

        // home card -> dashboard -> manual watering: program A's row starts it; Close, then Back to the home list
        ControllerHomepageDetailActivityNewer board = dashboard();
        ScheduleManualWateringActivity watering = wateringScreen(board);
        RecyclerView rows = watering.findViewById(R.id.scheduleList);
        await(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 5);
        View runA = null;
        // Rows without a run button are skipped; the first row that has one is program A's. If no
        // row has one, row's wait times out.
        for (int p = 0; runA == null; p++) runA = row(rows, p).findViewById(R.id.runButton);
        runA.performClick();
        // The screen is left only once the controller has queued the program.
        await(() -> !hosts.controller.sip.queue.isEmpty());
        click(watering.binding.topToolbarText.cancelButton);
        board.getOnBackPressedDispatcher().onBackPressed();
        // Runs what Back posted before the card is tapped again.
        idle();

        // the card again: the dashboard loads while zone 1 runs (and reads its flow monitor and learned zones); manual watering's Flow button opens the gauge
        watering = wateringScreen(dashboard());
        View gaugeButton = watering.findViewById(R.id.flowRateButton);
        await(() -> gaugeButton.getVisibility() == View.VISIBLE && gaugeButton.isEnabled());
        gaugeButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Looked up by fragment tag only after the looper has run the transaction that shows it.
        FlowMeterDialog gauge = (FlowMeterDialog) watering.getFragmentManager().findFragmentByTag("dialog");
        // zone 1 runs at its learned 1.2 L/s; the gauge asks after its 15 s countdown
        String expected = String.format("%.1f %s", 1.2f * UniversalConstants.LPS_TO_GPM, UnitPreferences.getFlowUnits().getShortLabel());
        long deadline = System.currentTimeMillis() + 60_000;
        // the clock moves in short steps and the reply is handled between them, so the countdown's next tick does not overwrite its title
        while (!expected.contentEquals(gauge.binding.valueText.getText()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            if (!expected.contentEquals(gauge.binding.valueText.getText())) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Asserted after the loop, so a time-out reports the text actually shown.
        assertEquals(expected, gauge.binding.valueText.getText().toString());
        // The title shows the updated message, not the countdown.
        assertEquals(watering.getString(R.string.flowUpdated), gauge.binding.titleText.getText().toString());
    }

    // ---------------------------------------------------------------------------------------

    /** the stand-in controller, stored as setup leaves it (named, in the list, EULA accepted) */
    private void storeController(String model) throws Exception {
        hosts = startWhenFree(model, null);
        // ControllerType.valueOf(model) requires model to be the exact name of an enum constant.
        ControllerCalls.storeController(hosts, ControllerType.valueOf(model), null);
    }

    /** home list: a tap on the card opens the dashboard, once loaded */
    private static ControllerHomepageDetailActivityNewer dashboard() {
        MainActivity home = launchHome().get();
        tapCard(home);
        ControllerHomepageDetailActivityNewer board = next(home, ControllerHomepageDetailActivityNewer.class);
        RecyclerView boardCards = board.findViewById(R.id.stationCards);
        await(() -> boardCards.getAdapter() != null && boardCards.getAdapter().getItemCount() >= 4);   // loaded
        return board;
    }

    /** the dashboard's watering button and the manual watering screen it opens */
    private static ScheduleManualWateringActivity wateringScreen(Activity board) {
        board.findViewById(R.id.remoteButton).performClick();
        return next(board, ScheduleManualWateringActivity.class);
    }

    private static View row(RecyclerView rows, int position) {
        // Scrolls first, so a holder is bound even for a position that was off screen.
        rows.scrollToPosition(position);
        await(() -> rows.findViewHolderForAdapterPosition(position) != null);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }
}
