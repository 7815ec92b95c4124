package com.zaltatro.ui;

import static com.zaltatro.ControllerCalls.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltatro.R;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.standin.StandIns;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The zones screen (AddStationActivity) from the dashboard's zone button on an ESP-TM2: a zone
 * put in use and named, another taken out of use.
 */
@RunWith(RobolectricTestRunner.class)
public class ZonesEditTest {

    private StandIns hosts;

    @After
    public void tearDown() {
        disconnect(hosts);
    }

    @Test
    public void enablesAndNamesAZoneAndTakesAnotherOutOfUse() throws Exception {
        hosts = StandIns.start("ESP_TM2", "secret").pointAppHere();
        ActivityController<ControllerDetailActivityNewer> screen =
                ProgramEditTm2Test.dashboard(hosts, "ESP_TM2", ControllerDetailActivityNewer.class);
        // zone 6 is wired but was taken out of use earlier, as the zones screen stores it
        long id = screen.get().getIntent().getLongExtra("ControllerID_Extra", 0);
        RBController controller = ControllerManager.getInstance().getController(id);
        // Stored as disabled before the zones screen opens, so the screen reads zone 6 as out of
        // use.
        controller.getStationWithNumber(6).setEnabled(false);
        ControllerManager.getInstance().updateStationsAndPrograms(controller);

        screen.get().findViewById(R.id.addStationButton).performClick();
        // peek leaves the intent queued, so the started class is taken from it rather than fixed
        // here.
        android.content.Intent intent = shadowOf(screen.get()).peekNextStartedActivityForResult().intent;
        AddStationActivity zones = (AddStationActivity) Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(AddStationActivity.class), intent).setup().get();
        ListView list = zones.findViewById(R.id.listView);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6);

        // Row positions are 0-based: position 2 is zone 3, which row() checks against the number
        // label.
        row(list, 2).findViewById(R.id.statusToggle).performClick();          // zone 3 out of use
        assertFalse(((android.widget.ToggleButton) row(list, 5).findViewById(R.id.statusToggle)).isChecked());
        row(list, 5).findViewById(R.id.statusToggle).performClick();          // zone 6 in use again
        ((EditText) row(list, 5).findViewById(R.id.nameText)).setText("Roses");
        zones.findViewById(R.id.saveButton).performClick();
        assertTrue(zones.isFinishing());

        RBController stored = ControllerManager.getInstance().getController(id);
        assertTrue(stored.getStationWithNumber(6).isEnabled());
        assertEquals("Roses", stored.getStationWithNumber(6).getName());
        assertFalse(stored.getStationWithNumber(3).isEnabled());
        // zone 3's run time in program A is gone on the controller, zone 1's stays
        await(() -> hosts.controller.sip.runMinutes[0][2] == 0);
        assertEquals(10, hosts.controller.sip.runMinutes[0][0]);
    }

    @Test
    public void aNameTypedAndTakenBackKeepsTheZonesName() throws Exception {
        hosts = StandIns.start("ESP_TM2", "secret").pointAppHere();
        ActivityController<ControllerDetailActivityNewer> screen =
                ProgramEditTm2Test.dashboard(hosts, "ESP_TM2", ControllerDetailActivityNewer.class);
        long id = screen.get().getIntent().getLongExtra("ControllerID_Extra", 0);
        String name = ControllerManager.getInstance().getController(id).getStationWithNumber(2).getName();

        screen.get().findViewById(R.id.addStationButton).performClick();
        android.content.Intent intent = shadowOf(screen.get()).peekNextStartedActivityForResult().intent;
        AddStationActivity zones = (AddStationActivity) Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(AddStationActivity.class), intent).setup().get();
        ListView list = zones.findViewById(R.id.listView);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6);

        EditText nameText = row(list, 1).findViewById(R.id.nameText);
        nameText.setText(name + "s");                                         // a letter typed
        // The net edit is none, so the saved name must equal the one read before.
        nameText.setText(name);                                               // and taken back
        zones.findViewById(R.id.saveButton).performClick();
        assertTrue(zones.isFinishing());

        assertEquals(name, ControllerManager.getInstance().getController(id).getStationWithNumber(2).getName());
    }

    private static View row(ListView list, int position) {
        // Laid out and idled first, so the rows exist as children.
        layOut(list);
        idle();
        // getChildAt counts only the rows on screen, hence the offset by the first visible
        // position.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertEquals(String.valueOf(position + 1), ((TextView) row.findViewById(R.id.numberLabel)).getText().toString());
        return row;
    }
}
