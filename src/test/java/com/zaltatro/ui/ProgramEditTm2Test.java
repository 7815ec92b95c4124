package com.zaltatro.ui;

import static com.zaltatro.ControllerCalls.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zaltatro.R;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.standin.ControllerSip;
import com.zaltatro.standin.StandIns;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Program editing on an ESP-TM2 (ProgramEditActivity), reached as the user reaches it: the home
 * list, the controller's card, then the dashboard's "+" program sheet or a program card.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgramEditTm2Test {

    /**
     * Started by each test; tearDown disconnects it.
     */
    private StandIns hosts;

    @After
    public void tearDown() {
        disconnect(hosts);
    }

    /**
     * Program C has index 2 in the sip arrays; 05:00 and 19:30 become 300 and 1170 minutes.
     */
    @Test
    public void addsAProgramWithTwoStartsWeekdaysAndTwoZones() throws Exception {
        hosts = StandIns.start("ESP_TM2", "secret").pointAppHere();
        ActivityController<ControllerDetailActivityNewer> screen = dashboard(hosts, "ESP_TM2", ControllerDetailActivityNewer.class);
        ControllerDetailActivityNewer dashboard = screen.get();

        // "+" program, then program C in the sheet
        dashboard.findViewById(R.id.addProgramButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.programCText).performClick();
        ProgramEditActivity editor = openStarted(dashboard, ProgramEditActivity.class);

        clickText(editor.findViewById(R.id.frequencyGroup), editor.getString(R.string.perso));
        ViewGroup days = editor.findViewById(R.id.daysLayout);
        // the program starts with every day: weekdays only
        days.getChildAt(0).performClick();   // Sunday
        days.getChildAt(6).performClick();   // Saturday
        setStartTime(editor, editor.findViewById(R.id.addStartTimeButton), 5, 0);
        setStartTime(editor, editor.findViewById(R.id.addStartTimeButton), 19, 30);
        ViewGroup zones = editor.findViewById(R.id.stationRowsLayout);
        // Child 3 of a zone row adds a minute on each click, as the asserts show: 12 clicks for
        // zone 1 and 7 for zone 2.
        for (int i = 0; i < 12; i++) ((ViewGroup) zones.getChildAt(0)).getChildAt(3).performClick();
        for (int i = 0; i < 7; i++) ((ViewGroup) zones.getChildAt(1)).getChildAt(3).performClick();
        editor.findViewById(R.id.saveButton).performClick();
        await(editor::isFinishing);

        ControllerSip sip = hosts.controller.sip;
        assertEquals(300, sip.startMinutes[2][0]);
        assertEquals(1170, sip.startMinutes[2][1]);
        // Bit i matches day child i, so clearing child 0 (Sunday) and child 6 (Saturday) leaves
        // 0b0111110.
        assertEquals(0b0111110, sip.customDays[2]);
        assertEquals(12, sip.runMinutes[2][0]);
        assertEquals(7, sip.runMinutes[2][1]);

        // back on the dashboard, program C has its card
        returnTo(screen, editor);
        RecyclerView cards = dashboard.findViewById(R.id.stationCards);
        // The dashboard reloads after the result and must show five cards.
        await(() -> cards.getAdapter().getItemCount() == 5);
    }

    @Test
    public void movesAStartTimeDropsADayAndRefusesAStartAlreadyUsed() throws Exception {
        hosts = StandIns.start("ESP_TM2", "secret").pointAppHere();
        ActivityController<ControllerDetailActivityNewer> screen = dashboard(hosts, "ESP_TM2", ControllerDetailActivityNewer.class);
        programCard(screen.get().findViewById(R.id.stationCards), 0).performClick();
        ProgramEditActivity editor = openStarted(screen.get(), ProgramEditActivity.class);
        ViewGroup starts = editor.findViewById(R.id.startTimesLayout);

        // program A starts at 06:00 and 18:30: a third start at 18:30 is refused
        setStartTime(editor, editor.findViewById(R.id.addStartTimeButton), 18, 30);
        // Refusal shows up as a dialog whose text contains startTimeExists, and the start count
        // stays at 2.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(editor.getString(R.string.startTimeExists)));
        assertEquals(2, starts.getChildCount());

        // Tapping the first start replaces 06:00 with 07:00 (420); 18:30 stays at 1110.
        setStartTime(editor, starts.getChildAt(0), 7, 0);
        ((ViewGroup) editor.findViewById(R.id.daysLayout)).getChildAt(0).performClick();   // no Sundays
        editor.findViewById(R.id.saveButton).performClick();
        await(editor::isFinishing);
        assertEquals(List.of(420, 1110), List.of(hosts.controller.sip.startMinutes[0][0], hosts.controller.sip.startMinutes[0][1]));
        // With only Sunday's bit cleared, the mask is 0b1111110.
        assertEquals(0b1111110, hosts.controller.sip.customDays[0]);
    }

    // ---------------------------------------------------------------------------------------

    /**
     * The dashboard as a person reaches it: the stand-in controller stored as setup stores it (the
     * only one in the list), the home list, a tap on its card, and the screen the tap opens.
     */
    static <T extends Activity> ActivityController<T> dashboard(StandIns hosts, String model, Class<T> screen) throws Exception {
        // The null third argument stores the controller without the serial that
        // ManualWateringJobsTest passes.
        storeController(hosts, ControllerType.valueOf(model), null);
        MainActivity home = launchHome().get();
        tapCard(home);
        ActivityController<T> dashboard = Robolectric.buildActivity(screen, started(home, screen)).setup();
        RecyclerView cards = dashboard.get().findViewById(R.id.stationCards);
        // Four or more cards are taken to mean the dashboard has loaded.
        await(() -> cards.getAdapter() != null && cards.getAdapter().getItemCount() >= 4);
        return dashboard;
    }

    /** the card of the n-th program (or zone) on the dashboard, scrolled into view */
    static View programCard(RecyclerView cards, int n) {
        // Only cards tagged with a Long count; found++ compares before it increments, so n = 0
        // returns the first tagged card.
        for (int position = 0, found = 0; position < cards.getAdapter().getItemCount(); position++) {
            cards.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idle();
            View card = cards.findViewHolderForAdapterPosition(position).itemView;
            if (card.getTag() instanceof Long && found++ == n) return card;
        }
        // Reached when fewer than n + 1 tagged cards exist.
        throw new AssertionError("no card " + n);
    }

    /** the screen the activity started (of this class), created as Android would */
    static <T extends Activity> T openStarted(Activity from, Class<T> screen) {
        T started = Robolectric.buildActivity(screen, started(from, screen)).setup().get();
        // Waits for zone rows, so this works only for screens that have stationRowsLayout.
        await(() -> ((ViewGroup) started.findViewById(R.id.stationRowsLayout)).getChildCount() > 0);
        return started;
    }

    /**
     * Follows Android's order: pause the dashboard, deliver the editor's result code and intent to
     * the request it started for result, then resume and idle so the dashboard can react.
     */
    static void returnTo(ActivityController<? extends Activity> dashboard, Activity editor) {
        dashboard.pause();
        shadowOf(dashboard.get()).receiveResult(shadowOf(dashboard.get()).getNextStartedActivityForResult().intent,
                shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        dashboard.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** taps a start time (or the add button) and picks the time in the dialog that opens */
    static void setStartTime(Activity screen, View button, int hour, int minute) {
        button.performClick();
        // The click must have opened a TimePickerDialog; any other dialog makes this cast throw.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * find comes from the static import; assertNotNull fails with the missing text as the message.
     */
    static void clickText(View root, String text) {
        View view = find(root, text);
        assertNotNull(text, view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects the text of every TextView under view, depth first.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
