package com.zaltatro.rainbirdlib.Solem.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.zaltatro.rainbirdlib.controllerType.ControllerType;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

/**
 * General scan that reports every nearby controller of the wanted type, or of any known type.
 */
public class MasterAction_MainScan extends BaseAction_Scan {

	private final ArrayList<String> mCheckList = new ArrayList<String>();
	private ArrayList <UUID> mWantedUUIDs;

	public MasterAction_MainScan(Context context, Handler handler, int type, int originatorCode)
	{
		super(context, handler, originatorCode);
		mCheckList.clear();
		// Type 0 accepts any recognised product, so no UUID filter is set and any name containing
		// DFU- counts.
		if (type == 0) // only with an empty base
		{
			mWantedUUIDs = null;
			mDFUName = "DFU-";
		}
		else
		{
			donneUUIDsToScan(type);
			mDFUName = dfuName(type);
		}
	}

	/**
	 * Remplit la liste des UUIDs de service à scanner pour le type de base.
	 * @param type
	 */
	private void donneUUIDsToScan(int type){

		BleUUID mUUIDs=new BleUUID();

		mWantedUUIDs = new ArrayList<UUID>();

		if (type == Integer.parseInt(ControllerType.TBOS_BT.getModelId()))
		{ // tbos en bluetooth
			mWantedUUIDs.add(mUUIDs.getUUID_TBOS_BT());
			mWantedUUIDs.add(mUUIDs.getUUID_TBOS_BT_LT());
		}

        //TODO add other types

	}



	/**
	 * A partir d'un UUID de service et d'un nom bluetooth, donne le type de produit (0 si inconnu).
	 * @param advUUID
	 * @param bleName
	 * @return
	 */
	private int productTypeFromAdvertise(UUID advUUID, String bleName){

		BleUUID mUUIDs=new BleUUID();
		ControllerType type;

		// Throws if advUUID is null, so callers must pass an extracted UUID.
		if (advUUID.equals(mUUIDs.getUUID_TBOS_BT()))
			type = ControllerType.TBOS_BT;
		else if (advUUID.equals(mUUIDs.getUUID_TBOS_BT_LT()))
			type = ControllerType.TBOS_BT_LT;
			// cas où DFU est lancé quand ce n'est pas BLUETOOTH:
			// cas où une entrée DFU est visible au même moment que UUID-SOLEM_DFU ou UUID-SECURED_DFU
		else if (advUUID.equals(BleUUID.UUID_SOLEM_DFU) || advUUID.equals(BleUUID.UUID_SECURED_DFU))
			return(typeFromDFUName(bleName));
		else return(0);

		return (Integer.parseInt(type.getModelId()));

	}


	@Override
	protected void handleAdvertisement(BluetoothDevice mBLEDevice, int mRssi, byte[] scanRecord) {
		String mBLENameLOL=BLEUtils.getWholeName(scanRecord);
		UUID mUUID=BLEUtils.extractUuid(scanRecord);
		
		// A nameless advert is dropped before classification.
		if (mBLENameLOL==null) return;
		
		// check Name
		int mType = productTypeFromAdvertise(mUUID, mBLENameLOL);
		if (mType == 0)
			return;

	    String mName = mBLENameLOL.trim();
  
	    if (mWantedUUIDs == null) // only with an empty base => no test made
	    {
	    	// with this case, we don't need to differenciate dfu name
			BLEDiscoveredDevices result = new BLEDiscoveredDevices();
			result.mAddress = mBLEDevice.getAddress();
			result.mRssi = mRssi;
			result.mBLEDevice = mBLEDevice;
			// A device in DFU keeps its full name; otherwise the last character is a mode suffix
			// and is removed.
			if (mName.contains("DFU-") && (mUUID.equals(BleUUID.UUID_SOLEM_DFU) || mUUID.equals(BleUUID.UUID_SECURED_DFU)))
			{
				result.mbIsInDFU = true;
				result.mbIsInInstall = false;
				result.mName = mName;
			}
			else {
				result.mbIsInDFU = false;
				// Example: "GardenI" gives name "Garden" with install flag true, while "GardenN"
				// gives "Garden" with the flag false.
				if (mName.length()>=1) {
					result.mName = mName.substring(0, mName.length() - 1);
					result.mbIsInInstall = (mName.substring(mName.length() - 1).equalsIgnoreCase("I"));
				} else {
					result.mName = mName;
				}
			}
			result.mType = mType;
			newNearbyBluetoothController(result);
	    	return;
	    }
		BLEDiscoveredDevices rAdd;
	    // In filtered mode a DFU advert must match the expected DFU name exactly, not just contain
	    // DFU-.
	    if (mDFUName.equals(mName) && (mUUID.equals(BleUUID.UUID_SOLEM_DFU) || mUUID.equals(BleUUID.UUID_SECURED_DFU))) { // DFU specific

		rAdd = new BLEDiscoveredDevices();
	
		rAdd.mAddress =  mBLEDevice.getAddress();
    	rAdd.mbIsInDFU=true;
    	rAdd.mName=mName;
    	rAdd.mbIsInInstall=false; 
	    }
	    else { // compare with waited UUIDS
	    	// Non-DFU adverts pass only if their service UUID is in the wanted list.
	    	if (!mWantedUUIDs.contains(mUUID))
	    		return;
	    	rAdd = new BLEDiscoveredDevices();
	    	
			// record address
			rAdd.mAddress =  mBLEDevice.getAddress();
			
	    	rAdd.mbIsInDFU=false;
	    	// Here the install flag is left unset for an empty name, unlike in the branch above.
	    	if (mName.length()<1) rAdd.mName=mName;
	    	else {
				rAdd.mName = mName.substring(0, mName.length() - 1);
				rAdd.mbIsInInstall = (mName.substring(mName.length() - 1).equalsIgnoreCase("I"));
			}
	    }
		// add remaining informations
		rAdd.mRssi=mRssi;
		rAdd.mBLEDevice=mBLEDevice;
		rAdd.mType=mType;

		newNearbyBluetoothController(rAdd);
	}
	
