package com.zaltatro.rainbirdlib.Solem.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;

/**
 * Watches for one known address and reports which mode that controller is advertising in.
 */
public class MasterAction_DFUScan extends BaseAction_Scan {

	private final String mAddrToCheck;

	public MasterAction_DFUScan(Context context, Handler handler, int basicType, String addToCheck, int originatorCode)
	{
		super(context, handler, originatorCode);
		mAddrToCheck = addToCheck;
		// The name expected when the device is in DFU mode, built from its product type.
		mDFUName = dfuName(basicType);
	}

	@Override
	protected void handleScanResult(ScanResult sr) {
		String name=sr.getDevice().getName();
		BluetoothDevice fd = sr.getDevice();

		// A device with no name cannot be classified, so it is skipped and the scan keeps running.
		if (name==null) return;
		String curName= name.trim();


		// Other devices are ignored; only the given address ends the scan.
		if (!sr.getDevice().getAddress().equals(mAddrToCheck))
			return;


		// the wanted device has been seen, so we stop scanning

		stopBLEScan();

		if (mDFUName.equals(curName)) // success: an advertise has been received from the right DFU controller
		{
			BLEUtils.notifyDfuDevice(mOrgHandler, CtesWFBL.ACTION_BLE_DFUSCAN, CtesWFBL.IRLT_SUCCES_IN_DFU, 0, fd);
			return;
		}
		// check for "I" suffix
		String lastChar = curName.isEmpty() ? "" : curName.substring(curName.length()-1);
		if (lastChar.equals("I"))
		{
			// old I mode
			BLEUtils.notifyDfuDevice(mOrgHandler, CtesWFBL.ACTION_BLE_DFUSCAN, CtesWFBL.IRLT_SUCCES_IN_I, 0, fd);
			return;
		}
		if (lastChar.equals("N"))
		{
			// old N mode
			BLEUtils.notifyDfuDevice(mOrgHandler, CtesWFBL.ACTION_BLE_DFUSCAN, CtesWFBL.IRLT_SUCCES_IN_N, 0, fd);
			return;
		}
		// an error occured
		BLEUtils.notifyDfuDevice(mOrgHandler, CtesWFBL.ACTION_BLE_DFUSCAN, CtesWFBL.IECHEC_PBPRODUIT, 0, fd);
	}

	@Override
	protected void handleAdvertisement(BluetoothDevice mCurrentDevice2, int rssi, byte[] scanRecord){

		// Here scanning stops before the name is read, so a missing name ends the scan without any
		// notification.
		if (!mCurrentDevice2.getAddress().equals(mAddrToCheck))
			return;

		// the wanted device has been seen, so we stop scanning

		stopBLEScan();

		String curName=BLEUtils.getWholeName(scanRecord);
		if (curName == null)
			return;
		curName = curName.trim();

		if (mDFUName.equals(curName)) // success: an advertise has been received from the right DFU controller
		{
			BLEUtils.notifyDfuDevice(mOrgHandler, CtesWFBL.ACTION_BLE_DFUSCAN, CtesWFBL.IRLT_SUCCES_IN_DFU, 0, mCurrentDevice2);
			return;
		}
		// check for "I" suffix
		String lastChar = curName.isEmpty() ? "" : curName.substring(curName.length()-1);
		if (lastChar.equals("I"))
		{
			// old I mode
			BLEUtils.notifyDfuDevice(mOrgHandler, CtesWFBL.ACTION_BLE_DFUSCAN, CtesWFBL.IRLT_SUCCES_IN_I, 0, mCurrentDevice2);
			return;
		}
		if (lastChar.equals("N"))
		{
			// old N mode
			BLEUtils.notifyDfuDevice(mOrgHandler, CtesWFBL.ACTION_BLE_DFUSCAN, CtesWFBL.IRLT_SUCCES_IN_N, 0, mCurrentDevice2);
			return;
		}
		// an error occured
		BLEUtils.notifyDfuDevice(mOrgHandler, CtesWFBL.ACTION_BLE_DFUSCAN, CtesWFBL.IECHEC_PBPRODUIT, 0, mCurrentDevice2);
	}


	@Override
	protected void timeoutNotification() {
		// No device was seen in time; the device argument is null.
		BLEUtils.notifyDfuDevice(mOrgHandler, CtesWFBL.ACTION_BLE_DFUSCAN, CtesWFBL.IECHEC_HRSTPS, 0, null);
	}



}
