/*
 * Records a module attached to a controller, with its device id, image id and firmware version.
 * Equality uses only controllerId and deviceId, so one module reported with different firmware or
 * image still compares equal.
 */
package com.zaltatro.rainbirdlib.model;

import java.io.Serializable;

public class Module extends RBDataModel implements Serializable {
    public long controllerId;
    public String deviceId;
    public String imageId;
    public int firmwareVersionMajor;
    public int firmwareVersionMinor;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Module module = (Module) o;

        if (controllerId != module.controllerId) return false;
        // deviceId on this instance is dereferenced here, so it must be set before equals is
        // called.
        return deviceId.equals(module.deviceId);
    }

    @Override
    public String toString() {
        // E.g. firmware 2 and 5 print as "version:2.5", with imageId appended last.
        return "Module: deviceId: " + deviceId + " version:" +
                firmwareVersionMajor + "." + firmwareVersionMinor +
                " imageId:" + imageId;

    }


}
