package com.zaltatro.ui;

import static com.zaltatro.ControllerCalls.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.zaltatro.R;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.standin.StandIns;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Sharing a controller: the export button of its card on the home list writes a .rbcf file with an
 * access token from the cloud stand-in; opening that file (ACTION_VIEW, as the manifest declares
 * ImportActivity) on a phone with an empty list imports it.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareControllerTest {

    /**
     * One day in seconds, 86400. It is added to token and expiration values as is, and multiplied
     * by 1000 for the millisecond clock offset.
     */
    private static final long DAY = 60 * 60 * 24;
    private final Context context = RuntimeEnvironment.getApplication();
    private StandIns hosts;

    @Before
    public void setUp() throws Exception {
        // each test has a new data directory: FileProvider must not keep the roots of the one before
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is not public, so it is opened by reflection. It is static, so a single clear
        // affects every later getUriForFile call.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        hosts = StandIns.start("ESP_TM2", "secret").pointAppHere();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("eulaAccepted", true).apply();
    }

    @After
    public void tearDown() {
        // Puts the Joda clock back on system time, undoing the two-day offsets some tests set.
        DateTimeUtils.setCurrentMillisSystem();
        hosts.stop();
    }

    @Test
    public void aControllerSharedFor24HoursIsImportedWithItsNameAndLimit() throws Exception {
        Uri file = exportGardenFor24Hours();
        long token = hosts.cloud.exportTokens.get(hosts.controller.mac);
        emptyDatabase();

        MainActivity list = open(file);
        await(() -> cardNames(list).equals(List.of("Garden")));

        RBController imported = ControllerManager.getInstance().getAllControllers().get(0);
        // The imported record expires a day after the token. For a token of 1,700,000,000 the
        // expected expiration is 1,700,086,400.
        assertEquals(token + DAY, imported.expiration);
        assertEquals("secret", imported.getControllerInfo().getPassword());
        TextView access = card(list, 0).findViewById(R.id.accessLabel);
        assertEquals(View.VISIBLE, access.getVisibility());
        assertTrue(access.getText().toString().startsWith(context.getString(R.string.accessExpires)));
        // a limited access cannot be shared on
        card(list, 0).findViewById(R.id.exportButton).performClick();
        assertTrue(shownTexts().contains(context.getString(R.string.notAvailableTempAccess)));
    }

    @Test
    public void aShareOpenedAfterItsTimeIsRefused() throws Exception {
        Uri file = exportGardenFor24Hours();
        emptyDatabase();
        // The offset is 2 × 86400 × 1000 = 172,800,000 ms, two days on, which is past the 24-hour
        // share.
        DateTimeUtils.setCurrentMillisOffset(2 * DAY * 1000);

        MainActivity list = open(file);
        await(() -> shownTexts().contains(context.getString(R.string.expiredInvitation)));

        // After the refusal the database stays empty and the list shows no cards.
        assertTrue(ControllerManager.getInstance().getAllControllers().isEmpty());
        assertEquals(List.of(), cardNames(list));
    }

    @Test
    public void aDamagedFileShowsTheImportError() throws Exception {
        emptyDatabase();
        // The content stops partway through the customName string, so it is not valid JSON.
        File damaged = new File(context.getCacheDir(), "ZaltaTro/Garden.rbcf");
        damaged.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(damaged)) {
            out.write("{\"model\":\"ESP_TM2\",\"customName\":\"Gar");
        }

        // The Uri is built under the com.zaltatro.fileprovider authority, as the exported files
        // are, so only the file's content differs from a real share.
        open(FileProvider.getUriForFile(context, "com.zaltatro.fileprovider", damaged));
        await(() -> shownTexts().contains(context.getString(R.string.errBadImport)));
        assertTrue(ControllerManager.getInstance().getAllControllers().isEmpty());
    }

    /** an imported limited controller leaves the home list once its time is over */
    @Test
    public void anExpiredImportLeavesTheList() {
        emptyDatabase();
        RBController garden = seed();
        // Imports the serialized controller with an expiry one day ahead, in seconds, then deletes
        // the seeded record. The two-day offset then puts the imported entry past its expiry
        // before the list is built.
        ControllerManager.getInstance().importController(garden.getAsSerializedController(), DateTimeUtils.currentTimeMillis() / 1000 + DAY);
        ControllerManager.getInstance().deleteController(garden);
        DateTimeUtils.setCurrentMillisOffset(2 * DAY * 1000);

        MainActivity list = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
        // Waiting for controllerList matters because cardNames returns an empty list while it is
        // null, which would pass the check below too early.
        await(() -> list.controllerList != null);

        assertEquals(List.of(), cardNames(list));
        assertTrue(ControllerManager.getInstance().getAllControllers().isEmpty());
    }

    // ---------------------------------------------------------------------------------------

    /** the stand-in controller stored as setup stores it, then shared from its card for 24 hours */
    private Uri exportGardenFor24Hours() {
        emptyDatabase();
        seed();
        // The launcher intent builds MainActivity the way the home icon starts it, and the test
        // waits until the one seeded card is drawn.
        MainActivity list = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
        await(() -> cardNames(list).size() == 1);
        card(list, 0).findViewById(R.id.exportButton).performClick();
        // The export button shows a list of choices. Position 1 is the one taken here, and the
        // later expiry checks expect a one-day limit from it.
        latestAlert().getListView().performItemClick(null, 1, 1);
        // A one-element array lets the lambda store the intent it polls for, since locals used in
        // a lambda must be effectively final.
        Intent[] sent = {null};
        await(() -> (sent[0] = shadowOf(list).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_SEND, sent[0].getAction());
        // The shared file travels as the Uri in EXTRA_STREAM.
        return sent[0].getParcelableExtra(Intent.EXTRA_STREAM);
    }

    private RBController seed() {
        RBController controller = ControllerManager.getInstance().createRBController(ControllerType.ESP_TM2);
        controller.setName("Garden");
        controller.getControllerInfo().getNetworkInfo().setMacAddress(hosts.controller.mac);
        controller.getControllerInfo().setPassword("secret");
        controller.setSerialNumber(hosts.controller.sip.serial);
        controller.setIncompleteRecord(false);
        ControllerManager.getInstance().updateController(controller);
        return controller;
    }

    /** opens the file as a file manager or mail app does: the activity the manifest names for it */
    private MainActivity open(Uri file) {
        // The read-permission grant matches how another app hands over a file. resolveActivity
        // checks that the manifest routes this intent to ImportActivity before that activity is
        // built with it.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(file, "application/octet-stream")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        String target = context.getPackageManager().resolveActivity(view, 0).activityInfo.name;
        assertEquals(ImportActivity.class.getName(), target);
        return Robolectric.buildActivity(ImportActivity.class, view).setup().get();
    }

    private Intent launcher() {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /** the texts of the dialogs on screen */
    private static List<String> shownTexts() {
        List<String> texts = new ArrayList<>();
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only dialogs still showing are read, each through its whole decor view.
            if (dialog.isShowing()) collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // An invisible view ends the walk before its children are visited, so hidden subtrees add
        // nothing. Empty texts are skipped too.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) collect(((android.view.ViewGroup) view).getChildAt(i), texts);
    }

    private static List<String> cardNames(MainActivity activity) {
        List<String> names = new ArrayList<>();
        // A null list gives an empty result, so await can poll before the home list exists.
        if (activity.controllerList == null) return names;
        for (int i = 0; i < activity.controllerList.getItemCount(); i++) {
            names.add(((TextView) card(activity, i).findViewById(R.id.controller_name)).getText().toString());
        }
        return names;
    }
}
