package com.zaltatro.rainbirdlib.Solem.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.zaltatro.rainbirdlib.Solem.model.SolemController;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

///////////////////////////////////////////////////////////////////////////////////////////////
/// BleManager
/// Fichier: BleManager.java
//
// Single GATT link to one TBOS controller.
//
//  * connect(controller): connectGatt, MTU, discoverServices, notifications on the READ
//    characteristic (CCC descriptor), readRemoteRssi, then posts BluetoothEvent 4901
//    with "blemanager_rssi".
//  * execRequests(frames): writes the frames one by one on the WRITE characteristic; each frame
//    waits for its answers (notifications, reply code = command + 1) until
//    FrameManager.isLastAnswerForCommand. When every frame has been answered (or on a NACK) the
//    whole list of answers goes through FrameManager.getResultBundle and is posted as 4902.
//  * errors (link lost, GATT failure, service missing, bad checksum) close the link and post 4906.
//  * no progress for FIRST_TIMEOUT: 4904 (the link attempt goes on); startSecondTimeout() gives
//    one more window, after which the link is closed and 4905 is posted.
//
// The nearby-device table (MAC -> Bundle) is filled by the scan actions (BaseAction_Scan).
// Every state change runs on the main thread; GATT callbacks are posted to it.
///////////////////////////////////////////////////////////////////////////////////////////////
public class BleManager {

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /// BluetoothEvent codes
    public static final int EVENT_CONNECTED      = 4901; // body: "blemanager_rssi" (level 0..4)
    public static final int EVENT_ANSWER         = 4902; // body: FrameManager.getResultBundle
    public static final int EVENT_TIMEOUT        = 4904; // no answer yet, the attempt goes on
    public static final int EVENT_SECOND_TIMEOUT = 4905; // second window over, link closed
    public static final int EVENT_ERROR          = 4906; // link closed

    public static final String BUNDLE_RSSI = "blemanager_rssi";

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /// timings (ms) and link parameters
    private static final int FIRST_TIMEOUT  = 10000;
    /**
     * Counted from the startSecondTimeout call. With the first 10 s that makes at least 30 s
     * before 4905.
     */
    private static final int SECOND_TIMEOUT = 20000;
    private static final int MTU = 64;    // largest frame is 22 bytes (20 + checksum)

    // Client Characteristic Configuration descriptor
    private static final UUID UUID_CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /// link states
    private static final int STATE_IDLE        = 0;
    private static final int STATE_CONNECTING  = 1; // connectGatt .. notifications enabled
    private static final int STATE_RSSI        = 2; // reading the RSSI before 4901
    private static final int STATE_READY       = 3; // link up, nothing pending
    private static final int STATE_BUSY        = 4; // frames being exchanged

    private static BleManager sInstance;

    /**
     * Every state change and event goes through this main-thread handler. Timeouts are removed
     * from it by Runnable identity.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Not synchronized; the main-thread rule covers every access.
     */
    private final Map<String, Bundle> mNearbyDevices = new HashMap<String, Bundle>();
    private final BleUUID mUUIDs = new BleUUID();

    /**
     * volatile because isConnected may be called from any thread, while the state is written on
     * the main thread.
     */
    private volatile int mState = STATE_IDLE;
    private SolemController mController;
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mReadCharacteristic;
    private BluetoothGattCharacteristic mWriteCharacteristic;
    private int mRssi;

    // exchange in progress
    private final ArrayList<byte[]> mPendingFrames = new ArrayList<byte[]>();
    private final ArrayList<byte[]> mAnswers = new ArrayList<byte[]>();
    /**
     * The next frame goes only when mWriteDone and mAnswerDone are both true. The write
     * confirmation and the last answer may come in either order.
     */
    private byte[] mCurrentFrame;
    private boolean mWriteDone;
    private boolean mAnswerDone;

    // timeouts
    private boolean mFirstTimeoutSent;
    private boolean mSecondTimeoutRunning;

