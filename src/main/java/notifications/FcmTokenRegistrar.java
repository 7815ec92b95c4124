/*
 * Requests the Firebase Messaging registration token and, once a non-empty one arrives, saves it
 * in the default shared preferences under "notification_token". The token comes through an
 * asynchronous completion listener, so fetchToken returns before anything is stored, and a failed
 * task is ignored.
 */
package notifications;

import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;

public class FcmTokenRegistrar {
    private static final String[] topics = {"global"};
    private static final String tag = FcmTokenRegistrar.class.getSimpleName();

    static String getTag() {
        return tag;
    }

    public void fetchToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    return;
                }
                String result = task.getResult();
                if (result != null && result.length() > 0) {
                    PreferenceManager.getDefaultSharedPreferences(ZaltaTroApplication.getContext()).edit().putString("notification_token", result).apply();
                }
                // Runs for any successful task, including one whose token was null or empty and so
                // was not saved.
                Log.d(FcmTokenRegistrar.getTag(), "FCM token received");
            }
        });
    }
}
