/*
 * Runs a Bluetooth LE provisioning session with a controller. connectToDevice opens a GATT link,
 * and the inner callback reacts to connection, discovery, descriptor, read, write and notification
 * events. After it connects, it discovers services and queues notification enables for the
 * config-state and scan-state characteristics. Once that queue drains, it reads the controller
 * MAC. The public read and write methods find a characteristic by UUID in the discovered services
 * and start one GATT operation; its result arrives later in the callback, where it is parsed and
 * passed to the ProvisioningCallback or the ProvisioningView. The disconnected flag, shared by the
 * public methods and the callback, stops reconnects and state reports after disconnect().
 */
package provisioning;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;

import com.zaltatro.R;
import com.zaltatro.common.AnalyticsScreens;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.rainbirdlib.Solem.ble.Log;
import com.zaltatro.rainbirdlib.ble.RBBluetoothManager;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;

import callbacks.ProvisioningView;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

public class BleProvisioningHelper {

    private static final String LOG_TAG = "BleProvisioningHelper";

    /**
     * device and macAddress are set by connectToDevice; reconnect reuses device to open a fresh
     * connection.
     */
    private      BluetoothDevice         device         = null;
    private      String                  macAddress     = null;
    /**
     * Replaced on each connectToDevice and used by every read and write method, which expect a
     * connection to have been opened first.
     */
    private      BluetoothGatt           gatt           = null;
    private      ProvisioningCallback    callback       = null;
    private      final int               lastStatus     = 0;
    private      RBBluetoothManager      bluetoothManager = null;
    /**
     * Notification descriptors waiting to be written. The head is the write in flight and is
     * removed in onDescriptorWrite, so only one descriptor write is outstanding at a time.
     */
    private final Queue<BluetoothGattDescriptor> descriptorQueue = new LinkedList<>();
    /**
     * Filled in onServicesDiscovered; findCharacteristic searches it and needs it non-null.
     */
    private      List<BluetoothGattService> services    = null;
    /**
     * True from disconnect() until the next connectToDevice; meanwhile it suppresses reconnects,
     * connect handling and config-state reports.
     */
    private      boolean                 disconnected   = false;
    private final ProvisioningView       view;

    /**
     * Receives every GATT event for the connection; the handlers below parse values and forward
     * them to callback or view.
     */
    private final BluetoothGattCallback  gattCallback   = new BluetoothGattCallback() {

        // Enables local delivery of notifications and queues a write of the characteristic's
        // notification descriptor with ENABLE_NOTIFICATION_VALUE. A null characteristic is
        // skipped, but a found one must carry that descriptor, because ccc is used without a
        // check.
        private void enableNotifications(BluetoothGattCharacteristic characteristic) {

            UUID uuidCCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
            if (characteristic != null) {
                gatt.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor ccc = characteristic.getDescriptor(uuidCCC);
                ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                descriptorQueue.add(ccc);
                // If there is only 1 item in the queue, then write the descriptor immediately
                if (descriptorQueue.size() == 1) {
                    // Only the first queued descriptor is written here; the rest are written from
                    // onDescriptorWrite as each earlier write completes.
                    gatt.writeDescriptor(ccc);
                }
            }
        }

        private void handleWriteCountry(String value, boolean success) {
            callback.onWriteCountry(value);
        }

        // Takes the first byte as a digit, so a written "5" reports 5; for a multi-digit value
        // such as "12", only the first digit is reported.
        private void handleWriteConfigCommand(byte[] value) {
            int command = Character.getNumericValue(value[0]);
            callback.onWriteConfigCommand(command);
        }

        private void handleWriteConfigState(byte[] value) {
            int state = Character.getNumericValue(value[0]);
            callback.onWriteConfigState(state);
        }

        private void handleWriteScanCommand(byte[] value) {
            int command = Character.getNumericValue(value[0]);
            callback.onWriteScanCommand(command);
        }

        private boolean checkScanSsidList(UUID uid) {

            uid.equals(UUID.fromString(RBBluetoothManager.SCAN_SSID_LIST1_UUID));
            uid.equals(UUID.fromString(RBBluetoothManager.SCAN_SSID_LIST2_UUID));
            uid.equals(UUID.fromString(RBBluetoothManager.SCAN_SSID_LIST3_UUID));
            uid.equals(UUID.fromString(RBBluetoothManager.SCAN_SSID_LIST4_UUID));
            uid.equals(UUID.fromString(RBBluetoothManager.SCAN_SSID_LIST5_UUID));

            return false;
        }

        // True for any of the five scan list characteristics that readScanSsidList reads for pages
        // 0 to 4.
        private boolean isScanSsidListUuid(UUID uid) {
            return uid.equals(UUID.fromString(RBBluetoothManager.SCAN_SSID_LIST1_UUID))
                    || uid.equals(UUID.fromString(RBBluetoothManager.SCAN_SSID_LIST2_UUID))
                    || uid.equals(UUID.fromString(RBBluetoothManager.SCAN_SSID_LIST3_UUID))
                    || uid.equals(UUID.fromString(RBBluetoothManager.SCAN_SSID_LIST4_UUID))
                    || uid.equals(UUID.fromString(RBBluetoothManager.SCAN_SSID_LIST5_UUID));
        }

        // Only config-state notifications are dispatched; changes to other characteristics are
        // ignored.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            String logMsg = String.format("onCharacteristicChanged() - characteristic: %s",
                                          characteristic.toString());

