/*
 * Maps access point configuration rows to RBAccessPointConfig models and back, each row tied to
 * one controller info record through its controllerInfoId column. Writes build their values in
 * populateContentValues and then call the inherited create or update method. Reads take a cursor
 * from an inherited query and hand it to cursorToAccessPointConfig. Security options are stored as
 * enum constant names. A failed SQL call prints its stack trace and yields null instead of
 * throwing.
 */
package com.zaltatro.rainbirdlib.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.zaltatro.rainbirdlib.model.RBAccessPointConfig;

public class AccessPointConfigRBDataSource extends RBDataSource {

    public AccessPointConfigRBDataSource() {
        super(new String[]{"id", "timeOutIdle", "timeOutNoLAN", "apSecurity", "lanSSId", "lanPassword", "wifiSecurity", "controllerInfoId"}, "AccessPointConfig", "id");
    }

    /**
     * Reads columns by position, in the order of the column names given to the superclass
     * constructor, so the two lists must change together. The cursor must already sit on a row,
     * since it is not moved here.
     */
    private RBAccessPointConfig cursorToAccessPointConfig(Cursor cursor) {
        RBAccessPointConfig accessPointConfig = new RBAccessPointConfig();
        accessPointConfig.setId(cursor.getLong(0));
        accessPointConfig.setApTimeoutIdle(cursor.getInt(1));
        accessPointConfig.setApTimeoutNoLan(cursor.getInt(2));
        // Both security columns must hold the exact name of a SecurityOption constant;
        // Enum.valueOf throws for any other text, including null.
        accessPointConfig.setApSecurity(RBAccessPointConfig.SecurityOption.valueOf(cursor.getString(3)));
        accessPointConfig.setWifiSsid(cursor.getString(4));
        accessPointConfig.setWifiPassword(cursor.getString(5));
        accessPointConfig.setWifiSecurity(RBAccessPointConfig.SecurityOption.valueOf(cursor.getString(6)));
        accessPointConfig.setControllerInfoId(cursor.getLong(7));

        return accessPointConfig;
    }

    private ContentValues populateContentValues(String wifiPassword, long controllerInfoId, int timeOutIdle, int timeOutNoLan, String wifiSsid, RBAccessPointConfig.SecurityOption apSecurity, RBAccessPointConfig.SecurityOption wifiSecurity) {
        ContentValues values = new ContentValues();
        values.put("timeOutIdle", timeOutIdle);
        values.put("timeOutNoLAN", timeOutNoLan);
        // A null option leaves the column out of the values rather than writing null.
        if (apSecurity != null) {
            values.put("apSecurity", apSecurity.name());
        }
        values.put("lanSSId", wifiSsid);
        values.put("lanPassword", wifiPassword);
        if (wifiSecurity != null) {
            values.put("wifiSecurity", wifiSecurity.name());
        }
        values.put("controllerInfoId", controllerInfoId);

        return values;
    }

    /**
     * Returns the stored row as read back from the cursor that createObject returns, or null when
     * an SQLException occurs.
     */
    public RBAccessPointConfig createAccessPointConfig(String wifiPassword, long controllerInfoId, int timeOutIdle, int timeOutNoLan, String wifiSsid, RBAccessPointConfig.SecurityOption apSecurity, RBAccessPointConfig.SecurityOption wifiSecurity) {
        ContentValues values = populateContentValues(wifiPassword, controllerInfoId, timeOutIdle, timeOutNoLan, wifiSsid, apSecurity, wifiSecurity);
        RBAccessPointConfig accessPointConfig = null;

        try {
            Cursor cursor = createObject(values);
            accessPointConfig = cursorToAccessPointConfig(cursor);
            cursor.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return accessPointConfig;
    }

    public void deleteAccesspointInfo(RBAccessPointConfig accessPointConfig) {
        deleteObject(accessPointConfig);
    }

    public RBAccessPointConfig getAccessPointConfigFromParentId(long parentId) {
        RBAccessPointConfig accessPointConfig = null;

        try {
            Cursor cursor = getObjectByParentId(parentId, "controllerInfoId");
            // If no row belongs to this controller, the method returns null. If several rows
            // match, only the row the cursor is on is read.
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            accessPointConfig = cursorToAccessPointConfig(cursor);
            cursor.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return accessPointConfig;
    }

    public void updateAccessPointConfig(RBAccessPointConfig accessPointConfig) {
        // Every column except id is rebuilt from the model's getters. A null security option is
        // left out, as in populateContentValues.
        ContentValues values = populateContentValues(accessPointConfig.getWifiPassword(), accessPointConfig.getControllerInfoId(), accessPointConfig.getApTimeoutIdle(), accessPointConfig.getApTimeoutNoLan(), accessPointConfig.getWifiSsid(), accessPointConfig.getApSecurity(), accessPointConfig.getWifiSecurity());

        updateObject(values, accessPointConfig);
    }
}
