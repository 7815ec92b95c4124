/*
 * Receives Firebase Cloud Messaging pushes and turns them into system notifications.
 * onMessageReceived asks NotificationTextBuilder for a title and body built from the data payload.
 * It then checks the "receiveNotifications" preference, and calls showNotification only when both
 * strings are non-empty. showNotification registers the notification channel and posts a
 * notification whose tap opens MainActivity. onNewToken stores each non-empty registration token
 * under "notification_token" in the default shared preferences.
 */
package com.zaltatro.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zaltatro.R;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.ui.MainActivity;

import java.util.Random;

import notifications.NotificationTextBuilder;

public class FCMMessagingService extends FirebaseMessagingService {

    public FCMMessagingService() {
        super();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            onDataPayloadReceived();
        }


        remoteMessage.getNotification();

        // The data map is passed even when it is empty, and a null result skips the notification.
        // Index 0 is read as the title and index 1 as the body, so a non-null result must hold at
        // least two elements.
        String[] notificationContent = NotificationTextBuilder.buildNotificationContent(remoteMessage.getData(), ZaltaTroApplication.getContext());
        if (notificationContent!=null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            // A missing preference counts as opted in, so notifications show until the user turns
            // them off.
            boolean receive = sp.getBoolean("receiveNotifications", true);
            if (receive) {
               String title =  notificationContent[0];
               String body =  notificationContent[1];
               if ((!title.isEmpty()) && (!body.isEmpty()) ) {
                   showNotification(title, body);
               }
            }
        }
    }


    /**
     * Builds a channel named after the app, with default importance and the default notification
     * sound tagged as sonification. It runs before every notification. Its id comes from the same
     * string resource that showNotification passes to the builder, so the two always match.
     * Android leaves an existing channel's sound and importance unchanged when a channel with the
     * same id is created again.
     */
    private void createNotificationChannel() {
        CharSequence name = ZaltaTroApplication.getContext().getString( R.string.app_name);
        String NOTIFICATION_CHANNEL_ID = ZaltaTroApplication.getContext().getString( R.string.notification_channel_id);

        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager notificationManager = (NotificationManager )ZaltaTroApplication.getContext().getSystemService(NOTIFICATION_SERVICE);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
        AudioAttributes att = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();


        mChannel.setDescription(NOTIFICATION_CHANNEL_ID);
        mChannel.setSound(notificationSound, att);
        notificationManager.createNotificationChannel(mChannel);
    }

    private void onDataPayloadReceived() {
    }

    /**
     * Posts one notification per call. A random id in [0, Integer.MAX_VALUE) is both the
     * PendingIntent request code and the notification id, so a new notification normally does not
     * replace an earlier one and each tap intent stays distinct.
     */
    private void showNotification(String title, String content )
    {
        Context context = ZaltaTroApplication.getContext();
        String NOTIFICATION_CHANNEL_ID = context.getString( R.string.notification_channel_id);
        Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TOP closes any activities above a running MainActivity. The body reaches
        // MainActivity as the "notification_message" extra.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("notification_message",content);
        Random rand = new Random();
        int notifID = rand.nextInt(Integer.MAX_VALUE);
        // FLAG_ONE_SHOT lets the intent be sent only once. FLAG_IMMUTABLE stops its extras from
        // being changed by whoever sends it.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notifID /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        createNotificationChannel();

        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The full body goes into BigTextStyle so long text can expand. No separate content text
        // is set.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(content))
                .setContentTitle(title)

                .setAutoCancel(true)
                .setSound(notificationSound)
                .setContentIntent(pendingIntent);

        int notificationIcon = R.drawable.ic_launcher_transparent;
        notificationBuilder.setSmallIcon(notificationIcon);
        int color = context.getResources().getColor(R.color.rbGreen);
            notificationBuilder.setColor(color);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(notifID /* ID of notification */, notificationBuilder.build());
    }

    @Override
    public void onNewToken(String token) {
        // Null or empty tokens are ignored, so a stored token is never overwritten with nothing.
        if ((token!=null) && (token.length()>0)) {
            PreferenceManager.getDefaultSharedPreferences(ZaltaTroApplication.getContext()).edit().putString("notification_token", token).apply();
        }
    }

}
