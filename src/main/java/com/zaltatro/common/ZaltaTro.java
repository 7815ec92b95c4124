/*
 * Application class that, in onCreate, fixes the server and app environments to production,
 * initializes Firebase and stores the analytics and remote-config instances in static fields. The
 * static helpers for analytics events, exception reports, remote-config values and listeners use
 * those fields, so they need onCreate to have run first. Uncaught exceptions on the thread that
 * runs onCreate go to handleUncaughtException, which reports them and then passes them on to the
 * default handler.
 */
package com.zaltatro.common;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.google.firebase.remoteconfig.ConfigUpdateListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.zaltatro.R;
import com.zaltatro.rainbirdlib.common.Config;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.model.RBConnectedHomeStatus;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.ui.uiHelpers.GoogleHomeEditText;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

public class ZaltaTro extends ZaltaTroApplication {
    private static final String TAG = ZaltaTro.class.getSimpleName();

    // Feature Variables
    public static boolean showBuildNumber = true;
    public static HashMap<Integer, RBConnectedHomeStatus<?>> connectedHomeStatuses = new HashMap<>();

    public static boolean GOOGLE_ACTIVE = true; // Hides the Google Home dialog when false.
    public static boolean FLOW_STATISTICS_ACTIVE = true; // Turns on flow statistics.
    public static float MIN_STICK_FW_FOR_SERVER_LOAD = 1.41f; // Min FW version to load controllers from server.
    public static long CONTROLLER_ACCESS_DELAY = 30;

    public static String FLUME_URL = "https://flumewater.com/login";
    public static String FLUME_ENDPOINT_URL = "https://flumewater.com/login";
    public static String FLUME_REDIRECT_URI = "com.zaltatro.mobile://flume";
    // Remote config keys
    public static String RB2_PROMPT_ENABLED = "AndroidZaltatro1_Production_Prompt_For_RB2";
    public static String RB2_PROMPT_FOR_ISK = "AndroidZaltatro1_Production_ISK_Prompt_For_RB2";
    public static String RB2_ISK_CHECK_FOR_US = "AndroidZaltatro1_Production_ISK_check_for_US";
    public static String RB2_ISK_CHECK_FOR_CONNECTED_HOME = "AndroidZaltatro1_Production_Home_Connected_Prompt_For_RB2";
    public static String RB1_REMOTE_CONFIG_PROMOS = "AndroidZaltatro1_Production_RemotePromos";

    // Firebase
    private static FirebaseAnalytics mFirebaseAnalytics;
    private static FirebaseRemoteConfig mFirebaseRemoteConfig;

    /**
     * Fixed literals, not read from package info.
     */
    public static int getVersionCode() {
        return 466;
    }

    public static String getVersionName() {
        return "2.17.13";
    }

    public static void sendAnalyticsEvent(String eventName, String itemName)
    {
        Bundle bundle = new Bundle();

        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);

        mFirebaseAnalytics.logEvent(eventName, bundle);
    }

    /**
     * The event name comes from the controller: with type T and action "Start" it is "T_Start_",
     * and with no controller it is "nullController_Start_". value is sent as the item name.
     */
    public static void sendAnalyticsEvent(RBController controller, String action, String value)
    {
        String baseString = "nullController_%s_";

        if(controller != null)
        {
            baseString = "%s_%s_";
            baseString = String.format(baseString, controller.getType().toString(), action);
        }
        else
        {
            baseString = String.format(baseString, action);
        }

        sendAnalyticsEvent(baseString, value);
    }

    public static void addOnConfigUpdateListener(ConfigUpdateListener configListener) {
        mFirebaseRemoteConfig.addOnConfigUpdateListener(configListener);
    }

    /**
     * Fetches and then activates; because onCreate sets a 3600-second minimum fetch interval, a
     * fetch within an hour of the last one reuses cached values. The callback is tied to the
     * activity's lifecycle.
     */
    public static void addRemoteConfigListener(Activity activity, OnCompleteListener callback) {
        mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(activity, callback);
    }

    /**
     * Reports unhandled exceptions to analytics, the log and FirebaseCrashlytics.
     */
    private static void handleUncaughtException(Thread thread, Throwable e) {
        // The stack trace is rendered to a string so the log line carries it in full.
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        // Wrapped because sendAnalyticsException takes an Exception, so Crashlytics gets both the
        // wrapper and, below, the original.
        sendAnalyticsException("Unhandled Exception", "ZaltaTro Application", new Exception(e));
        Log.e(TAG, e + result.toString());
        FirebaseCrashlytics.getInstance().recordException(e);
        // The handler is set on one thread and not as the default, so the default handler is a
        // different one; forwarding to it lets normal crash handling run without looping back
        // here.
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, e);
        }
    }

    public static void captureLogFile() {
        try {
            // Runs only on API level 30 and up; on other levels nothing is written.
            if (android.os.Build.VERSION.SDK_INT >= 30) {
                File file = new File(Environment.getExternalStoragePublicDirectory("Documents") + "/errorLog.log");
                file.createNewFile();
                String cmd = "logcat -d -f" + file.getAbsolutePath();
                // exec does not wait, so the dump may still be running when this returns; logcat
                // -d dumps the buffer and exits.
                Runtime.getRuntime().exec(cmd);
            }
        }
        catch (Exception e) {
            Log.println(Log.INFO, "captureLogFile", e.getMessage());
        }
    }


    /**
     * Every report uses the "Main" screen name as its event, joins itemName and value into the
     * item-name parameter and sends the exception message as the value parameter.
     */
    public static void sendAnalyticsException(String itemName, String value, Exception exception)
    {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName + " " + value);
        bundle.putString(FirebaseAnalytics.Param.VALUE, exception.getMessage());
        mFirebaseAnalytics.logEvent(AnalyticsScreens.mainScreen, bundle);
        FirebaseCrashlytics.getInstance().recordException(exception);
    }

    /**
     * Until a fetch has been activated, this returns the default from remote_config_defaults.
     */
    public static Boolean getRemoteConfigBooleanValue(String value) {
        return mFirebaseRemoteConfig.getBoolean(value);
    }


    public static String getRemoteConfigStringValue(String value) {
        return mFirebaseRemoteConfig.getString(value);
    }

    /**
     * Sets a Crashlytics custom key, which is attached to later crash and exception reports.
     */
    public static void setAnalyticsKeyValue(String key, String value)
    {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Server and app environments
        Config.serverEnvironment = Config.ServerEnvironment.PRODUCTION;
        // The log lines below read both environments, so they are set first.
        Config.appEnvironment = Config.AppEnvironment.PRODUCTION;
        Log.d(TAG,"************************ Server environment is Production ***************************");
        Log.d(TAG,"serverEnvironment  "+ Config.serverEnvironment.URL);
        Log.d(TAG, Config.appEnvironment+"");

        GoogleHomeEditText.setHideDialog(!GOOGLE_ACTIVE);

        // Firebase Initializations

        FirebaseApp.initializeApp(this);
        FirebaseInAppMessaging.getInstance().setAutomaticDataCollectionEnabled(true);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();

        // Both calls are asynchronous, so a value read just after startup can come before the
        // defaults are applied.
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        // Only the thread running onCreate, the main thread, gets this handler; exceptions on
        // other threads skip it.
        Thread.currentThread().setUncaughtExceptionHandler((t, e) -> handleUncaughtException(t, e));
    }
}