    private final Runnable mFirstTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // A late run after the link became ready or idle does nothing.
            if (!isPending()) return;
            Log.w(CtesBLEWFV4.TAG, "BleManager: first timeout");
            mFirstTimeoutSent = true;
            postEvent(mController, EVENT_TIMEOUT, new Bundle());
        }
    };

    private final Runnable mSecondTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Cleared first, so the flag is right even when nothing is pending any more.
            mSecondTimeoutRunning = false;
            if (!isPending()) return;
            Log.w(CtesBLEWFV4.TAG, "BleManager: second timeout");
            // closeLink sets mController to null, so the controller is kept to address 4905.
            SolemController controller = mController;
            closeLink();
            postEvent(controller, EVENT_SECOND_TIMEOUT, new Bundle());
        }
    };

    private BleManager() {
    }

    /**
     * synchronized because the first call may come from any thread; only one instance is ever
     * made.
     */
    public static synchronized BleManager getInstance() {
        if (sInstance == null) {
            sInstance = new BleManager();
        }
        return sInstance;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //// getNearbyDevices()
    //
    // Controllers seen by the scan actions: MAC address -> bundle with the CtesWFBL.INBUNDLE_*
    // keys (madresse, type, indfu, ininstall, name, rssi, bledevice, seenAt). Main thread only.
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public Map<String, Bundle> getNearbyDevices() {
        // The live map, not a copy: callers see later scan results and must stay on the main
        // thread.
        return mNearbyDevices;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //// isConnected()
    //
    // true once 4901 has been posted and until the link is closed
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public boolean isConnected() {
        return mState == STATE_READY || mState == STATE_BUSY;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //// connect()
    //
    // Opens the link to the controller; 4901 when it is ready, 4906 if it cannot be opened
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public void connect(final SolemController controller) {
        // On the main thread the connection starts before this call returns; from another thread
        // it is queued.
        runOnMain(new Runnable() {
            @Override
            public void run() {
                doConnect(controller);
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //// execRequests()
    //
    // Sends the frames in order and posts one 4902 with the result of all their answers.
    // Frames given while an exchange is running are added to it.
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public void execRequests(final ArrayList<byte[]> requests) {
        // the caller may reuse its list: the frames are taken now
        final ArrayList<byte[]> frames = new ArrayList<byte[]>();
        // Null and empty frames are dropped. A list with none left still starts an exchange, which
        // posts 4902 with no answers.
        if (requests != null) {
            for (byte[] frame : requests) {
                if (frame != null && frame.length > 0) frames.add(frame.clone());
            }
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                doExecRequests(frames);
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //// endConnection()
    //
    // Drops what is pending and closes the link, without any event
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public void endConnection() {
        // An event already posted but not yet delivered still arrives, since only the timeout
        // runnables are removed.
        runOnMain(new Runnable() {
            @Override
            public void run() {
                closeLink();
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //// startSecondTimeout()
    //
    // After 4904 ("continue"): one more window for the pending connection or answer; 4905 at its end
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public void startSecondTimeout() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Ignored once the link is ready or idle, so a late "continue" starts nothing.
                if (!isPending()) return;
                // Both are removed, so a second call restarts the 20 s window instead of adding
                // one.
                mHandler.removeCallbacks(mFirstTimeoutRunnable);
                mHandler.removeCallbacks(mSecondTimeoutRunnable);
                // While this flag is set, armFirstTimeout does nothing, so answers do not extend
                // the window.
                mSecondTimeoutRunning = true;
                mHandler.postDelayed(mSecondTimeoutRunnable, SECOND_TIMEOUT);
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /// connection
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private void doConnect(SolemController controller) {
        // A null controller is ignored, and no event is posted.
        if (controller == null) return;

        // The controller is compared by identity: a different object for the same controller opens
        // a new link.
        if (mController == controller && mState != STATE_IDLE) {
            // already connecting (4901 will follow) or connected (the caller would have used execRequests)
            if (isConnected()) postEvent(controller, EVENT_CONNECTED, rssiBundle());
            return;
        }
        // A link to another controller is closed first, without 4906 to its readers.
        closeLink();
        // Set before findDevice, so the fail() calls below address 4906 to this controller.
        mController = controller;

        BluetoothDevice device = findDevice(controller);
        if (device == null) {
            Log.e(CtesBLEWFV4.TAG, "BleManager: no bluetooth device for the controller");
            fail();
            return;
        }
        Bundle nearby = mNearbyDevices.get(device.getAddress());
        // The advertising RSSI is used when the read on the link fails, and 0 when the device is
        // not in the table.
        mRssi = (nearby != null) ? nearby.getInt(CtesWFBL.INBUNDLE_RSSI, 0) : 0;

        mState = STATE_CONNECTING;
        // One timeout covers the whole sequence up to 4901; the connection steps do not rearm it.
        armFirstTimeout();
        try {
            Context context = ZaltaTroApplication.getContext();
            // autoConnect false makes a direct attempt. TRANSPORT_LE keeps a dual-mode device from
            // being reached over classic Bluetooth.
            mGatt = device.connectGatt(context, false, new GattCallback(), BluetoothDevice.TRANSPORT_LE);
        } catch (SecurityException e) {
            Log.e(CtesBLEWFV4.TAG, "BleManager: connect not allowed " + e);
            mGatt = null;
        }
        if (mGatt == null) {
            fail();
        }
    }

    // the device of the nearby table for the controller's MAC, or the adapter's one for that MAC
    private BluetoothDevice findDevice(SolemController controller) {
        String mac = null;
        if (controller.getControllerInfo() != null && controller.getControllerInfo().getNetworkInfo() != null)
            mac = controller.getControllerInfo().getNetworkInfo().getMacAddress();
        // Without a MAC there is no device, so doConnect posts 4906.
        if (mac == null) return null;

        Bundle nearby = mNearbyDevices.get(mac);
        if (nearby != null) {
            // The scan's own BluetoothDevice is preferred to one built from the address.
            Object device = nearby.get(CtesWFBL.INBUNDLE_BLEDEVICE);
            if (device instanceof BluetoothDevice) return (BluetoothDevice) device;
        }

        BluetoothAdapter adapter = getAdapter();
        if (adapter == null || !adapter.isEnabled()) return null;
        // checkBluetoothAddress accepts only upper-case hex letters, so the MAC is converted
        // first.
        String address = mac.toUpperCase();
        if (!BluetoothAdapter.checkBluetoothAddress(address)) return null;
        return adapter.getRemoteDevice(address);
    }

    private BluetoothAdapter getAdapter() {
        Context context = ZaltaTroApplication.getContext();
        if (context == null) return null;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return (manager != null) ? manager.getAdapter() : null;
    }

    private void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Callbacks are posted, so one from a closed link can arrive after a new mGatt is set.
        // That link is closed again and ignored.
        if (gatt != mGatt) {
            // a link closed earlier
            gatt.close();
            return;
        }
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            // A repeated CONNECTED in a later state does not restart discovery.
            if (mState != STATE_CONNECTING) return;
            // bigger frames than the default 20 bytes; services are discovered once the MTU is set
            if (!gatt.requestMtu(MTU)) {
                // When the MTU request cannot start, discovery goes on at the default MTU.
                discoverServices(gatt);
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
            // Any non-success status counts as a lost link, even with newState CONNECTED, and in
            // every state, exchanges included.
            Log.w(CtesBLEWFV4.TAG, "BleManager: link lost, status " + status);
            fail();
        }
    }

    private void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        if (gatt != mGatt || mState != STATE_CONNECTING) return;
        // The MTU status is only logged: discovery runs whether or not the larger MTU was granted.
        Log.d(CtesBLEWFV4.TAG, "BleManager: mtu " + mtu + " status " + status);
        discoverServices(gatt);
    }

    private void discoverServices(BluetoothGatt gatt) {
        // This only starts discovery; the result comes in onServicesDiscovered.
        if (!gatt.discoverServices()) {
            fail();
        }
    }

    private void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (gatt != mGatt || mState != STATE_CONNECTING) return;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            fail();
            return;
        }

        // TBOS BT, or else TBOS BT LT
        BluetoothGattService service = gatt.getService(mUUIDs.getUUID_TBOS_BT());
        UUID readUUID = mUUIDs.getUUID_TBOS_BT_READ();
        UUID writeUUID = mUUIDs.getUUID_TBOS_BT_WRITE();
        // The LT UUIDs are used only when the first service is missing, so the two sets are never
        // mixed.
        if (service == null) {
            service = gatt.getService(mUUIDs.getUUID_TBOS_BT_LT());
            readUUID = mUUIDs.getUUID_TBOS_BT_LT_READ();
            writeUUID = mUUIDs.getUUID_TBOS_BT_LT_WRITE();
        }
        if (service == null) {
            Log.e(CtesBLEWFV4.TAG, "BleManager: TBOS service not found");
            fail();
            return;
        }
        mReadCharacteristic = service.getCharacteristic(readUUID);
        mWriteCharacteristic = service.getCharacteristic(writeUUID);
        if (mReadCharacteristic == null || mWriteCharacteristic == null) {
            Log.e(CtesBLEWFV4.TAG, "BleManager: TBOS characteristics not found");
            fail();
            return;
        }

        // answers come as notifications (or indications) of the READ characteristic
        if (!gatt.setCharacteristicNotification(mReadCharacteristic, true)) {
            Log.e(CtesBLEWFV4.TAG, "BleManager: notifications refused");
            fail();
            return;
        }
        BluetoothGattDescriptor ccc = mReadCharacteristic.getDescriptor(UUID_CCC);
        if (ccc == null) {
            // nothing to write on the peripheral side
            readRssi(gatt);
            return;
        }
        // Indication is written when NOTIFY is not among the characteristic's properties.
        byte[] value = ((mReadCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
                ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
        boolean started;
        // From API 33 the value goes with the call and the result is a status code. The older form
        // stores it on the descriptor first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            started = gatt.writeDescriptor(ccc, value) == BluetoothStatusCodes.SUCCESS;
        } else {
            ccc.setValue(value);
            started = gatt.writeDescriptor(ccc);
        }
        if (!started) {
            fail();
        }
    }

    private void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // descriptor is not checked: the CCC write is the only descriptor write made while
        // connecting.
        if (gatt != mGatt || mState != STATE_CONNECTING) return;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            fail();
            return;
        }
        readRssi(gatt);
    }

    private void readRssi(BluetoothGatt gatt) {
        // The state changes before the read, so the state check in onReadRemoteRssi passes.
        mState = STATE_RSSI;
        if (!gatt.readRemoteRssi()) {
            // keep the RSSI of the last advertising
            linkReady();
        }
    }

    private void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        if (gatt != mGatt || mState != STATE_RSSI) return;
        // A failed read keeps the advertising RSSI taken in doConnect.
        if (status == BluetoothGatt.GATT_SUCCESS) mRssi = rssi;
        linkReady();
    }

    private void linkReady() {
        // cancelTimeouts also clears mFirstTimeoutSent, so a 4904 during the connection does not
        // block the timeouts of later exchanges.
        mState = STATE_READY;
        cancelTimeouts();
        postEvent(mController, EVENT_CONNECTED, rssiBundle());
    }

    // the level 0..4 of the raw RSSI (the screens show drawable "rssi" + level)
    private Bundle rssiBundle() {
        Bundle body = new Bundle();
        body.putInt(BUNDLE_RSSI, Utils.RssiRawToLevel(mRssi));
        return body;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /// frames
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private void doExecRequests(ArrayList<byte[]> frames) {
        if (mState == STATE_BUSY) {
            mPendingFrames.addAll(frames);
            return;
        }
        if (mState != STATE_READY) {
            // no link yet: the frames are given again on 4901 by the one who called connect()
            Log.e(CtesBLEWFV4.TAG, "BleManager: requests without a link, ignored");
            return;
        }
        // A new exchange starts from an empty answer list, because the answers of the previous one
        // were already posted.
        mPendingFrames.clear();
        mPendingFrames.addAll(frames);
        mAnswers.clear();
        mState = STATE_BUSY;
        sendNextFrame();
    }

    private void sendNextFrame() {
        if (mPendingFrames.isEmpty()) {
            finishExchange();
            return;
        }
        // Frames go in order, one at a time. The next one is written only from nextIfDone.
        mCurrentFrame = mPendingFrames.remove(0);
        mWriteDone = false;
        // A frame that expects no response is done once its write is confirmed.
        mAnswerDone = !FrameManager.isResponseExpected(mCurrentFrame);
        // Rearmed for every frame, so the 10 s apply per frame, not per exchange.
        armFirstTimeout();

        // Acknowledged writes when the characteristic allows them, otherwise writes without
        // response.
        int writeType = ((mWriteCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0)
                ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        boolean started;
        // Same API 33 split as for the descriptor write.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            started = mGatt.writeCharacteristic(mWriteCharacteristic, mCurrentFrame, writeType) == BluetoothStatusCodes.SUCCESS;
        } else {
            mWriteCharacteristic.setWriteType(writeType);
            mWriteCharacteristic.setValue(mCurrentFrame);
            started = mGatt.writeCharacteristic(mWriteCharacteristic);
        }
        // A refused write ends the link with 4906, and the frames still pending are dropped.
        if (!started) {
            Log.e(CtesBLEWFV4.TAG, "BleManager: write refused");
            fail();
        }
    }

    private void onCharacteristicWrite(BluetoothGatt gatt, int status) {
        // A late confirmation after the exchange ended, or from another link, is ignored.
        if (gatt != mGatt || mState != STATE_BUSY || mCurrentFrame == null) return;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            fail();
            return;
        }
        mWriteDone = true;
        nextIfDone();
    }

    private void onAnswer(BluetoothGatt gatt, byte[] answer) {
        // Notifications outside an exchange are dropped, since nothing else reads them.
        if (gatt != mGatt || mState != STATE_BUSY || mCurrentFrame == null || answer == null) return;

        // reply code = command + 1; anything else is not for this frame
        if (answer.length < 2 || (answer[FrameManager.INDEX_CODE] & 0xFF) != ((mCurrentFrame[FrameManager.INDEX_CODE] + 1) & 0xFF)) {
            // An unmatched frame is skipped without rearming the timeout. E.g. for command 0x3B
            // only code 0x3C is taken, and 0xFF expects 0x00.
            Log.w(CtesBLEWFV4.TAG, "BleManager: frame ignored " + Arrays.toString(answer));
            return;
        }
        // The checksum is checked only after the code matched. A bad one ends the whole link with
        // 4906, not just this frame.
        if (!isChecksumValid(answer)) {
            Log.e(CtesBLEWFV4.TAG, "BleManager: bad checksum " + Arrays.toString(answer));
            fail();
            return;
        }
        mAnswers.add(answer);
        // Each matching answer restarts the 10 s, so a long reply in many parts does not time out
        // while it flows.
        armFirstTimeout();

        if (isNack(answer)) {
            // the controller refused the command: the frames after it are not sent
            mPendingFrames.clear();
            // With both marked done and the pending list empty, the exchange goes straight to
            // finishExchange. The NACK is the last answer in the 4902.
            mAnswerDone = true;
            mWriteDone = true;
        } else if (mController.getFrameManager().isLastAnswerForCommand(answer)) {
            // The controller's FrameManager decides when a command's answers are complete.
            mAnswerDone = true;
        }
        nextIfDone();
    }

    private void nextIfDone() {
        if (mWriteDone && mAnswerDone) {
            // Cleared before sending, so a late answer to the old frame is matched against the new
            // one or dropped.
            mCurrentFrame = null;
            sendNextFrame();
        }
    }

    private void finishExchange() {
        mCurrentFrame = null;
        // The state returns to READY before the event goes out, so a reader of 4902 can send its
        // next frames at once.
        mState = STATE_READY;
        cancelTimeouts();
        // getResultBundle gets a copy, and mAnswers is cleared for the next exchange.
        ArrayList<byte[]> answers = new ArrayList<byte[]>(mAnswers);
        mAnswers.clear();
        SolemController controller = mController;
        Bundle result = controller.getFrameManager().getResultBundle(answers);
        postEvent(controller, EVENT_ANSWER, result);
    }

    // [code, len, ..., checksum LSB, checksum MSB], checksum as FrameManager.updateChecksum
    private static boolean isChecksumValid(byte[] frame) {
        // A valid frame has at least a code, a length and two checksum bytes.
        if (frame.length < 4) return false;
        // The checksum is recomputed on a copy and the whole arrays are compared, so any differing
        // byte fails.
        byte[] check = frame.clone();
        FrameManager.updateChecksum(check);
        return Arrays.equals(check, frame);
    }

    // error answer as FrameManager.checkAnswer reads it: IT 0xF0, length 1, error code
    private static boolean isNack(byte[] frame) {
        return frame.length > 3
                && (frame[FrameManager.INDEX_IT] & 0xFF) == FrameManager.ERROR_NACK
                && frame[FrameManager.INDEX_LENGTH] == 1;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /// helpers
    ///////////////////////////////////////////////////////////////////////////////////////////////

    // a connection or an answer is awaited
    private boolean isPending() {
        return mState == STATE_CONNECTING || mState == STATE_RSSI || mState == STATE_BUSY;
    }

    private void armFirstTimeout() {
        // once 4904 is out, the next step is the caller's (startSecondTimeout or endConnection)
        if (mFirstTimeoutSent || mSecondTimeoutRunning) return;
        // Removed before posting, so the timer restarts instead of running twice.
        mHandler.removeCallbacks(mFirstTimeoutRunnable);
        mHandler.postDelayed(mFirstTimeoutRunnable, FIRST_TIMEOUT);
    }

    private void cancelTimeouts() {
        mHandler.removeCallbacks(mFirstTimeoutRunnable);
        mHandler.removeCallbacks(mSecondTimeoutRunnable);
        // The flags are cleared only here, so a new 4904 becomes possible only once a step
        // completes or the link closes.
        mFirstTimeoutSent = false;
        mSecondTimeoutRunning = false;
    }

    // closes the link and tells the controller's readers
    private void fail() {
        // Taken before closeLink sets mController to null. With no controller, no 4906 is posted.
        SolemController controller = mController;
        closeLink();
        postEvent(controller, EVENT_ERROR, new Bundle());
    }

    /**
     * Runs before every new link and on every failure, and leaves the manager idle with nothing
     * pending.
     */
    private void closeLink() {
        cancelTimeouts();
        mPendingFrames.clear();
        mAnswers.clear();
        mCurrentFrame = null;
        mState = STATE_IDLE;
        mController = null;
        mReadCharacteristic = null;
        mWriteCharacteristic = null;
        // mGatt is set to null before disconnecting, so later callbacks from this link fail the
        // gatt != mGatt check.
        BluetoothGatt gatt = mGatt;
        mGatt = null;
        if (gatt != null) {
            try {
                gatt.disconnect();
                gatt.close();
            } catch (SecurityException e) {
                Log.e(CtesBLEWFV4.TAG, "BleManager: close not allowed " + e);
            }
        }
    }

    private void postEvent(final SolemController controller, final int type, final Bundle body) {
        // Events never go out without a controller, which is why callers keep mController before
        // calling closeLink.
        if (controller == null) return;
        // posted after the current step, so that callers see a consistent state
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new BluetoothEvent(controller, type, body));
            }
        });
    }

    private void runOnMain(Runnable r) {
        // Runs at once on the main thread, so calls from there see their effect before returning.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else mHandler.post(r);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /// GATT callback: binder thread -> main thread
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private class GattCallback extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BleManager.this.onConnectionStateChange(gatt, status, newState);
                }
            });
        }

        @Override
        public void onMtuChanged(final BluetoothGatt gatt, final int mtu, final int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BleManager.this.onMtuChanged(gatt, mtu, status);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BleManager.this.onServicesDiscovered(gatt, status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BleManager.this.onDescriptorWrite(gatt, descriptor, status);
                }
            });
        }

        @Override
        public void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BleManager.this.onReadRemoteRssi(gatt, rssi, status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BleManager.this.onCharacteristicWrite(gatt, status);
                }
            });
        }

        // API 33 and later
        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final byte[] value) {
            received(gatt, characteristic, value);
        }

        // before API 33
        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            received(gatt, characteristic, characteristic.getValue());
        }

        private void received(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // Only the two READ characteristics are passed on, and this check runs before posting
            // to the main thread.
            if (value == null || characteristic == null) return;
            if (!characteristic.getUuid().equals(mUUIDs.getUUID_TBOS_BT_READ())
                    && !characteristic.getUuid().equals(mUUIDs.getUUID_TBOS_BT_LT_READ())) return;
            // the characteristic's value changes with the next notification
            final byte[] answer = value.clone();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // onAnswer then checks the link and the state on the main thread.
                    onAnswer(gatt, answer);
                }
            });
        }
    }
}
