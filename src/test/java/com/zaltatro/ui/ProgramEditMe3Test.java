package com.zaltatro.ui;

import static com.zaltatro.ControllerCalls.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.zaltatro.R;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.rpc.RPCResponse;
import com.zaltatro.rainbirdlib.universal.UniversalRequestManager;
import com.zaltatro.rainbirdlib.universal.dto.RBCycleSoakRequestResponse;
import com.zaltatro.standin.ControllerSip;
import com.zaltatro.standin.StandIns;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Program editing on an ESP-ME3, a universal controller (ProgramEditUniActivity): from the
 * dashboard's program card, cycle and soak and the run time of a zone; and the cycle and soak
 * screen (CycleSoakActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class ProgramEditMe3Test {

    /**
     * Passed as the first argument of cdtGet and cdtSet; the second is the zero-based zone index,
     * so 1 is zone 2.
     */
    private static final int CYCLE = 0x0A, SOAK = 0x0B;   // the controller's cycle and soak data ids
    private StandIns hosts;

    @After
    public void tearDown() {
        disconnect(hosts);
    }

    @Test
    public void setsCycleSoakAndTheRunTimeOfAZone() throws Exception {
        hosts = StandIns.start("ESP_ME3", "secret").pointAppHere();
        ActivityController<ControllerHomepageDetailActivityNewer> screen =
                ProgramEditTm2Test.dashboard(hosts, "ESP_ME3", ControllerHomepageDetailActivityNewer.class);
        RecyclerView cards = screen.get().findViewById(R.id.stationCards);
        ProgramEditTm2Test.programCard(cards, 0).performClick();
        ProgramEditUniActivity editor = ProgramEditTm2Test.openStarted(screen.get(), ProgramEditUniActivity.class);

        // zone 2's row: cycle and soak on, cycle 8 min, then the run time 25 min
        View zone = ((ViewGroup) editor.findViewById(R.id.stationRowsLayout)).getChildAt(1);
        zone.findViewById(R.id.cycleToggle).performClick();
        zone.findViewById(R.id.maxCycleButton).performClick();
        // Hours 0 and minutes 8 give an 8-minute cycle.
        pick(editor, 0, 8);
        zone.findViewById(R.id.programmedRateButton).performClick();
        // Hours 0 and minutes 25 give a 25-minute run time.
        pick(editor, 0, 25);
        editor.findViewById(R.id.saveButton).performClick();
        // Saving writes to the controller before the editor finishes, so the asserts below only
        // run once the writes are done.
        await(editor::isFinishing);

        ControllerSip sip = hosts.controller.sip;
        assertEquals(8, sip.cdtGet(CYCLE, 1, 0, 0));
        // No soak was picked in this test, yet 5 is expected for zone 2 after cycle and soak is
        // turned on.
        assertEquals(5, sip.cdtGet(SOAK, 1, 0, 0));
        // runMinutes is indexed [program][zone]: program A, zone 2.
        assertEquals(25, sip.runMinutes[0][1]);
        assertEquals(10, sip.runMinutes[0][0]);
    }

    /**
     * The cycle and soak screen, which the app declares for the host, started with its extra: the
     * soak picked for zone 2 is saved, and zone 1's stored cycle and soak stay as they were.
     */
    @Test
    public void cycleSoakScreenSavesThePickedSoakAndKeepsTheOtherZones() throws Exception {
        hosts = StandIns.start("ESP_ME3", "secret").pointAppHere();
        ControllerSip sip = hosts.controller.sip;
        // Zone 1 (index 0) gets 8 and 12, which must survive the save unchanged.
        sip.cdtSet(CYCLE, 0, 0, 0, 8);
        sip.cdtSet(SOAK, 0, 0, 0, 12);
        sip.cdtSet(CYCLE, 1, 0, 0, 5);
        sip.cdtSet(SOAK, 1, 0, 0, 5);
        ActivityController<ControllerHomepageDetailActivityNewer> dashboard =
                ProgramEditTm2Test.dashboard(hosts, "ESP_ME3", ControllerHomepageDetailActivityNewer.class);
        Intent intent = new Intent(dashboard.get(), CycleSoakActivity.class)
                .putExtra("ControllerID_Extra", dashboard.get().getIntent().getLongExtra("ControllerID_Extra", 0));
        CycleSoakActivity screen = Robolectric.buildActivity(CycleSoakActivity.class, intent).setup().get();
        RecyclerView zones = screen.findViewById(R.id.cycleSoakPerZoneList);
        // The soak button is only usable once row 1 is bound and its data row is visible, which
        // happens after the controller's values load.
        await(() -> zones.getAdapter() != null && zones.findViewHolderForAdapterPosition(1) != null
                && zones.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.cycleSoakDataRow).getVisibility() == View.VISIBLE);

        zones.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.minSoakButton).performClick();
        // Hours 0 and minutes 12 give a 12-minute soak.
        pick(screen, 0, 12);
        screen.findViewById(R.id.saveButton).performClick();
        await(screen::isFinishing);

        // Order is zone 1 cycle, zone 1 soak, zone 2 cycle, zone 2 soak; only zone 2's soak
        // changes from 5 to 12.
        assertEquals(List.of(8, 12, 5, 12), List.of(sip.cdtGet(CYCLE, 0, 0, 0), sip.cdtGet(SOAK, 0, 0, 0), sip.cdtGet(CYCLE, 1, 0, 0), sip.cdtGet(SOAK, 1, 0, 0)));
    }

    /** the cycle and soak of every zone, written as the template loader writes them (setISKCycleSoak) */
    @Test
    public void writesTheCycleAndSoakOfTheZonesAsTheTemplateLoaderDoes() throws Exception {
        hosts = StandIns.start("ESP_ME3", "secret").pointAppHere();
        ProgramEditTm2Test.dashboard(hosts, "ESP_ME3", ControllerHomepageDetailActivityNewer.class);
        RBCycleSoakRequestResponse cycleSoak = new RBCycleSoakRequestResponse(ControllerType.ESP_ME3);
        // Arrays are indexed by zone, so index 1 is zone 2; the other zones keep the values the
        // constructor gives them.
        cycleSoak.cycleMinutes[1] = 8;
        cycleSoak.soakMinutes[1] = 5;
        List<RPCResponse> replies = new ArrayList<>();
        UniversalRequestManager.getInstance().setISKCycleSoak(cycleSoak, ControllerType.ESP_ME3, callback(replies));
        // The callback adds each reply to the list, so this waits for the first reply.
        await(() -> !replies.isEmpty());

        ControllerSip sip = hosts.controller.sip;
        assertEquals(List.of(8, 5), List.of(sip.cdtGet(CYCLE, 1, 0, 0), sip.cdtGet(SOAK, 1, 0, 0)));
    }

    /** the duration picker the row opened: the wheels, then Done */
    private static void pick(Activity editor, int hours, int minutes) {
        SingleDateAndTimePicker picker = editor.findViewById(R.id.durationPicker);
        picker.setHours(hours);
        picker.setMinutes(minutes);
        ProgramEditTm2Test.clickText(editor.findViewById(R.id.durationLayout), "Done");
        // Running the main looper lets the Done click's posted work finish before the caller goes
        // on.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
