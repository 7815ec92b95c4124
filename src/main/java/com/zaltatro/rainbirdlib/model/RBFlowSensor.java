/*
 * Models a flow sensor as a selectable type plus numeric calibration fields. The nested
 * FlowSensorType enum gives each sensor a display label, an integer code and a SensorDataRqmt
 * saying which extra input it needs, and it can look a type up from either label or code.
 * getAllSensorTypes builds one default RBFlowSensor per type, in enum order, so the choices can be
 * listed.
 */
package com.zaltatro.rainbirdlib.model;

import com.zaltatro.rainbirdlib.R;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;

import java.util.ArrayList;

public class RBFlowSensor extends RBDataModel {

    /**
     * Says which extra figure a sensor type needs; OTHER is the only constant declared with
     * DIAMETER, and every other constant uses NONE.
     */
    public enum SensorDataRqmt {
        NONE,
        DIAMETER,
        K_FACTOR
    }

    public enum FlowSensorType {
        ZALTATRO(SensorDataRqmt.NONE, "", 0),
        FS150P(SensorDataRqmt.NONE, "Rain Bird FS150P", 1),
        FS200P(SensorDataRqmt.NONE, "Rain Bird FS200P", 2),
        FS300P(SensorDataRqmt.NONE, "Rain Bird FS300P", 3),
        FS400P(SensorDataRqmt.NONE, "Rain Bird FS400P", 4),
        FS100B(SensorDataRqmt.NONE, "Rain Bird FS100B", 5),
        FS350B(SensorDataRqmt.NONE, "Rain Bird FS350B", 6),
        FS350S(SensorDataRqmt.NONE, "Rain Bird FS350S", 7),
        /**
         * The second half of this label comes from the app's string resources through the
         * application context, read once when the enum class is first initialized and not re-read
         * afterward.
         */
        OTHER(SensorDataRqmt.DIAMETER, "Rain Bird FG100/" + ZaltaTroApplication.getContext().getString(R.string.other), 8),
        FS350SS(SensorDataRqmt.NONE, "Rain Bird FS050P", 9),
        FS075P(SensorDataRqmt.NONE, "Rain Bird FS075P", 10),
        FS100P(SensorDataRqmt.NONE, "Rain Bird FS100P", 11),
        FS150B(SensorDataRqmt.NONE, "Rain Bird FS150B", 12),
        FS200B(SensorDataRqmt.NONE, "Rain Bird FS200B", 13),
        CST_1_INCH(SensorDataRqmt.NONE, "CST FSI-T10-001", 14),
        CST_1_5_INCH(SensorDataRqmt.NONE, "CST FSI-T15-001", 15),
        CST_2_INCH(SensorDataRqmt.NONE, "CST FSI-T20-001", 16),
        CST_3_INCH(SensorDataRqmt.NONE, "CST FSI-T30-001", 17),
        CST_4_INCH(SensorDataRqmt.NONE, "CST FSI-T40-001", 18),
        CST_6_INCH(SensorDataRqmt.NONE, "CST FSI-T60-001", 19),
        MJ100B(SensorDataRqmt.NONE, "Rain Bird MJ100B",20),
        CST_1_5_BRASS(SensorDataRqmt.NONE, "CST FSI-T15-001",21),
        /**
         * Codes jump from 21 to 201 here, so the lookups scan every constant instead of indexing
         * values() by code.
         */
        UFS100(SensorDataRqmt.NONE, "Rain Bird UFS100", 201),
        UFS150(SensorDataRqmt.NONE, "Rain Bird UFS150", 202),
        UFS200(SensorDataRqmt.NONE, "Rain Bird UFS200", 203);


        /**
         * name is the display label matched by sensorForName and value is the code matched by
         * sensorForValue; this field is separate from Enum.name(), which still returns the
         * identifier such as CST_1_INCH.
         */
        public String name;
        public int value;
        private final SensorDataRqmt dataRequirement;

        FlowSensorType(SensorDataRqmt dataRequirement, String name, int value) {
            this.dataRequirement = dataRequirement;
            this.name = name;
            this.value = value;
        }

        /**
         * sensorForName
         *
         * Static method which returns the enum from the string name.
         *
         * @param name
         * @return FlowSensorType, or MJ100B if the name isn't found.
         */
        public static FlowSensorType sensorForName(String name) {
            FlowSensorType returnValue = MJ100B;

            // The first match in declaration order wins; for a duplicated display name such as the
            // CST FSI-T15-001 one, CST_1_5_INCH is returned, never CST_1_5_BRASS.
            for (FlowSensorType type : FlowSensorType.values()) {
                if (type.name.equals(name)) {
                    returnValue = type;
                    break;
                }
            }
            return returnValue;
        }

        /**
         * sensorForValue
         *
         * Static method which returns the enum from the integer value
         *
         * @param value
         * @return FlowSensorType, or MJ100B if the value isn't found.
         */
        public static FlowSensorType sensorForValue(int value) {
            // Unknown codes also fall back to MJ100B, including 0, which does match ZALTATRO.
            FlowSensorType returnValue = MJ100B;

            // Codes are unique among the constants, so the break only ends the scan early and the
            // result is the single constant with that code.
            for (FlowSensorType type : FlowSensorType.values()) {
                if (type.value == value) {
                    returnValue = type;
                    break;
                }
            }
            return returnValue;
        }

        public SensorDataRqmt getDataRequirement() {
            return dataRequirement;
        }
    }


    /**
     * Starts null on a new instance; getAllSensorTypes is the shown path that sets it.
     */
    public FlowSensorType sensorType;
    public long sensorID = 0L;
    public float kFactor = 0.0F;
    public float offset = 0.0F;
    public float pipeDiameter = 0.0F;

    /**
     * Returns a new list on each call, with one new sensor per FlowSensorType in declaration order
     * (25 entries), each with id 0 and zeroed calibration fields.
     */
    public static ArrayList<RBFlowSensor> getAllSensorTypes() {
        ArrayList<RBFlowSensor> sensorList = new ArrayList<RBFlowSensor>();
        for (FlowSensorType type : FlowSensorType.values()) {
            RBFlowSensor sensor = new RBFlowSensor();
            sensor.setSensorType(type);
            sensorList.add(sensor);
        }
        return sensorList;
    }

    /**
     * Exposes sensorID as the inherited model id, so setSensorID also changes what getId reports.
     */
    @Override
    public long getId() {
        return this.sensorID;
    }

    public float getOffset() {
        return offset;
    }

    public float getPipeDiameter() {
        return pipeDiameter;
    }

    public long getSensorID() {
        return sensorID;
    }

    public FlowSensorType getSensorType() {
        return sensorType;
    }

    public float getkFactor() {
        return kFactor;
    }

    public void setOffset(float offset) {
        this.offset = offset;
    }

    public void setPipeDiameter(float pipeDiameter) {
        this.pipeDiameter = pipeDiameter;
    }

    public void setSensorID(long sensorID) {
        this.sensorID = sensorID;
    }

    public void setSensorType(FlowSensorType sensorType) {
        this.sensorType = sensorType;
    }

    public void setkFactor(float kFactor) {
        this.kFactor = kFactor;
    }
}
