/*
 * Lists the Bluetooth state and discovery events that startDiscovery chooses between before
 * calling sendEvent.
 */
package com.zaltatro.rainbirdlib.ble;

public interface RBBluetoothEvents {

    public enum BleEvent { BluetoothOff,
                           BluetoothOn,
                           DiscoveryStarted,
                           DiscoveryStopped,
                           ControllerDiscovered}

}
