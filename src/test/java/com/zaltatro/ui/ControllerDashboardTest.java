/*
 * Stores a controller for a model served by StandIns, opens it from the home list through
 * fromHome, and drives the dashboard that opens. Each test calls startController first, which sets
 * the shared hosts and controller fields; tearDown disconnects hosts after every test. The tests
 * act on the screen and then check what reached hosts.controller, hosts.cloud or the record in
 * ControllerManager. Private helpers walk view trees for text or views of a type, and scroll a
 * RecyclerView until a given card has a view holder.
 */
package com.zaltatro.ui;

import static com.zaltatro.ControllerCalls.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.zaltatro.R;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.rainbirdlib.common.AuthRetryManager;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBProgram;
import com.zaltatro.rainbirdlib.model.RBProgramBasedController;
import com.zaltatro.rainbirdlib.model.RBStationProgram;
import com.zaltatro.schedule.ScheduleTemplate;
import com.zaltatro.standin.StandIns;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The controller dashboard (ControllerDetailActivityNewer / ControllerHomepageDetailActivityNewer)
 * reached as a person reaches it: the home list (MainActivity) shows the stored controller, a tap
 * on its card connects to the stand-in controller, loads it (LoadEditControllerClass /
 * LoadEditUniControllerClass) and opens the dashboard; the cloud stand-in serves the weather.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerDashboardTest {

    /**
     * Set by startController and handed to disconnect in tearDown.
     */
    private StandIns hosts;
    /**
     * The record storeController saved; its id is how tests look the controller up again in
     * ControllerManager after the app has reloaded it.
     */
    private RBController controller;

    @After
    public void tearDown() {
        disconnect(hosts);
    }

    @Test
    public void opensAnEspTm2WithItsProgramsStatusAndWeather() throws Exception {
        startController("ESP_TM2", ControllerType.ESP_TM2);

        ControllerDetailActivityNewer screen = fromHome(ControllerDetailActivityNewer.class);
        RecyclerView cards = screen.findViewById(R.id.stationCards);
        // info card, tab (status and weather) card, then programs A and B read from the stand-in
        await(() -> cards.getAdapter() != null && cards.getAdapter().getItemCount() == 4);
        assertTrue(texts(cards).contains("Garden"));
        assertTrue(texts(cards).contains(screen.getString(R.string.nextIrrigation)));
        // The count comes from ControllerManager rather than the screen, showing both enabled
        // programs reached the stored model.
        assertEquals(2, ((RBProgramBasedController) ControllerManager.getInstance().getController(controller.getId())).getEnabledPrograms().size());
        // weather from the cloud stand-in, on the card and kept on the controller
        await(() -> ControllerManager.getInstance().getController(controller.getId()).weatherData != null);
        // The pattern wants two signed whole numbers, each followed by a degree sign and separated
        // by a space, as in "72° 55°". texts is read again on every poll because the card fills in
        // later.
        await(() -> texts(cards).stream().anyMatch(t -> t.matches("-?\\d+\u00B0 -?\\d+\u00B0")));
    }

    @Test
    public void opensAnEspMe3WithItsProgramsStatusAndWeather() throws Exception {
        startController("ESP_ME3", ControllerType.ESP_ME3);

        ControllerHomepageDetailActivityNewer screen = fromHome(ControllerHomepageDetailActivityNewer.class);
        assertEquals(2, ((RBProgramBasedController) ControllerManager.getInstance().getController(controller.getId())).getEnabledPrograms().size());
        RecyclerView cards = screen.findViewById(R.id.stationCards);
        // Here at least four cards are enough, where the ESP-TM2 test demands exactly four, so
        // additional cards on this layout do not fail it.
        await(() -> cards.getAdapter() != null && cards.getAdapter().getItemCount() >= 4);
        assertTrue(texts(cards).contains(screen.getString(R.string.nextIrrigation)));
        await(() -> texts(cards).stream().anyMatch(t -> t.matches("-?\\d+\u00B0 -?\\d+\u00B0")));
    }

    @Test
    public void turnsIrrigationOffAndOn() throws Exception {
        startController("ST8X_WF2", ControllerType.ST8X_WF2);
        ControllerDetailActivityNewer screen = fromHome(ControllerDetailActivityNewer.class);
        RecyclerView cards = screen.findViewById(R.id.stationCards);
        // Two laid-out cards are enough, since the button clicked next sits on the tab card.
        await(() -> cards.getChildCount() >= 2);

        // the tab card's "turn controller off" button
        clickText(cards, screen.getString(R.string.turnControllerOff));
        // sip.irrigationOn turning false on the host proves the command reached the controller;
        // the screen text is checked afterwards.
        await(() -> !hosts.controller.sip.irrigationOn);
        await(() -> texts(cards).contains(screen.getString(R.string.irrigationOff)));

        // "controller off" on the status line asks, then turns it back on
        clickText(cards, screen.getString(R.string.controllerOffPanel));
        // The confirmation is the latest dialog, and its positive button is the one that turns
        // irrigation back on.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> hosts.controller.sip.irrigationOn);
        await(() -> !texts(cards).contains(screen.getString(R.string.irrigationOff)));
    }

    @Test
    public void deletesAProgramAndTheControllerScheduleFollows() throws Exception {
        startController("ESP_TM2", ControllerType.ESP_TM2);
        ControllerDetailActivityNewer screen = fromHome(ControllerDetailActivityNewer.class);
        RecyclerView cards = screen.findViewById(R.id.stationCards);
        await(() -> cards.getAdapter() != null && cards.getAdapter().getItemCount() == 4);

        // program A's card (after the info and tab cards): delete, then confirm
        card(cards, 2).findViewById(R.id.deleteButton).performClick();
        // Idling lets the delete confirmation appear before getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // runMinutes[0] is program A's row of zone minutes on the host; a sum of 0 means the
        // delete cleared every zone in it.
        await(() -> java.util.Arrays.stream(hosts.controller.sip.runMinutes[0]).sum() == 0);
        // runMinutes[1][3] keeps its 20 minutes, so the delete left the other program's row alone.
        assertEquals(20, hosts.controller.sip.runMinutes[1][3]);
        // The stored model must also drop to one enabled program, not just the controller.
        await(() -> ((RBProgramBasedController) ControllerManager.getInstance().getController(controller.getId())).getEnabledPrograms().size() == 1);
    }

    @Test
    public void setsAZonePhotoFromTheGalleryAndTheCardShowsItAfterReopening() throws Exception {
        startController("ST8X_WF2", ControllerType.ST8X_WF2);
        ControllerDetailActivityNewer screen = fromHome(ControllerDetailActivityNewer.class);
        RecyclerView cards = screen.findViewById(R.id.stationCards);
        await(() -> cards.getAdapter() != null && cards.getAdapter().getItemCount() > 2);

        // zone 1's camera button opens the phone's gallery; the gallery hands back a picture
        ResolveInfo gallery = new ResolveInfo();
        // Registers an activity for ACTION_PICK on the external image store, so the app's pick
        // intent has a handler to resolve to.
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.android.gallery3d";
        gallery.activityInfo.name = "com.android.gallery3d.app.GalleryActivity";
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), gallery);
        card(cards, 2).findViewById(R.id.cameraButton).performClick();
        // The camera button starts the picker for a result; this captured request is the one
        // answered below.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        java.io.File picture = new java.io.File(screen.getCacheDir(), "garden.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            // Writes a real 40 by 20 PNG so the app can decode the file URI it receives.
            android.graphics.Bitmap.createBitmap(40, 20, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers the picture as the result of the original pick request, as a gallery would.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picture)));
        shadowOf(Looper.getMainLooper()).idle();
        // Zone 1's card corresponds to the first enabled station; a non-null image name shows the
        // picture was recorded on it.
        String imageName = ControllerManager.getInstance().getController(controller.getId()).getEnabledStations().get(0).getImageName();
        assertNotNull(imageName);

        // A second fromHome builds a new dashboard, so the photo must come from what was stored
        // and not from the first screen's views.
        ControllerDetailActivityNewer reopened = fromHome(ControllerDetailActivityNewer.class);
        RecyclerView again = reopened.findViewById(R.id.stationCards);
        await(() -> again.getAdapter() != null && again.getAdapter().getItemCount() > 2);
        android.widget.ImageView photo = card(again, 2).findViewById(R.id.programImage);
        // A BitmapDrawable in the card's image view shows the stored picture was loaded; the image
        // name must also be unchanged.
        assertTrue(photo.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        assertEquals(imageName, ControllerManager.getInstance().getController(controller.getId()).getEnabledStations().get(0).getImageName());
    }

    @Test
    public void asksForThePasswordBeforeSettingsAndRefusesAWrongOne() throws Exception {
        startController("ESP_TM2", ControllerType.ESP_TM2);
        ControllerDetailActivityNewer screen = fromHome(ControllerDetailActivityNewer.class);

        screen.findViewById(R.id.settingsButton).performClick();
        // Waiting until the latest dialog is an AlertDialog ensures the settings button has been
        // handled before the password is typed.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        enterPassword("wrong");
        // No activity starts after the wrong password. The dialog then shows the invalid-password
        // text, formatted with the retry count AuthRetryManager keeps for this MAC.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(
                String.format(screen.getString(R.string.invalidPasswordEnterPassword), AuthRetryManager.getRetriesOnAuthFailed(hosts.controller.mac))));

        // secret is the password startController gave StandIns.start, so this attempt must open
        // ControllerSettingsActivity.
        enterPassword("secret");
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(ControllerSettingsActivity.class.getName(), settings.getComponent().getClassName());
    }

    @Test
    public void aMacAddressTheCloudKnowsFromAnotherControllerShowsTheDuplicateMacDialog() throws Exception {
        startController("ESP_TM2", ControllerType.ESP_TM2);
        // Before the dashboard opens, the cloud is made to report this MAC under another serial.
        hosts.cloud.stickSerials.put(hosts.controller.mac, "another controller");
        fromHome(ControllerDetailActivityNewer.class);

        // Every dialog still showing is searched, not just the latest one, so the duplicate-MAC
        // dialog is found wherever it sits.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && texts(d.getWindow().getDecorView()).contains(ZaltaTroApplication.getContext().getString(R.string.dupeMacTitle))));
        // The stored network info must not record the MAC check as complete.
        assertFalse(ControllerManager.getInstance().getController(controller.getId()).getControllerInfo().getNetworkInfo().isMacCheckComplete());
    }

    @Test
    public void aGuestGetsNoSettingsAndNoPasswordDialog() throws Exception {
        startController("ESP_TM2", ControllerType.ESP_TM2);
        // An expiration of -1 is stored before opening the dashboard; the test expects the
        // settings button then to show a dialog without text fields.
        controller.expiration = -1;
        ControllerManager.getInstance().updateController(controller);
        ControllerDetailActivityNewer screen = fromHome(ControllerDetailActivityNewer.class);

        screen.findViewById(R.id.settingsButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        // No EditText in the dialog means no password is asked for.
        assertEquals(0, collectAll(shown.getWindow().getDecorView(), android.widget.EditText.class).size());
        // The neutral button closes the dialog, and no settings activity may be started.
        shown.getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void aPromoForThisControllerIsKeptForTheHomeScreenUnlessTheUserSaidNeverAgain() throws Exception {
        startController("ESP_TM2", ControllerType.ESP_TM2);
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ZaltaTroApplication.getContext());
        // Flags the promo with id old as never to be shown again, using the NEVER_SHOW_ key prefix
        // followed by the id.
        prefs.edit().putBoolean("NEVER_SHOW_old", true).apply();
        // Remote-config defaults supply two promos as a JSON array; after the dashboard opens,
        // only spring may be copied into preferences under the same key.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(java.util.Map.of(ZaltaTro.RB1_REMOTE_CONFIG_PROMOS,
                "[{\"id\":\"spring\",\"title\":\"Spring offer\",\"link\":\"https://example.com/offer\"},"
                        + "{\"id\":\"old\",\"title\":\"Old offer\",\"link\":\"https://example.com/old\"}]"));
        try {
            fromHome(ControllerDetailActivityNewer.class);
            String kept = prefs.getString(ZaltaTro.RB1_REMOTE_CONFIG_PROMOS, "");
            assertTrue(kept, kept.contains("\"spring\""));
            assertFalse(kept, kept.contains("\"old\""));
        } finally {
            // Restores an empty promo list in finally, so later tests in the same process do not
            // see these two promos.
            FirebaseRemoteConfig.getInstance().setDefaultsAsync(java.util.Map.of(ZaltaTro.RB1_REMOTE_CONFIG_PROMOS, "[]"));   // the shipped default
        }
    }

    /** the rain delay from the dashboard's own button, on a homepage-layout controller */
    @Test
    public void setsARainDelayFromTheDashboardsButton() throws Exception {
        startController("ESP_TM2v2", ControllerType.ESP_TM2v2);
        ControllerHomepageDetailActivityNewer screen = fromHome(ControllerHomepageDetailActivityNewer.class);

        // The delay button starts ControllerHomepageDelayWateringActivity for a result; the test
        // builds that activity itself from the captured intent.
        screen.findViewById(R.id.delayButtonLayout).performClick();
        Intent opened = shadowOf(screen).getNextStartedActivityForResult().intent;
        ControllerHomepageDelayWateringActivity delay = Robolectric.buildActivity(ControllerHomepageDelayWateringActivity.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SeekBar slider = delay.findViewById(R.id.snoozeSlider);
        // Three right-arrow presses move the slider three steps, which the asserts expect as 3
        // rain-delay days on the host and 3 snooze on the stored controller.
        for (int i = 0; i < 3; i++) slider.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        delay.findViewById(R.id.saveButton).performClick();
        // Waits until saving has finished the delay screen before checking the host and the stored
        // snooze.
        await(delay::isFinishing);
        assertEquals(3, hosts.controller.sip.rainDelayDays);
        assertEquals(3, ControllerManager.getInstance().getController(controller.getId()).getSnooze());
    }

    /** a stored schedule template applied from the dashboard (ISK controllers offer their templates there) */
    @Test
    public void appliesAScheduleTemplateFromTheDashboard() throws Exception {
        startController("RC2", ControllerType.RC2);
        // Zeroes every program's run minutes on the host, so the 10 checked later can only come
        // from the template.
        for (int[] program : hosts.controller.sip.runMinutes) java.util.Arrays.fill(program, 0);   // no schedule yet
        // Fills every start slot with 1440, so 390 at startMinutes[0][0] can only come from the
        // template.
        for (int[] starts : hosts.controller.sip.startMinutes) java.util.Arrays.fill(starts, 1440);
        // the template as the template screens store it: program A at 06:30, zone 1 for 10 minutes
        RBProgram programA = ((RBProgramBasedController) controller).getPrograms().get(0);
        programA.getStartTimes().get(0).setMinutesFromMidnight(390);
        RBStationProgram zone1 = new RBStationProgram();
        // Program 0, station 1, 10 minutes: the test expects these to land on the host as
        // runMinutes[0][0] equal to 10.
        zone1.setProgramId(0);
        zone1.setStationId(1);
        zone1.setRunTime(10);
        programA.setStations(new ArrayList<>(List.of(zone1)));
        ScheduleTemplate template = new ScheduleTemplate();
        template.setTemplateName("Lawn");
        template.setControllerType(ControllerType.RC2);
        template.setRbPrograms(new ArrayList<>(List.of(programA)));
        template.setStations(new ArrayList<>());
        // Stores the template list as Gson JSON under schedule_template, the preference the
        // dashboard's template buttons are expected to read.
        PreferenceManager.getDefaultSharedPreferences(ZaltaTroApplication.getContext()).edit()
                .putString("schedule_template", new com.google.gson.Gson().toJson(List.of(template))).apply();

        ControllerHomepageDetailActivityNewer screen = fromHome(ControllerHomepageDetailActivityNewer.class);
        // load_template lists the stored templates; the first slot must show the name Lawn before
        // it is tapped.
        screen.findViewById(R.id.load_template).performClick();
        TextView first = screen.findViewById(R.id.template1TextView);
        assertEquals("Lawn", first.getText().toString());
        first.performClick();
        // Applying the template writes program A to the host: zone index 0 gets 10 minutes and the
        // first start slot gets 390.
        await(() -> hosts.controller.sip.runMinutes[0][0] == 10);
        assertEquals(390, hosts.controller.sip.startMinutes[0][0]);
    }

    // ---------------------------------------------------------------------------------------

    /** the controller as setup stores it, the phone on the home Wi-Fi, the EULA accepted */
    private void startController(String model, ControllerType type) throws Exception {
        // Starts the hosts with controller password secret and chains pointAppHere; secret is what
        // the password tests enter to pass.
        hosts = StandIns.start(model, "secret").pointAppHere();
        // The controller is stored with zip 92118 and kept in the field for later lookups by id.
        controller = storeController(hosts, type, "92118");
    }

    /** types the password into the dialog the dashboard shows and taps OK */
    private static void enterPassword(String password) {
        // Fills the first EditText in the latest dialog and presses OK, then idles so the reply is
        // handled before the caller checks.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.EditText) collectAll(dialog.getWindow().getDecorView(), android.widget.EditText.class).get(0)).setText(password);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first collection of the view and all its descendants that are instances of type, in
     * tree order; index 0 is therefore the first field in the layout.
     */
    private static List<View> collectAll(View view, Class<?> type) {
        List<View> out = new ArrayList<>();
        if (type.isInstance(view)) out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(collectAll(((ViewGroup) view).getChildAt(i), type));
        }
        return out;
    }

    /** the card at an adapter position, scrolled into view */
    private static View card(RecyclerView cards, int position) {
        // RecyclerView creates holders only for laid-out positions, so it scrolls, idles and waits
        // until the holder for position exists.
        cards.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> cards.findViewHolderForAdapterPosition(position) != null);
        return cards.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void clickText(View root, String text) {
        View view = find(root, text);
        // The text is the assertion message, so a label that is missing names itself in the
        // failure.
        assertNotNull(text, view);
        view.performClick();
        // Idling runs the click's main-thread work before the caller's awaits.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        // Only visible TextViews whose text is exactly equal can match. The first match in
        // depth-first order is returned, or null if nothing matches.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
