/*
 * Tests MainActivity against the database it reads: each test empties it, seeds controllers
 * through ControllerManager with a type, name and order priority, launches the home screen and
 * checks the cards, the stored records or the intent it started. Preferences set the start state:
 * eulaAccepted switches between the agreement and the list, automatically_tap_card names a card to
 * open at start, and a stored promo list brings up a dialog. Opening a dashboard needs a live
 * controller, so that test starts one, points the app at it and stops it in a finally block.
 */
package com.zaltatro.ui;

import static com.zaltatro.ControllerCalls.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.zaltatro.R;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBControllerStub;
import com.zaltatro.rainbirdlib.model.RBOrderedModel;
import com.zaltatro.rainbirdlib.rpc.RPCRequestManager;
import com.zaltatro.standin.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import app.ui.binding.ActivityMainBinding;

/**
 * The home screen (MainActivity, the launcher) over a database seeded through ControllerManager as
 * the app fills it.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * Written before launch to set the start state and read after to check what the screen stored.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** the database outlives a test (one open helper per process): start each from an empty list */
    @Before
    public void emptyList() {
        emptyDatabase();
    }

    /**
     * With no eulaAccepted preference the agreement covers the screen; accepting hides it, shows
     * the seeded card and stores the flag.
     */
    @Test
    public void firstRunShowsTheEulaAndAcceptingShowsTheList() {
        seed(ControllerType.ESP_ME, "Front lawn", 0);
        MainActivity activity = launchHome().get();
        ActivityMainBinding binding = activity.binding;
        assertEquals(View.VISIBLE, binding.eulaLayout.eulaContainer.getVisibility());
        assertEquals(View.GONE, binding.cardList.getVisibility());
        assertEquals(View.GONE, binding.buttonLayout.getVisibility());

        binding.eulaLayout.acceptButton.performClick();
        // Idling runs the accept handling before the asserts.
        idle();

        assertEquals(View.GONE, binding.eulaLayout.eulaContainer.getVisibility());
        assertEquals(View.VISIBLE, binding.cardList.getVisibility());
        assertEquals(List.of("Front lawn"), cardNames(activity));
        assertTrue(prefs.getBoolean("eulaAccepted", false));
    }

    /**
     * Cards follow order priority, not insertion order: seeded as 2, 0, 1 they show Front, Side,
     * Back.
     */
    @Test
    public void listsControllersInStoredOrderAndKeepsAReorder() throws Exception {
        prefs.edit().putBoolean("eulaAccepted", true).apply();
        seed(ControllerType.ESP_ME, "Back", 2);
        seed(ControllerType.ESP_TM2, "Front", 0);
        seed(ControllerType.ST8X_WF2, "Side", 1);
        ActivityController<MainActivity> screen = launchHome();
        MainActivity activity = screen.get();
        assertEquals(List.of("Front", "Side", "Back"), cardNames(activity));

        // the user drags the last card to the top, then leaves the app
        RecyclerView list = activity.binding.cardList;
        // Moving position 2 to 0 puts Back first, giving Back, Side, Front.
        dragCallback(activity).onMove(list, list.findViewHolderForAdapterPosition(2), list.findViewHolderForAdapterPosition(0));
        // Pausing and stopping is what the test relies on to store the order; the write is awaited
        // because it may finish later.
        screen.pause().stop();
        // The store is read directly, so the check does not depend on the screen's own list.
        await(() -> names(storedList()).equals(List.of("Back", "Side", "Front")));

        // A fresh launch must read the saved order back.
        assertEquals(List.of("Back", "Side", "Front"), cardNames(launchHome().get()));
    }

    @Test
    public void deletesAControllerFromItsCard() {
        prefs.edit().putBoolean("eulaAccepted", true).apply();
        RBController kept = seed(ControllerType.ESP_ME, "Kept", 0);
        RBController gone = seed(ControllerType.ESP_TM2, "Gone", 1);
        MainActivity activity = launchHome().get();

        // Card 1 is Gone, order 1; its delete button asks for confirmation.
        card(activity, 1).findViewById(R.id.deleteButton).performClick();
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // Only the confirmed controller is removed; Kept stays both in the store and on the list.
        assertNull(ControllerManager.getInstance().getController(gone.getId()));
        assertNotNull(ControllerManager.getInstance().getController(kept.getId()));
        assertEquals(List.of("Kept"), cardNames(activity));
    }

    @Test
    public void tappingACardOpensThatControllersDashboard() throws Exception {
        // The controller is started with the password the stored record is given below, and the
        // app is pointed at it so the dashboard's requests reach it.
        StandIns hosts = StandIns.start("ESP_ME", "secret").pointAppHere();
        try {
            phoneOnHomeWifi();
            prefs.edit().putBoolean("eulaAccepted", true).apply();
            seed(ControllerType.ESP_TM2, "Other", 0);
            RBController controller = seed(ControllerType.ESP_ME, "Garden", 1);
            // Address, password and serial are copied from the running controller so the app finds
            // it as Garden.
            controller.getControllerInfo().getNetworkInfo().setMacAddress(hosts.controller.mac);
            controller.getControllerInfo().setPassword("secret");
            controller.setSerialNumber(hosts.controller.sip.serial);
            ControllerManager.getInstance().updateController(controller);
            MainActivity activity = launchHome().get();

            // Card 1 is Garden; the dashboard may open only after requests to the controller, so
            // the started intent is awaited.
            card(activity, 1).performClick();
            // A one-slot array lets the lambda keep the intent it found.
            Intent[] opened = {null};
            await(() -> (opened[0] = shadowOf(activity).getNextStartedActivity()) != null);

            assertEquals(ControllerDetailActivityNewer.class.getName(), opened[0].getComponent().getClassName());
            assertEquals(controller.getId(), opened[0].getLongExtra("ControllerID_Extra", 0));
            // The extras name the tapped controller and the number of seeded controllers, 2.
            assertEquals(2, opened[0].getIntExtra("numberOfControllersExtra", 0));
        } finally {
            // Disconnecting and stopping in finally leaves no client or server behind for the next
            // test, even when an assert fails.
            RPCRequestManager.getInstance().disconnectClient();
            hosts.stop();
        }
    }

    @Test
    public void aCardToOpenAutomaticallyThatIsGoneOpensNothing() {
        // 999 is an id no seeded controller has, so the automatic tap finds no card.
        prefs.edit().putBoolean("eulaAccepted", true).putLong("automatically_tap_card", 999).apply();
        seed(ControllerType.ESP_ME, "Only", 0);
        MainActivity activity = launchHome().get();

        assertNull(shadowOf(activity).getNextStartedActivity());
        // A default of -1 means the assert passes only if the stored id was reset to 0, not
        // removed.
        assertEquals(0, prefs.getLong("automatically_tap_card", -1));
    }

    @Test
    public void aStoredRemotePromoIsShownAtStart() {
        // Promos are stored as a JSON array; the first entry's title is expected as the dialog's
        // title.
        prefs.edit().putBoolean("eulaAccepted", true).putString(ZaltaTro.RB1_REMOTE_CONFIG_PROMOS,
                "[{\"id\":\"spring\",\"title\":\"Spring offer\",\"message\":\"New module\",\"link\":\"https://example.com/offer\"}]").apply();
        launchHome();

        AlertDialog dialog = latestAlert();
        assertTrue(dialog.isShowing());
        // The title view is looked up by AppCompat's alert title id.
        assertEquals("Spring offer", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    // ---------------------------------------------------------------------------------------

    /** a controller as setup stores it: created by type, named, placed in the list, completed */
    private RBController seed(ControllerType type, String name, int order) {
        // Unlike the group tests' seed, this sets no address and joins no group.
        RBController controller = ControllerManager.getInstance().createRBController(type);
        controller.setName(name);
        controller.setOrderPriority(order);
        controller.setIncompleteRecord(false);
        ControllerManager.getInstance().updateController(controller);
        return controller;
    }

    private static List<String> cardNames(MainActivity activity) {
        List<String> names = new ArrayList<>();
        RecyclerView list = activity.binding.cardList;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) card(activity, i).findViewById(R.id.controller_name)).getText().toString());
        }
        return names;
    }

    @SuppressWarnings("unchecked")
    private static List<RBOrderedModel> storedList() {
        // Unchecked cast; names() then casts each entry to RBControllerStub to read its name.
        return (List<RBOrderedModel>) ControllerManager.getInstance().fetchAllControllers();
    }

    private static List<String> names(List<RBOrderedModel> models) {
        List<String> names = new ArrayList<>();
        // An entry of another type would fail the test here with a ClassCastException.
        for (RBOrderedModel model : models) names.add(((RBControllerStub) model).name);
        return names;
    }

    /**
     * Puts the phone on the Wi-Fi network named HomeNetwork before the card is tapped.
     */
    private void phoneOnHomeWifi() {
        phoneOnWifi("HomeNetwork");
    }
}
