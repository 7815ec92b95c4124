/*
 * Singleton facade that turns app requests for a controller into calls on two clients: a
 * SIPRPCClient that talks to the controller's stick, either directly or over a socket, and a
 * ServerConnectionClient that talks to the remote server. Controller commands are built in one of
 * two ways. Some are hex strings, made of a SIPCommandKeys code followed by zero-padded argument
 * bytes, which createCustomCommandRequest wraps as TUNNEL_SIP JSON. Others are named JSON
 * parameter objects for the stick's own RPCs. Wi-Fi helpers read the phone's current SSID to tell
 * whether it is on a ZALTATRO access point, and several server calls are skipped in that case. The
 * instance also keeps the controller key, the broadcast start time and the wrapper listener used
 * by setCurrentTargetIP, whose discovery tasks run one at a time on a single-thread executor.
 */
package com.zaltatro.rainbirdlib.rpc;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.zaltatro.rainbirdlib.Solem.ble.Log;
import com.zaltatro.rainbirdlib.common.Config;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.model.RBAccessPointConfig;
import com.zaltatro.rainbirdlib.model.RBConnectedHomeStatus;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBSoil;
import com.zaltatro.rainbirdlib.sipCommands.RPCTunnelSIP;
import com.zaltatro.rainbirdlib.sipCommands.SIPCommand;
import com.zaltatro.rainbirdlib.sipCommands.SIPCommandKeys;
import com.zaltatro.rainbirdlib.sipCommands.SIPCommandParameter;
import com.zaltatro.rainbirdlib.sipCommands.SIPCommandTwoParam;
import com.zaltatro.rainbirdlib.sipCommands.SIPRPCClient;
import com.zaltatro.rainbirdlib.sipCommands.TunnelSIPResponse;
import com.zaltatro.rainbirdlib.wifi.RBWifiManager;

import org.joda.time.DateTime;

import org.joda.time.base.AbstractDateTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers reach the one shared instance through getInstance. Each request method hands its
 * UpdateFromRPC callback straight to stickClient or serverClient, so results come back through
 * that callback and never as a return value.
 */
public class RPCRequestManager {
    public static final int ALL_ZONES_FOR_STATS = 0;

    /* Input Parameter Keys */
    public static final String AP_SECURITY = "apSecurity", AP_TIMEOUT_IDLE = "apTimeoutIdle";
    public static final String AP_TIMEOUT_NO_LAN = "apTimeoutNoLan";
    public static final String CHECK_IN_INTERVAL = "checkInInterval";
    public static final String CODE = "code";
    public static final String COUNTRY = "country";
    public static final String DATA = "data";
    public static final String FLOW_RATE = "FlowRate";
    public static final String FLOW_UNIT = "FlowUnit";
    public static final String GLOBAL_DISABLE = "globalDisable";
    public static final String INTERVAL = "interval";
    public static final String JOINED_NETWORK = "joinedNetwork";
    public static final String LNK_FW_BL_CRC32 = "bootloader_crc32";
    public static final String LNK_FW_DCT_CRC32 = "dct_crc32";

    /* OTA KEYS - Values of JSON Data transferred */
    public static final String LNK_FW_FS_CRC32 = "fs_crc32";
    public static final String LNK_FW_NAME = "fw_name";
    public static final String LNK_FW_NOTES = "fw_notes";
    public static final String LNK_FW_TIMESTAMP = "fw_timestamp";
    public static final String LNK_FW_UPDATE_BL = "fw_update_bootloader";
    public static final String LNK_FW_UPDATE_URL = "lnk_update_url";
    public static final String LNK_FW_VERSION_MAJOR = "fw_version_major";
    public static final String LNK_FW_VERSION_MINOR = "fw_version_minor";
    public static final String LOCATION_ID = "locationId";
    public static final String LOCKOUT_TIMEOUT = "lockoutTimeout";
    public static final String LOCKOUT_TRIES = "lockoutTries";
    public static final String NUM_PROGRAMS = "numPrograms";
    public static final String OPT_OUT_MASK = "programOptOutMask";
    public static final String PASSWORD = "password";
    public static final String PROGRAM = "Program";
    public static final String RB_FW_UPDATE_URL = "unv_update_url";
    public static final String SERVER_MODE = "serverMode";
    public static final String SOIL_TYPE = "SoilType";
    public static final String STICK_ID = "StickId";
    public static final String WIFI_PASSWORD = "wifiPassword";
    public static final String WIFI_SECURITY = "wifiSecurity";
    public static final String WIFI_SSID = "wifiSsid";

    /**
     * This prefix marks a controller's own access-point network. It is matched with contains, so
     * it may appear anywhere in the SSID.
     */
    static final String ZALTATRO = "ZALTATRO";
    private static final String SSID = "SSID";
    /**
     * This is created lazily by the synchronized getInstance and then kept for the life of the
     * process.
     */
    private static RPCRequestManager ourInstance;
    /**
     * This is static, so the count is shared across the process. In the shown code it is only read
     * and written through getCommandCount and setCommandCount.
     */
    private static int commandCount = 0;
    /**
     * Sixty seconds, written as 1000 * 60 ms. setCurrentTargetIP allows "retries" restarts only
     * while less than this much time has passed since broadCastingTime.
     */
    private static final long BROADCASTING_TIMEOUT = 1000 * 60;
    /**
     * This list is static and shared by every caller of the static helpers below. It is a plain
     * ArrayList with no locking of its own.
     */
    private static final ArrayList<TunnelSIPResponse> responseArrayList = new ArrayList<>();
    /**
     * Having a single worker means BroadcastExecutorTask runs never overlap. A task submitted
     * while another is running waits for it in submission order.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private String controllerKey;
    /**
     * This is set only when setCurrentTargetIP(Activity, …) starts a discovery. A "reconnect"
     * restart leaves it alone, so the sixty-second retry window always counts from the first
     * start.
     */
    private long broadCastingTime = 0;
    private static final String TAG = "RPCRequestManager";
    private SIPRPCClient stickClient;
    private ServerConnectionClient serverClient;
    /**
     * Each discovery overwrites this field. Retry tasks read the field when they are created, so
     * they get whichever wrapper was installed most recently.
     */
    private OnIPSetListener tempListener = null;

    public static final String RESPONSE_BYTE_INDEX = "responseByteIndex";
    public static final String RESPONSE_CMD_INDEX = "responseCmdIndex";
    public static final String NUM_BYTES = "numBytes";
    private static final String INDEX = "index";

    private static final String LENGTH = "length";
    private static final String VALUE = "value";
    private static final String AUTOINCBYTE = "autoIncByte";
    /* Whichlist for setQueueMultiList */
    public static final int MULTI_LIST_CLEAR_APPEND = 0;
    public static final int MULTI_LIST_CLEAR_ADD = 1;
    public static final int MULTI_LIST_AUTO_QUEUE = 1;
    public static final int MULTI_LIST_MANUAL_QUEUE = 2;


