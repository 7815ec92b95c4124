/*
 * Compares the bundled DFU version with a controller's reported version by major, minor and patch
 * numbers.
 */
package com.zaltatro.TBOS.common;

import com.zaltatro.rainbirdlib.Solem.model.SolemTBOSController;

public class VersionManager {

    /**
     * Returns true when the controller's software version is older than the bundled DFU version.
     */
    public static boolean isUpdateAvailable(SolemTBOSController comp) {

        boolean needToUpgrade = false;
        // A version with fewer than three dot-separated parts or a non-numeric part throws, and
        // the result stays false.
        try {
            String newVer = BLDFU.getVersion();
            String oldVer = comp.getSoftwareVersion();
            String[] versionsNew = newVer.split("\\.");
            String[] versionsOld = oldVer.split("\\.");
            int nv1 = Integer.valueOf(versionsNew[0]);
            int nv2 = Integer.valueOf(versionsNew[1]);
            int nv3 = Integer.valueOf(versionsNew[2]);
            int ov1 = Integer.valueOf(versionsOld[0]);
            int ov2 = Integer.valueOf(versionsOld[1]);
            int ov3 = Integer.valueOf(versionsOld[2]);
            // Example: controller 1.2.9 against bundled 1.3.0 gives equal majors and 2 < 3, so
            // true; 1.3.0 against 1.3.0 gives false.
            if (ov1 < nv1 || ov1 == nv1 && ov2 < nv2 || ov1 == nv1 && ov2 == nv2 && ov3 < nv3)
                needToUpgrade = true;
        } catch (Exception exc) {
        }
        return needToUpgrade;
    }
}
