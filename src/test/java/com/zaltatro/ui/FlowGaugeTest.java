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
        hosts.controller.sip.flowMonitorOn = true;
        java.util.Arrays.fill(hosts.controller.sip.flowLearned, 0, 6, true);

        // home card -> dashboard -> manual watering: program A's row starts it
        ScheduleManualWateringActivity watering = fromHome(ControllerHomepageDetailActivityNewer.class, R.id.remoteButton, ScheduleManualWateringActivity.class);
        RecyclerView rows = watering.findViewById(R.id.scheduleList);
        await(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 5);
        View runA = null;
        for (int p = 0; runA == null; p++) runA = row(rows, p).findViewById(R.id.runButton);
        runA.performClick();
        await(() -> !hosts.controller.sip.queue.isEmpty());

        View gaugeButton = watering.findViewById(R.id.flowRateButton);
        await(() -> gaugeButton.getVisibility() == View.VISIBLE && gaugeButton.isEnabled());
        gaugeButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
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
        assertEquals(expected, gauge.binding.valueText.getText().toString());
        assertEquals(watering.getString(R.string.flowUpdated), gauge.binding.titleText.getText().toString());
    }

    // ---------------------------------------------------------------------------------------

    /** the stand-in controller, stored as setup leaves it (named, in the list, EULA accepted) */
    private void storeController(String model) throws Exception {
        hosts = StandIns.start(model, null).pointAppHere();
        ControllerCalls.storeController(hosts, ControllerType.valueOf(model), null);
    }

    /** home list: tap the card, then on the dashboard the view that leads to the screen */
    private <T extends Activity> T fromHome(Class<? extends Activity> dashboard, int button, Class<T> screen) {
        MainActivity home = launchHome().get();
        tapCard(home);
        Activity board = next(home, dashboard);
        RecyclerView boardCards = board.findViewById(R.id.stationCards);
        await(() -> boardCards.getAdapter() != null && boardCards.getAdapter().getItemCount() >= 4);   // loaded
        board.findViewById(button).performClick();
        return next(board, screen);
    }

    private static View row(RecyclerView rows, int position) {
        rows.scrollToPosition(position);
        await(() -> rows.findViewHolderForAdapterPosition(position) != null);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }
}
