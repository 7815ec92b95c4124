package com.zaltatro.rainbirdlib.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.zaltatro.rainbirdlib.model.RBNetworkInfo;

/**
 * Provides basic CRUD operations for Network Info database and persistence
 */
public class NetworkInfoRBDataSource extends RBDataSource {

    public NetworkInfoRBDataSource() {
        // Column order fixes the indexes read in cursorToNetworkInfo. The foreign key is
        // controllerInfoId.
        super(new String[]{"id", "ipAddress", "subnetMask", "defaultGateway", "macAddress", "rssi", "serverMode", "checkInInterval", "serverUrl", "missedCheckins", "controllerInfoId", "stickVersion", "stickId", "macCheckComplete"}, "NetworkInfo", "id");
    }

    /**
     * Converts the database cursor result to a RBNetworkInfo object.
     */
    private RBNetworkInfo cursorToNetworkInfo(Cursor cursor) {
        RBNetworkInfo networkInfo = new RBNetworkInfo();
        networkInfo.setId(cursor.getLong(0));
        networkInfo.setLocalIpAddress(cursor.getString(1));
        networkInfo.setLocalNetMask(cursor.getString(2));
        networkInfo.setLocalGateway(cursor.getString(3));
        networkInfo.setMacAddress(cursor.getString(4));
        networkInfo.setRssi(cursor.getInt(5));
        // Booleans are stored as 1/0 integers, and any value other than 1 reads back as false.
        networkInfo.setServerMode(cursor.getInt(6) == 1);
        networkInfo.setCheckInInterval(cursor.getInt(7));
        networkInfo.setServerUrl(cursor.getString(8));
        networkInfo.setMissedCheckins(cursor.getInt(9));
        networkInfo.setControllerInfoId(cursor.getLong(10));
        networkInfo.setStickVersion(cursor.getString(11));
        networkInfo.setStickId(cursor.getString(12));
        networkInfo.setMacCheckComplete(cursor.getInt(13) == 1);
        return networkInfo;
    }

    /**
     * Populates Content Values used to interact with the database.
     *
     * @param macAddress       The MAC Address of the stick.
     * @param ipAddress        The IP Address of the stick.
     * @param subnetMask       The Subnet Mask of the stick. Used for WiFi controllers.
     * @param defaultGateway   The Default Gateway of the stick. Used for WiFi controllers.
     * @param rssi             The RSSI (signal strength) of the stick. Not used for ethernet controllers.
     * @param serverMode       The server mode flag of the stick.
     * @param checkInInterval  The check in interval of the stick.
     * @param serverUrl        The server url the stick pings for communications.
     * @param missedCheckins   The number of missed check ins logged via the stick.
     * @param controllerInfoId The controller id associated to the stick.
     * @param stickVersion     The firmware version on the stick.
     * @param stickId          The name of the stick.
     * @param macCheckComplete Flag used to tell if mac duplication check is complete in the cloud app.
     * @return The Content Values used to interact with the database.
     */
    private ContentValues populateContentValues(String macAddress, String ipAddress, String subnetMask, String defaultGateway, int rssi, boolean serverMode, int checkInInterval, String serverUrl, int missedCheckins, long controllerInfoId, String stickVersion, String stickId, boolean macCheckComplete) {

        ContentValues values = new ContentValues();
        values.put("macAddress", macAddress);
        values.put("ipAddress", ipAddress);
        values.put("subnetMask", subnetMask);
        values.put("defaultGateway", defaultGateway);
        values.put("rssi", rssi);
        values.put("serverMode", serverMode ? 1 : 0);
        values.put("checkInInterval", checkInInterval);
        values.put("serverUrl", serverUrl);
        values.put("missedCheckins", missedCheckins);
        values.put("controllerInfoId", controllerInfoId);
        values.put("stickVersion", stickVersion);
        values.put("stickId", stickId);
        // This boolean is put directly, not mapped to 1/0 as serverMode is, and it is read back as
        // an int compared with 1.
        values.put("macCheckComplete", macCheckComplete);
        return values;
    }

