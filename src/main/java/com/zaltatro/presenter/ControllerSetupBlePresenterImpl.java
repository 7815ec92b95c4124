/*
 * Runs controller setup over Bluetooth LE: it discovers nearby controllers, connects to the one
 * the user picks, reads its identity, writes country, zip code, controller password and Wi-Fi
 * credentials, and collects the Wi-Fi networks the controller can see. Methods called by the setup
 * screens start a step through the BLE helper. The helper reports each reply to the callback
 * object, which stores the value in inherited setup fields and then either issues the next helper
 * request or tells the view to show the next step. The discovery receiver fills a locked device
 * list that connectToBleDevice reads by position.
 */
package com.zaltatro.presenter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.zaltatro.R;
import com.zaltatro.common.AnalyticsScreens;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.rainbirdlib.Solem.ble.Log;
import com.zaltatro.rainbirdlib.ble.RBBluetoothManager;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBAccessPointConfig;
import com.zaltatro.rainbirdlib.rpc.RPCCall;
import com.zaltatro.rainbirdlib.rpc.RPCRequestManager;
import com.zaltatro.rainbirdlib.rpc.RPCResponse;
import com.zaltatro.rainbirdlib.universal.UniversalRequestManager;
import com.zaltatro.ui.ControllerSetupActivity;
import com.zaltatro.ui.NameAndCount;

import callbacks.ProvisioningView;

import org.joda.time.DateTime;

import org.joda.time.ReadableInstant;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import provisioning.BleProvisioningHelper;
import provisioning.ProvisioningCallback;

public class ControllerSetupBlePresenterImpl extends ControllerSetupPresenterImpl {
    /**
     * Raw scan-list text, appended page by page in onReadResultsAP and replaced with an empty
     * builder by each new page count.
     */
    private StringBuilder mJsonAp;
    /**
     * Pages read so far. onReadPageCount resets it to 0, onReadResultsAP raises it, and
     * onReadCurrentPage compares it with mPageCountTotal to choose its next request.
     */
    private int mPageCountCurrent;
    private int mPageCountTotal;

    private static final String TAG = ControllerSetupBlePresenterImpl.class.getSimpleName();

    /**
     * Discovered devices in the order found, shown to the user and indexed by connectToBleDevice;
     * writes go through bleListLock because discovery broadcasts and user actions both change it.
     */
    private final ArrayList<BleNetwork> bleList = new ArrayList<>();
    private final Object bleListLock = new Object();

    public ControllerSetupBlePresenterImpl(ProvisioningView view) {
        super(view);

        mJsonAp = new StringBuilder();
        mPageCountCurrent = 0;

        // provisioningHelperCallback is declared further down, but instance field initializers run
        // before the constructor body, so the helper receives a non-null callback here.
        bleHelper = new BleProvisioningHelper(this.view, provisioningHelperCallback);
    }

