/*
 * Stores flow sensor settings per controller and maps them to RBFlowSensor models. The sensor type
 * is kept as its enum ordinal. The controllerId column is written on create but not copied back
 * into the model when reading. Lookups return null when nothing matches, and SQL errors print
 * their stack trace.
 */
package com.zaltatro.rainbirdlib.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.zaltatro.rainbirdlib.model.RBFlowSensor;

public class FlowSensorRBDataSource extends RBDataSource {

    public FlowSensorRBDataSource() {
        super(new String[]{"id", "type", "diameter", "kfactor", "offset", "controllerId"}, "FlowSensor", "id");
    }

    /**
     * Reads columns by position; the cursor must already be on a row. The row id becomes the
     * sensor id.
     */
    private RBFlowSensor cursorToSensor(Cursor cursor) {
        RBFlowSensor flowSensor = new RBFlowSensor();
        flowSensor.setSensorID(cursor.getLong(0));
        // Stored rows depend on the order of the FlowSensorType constants, since values()[ordinal]
        // picks by position. Reordering the constants changes what existing rows mean. An ordinal
        // outside the array throws ArrayIndexOutOfBoundsException.
        flowSensor.setSensorType(RBFlowSensor.FlowSensorType.values()[cursor.getInt(1)]);
        flowSensor.setPipeDiameter(cursor.getFloat(2));
        flowSensor.setkFactor(cursor.getFloat(3));
        flowSensor.setOffset(cursor.getFloat(4));

        return flowSensor;
    }

    private ContentValues populateContentValues(RBFlowSensor.FlowSensorType sensorType, float pipeDiameter, float kFactor, float offset, long controllerId) {
        ContentValues values = new ContentValues();
        // Stored as the constant's ordinal; the first declared constant is stored as 0.
        values.put("type", sensorType.ordinal());
        values.put("diameter", pipeDiameter);
        values.put("kfactor", kFactor);
        values.put("offset", offset);
        values.put("controllerId", controllerId);

        return values;
    }

    /**
     * Returns null if the insert raises an SQLException. Otherwise the sensor is read back from
     * the cursor that createObject returns.
     */
    public RBFlowSensor createFlowSensor(RBFlowSensor.FlowSensorType sensorType, float pipeDiameter, float kFactor, float offset, long controllerId) {
        ContentValues values = populateContentValues(sensorType, pipeDiameter, kFactor, offset, controllerId);
        RBFlowSensor flowSensor = null;
        try {
            Cursor cursor = createObject(values);
            flowSensor = cursorToSensor(cursor);
            cursor.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return flowSensor;
    }

    public void deleteFlowSensor(RBFlowSensor flowSensor) {
        deleteObject(flowSensor);
    }

    public RBFlowSensor getSensorFromControllerId(long controllerId) {
        RBFlowSensor flowSensor = null;

        try {
            // When one controller has several sensors, ordering by id ascending returns the one
            // with the lowest id.
            Cursor cursor = getObjectByParentId(controllerId, "controllerId", "id ASC");
            if (cursor == null)
                return null;
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            flowSensor = cursorToSensor(cursor);
            cursor.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return flowSensor;
    }

    /**
     * Looks up by the row's own id; an empty cursor gives null.
     */
    public RBFlowSensor getSensorWithId(long id) {
        RBFlowSensor flowSensor = null;

        try {
            Cursor cursor = getObject(id);
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            flowSensor = cursorToSensor(cursor);
            cursor.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return flowSensor;
    }
}
