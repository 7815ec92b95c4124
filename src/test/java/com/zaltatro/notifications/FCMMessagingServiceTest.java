/*
 * Feeds push messages to FCMMessagingService as FCM would, and follows the FCM token from
 * onNewToken to a local cloud server. setUp stores one controller under a known address so
 * messages naming that address can be matched to its name. Notifications are read back through
 * Robolectric's NotificationManager shadow. The token tests read the token from default
 * preferences under NOTIFICATION_TOKEN, where onNewToken put it, and then pump the main looper
 * while background network work completes.
 */
package com.zaltatro.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.zaltatro.rainbirdlib.common.RBConstants;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.rpc.RPCCall;
import com.zaltatro.rainbirdlib.rpc.RPCRequestManager;
import com.zaltatro.rainbirdlib.rpc.RPCResponse;
import com.zaltatro.rainbirdlib.rpc.UpdateFromRPC;
import com.zaltatro.rainbirdlib.common.Config;
import com.zaltatro.standin.CloudStandIn;
import com.zaltatro.ui.MainActivity;

import notifications.FcmTokenRegistrar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Push messages as FCM hands them to the app's FCMMessagingService, and the FCM token on its way
 * to the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FCMMessagingServiceTest {

    /**
     * Push messages carry this address in their "mac" field, and setUp stores the controller under
     * the same string.
     */
    private static final String MAC = "A1B2C3D4E5F6";
    private Application app;
    private FCMMessagingService service;
    private CloudStandIn cloud;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The controller is stored with a name and address so the rain delay message can name
        // "Front Lawn".
        RBController controller = ControllerManager.getInstance().createRBController(ControllerType.ESP_ME);
        controller.setName("Front Lawn");
        controller.getControllerInfo().getNetworkInfo().setMacAddress(MAC);
        ControllerManager.getInstance().updateController(controller);
        // setupService runs the service's onCreate, so onMessageReceived can be called directly.
        service = Robolectric.setupService(FCMMessagingService.class);
    }

    @After
    public void tearDown() {
        // Only the token registration test starts the cloud server; in the other tests it stays
        // null.
        if (cloud != null) cloud.stop();
    }

    /**
     * Keys and values alternate, so an odd number of arguments throws at keyValues[i + 1].
     */
    private static RemoteMessage message(String... keyValues) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("100000000001@fcm.googleapis.com");
        for (int i = 0; i < keyValues.length; i += 2) builder.addData(keyValues[i], keyValues[i + 1]);
        return builder.build();
    }

    private List<Notification> posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void rainDelayMessageShowsTheControllerAndOpensTheApp() throws Exception {
        service.onMessageReceived(message("type", "rainDelayKey", "mac", MAC, "hours", "48"));

        assertEquals(1, posted().size());
        Notification notification = posted().get(0);
        assertEquals("Rain Delay", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        String body = notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
        assertTrue(body, body.startsWith("Front Lawn: watering delayed for "));
        // the person taps it
        notification.contentIntent.send();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The body is passed to MainActivity as the notification_message extra.
        assertEquals(body, started.getStringExtra("notification_message"));
    }

    @Test
    public void messageWithoutItsControllerShowsNothing() {
        // a controller still being set up has no MAC yet
        RBController unset = ControllerManager.getInstance().createRBController(ControllerType.ESP_TM2);
        unset.setName("Back Yard");
        ControllerManager.getInstance().updateController(unset);

        // These three messages have, in turn, no mac, non-numeric hours and no data at all, and
        // none of them may post a notification.
        service.onMessageReceived(message("type", "rainDelayKey", "hours", "48"));
        service.onMessageReceived(message("type", "rainDelayKey", "mac", MAC, "hours", "soon"));
        service.onMessageReceived(message());

        assertEquals(0, posted().size());
    }

    @Test
    public void newTokenIsTheOneRegisteredWithTheCloud() throws Exception {
        // the cloud stand-in on a free port, where the app's server setting points
        cloud = new CloudStandIn().start("127.0.0.1", 0, null, 0);
        // This changes the shared PRODUCTION URL so the app's requests reach the local server.
        Config.ServerEnvironment.PRODUCTION.URL = cloud.url();
        service.onNewToken("fcm-token-1");

        // what the presenters do when notifications are turned on for a controller
        String token = PreferenceManager.getDefaultSharedPreferences(app).getString(RBConstants.NOTIFICATION_TOKEN, "");
        final boolean[] done = {false};
        // The request runs off the main thread; both callbacks set done, so success and failure
        // alike end the wait below.
        RPCRequestManager.getInstance().setNotifications(MAC, new ArrayList<>(List.of("NSN_RAIN_DELAY")), token, new UpdateFromRPC() {
            @Override public void didUpdateDataFromRPC(RPCCall call, RPCResponse result) { done[0] = true; }
            @Override public void communicationFailure(RPCCall call, JSONObject parameters, String message) { done[0] = true; }
        });
        // This waits at most 100 × 50 ms, or 5 s, pumping the main looper so the callback can run;
        // the assertion on the cloud's record then decides the outcome.
        for (int i = 0; i < 100 && !done[0]; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        JsonObject entry = cloud.notifications.get(MAC).get(0).getAsJsonObject();
        // The cloud records the token with an "and-" prefix added.
        assertEquals("and-fcm-token-1", entry.get("Token").getAsString());
    }

    @Test
    public void failedTokenFetchAtStartKeepsTheStoredToken() throws Exception {
        service.onNewToken("fcm-token-1");
        // what MainActivity does at start; FCM has no token to give here (no Play services)
        new FcmTokenRegistrar().fetchToken();
        for (int i = 0; i < 20; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals("fcm-token-1", PreferenceManager.getDefaultSharedPreferences(app).getString(RBConstants.NOTIFICATION_TOKEN, ""));
    }
}