            UUID uuid = characteristic.getUuid();
            if (uuid.equals(UUID.fromString(RBBluetoothManager.BT_ITEM_CONFIG_STATE))) {
                handleReadConfigState(characteristic.getValue());
            }
        }
    // Strips colons before reporting, so "A1:B2:C3" becomes "A1B2C3"; a null value reports
    // nothing.
    private void handleReadMacAddress(byte[] value) {
        if (value != null) {
            String macAddress = new String(value);
            macAddress = macAddress.replace(":", "");
            callback.onReadMacAddress(macAddress);
        }
    }

    // Parses a dotted version string whose first field is the model number in decimal and compares
    // it with each ControllerType's model id read as hex. For example, "3.2.9" gives major 3,
    // minor 2 and revision 9, and reports onReadModel(type, "2.9") if a supported type's id parses
    // to 3.
    private void handleReadModel(byte[] value) {

        Context context = ZaltaTroApplication.getContext();
        String fullVersion = new String(value);
        ControllerType controllerType = null;
        String modelName = null;
        if (!fullVersion.isEmpty()) {
            // Any non-numeric field makes parseInt throw NumberFormatException. Minor and revision
            // are taken only when there are at least three fields, so "4.1" leaves both at 0.
            String[] numbers = fullVersion.split("[.]");
            int major = Integer.parseInt(numbers[0]);
            int minor = 0, revision = 0;
            if (numbers.length > 2) {
                minor = Integer.parseInt(numbers[1]);
                revision = Integer.parseInt(numbers[2]);
            }
            boolean isSupported = false;
            ControllerType[] controllerTypes = ControllerType.values();
            for (int i = 0; i < controllerTypes.length; ++i) {
                // The id is parsed as hex, so an id of "0A" matches major 10; the first matching
                // type wins.
                if (Integer.parseInt(controllerTypes[i].getModelId(), 16) == major) {
                    controllerType = controllerTypes[i];
                    // ESP-RZXe needs firmware newer than 2.8
                    if (controllerType != ControllerType.ESP_RZXe || minor > 2 || (minor == 2 && revision > 8)) {
                        isSupported = true;
                    }
                    break;
                }
            }

            // An unmatched major, or a matched type that fails the version check, falls through to
            // analytics and the error dialog without calling onReadModel.
            if (isSupported) {
                callback.onReadModel(controllerType, minor + "." + revision);
                return;
            }

            if (controllerType != null) {
                modelName = controllerType.name();
            }

            // No type matched, so majors 3 and 4 get fixed names and any other major gets the
            // localized unknown string.
            if (modelName == null) {
                if (major == 3) {
                    modelName = "ESP-RZX";
                } else if (major == 4) {
                    modelName = "ESP-Me";
                } else {
                    modelName = context.getString(R.string.unknown);
                }
            }
            ZaltaTro.sendAnalyticsEvent(AnalyticsScreens.setupControllerScreen,
                                        modelName + " not supported");

            String msg = context.getString(R.string.notSupportedError, modelName);
            view.showCustomDialog(context.getString(R.string.oops), msg);
            return;
        }
        // An empty version string reports a null type and a null version.
        callback.onReadModel(null, null);
    }
            // Each write handler forwards the text the characteristic holds after the write to the
            // matching callback; the success flag is not passed on.
            public void handleWritePassword(String value, boolean success) {
                callback.onWritePassword(value);
            }

            public void handleWriteWiFiPassword(String value, boolean success) {
                callback.onWriteWiFiPassword(value);
            }

            public void handleWriteSsid(String value, boolean success) {
                callback.onWriteSSID(value);
            }

            public void handleWriteZipCode(String value, boolean success) {
                callback.onWriteZipCode(value);
            }

        private void handleReadLnk2Version(byte[] value) {
            String version = new String(value);
            callback.onReadLNK2StickVersionNewer(version);
        }

        // If converting the bytes fails, configError stays empty, so the callback still fires.
        private void handleReadConfigError(byte[] value) {

            String configError = "";
            try {
                configError = new String(value);
            } catch (Exception ex) {
            }
            callback.onReadConfigError(configError);
        }

        // Reached from both reads and notifications. After disconnect() the state is only logged,
        // not reported.
        private void handleReadConfigState(byte[] value) {
            // The state is the first byte read as a digit, so value must hold at least one byte.
            int state = Character.getNumericValue(value[0]);
            Log.d(LOG_TAG, "handleControllerReadConfigState() - state: " + state + " disconnected " + disconnected);
            if (!disconnected) {
                callback.onReadConfigState(state);
            }
        }

        // An empty value reports page 0.
        private void handleReadCurrentPage(byte[] value) {
            if (value.length > 0) {
                int page = Character.getNumericValue(value[0]);
                callback.onReadCurrentPage(page);
            } else {
                callback.onReadCurrentPage(0);
            }
        }

        // Defaults to one page when the value is empty.
        private void handleReadPageCount(byte[] value) {
            int pageCount = 1;
            if (value.length > 0) {
                pageCount = Character.getNumericValue(value[0]);
            }
            callback.onReadPageCount(pageCount);
        }

        private void handleReadSerialNumber(byte[] value) {
            String serialNumber = new String(value);
            callback.onReadSerialNumber(serialNumber);
        }

        private void handleReadStationCount(byte[] value) {
            // The whole value is parsed as decimal text, so "12" gives 12; non-numeric text throws
            // NumberFormatException.
            int stationCount = Integer.parseInt(new String(value));
            callback.onReadStationCount(stationCount);
        }

        // An empty list is reported as the no-network config error rather than as a result.
        private void handleReadResultsAp(byte[] value, boolean checkForRestart) {

            String results = "";
            if (value.length > 0) {
                results = new String(value);
            }
            if (!results.isEmpty()) {
                callback.onReadResultsAP(results, checkForRestart);
           } else {
                callback.onReadConfigError(RBBluetoothManager.BT_CONFIG_NO_WIFI_NETWORK_LIST);
            }
        }

        // Starts service discovery, which leads to onServicesDiscovered, unless disconnect() has
        // been called.
        private void handleConnected(BluetoothGatt gatt) {
            if (!disconnected) {
                view.setBleDisconnected(false);
                gatt.discoverServices();
            }
        }

        private void handleDisconnected(BluetoothGatt gatt) {
            view.setBleDisconnected(true);
        }

        // Closes the old GATT object before connectToDevice opens a new one to the same device.
        // This is skipped if disconnect() ran during the delay.
        private void reconnect() {
            if (!disconnected) {
                if (BleProvisioningHelper.this.gatt != null) {
                    BleProvisioningHelper.this.gatt.close();
                }
                connectToDevice(device);
            }
        }

        // Handler() binds to the calling thread's Looper, which is why this is reached through
        // runOnUiThread; reconnect runs 5000 ms later.
        private void scheduleReconnect() {
            new Handler().postDelayed(() -> reconnect(), 5000);
        }

        private void scheduleReconnectOnUi() {
            // view must be an Activity for this cast to succeed.
            Activity mainUiActivity = (Activity)(view);
            mainUiActivity.runOnUiThread(() -> scheduleReconnect());
        }

        // Dispatches each read result by UUID to its parser. status is not checked, so whatever
        // value the characteristic holds is parsed.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            UUID uuid = characteristic.getUuid();
            if        ( uuid.equals( UUID.fromString( RBBluetoothManager.BT_ITEM_CONTROLLER_MOD_NUM ) ) ) {
                handleReadModel        ( characteristic.getValue() );
            } else if ( uuid.equals( UUID.fromString( RBBluetoothManager.BT_ITEM_STATION_COUNT )      ) ) {
                handleReadStationCount ( characteristic.getValue() );
            } else if ( uuid.equals( UUID.fromString( RBBluetoothManager.BT_ITEM_CONTROLLER_MAC )     ) ) {
                handleReadMacAddress   ( characteristic.getValue() );
            } else if ( uuid.equals( UUID.fromString( RBBluetoothManager.BT_ITEM_CONTROLLER_SER_NUM) ) ) {
                handleReadSerialNumber ( characteristic.getValue() );
            } else if ( uuid.equals( UUID.fromString( RBBluetoothManager.BT_ITEM_SCAN_CURRENT_PAGE ) ) ) {
                handleReadCurrentPage  ( characteristic.getValue() );
            } else if ( uuid.equals( UUID.fromString( RBBluetoothManager.BT_ITEM_SCAN_PAGE_COUNT   ) ) ) {
                handleReadPageCount    ( characteristic.getValue() );
            } else if ( uuid.equals( UUID.fromString( RBBluetoothManager.BT_ITEM_CONFIG_ERROR      ) ) ) {
                handleReadConfigError  ( characteristic.getValue() );
            } else if ( uuid.equals( UUID.fromString( RBBluetoothManager.BT_ITEM_CONFIG_STATE      ) ) ) {
                handleReadConfigState  ( characteristic.getValue() );
            } else if ( uuid.equals( UUID.fromString( RBBluetoothManager.BT_ITEM_FIRMWARE_VERSION  ) ) ) {
                handleReadLnk2Version  ( characteristic.getValue() );
            } else if (isScanSsidListUuid(uuid)) {
                handleReadResultsAp    ( characteristic.getValue(), checkScanSsidList(uuid) );
            }
        }

        // Dispatches each completed write by UUID; text values are decoded with the platform
        // default charset.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            String logMsg = String.format("onCharacteristicWrite() - status: %d.  characteristic: %s",
                status, characteristic.toString());

            UUID uuid = characteristic.getUuid();

            if (uuid.equals(UUID.fromString(RBBluetoothManager.BT_ITEM_COUNTRY))) {
                handleWriteCountry(new String(characteristic.getValue()), status == BluetoothGatt.GATT_SUCCESS);
            } else if ( uuid.equals(UUID.fromString(RBBluetoothManager.BT_ITEM_ZIP_CODE))) {
                handleWriteZipCode(new String(characteristic.getValue()), status == BluetoothGatt.GATT_SUCCESS);
            } else if ( uuid.equals(UUID.fromString(RBBluetoothManager.BT_ITEM_CONTROLLER_PASSWORD))) {
                handleWritePassword(new String(characteristic.getValue()), status == BluetoothGatt.GATT_SUCCESS);
            } else if  ( uuid.equals(UUID.fromString(RBBluetoothManager.BT_ITEM_WIFI_PASSWORD))) {
                handleWriteWiFiPassword(new String(characteristic.getValue()), status == BluetoothGatt.GATT_SUCCESS);
            } else if (uuid.equals(UUID.fromString(RBBluetoothManager.BT_ITEM_WIFI_SSID))) {
                handleWriteSsid(new String(characteristic.getValue()), status == BluetoothGatt.GATT_SUCCESS);
            } else if (uuid.equals(UUID.fromString(RBBluetoothManager.BT_ITEM_CONFIG_COMMAND))) {
                handleWriteConfigCommand(characteristic.getValue());
            } else if (uuid.equals(UUID.fromString(RBBluetoothManager.BT_ITEM_SCAN_COMMAND))) {
                handleWriteScanCommand(characteristic.getValue());
            } else if (uuid.equals(UUID.fromString(RBBluetoothManager.BT_ITEM_CONFIG_STATE))) {
                handleWriteConfigState(characteristic.getValue());
            }
        }

        // A disconnect with a non-success status while disconnected is false is treated as a
        // dropped link and schedules a reconnect. A clean or requested disconnect only updates the
        // view.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            switch (newState) {
                case BluetoothProfile.STATE_DISCONNECTED: {
                    if (status == BluetoothGatt.GATT_SUCCESS || disconnected) {
                        handleDisconnected(gatt);
                    } else {
                        scheduleReconnectOnUi();
                    }
                }
                break;
                case BluetoothProfile.STATE_CONNECTED: {
                    handleConnected(gatt);
                }
                break;
        }
    }

    // Drops the completed head and writes the next queued descriptor. When none remain, the MAC
    // read starts the chain of provisioning reads.
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        descriptorQueue.remove();
        if (!descriptorQueue.isEmpty()) {
            BleProvisioningHelper.this.gatt.writeDescriptor(descriptorQueue.element());
        } else {
            // Now that all controller device notifications are enabled, ask for the MAC address
            readControllerMac();
        }
    }

    // Caches the services, then queues the two notification enables. If neither characteristic
    // exists, nothing is queued, onDescriptorWrite never fires, and the MAC read is not started
    // from here.
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {

        String logMsg = String.format("onServicesDiscovered() - status: %d", status);

        services = readServices(gatt);

        BluetoothGattCharacteristic characteristic = findCharacteristic(UUID.fromString(RBBluetoothManager.BT_ITEM_CONFIG_STATE));
        enableNotifications(characteristic);

        characteristic = findCharacteristic(UUID.fromString(RBBluetoothManager.BT_ITEM_SCAN_STATE));
        enableNotifications(characteristic);
        }
    };

    /**
     * Both view and prov_callback receive results from the GATT callback, so they must be set
     * before connectToDevice.
     */
    public BleProvisioningHelper(ProvisioningView view, ProvisioningCallback prov_callback) {
        this.view = view;
        Context context = ZaltaTroApplication.getContext();
        bluetoothManager = new RBBluetoothManager(context);
        callback = prov_callback;
    }

    /**
     * Returns null when gatt is null.
     */
    private List readServices(BluetoothGatt gatt) {
        List<BluetoothGattService> services = null;
        if (gatt != null) {
            services = gatt.getServices();
        }
        return services;
    }

    /**
     * Each read method returns whether the read was started; the value arrives later in
     * onCharacteristicRead. It returns false if the characteristic is missing or if
     * readCharacteristic refuses the request, for example while another GATT operation is pending.
     */
    public boolean readConfigError() {
        boolean succeeded = false;
        BluetoothGattCharacteristic characteristic = findCharacteristic(UUID.fromString(RBBluetoothManager.BT_ITEM_CONFIG_ERROR));
        if (characteristic != null) {
            succeeded = gatt.readCharacteristic(characteristic);
        }
        return succeeded;
    }

    public boolean readCurrentPage() {
        boolean succeeded = false;
        BluetoothGattCharacteristic characteristic = findCharacteristic(UUID.fromString(RBBluetoothManager.BT_ITEM_SCAN_CURRENT_PAGE));
        if (characteristic != null) {
            succeeded = gatt.readCharacteristic(characteristic);
        }
        return succeeded;
    }

    public boolean readControllerModel() {
        boolean succeeded = false;
        BluetoothGattCharacteristic characteristic = findCharacteristic(UUID.fromString(RBBluetoothManager.BT_ITEM_CONTROLLER_MOD_NUM));
        if (characteristic != null) {
            succeeded = gatt.readCharacteristic(characteristic);
        }
        return succeeded;
    }

    /**
     * Sends config command 1, written as the text "1"; the 5 and 6 variants below work the same
     * way.
     */
    public void sendConfigCommandOne() {
        writeConfigCommand(1);
    }

    public boolean readControllerMac() {
        boolean succeeded = false;
        BluetoothGattCharacteristic characteristic = findCharacteristic(UUID.fromString(RBBluetoothManager.BT_ITEM_CONTROLLER_MAC));
        if (characteristic != null) {
            succeeded = gatt.readCharacteristic(characteristic);
        }
        return succeeded;
    }

    /**
     * page is 0-based: 0 reads list 1 and 4 reads list 5. Any page outside 0 to 4 returns false
     * without reading.
     */
    public boolean readScanSsidList(int page) {

        boolean succeeded = false;
        if (page < 0 || page > 4) {
            return succeeded;
        }
        UUID[] uids = new UUID[]{
            UUID.fromString(RBBluetoothManager.SCAN_SSID_LIST1_UUID),
            UUID.fromString(RBBluetoothManager.SCAN_SSID_LIST2_UUID),
            UUID.fromString(RBBluetoothManager.SCAN_SSID_LIST3_UUID),
            UUID.fromString(RBBluetoothManager.SCAN_SSID_LIST4_UUID),
            UUID.fromString(RBBluetoothManager.SCAN_SSID_LIST5_UUID)
        };

        BluetoothGattCharacteristic characteristic = findCharacteristic(uids[page]);
        if (characteristic != null) {
            succeeded = gatt.readCharacteristic(characteristic);
        }
        return succeeded;
    }

    public boolean readScanPageCount() {
        boolean succeeded = false;
        BluetoothGattCharacteristic characteristic = findCharacteristic(UUID.fromString(RBBluetoothManager.BT_ITEM_SCAN_PAGE_COUNT));
        if (characteristic != null) {
            succeeded = gatt.readCharacteristic(characteristic);
        }
        return succeeded;
    }

    public void sendConfigCommandSix()  {
        writeConfigCommand(6);
    }

    public void sendConfigCommandFive()  {
        writeConfigCommand(5);
    }

    public boolean readControllerSerial() {
        boolean succeeded = false;
        BluetoothGattCharacteristic characteristic = findCharacteristic(UUID.fromString(RBBluetoothManager.BT_ITEM_CONTROLLER_SER_NUM));
        if (characteristic != null) {
            succeeded = gatt.readCharacteristic(characteristic);
        }
        return succeeded;
    }

    public boolean readStationCount() {
        boolean succeeded = false;
        BluetoothGattCharacteristic characteristic = findCharacteristic(UUID.fromString(RBBluetoothManager.BT_ITEM_STATION_COUNT));
        if (characteristic != null) {
            succeeded = gatt.readCharacteristic(characteristic);
        }
        return succeeded;
    }

    public boolean readFirmwareVersion() {

        Log.d( LOG_TAG, "requestStickFWForLNK2Newer()" );

        boolean succeeded = false;
        BluetoothGattCharacteristic characteristic = findCharacteristic(UUID.fromString(RBBluetoothManager.BT_ITEM_FIRMWARE_VERSION));
        if (characteristic != null) {
            succeeded = gatt.readCharacteristic(characteristic);
        }
        return succeeded;
    }

    /**
     * Each write method sets the text value and starts the write; the result arrives in
     * onCharacteristicWrite. Nothing happens if the characteristic is missing, and the boolean
     * from writeCharacteristic is dropped.
     */
    public void writeCountry(String value) {
        BluetoothGattCharacteristic characteristic = findCharacteristic( UUID.fromString(RBBluetoothManager.BT_ITEM_COUNTRY) );
        if(characteristic != null) {
            characteristic.setValue(value);
            gatt.writeCharacteristic(characteristic);
        }
    }

    public void writePassword(String value) {
        BluetoothGattCharacteristic characteristic = findCharacteristic( UUID.fromString( RBBluetoothManager.BT_ITEM_CONTROLLER_PASSWORD ) );
        if(characteristic != null) {
            characteristic.setValue(value);
            gatt.writeCharacteristic(characteristic);
        }
    }

    public void writeSsid(String value) {
        BluetoothGattCharacteristic characteristic = findCharacteristic( UUID.fromString( RBBluetoothManager.BT_ITEM_WIFI_SSID ) );
        if(characteristic != null) {
            characteristic.setValue(value);
            // Unlike the other writers, this one skips the write when no connection has been
            // opened.
            if (gatt != null ) {
                gatt.writeCharacteristic(characteristic);
            }
        }
    }

    public void writeWifiPassword(String value) {
        BluetoothGattCharacteristic characteristic = findCharacteristic( UUID.fromString( RBBluetoothManager.BT_ITEM_WIFI_PASSWORD ) );
        if(characteristic != null) {
            characteristic.setValue(value);
            gatt.writeCharacteristic( characteristic );
        }
    }

    public void writeZipCode(String value) {
        BluetoothGattCharacteristic characteristic = findCharacteristic( UUID.fromString( RBBluetoothManager.BT_ITEM_ZIP_CODE ) );
        if(characteristic != null) {
            characteristic.setValue(value);
            gatt.writeCharacteristic( characteristic );
        }
    }

    /**
     * Writes the number as decimal text, so 6 becomes "6".
     */
    public void writeConfigCommand(int value) {
        BluetoothGattCharacteristic characteristic =
            findCharacteristic(UUID.fromString(RBBluetoothManager.BT_ITEM_CONFIG_COMMAND));
        if (characteristic != null) {
            characteristic.setValue( String.valueOf(value) );
            gatt.writeCharacteristic(characteristic);
        }
    }

    public void writeScanCommand(int value) {
        BluetoothGattCharacteristic characteristic =
            findCharacteristic(UUID.fromString(RBBluetoothManager.BT_ITEM_SCAN_COMMAND));
        if (characteristic != null) {
            characteristic.setValue( String.valueOf(value) );
            gatt.writeCharacteristic(characteristic);
        }
    }

    /**
     * Starts discovery only if the manager is not already discovering.
     */
    public void startDiscovery(BroadcastReceiver broadcastReceiver) {
        if (!bluetoothManager.isDiscovering() ) {
            bluetoothManager.startDiscovery(broadcastReceiver);
        }

    }

    public void stopDiscovery(BroadcastReceiver broadcastReceiver) {
        bluetoothManager.stopDiscovery(broadcastReceiver);
    }

    /**
     * Clears the disconnected flag, records the device and its colon-free address, and opens a
     * direct connection (autoConnect false) whose events go to gattCallback. reconnect also calls
     * this.
     */
    public void connectToDevice(BluetoothDevice device) {

        Log.d( LOG_TAG, "BleProvisioningHelper::connectToDevice");
        disconnected = false;
        this.device = device;
        macAddress = device.getAddress();
        Log.d(LOG_TAG, "BleProvisioningHelper::connectToDevice::" + macAddress);
        if ( macAddress != null ) {
            macAddress = macAddress.replace(":", "");
            Log.d(LOG_TAG, "BleProvisioningHelper::connectToDevice::macAddress::" + macAddress);
        }
        gatt = device.connectGatt(ZaltaTroApplication.getContext(), false, gattCallback);
    }

    /**
     * Setting disconnected makes a later disconnect callback only update the view, with no
     * reconnect. Nothing happens if no connection was ever opened.
     */
    public void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            BleProvisioningHelper.this.macAddress = "";
            disconnected = true;
        }
    }

    /**
     * Returns the first match across services in discovery order, or null. services must already
     * be set by onServicesDiscovered.
     */
    BluetoothGattCharacteristic findCharacteristic(UUID uuid) {

        BluetoothGattCharacteristic characteristic = null;

        for (int i = 0; i < services.size(); ++i) {
            characteristic = services.get(i).getCharacteristic(uuid);
            if (characteristic != null) {
                break;
            }
        }
        return characteristic;
    }

}
