package utils;

import android.os.Build;

/**
 * Facts about the phone the app runs on.
 */
public final class DeviceUtils {

    /**
     * Only static helpers, so there are no instances.
     */
    private DeviceUtils() {
    }

    /** Samsung phones drop a Wi-Fi network that has no internet sooner; setup retries once for them. */
    public static boolean isSamsung() {
        // The comparison ignores case, so any casing of the manufacturer name matches.
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
