/*
 * STAND-IN for the Bluetooth LE side of a controller's Wi-Fi module (the stick of a
 * ControllerStandIn), inside the Robolectric host: a remote device of the (shadow) Bluetooth
 * adapter named "ZALTATRO" + the last 6 digits of the stick's MAC, found by the app's classic
 * discovery, that serves on its GATT link the provisioning characteristics the app's
 * provisioning.BleProvisioningHelper uses (UUIDs of rainbirdlib.ble.RBBluetoothManager):
 *  - config service: MAC ("AA:BB:..", text), model ("major.minor.revision", major = the model id),
 *    firmware (stick) version, serial, station count, country, zip, controller password, Wi-Fi
 *    SSID, Wi-Fi password (written), config command (written as ASCII digits: 1 join the Wi-Fi,
 *    5 restart on it, 6 stay a permanent access point), config state (ASCII digit, notifies:
 *    4 joined with internet, 7 error) and config error (text);
 *  - scan service: page count, current page, SSID list pages 1..5 (one JSON text
 *    {"list":[{"ssid":..,"rssi":..},..]} cut into pages of at most 512 bytes, the largest value
 *    of a characteristic), scan command (5 = scan again), scan state (notifies).
 * Values come from the stick's state (ControllerStandIn: MAC, model, serial, stations, visible
 * networks) and what is written goes into it (password, zip, country, Wi-Fi SSID / password once
 * joined). The module joins an SSID it can see when the password is the one in `networkKeys`
 * (a network missing there has no key); otherwise the config state becomes 7 with the error.
 * Callbacks come on the main looper, one at a time, as Android delivers them off the caller's
 * stack; none after the app closed the link.
 * Use (test thread = main looper): new WifiModulePeripheral(controller).attach(); advertise()
 * while the app discovers.
 */
