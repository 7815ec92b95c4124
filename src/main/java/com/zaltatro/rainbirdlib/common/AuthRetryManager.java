package com.zaltatro.rainbirdlib.common;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

/**
 * Counts failed password attempts per authId in the default SharedPreferences, using keys suffixed
 * with the authId.
 */
public class AuthRetryManager {

    private static final long LOCKOUT_INTERVAL   = 1000 * 60 * 20; // 20 minutes in milliseconds
    private static final int TOTAL_RETRIES_ALLOWED  = 5;



    /**
     * AuthRetryManager determines how many retries left
     * @return retries left
     */
    public static int getRetriesOnAuthFailed(String authId) {
        // The count is capped at TOTAL_RETRIES_ALLOWED, so the result is never negative: 7 stored
        // failures still give 0.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ZaltaTroApplication.getContext());
        int authFailCount = settings.getInt("authFailCount_" + authId, 0);
        if (authFailCount >= TOTAL_RETRIES_ALLOWED) {
            authFailCount = TOTAL_RETRIES_ALLOWED;
        }

        // Every call stores the current elapsed time as the failure timestamp, and that restarts
        // the lockout window.
        long authFailedTimestamp = SystemClock.elapsedRealtime();
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("authFailedTimestamp_" + authId, authFailedTimestamp);
        editor.apply();    // applying SharedPreferences changes

        return TOTAL_RETRIES_ALLOWED - authFailCount;
    }

    /**
     * Whenever user enters an invalid password
     */
    public static void invalidPasswordEntered(String authId) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ZaltaTroApplication.getContext());
        int authFailCount = settings.getInt("authFailCount_" + authId, 0);
        authFailCount++;
        settings.edit().putInt("authFailCount_" + authId, authFailCount).apply();
    }

    /**
     * AuthRetryManager determines if user is locked out
     * return true if too many failed attempts occurred within the lockout interval, else false
     */
    public static boolean isLockedOut(String authId) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ZaltaTroApplication.getContext());
        int authFailCount = settings.getInt("authFailCount_" + authId, 0);

        long timestamp = settings.getLong("authFailedTimestamp_" + authId, 0);

        // If device was rebooted, then previous store should be longer than current
        long elapsedTime =  SystemClock.elapsedRealtime() - timestamp;
        // elapsedRealtime restarts at boot, so a timestamp taken before a reboot can exceed the
        // current time. That negative gap counts as locked only during the first 20 minutes after
        // boot.
        boolean isJustReboot = SystemClock.elapsedRealtime() < LOCKOUT_INTERVAL && elapsedTime < 0;
        boolean timeNotElapsed = elapsedTime < LOCKOUT_INTERVAL && elapsedTime >= 0;
        boolean lockedOut = isJustReboot || timeNotElapsed;

        // When outside the window the count is cleared, so failures from an expired window are
        // never carried over.
        if (!lockedOut) {
            authFailCount = 0;
            settings.edit().putInt("authFailCount_" + authId, authFailCount).apply();
        }

        return authFailCount >= TOTAL_RETRIES_ALLOWED &&  lockedOut;
    }

    /**
     * Resets the authfailcount to zero
     */
    public static void resetRetries(String authId) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ZaltaTroApplication.getContext());
        int authFailCount = 0;
        settings.edit().putInt("authFailCount_" + authId, authFailCount).apply();
    }

}
