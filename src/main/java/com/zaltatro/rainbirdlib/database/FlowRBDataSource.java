/*
 * Persists per-station flow settings as RBFlow models, one row per record, linked to a station by
 * its stationId column. Booleans are stored as 1 or 0 and read back as true for any non-zero
 * value. A single populateContentValues builder serves both creation and update. Lookups return
 * null when nothing matches. Failed SQL is printed or logged rather than thrown.
 */
package com.zaltatro.rainbirdlib.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.zaltatro.rainbirdlib.model.RBFlow;

public class FlowRBDataSource extends RBDataSource {

    public FlowRBDataSource() {
        super(new String[]{"id", "learned", "expectedflow", "expecteddev", "lowdeviation", "highdeviation", "settlingtime", "lowshutdown", "highshutdown", "stationId", "cycleMinutes", "soakMinutes"}, "Flow", "id");
    }

    /**
     * Reads columns by position, in the constructor's column order; the cursor must already be on
     * a row.
     */
    private RBFlow cursorToFlow(Cursor cursor) {
        RBFlow flow = new RBFlow();
        flow.setId(cursor.getLong(0));
        flow.setFlowLearned(cursor.getInt(1) != 0);
        flow.setExpectedFlow(cursor.getFloat(2));
        flow.setExpectedDeviation(cursor.getFloat(3));
        flow.setLowFlowDeviation(cursor.getFloat(4));
        flow.setHighFlowDeviation(cursor.getFloat(5));
        flow.setSettlingTime(cursor.getInt(6));
        flow.setLowFlowShutdown(cursor.getInt(7) != 0);
        flow.setHighFlowShutdown(cursor.getInt(8) != 0);
        flow.setStationID(cursor.getInt(9));
        flow.cycleMinutes = cursor.getInt(10);
        flow.soakMinutes = cursor.getInt(11);

        return flow;
    }

    private ContentValues populateContentValues(long id, boolean flowLearned, float expectedFlow, float expectedDeviation, float lowDeviation, float highDeviation, int settlingTime, boolean lowFlowShutdown, boolean highFlowShutdown, long stationId, int cycleMinutes, int soakMinutes) {
        ContentValues values = new ContentValues();
        // Only a positive id is written. createFlow's 0 therefore leaves the id column out, while
        // updateFlow writes the model's own id back.
        if (id > 0) {
            values.put("id", id);
        }
        values.put("learned", flowLearned ? 1 : 0);
        values.put("expectedflow", expectedFlow);
        values.put("expecteddev", expectedDeviation);
        values.put("lowdeviation", lowDeviation);
        values.put("highdeviation", highDeviation);
        values.put("settlingtime", settlingTime);
        values.put("lowshutdown", lowFlowShutdown ? 1 : 0);
        values.put("highshutdown", highFlowShutdown ? 1 : 0);
        values.put("stationId", stationId);
        values.put("cycleMinutes", cycleMinutes);
        values.put("soakMinutes", soakMinutes);

        return values;
    }

    /**
     * Returns null if the insert raises an SQLException. Otherwise the flow is read back from the
     * cursor that createObject returns.
     */
    public RBFlow createFlow(boolean flowLearned, float expectedFlow, float expectedDeviation, float lowDeviation, float highDeviation, int settlingTime, boolean lowFlowShutdown, boolean highFlowShutdown, long stationId, int cycleMinutes, int soakMinutes) {
        ContentValues values = populateContentValues(0, flowLearned, expectedFlow, expectedDeviation, lowDeviation, highDeviation, settlingTime, lowFlowShutdown, highFlowShutdown, stationId, cycleMinutes, soakMinutes);
        RBFlow flow = null;
        try {
            Cursor cursor = createObject(values);
            flow = cursorToFlow(cursor);
            cursor.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return flow;
    }

    public void deleteFlow(RBFlow flow) {
        deleteObject(flow);
    }

    public RBFlow getFlowFromStationId(long stationId) {
        RBFlow flow = null;

        try {
            // Ordering by id ascending makes the row with the lowest id the result when a station
            // has several. An empty or null cursor gives null.
            Cursor cursor = getObjectByParentId(stationId, "stationId", "id ASC");
            if (cursor == null)
                return null;
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            flow = cursorToFlow(cursor);
            cursor.close();
        } catch (SQLException e) {
            // Unlike the other lookups, errors here go to the Android log under the tag FlowRBDS
            // instead of a printed stack trace.
            Log.e("FlowRBDS", "" + e.getMessage());
        }

        return flow;
    }

    /**
     * Looks up by the row's own id rather than by station. If no row matches, the method returns
     * null.
     */
    public RBFlow getFlowWithId(long id) {
        RBFlow flow = null;

        try {
            Cursor cursor = getObject(id);
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            flow = cursorToFlow(cursor);
            cursor.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return flow;
    }

    public void updateFlow(RBFlow flow) {
        new FlowRBDataSource();
        // All columns are rewritten from the model, including the id when it is positive.
        ContentValues values = populateContentValues(flow.getId(), flow.getFlowLearned(), flow.getExpectedFlow(), flow.getExpectedDeviation(), flow.getLowFlowDeviation(), flow.getHighFlowDeviation(), flow.getSettlingTime(), flow.getLowFlowShutdown(), flow.getHighFlowShutdown(), flow.getStationID(), flow.cycleMinutes, flow.soakMinutes);
        updateObject(values, flow);
    }
}
