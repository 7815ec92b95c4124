/*
 * Lists a controller in summary form: its type, MAC address, name, stick id and station count,
 * with ordering from RBOrderedModel. getStationsStr builds a station-count label from app string
 * resources, and controllerChangedPreferenceKey derives a per-MAC preference key.
 */
package com.zaltatro.rainbirdlib.model;

import com.zaltatro.rainbirdlib.R;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;

import java.util.ArrayList;

public class RBControllerStub extends RBOrderedModel {

    public long expiration;
    public boolean macCheckComplete;
    public boolean incompleteRecord;
    public ControllerType type;
    public String macAddress = "";
    public String name;
    public String stickId;
    public ArrayList stations;
    public int stationCount;

    public String getStationsStr() {
        // type must be non-null. LX controllers put the count before a fixed label, and other
        // controllers use a format resource that takes the count.
        if(type.isLXController()){
            return String.format("%d %s", stationCount, ZaltaTroApplication.getContext().getString(R.string.lxStations));
        } else {
            return ZaltaTroApplication.getContext().getString(R.string.stationsFS, stationCount);
        }
    }

    public String controllerChangedPreferenceKey(){
        // E.g. the default empty MAC gives just "CHANGED", so stubs without a MAC share one key.
        return String.format("CHANGED%s", macAddress);
    }
}
