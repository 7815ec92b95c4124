package com.zaltatro.ui.uiHelpers;

import android.content.Context;
import android.preference.PreferenceManager;

import com.zaltatro.common.ZaltaTro;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.model.RBController;

import org.joda.time.DateTime;

/**
 * Convenience methods for recording, reading and acting on controller edited timestamps
 */
public abstract class ControllerTimestamps {
    /**
     * Are we currently in the period of time after a user edited a controller setting
     * @param controller The controller to check
     * @param context Our context
     * @return Yes or no
     */
    public static boolean wasRecentlyChanged(RBController controller, Context context){
        boolean result;
        try{
            // Times are kept as whole seconds since the epoch, matching what the record methods
            // store.
            long currentTime = (DateTime.now().getMillis()/1000);
            // A missing key reads as 0, so an unrecorded controller gives a very large difference
            // and counts as not recently changed.
            long lastTime = new Long(PreferenceManager.getDefaultSharedPreferences(context).getLong(controller.controllerChangedPreferenceKey(), 0));
            long diff = currentTime - lastTime;
            // Any failure, such as a missing controller key, is treated as "not recently changed".
            result = diff < ZaltaTro.CONTROLLER_ACCESS_DELAY ? true : false;
        } catch (Exception e){
            result = false;
        }

        return result;
    }

    /**
     * Mark the current time as the last time a user edited a controller setting,
     * or 0 if the controller doesn't support schedule timestamps
     * @param controller The controller that was edited
     */
    public static void recordControllerChange(RBController controller){
        String key = controller.controllerChangedPreferenceKey();
        // Stays 0 unless the controller type supports schedule timestamps and the stick firmware
        // is new enough. Storing 0 makes wasRecentlyChanged report false.
        Long currentTime = new Long(0);
        if(controller.getType().isSupportingScheduleTimestamp() == true && controller.getControllerInfo().stickFirmwareFloat() >= ZaltaTro.MIN_STICK_FW_FOR_SERVER_LOAD){
            currentTime = (DateTime.now().getMillis()/1000);
        }
        PreferenceManager.getDefaultSharedPreferences(ZaltaTroApplication.getContext()).edit().putLong(key,currentTime).apply();
    }

    /**
     * Records the current time without the capability check that recordControllerChange makes.
     */
    public static void recordControllerTimestamp(RBController controller){
        String key = controller.controllerChangedPreferenceKey();
        Long currentTime = (DateTime.now().getMillis()/1000);
        PreferenceManager.getDefaultSharedPreferences(ZaltaTroApplication.getContext()).edit().putLong(key,currentTime).apply();
    }
}
