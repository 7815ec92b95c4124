/*
 * Drives ScheduleTemplateActivity the two ways it is started and checks what it stores and offers.
 * Every screen change goes through the activity's navigation host: current() reads the fragment on
 * show, and idle() runs the main looper after each click so the posted navigation and dialogs take
 * effect. The first test builds a template from the app settings, saves it, then checks a fresh
 * activity lists it and reopens it. The second test brings setup to its Complete step, checks the
 * activity it starts for a result, then sends a result back. drawnRow, zoneRateButton and collect
 * find views inside lists and layouts.
 */
package com.zaltatro.ui;

import static com.zaltatro.ControllerCalls.appSettings;
import static com.zaltatro.ControllerCalls.click;
import static com.zaltatro.ControllerCalls.launchHome;
import static com.zaltatro.ControllerCalls.layOut;
import static com.zaltatro.ControllerCalls.next;
import static com.zaltatro.ControllerCalls.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltatro.presenter.ControllerSetupPresenter;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.model.RBProgram;
import com.zaltatro.rainbirdlib.model.RBProgramBasedController;
import com.zaltatro.schedule.ScheduleTemplate;

import java.util.ArrayList;
import java.util.List;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zaltatro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Schedule templates through ScheduleTemplateActivity as AppSettingsActivity starts it
 * (no extras: the template list) and as the end of setup starts it (createTemplate extras).
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTemplateJobsTest {

    /**
     * Clicks that navigate or open a dialog only post work to the main looper, so every step that
     * changes the screen is followed by this call before the next fragment is read.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The primary navigation fragment of the host's child manager is the screen now shown. Callers
     * cast it to the screen they expect, so a ClassCastException means navigation did not reach
     * that screen.
     */
    private static Fragment current(ScheduleTemplateActivity activity) {
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.schedule_nav_host_fragment_container);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    @Test
    public void templateCreatedFromAppSettings_isListedByNameAndItsEditButtonOpensIt() {
        ScheduleTemplateActivity activity = fromAppSettings();
        ScheduleTemplateSelectFragment select = (ScheduleTemplateSelectFragment) current(activity);
        // Create opens the empty template screen, whose program button then shows a bottom sheet
        // for picking a program.
        select.binding.createScheduleTemplateButton.performClick();
        idle();
        ScheduleTemplateFragment templateScreen = (ScheduleTemplateFragment) current(activity);
        templateScreen.binding.programButton.performClick();
        idle();
        BottomNavFragment sheet = null;
        // The sheet is looked for among the fragments of the current screen's parent manager, not
        // as the primary fragment. If several match, the last one found is kept, and null fails
        // the assertion below.
        for (Fragment f : current(activity).getParentFragmentManager().getFragments()) {
            if (f instanceof BottomNavFragment) sheet = (BottomNavFragment) f;
        }
        assertNotNull("program sheet shown", sheet);
        sheet.binding.secondText.performClick(); // Program A
        idle();
        AddProgramFragment program = (AddProgramFragment) current(activity);

        // One start time (06:30), one watering day, 10 minutes on zones 1 and 2.
        program.binding.intervalLabelA.performClick(); // "+ Start time"
        idle();
        // Tapping the start-time label opens a TimePickerDialog. Setting 6:30 and sending the
        // positive click acts as the user's OK.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(6, 30);
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
        idle();
        program.binding.repeatLabel.performClick(); // Monday
        // Two passes, for index 0 and 1 (zones 1 and 2). Each pass opens that zone's duration
        // panel, sets 10 minutes and confirms it, which gives the two zones with run time that are
        // asserted later.
        for (int zone = 0; zone < 2; zone++) {
            zoneRateButton(program.binding.extraLayoutC, zone).performClick();
            program.binding.dateTimePicker.setMinutes(10);
            program.binding.cancelButton.performClick(); // the duration panel's OK
        }
        // The activity's one save button is Done for whichever screen is shown, so three clicks in
        // a row step back from program to template to list. The last click stores the templates
        // and closes the activity.
        activity.binding.saveButton.performClick(); // Done on the program
        idle();
        ((ScheduleTemplateFragment) current(activity)).binding.templateName.setText("Spring Beds");
        activity.binding.saveButton.performClick(); // Done on the template
        idle();
        activity.binding.saveButton.performClick(); // Done on the list: stored, closed
        idle();
        assertTrue(activity.isFinishing());

        // A second, fresh activity reads what was stored, so these checks cover the saved data and
        // not the closed activity's memory.
        ScheduleTemplateActivity reopened = fromAppSettings();
        ArrayList<ScheduleTemplate> listed = reopened.loadTemplates();
        assertEquals(1, listed.size());
        RBProgram saved = listed.get(0).getRbPrograms().get(0);
        assertTrue(saved.scheduleIsValid());
        // Only zones whose run time is above zero are counted. Zones 1 and 2 at 10 minutes give 2.
        long zonesWithRunTime = saved.getStationProgramList().stream().filter(s -> s.getRunTime() > 0).count();
        assertEquals(2, zonesWithRunTime);
        // the templates screen draws the template by name; its edit button opens it with its program
        View row = drawnRow(((ScheduleTemplateSelectFragment) current(reopened)).binding.recyclerView, 0);
        assertEquals(List.of("Spring Beds"), texts(row));
        click(row.findViewById(R.id.edit_button));
        ScheduleTemplateFragment opened = (ScheduleTemplateFragment) current(reopened);
        assertEquals("Spring Beds", opened.binding.templateName.getText().toString());
        // The opened template's first row names the program as its default name, " - ", and its
        // name.
        assertTrue(texts(drawnRow(opened.binding.recyclerView, 0)).contains(saved.getDefaultName() + " - " + saved.getName()));
    }

    @Test
    public void templateCreatedAtTheEndOfSetup_isOfferedToTheController() {
        ControllerSetupActivity setup = Robolectric.buildActivity(ControllerSetupActivity.class).setup().get();
        RBProgramBasedController rc2 = new RBProgramBasedController();
        rc2.setType(ControllerType.RC2);
        RBProgram programA = new RBProgram();
        programA.setNumber(1);
        rc2.setPrograms(new ArrayList<>(List.of(programA)));
        // The presenter is read from its private field so an RC2 controller with one program
        // (number 1) can be put in place before the Complete step is drawn.
        ReflectionHelpers.<ControllerSetupPresenter>getField(setup, "presenter").setController(rc2);
        setup.showStep(ControllerSetupPresenter.SetupStep.Complete);
        idle();
        setup.findViewById(R.id.create_schedule_template_button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(setup).getNextStartedActivityForResult();
        assertEquals(ScheduleTemplateActivity.class.getName(), started.intent.getComponent().getClassName());
        // The template screen is started for a result with request code 7014. The result below is
        // sent back with that same intent.
        assertEquals(7014, started.requestCode);

        // the template screen stored "Template 1" as the one to load and closed with RESULT_OK
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("templateToLoad", "Template 1").apply();
        // The templateToLoad preference is written before the result arrives, as the template
        // screen leaves it, so the result handler finds a template name. The result carries
        // templateCreated as the string "true".
        shadowOf(setup).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("templateCreated", "true"));
        idle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The result should end with the latest dialog showing the save_complete_message text.
        assertEquals(setup.getString(R.string.save_complete_message), message.getText().toString());
    }

    /** home screen, its left toolbar button (App settings), then the templates button there */
    private static ScheduleTemplateActivity fromAppSettings() {
        // eulaAccepted is written before the home screen launches. appSettings then opens the
        // settings screen from home, and next returns the ScheduleTemplateActivity started by the
        // templates button.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("eulaAccepted", true).apply();
        AppSettingsActivity settings = appSettings(launchHome().get());
        click(settings.findViewById(R.id.manage_template_button));
        return next(settings, ScheduleTemplateActivity.class);
    }

    /** the row the list draws at the position, once laid out */
    private static View drawnRow(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a row that has not been laid out, so
        // the list is laid out first and a missing row fails with the position in the message.
        layOut(list);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position + " drawn", holder);
        return holder.itemView;
    }

    /**
     * Every programmedRateButton under the layout is gathered in depth-first order, and index 0 is
     * the first one drawn. An index past the number found throws IndexOutOfBoundsException.
     */
    private static View zoneRateButton(ViewGroup zones, int index) {
        List<View> found = new ArrayList<>();
        collect(zones, R.id.programmedRateButton, found);
        return found.get(index);
    }

    /**
     * Pre-order walk: a view is added before its children are visited, so the order follows the
     * layout tree. Views that are not ViewGroups end the recursion.
     */
    private static void collect(View v, int id, List<View> out) {
        if (v.getId() == id) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
        }
    }
}