	/**
	 * Same classification as handleAdvertisement, reading name, UUID and RSSI from the scan
	 * result.
	 */
	@Override
	protected void handleScanResult(ScanResult sr) {
		// Assumes the scan result carries a scan record; a null record would throw here.
		byte[] bytes = sr.getScanRecord().getBytes();
		BluetoothDevice mBLEDevice = sr.getDevice();
		int mRssi = sr.getRssi();
		String mBLENameLOL = BLEUtils.getWholeName(bytes);
		UUID mUUID = BLEUtils.extractUuid(bytes);

		if (mBLENameLOL == null) return;

		// check Name
		int mType = productTypeFromAdvertise(mUUID, mBLENameLOL);
		if (mType == 0)
			return;

		String mName = mBLENameLOL.trim();

		if (mWantedUUIDs == null) // only with an empty base => no test made
		{
			// with this case, we don't need to differenciate dfu name
			BLEDiscoveredDevices result = new BLEDiscoveredDevices();
			result.mAddress = mBLEDevice.getAddress();
			result.mRssi = mRssi;
			result.mBLEDevice = mBLEDevice;
			if (mName.contains("DFU-") && (mUUID.equals(BleUUID.UUID_SOLEM_DFU) || mUUID.equals(BleUUID.UUID_SECURED_DFU))) { // TODO gestion bootloader propre...
				result.mbIsInDFU = true;
				result.mbIsInInstall = false;
				result.mName = mName;
			} else {
				result.mbIsInDFU = false;
				if (mName.length() >= 1) {
					result.mName = mName.substring(0, mName.length() - 1);
					result.mbIsInInstall = (mName.substring(mName.length() - 1).equalsIgnoreCase("I"));
				} else {
					result.mName = mName;
				}
			}
			result.mType = mType;

			newNearbyBluetoothController(result);
			return;
		}
		BLEDiscoveredDevices rAdd;
		if (mDFUName.equals(mName) && (mUUID.equals(BleUUID.UUID_SOLEM_DFU) || mUUID.equals(BleUUID.UUID_SECURED_DFU))) { // DFU specific

			rAdd = new BLEDiscoveredDevices();

			rAdd.mAddress = mBLEDevice.getAddress();
			rAdd.mbIsInDFU = true;
			rAdd.mName = mName;
			rAdd.mbIsInInstall = false;
		} else { // compare with waited UUIDS
			if (!mWantedUUIDs.contains(mUUID))
				return;
			rAdd = new BLEDiscoveredDevices();

			// record address
			rAdd.mAddress = mBLEDevice.getAddress();

			rAdd.mbIsInDFU = false;
			if (mName.length() < 1) rAdd.mName = mName;
			else {
				rAdd.mName = mName.substring(0, mName.length() - 1);
				rAdd.mbIsInInstall = (mName.substring(mName.length() - 1).equalsIgnoreCase("I"));
			}
		}
		// add remaining informations
		rAdd.mRssi = mRssi;
		rAdd.mBLEDevice = mBLEDevice;
		rAdd.mType = mType;

		newNearbyBluetoothController(rAdd);
	}

	@Override
	protected void setupResult() {
		// Resets the per-scan check list before results are gathered.
		mCheckList.clear();
	}

	@Override
	protected void timeoutNotification() {
		// Devices not seen for over 10 seconds, e.g. seen at 1000 ms and checked at 12000 ms,
		// count as gone.
		long currentTime=  System.currentTimeMillis();
		ArrayList <String> toRemove  = new ArrayList<String>();
		// obtain list of nearby device
		for (Map.Entry<String, Bundle> nearbyRecord : BleManager.getInstance().getNearbyDevices().entrySet()) {
			// check for timeout
			String address = nearbyRecord.getKey();
			Bundle device = nearbyRecord.getValue();
			long seenAt = device.getLong(CtesWFBL.INBUNDLE_BLESEENAT);
			// abs also treats a seenAt in the future, or a missing value read as 0, as stale.
			if (Math.abs(currentTime - seenAt) > 10*1000L ) {// more than 10 seconds. --> dead
				toRemove.add(address);
			}
		}
		for (String address : toRemove) {
			BleManager.getInstance().getNearbyDevices().remove(address);
		}
		// notify distant listener
		BLEUtils.notifyDfuDevice(mOrgHandler, CtesWFBL.ACTION_BLE_SCANNER, CtesWFBL.IRLT_SUCCES, 0, null);


	}

}
