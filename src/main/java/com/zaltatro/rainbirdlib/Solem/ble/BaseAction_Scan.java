package com.zaltatro.rainbirdlib.Solem.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zaltatro.rainbirdlib.controllerType.ControllerType;

import java.util.ArrayList;

///////////////////////////////////////////////////////////////////////////////////////////////
/// BaseAction_Scan
/// Fichier: BaseAction_Scan.java
// Base class. Contains the main methods to scan the BLE devices seen.
//
// Derived classes can add...
//                          * specific filtering
//                          * post-analysis & previous filtering to check if device is supported
//
///////////////////////////////////////////////////////////////////////////////////////////////
public class BaseAction_Scan {
    ///////////////////////////////////////////////////////////////////////////////////////////////
    /// context attributes
    ///
    /// System attributes
    protected Context                   mContext;
    protected BluetoothManager          mBluetoothManager;
    protected BluetoothAdapter          mBluetoothAdapter;

    ///To notify the nearby bletooth devices
    protected Handler                   mOrgHandler;
    ///Duration and expire runnable, to limit the scanning time
    protected int                       mScanDuration;
    protected Runnable                  mTimeoutRunnable;
    /**
     * This flag gates both callbacks, so results that arrive after a stop are ignored.
     */
    protected Boolean                   mbScanning = false;

    protected String                    mDFUName;   //name used in DFU mode

    public BaseAction_Scan(final Context context, final Handler OrgHandler, final int ScanDuration)
    {
        mContext    = context;
        mOrgHandler = OrgHandler;
        mScanDuration = ScanDuration;
        mBluetoothAdapter = null;
        mBluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBluetoothManager != null) {mBluetoothAdapter = mBluetoothManager.getAdapter();}

        //ble reset timeout
        mTimeoutRunnable = new Runnable()
        {
            @Override
            public void run ()
            {
                // The scan is stopped before subclasses are told the time has run out.
                stopBLEScan();
                timeoutNotification();
            }
        };