    /**
     * Used to look up the controller id associated with the passed stickId. The function checks
     * if the stickId is already associated with another controller.
     *
     * @param stickId The stick id to look up
     * @return The associated controller id or 0 if none found.
     */
    public long controllerForDupeStick(String stickId) {

        RBNetworkInfo networkInfo = null;
        try {
            Cursor cursor = getObjectByColumnValue(stickId, "stickId");
            if (cursor.getCount() == 0) {
                cursor.close();
                return 0;
            }
            networkInfo = cursorToNetworkInfo(cursor);
            cursor.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // 0 doubles as "not found" and as the result after an SQLException.
        return (networkInfo != null) ? networkInfo.getControllerInfoId() : 0;
    }

    /**
     * Used to look up which controller the stick already exists on.
     *
     * @param macAddress The mac address to look up.
     * @return The associated controller id of the mac address or 0 if none found.
     */
    public long controllerForStick(String macAddress) {

        RBNetworkInfo networkInfo = null;
        try {
            Cursor cursor = getObjectByColumnValue(macAddress, "macAddress");
            if (cursor.getCount() == 0) {
                cursor.close();
                return 0;
            }
            networkInfo = cursorToNetworkInfo(cursor);
            cursor.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // 0 means no row matched or the query failed.
        return (networkInfo != null) ? networkInfo.getControllerInfoId() : 0;
    }

    /**
     * Performs a create operation on the database using the parameters.
     *
     * @param macAddress       The MAC Address of the stick.
     * @param ipAddress        The IP Address of the stick.
     * @param subnetMask       The Subnet Mask of the stick. Used for WiFi controllers.
     * @param defaultGateway   The Default Gateway of the stick. Used for WiFi controllers.
     * @param rssi             The RSSI (signal strength) of the stick. Not used for ethernet controllers.
     * @param serverMode       The server mode flag of the stick.
     * @param checkInInterval  The check in interval of the stick.
     * @param serverUrl        The server url the stick pings for communications.
     * @param missedCheckins   The number of missed check ins logged via the stick.
     * @param controllerInfoId The controller id associated to the stick.
     * @param stickVersion     The firmware version on the stick.
     * @param stickId          The name of the stick.
     * @param macCheckComplete Flag used to tell if mac duplication check is complete in the cloud app.
     * @return The persisted network object.
     */
    public RBNetworkInfo createNetworkInfo(String macAddress, String ipAddress, String subnetMask, String defaultGateway, int rssi, boolean serverMode, int checkInInterval, String serverUrl, int missedCheckins, long controllerInfoId, String stickVersion, String stickId, boolean macCheckComplete) {

        RBNetworkInfo networkInfo = null;
        ContentValues values = populateContentValues(macAddress, ipAddress, subnetMask, defaultGateway, rssi, serverMode, checkInInterval, serverUrl, missedCheckins, controllerInfoId, stickVersion, stickId, macCheckComplete);

        try {
            Cursor cursor = createObject(values);
            networkInfo = cursorToNetworkInfo(cursor);
            cursor.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return networkInfo;
    }

    /**
     * Performs a delete operation on the database using the network info parameter
     *
     * @param networkInfo The network info to delete.
     */
    public void deleteNetworkInfo(RBNetworkInfo networkInfo) {
        // There is no null check, so a null networkInfo fails in deleteObject when getId is
        // called.
        deleteObject(networkInfo);
    }

    /**
     * Retrieves the network info associated with a controller ID
     *
     * @param controllerId Controller Id of network info being retrieved
     * @return - Associated network info of controller or null if none found.
     */
    public RBNetworkInfo getNetworkInfoFromParentId(long controllerId) {

        RBNetworkInfo networkInfo = null;
        try {
            Cursor cursor = getObjectByParentId(controllerId, "controllerInfoId");
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            networkInfo = cursorToNetworkInfo(cursor);
            cursor.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return networkInfo;
    }

    /**
     * Searches for network info with a specific id.
     *
     * @param id The id of the network info to be retrieved.
     * @return - The network info with the associated id
     */
    public RBNetworkInfo getNetworkInfoWithId(long id) {
        RBNetworkInfo networkInfo = null;
        try {
            Cursor cursor = getObject(id);
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            networkInfo = cursorToNetworkInfo(cursor);
            cursor.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return networkInfo;
    }

    /**
     * Updates the database with the variables associated with passed networkInfo object.
     *
     * @param networkInfo The network info to updated in the database.
     */
    public void updateNetworkInfo(RBNetworkInfo networkInfo) {
        // The MAC written back comes from getOriginalMacAddress rather than the value set by
        // setMacAddress on load.
        ContentValues values = populateContentValues(networkInfo.getOriginalMacAddress(), networkInfo.getLocalIpAddress(), networkInfo.getLocalNetMask(), networkInfo.getLocalGateway(), networkInfo.getRssi(), networkInfo.isServerMode(), networkInfo.getCheckInInterval(), networkInfo.getServerUrl(), networkInfo.getMissedCheckins(), networkInfo.getControllerInfoId(), networkInfo.getStickVersion(), networkInfo.getStickId(), networkInfo.isMacCheckComplete());
        updateObject(values, networkInfo);
    }
}
