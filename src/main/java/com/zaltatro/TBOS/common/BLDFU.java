package com.zaltatro.TBOS.common;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zaltatro.rainbirdlib.Solem.ble.BleManager;
import com.zaltatro.rainbirdlib.Solem.ble.BluetoothEvent;
import com.zaltatro.rainbirdlib.Solem.ble.CtesWFBL;
import com.zaltatro.rainbirdlib.Solem.ble.MasterAction_DFUScan;
import com.zaltatro.rainbirdlib.Solem.model.SolemController;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import no.nordicsemi.android.dfu.DfuServiceInitiator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/*
 * Firmware update sequence through bluetooth
 */
public class BLDFU extends Thread {

	private final String TAG = BLDFU.class.getSimpleName();

	/**
	 * Steps of the DFU sequence
	 */
	private final int STEP_CHECK_STATE = 1;
	/**
	 * Steps usually advance in this order. Step 1 can jump straight to 4 when the scan result is
	 * 3, and it takes the 2-3-4 path when the result is 4 or 5.
	 */
	private final int STEP_BOOTLOADER_MODE = 2;
	private final int STEP_CHECK_DFU_ADVERTISE = 3;
	private final int STEP_DFU = 4;
	private final int STEP_CHECK_ADVERTISE = 5;
	private final int STEP_ID = 6;
	private final int STEP_DFU_END = 7;

	/**
	 * Number of allowed DFU retries
	 */
	private static final int DFU_MAX_REPRISES = 5;

	/**
	 * The delay between some DFU steps in ms
	 */
	private final int TEMPO_DFU = 10000;

	private final Handler mBLDFUHandler;

	private final SolemController controller;
	/**
	 * Created only in run(), so puts made before the thread reaches that line would hit a null
	 * queue.
	 */
	private BlockingQueue<Event> mWaitHandle;
	private ArrayList<byte[]> mRequests;
	private final Context mContext;
	private final Handler mClientHandler;
	private final BroadcastReceiver mDfuUpdateReceiver;

	/**
	 * Written by the handler before a Step is queued. The end_* methods read it on the worker
	 * thread to choose the next step.
	 */
	private int mResultatLastSsAction;
	private int mParametreLastSsAction;

	/**
	 * State of the current installation
	 */
	private int mStep;

	/**
	 * Scan for the bluetooth device to DFU
	 */
	private MasterAction_DFUScan m_DFUScan;

	/**
	 * Reset to 0 each time a DFU is launched, so the retry limit applies per launch.
	 */
	private int mCptLanceDFU;

	/**
	 * Allowed events
	 */
	private enum Event {
		Step, Stop
	}

	private final Runnable mDFURunnable = new Runnable() {
		@Override
		public void run() {
			dfu();
		}
	};

	private final Runnable mCheckStateRunnable = new Runnable() {
		@Override
		public void run() {
			checkState();
		}
	};

	private final Runnable mBootloaderModeRunnable = new Runnable() {
		@Override
		public void run() {
			bootloaderMode();
		}
	};

	private final Runnable mIdentificationRunnable = new Runnable() {
		@Override
		public void run() {
			identification();
		}
	};

	/**
	 * The version of the DFU bundled with the application
	 */
	public static String getVersion() {
		return "5.2.39";
	}

