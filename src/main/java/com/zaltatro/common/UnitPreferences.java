/*
 * Reads the user's unit choices from the default shared preferences through the application
 * context.
 */
package com.zaltatro.common;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zaltatro.rainbirdlib.common.RBConstants;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;

public abstract class UnitPreferences {
    public static RBConstants.FlowUnits getFlowUnits() {
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(ZaltaTroApplication.getContext());

        // The stored int is an index into FlowUnits.values(); unset gives index 0, the first
        // constant, and any index past the last constant falls back to GALLONS.
        int value = sharedPrefs.getInt("flowUnitsKey", 0);
        if ( value > RBConstants.FlowUnits.values().length - 1 )
            return RBConstants.FlowUnits.GALLONS;
        else
            return RBConstants.FlowUnits.values()[value];
    }

    public static boolean isFahrenheit() {
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(ZaltaTroApplication.getContext());
        // Fahrenheit when the key is unset.
        return sharedPrefs.getBoolean("fahrenheitKey", true);
    }
}