    /**
     * The constructor is private, so getInstance is the only way to build the manager. Both
     * clients are created together, which means neither field is null once an instance exists.
     */
    private RPCRequestManager() {
        // This check always passes, because the field is still unset on a freshly constructed
        // object.
        if (stickClient == null) {
            stickClient = new SIPRPCClient();
            serverClient = new ServerConnectionClient();
            // The server URL is read from Config.serverEnvironment only at this point, when the
            // singleton is built, and handed to the HTTP client.
            serverClient.setClient(RBJSONRPCClient.createHTTPClient(ZaltaTroApplication.getContext(), getServerAddress()));

        }
    }

    /**
     * Duplicates are detected with contains, which relies on TunnelSIPResponse's equals. A
     * response equal to one already stored is dropped.
     */
    public static void addResponseToArrayList(TunnelSIPResponse response) {
        if (!getResponseArrayList().contains(response)) {
            getResponseArrayList().add(response);
        }
    }

    public static void clearResponseArrayList() {
        getResponseArrayList().clear();
    }

    public static int getCommandCount() {
        return commandCount;
    }

    /**
     * The synchronized keyword keeps two threads that race on first use from each building a
     * separate manager with its own clients.
     */
    public static synchronized RPCRequestManager getInstance() {
        if (ourInstance == null) {
            ourInstance = new RPCRequestManager();
        }
        return ourInstance;
    }

    public static ArrayList<TunnelSIPResponse> getResponseArrayList() {
        return responseArrayList;
    }

    public static void setCommandCount(int commandCount) {
        RPCRequestManager.commandCount = commandCount;
    }

    /**
     * This only cancels work on the stick client. The server queue is left alone; use
     * cancelAllRequests to clear both.
     */
    public void cancelAll() {
        stickClient.cancelAll();
    }

    /**
     * This empties the server client's queue and then disconnects the stick client. Unlike
     * cancelAll, it does not call the stick client's cancelAll.
     */
    public void cancelAllRequests() {
        serverClient.clearQueue();
        stickClient.disconnectClient();
    }

    public void cancelLearningFlowSequence(UpdateFromRPC rpcCallback) {
        createCustomCommandRequest(SIPCommandKeys.CANCEL_LEARN_FLOW_SEQUENCE_REQUEST.getCode(), rpcCallback);
    }

    public void clearAutoQueueList(UpdateFromRPC rpcCallback) {
        stickClient.executeRPCCall(RPCCall.CLEAR_AUTO_QUEUE_LIST, rpcCallback);
    }

    public void clearNotification(String clearType, UpdateFromRPC rpcCallback) {
        serverClient.clearNotifications(clearType, rpcCallback);
    }

    public void close() {
        stickClient.close();
    }

    /**
     * Both fields are null-checked here, though the constructor always sets them. The server relay
     * for the given serial is closed first, and then the stick link is dropped.
     */
    public void closeRelay(String serialNumber, UpdateFromRPC rpcCallback) {
        Log.d(TAG, "closeRelay stickClient " + stickClient + " serverClient " + serverClient);
        if (serverClient != null) {
            serverClient.closeRelay(serialNumber, rpcCallback);
        }
        if (stickClient != null) {
            stickClient.disconnectClient();
        }
    }

    /**
     * The created command is cast to SIPCommandParameter, so the key must map to that subtype or a
     * ClassCastException is thrown before anything is sent. A byte argument from a caller such as
     * getScheduleTimestamp is sign-extended, so 0x80 arrives here as -128.
     */
    public void createCommandRequest(SIPCommandKeys commandKeys, int cmdArgument, UpdateFromRPC rpcCallback) {
        SIPCommandParameter command = (SIPCommandParameter) RPCTunnelSIP.createCommandInstanceFromKey(commandKeys.getValue());
        command.setParameter(cmdArgument);
        stickClient.executeRPCCall(RPCCall.TUNNEL_SIP, command, rpcCallback);
    }

    /**
     * This sends the command exactly as the factory builds it, with no parameters set.
     */
    public void createCommandRequest(SIPCommandKeys commandKeys, UpdateFromRPC rpcCallback) {
        SIPCommand command = RPCTunnelSIP.createCommandInstanceFromKey(commandKeys.getValue());
        stickClient.executeRPCCall(RPCCall.TUNNEL_SIP, command, rpcCallback);
    }

