/*
 * Holds two process-wide SolemTBOSController references in static fields. Both return null until
 * set, and phase 4 of SolemTBOSController reads the copy controller to build its configuration
 * write.
 */
package com.zaltatro.rainbirdlib.Solem.integration;

import com.zaltatro.rainbirdlib.Solem.model.SolemTBOSController;

public class SolemControllers {

    private static SolemTBOSController mOrgController;
    private static SolemTBOSController mCpyController;


    public static SolemTBOSController getCpyController() {
        return mCpyController;
    }

    public static SolemTBOSController getOrgController() {
        return mOrgController;
    }

    public static void setCpyController(SolemTBOSController cpyController) {
        mCpyController = cpyController;
    }

    public static void setOrgController(SolemTBOSController orgController) {
        mOrgController = orgController;
    }
}
