package com.zaltatro.ui;

import static com.zaltatro.ControllerCalls.phoneOnWifi;
import static com.zaltatro.ControllerCalls.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zaltatro.R;
import com.zaltatro.common.UnitPreferences;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.rpc.RPCRequestManager;
import com.zaltatro.rainbirdlib.universal.UniversalConstants;
import com.zaltatro.standin.StandIns;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The live flow gauge of an ESP-ME3 with its flow monitor on, reached from the home list. */
@RunWith(RobolectricTestRunner.class)
public class FlowGaugeTest {

    private StandIns hosts;

    @After
    public void tearDown() {
        RPCRequestManager.getInstance().disconnectClient();
        hosts.stop();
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
        while (!expected.contentEquals(gauge.binding.valueText.getText()) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        assertEquals(expected, gauge.binding.valueText.getText().toString());
        assertEquals(watering.getString(R.string.flowUpdated), gauge.binding.titleText.getText().toString());
    }

    // ---------------------------------------------------------------------------------------

    /** the stand-in controller, stored as setup leaves it (named, in the list, EULA accepted) */
    private void storeController(String model) throws Exception {
        for (RBController stored : ControllerManager.getInstance().getAllControllers()) ControllerManager.getInstance().deleteController(stored);
        hosts = StandIns.start(model, null).pointAppHere();
        Context context = ZaltaTroApplication.getContext();
        phoneOnWifi("HomeNetwork");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("eulaAccepted", true).apply();
        RBController controller = ControllerManager.getInstance().createRBController(ControllerType.valueOf(model));
        controller.setName("Garden");
        controller.setIncompleteRecord(false);
        controller.getControllerInfo().getNetworkInfo().setMacAddress(hosts.controller.mac);
        controller.setSerialNumber(hosts.controller.sip.serial);
        ControllerManager.getInstance().updateController(controller);
    }

    /** home list: tap the card, then on the dashboard the view that leads to the screen */
    private <T extends Activity> T fromHome(Class<? extends Activity> dashboard, int button, Class<T> screen) {
        Intent launch = ZaltaTroApplication.getContext().getPackageManager().getLaunchIntentForPackage(ZaltaTroApplication.getContext().getPackageName());
        MainActivity home = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        RecyclerView cards = home.binding.cardList;
        cards.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        cards.layout(0, 0, 1080, 4000);
        cards.findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity board = next(home, dashboard);
        RecyclerView boardCards = board.findViewById(R.id.stationCards);
        await(() -> boardCards.getAdapter() != null && boardCards.getAdapter().getItemCount() >= 4);   // loaded
        board.findViewById(button).performClick();
        return next(board, screen);
    }

    private static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent[] started = {null};
        await(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        T activity = Robolectric.buildActivity(expected, started[0]).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static View row(RecyclerView rows, int position) {
        rows.scrollToPosition(position);
        await(() -> rows.findViewHolderForAdapterPosition(position) != null);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }
}