    /**
     * This is the common sink for every hex-string command in this class. The string is sent
     * unchanged together with a JSON object that gives its size in bytes.
     */
    public void createCustomCommandRequest(String commandString, UpdateFromRPC rpcCallback) {
        JSONObject object = new JSONObject();
        try {
            // Each byte takes two hex characters, so the length is the character count halved. A
            // ten-character string gives 5, and an odd-length string rounds down.
            object.put(LENGTH, commandString.length() / 2);
            object.put(DATA, commandString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This line sits after the catch, so the call is made even if filling the object failed.
        // In that case the object may be missing LENGTH or DATA.
        stickClient.executeRPCCall(RPCCall.TUNNEL_SIP, object, commandString, rpcCallback);
    }

    /**
     * The cast keeps only the low eight bits. Index 300 becomes 44 and is sent as "2C", and 255
     * becomes -1, which Formatter prints unsigned as "FF".
     */
    public void currentQueueRequest(int index, UpdateFromRPC rpcCallback) {
        byte datByte = (byte) index;
        String cmdArg = String.format("%02X", datByte);
        String commandString = SIPCommandKeys.CURRENT_QUEUE_REQUEST.getCode() + cmdArg;
        createCustomCommandRequest(commandString, rpcCallback);
    }

    /**
     * This is the same as currentQueueRequest(0, …). It always appends "00".
     */
    public void currentQueueRequest(UpdateFromRPC rpcCallback) {
        byte datByte = 0;
        String cmdArg = String.format("%02X", datByte);
        String commandString = SIPCommandKeys.CURRENT_QUEUE_REQUEST.getCode() + cmdArg;
        createCustomCommandRequest(commandString, rpcCallback);
    }

    public void disconnectClient() {
        Log.d(TAG, "*******disconnectClient*******");
        stickClient.disconnectClient();
    }

    /**
     * Removes the saved configuration only for a network whose name contains ZALTATRO. Errors are
     * swallowed, and the result is false in every case.
     */
    public boolean disconnectWifiIfOnAP() {
        try {
            RPCRequestManager rm = RPCRequestManager.getInstance();
            String wifiName = rm.getWifiSSID();
            if (wifiName != null && wifiName.contains(ZALTATRO)) {
                RBWifiManager.getInstance().remove(wifiName);
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Perform an RPC call through the sip tunnel to request the controller firmware version
     */
    public void firmwareVersionRequest(UpdateFromRPC rpcCallback) {
        String commandString = SIPCommandKeys.CONTROLLER_FIRMWARE_VERSION_REQUEST.getCode();
        createCustomCommandRequest(commandString, rpcCallback);
    }

    public void getApMode(UpdateFromRPC rpcCallback) {
        stickClient.executeRPCCall(RPCCall.GET_AP_MODE, rpcCallback);
    }

    public void getAutoQueueInterval(UpdateFromRPC rpcCallback) {
        stickClient.executeRPCCall(RPCCall.GET_AUTO_QUEUE_INTERVAL, new JSONObject(), rpcCallback);
    }

    /**
     * INDEX selects which entry of the stick's auto queue list is read. Any exception from put is
     * only printed, and the call goes ahead.
     */
    public void getAutoQueueList(int index, UpdateFromRPC rpcCallback) {
        JSONObject params = new JSONObject();
        try {
            params.put(INDEX, index);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        stickClient.executeRPCCall(RPCCall.GET_AUTO_QUEUE_LIST, params, rpcCallback);
    }

    /**
     * The URL is only read by the constructor.
     */
    private String getServerAddress() {
        return Config.serverEnvironment.URL;
    }

    public void getConnectedHomeStatus(String controllerSerialNumber, UpdateFromRPC rpcCallback) {
        serverClient.getConnectedHomeStatus(controllerSerialNumber, rpcCallback);
    }

    public void getConnectedHomeStatusLegacy(String controllerSerialNumber, UpdateFromRPC rpcCallback) {
        serverClient.getConnectedHomeStatusLegacy(controllerSerialNumber, rpcCallback);
    }

    public String getControllerKey() {
        return controllerKey;
    }

    public void getControllerState(UpdateFromRPC rpcCallback) {
        createCommandRequest(SIPCommandKeys.COMBINED_CONTROLLER_STATE_REQUEST, rpcCallback);
    }

    public void getCurrentServerTime(UpdateFromRPC rpcCallback) {
        serverClient.getCurrentServerTime(rpcCallback);
    }

    public void getExportToken(String userType, UpdateFromRPC rpcCallback) {
        serverClient.getExportToken(userType, rpcCallback);
    }

    public void getExportToken(String userType, String controllerKey, UpdateFromRPC rpcCallback) {
        serverClient.getExportToken(userType, controllerKey, rpcCallback);
    }

    public void getExportTokenWithFingerprint(String userType, String controllerKey, JSONObject flumeObject, UpdateFromRPC rpcCallback) {
        serverClient.getExportTokenWithFingerprint(userType, controllerKey, flumeObject, rpcCallback);
    }

    public void getFlowMonitorStatus(UpdateFromRPC rpcCallback) {
        String commandString = SIPCommandKeys.FLOW_MONITOR_STATUS_REQUEST.getCode();
        createCustomCommandRequest(commandString, rpcCallback);
    }

    /**
     * startNum is formatted as an int. It stays one byte only for 0 to 255; for example, 256
     * becomes "100", which changes the length computed in createCustomCommandRequest.
     */
    public void getFlowRate(int startNum, UpdateFromRPC rpcCallback) {
        String cmdArg = String.format("%02X", startNum);
        String commandString = SIPCommandKeys.FLOW_MONITOR_RATE_REQUEST.getCode() + cmdArg;
        createCustomCommandRequest(commandString, rpcCallback);
    }

    public void getFlowStatistics(String stickSN, String userType, UpdateFromRPC rpcCallback) {
        serverClient.getFlowStatistics(stickSN, userType, rpcCallback);
    }

    public void getFwUpdateStatus(UpdateFromRPC rpcCallback) {
        stickClient.executeRPCCall(RPCCall.GET_FIRMWARE_UPDATE_STATUS, rpcCallback);
    }

    /**
     * Two one-byte arguments follow the code in order: start, then day count. A start of 0 and 7
     * days append "0007".
     */
    public void getIrrigationStatistics(int startNum, int numDays, UpdateFromRPC rpcCallback) {
        String cmdArg = String.format("%02X", startNum);
        String commandString = SIPCommandKeys.IRRIGATION_STATISTICS_REQUEST.getCode() + cmdArg;
        cmdArg = String.format("%02X", numDays);
        commandString = commandString + cmdArg;
        createCustomCommandRequest(commandString, rpcCallback);
    }

    public void getLearnFlowStatus(UpdateFromRPC rpcCallback) {
        String commandString = SIPCommandKeys.LEARN_FLOW_SEQUENCE_STATUS_REQUEST.getCode();
        createCustomCommandRequest(commandString, rpcCallback);
    }

    public void getLogStatistics(String stickSN, String userType, int showGallons, long localTime, UpdateFromRPC rpcCallback) {
        serverClient.getLogStatistics(stickSN, userType, showGallons, localTime, rpcCallback);
    }

    public void getManualQueueList(int index, UpdateFromRPC rpcCallback) {
        JSONObject params = new JSONObject();
        try {
            params.put(INDEX, index);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        stickClient.executeRPCCall(RPCCall.GET_MANUAL_QUEUE_LIST, params, rpcCallback);
    }

    public void getNetworkStatus(UpdateFromRPC rpcCallback) {
        stickClient.executeRPCCall(RPCCall.GET_NETWORK_STATUS, rpcCallback);
    }

    public void getProgramInfo(UpdateFromRPC rpcCallback) {
        stickClient.executeRPCCall(RPCCall.GET_PROGRAM_INFO, rpcCallback);
    }

    /**
     * The finally block sends the call whether or not put succeeded. The effect is the same as the
     * try-then-call pattern used by the other methods.
     */
    public void getScanResults(int index, UpdateFromRPC rpcCallback) {
        JSONObject params = new JSONObject();
        try {
            params.put(INDEX, index);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            stickClient.executeRPCCall(RPCCall.GET_SCAN_RESULTS, params, rpcCallback);
        }
    }

    /**
     * The byte travels through the int overload of createCommandRequest, where it is widened with
     * sign extension.
     */
    public void getScheduleTimestamp(byte index, UpdateFromRPC rpcCallback) {
        createCommandRequest(SIPCommandKeys.CONTROLLER_EVENT_TIMESTAMP_REQUEST, index, rpcCallback);
    }

    public ServerConnectionClient getServerClient() {
        return serverClient;
    }

    public void getServerMode(UpdateFromRPC rpcCallback) {
        stickClient.executeRPCCall(RPCCall.GET_SERVER_MODE, rpcCallback);
    }

    public void getSoil(UpdateFromRPC rpcCallback) {
        stickClient.executeRPCCall(RPCCall.GET_SOIL_TYPE, rpcCallback);
    }

    /**
     * The server call is skipped while the phone is on a ZALTATRO access point, and then the
     * callback is never invoked. The same rule applies to reportSchedule, setFlumeLocation and
     * setSoilType.
     */
    public void getSoilType(String deviceId, UpdateFromRPC rpcCallback) {
        if (!isControllerOnAP())
            serverClient.getSoilType(deviceId, rpcCallback);
    }

    public SIPRPCClient getStickClient() {
        return stickClient;
    }

    public void getStickSettings(UpdateFromRPC rpcCallback) {
        stickClient.executeRPCCall(RPCCall.GET_STICK_SETTINGS, new JSONObject(), rpcCallback);
    }

    public void getWeather(String deviceId, String userType, UpdateFromRPC rpcCallback) {
        serverClient.getWeather(deviceId, userType, rpcCallback);
    }

    public void getWeatherAdjustmentMask(UpdateFromRPC rpcCallback) {
        stickClient.executeRPCCall(RPCCall.GET_WEATHER_ADJUSTMENT, rpcCallback);
    }

    public void getWifiParams(UpdateFromRPC rpcCallback) {
        stickClient.executeRPCCall(RPCCall.GET_WIFI_PARAMS, rpcCallback);
    }

    /**
     * The result is null when the Wi-Fi manager is missing, when Wi-Fi is off, when there is no
     * connection, when the connection is at any other supplicant stage, or when an exception
     * occurs. Android returns the name wrapped in double quotes, which is one reason the callers
     * match it with contains.
     */
    public String getWifiSSID() {
        String wifiName = null;
        try {
            WifiManager wifiManager = (WifiManager) ZaltaTroApplication.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            // An early null here means "not on any network" to every caller, so all of the
            // isController… checks return false.
            if (wifiManager == null || !wifiManager.isWifiEnabled()) {
                return null;
            }
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo != null) {
                // Only a supplicant state that maps to CONNECTED or OBTAINING_IPADDR counts.
                // During an association or a handshake, wifiName stays null.
                NetworkInfo.DetailedState detailedStateOf = WifiInfo.getDetailedStateOf(connectionInfo.getSupplicantState());
                if (detailedStateOf == NetworkInfo.DetailedState.CONNECTED || detailedStateOf == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                    wifiName = connectionInfo.getSSID();

                }
            }
        } catch (Exception e) {
            Log.d(TAG, "" + e.getMessage());
        }
        return wifiName;
    }

    public void getZipCode(UpdateFromRPC rpcCallback) {
        stickClient.executeRPCCall(RPCCall.GET_ZIP_CODE, rpcCallback);
    }

    public void getZonesSeasonalAdjustFactor(int startZone, UpdateFromRPC rpcCallback) {
        createCommandRequest(SIPCommandKeys.GET_ZONES_SEASONAL_ADJUST_FACTOR, startZone, rpcCallback);
    }

    /**
     * This matches the bare "ZALTATRO" prefix, so it gives the same answer as isControllerOnAP
     * with no address.
     */
    public boolean isConnectedToZaltatroWifi() {
        try {
            String connectedSSID = "ZALTATRO";
            RPCRequestManager rm = RPCRequestManager.getInstance();
            String wifiName = rm.getWifiSSID();
            Log.d(TAG, "isConnectedToZaltatroWifi::" + wifiName + " requested: " + connectedSSID);
            if (wifiName != null) {
                return wifiName.contains(connectedSSID);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to get wifi service");
        }
        return false;
    }

    /**
     * An empty string is not 12 characters long, so the check uses the bare prefix and any
     * ZALTATRO network matches.
     */
    public boolean isControllerOnAP() {
        return isControllerOnAP("");
    }

    /**
     * Only a 12-character address narrows the match. Its last six characters are appended to
     * ZALTATRO, so "AABBCC112233" looks for "ZALTATRO112233". A null address, an empty one or one
     * of any other length keeps the plain "ZALTATRO" prefix, so any such network matches. Any
     * failure to read the Wi-Fi state returns false.
     */
    public boolean isControllerOnAP(String macAddress) {
        String requestedConnectedSSID = "ZALTATRO";
        try {
            if (macAddress != null) {
                if (macAddress.length() == 12) {
                    String APSSID = ZALTATRO + macAddress.substring(6);
                    requestedConnectedSSID = APSSID;
                }
            }
            RPCRequestManager rm = RPCRequestManager.getInstance();
            String connectedSSID = rm.getWifiSSID();
            Log.d(TAG, "isControllerOnAP::" + connectedSSID + " requested: " + requestedConnectedSSID);
            if (connectedSSID != null) {
                return connectedSSID.contains(requestedConnectedSSID);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to get wifi service");
        }
        return false;
    }

    public boolean isControllerOnRelay() {
        return stickClient != null && stickClient.usingRelayClient();
    }

    /**
     * The test is a substring match. An empty ssid matches any joined network, and a null ssid
     * makes contains throw, which the catch turns into false.
     */
    public boolean isControllerOnWifi(String ssid) {
        try {
            RPCRequestManager rm = RPCRequestManager.getInstance();
            String connectedSSID = rm.getWifiSSID();
            Log.d(TAG, "isControllerOnWifi::" + connectedSSID);
            if (connectedSSID != null) {
                return connectedSSID.contains(ssid);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to get wifi service");
        }
        return false;
    }

    public void isExportTokenValid(String source, long timestamp, UpdateFromRPC rpcCallback) {
        serverClient.isExportTokenValid(source, timestamp, rpcCallback);
    }

    /**
     * The context must be non-null, because its connectivity service is read straight away. On
     * Android Q and later, only the transport type of the active network is checked; on older
     * versions, NetworkInfo.isConnected decides.
     */
    public boolean isNetworkConnected(Context mContext) {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(mContext.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // activeNetwork, fetched above, is used only on the branch for versions before Q.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Network network = connectivityManager.getActiveNetwork();
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            if (capabilities != null) {
                // Any of these three transports counts as connected. Other transports, such as
                // VPN-only or Bluetooth, give false.
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    return true;
                } else {
                    return false;
                }

            } else {
                return false;
            }

        } else {
            if (activeNetwork != null && activeNetwork.isConnected()) { // connected to the internet
                return true;
            }
        }
        return false;
    }


    /**
     * Unlike the TUNNEL_SIP calls, this one uses the MODEL_AND_VERSION_SETUP call and passes the
     * stick address info along with the model-and-version command.
     */
    public void modelAndVersionRequestForSetUp(StickAddressInfo stickAddressInfo, UpdateFromRPC rpcCallback) {
        stickClient.executeRPCCall(RPCCall.MODEL_AND_VERSION_SETUP, RPCTunnelSIP.createCommandInstanceFromKey(SIPCommandKeys.MODEL_AND_VERSION_REQUEST.getValue()), stickAddressInfo, rpcCallback);
    }

    /**
     * The arguments are reordered for the server client: udid and the disabled flag go before the
     * list of notification ids.
     */
    public void removeNotification(String controllerSerialNumber, ArrayList<String> controllerNotificationId, String udid, boolean removeNotificationDisabled, UpdateFromRPC rpcCallback) {
        serverClient.removeNotification(controllerSerialNumber, udid, removeNotificationDisabled, controllerNotificationId, rpcCallback);
    }

    /**
     * This follows the same access-point guard as getSoilType.
     */
    public void reportSchedule(String stickSN, HashMap<String, String> scheduleMap, UpdateFromRPC rpcCallback) {
        if (!isControllerOnAP())
            serverClient.reportSchedule(stickSN, scheduleMap, rpcCallback);
    }

    /**
     * This shares the REQUEST_FW_UPDATE call with requestUniversalFwUpdate. This method fills only
     * the link URL key and sends the other key as an empty string.
     */
    public void requestLnkFwUpdate(String lnkURL, UpdateFromRPC rpcCallback) {
        JSONObject object = new JSONObject();
        try {
            object.put(LNK_FW_UPDATE_URL, lnkURL);
            object.put(RB_FW_UPDATE_URL, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        stickClient.executeRPCCall(RPCCall.REQUEST_FW_UPDATE, object, rpcCallback);
    }

    public void requestScheduleAndSettings(String stickSN, UpdateFromRPC rpcCallback) {
        serverClient.requestScheduleAndSettings(stickSN, rpcCallback);
    }

    /**
     * This is the mirror of requestLnkFwUpdate: the universal URL is filled and the link URL key
     * is sent empty.
     */
    public void requestUniversalFwUpdate(String rbUrl, UpdateFromRPC rpcCallback) {
        JSONObject object = new JSONObject();
        try {
            object.put(LNK_FW_UPDATE_URL, "");
            object.put(RB_FW_UPDATE_URL, rbUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        stickClient.executeRPCCall(RPCCall.REQUEST_FW_UPDATE, object, rpcCallback);
    }

    public void requestWeatherAndStatus(String sn, String address, String time, UpdateFromRPC rpcCallback) {
        serverClient.requestWeatherAndStatus(sn, address, time, rpcCallback);
    }

    public void requestWeatherAndStatusWithFingerprint(String sn, String address, String time, JSONObject fingerprint, UpdateFromRPC rpcCallback) {
        serverClient.requestWeatherAndStatusWithFingerprint(sn, address, time, fingerprint, rpcCallback);
    }

    /**
     * The factory result is cast to SIPCommandTwoParam. The zone goes into parameter one and the
     * duration into parameter two.
     */
    public void runStationForTime(int zoneNumber, int runDuration, UpdateFromRPC rpcCallback) {
        SIPCommandTwoParam command = (SIPCommandTwoParam) RPCTunnelSIP.createCommandInstanceFromKey(SIPCommandKeys.MANUALLY_RUN_STATION_REQUEST.getValue());
        command.setParameterOne(zoneNumber);
        command.setParameterTwo(runDuration);
        stickClient.executeRPCCall(RPCCall.TUNNEL_SIP, command, rpcCallback);
    }

    public void setAlarmDotComStatus(int status, String stickSN, UpdateFromRPC rpcCallback) {
        serverClient.setAlarmDotComStatus(status, stickSN, rpcCallback);
    }

    /**
     * Despite its name, this always sends apMode set to false. There is no argument that could
     * turn it on.
     */
    public void setApMode(UpdateFromRPC rpcCallback) {
        JSONObject params = new JSONObject();
        try {
            params.put("apMode", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        stickClient.executeRPCCall(RPCCall.SET_AP_MODE, params, rpcCallback);
    }

    /**
     * autoInc is sent under the clearList key as 1 or 0. The commands and intervals arrays become
     * JSON arrays under "commands" and "autoIncBytes".
     */
    public void setAutoQueueConsecutive(int index, boolean autoInc, String[] commands, int[] intervals, UpdateFromRPC rpcCallback) {
        JSONObject params = new JSONObject();
        try {
            params.put("startIdx", index);
            params.put("clearList", autoInc ? 1 : 0);
            params.put("commands", new JSONArray(commands));
            params.put("autoIncBytes", new JSONArray(intervals));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        stickClient.executeRPCCall(RPCCall.SET_AUTO_QUEUE_CONSECUTIVE, params, rpcCallback);
    }

    public void setAutoQueueInterval(int value, UpdateFromRPC rpcCallback) {
        JSONObject params = new JSONObject();
        try {
            params.put(INTERVAL, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        stickClient.executeRPCCall(RPCCall.SET_AUTO_QUEUE_INTERVAL, params, rpcCallback);
    }

    /**
     * The auto-increment flag is sent as 1 or 0. LENGTH is half the hex string's length, the same
     * rule used in createCustomCommandRequest.
     */
    public void setAutoQueueList(String commandString, int commandIndex, boolean autoIncrement, UpdateFromRPC rpcCallback) {
        JSONObject params = new JSONObject();
        try {
            params.put(INDEX, commandIndex);
            params.put(LENGTH, commandString.length() / 2);
            params.put(VALUE, commandString);
            params.put(AUTOINCBYTE, autoIncrement ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        stickClient.executeRPCCall(RPCCall.SET_AUTO_QUEUE_LIST, params, rpcCallback);
    }

    public void setConnectedHomeStatus(RBConnectedHomeStatus<?> hubStatus, String controllerID, UpdateFromRPC rpcCallback) {
        serverClient.setConnectedHomeStatus(hubStatus, controllerID, rpcCallback);
    }

    /**
     * Perform an RPC call through the sip tunnel for current day controller enable state
     */
    public void setControllerEnabledState(byte desiredState, UpdateFromRPC rpcCallback) {
        createCommandRequest(SIPCommandKeys.CURRENT_CONTROLLER_STATE_SET_REQUEST, desiredState, rpcCallback);
    }

    public void setControllerKey(String controllerKey) {
        this.controllerKey = controllerKey;
    }

    /**
     * Perform an RPC call through the sip tunnel to set the controllers date
     */
    public void setControllerDate(int currentDay, int currentMonth, int currentYear, UpdateFromRPC rpcCallback) {
        // The date is packed as one day byte, then one hex digit for the month, then three hex
        // digits for the year. Day 5, month 11, year 2024 append "05", "B" and "7E8".
        String commandString = SIPCommandKeys.SET_CURRENT_DATE_REQUEST.getCode();
        String cmdArg = String.format("%02X", currentDay);
        commandString = commandString + cmdArg;
        // Using %X gives one digit for months 1 to 9 and A to C for months 10 to 12. The month and
        // the 12-bit year together fill two bytes.
        cmdArg = String.format("%X", currentMonth);
        commandString = commandString + cmdArg;
        // Three hex digits hold years up to 4095, so 2024 is written as "7E8".
        cmdArg = String.format("%03X", currentYear);
        commandString = commandString + cmdArg;
        createCustomCommandRequest(commandString, rpcCallback);
    }

    /**
     * The timestamp is split into calendar fields by Joda-Time, then encoded the same
     * way as the field-based overload.
     */
    public void setControllerDate(long time, UpdateFromRPC rpcCallback) {
        // DateTime(long) reads the milliseconds in Joda's default time zone. The fields therefore
        // follow that zone, not UTC.
        AbstractDateTime d = new DateTime(time);
        String commandString = SIPCommandKeys.SET_CURRENT_DATE_REQUEST.getCode();
        String cmdArg = String.format("%02X", d.getDayOfMonth());
        commandString = commandString + cmdArg;
        cmdArg = String.format("%X", d.getMonthOfYear());
        commandString = commandString + cmdArg;
        cmdArg = String.format("%03X", d.getYear());
        commandString = commandString + cmdArg;
        createCustomCommandRequest(commandString, rpcCallback);
    }

    /**
     * Perform an RPC call through the sip tunnel to set the controllers time
     */
    public void setControllerTime(int currentHour, int currentMinute, UpdateFromRPC rpcCallback) {
        // The hour and minute become one byte each, followed by a fixed "00" byte. For example,
        // 14:30 appends "0E1E00".
        String commandString = SIPCommandKeys.SET_CURRENT_TIME_REQUEST.getCode();
        String cmdArg = String.format("%02X", currentHour);
        commandString = commandString + cmdArg;
        cmdArg = String.format("%02X", currentMinute);
        commandString = commandString + cmdArg;
        cmdArg = "00";
        commandString = commandString + cmdArg;
        createCustomCommandRequest(commandString, rpcCallback);
    }

    /**
     * time is read as a count of minutes. 750 gives 750 / 60 = 12 and 750 % 60 = 30, which append
     * "0C" and "1E", followed by "00".
     */
    public void setControllerTime(long time, UpdateFromRPC rpcCallback) {
        String commandString = SIPCommandKeys.SET_CURRENT_TIME_REQUEST.getCode();
        String cmdArg = String.format("%02X", time / 60);
        commandString = commandString + cmdArg;
        cmdArg = String.format("%02X", time % 60);
        commandString = commandString + cmdArg;
        cmdArg = "00";
        commandString = commandString + cmdArg;
        createCustomCommandRequest(commandString, rpcCallback);
    }

    /**
     * This points the stick client at the host and then calls onIPset with an empty string right
     * away on the same thread. The listener must therefore be non-null.
     */
    public void setCurrentTargetIP(String IP_HOST, boolean withTimeout, OnIPSetListener listener) {
        stickClient.setClient("http:/" + IP_HOST + "/stick:80", withTimeout);
        listener.onIPset("");

    }

    /**
     * Nothing happens, and the listener is never called, when IP_HOST or the controller's original
     * MAC address is null. Otherwise a BroadcastExecutorTask is queued, and its outcome reaches
     * listener only through the tempListener wrapper.
     */
    public void setCurrentTargetIP(final Activity context, String IP_HOST, final RBController controller, OnIPSetListener listener) {
        // The original MAC address also serves as the address passed to isControllerOnAP below.
        // Only a 12-character value narrows the SSID match there.
        final String serialNumber = controller.getControllerInfo().getNetworkInfo().getOriginalMacAddress();
        if (IP_HOST != null && serialNumber != null) {
            // The password is stored here so that getControllerKey returns it for this controller.
            controllerKey = controller.getControllerInfo().getPassword();
            // Access-point mode is assumed either when the phone is on the controller's own
            // ZALTATRO network or when the controller's expiration is negative.
            boolean AP_MODE = isControllerOnAP(serialNumber) || controller.expiration < 0;
            // The wrapper passes connection updates and mismatch reports straight through. It
            // intercepts onIPset, so some results restart discovery instead of reaching the
            // caller.
            tempListener = new OnIPSetListener() {
                @Override
                public void connectionUpdate(String message) {
                    listener.connectionUpdate(message);
                }

                @Override
                public void onControllerMismatch(ControllerMismatchType type, String message) {
                    listener.onControllerMismatch(type, message);
                }

                @Override
                public void onIPset(String IP_HOST) {
                    Log.d("setCurrentTargetIP", "onIPSet: " + IP_HOST);
                    long currentTime = System.currentTimeMillis();
                    // An empty host skips both special cases and is delivered to listener
                    // unchanged.
                    if (!IP_HOST.equals("")) {
                        // "reconnect" restarts discovery with the retry count back at 0 and no
                        // timeout check. broadCastingTime is not reset.
                        if (IP_HOST.equals("reconnect")) {
                            executorService.execute(new BroadcastExecutorTask(context, tempListener, AP_MODE, controller, 0));
                            return;
                        } else if (IP_HOST.contains("retries")) {
                            // Only the first character is parsed as the count, so it must be a
                            // digit: "2retries" gives 2, "10retries" gives 1, and a non-digit
                            // throws NumberFormatException.
                            long retriesCount = Integer.parseInt(IP_HOST.substring(0, 1));
                            // For example, "2retries" reported 30 s after the start queues a task
                            // with count 3. "3retries", or any report after 60 s, falls through
                            // and is delivered to listener.
                            if (retriesCount < 3 && (currentTime - broadCastingTime) < BROADCASTING_TIMEOUT) {
                                executorService.execute(new BroadcastExecutorTask(context, tempListener, AP_MODE, controller, retriesCount + 1));
                                return;
                            }
                        }
                    }
                    // An IP address, an empty string, or a retry report that has used up its
                    // attempts or time all end up here.
                    listener.onIPset(IP_HOST);
                }
            };
            // The timestamp is taken before the first task is queued, so the sixty-second retry
            // window counts from this moment.
            broadCastingTime = System.currentTimeMillis();
            executorService.execute(new BroadcastExecutorTask(context, tempListener, AP_MODE, controller, 0));

        }

    }

    public void setDefaultTimeout() {
        stickClient.setDefaultTimeout();
    }

    public void setExtendedTimeout() {
        stickClient.setExtendedTimeOut();
    }

    /**
     * The flag becomes one byte, "01" or "00", followed by a fixed "00" byte.
     */
    public void setFlowMonitorStatus(boolean enableFlag, UpdateFromRPC rpcCallback) {
        int commandArg = enableFlag ? 1 : 0;
        String cmdArg = String.format("%02X", commandArg);
        String commandString = SIPCommandKeys.FLOW_MONITOR_STATUS_SET_REQUEST.getCode() + cmdArg + "00";
        createCustomCommandRequest(commandString, rpcCallback);
    }

    public void setFlumeLocation(String stickSN, int locationId, UpdateFromRPC rpcCallback) {
        if (!isControllerOnAP())
            serverClient.setFlumeLocation(stickSN, locationId, rpcCallback);
    }

    /**
     * The boolean is turned into 1 or 0 and moved to the front of the server call's argument list.
     */
    public void setForecastedRainValues(String stickSN, boolean useSoil, int source, float amount, int days, UpdateFromRPC rpcCallback) {
        int flag = useSoil ? 1 : 0;
        serverClient.setForecastedRainValues(flag, stickSN, source, amount, days, rpcCallback);
    }

    /**
     * The five arrays are sent as parallel JSON arrays, one per key. As in the auto version,
     * autoInc goes to clearList.
     */
    public void setManualQueueConsecutive(int index, boolean autoInc, String[] commands, int[] interval, int[] bytes, int[] respIndex, int[] respByte, UpdateFromRPC rpcCallback) {
        JSONObject params = new JSONObject();
        try {
            params.put("startIdx", index);
            params.put("clearList", autoInc ? 1 : 0);
            params.put("commands", new JSONArray(commands));
            params.put("autoIncBytes", new JSONArray(interval));
            params.put("rspNumBytes", new JSONArray(bytes));
            params.put("rspCmdIdx", new JSONArray(respIndex));
            params.put("rspByteIdx", new JSONArray(respByte));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        stickClient.executeRPCCall(RPCCall.SET_MANUAL_QUEUE_CONSECUTIVE, params, rpcCallback);
    }

    /**
     * Unlike setAutoQueueList, the auto-increment value is an int that is passed on unchanged, not
     * a boolean mapped to 1 or 0.
     */
    public void setManualQueueList(String commandString, int commandIndex, int autoIncrement, UpdateFromRPC rpcCallback) {
        JSONObject params = new JSONObject();
        try {
            params.put(INDEX, commandIndex);
            params.put(LENGTH, commandString.length() / 2);
            params.put(VALUE, commandString);
            params.put(AUTOINCBYTE, autoIncrement);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        stickClient.executeRPCCall(RPCCall.SET_MANUAL_QUEUE_LIST, params, rpcCallback);
    }

    /**
     * This sends no auto-increment byte. Instead, the three response fields say which command
     * index, byte offset and byte count of a response to use.
     */
    public void setManualQueueListWithCmdResponseBytes(String commandString, int commandIndex, int responseCommandIndex, int responseBufferIndex, int responseBytesCount, UpdateFromRPC rpcCallback) {
        JSONObject params = new JSONObject();
        try {
            params.put(INDEX, commandIndex);
            params.put(LENGTH, commandString.length() / 2);
            params.put(VALUE, commandString);
            params.put(RESPONSE_CMD_INDEX, responseCommandIndex);
            params.put(RESPONSE_BYTE_INDEX, responseBufferIndex);
            params.put(NUM_BYTES, responseBytesCount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        stickClient.executeRPCCall(RPCCall.SET_MANUAL_QUEUE_LIST_WITH_RESPONSE_BYTES, params, rpcCallback);
    }

    public void setNotifications(String controllerId, ArrayList<String> controllerNotificationArrayList, String email, UpdateFromRPC rpcCallback) {
        serverClient.addNotification(controllerId, email, controllerNotificationArrayList, rpcCallback);
    }

    /**
     * A JSONException here is ignored without any log, and the call is sent with whatever fields
     * were set.
     */
    public void setPassword(String password, int lockoutTries, int lockoutTimeout, UpdateFromRPC rpcCallback) {
        JSONObject object = new JSONObject();
        try {
            object.put(PASSWORD, password);
            object.put(LOCKOUT_TRIES, lockoutTries);
            object.put(LOCKOUT_TIMEOUT, lockoutTimeout);
        } catch (JSONException e) {
        }
        stickClient.executeRPCCall(RPCCall.SET_PASSWORD, object, rpcCallback);
    }

    /**
     * soil and its Type must be non-null. A null here throws NullPointerException, which the
     * JSONException catch does not stop.
     */
    public void setProgramInfo(long program, int flowRate, int flowUnit, RBSoil soil, UpdateFromRPC rpcCallback) {

        JSONObject object = new JSONObject();
        try {
            object.put(PROGRAM, program);
            object.put(FLOW_RATE, flowRate);
            object.put(FLOW_UNIT, flowUnit);
            object.put(SOIL_TYPE, soil.Type.value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        stickClient.executeRPCCall(RPCCall.SET_PROGRAM_INFO, object, rpcCallback);
    }

    /**
     * whichList and blAppend are passed unchanged. Both use the MULTI_LIST_* values. The request
     * always goes out as SET_AUTO_QUEUE_MULTI_LIST, even when whichList names the manual queue.
     */
    public void setQueueMultiList(int whichList, int blAppend, String[] strings, UpdateFromRPC rpcCallback) {
        JSONObject params = new JSONObject();
        try {
            params.put("commands", new JSONArray(strings));
            params.put("whichList", whichList);
            params.put("clearList", blAppend);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        stickClient.executeRPCCall(RPCCall.SET_AUTO_QUEUE_MULTI_LIST, params, rpcCallback);
    }

    /**
     * The first argument byte is "80" when resuming and "00" otherwise, followed by the day count
     * as one byte. For example, 3 days without resume append "0003".
     */
    public void setRainDelay(int numberOfDaysDelay, boolean resume, UpdateFromRPC rpcCallback) {
        String commandString = SIPCommandKeys.RAIN_DELAY_SET_REQUEST.getCode();
        String arg = resume ? "80" : "00";
        commandString += arg;
        String cmdArg = String.format("%02X", numberOfDaysDelay);
        commandString += cmdArg;
        createCustomCommandRequest(commandString, rpcCallback);
    }

    /**
     * The day count fills two bytes, so 3 appends "0003". This is the same as the resume overload
     * with resume set to false for counts up to 255.
     */
    public void setRainDelay(int numberOfDaysDelay, UpdateFromRPC rpcCallback) {
        String commandString = SIPCommandKeys.RAIN_DELAY_SET_REQUEST.getCode();
        String cmdArg = String.format("%04X", numberOfDaysDelay);
        commandString = commandString + cmdArg;
        createCustomCommandRequest(commandString, rpcCallback);
    }

    /**
     * Nothing changes if either argument is null. The port is appended as a path segment, not as a
     * URL port.
     */
    public void setRemoteTargetIP(String IP_HOST, String IP_PORT) {
        if (IP_HOST != null && IP_PORT != null) {
            // A host containing the relay name gets a secure wss URL with no explicit port. Any
            // other host gets plain ws on port 80.
            if (IP_HOST.contains("relay.irrigation.example")) {
                Log.d(TAG, "Setting client connection to: wss://" + IP_HOST + "/" + IP_PORT);
                stickClient.setSocketClient("wss://" + IP_HOST + "/" + IP_PORT, true);
            } else {
                Log.d(TAG, "Setting client connection to: ws://" + IP_HOST + ":80/" + IP_PORT);
                stickClient.setSocketClient("ws://" + IP_HOST + ":80/" + IP_PORT, true);

            }
        }
    }

    /**
     * serverMode is sent as a JSON boolean here, and the interval is passed through unchanged.
     */
    public void setServerMode(boolean active, int interval, UpdateFromRPC rpcCallback) {
        JSONObject params = new JSONObject();
        try {
            params.put(SERVER_MODE, active);
            params.put(CHECK_IN_INTERVAL, interval);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        stickClient.executeRPCCall(RPCCall.SET_SERVER_MODE, params, rpcCallback);
    }

    /**
     * This reuses the SET_SERVER_MODE call with fixed values: check-in interval 10 and
     * relayTimeout 5, alongside the given URL.
     */
    public void setServerURL(String url, UpdateFromRPC rpcCallback) {
        JSONObject params = new JSONObject();
        try {
            params.put("serverUrl", url);
            // This value is the string "true", whereas setServerMode sends a JSON boolean under
            // the same key.
            params.put(SERVER_MODE, "true");
            params.put(CHECK_IN_INTERVAL, 10);
            params.put("relayTimeout", 5);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        stickClient.executeRPCCall(RPCCall.SET_SERVER_MODE, params, rpcCallback);
    }

    public void setSoil(RBSoil rbSoil, UpdateFromRPC rpcCallback) {
        JSONObject object = new JSONObject();
        try {
            object.put(PROGRAM, rbSoil.programId);
            object.put(SOIL_TYPE, rbSoil.Type.value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        stickClient.executeRPCCall(RPCCall.SET_SOIL_TYPE, object, rpcCallback);
    }

    public void setSoilType(String stickSN, int[] programMap, UpdateFromRPC rpcCallback) {
        if (!isControllerOnAP())
            serverClient.setSoilType(stickSN, programMap, rpcCallback);
    }

    /**
     * The program number becomes one byte and the percentage two. Program 1 at 120 percent appends
     * "01" and "0078".
     */
    public void setWaterBudget(int programNum, int percentage, UpdateFromRPC rpcCallback) {
        String commandString = SIPCommandKeys.SET_WATER_BUDGET.getCode() + String.format("%02X", programNum);
        commandString = commandString + String.format("%04X", percentage);
        Log.d(TAG, "***** Set Water Budget - Program: " + programNum + " Percentage: " + percentage + " commandString: " + commandString);
        createCustomCommandRequest(commandString, rpcCallback);
    }

    /**
     * optOutMask is sent unchanged as a string, and numProgramBytes is passed as the program
     * count.
     */
    public void setWeatherAdjustmentMask(boolean globalDisableFlag, int numProgramBytes, String optOutMask, UpdateFromRPC rpcCallback) {
        JSONObject params = new JSONObject();
        try {
            params.put(GLOBAL_DISABLE, globalDisableFlag);
            params.put(NUM_PROGRAMS, numProgramBytes);
            params.put(OPT_OUT_MASK, optOutMask);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        stickClient.executeRPCCall(RPCCall.SET_WEATHER_ADJUSTMENT, params, rpcCallback);
    }

    /**
     * The two security settings are sent as the values returned by their getValue methods.
     * rbAccessPointConfig and both of those must be non-null.
     */
    public void setWifiParams(RBAccessPointConfig rbAccessPointConfig, UpdateFromRPC rpcCallback) {
        JSONObject object = new JSONObject();
        Log.d(TAG, "RPCRequestManager::setWifiParams");
        try {
            object.put(WIFI_SSID, rbAccessPointConfig.getWifiSsid());
            object.put(WIFI_PASSWORD, rbAccessPointConfig.getWifiPassword());
            object.put(AP_TIMEOUT_NO_LAN, rbAccessPointConfig.getApTimeoutNoLan());
            object.put(AP_TIMEOUT_IDLE, rbAccessPointConfig.getApTimeoutIdle());
            object.put(AP_SECURITY, rbAccessPointConfig.getApSecurity().getValue());
            object.put(WIFI_SECURITY, rbAccessPointConfig.getWifiSecurity().getValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        stickClient.executeRPCCall(RPCCall.SET_WIFI_PARAMS, object, rpcCallback);
    }

    public void setZipCode(String code, String countryName, UpdateFromRPC rpcCallback) {
        JSONObject params = new JSONObject();
        try {
            params.put(COUNTRY, countryName);
            params.put(CODE, code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        stickClient.executeRPCCall(RPCCall.SET_ZIP_CODE, params, rpcCallback);
    }

    /**
     * Three bytes follow the code: the station id's high byte, its low byte, and then the minutes.
     * Station 258 for 10 minutes appends "01", "02" and "0A".
     */
    public void stackStationForTime(int stationID, byte timeInMinutes, UpdateFromRPC rpcCallback) {
        String commandString = SIPCommandKeys.STACK_MANUALLY_RUN_STATION_REQUEST.getCode();

        // Shifting right by 8 and then casting keeps bits 8 to 15 of the id. Any higher bits are
        // lost.
        byte datByte = (byte) (stationID >> 8);
        String cmdArg = String.format("%02X", datByte);
        commandString += cmdArg;

        // The cast keeps only the low eight bits. Formatter prints a negative byte unsigned, so
        // 0xFF stays "FF".
        datByte = (byte) stationID;
        cmdArg = String.format("%02X", datByte);
        commandString += cmdArg;

        // A negative minute byte, such as (byte) 200, also prints as its unsigned value, "C8".
        datByte = timeInMinutes;
        cmdArg = String.format("%02X", datByte);
        commandString += cmdArg;

        createCustomCommandRequest(commandString, rpcCallback);
    }

    public void startLearningFlowSequence(UpdateFromRPC rpcCallback) {
        String commandString = SIPCommandKeys.START_LEARN_FLOW_SEQUENCE_REQUEST.getCode();
        createCustomCommandRequest(commandString, rpcCallback);
    }

    /**
     * The runtime becomes one byte only for 0 to 255. A larger value adds hex digits and changes
     * the length that is sent.
     */
    public void testAllStationsForTime(int stationRuntime, UpdateFromRPC rpcCallback) {
        String commandString = SIPCommandKeys.TEST_STATIONS_REQUEST.getCode();
        String cmdArg = String.format("%02X", stationRuntime);
        commandString = commandString + cmdArg;

        createCustomCommandRequest(commandString, rpcCallback);
    }

    public void updateCustomNames(String stickSN, String userType, JSONObject zoneNames, JSONObject programNames, UpdateFromRPC rpcCallback) {
        serverClient.updateCustomNames(stickSN, userType, zoneNames, programNames, rpcCallback);
    }

    public void updateCustomNames(String stickSN, JSONObject zoneNames, JSONObject programNames, UpdateFromRPC rpcCallback) {
        serverClient.updateCustomNames(stickSN, zoneNames, programNames, rpcCallback);
    }

    /**
     * This is the callback for setCurrentTargetIP. onIPset receives a host, an empty string, or a
     * status such as "reconnect" or a digit followed by "retries".
     */
    public interface OnIPSetListener {
        void connectionUpdate(String message);

        void onControllerMismatch(ControllerMismatchType type, String message);

        /**
         * When the listener was installed through the Activity overload of setCurrentTargetIP,
         * "reconnect" and retry reports that still have attempts and time left are handled inside
         * the wrapper and never reach this method.
         */
        void onIPset(String IP_HOST);

        /**
         * This tells onControllerMismatch which field, the serial number or the model id, failed
         * to match.
         */
        enum ControllerMismatchType {
            SERIAL_NUMBER,
            MODEL_ID

        }
    }


}