	/**
	 * Execute a sequence of update bluetooth. This is an async procedure, the
	 * client handler is notified of each step's result
	 */
	public BLDFU(Context context, SolemController controller, Handler handler, String something) {

		// Created on the constructing thread, so that thread needs a Looper. Every posted runnable
		// runs there, not on this Thread.
		mBLDFUHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					int iUrlAction = msg.getData().getInt("fr.solem.wfblbases.cteswfbl.urlaction");
					int iResultat = msg.getData().getInt("fr.solem.wfblbases.cteswfbl.resultat");
					int iParam = msg.getData().getInt("fr.solem.wfblbases.cteswfbl.parametre");
					BluetoothDevice device = msg.getData().getParcelable("fr.solem.wfblbases.cteswfbl.bledevice");

					// Only NOTIFIE_FIN_SSACTION with url action ACTION_BLE_DFUSCAN advances the
					// sequence. Other messages are ignored, and their result values are not stored.
					if (msg.what == CtesWFBL.NOTIFIE_FIN_SSACTION) {
						mResultatLastSsAction = iResultat;
						mParametreLastSsAction = iParam;

						if (iUrlAction == CtesWFBL.ACTION_BLE_DFUSCAN) {
							mWaitHandle.put(Event.Step);
						}
					}
				} catch (InterruptedException e) {
				}
			}
		};

		/**
		 * Listen to DFU events to get the progress rate and handle errors
		 */
		mDfuUpdateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					String action = intent.getAction();

					if (DfuService.BROADCAST_PROGRESS.equals(action)) {
						int progress = intent.getIntExtra(DfuService.EXTRA_DATA, 0);
						int currentPart = intent.getIntExtra(DfuService.EXTRA_PART_CURRENT, 1);
						int totalParts = intent.getIntExtra(DfuService.EXTRA_PARTS_TOTAL, 1);

						handleDFUProgress(progress, currentPart, totalParts, false);
					} else if (DfuService.BROADCAST_ERROR.equals(action)) {
						// The first error counts as retry 1. With a limit of 5, there are up to
						// five relaunches before the stop on the sixth error.
						mCptLanceDFU++;
						if (mCptLanceDFU <= DFU_MAX_REPRISES)
							mBLDFUHandler.post(mDFURunnable);
						else {
							mWaitHandle.put(Event.Stop);
							// Unregistered here because end_dfu, which normally does it, is never
							// reached on this path.
							LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mDfuUpdateReceiver);
							BLDFU.this.notify(8,
									13, 0,
									BLDFU.this.controller.getControllerInfo().getNetworkInfo().getMacAddress());
						}
					}
				} catch (InterruptedException e) {
				}
			}
		};

		mStep = STEP_CHECK_STATE;
		m_DFUScan = null;
		mCptLanceDFU = 0;

		this.controller = controller;
		mRequests = new ArrayList<byte[]>();
		mContext = context;
		mClientHandler = handler;

		// End any current connection
		BleManager.getInstance().endConnection();

		EventBus.getDefault().register(this);

		try {
			mStep = STEP_CHECK_STATE;
			// The worker thread must be consuming events before the first scan can report back.
			start();
			mBLDFUHandler.post(mCheckStateRunnable);
		} catch (Exception e) {
		}
	}

	/**
	 * Put the controller to bootloader mode so that we can install new things
	 * on it. Note that this is not the bootloader installation
	 */
	private void bootloaderMode() {
		if (BleManager.getInstance() != null && BleManager.getInstance().isConnected()) {
			mRequests = controller.getFrameManager().bootloaderRequest();
			BleManager.getInstance().execRequests(mRequests);
		} else {
			BleManager.getInstance().connect(controller);
		}

	}

	/**
	 * Find the device to DFU by scanning for bluetooth
	 */
	private void checkState() {
		try {
			// Already scanning ?
			if (m_DFUScan != null) {
				// Do cleanup
				m_DFUScan = null;
			}

			// getModelId must parse as an integer. Otherwise the exception is swallowed, no scan
			// starts, and the sequence waits forever.
			m_DFUScan = new MasterAction_DFUScan(mContext, mBLDFUHandler,
					Integer.parseInt(controller.getType().getModelId()),
					controller.getControllerInfo().getNetworkInfo().getMacAddress(),
					30000);
			m_DFUScan.startBLEScanDevices();
		} catch (Exception e) {
		}
	}

	/**
	 * Install the firmware image to the controller
	 */
	private void dfu() {
		// Packet receipt notifications every 10 packets pace the transfer. The device is addressed
		// by the controller's MAC.
		final DfuServiceInitiator starter = new DfuServiceInitiator(
				this.controller.getControllerInfo().getNetworkInfo().getMacAddress())
				.setDeviceName(this.controller.getName()).setPacketsReceiptNotificationsEnabled(true)
				.setPacketsReceiptNotificationsValue(10)
				.setDisableNotification(true);
		starter.setZip(getInputUri(
				ZaltaTroApplication.getApplication().getPackageName(),
				this.controller.getType()), null);
		starter.start(mContext, DfuService.class);
	}

	/**
	 * The controller was put to bootloader mode
	 */
	private void end_bootloaderMode() {
		try {
			notify(2, 1, 0,
					this.controller.getControllerInfo().getNetworkInfo().getMacAddress());

			// A 10 s delay gives the controller time to reboot into the bootloader and advertise
			// before the rescan.
			mStep = STEP_CHECK_DFU_ADVERTISE;
			mBLDFUHandler.postDelayed(mCheckStateRunnable, TEMPO_DFU);
		} catch (Exception e) {
		}
	}

	/**
	 * Advertised after the installation
	 */
	private void end_checkAdvertise() {
		try {
			// Already scanning ?
			if (m_DFUScan != null) {
				// Do cleanup
				m_DFUScan = null;
			}

			notify(10, 1, 0,
					this.controller.getControllerInfo().getNetworkInfo().getMacAddress());

			mStep = STEP_ID;

			mBLDFUHandler.post(mIdentificationRunnable);
		} catch (Exception e) {
		}
	}

	/**
	 * The advertising device has been scanned, if it was found,
	 * launch the DFU procedure
	 */
	private void end_checkDfuAdvertise() {
		try {
			// Already scanning ?
			if (m_DFUScan != null) {
				// Do cleanup
				m_DFUScan = null;
			}

			// Found ?
			if (mResultatLastSsAction == 3) {
				notify(3, 1, 0,
						this.controller.getControllerInfo().getNetworkInfo().getMacAddress());

                /*
                 * Start the DFU
                 */

				LocalBroadcastManager.getInstance(mContext).registerReceiver(mDfuUpdateReceiver,
						makeDfuUpdateIntentFilter());
				mCptLanceDFU = 0;
				mStep = STEP_DFU;

				// The 2 s delay lets the scan release the radio before the DFU service connects.
				mBLDFUHandler.postDelayed(mDFURunnable, 2000);
			} else // Not found
			{
				notify(3, mResultatLastSsAction,
						mParametreLastSsAction, this.controller.getControllerInfo().getNetworkInfo().getMacAddress());

				// Bad news
				mWaitHandle.put(Event.Stop);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The controller scan has completed, take the next step
	 */
	private void end_checkState() {
		try {
			// Already scanning ?
			if (m_DFUScan != null) {
				// Do cleanup
				m_DFUScan = null;
			}

			// Found ?
			if (mResultatLastSsAction == 3) {
				notify(1,
						1, mStep,
						this.controller.getControllerInfo().getNetworkInfo().getMacAddress());

                /*
                 * Start the DFU
                 */

				LocalBroadcastManager.getInstance(mContext).registerReceiver(mDfuUpdateReceiver, makeDfuUpdateIntentFilter());
				mCptLanceDFU = 0;
				mStep = STEP_DFU;

				mBLDFUHandler.post(mDFURunnable);
			} else if (mResultatLastSsAction == 4) {
                /*
                 * Start bootloader mode
                 */
				mStep = STEP_BOOTLOADER_MODE;

				mBLDFUHandler.post(mBootloaderModeRunnable);
			} else if (mResultatLastSsAction == 5) {
                /*
                 * Start bootloader mode
                 */
				mStep = STEP_BOOTLOADER_MODE;

				mBLDFUHandler.post(mBootloaderModeRunnable);
			} else {
				mWaitHandle.put(Event.Stop);
				notify(1,
						13, 0, this.controller.getControllerInfo().getNetworkInfo().getMacAddress());
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Processes the firmware installation result after DFU
	 */
	private void end_dfu() {
		try {
			// The progress receiver is only needed while the transfer runs. It is registered again
			// before the next transfer.
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mDfuUpdateReceiver);

			mStep = STEP_CHECK_ADVERTISE;

			// A 10 s delay lets the updated firmware boot and advertise before it is scanned
			// again.
			mBLDFUHandler.postDelayed(mCheckStateRunnable, TEMPO_DFU);
		} catch (Exception e) {
		}
	}

	/**
	 * Just pushed the ID to the control unit, handle the situation
	 */
	private void end_identification() {
		try {
			// Only these results move on to STEP_DFU_END. The event that follows there reports
			// final success.
			if (mResultatLastSsAction == 5
					|| mResultatLastSsAction == 4) {
				mStep = STEP_DFU_END;

				try {
					mWaitHandle.put(Event.Step);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				mWaitHandle.put(Event.Stop);
				notify(11,
						13, 0, this.controller.getControllerInfo().getNetworkInfo().getMacAddress());
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The device just read some data, handle it
	 */
	private void end_read() {
		try {
			mStep = STEP_BOOTLOADER_MODE;

			mBLDFUHandler.post(mBootloaderModeRunnable);
		} catch (Exception e) {
		}
	}

	/**
	 * Builds the uri of the firmware image bundled for the controller type
	 */
	private static Uri getInputUri(final String packageName, ControllerType type) {
		String uriString = "android.resource://" + packageName;

		// Any other controller type yields a URI with no resource path.
		if( type == ControllerType.TBOS_BT ){
			uriString += "/raw/tbosbt";
		}
		else if( type == ControllerType.TBOS_BT_LT ){
			uriString += "/raw/tbosbt_lt";
		}

		return Uri.parse(uriString);
	}

	private static IntentFilter makeDfuUpdateIntentFilter() {
		final IntentFilter dfuUpdateIntentFilter = new IntentFilter();
		dfuUpdateIntentFilter.addAction(DfuService.BROADCAST_PROGRESS);
		dfuUpdateIntentFilter.addAction(DfuService.BROADCAST_ERROR);
		return dfuUpdateIntentFilter;
	}

	/**
	 * Stop the object, usually request from app close
	 */
	public void finish() {
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Sends a message storing the information on what's going on, mostly when
	 * it completes to an error or a success
	 *
	 * @param etape
	 *            The step
	 * @param resultat
	 *            The step's result upon its completion
	 * @param parametre
	 *            Additional paramter so that the listener knows more about what
	 *            is happening
	 * @param controllerMacAddress
	 * 			  mac address of controller
	 */
	private void notify(int etape, int resultat, int parametre, String controllerMacAddress) {
		try {
			Message msg = Message.obtain(mClientHandler);
			Bundle bundle = new Bundle(4);
			bundle.putInt("fr.solem.ctrtblesolemwf.BLDFU.NOTIFICATION_STEP_RESULT", resultat);
			bundle.putInt("fr.solem.ctrtblesolemwf.BLDFU.NOTIFICATION_STEP_PARAM", parametre);
			bundle.putString("fr.solem.ctrtblesolemwf.BLDFU.NOTIFICATION_STEP_SN", controllerMacAddress);
			msg.what = etape;
			msg.setData(bundle);
			msg.sendToTarget();
		} catch (Exception e) {
		}
	}

	/**
	 * Sends a message storing the information on what's going on, mostly when
	 * it completes to an error or a success
	 *
	 * @param etape
	 *            The step
	 * @param resultat
	 *            The step's result upon its completion
	 * @param parametre
	 *            Additional paramter so that the listener knows more about what
	 *            is happening
	 * @param parametre2
	 *            A second additional parameter
	 * @param parametre3
	 *            A third additional parameter
	 * @param controllerMacAddress
	 *            mac address of controller
	 */
	private void notify(int etape, int resultat, int parametre, int parametre2,
	                    int parametre3, String controllerMacAddress) {
		try {
			Message msg = Message.obtain(mClientHandler);
			Bundle bundle = new Bundle(4);
			bundle.putInt("fr.solem.ctrtblesolemwf.BLDFU.NOTIFICATION_STEP_RESULT", resultat);
			bundle.putInt("fr.solem.ctrtblesolemwf.BLDFU.NOTIFICATION_STEP_PARAM", parametre);
			bundle.putInt("fr.solem.ctrtblesolemwf.BLDFU.NOTIFICATION_STEP_PARAM_2", parametre2);
			bundle.putInt("fr.solem.ctrtblesolemwf.BLDFU.NOTIFICATION_STEP_PARAM_3", parametre3);
			bundle.putString("fr.solem.ctrtblesolemwf.BLDFU.NOTIFICATION_STEP_SN", controllerMacAddress);
			msg.what = etape;
			msg.setData(bundle);
			msg.sendToTarget();
		} catch (Exception e) {
		}
	}

	/**
	 * Calls identification api on the controller
	 */
	private void identification() {
		if (BleManager.getInstance() != null && BleManager.getInstance().isConnected()) {
				mRequests = controller.getFrameManager().identificationRequest();
				mRequests.addAll(controller.getFrameManager().setTimeRequest());
				BleManager.getInstance().execRequests(mRequests);
		} else {
			BleManager.getInstance().connect(controller);
		}

	}

	/**
	 * Handles the bluetooth communication events
	 * @param bluetoothEvent the received event
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onBluetoothEvent(BluetoothEvent bluetoothEvent) {
		switch(bluetoothEvent.type){
			case BleManager.EVENT_CONNECTED:
				switch (mStep) {
					case STEP_BOOTLOADER_MODE:
						mRequests = controller.getFrameManager().bootloaderRequest();
						break;
					case STEP_ID:
						mRequests = controller.getFrameManager().identificationRequest();
						mRequests.addAll(controller.getFrameManager().setTimeRequest());
						break;
					case STEP_DFU_END:
						mRequests.clear();
						if(mResultatLastSsAction == 4){
							// The install-end request is sent only when the last scan result was
							// 4. The time is set in every case.
							mRequests.addAll(controller.getFrameManager().installEndRequest(controller.getBluetoothKey()));
						}
						mRequests.addAll(controller.getFrameManager().setTimeRequest());
						break;
					default:
						break;
				}
				// Runs once the connection is up, replaying the request that matches the current
				// step.
				BleManager.getInstance().execRequests(mRequests);
				break;
			case BleManager.EVENT_ANSWER:
				// A null error list means success. For these steps the link is closed so that the
				// next scan can see the device advertise.
				ArrayList<String> arrayList = bluetoothEvent.body.getStringArrayList("erreurs");
				if (arrayList == null) {
					switch (mStep) {
						case STEP_BOOTLOADER_MODE:
							BleManager.getInstance().endConnection();
							break;
						case STEP_ID:
							BleManager.getInstance().endConnection();
							break;
					}
					try {
						mWaitHandle.put(Event.Step);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					try {
						mWaitHandle.put(Event.Stop);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					notify(1,
							13, 0,
							controller.getControllerInfo().getNetworkInfo().getMacAddress());
				}
				break;
			case BleManager.EVENT_TIMEOUT:
				// Only restarts the second timeout window. The step does not change.
				BleManager.getInstance().startSecondTimeout();
				break;
			case BleManager.EVENT_SECOND_TIMEOUT:
			case BleManager.EVENT_ERROR:
				try {
					mWaitHandle.put(Event.Stop);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				notify(1,
						13, 0,
						controller.getControllerInfo().getNetworkInfo().getMacAddress());
				break;
		}
	}



	@Override
	public void run(){
		try {
			mWaitHandle = new LinkedBlockingQueue<Event>();
			boolean stillRunning = true;

			while (stillRunning) {
				// Blocks until a Step or Stop arrives. Each Step runs the end_ handler of the
				// current mStep once.
				Event event = mWaitHandle.take();

				switch (event) {
					// Step by step or stop
					case Step:
						switch (mStep) {
							case STEP_CHECK_STATE:
								end_checkState();
								break;

							case STEP_BOOTLOADER_MODE:
								end_bootloaderMode();
								break;

							case STEP_CHECK_DFU_ADVERTISE:
								end_checkDfuAdvertise();
								break;

							case STEP_DFU:
								end_dfu();
								break;

							case STEP_CHECK_ADVERTISE:
								end_checkAdvertise();
								break;

							case STEP_ID:
								end_identification();
								break;

							case STEP_DFU_END:
								// The last step only reports success. The loop keeps waiting until
								// a Stop arrives.
								notify(11,
										1, 0, this.controller.getControllerInfo().getNetworkInfo().getMacAddress());
								break;

							// Unknown step
							default:
								notify(11,
										13, 0, this.controller.getControllerInfo().getNetworkInfo().getMacAddress());
								break;
						}
						break;

					// Operation stop on error
					case Stop:
						// Stop ends the thread, but it does not unregister from EventBus. That is
						// left to finish().
						stillRunning = false;
						break;
				}
			}
		}
		catch(Exception e){}
	}

	/**
	 * The DFU service progress current step
	 */
	private void handleDFUProgress(int progress, int part, int partsTotal, boolean singlePart) {
		try {
			switch (progress) {
				// DFU completed
				case -6:
					notify(8, 1, 0,
							BLDFU.this.controller.getControllerInfo().getNetworkInfo().getMacAddress());
					mWaitHandle.put(Event.Step);
					break;

				case -5:
					break;

				case -4:
					break;

				case -2:
					notify(5, 1, 0,
							BLDFU.this.controller.getControllerInfo().getNetworkInfo().getMacAddress());
					break;

				case -1:
					break;

				// Progress
				default:
					// Non-negative values are progress percentages, sent together with the current
					// part and the total part count.
					notify(9,
							1, progress,
							part,
							partsTotal, BLDFU.this.controller.getControllerInfo().getNetworkInfo().getMacAddress());
					break;
			}
		} catch (InterruptedException e) {
		}


	}
}
