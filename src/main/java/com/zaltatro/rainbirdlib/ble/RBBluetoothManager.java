/*
 * Extends the base manager with public string constants and adds no behaviour of its own: each
 * override only calls the same method on the base class, so adapter access, the enable request and
 * discovery all run there. The constants come in two kinds. Most are values in the 8-4-4-4-12
 * hexadecimal UUID layout, grouped under two service constants. The other three are plain English
 * error messages.
 */
package com.zaltatro.rainbirdlib.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;

public class RBBluetoothManager extends RBBluettoothManagerBase {

    /**
     * These are plain Strings in UUID text form, not java.util.UUID objects, so a caller needs
     * UUID.fromString, which accepts this upper-case layout, before handing one to the Android
     * Bluetooth API.
     */
    public static String LNK2_CONFIG_SERVICE_UUID     = "4E74C02B-C167-4D45-AD2A-894204284E60";

    public static String BT_ITEM_CONTROLLER_SER_NUM   = "6A6F7CC9-C3D2-415E-971E-562326763500";
    public static String BT_ITEM_COUNTRY              = "65793BDA-5BAA-44F6-BCF6-04EA4D4DF12A";
    public static String BT_ITEM_ZIP_CODE             = "6933ECDA-DE90-4648-8522-F90A3658C274";
    public static String BT_ITEM_WIFI_SSID            = "9713497C-E2AD-46D1-8040-B875758117F6";
    public static String BT_ITEM_WIFI_PASSWORD        = "07125D7F-8987-4424-B94F-CD7CD40E4935";

    public static String BT_ITEM_CONFIG_COMMAND       = "7653D464-7353-48B9-9130-11C38FB37F26";
    public static String BT_ITEM_CONFIG_ERROR         = "FA6AFF81-BF2C-4359-835C-B1665F20D1F3";
    public static String BT_ITEM_CONFIG_STATE         = "5F457BE8-D7DE-43BE-BA66-93AEA7A5D436";

    public static String BT_ITEM_CONTROLLER_MAC       = "393B9900-2081-4C6F-B7D0-C6AA9F993843";
    public static String BT_ITEM_CONTROLLER_MOD_NUM   = "AC9005F6-80BE-42A2-925E-A8C93049E8DA";

    // Controller password.
    public static String BT_ITEM_CONTROLLER_PASSWORD  = "01FB6CC6-9F3C-4D2F-A904-9CB42E96E2E3";

    public static String BT_ITEM_FIRMWARE_VERSION     = "4D41385F-3629-7E51-B387-27116C3391A3";

    /**
     * Second service constant; the five list constants below it differ only by their trailing
     * number and are independent literal values, not derived from one another.
     */
    public static String LNK2_SCAN_SERVICE_UUID       = "8BE3CD0B-9A08-41F5-B361-29AC8B7E40E0";

    public static String SCAN_SSID_LIST1_UUID         = "F323D439-E7F9-4BD2-994F-E925632C25A6";
    public static String SCAN_SSID_LIST2_UUID         = "A92F8D37-2405-4FCF-89F9-BD828D70674E";
    public static String SCAN_SSID_LIST3_UUID         = "3749BA8D-1CBF-43C6-8D63-AACABC2585DD";
    public static String SCAN_SSID_LIST4_UUID         = "03A2D0BB-F4E6-401A-BBF1-36BB0884466D";
    public static String SCAN_SSID_LIST5_UUID         = "F460E884-FDF6-4520-9758-E48EF2457454";

    public static String BT_ITEM_SCAN_COMMAND         = "9551F640-25F8-4C1D-A65E-F044C4F98AF9";
    // Error reported while scanning.
    public static String BT_ITEM_SCAN_ERROR           = "10F1DE1F-A4E9-4465-940C-1C0353C37446";
    // State associated with scanning the networks.
    public static String BT_ITEM_SCAN_STATE           = "9FD44C8D-A27C-4A45-A0E0-7E9B48305AE3";
    // Number of stations.
    public static String BT_ITEM_STATION_COUNT        = "36D23645-6A1D-402F-A31C-66F62EFFA3A4";
    // The total number of list pages that exist.
    public static String BT_ITEM_SCAN_PAGE_COUNT      = "DD9C4F2D-9D2C-4B8F-9A3F-1B9C2BCA7780";
    // The page we are currently receiving.
    public static String BT_ITEM_SCAN_CURRENT_PAGE    = "4440725E-C916-4AAF-BBBD-2039FDB3BBBE";


    // SSID determined to be invalid before configuration.
    public static String BT_CONFIG_ERROR_INVALID_SSID = "No SSID";
    // Controller was unable to connect to the SSID used for configuration.
    public static String BT_CONFIG_ERROR_CONNECTION_FAILED = "Failed to Connect";

    // No WifiNetworks were found
    public static String BT_CONFIG_NO_WIFI_NETWORK_LIST = "No wifi networks returned";

    /**
     * The base constructor reads the default adapter once; Android returns null for it on hardware
     * without Bluetooth.
     */
    public RBBluetoothManager(Context ctx) {
        super(ctx);
    }

    @Override
    public void bluetoothOff() {
        super.bluetoothOff();
    }

    @Override
    public void bluetoothOn(Activity activity) {
        super.bluetoothOn(activity);
    }

    @Override
    public BluetoothAdapter getAdapter() {
        return super.getAdapter();
    }

    @Override
    public boolean isDiscovering() {
        return super.isDiscovering();
    }

    /**
     * Passes the receiver through unchanged; stopDiscovery must later get the same instance for
     * the base class to unregister it.
     */
    @Override
    public void startDiscovery(BroadcastReceiver receiver) {
        super.startDiscovery(receiver);
    }

    @Override
    public void stopDiscovery(BroadcastReceiver receiver) {
    super.stopDiscovery(receiver);
    }

}
