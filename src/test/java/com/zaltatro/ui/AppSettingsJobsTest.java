package com.zaltatro.ui;

import static com.zaltatro.ControllerCalls.appSettings;
import static com.zaltatro.ControllerCalls.launchHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.zaltatro.R;
import com.zaltatro.common.UnitPreferences;
import com.zaltatro.notifications.FCMMessagingService;
import com.zaltatro.rainbirdlib.common.RBConstants;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The app settings, opened from the home screen's left toolbar button. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsJobsTest {

    /**
     * The settings screen and the messaging service read this same default preference store, so
     * the assertions read it directly.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    @Test
    public void pushNotificationsTurnedOffKeepARainDelayPushFromShowing() {
        // The push below carries this MAC, so it refers to a controller on the home list that is
        // marked complete.
        RBController controller = ControllerManager.getInstance().createRBController(ControllerType.ESP_ME);
        controller.setName("Front Lawn");
        controller.getControllerInfo().getNetworkInfo().setMacAddress("A1B2C3D4E5F6");
        controller.setIncompleteRecord(false);
        ControllerManager.getInstance().updateController(controller);

        // the notification permission was never granted: turning them off needs none
        AppSettingsActivity settings = openSettings();
        settings.findViewById(R.id.pushNotificationToggle).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The default is true, so this passes only if the toggle actually wrote false.
        assertFalse(prefs.getBoolean("receiveNotifications", true));

        FCMMessagingService service = Robolectric.setupService(FCMMessagingService.class);
        // The service is driven directly through onMessageReceived. The sender string only
        // satisfies the builder.
        service.onMessageReceived(new RemoteMessage.Builder("100000000001@fcm.googleapis.com")
                .addData("type", "rainDelayKey").addData("mac", "A1B2C3D4E5F6").addData("hours", "48").build());
        // No notification may be posted once the preference is off.
        assertEquals(0, shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
    }

    @Test
    public void pushNotificationsTurnedOnAreKeptOnceThePermissionIsGranted() {
        // Starting from off means the click turns notifications on, which is the path that
        // requests the permission.
        prefs.edit().putBoolean("receiveNotifications", false).apply();
        AppSettingsActivity settings = openSettings();
        // Stops Robolectric from failing when the permission request starts an activity it cannot
        // resolve.
        shadowOf(settings.getApplication()).checkActivities(false);   // the system's permission screen
        settings.findViewById(R.id.pushNotificationToggle).performClick();   // asks for the permission
        ShadowActivity.PermissionsRequest asked = shadowOf(settings).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);

        // Granted before the result arrives, so a permission check inside the callback also sees
        // it granted.
        shadowOf(settings.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        settings.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        // The default is false, so only a stored true passes.
        assertTrue(prefs.getBoolean("receiveNotifications", false));
    }

    @Test
    public void litresChosenAreTheFlowUnitsTheFlowScreensRead() {
        openSettings().findViewById(R.id.litresRadio).performClick();

        assertEquals(RBConstants.FlowUnits.LITRES, UnitPreferences.getFlowUnits());
        // A second openSettings builds a fresh screen, so the checked state must come from the
        // stored unit, not the first screen.
        assertTrue(((RadioButton) openSettings().findViewById(R.id.litresRadio)).isChecked());
    }

    @Test
    public void aboutShowsTheAppsVersion() {
        AppSettingsActivity settings = openSettings();
        settings.findViewById(R.id.aboutButton).performClick();
        // Compared literally; this must change whenever the app's version name or code changes.
        assertEquals("Version 2.17.13 (466)", ((TextView) settings.findViewById(R.id.versionLabel)).getText().toString());
    }

    /** home screen, then its left toolbar button */
    private AppSettingsActivity openSettings() {
        // Written before launchHome, so the home screen starts with the EULA already accepted.
        prefs.edit().putBoolean("eulaAccepted", true).apply();
        return appSettings(launchHome().get());
    }
}
