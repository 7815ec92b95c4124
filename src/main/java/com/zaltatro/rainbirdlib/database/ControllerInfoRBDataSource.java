/*
 * Stores controller settings rows and builds each into an RBControllerInfo together with its
 * network info and access point config, which live in their own tables keyed by this row's id.
 * Reading a row through cursorToControllerInfo also inserts default child records when none exist.
 * So lookups, creation and the zip code scan can all write to the database. Stick lookups go from
 * a stick id to a controller info id in the network info table, then to this row's controllerId.
 * Update and delete each handle the controller row and both children in one call.
 */
package com.zaltatro.rainbirdlib.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.zaltatro.rainbirdlib.model.RBAccessPointConfig;
import com.zaltatro.rainbirdlib.model.RBControllerInfo;
import com.zaltatro.rainbirdlib.model.RBNetworkInfo;

import java.math.BigInteger;
import java.util.HashMap;

public class ControllerInfoRBDataSource extends RBDataSource {
    /**
     * Child data sources used while reading rows and when deleting. They are created once, in the
     * constructor.
     */
    private final NetworkInfoRBDataSource networkInfoRBDataSource;
    private final AccessPointConfigRBDataSource accessPointConfigRBDataSource;


    public ControllerInfoRBDataSource() {
        super(new String[]{"id", "zipCode", "countryCode", "password", "time", "date", "lockoutTries", "lockoutTimeout", "city", "controllerId", "majorFirmwareVersion", "minorFirmwareVersion"}, "ControllerInfo", "id");
        networkInfoRBDataSource = new NetworkInfoRBDataSource();
        accessPointConfigRBDataSource = new AccessPointConfigRBDataSource();
    }

    /**
     * Reads columns by position, in the order given to the superclass constructor; the cursor must
     * already be on a row. Loading the children can insert rows when none are found.
     */
    private RBControllerInfo cursorToControllerInfo(Cursor cursor) {
        RBControllerInfo controllerInfo = new RBControllerInfo();
        controllerInfo.setId(cursor.getLong(0));
        controllerInfo.setZipCode(cursor.getString(1));
        controllerInfo.setCountryCode(cursor.getString(2));
        controllerInfo.setPassword(cursor.getString(3));
        controllerInfo.setTime(cursor.getLong(4));
        // The date is kept in the table as a signed 64-bit integer and wrapped back into a
        // BigInteger here.
        controllerInfo.setDate(BigInteger.valueOf(cursor.getLong(5)));
        controllerInfo.setLockoutTries(cursor.getInt(6));
        controllerInfo.setLockoutTimeout(cursor.getInt(7));
        controllerInfo.setCity(cursor.getString(8));
        controllerInfo.setControllerId(cursor.getLong(9));
        controllerInfo.majorFirmwareVersion = cursor.getInt(10);
        controllerInfo.minorFirmwareVersion = cursor.getInt(11);

        // Create default child records when none are stored yet
        RBNetworkInfo networkInfo = networkInfoRBDataSource.getNetworkInfoFromParentId(controllerInfo.getId());
        if (networkInfo == null) {
            networkInfo = networkInfoRBDataSource.createNetworkInfo("", "", "", "", 0, true, 10, "", 0, controllerInfo.getId(), "", "", false);
        }
        controllerInfo.setNetworkInfo(networkInfo);

        RBAccessPointConfig accessPointInfo = accessPointConfigRBDataSource.getAccessPointConfigFromParentId(controllerInfo.getId());
        if (accessPointInfo == null) {
            // The default access point config has an empty password and SSID, 20 for both
            // timeouts, and NONE for both security options. It is linked to this row through its
            // id.
            accessPointInfo = accessPointConfigRBDataSource.createAccessPointConfig("", controllerInfo.getId(), 20, 20, "", RBAccessPointConfig.SecurityOption.NONE, RBAccessPointConfig.SecurityOption.NONE);
        }
        controllerInfo.setAccessPointConfig(accessPointInfo);

        return controllerInfo;
    }

    private ContentValues populateContentValues(String zipCode, String countryCode, String password, long time, BigInteger date, int lockoutTries, int lockoutTimeout, String city, long controllerId, int firmwareVersionMajor, int firmwareVersionMinor) {
        ContentValues values = new ContentValues();

        values.put("zipCode", zipCode);
        values.put("countryCode", countryCode);
        values.put("password", password);
        values.put("time", time);
        // The date must not be null. BigInteger.longValue keeps only the low 64 bits, so larger
        // dates do not round-trip.
        values.put("date", date.longValue());
        values.put("lockoutTries", lockoutTries);
        values.put("lockoutTimeout", lockoutTimeout);
        values.put("city", city);
        values.put("controllerId", controllerId);
        values.put("majorFirmwareVersion", firmwareVersionMajor);
        values.put("minorFirmwareVersion", firmwareVersionMinor);

        return values;
    }

    /**
     * Maps a stick id to the controllerId of the owning controller info row. Returns 0 when no row
     * has the id that the network info lookup gives back. Loading that row can create default
     * child records.
     */
    public long controllerForDupeStick(String stickId) {
        NetworkInfoRBDataSource networkInfoDS = new NetworkInfoRBDataSource();
        long controllerInfoId = networkInfoDS.controllerForDupeStick(stickId);

        RBControllerInfo controllerInfo = getZaltaTroControllerInfoById(controllerInfoId);
        if (controllerInfo != null) {
            return controllerInfo.getControllerId();
        } else {
            return 0;
        }
    }