    // Mock Wi-Fi result reporting that the controller joined the network
    private void sendMockWifiParams() {
        JSONObject results = new JSONObject();

        try {
            results.put("joinedNetwork", true);
            // The built JSON is {"joinedNetwork":true}, so the reply goes through the same
            // handling path as a real SET_WIFI_PARAMS response; a JSONException is only printed.
            didUpdateDataFromRPC(RPCCall.SET_WIFI_PARAMS, new RPCResponse(results.toString()));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void clearBleList() {
        Log.d(TAG, "clearBleList");
        synchronized (bleListLock) {
            bleList.clear();
        }
    }

    @Override
    public void completeBleSetup() {
        // The task runs on the main looper 500 ms after the call. ISK controllers get a POSIX time
        // from the transition date; other types get the current device time in milliseconds. The
        // presenter is passed as the listener for the reply.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            if (getController().getType().isISKController()) {
                UniversalRequestManager.getInstance().setPosix(getPosixTransitionDate(), this);
            } else {
                ReadableInstant date = new DateTime();
                RPCRequestManager.getInstance().setControllerDate(date.getMillis(), this);
            }
        }, 500);
    }

    @Override
    public void connectToBleDevice(int position) {
        // A valid position first stops discovery and drops any current link, so one connection
        // attempt runs at a time. An index at or past the end refreshes the intro screen and
        // empties the list, but only when the view is ControllerSetupActivity.
        if (bleList.size() > position) {
            bleHelper.stopDiscovery(discoveryReceiver);
            bleHelper.disconnect();
            BleNetwork bleNetwork = bleList.get(position);
            Log.d(TAG, "connectToBleDevice position " + position + " " + bleNetwork.ssid);
            bleHelper.connectToDevice(bleNetwork.device);
        } else {
            if (view instanceof ControllerSetupActivity) {
                ((ControllerSetupActivity) view).refreshIntro2Fragment();
                synchronized (bleListLock) {
                    bleList.clear();
                }
            }
        }
    }

    @Override
    public void disconnectFromBleDevice() {
        bleHelper.disconnect();
    }

    @Override
    public void onConnectAfterReset() {
        // send mock RPC data reporting a joined network
        sendMockWifiParams();
    }

    @Override
    public void onSetDateTimeZip(String zipCode,String countrycode) {
        // Country code and zip are kept both on the controller model and in the presenter fields.
        // Only the country is written now: the zip write starts in onWriteCountry, after the
        // device confirms the country.
        getController().getControllerInfo().setZipCode(zipCode);
        getController().getControllerInfo().setCountryCode(countrycode);
        mCountryCode =countrycode;
        mZipCode = zipCode;
        bleHelper.writeCountry(countrycode);
    }

    @Override
    public void onSetName(String name) {
        mName = name;

        if (getController() != null) {
            getController().setName(name);
        }

        // The zip step is requested even when no controller exists yet; the name then lives only
        // in mName.
        view.onZipStepRequested(name);
    }

    @Override
    public void onWIFISelected() {
        Log.d(TAG, "ControllerSetupBlePresenterImpl::onWIFISelected");

        // Starts the Wi-Fi scan chain: the page count reply arrives in onReadPageCount, which
        // resets the paging state before reading.
        bleHelper.readScanPageCount();
    }

    @Override
    public void requestJoinWiFi() {
        bleHelper.sendConfigCommandOne();
    }

    @Override
    public void requestReset(boolean makePermanentAccessPoint) {
        // true sends config command six and false sends five; onWriteConfigCommand maps the same
        // two values to isSetupInPermanentAPMode true and false.
        if (makePermanentAccessPoint) {
            bleHelper.sendConfigCommandSix();
        } else {
            bleHelper.sendConfigCommandFive();
        }
    }

    @Override
    public void setBleDeviceName(String ssid) {
        mZaltatroSSID = ssid;
    }

    @Override
    public void setPassword(String passwordString) {
        getController().getControllerInfo().setPassword(passwordString);
        // The stored lockout policy is fixed at a timeout of 15 and 5 tries, whatever password is
        // given.
        getController().getControllerInfo().setLockoutTimeout(15);
        getController().getControllerInfo().setLockoutTries(5);
        bleHelper.writePassword(passwordString);
    }

    @Override
    public void setSSID(String ssid, String networkKey, int timeout) {
        mSSID = ssid;
        mWiFiPassword = networkKey;
        mTimeout = timeout;

        RBAccessPointConfig apCfg = getController().getControllerInfo().getAccessPointConfig();
        apCfg.setWifiSsid(ssid);
        apCfg.setWifiPassword(networkKey);
        apCfg.setApTimeoutNoLan(timeout);
        apCfg.setApTimeoutIdle(timeout);
        // A timeout of 0 sets both Wi-Fi and access point security to WPA2_AES. Any other value,
        // for example 30, gives UNKNOWN for the Wi-Fi side and NONE for the access point.
        final RBAccessPointConfig.SecurityOption configSecOption =
                timeout == 0 ? RBAccessPointConfig.SecurityOption.WPA2_AES : RBAccessPointConfig.SecurityOption.UNKNOWN;
        final RBAccessPointConfig.SecurityOption apSecOption =
                timeout == 0 ? RBAccessPointConfig.SecurityOption.WPA2_AES : RBAccessPointConfig.SecurityOption.NONE;
        apCfg.setWifiSecurity(configSecOption);
        apCfg.setApSecurity(apSecOption);

        // Only the SSID is written here. The network key saved in mWiFiPassword is written in
        // onWriteSSID, once the device confirms the SSID.
        bleHelper.writeSsid(ssid);
    }

    @Override
    public void setWifiPassword(String passwordString) {
        mWiFiPassword = passwordString;

        bleHelper.writeWifiPassword(mWiFiPassword);
    }

    @Override
    public void startBleScan() {
        bleHelper.startDiscovery(discoveryReceiver);
    }

    @Override
    public void stopBleScan() {
        bleHelper.stopDiscovery(discoveryReceiver);
    }

    // Provisioning Helper Callback Interface and Methods
    private final ProvisioningCallback provisioningHelperCallback = new ProvisioningCallback() {
        // Counts retries of the model read. Nothing resets it, so a null controller type is
        // retried once for the life of this presenter.
        private int readModelRetry = 0;

        @Override
        public void onReadConfigError(String value) {
            Log.d(TAG, "onReadConfigError() - message: " + value);

            if (value.equalsIgnoreCase(RBBluetoothManager.BT_CONFIG_ERROR_INVALID_SSID)) {
                ZaltaTro.sendAnalyticsEvent(getController(), AnalyticsScreens.setupWifiBleScreen, "Error_No_SSID");

                view.cancelProgressDialog();
                // The view is cast to Context to load strings, so the view passed to the
                // constructor must be a Context. Any error text other than the two named ones is
                // shown as an invalid Wi-Fi password.
                view.showError(((Context) view).getString(R.string.updatedInvalidWiFiSSID));
            } else if (value.equalsIgnoreCase(RBBluetoothManager.BT_CONFIG_NO_WIFI_NETWORK_LIST)) {
                ZaltaTro.sendAnalyticsEvent(getController(), AnalyticsScreens.setupWifiBleScreen, "Error_No_Wifi_List");

                view.cancelProgressDialog();
                view.showError(((Context) view).getString(R.string.setupWifiError));
            } else {
                ZaltaTro.sendAnalyticsEvent(getController(), AnalyticsScreens.setupWifiBleScreen, "Error_Failed");

                view.cancelProgressDialog();
                view.showError(((Context) view).getString(R.string.invalidWiFiPassword));
            }
        }

        @Override
        public void onReadConfigState(int value) {
            // State 2 moves the view on only when the entered SSID contains the marker text. State
            // 5 only sends analytics, state 7 reads the error text and reaches onReadConfigError,
            // and values not listed are ignored.
            switch (value) {
                case 2:
                    if (mSSID.contains("ZALTATRO")) {
                        view.getSetupStep();
                    }
                    break;
                case 3: // Joined Network Without Internet Access
                    ZaltaTro.sendAnalyticsEvent(getController(), AnalyticsScreens.setupWifiBleScreen, "Joined_Network_No_Internet");
                    view.onWifiConnectResult(true);
                    break;
                case 4: // Joined network with Internet Access
                    ZaltaTro.sendAnalyticsEvent(getController(), AnalyticsScreens.setupWifiBleScreen, "Joined_Network");
                    view.onWifiConnectResult(true);
                    break;
                case 5:
                    ZaltaTro.sendAnalyticsEvent(getController(), AnalyticsScreens.setupWifiBleScreen, "Joined_Network");
                    break;
                case 6: // Permanent AP Mode
                    ZaltaTro.sendAnalyticsEvent(getController(), AnalyticsScreens.setupWifiBleScreen, "Permanent_AP");
                    break;
                case 7: // Error
                    bleHelper.readConfigError();
                    break;
            }
        }

        @Override
        public void onReadCurrentPage(int value) {
            // The paging loop is driven by callbacks. Each page read raises mPageCountCurrent, and
            // once every page has been read, scan command 5 is written. Its reply in
            // onWriteScanCommand calls readCurrentPage again. No page at all is reported as an
            // empty scan page is.
            if (mPageCountTotal == 0) {
                onReadConfigError(RBBluetoothManager.BT_CONFIG_NO_WIFI_NETWORK_LIST);
            } else if (mPageCountCurrent >= mPageCountTotal) {
                bleHelper.writeScanCommand(5);
            } else {
                bleHelper.readScanSsidList(mPageCountCurrent);
            }
        }

        @Override
        public void onReadLNK2StickVersionNewer(String value) {
            Log.d(TAG, "onReadLNK2StickVersionNewer() - version: " + value);
            // The stick version is stored before the serial read, so onReadSerialNumber sees it
            // already set.
            mStickVersion = value;

            bleHelper.readControllerSerial();
        }

        @Override
        public void onReadMacAddress(String value) {
            Log.d(TAG, "onReadMacAddress() - macAddress: " + value);
            mMacAddress = value;

            // A MAC address that already maps to a known controller ends this attempt: the link is
            // dropped, the failure is shown and discovery restarts, and the return skips the model
            // read.
            if (ControllerManager.getInstance().controllerForStick(mMacAddress) != null) {
                disconnectFromBleDevice();
                onSetupFailed(ZaltaTroApplication.getContext().getString(R.string.controllerAlreadySetup));
                startBleScan();
                return;
            }

            bleHelper.readControllerModel();
        }

        @Override
        public void onReadModel(ControllerType controllerType, String version) {
            if (controllerType == null) {
                // A second null result returns without another request, so setup stops at this
                // step.
                if (readModelRetry == 0) {
                    readModelRetry++;
                    bleHelper.readControllerModel();
                }

                return;
            }

            Log.d(TAG, "onReadModel() - controllerType: " + controllerType.name());
            mStickVersion = version;
            mControllerType = controllerType;

            // The serial is read here only when readFirmwareVersion returns false. Otherwise the
            // chain goes through the version reply, which also reads the serial.
            if (!bleHelper.readFirmwareVersion()) {
                bleHelper.readControllerSerial();
            }
        }

        @Override
        public void onReadPageCount(int pageCount) {
            mPageCountTotal = pageCount;
            mPageCountCurrent = 0;
            mJsonAp = new StringBuilder();
            bleHelper.readCurrentPage();

            // The network list is emptied when a new page count arrives, so a repeated scan
            // replaces the earlier results instead of adding to them.
            networks.clear();
        }

        @Override
        public void onReadResultsAP(String value, boolean success) {
            mJsonAp.append(value);
            mPageCountCurrent++;
            //Loop Ended, Process result
            if (mPageCountCurrent >= mPageCountTotal) {
                String jsonAp = new String(mJsonAp);
                try {
                    // Endings are repaired in order: text ending "]}" is kept as is. Text ending
                    // "]" gets "}", as in {"list":[{"ssid":"a","rssi":-40}] becoming
                    // {"list":[{"ssid":"a","rssi":-40}]}. Text ending "}" gets "]}".
                    if (jsonAp.endsWith("]}")) { // Format is correct, Do Nothing
                    } else if (jsonAp.endsWith("]")) {
                        jsonAp += "}";
                    } else if (jsonAp.endsWith("}")) {
                        jsonAp += "]}";
                    } else {
                        // Truncated scan text has no clean end, so everything after the last
                        // complete ",{" entry is cut and the list is closed with "]}". If no ",{"
                        // exists, a JSONException is raised and only logged.
                        int cut = jsonAp.lastIndexOf(",{");
                        if (cut < 0) {
                            throw new JSONException("Incomplete scan list");
                        }
                        jsonAp = jsonAp.substring(0, cut) + "]}";
                    }

                    JSONObject jsonResults = new JSONObject(jsonAp);

                    // Each entry must carry "ssid" and "rssi". A missing key raises JSONException,
                    // the wifi step is not shown, and entries added before it stay in networks.
                    JSONArray Jarray = jsonResults.getJSONArray("list");
                    for (int i = 0; i < Jarray.length(); i++) {
                        JSONObject object = Jarray.getJSONObject(i);
                        String ssid = object.getString("ssid");
                        int rssi = object.getInt("rssi");
                        NameAndCount name = new NameAndCount(ssid, rssi);
                        networks.add(name);
                    }
                    view.showWifiStep();

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("JSON Error", e.toString());
                }
            }
        }

        @Override
        public void onReadSerialNumber(String value) {
            Log.d(TAG, "onReadSerialNumber() - serialNumber: " + value);
            mSerialNumber = value;
            if (getController() != null) {
                // A serial equal to the current controller's serial ends setup the same way as a
                // known MAC address. Otherwise the new serial and the values collected in earlier
                // steps are copied onto the controller model.
                if ((getController().getSerialNumber() != null) && getController().getSerialNumber().equals(mSerialNumber)) {
                    disconnectFromBleDevice();
                    onSetupFailed(ZaltaTroApplication.getContext().getString(R.string.controllerAlreadySetup));
                    startBleScan();
                    return;
                }
                getController().setSerialNumber(value);
                getController().getControllerInfo().setPassword(mPassword);
                getController().getControllerInfo().setCountryCode(mCountryCode);
                getController().getControllerInfo().getNetworkInfo().setMacAddress(mMacAddress);
                getController().getControllerInfo().setZipCode(mZipCode);
            }

            // The station count read runs even when no controller model exists, so the chain still
            // reaches the name step.
            bleHelper.readStationCount();
        }

        @Override
        public void onReadStationCount(int stationCount) {
            mStationCount = stationCount;
            // The type and MAC address stored by earlier callbacks are passed before the name
            // step, so the view knows the controller when the user names it.
            view.onControllerTypeSelected(mControllerType, mMacAddress);

            view.showNameStep();
        }

        @Override
        public void onWriteConfigCommand(int value) {
            Log.d(TAG, "onWriteConfigCommand() - command: " + value);
            // Only commands 5 and 6 act here. Both drop the BLE link before telling the view about
            // the reset, and other commands are only logged.
            if (value == 5) {
                isSetupInPermanentAPMode = false;
                bleHelper.disconnect();
                view.onWifiReset();
            } else if (value == 6) {
                isSetupInPermanentAPMode = true;
                bleHelper.disconnect();
                view.onWifiReset();
            }
        }

        @Override
        public void onWriteConfigState(int value) {
        }

        @Override
        public void onWriteCountry(String value) {
            mCountryCode = value;

            if (getController() != null) {
                getController().getControllerInfo().setCountryCode(mCountryCode);
            }

            // Writes the zip code saved by onSetDateTimeZip, so country and zip go out one after
            // the other and never at the same time.
            bleHelper.writeZipCode(mZipCode);
        }

        @Override
        public void onWritePassword(String value) {
            Log.d(TAG, "onWritePassword()");
            mPassword = value;
            // The Wi-Fi question appears only after the device confirms the password.
            view.showWifiYesNoStep();
        }

        @Override
        public void onWriteSSID(String value) {
            Log.d(TAG, "onWriteSSID() - ssid: " + value);
            mSSID = value;
            // Sends the network key saved by setSSID. Its confirmation reaches
            // onWriteWiFiPassword, which tells the view the credentials are stored.
            bleHelper.writeWifiPassword(mWiFiPassword);
        }

        @Override
        public void onWriteScanCommand(int value) {
            // Only scan command 5 continues the paging loop; replies to other scan commands are
            // ignored.
            if (value == 5) {
                bleHelper.readCurrentPage();
            }
        }

        @Override
        public void onWriteWiFiPassword(String value) {
            Log.d(TAG, "onWriteWiFiPassword()");
            mWiFiPassword = value;
            view.onWifiPasswordSaved();
        }

        @Override
        public void onWriteZipCode(String value) {
            mZipCode = value;
            view.showPasswordStep();
        }
    };

    // Bluetooth Discovery Receiver
    final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    try {
                        String deviceName = device.getName();
                        String deviceHardwareAddress = device.getAddress(); // MAC address

                        Log.d(TAG, "discoveryReceiver() - deviceName " + deviceName + "   deviceAddress " + deviceHardwareAddress);

                        // Only devices whose name contains "ZALTATRO" are listed. An RSSI missing
                        // from the intent becomes Short.MIN_VALUE.
                        if (deviceName != null && deviceName.contains("ZALTATRO")) {
                            // The list check and the insert share one lock, so a device equal to
                            // an entry already listed is not added twice, even when a broadcast
                            // overlaps a clear from another thread. Any exception while reading
                            // the device is only logged.
                            short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                            BleNetwork network = new BleNetwork(deviceName, rssi, device);

                            synchronized (bleListLock) {
                                if (!bleList.contains(network)) {
                                    bleList.add(network);
                                }
                            }

                            view.onBleDiscovered(bleList);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "" + e.getMessage());
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Discovery restarts each time a scan finishes, but only while the setup activity
                // reports itself resumed, so scanning keeps going only while that screen is in
                // front.
                if (ControllerSetupActivity.resumed) {
                    startBleScan();
                }
            }
        }
    };
}