        mMyScanCallback = new ScanCallback()
        {
            @Override
            public void onScanFailed(int errorCode)
            {
                super.onScanFailed(errorCode);
                mbScanning = false;
                // Cancels any pending timeout and posts one to run now, so a failed scan ends
                // through the same path as a timeout.
                mOrgHandler.removeCallbacks(mTimeoutRunnable);
                mOrgHandler.post(mTimeoutRunnable);
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result)
            {
                super.onScanResult(callbackType, result);
                if (!mbScanning)
                {
                    return;
                }
                handleScanResult(result);
            }
        };
    }//BaseAction_Scan()

    ///////////////////////////////////////////////////////////////////////////////////////////////
    ///// setupResult()
    //
    // Initialise of the structure to support the scan results
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////
    protected void setupResult()
    {
        return;
    }//setupResult()


    ///////////////////////////////////////////////////////////////////////////////////////////////
    ///// newNearbyBluetoothController()
    //
    // Save and notifies a nearby BLE controller to the upper Layers
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public void newNearbyBluetoothController (final BLEDiscoveredDevices NearbyDevice)
    {
        try
        {
            Boolean bIsNew       = false;//by default
            Message cMsg        = null;
            Bundle cBdl_correct = null;
            Bundle cBundle      = BleManager.getInstance().getNearbyDevices().get( NearbyDevice.mAddress);
            // A device counts as new when it has not been seen before, or when its DFU or install
            // state changed since the stored entry.
            if ((cBundle == null)
                || (NearbyDevice.mbIsInDFU != cBundle.getBoolean("fr.solem.wfblbases.cteswfbl.indfu"))
                || (NearbyDevice.mbIsInInstall != cBundle.getBoolean("fr.solem.wfblbases.cteswfbl.ininstall")))
            {
                bIsNew = true;
            }
            //Recreate the bundle
            cBdl_correct = new Bundle(5);
            cBdl_correct.putString("fr.solem.wfblbases.cteswfbl.madresse", NearbyDevice.mAddress);
            cBdl_correct.putInt("fr.solem.wfblbases.cteswfbl.type", NearbyDevice.mType);
            cBdl_correct.putBoolean("fr.solem.wfblbases.cteswfbl.indfu", NearbyDevice.mbIsInDFU);
            cBdl_correct.putBoolean("fr.solem.wfblbases.cteswfbl.ininstall", NearbyDevice.mbIsInInstall);
            cBdl_correct.putString("fr.solem.wfblbases.cteswfbl.name", NearbyDevice.mName);
            cBdl_correct.putInt("fr.solem.wfblbases.cteswfbl.rssi", NearbyDevice.mRssi);
            cBdl_correct.putParcelable("fr.solem.wfblbases.cteswfbl.bledevice", NearbyDevice.mBLEDevice);
            // The seenAt timestamp is refreshed on every report, including repeats.
            cBdl_correct.putLong("fr.solem.wfblbases.cteswfbl.seenAt", System.currentTimeMillis());//time in ms()
            //Replacement of the Nearby devices
            BleManager.getInstance().getNearbyDevices().put(NearbyDevice.mAddress, cBdl_correct);

            // New or changed device is sent as NOTIFIE_NEW_DEVICE, an already known one as
            // NOTIFIE_OLD_DEVICE
            if (bIsNew) {
                cMsg = Message.obtain(mOrgHandler);
                cMsg.what = CtesWFBL.NOTIFIE_NEW_DEVICE;
            } else {
                cMsg = Message.obtain(mOrgHandler);
                cMsg.what = CtesWFBL.NOTIFIE_OLD_DEVICE;
            }
            cMsg.setData(cBdl_correct);
            cMsg.sendToTarget();
        }
        catch (Exception ex)
        {
            // ignored
        }
    }//newNearbyBluetoothController()


    ///////////////////////////////////////////////////////////////////////////////////////////////
    //// handleAdvertisement()
    //
    // Gets the advertising
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////
    protected void handleAdvertisement (final BluetoothDevice device, final int rssi, final byte[] scanRecord)
    {
        return;
    }//handleAdvertisement()

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //// handleScanResult()
    //
    // Device scan callback.
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////
    protected void handleScanResult(final ScanResult result)
    {
        return;
    }//handleScanResult()


    ////////////////////////////////////////////////////////////////////
    //// startBLEScanDevices()
    //
    // Start the scan of BLE devices
    //
    ////////////////////////////////////////////////////////////////////
    public boolean startBLEScanDevices()
    {
        boolean bSuccess = false;

        if (BLEUtils.isBluetoothLEStarted(mContext))
        {
            if (null != mBluetoothAdapter)
            {
                setupResult();//Results
                // The timeout is armed before the scan starts, so the scan always ends after
                // mScanDuration ms, even if no result ever arrives.
                mOrgHandler.postDelayed(mTimeoutRunnable, mScanDuration);

                //No filter: we want to get everything. The upper layer will sort out
                final ArrayList<ScanFilter> filterDevices = new ArrayList<>();

                final ScanSettings.Builder builderBLE = new ScanSettings.Builder();
                //We want to get the fastest advertising
                builderBLE.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                final ScanSettings scanSettingsBLE = builderBLE.build();

                //Starting the scan
                final BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
                scanner.startScan(filterDevices, scanSettingsBLE, mMyScanCallback);

                mbScanning = true;
                bSuccess = true;
            }

        }
        return bSuccess;
    }//startBLEScanDevices()

    ////////////////////////////////////////////////////////////////////
    //// stopBLEScanDevices()
    //
    // Stop the scan of BLE devices
    //
    ////////////////////////////////////////////////////////////////////
    public void stopBLEScanDevices()
    {
        stopBLEScan();
    }//stopBLEScanDevices

    ////////////////////////////////////////////////////////////////////
    //// stopBLEScan()
    //
    // Termine the scan of BLE devices
    //
    ////////////////////////////////////////////////////////////////////
    protected void stopBLEScan()
    {
        // The timeout is removed first, so a manual stop does not also fire timeoutNotification.
        mOrgHandler.removeCallbacks(mTimeoutRunnable);
        if (mbScanning)
        {
            final BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            if (null != scanner)
            {
                // Flushes results buffered by the controller, while mbScanning is still true, so
                // they are delivered before the scan stops.
                scanner.flushPendingScanResults(mMyScanCallback);
                scanner.stopScan(mMyScanCallback);
            }
            mbScanning = false;
        }

    }//stopBLEScan

    ////////////////////////////////////////////////////////////////////
    //// timeoutNotification()
    //
    // Called when the scan time has expired
    //
    ////////////////////////////////////////////////////////////////////
    protected void timeoutNotification()
    {
        return;
    }//timeoutNotification


    ////////////////////////////////////////////////////////////////////
    // Scan / advertising callback
    ////////////////////////////////////////////////////////////////////
    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback()
        {
            @Override
            public void onLeScan(BluetoothDevice Device, int RSSI, byte[] scanRecord)
            {
                if (!mbScanning)
                {//If it isn't scan anymore
                    return;
                }
                handleAdvertisement(Device, RSSI, scanRecord);
            }//onLeScan()
        };//mLeScanCallback

    ////////////////////////////////////////////////////////////////////
    // Scan callback (BluetoothLeScanner)
    ////////////////////////////////////////////////////////////////////
    private ScanCallback mMyScanCallback;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //// typeFromDFUName()
    //
    // Extract the Type from a DFU name
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////
    protected int typeFromDFUName (final String MyDFUName)
    {
        int wType;
        if (MyDFUName.equals("DFU-TBOSBT"))
        {
            wType = Integer.parseInt(ControllerType.TBOS_BT.getModelId());
        }
        else if (MyDFUName.equals("DFU-TBOSBT2"))
        {
            wType = Integer.parseInt(ControllerType.TBOS_BT_LT.getModelId());
        }
        else
        {
            // Zero means the DFU name is not supported. Callers should treat a zero type as
            // unknown.
            wType = 0; //not a supported type in DFU mode
        }
        return wType;
    }//typeFromDFUName()

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //// dfuName()
    //
    // Name of a device in DFU mode for the given type
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////
    protected String dfuName (final int wType)
    {
        return "DFU-TBOSBT";
    }

}//class BaseAction_Scan
