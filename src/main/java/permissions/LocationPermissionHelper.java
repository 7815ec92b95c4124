package permissions;

import android.content.Context;
import android.location.LocationManager;

/**
 * Tells whether the phone can locate itself, which Wi-Fi and Bluetooth scans need. The screens
 * offer the system location settings when the status is LOCATION_OFF.
 */
public abstract class LocationPermissionHelper {

    /**
     * getStatus only ever returns one of these two values.
     */
    public static final int LOCATION_OFF = 1112;
    public static final int LOCATION_ON = 0;

    public static int getStatus(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A phone without a location service cannot be sent to its settings either, so it counts
        // as on.
        if (locationManager == null || locationManager.isLocationEnabled()) {
            return LOCATION_ON;
        }
        return LOCATION_OFF;
    }
}
