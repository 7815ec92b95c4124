/*
 * Holds the default Bluetooth adapter, read once at construction, and the context used to register
 * and unregister the caller's discovery receiver. startDiscovery registers that receiver for
 * device-found and discovery-finished broadcasts and then starts a scan. stopDiscovery cancels any
 * running scan and unregisters the same receiver, so the two calls pair up around one receiver
 * object.
 */
package com.zaltatro.rainbirdlib.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Set;

public class RBBluettoothManagerBase {

    private final Context mContext;
    private final BluetoothAdapter mBTAdapter;
    private Set<BluetoothDevice> mPairedDevices;

    /**
     * Request code handed to startActivityForResult; the calling activity's onActivityResult sees
     * 2001 for the enable prompt.
     */
    private static final int REQUEST_ENABLE_BT = 2001;


    public RBBluettoothManagerBase(Context ctx) {
        mContext = ctx;
        mBTAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public void bluetoothOff() {
        mBTAdapter.disable();
    }

    public void bluetoothOn(Activity activity) {
        // Only a disabled adapter triggers the system enable prompt; when Bluetooth is already on
        // nothing happens.
        if (!mBTAdapter.isEnabled()) {
            //triggering intent and displaying notification
            Intent requestBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(requestBtIntent, REQUEST_ENABLE_BT);
        }
    }

    public boolean isDiscovering() {
        // getDefaultAdapter gives null on hardware without Bluetooth, and that case is reported
        // here as not discovering.
        if (mBTAdapter==null) {
            return false;
        }
        return mBTAdapter.isDiscovering();
    }

    public BluetoothAdapter getAdapter() {
        return mBTAdapter;
    }

    public void startDiscovery(BroadcastReceiver receiver) {

        RBBluetoothEvents.BleEvent event;
        if (mBTAdapter.isEnabled()) {
            if (mBTAdapter.isDiscovering()) {
                mBTAdapter.cancelDiscovery();
            }
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            // The receiver is registered before the scan starts so that no early device-found
            // broadcast is missed.
            mContext.registerReceiver(receiver, filter);
            mBTAdapter.startDiscovery();
            event = RBBluetoothEvents.BleEvent.DiscoveryStarted;
        } else {
            event = RBBluetoothEvents.BleEvent.BluetoothOff;
        }
        sendEvent(event);
    }

    public void stopDiscovery(BroadcastReceiver receiver) {
        // A running discovery is cancelled; the receiver is unregistered either way, also after
        // the scan has finished by itself.
        if (mBTAdapter.isEnabled()) {
            try {
                if (mBTAdapter.isDiscovering()) {
                    mBTAdapter.cancelDiscovery();
                }
                mContext.unregisterReceiver(receiver);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }
    }

    private void sendEvent(RBBluetoothEvents.BleEvent e) {
        // Event dispatch is not implemented.
    }

}