package com.zaltatro.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class WifiModulePeripheral {
    public static final UUID CONFIG_SERVICE = UUID.fromString("4E74C02B-C167-4D45-AD2A-894204284E60");
    public static final UUID SCAN_SERVICE = UUID.fromString("8BE3CD0B-9A08-41F5-B361-29AC8B7E40E0");
    static final UUID SERIAL = UUID.fromString("6A6F7CC9-C3D2-415E-971E-562326763500");
    static final UUID COUNTRY = UUID.fromString("65793BDA-5BAA-44F6-BCF6-04EA4D4DF12A");
    static final UUID ZIP = UUID.fromString("6933ECDA-DE90-4648-8522-F90A3658C274");
    static final UUID SSID = UUID.fromString("9713497C-E2AD-46D1-8040-B875758117F6");
    static final UUID WIFI_PASSWORD = UUID.fromString("07125D7F-8987-4424-B94F-CD7CD40E4935");
    static final UUID CONFIG_COMMAND = UUID.fromString("7653D464-7353-48B9-9130-11C38FB37F26");
    static final UUID CONFIG_ERROR = UUID.fromString("FA6AFF81-BF2C-4359-835C-B1665F20D1F3");
    static final UUID CONFIG_STATE = UUID.fromString("5F457BE8-D7DE-43BE-BA66-93AEA7A5D436");
    static final UUID MAC = UUID.fromString("393B9900-2081-4C6F-B7D0-C6AA9F993843");
    static final UUID MODEL = UUID.fromString("AC9005F6-80BE-42A2-925E-A8C93049E8DA");
    static final UUID PASSWORD = UUID.fromString("01FB6CC6-9F3C-4D2F-A904-9CB42E96E2E3");
    static final UUID FIRMWARE = UUID.fromString("4D41385F-3629-7E51-B387-27116C3391A3");
    static final UUID[] PAGES = {UUID.fromString("F323D439-E7F9-4BD2-994F-E925632C25A6"),
            UUID.fromString("A92F8D37-2405-4FCF-89F9-BD828D70674E"), UUID.fromString("3749BA8D-1CBF-43C6-8D63-AACABC2585DD"),
            UUID.fromString("03A2D0BB-F4E6-401A-BBF1-36BB0884466D"), UUID.fromString("F460E884-FDF6-4520-9758-E48EF2457454")};
    static final UUID SCAN_COMMAND = UUID.fromString("9551F640-25F8-4C1D-A65E-F044C4F98AF9");
    static final UUID SCAN_STATE = UUID.fromString("9FD44C8D-A27C-4A45-A0E0-7E9B48305AE3");
    static final UUID STATION_COUNT = UUID.fromString("36D23645-6A1D-402F-A31C-66F62EFFA3A4");
    static final UUID PAGE_COUNT = UUID.fromString("DD9C4F2D-9D2C-4B8F-9A3F-1B9C2BCA7780");
    static final UUID CURRENT_PAGE = UUID.fromString("4440725E-C916-4AAF-BBBD-2039FDB3BBBE");
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final int PAGE_SIZE = 512;

    // ---- state ----
    /** the stick behind the module: identity, visible networks, settings written */
    public final ControllerStandIn stick;
    /** the keys of the networks around (SSID -> password) */
    public final Map<String, String> networkKeys = new HashMap<String, String>();
    public int rssi = -58;
    /** written by the app, not yet used to join */
    public String ssid = "", wifiPassword = "";
    /** 0 idle, 4 joined, 5 restarted on the network, 6 permanent AP, 7 error */
    public int configState = 0;
    public String configError = "";
    /** scan results: the JSON text of the last scan (visible networks), in pages */
    private String scan = "";
    public int scanState = 0, currentPage = 0;
    /** every config command written, in order */
    public final StringBuilder commands = new StringBuilder();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<UUID> notifying = new HashSet<UUID>();
    private BluetoothDevice device;

    public WifiModulePeripheral(ControllerStandIn stick) {
        this.stick = stick;
        scan();
    }

    public String name() {
        return "ZALTATRO" + stick.mac.substring(6);
    }

    /** makes the module a remote device of the phone's adapter (switched on) */
    public WifiModulePeripheral attach() {
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        ((ShadowBluetoothAdapter) Shadow.extract(adapter)).setEnabled(true);
        StringBuilder address = new StringBuilder();
        for (int i = 0; i < 12; i += 2) address.append(i == 0 ? "" : ":").append(stick.mac, i, i + 2);
        device = adapter.getRemoteDevice(address.toString());
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name());
        shadowDevice.setGattConnectionInterceptor(this::onNewGattConnection);
        return this;
    }

    /** answers a running discovery: the system's "device found" broadcast */
    public void advertise() {
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
        found.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        found.putExtra(BluetoothDevice.EXTRA_NAME, name());
        found.putExtra(BluetoothDevice.EXTRA_RSSI, (short) rssi);
        RuntimeEnvironment.getApplication().sendBroadcast(found);
    }

    /** scans the air: the stick's visible networks become the pages */
    private void scan() {
        StringBuilder json = new StringBuilder("{\"list\":[");
        for (int i = 0; i < stick.visibleNetworks.size(); i++) {
            String[] network = stick.visibleNetworks.get(i);
            json.append(i == 0 ? "" : ",").append("{\"ssid\":\"").append(network[0]).append("\",\"rssi\":").append(network[1]).append('}');
        }
        scan = json.append("]}").toString();
        currentPage = 0;
        scanState = 2;
    }

    private int pageCount() {
        return Math.min(PAGES.length, (scan.length() + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    /** the value of a readable characteristic, from the state */
    byte[] read(UUID uuid) {
        String value;
        if (MAC.equals(uuid)) value = device.getAddress();
        else if (MODEL.equals(uuid)) value = Integer.parseInt(stick.sip.modelId, 16) + "." + stick.sip.firmwareMajor + "." + stick.sip.firmwareMinor;
        else if (FIRMWARE.equals(uuid)) value = stick.stickVersion;
        else if (SERIAL.equals(uuid)) value = stick.sip.serial;
        else if (STATION_COUNT.equals(uuid)) value = String.valueOf(stick.sip.maxStations);
        else if (CONFIG_STATE.equals(uuid)) value = String.valueOf(configState);
        else if (CONFIG_ERROR.equals(uuid)) value = configError;
        else if (SCAN_STATE.equals(uuid)) value = String.valueOf(scanState);
        else if (PAGE_COUNT.equals(uuid)) value = String.valueOf(pageCount());
        else if (CURRENT_PAGE.equals(uuid)) value = String.valueOf(currentPage);
        else if (COUNTRY.equals(uuid)) value = stick.country;
        else if (ZIP.equals(uuid)) value = stick.zipCode;
        else {
            int page = Arrays.asList(PAGES).indexOf(uuid);
            if (page < 0) return new byte[0];
            currentPage = page;
            value = scan.substring(Math.min(scan.length(), page * PAGE_SIZE), Math.min(scan.length(), (page + 1) * PAGE_SIZE));
        }
        return value.getBytes(StandardCharsets.UTF_8);
    }

    /** a value the app wrote; returns the characteristic to notify, or null */
    UUID write(UUID uuid, byte[] bytes) {
        String value = new String(bytes, StandardCharsets.UTF_8);
        if (COUNTRY.equals(uuid)) stick.country = value;
        else if (ZIP.equals(uuid)) stick.zipCode = value;
        else if (PASSWORD.equals(uuid)) stick.password = value;
        else if (SSID.equals(uuid)) ssid = value;
        else if (WIFI_PASSWORD.equals(uuid)) wifiPassword = value;
        else if (SCAN_COMMAND.equals(uuid) && value.startsWith("5")) {
            scan();
            return SCAN_STATE;
        } else if (CONFIG_COMMAND.equals(uuid)) {
            commands.append(value);
            if (value.startsWith("1")) return join();
            if (value.startsWith("5")) configState = 5;
            if (value.startsWith("6")) configState = 6;
            stick.apMode = configState == 6;
        }
        return null;
    }

    /** joins the SSID written with the password written */
    private UUID join() {
        boolean visible = false;
        for (String[] network : stick.visibleNetworks) visible |= network[0].equals(ssid);
        if (!visible) {
            configState = 7;
            configError = "No SSID";
        } else if (!networkKeys.getOrDefault(ssid, "").equals(wifiPassword)) {
            configState = 7;
            configError = "Failed to Connect";
        } else {
            configState = 4;
            configError = "";
            stick.wifiSsid = ssid;
            stick.wifiPassword = wifiPassword;
        }
        return CONFIG_STATE;
    }

    // ---------------------------------------------------------------------------------------
    // GATT link

    private BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, boolean notifies) {
        int properties = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                | (notifies ? BluetoothGattCharacteristic.PROPERTY_NOTIFY : 0);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (notifies) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCC,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        characteristic.setValue(new byte[0]);   // the host reads only characteristics that hold a value
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    private void onNewGattConnection(final BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        notifying.clear();
        BluetoothGattService config = new BluetoothGattService(CONFIG_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : new UUID[]{SERIAL, COUNTRY, ZIP, SSID, WIFI_PASSWORD, CONFIG_COMMAND, CONFIG_ERROR, MAC, MODEL, PASSWORD, FIRMWARE, STATION_COUNT}) {
            characteristic(config, uuid, false);
        }
        final BluetoothGattCharacteristic configState = characteristic(config, CONFIG_STATE, true);
        BluetoothGattService scanService = new BluetoothGattService(SCAN_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : PAGES) characteristic(scanService, uuid, false);
        for (UUID uuid : new UUID[]{SCAN_COMMAND, PAGE_COUNT, CURRENT_PAGE}) characteristic(scanService, uuid, false);
        final BluetoothGattCharacteristic scanState = characteristic(scanService, SCAN_STATE, true);
        shadowGatt.addDiscoverableService(config);
        shadowGatt.addDiscoverableService(scanService);
        shadowGatt.allowCharacteristicNotification(configState);
        shadowGatt.allowCharacteristicNotification(scanState);

        final BluetoothGattCallback app = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            /** delivers later on the main looper, unless the app has closed the link by then */
            private void deliver(Runnable callback) {
                // Callbacks here always run on the main looper, whereas Android calls a
                // BluetoothGattCallback on a Bluetooth binder thread unless connectGatt was given
                // a Handler.
                main.post(() -> {
                    if (!shadowGatt.isClosed()) callback.run();
                });
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                deliver(() -> app.onConnectionStateChange(g, status, newState));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                deliver(() -> app.onServicesDiscovered(g, status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                // Only the enable value is acted on. Writing the disable value leaves the
                // characteristic in `notifying`, so its notifications go on until the next
                // connection clears the set. A Bluetooth LE server stops notifying once that
                // descriptor is written with the disable value.
                if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    notifying.add(descriptor.getCharacteristic().getUuid());
                }
                deliver(() -> app.onDescriptorWrite(g, descriptor, status));
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
                byte[] current = read(characteristic.getUuid());
                deliver(() -> {
                    characteristic.setValue(current);
                    app.onCharacteristicRead(g, characteristic, current, status);
                });
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                byte[] written = characteristic.getValue().clone();
                UUID changed = write(characteristic.getUuid(), written);
                deliver(() -> app.onCharacteristicWrite(g, characteristic, status));
                BluetoothGattCharacteristic notified = changed == null ? null
                        : changed.equals(CONFIG_STATE) ? configState : scanState;
                if (notified != null && notifying.contains(changed)) {
                    byte[] now = read(changed);
                    deliver(() -> {
                        notified.setValue(now);
                        app.onCharacteristicChanged(g, notified, now);
                    });
                }
            }
        });
        // the module accepts the link
        deliver(() -> app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    private void deliver(Runnable callback) {
        main.post(callback);
    }
}
