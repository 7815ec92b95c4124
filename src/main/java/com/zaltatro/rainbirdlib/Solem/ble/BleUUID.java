/*
 * Holds the service and characteristic UUIDs for two product variants, plus two public DFU service
 * UUIDs. Code outside this class reaches the product UUIDs only through an instance's getters. The
 * main scan builds a fresh instance and compares an advertised service UUID with these getters to
 * pick a product type. It also uses them to build the list of UUIDs a scan keeps.
 */
package com.zaltatro.rainbirdlib.Solem.ble;

import java.util.UUID;

public class BleUUID {

	// DFU service UUIDs
	public static final UUID UUID_SOLEM_DFU = UUID.fromString("00001530-1212-EFDE-1523-785FEABCD123");
    public static final UUID UUID_SECURED_DFU = UUID.fromString("0000FE59-0000-1000-8000-00805F9B34FB");

	// Product UUIDs
	private static final UUID UUID_ZALTATRO_TBOS_BT			 = UUID.fromString("F4780001-F54B-4C45-B4BE-6DB9FFB0703F");
	private static final UUID UUID_ZALTATRO_TBOS_BT_READ     = UUID.fromString("F4780002-F54B-4C45-B4BE-6DB9FFB0703F");
	private static final UUID UUID_ZALTATRO_TBOS_BT_WRITE 	 = UUID.fromString("F4780003-F54B-4C45-B4BE-6DB9FFB0703F");
	private static final UUID UUID_ZALTATRO_TBOS_BT_LT       = UUID.fromString("863A0001-008C-4AEE-92CF-0B6F98FEE25D");
	private static final UUID UUID_ZALTATRO_TBOS_BT_LT_READ  = UUID.fromString("863A0002-008C-4AEE-92CF-0B6F98FEE25D");
	private static final UUID UUID_ZALTATRO_TBOS_BT_LT_WRITE = UUID.fromString("863A0003-008C-4AEE-92CF-0B6F98FEE25D");



	// UUID associated to the product
	private UUID mUUID_TBOS_BT = new UUID(0,0); // main and unique service
	private UUID mUUID_TBOS_BT_READ = new UUID(0,0);
	private UUID mUUID_TBOS_BT_WRITE = new UUID(0,0);
	private UUID mUUID_TBOS_BT_LT = new UUID(0,0);
	private UUID mUUID_TBOS_BT_LT_READ = new UUID(0,0);
	private UUID mUUID_TBOS_BT_LT_WRITE = new UUID(0,0);

	public BleUUID() {
		super();

		// Each instance field takes its matching static constant, so every instance returns the
		// same six values from its getters.
		mUUID_TBOS_BT = UUID_ZALTATRO_TBOS_BT;
		mUUID_TBOS_BT_READ = UUID_ZALTATRO_TBOS_BT_READ;
		mUUID_TBOS_BT_WRITE = UUID_ZALTATRO_TBOS_BT_WRITE;
		mUUID_TBOS_BT_LT = UUID_ZALTATRO_TBOS_BT_LT;
		mUUID_TBOS_BT_LT_READ = UUID_ZALTATRO_TBOS_BT_LT_READ;
		mUUID_TBOS_BT_LT_WRITE = UUID_ZALTATRO_TBOS_BT_LT_WRITE;

	}

	public UUID getUUID_TBOS_BT() {
		return mUUID_TBOS_BT;
	}

	public UUID getUUID_TBOS_BT_LT() {
		return mUUID_TBOS_BT_LT;
	}

	public UUID getUUID_TBOS_BT_LT_READ() {
		return mUUID_TBOS_BT_LT_READ;
	}

	public UUID getUUID_TBOS_BT_LT_WRITE() {
		return mUUID_TBOS_BT_LT_WRITE;
	}

	public UUID getUUID_TBOS_BT_READ() {
		return mUUID_TBOS_BT_READ;
	}

	public UUID getUUID_TBOS_BT_WRITE() {
		return mUUID_TBOS_BT_WRITE;
	}


}