    /**
     * Uses the same two-step lookup as controllerForDupeStick, but through the network info
     * table's controllerForStick query.
     */
    public long controllerForStick(String stickId) {
        NetworkInfoRBDataSource networkInfoDS = new NetworkInfoRBDataSource();
        long controllerInfoId = networkInfoDS.controllerForStick(stickId);

        RBControllerInfo controllerInfo = getZaltaTroControllerInfoById(controllerInfoId);
        if (controllerInfo != null) {
            return controllerInfo.getControllerId();
        } else {
            return 0;
        }
    }

    /**
     * Returns null if the insert raises an SQLException. Otherwise the new row comes back with its
     * child records attached, created with defaults when the lookups find none.
     */
    public RBControllerInfo createControllerInfo(String zipCode, String countryCode, String password, long time, BigInteger date, int lockoutTries, int lockoutTimeout, String city, long controllerId, int firmwareVersionMajor, int firmwareVersionMinor) {
        ContentValues values = populateContentValues(zipCode, countryCode, password, time, date, lockoutTries, lockoutTimeout, city, controllerId, firmwareVersionMajor, firmwareVersionMinor);
        RBControllerInfo controllerInfo = null;

        try {
            Cursor cursor = createObject(values);
            controllerInfo = cursorToControllerInfo(cursor);
            cursor.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return controllerInfo;
    }

    /**
     * Child rows are deleted first, using the objects held on the model. The model should
     * therefore come from one of the read methods here, which attach both children.
     */
    public void deleteZaltaTroStationController(RBControllerInfo controllerInfo) {
        accessPointConfigRBDataSource.deleteAccesspointInfo(controllerInfo.getAccessPointConfig());
        networkInfoRBDataSource.deleteNetworkInfo(controllerInfo.getNetworkInfo());
        deleteObject(controllerInfo);
    }

    public RBControllerInfo getZaltaTroControllerInfoByControllerId(long controllerId) {
        RBControllerInfo controllerInfo = null;

        try {
            // Filters on the controllerId column, not on the row's own id as
            // getZaltaTroControllerInfoById does.
            Cursor cursor = getObjectByParentId(controllerId, "controllerId");
            // A null cursor gives null, and no close call is made.
            if (cursor == null)
                return null;

            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            controllerInfo = cursorToControllerInfo(cursor);
            cursor.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return controllerInfo;
    }

    public RBControllerInfo getZaltaTroControllerInfoById(long controllerInfoId) {
        RBControllerInfo controllerInfo = null;
        try {
            Cursor cursor = getObject(controllerInfoId);
            if (cursor == null)
                return null;
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            controllerInfo = cursorToControllerInfo(cursor);
            cursor.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return controllerInfo;
    }

    /**
     * Builds one entry per distinct country and zip pair across all rows, keyed by the two strings
     * joined. For country "US" and zip "12345" the key is "US12345" and the value is {"US",
     * "12345"}. A later row with the same pair replaces the earlier entry. An empty table or a
     * null cursor gives an empty map.
     */
    public HashMap<String, String[]> returnUniqueZipCodes() {
        HashMap<String, String[]> zipCodeMap = new HashMap<String, String[]>();
        try {
            Cursor cursor = getAllObjects();
            if (cursor == null) {
                return zipCodeMap;
            }

            if (cursor.getCount() == 0) {
                cursor.close();
                return zipCodeMap;
            }

            // Each row goes through cursorToControllerInfo, so this scan can also insert default
            // child records.
            RBControllerInfo controllerInfo = cursorToControllerInfo(cursor);
            String key = controllerInfo.getCountryCode() + controllerInfo.getZipCode();
            String[] data = new String[2];
            data[0] = controllerInfo.getCountryCode();
            data[1] = controllerInfo.getZipCode();
            zipCodeMap.put(key, data);

            while (cursor.moveToNext()) {
                // A fresh array for each row keeps map entries from sharing one array.
                data = new String[2];
                controllerInfo = cursorToControllerInfo(cursor);
                key = controllerInfo.getCountryCode() + controllerInfo.getZipCode();
                data[0] = controllerInfo.getCountryCode();
                data[1] = controllerInfo.getZipCode();
                zipCodeMap.put(key, data);
            }
            cursor.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return zipCodeMap;
    }

    public void updateControllerInfo(RBControllerInfo controllerInfo) {
        ContentValues values = populateContentValues(controllerInfo.getZipCode(), controllerInfo.getCountryCode(), controllerInfo.getPassword(), controllerInfo.getTime(), controllerInfo.getDate(), controllerInfo.getLockoutTries(), controllerInfo.getLockoutTimeout(), controllerInfo.getCity(), controllerInfo.getControllerId(), controllerInfo.majorFirmwareVersion, controllerInfo.minorFirmwareVersion);
        // The controller row is written before its children. The network info is then updated as
        // it is held on the model.
        updateObject(values, controllerInfo);

        NetworkInfoRBDataSource networkInfoRBDataSource = new NetworkInfoRBDataSource();
        networkInfoRBDataSource.updateNetworkInfo(controllerInfo.getNetworkInfo());

        AccessPointConfigRBDataSource accessPointConfigRBDataSource = new AccessPointConfigRBDataSource();
        // With no access point config on the model, a new one is attached to the model before the
        // update call. It has wifi security AUTOMATIC and AP security UNKNOWN.
        if (controllerInfo.getAccessPointConfig() == null) {
            RBAccessPointConfig hotspot = new RBAccessPointConfig();
            hotspot.setWifiSecurity(RBAccessPointConfig.SecurityOption.AUTOMATIC);
            hotspot.setApSecurity(RBAccessPointConfig.SecurityOption.UNKNOWN);
            controllerInfo.setAccessPointConfig(hotspot);
        }
        accessPointConfigRBDataSource.updateAccessPointConfig(controllerInfo.getAccessPointConfig());
    }
}
