/*
 * Exercises controller groups on the home screen against the database reached through
 * ControllerManager. Each test seeds controllers and groups directly, launches MainActivity,
 * drives the app settings, the group editor or the group screen, and checks both the cards shown
 * and what was stored. emptyList clears controllers and groups and sets preferences before each
 * test, so the agreement is accepted and grouping starts switched off. Screens started by another
 * are built by hand from the intent it started, and back pauses and resumes the home screen so it
 * can pick up what those screens changed.
 */
package com.zaltatro.ui;

import static com.zaltatro.ControllerCalls.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.zaltatro.R;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Controller groups from the home screen: created through the app settings' add-group, renamed
 * and deleted from the group's card, opened to list its controllers.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {

    /**
     * The test application's context, used for preferences and the all-controllers group's name.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Default shared preferences: eulaAccepted and groups_enabled are set here and read back by
     * the asserts.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    /** the database outlives a test (one open helper per process): start each from an empty list */
    @Before
    public void emptyList() {
        // Controllers are cleared first, then every stored group, so each test starts with no
        // groups; seed recreates the all-controllers group when it finds no group 1.
        emptyDatabase();
        for (RBGroup group : ControllerManager.getInstance().getAllGroups()) {
            ControllerManager.getInstance().deleteGroup(group);
        }
        // groups_enabled false is the starting state; group() sets it true, and the delete and
        // cancel tests check that it ends false.
        prefs.edit().putBoolean("eulaAccepted", true).putBoolean("groups_enabled", false).apply();
    }

    /**
     * Three controllers, two put into a new group Lawns: the home list must then show the group
     * card followed by the ungrouped Side, and the stored group must hold 2 controllers.
     */
    @Test
    public void createsAGroupOfTwoControllersFromTheAppSettings() {
        seed("Front", 0);
        seed("Back", 1);
        seed("Side", 2);
        ActivityController<MainActivity> home = launchHome();

        AppSettingsActivity settings = appSettings(home.get());
        // The add-group entry is found by its visible text.
        click(find(settings.getWindow().getDecorView(), "Add controller group"));
        GroupEditActivity editor = next(settings, GroupEditActivity.class);
        ((EditText) editor.findViewById(R.id.groupNameText)).setText("Lawns");
        toggle(editor, "Front");
        toggle(editor, "Back");
        click(editor.findViewById(R.id.saveButton));
        // back lets the home screen rebuild its cards after the editor saved.
        back(home);

        // Front and Back have no cards of their own because they are folded into the Lawns card.
        assertEquals(List.of("Lawns", "Side"), cardTexts(home.get()));
        // The member count is the controllers format string filled with 2.
        assertEquals(settings.getString(R.string.controllers, 2),
                ((TextView) card(home.get(), 0).findViewById(R.id.group_member_count)).getText().toString());
        // Looked up by name because the store assigns the id; get() fails the test if no Lawns
        // group was saved.
        RBGroup stored = ControllerManager.getInstance().getAllGroups().stream().filter(g -> "Lawns".equals(g.getName())).findFirst().get();
        assertEquals(2, stored.getControllers().size());
    }

    /**
     * Renaming through the card's edit button must change both the card and the stored group's
     * name.
     */
    @Test
    public void renamesAGroupFromItsCard() {
        RBGroup group = group("Lawns", seed("Front", 0), seed("Back", 1));
        ActivityController<MainActivity> home = launchHome();

        click(card(home.get(), 0).findViewById(R.id.editButton));
        GroupEditActivity editor = next(home.get(), GroupEditActivity.class);
        ((EditText) editor.findViewById(R.id.groupNameText)).setText("Flower beds");
        click(editor.findViewById(R.id.saveButton));
        back(home);

        assertEquals(List.of("Flower beds"), cardTexts(home.get()));
        assertEquals("Flower beds", ControllerManager.getInstance().getGroup(group.getId()).getName());
    }

    /**
     * Deleting the only group: the stored group is gone, its two controllers return as their own
     * cards in order, and grouping is switched off again.
     */
    @Test
    public void deletesAGroupAndItsControllersReturnToTheList() {
        RBGroup group = group("Lawns", seed("Front", 0), seed("Back", 1));
        ActivityController<MainActivity> home = launchHome();

        click(card(home.get(), 0).findViewById(R.id.deleteButton));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the delete and the list refresh run before the asserts.
        idle();

        assertNull(ControllerManager.getInstance().getGroup(group.getId()));
        assertEquals(List.of("Front", "Back"), cardTexts(home.get()));
        // A default of true makes this assert fail if the key were absent, so it checks the app
        // wrote false.
        assertFalse(prefs.getBoolean("groups_enabled", true));
    }

    /**
     * Tapping the group card opens the group screen titled with the group's name and listing only
     * its members; cancel finishes it.
     */
    @Test
    public void opensAGroupAndListsItsControllers() {
        group("Lawns", seed("Front", 0), seed("Back", 1));
        seed("Side", 2);
        ActivityController<MainActivity> home = launchHome();

        click(card(home.get(), 0));
        GroupShowActivity shown = next(home.get(), GroupShowActivity.class);

        assertEquals("Lawns", ((TextView) shown.findViewById(R.id.toolbarTitle)).getText().toString());
        assertEquals(List.of("Front", "Back"), names(shown.binding.cardList));
        click(shown.findViewById(R.id.cancelButton));
        assertTrue(shown.isFinishing());
    }

    /**
     * Dragging Side above the group and leaving the screen must store new order priorities without
     * losing the group's members.
     */
    @Test
    public void reorderingTheHomeCardsKeepsTheGroupsControllers() throws Exception {
        RBGroup group = group("Lawns", seed("Front", 0), seed("Back", 1));
        seed("Side", 2);
        ActivityController<MainActivity> home = launchHome();

        RecyclerView list = home.get().binding.cardList;
        // The result is unused; the call comes before reading view holders, which exist only for
        // rows the list has laid out.
        card(home.get(), 0);
        // onMove from position 1 to 0 puts Side above the Lawns card, as a drag would.
        dragCallback(home.get()).onMove(list, list.findViewHolderForAdapterPosition(1), list.findViewHolderForAdapterPosition(0));
        // Pausing and stopping the screen is what the test relies on to store the order; the write
        // is awaited since it may finish later.
        home.pause().stop();
        // Priority 1 follows from the drag: Side takes 0 and the group moves down to 1.
        await(() -> ControllerManager.getInstance().getGroup(group.getId()).getOrderPriority() == 1);

        assertEquals(2, ControllerManager.getInstance().getGroup(group.getId()).getControllers().size());
    }

    /**
     * Cancelling the editor for a new group must store nothing: only the all-controllers group
     * remains, grouping stays off and Front keeps its own card.
     */
    @Test
    public void cancellingANewGroupLeavesNoGroup() {
        seed("Front", 0);
        ActivityController<MainActivity> home = launchHome();
        AppSettingsActivity settings = appSettings(home.get());
        click(find(settings.getWindow().getDecorView(), "Add controller group"));
        GroupEditActivity editor = next(settings, GroupEditActivity.class);

        click(editor.findViewById(R.id.cancelButton));
        back(home);

        // 1, not 0, because seed created the all-controllers group.
        assertEquals(1, ControllerManager.getInstance().getAllGroups().size());
        assertFalse(prefs.getBoolean("groups_enabled", true));
        assertEquals(List.of("Front"), cardTexts(home.get()));
    }

    // ---------------------------------------------------------------------------------------

    /** a controller as setup stores it: created by type, named, placed, completed, in the group of all */
    private RBController seed(String name, int order) {
        // Every seeded controller is an ESP_ME; only name, order and address differ.
        RBController controller = ControllerManager.getInstance().createRBController(ControllerType.ESP_ME);
        controller.setName(name);
        // The address differs between controllers by its order digit.
        controller.getControllerInfo().getNetworkInfo().setMacAddress("AA:BB:CC:00:00:0" + order);
        controller.setOrderPriority(order);
        controller.setIncompleteRecord(false);
        ControllerManager.getInstance().updateController(controller);
        // Group id 1 is taken as the all-controllers group; the first seed after emptyList creates
        // it and later seeds reuse it.
        RBGroup all = ControllerManager.getInstance().getGroup(1L);
        if (all == null) all = ControllerManager.getInstance().createGroup(context.getString(R.string.allControllers));
        all.addController(controller);
        ControllerManager.getInstance().updateGroup(all);
        return controller;
    }

    /** a group as the group editor saves it */
    private RBGroup group(String name, RBController... members) {
        // The empty name at creation is replaced by setName before updateGroup stores the group
        // with its members.
        RBGroup group = ControllerManager.getInstance().createGroup("");
        group.setName(name);
        for (RBController member : members) group.addController(member);
        ControllerManager.getInstance().updateGroup(group);
        // groups_enabled is switched on along with the stored group; the delete test later expects
        // it switched off.
        prefs.edit().putBoolean("groups_enabled", true).apply();
        return group;
    }

    /** the screen the given one started, brought up from its intent */
    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        // A screen that started nothing gives a null intent and fails here; the class check then
        // catches a wrong target.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The started screen is built and set up from that same intent so it receives its extras.
        T started = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return started;
    }

    /** the user comes back to the home screen */
    private static void back(ActivityController<MainActivity> home) {
        // A pause followed by a resume takes the place of coming back from the screens on top,
        // letting the home screen run its resume work.
        home.pause().resume();
        idle();
    }

    private static void toggle(GroupEditActivity editor, String name) {
        ListView list = editor.findViewById(R.id.listView);
        // ListView rows exist only after layout, so it is laid out before the rows are scanned.
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.nameText)).getText().toString())) {
                row.findViewById(R.id.statusToggle).performClick();
                return;
            }
        }
        // A name with no row fails the test here rather than toggling nothing.
        throw new AssertionError("no row " + name);
    }

    /** the names on the cards: a group's or a controller's */
    private static List<String> cardTexts(MainActivity activity) {
        List<String> texts = new ArrayList<>();
        RecyclerView list = activity.binding.cardList;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View card = card(activity, i);
            TextView groupName = card.findViewById(R.id.group_name);
            // A group card has a group_name view and a controller card does not, so which view is
            // found decides whose name is taken.
            texts.add((groupName != null ? groupName : (TextView) card.findViewById(R.id.controller_name)).getText().toString());
        }
        return texts;
    }

    private static List<String> names(RecyclerView list) {
        // Laid out first so findViewHolderForAdapterPosition has a holder for each position read
        // below.
        layOut(list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.controller_name)).getText().toString());
        }
        return names;
    }
}
