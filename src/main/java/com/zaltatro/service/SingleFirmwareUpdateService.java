/*
 * Uploads a firmware image stored as a raw resource to a device by sending a chain of TUNNEL_SIP
 * RPC requests, where each request is sent from the handler for the reply to the one before it.
 * startUpload counts the 128-byte blocks and sends a 48-byte header. didUpdateDataFromRPC parses
 * every reply with parseResponse and switches on its stage to poll status, stream the blocks,
 * resend rejected blocks, and then run the start, CRC and verify requests. The fields hold one
 * upload's state: the open resource stream, the prefetched block, the current and last sent block
 * index, the queue of rejected blocks and the retry counters. Each step relies on what the step
 * before it left there. Failures set errorMessage and end through abortUpload, which also runs
 * finishUpload.
 */
package com.zaltatro.service;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.zaltatro.R;
import com.zaltatro.common.AnalyticsScreens;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.rainbirdlib.rpc.RPCCall;
import com.zaltatro.rainbirdlib.rpc.RPCRequestManager;
import com.zaltatro.rainbirdlib.rpc.RPCResponse;
import com.zaltatro.rainbirdlib.rpc.UpdateFromRPC;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleFirmwareUpdateService extends Service implements UpdateFromRPC {
    /**
     * Only finishUpload reads this flag, and it uses it to choose the analytics event text.
     */
    public static boolean isTwoWire;
    public static final String logTag = "SingleFirmwareUpdateService";
    private final boolean autoRetry = true;
    /**
     * True once readNextBlob has returned, even at end of stream; sendFirmwareHeader clears it so
     * the first transmitBlob reads the first block itself.
     */
    private boolean blobLoaded = false;
    /**
     * Hex of the next block to send, prefetched by transmitBlob right after each send.
     */
    private String blobHex = "";
    /**
     * Consecutive timeout resends made by communicationFailure; every reply and every abort set it
     * back to 0.
     */
    private int retryCount = 0;
    private JSONObject lastResponse;
    private Activity activity;
    private String errorMessage = "";
    private boolean cancelled = false;
    /**
     * Left open after the header so readNextBlob can read blocks in order; finishUpload closes it.
     */
    private InputStream firmwareStream;
    private byte[] blobBuffer;
    private int statusRetries = 0;
    /**
     * Index of the next block, written into each block frame and used by getProgress.
     */
    private int blobIndex = 0;
    /**
     * Index of the most recent block frame, which case 4 attaches to a rejected reply.
     */
    private int lastSentIndex = 0;
    private boolean endOfFile = false;
    private long totalBlobs = 0;
    private boolean updating = false;
    private int sendAttempts = 0;
    /**
     * Rejected block replies as ReplyResult items, taken oldest first by sendNextBlob.
     */
    private final List pendingBlobs = new ArrayList();
    private int pollCount = 0;
    /**
     * Static, so every instance shares the resource id set by the latest startUpload.
     */
    private static int firmwareResId;
    private static boolean uploadDone;
    private final IBinder binder = new LocalBinder();

    /**
     * Gives the four bytes of an int, lowest first, as hex; 1 gives "01000000" and 258 (0x102)
     * gives "02010000".
     */
    public static String toLittleEndianHex(int param) {
        byte[] result = new byte[4];
        ByteBuffer bb = ByteBuffer.wrap(result);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(param);
        return bytesToHex(result);
    }

    public static String bytesToHex(byte[] bytes) {
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF stops sign extension, so byte -1 becomes 255 and encodes as "FF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Divides the whole resource size, including its 52 leading bytes, by 128 with integer
     * division; 1000 bytes gives 7. Returns 0 if opening or reading throws IOException.
     */
    private int getBlobCount() {
        Log.d(logTag, "****FW: Single FW Service getBlobCount");
        int blobCount = 0;
        try {
            firmwareStream = getResources().openRawResource(firmwareResId);
            blobCount = firmwareStream.available() / 128;
            firmwareStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return blobCount;
    }

    public boolean isUpdating() {
        return updating;
    }

    /**
     * Reads the next 128 bytes from the shared stream. At end of stream it sets endOfFile and
     * returns "". A short last read still encodes all 128 bytes, and the unfilled bytes stay 0
     * because the buffer is new.
     */
    private String readNextBlob() {
        String blobHex = "";
        if (blobBuffer != null) {
            blobBuffer = null;
        }
        blobBuffer = new byte[128];
        try {
            int len = firmwareStream.read(blobBuffer, 0, 128);
            if (len == -1) {
                endOfFile = true;
            } else {
                blobHex = bytesToHex(blobBuffer);
            }
        } catch (Exception e) {
            errorMessage = getString(R.string.firmwareStartRequestError);
            errorMessage = getString(R.string.firmwareStartRequestError);
            blobLoaded = false;
            abortUpload();
            return "";
        }
        blobLoaded = true;
        return blobHex;
    }

    /**
     * Runs once the stream has ended. Each resend's reply comes back through case 4, which calls
     * this again, so the queue drains one block per reply. An empty queue moves on to the start
     * request. sendAttempts counts resends for the whole upload, and reaching 50 aborts.
     */
    private void sendNextBlob() {
        if (pendingBlobs.size() > 0) {
            ReplyResult result = (ReplyResult) pendingBlobs.remove(0);
            if (sendAttempts < 50) {
                // The stored index is the blob that was last sent before the reply, and this
                // rereads that blob's 128 bytes from the resource.
                transmitSingleBlob(result.index);
                sendAttempts++;
            } else {
                errorMessage = getString(R.string.firmwareStartRequestError);
                abortUpload();
            }
        } else {
            sendStartRequest();
        }
    }

    /**
     * Runs both on success and through abortUpload, so uploadDone and the analytics event follow
     * either outcome. The format call joins its two numbers with a dot, giving "1.24" or "2.41".
     */
    private void finishUpload() {
        updating = false;
        uploadDone = true;

        if (SingleFirmwareUpdateService.isTwoWire) {
            ZaltaTro.sendAnalyticsEvent(AnalyticsScreens.mainFirmwareScreen, "2WIRE " + String.format("%s.%s", 1, 24) + " updated");
        } else {
            ZaltaTro.sendAnalyticsEvent(AnalyticsScreens.mainFirmwareScreen, "ME3 " + String.format("%s.%s", 2, 41) + " updated");
        }
        try {
            firmwareStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Callers set errorMessage before calling; a cancel sets it to "".
     */
    private void abortUpload() {
        retryCount = 0;
        finishUpload();
    }

    /**
     * Builds the 21-byte shared prefix plus five bytes; length counts bytes as hex chars over two,
     * here 52 / 2 = 26.
     */
    private void requestCrcCheck() {
        String check = "0C200001000101000000000D000000000005000000" + "03" + "00" + "15" + "0B" + "06";
        JSONObject params = new JSONObject();
        try {
            params.put("length", check.length() / 2);
            params.put("data", check);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RPCRequestManager.getInstance().getStickClient().executeRPCCall(RPCCall.TUNNEL_SIP, params, check, this);

    }

    /**
     * Sent when every block is done and no rejected block is left; its reply is handled by case 5.
     */
    private void sendStartRequest() {
        String start = "0C200001000101000000000D000000000005000000" + "03" + "00" + "14" + "0B" + "05";
        JSONObject params = new JSONObject();
        try {
            params.put("length", start.length() / 2);
            params.put("data", start);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RPCRequestManager.getInstance().getStickClient().executeRPCCall(RPCCall.TUNNEL_SIP, params, start, this);

    }

    /**
     * Clears the queue, counters and flags from any earlier upload, then opens the stream that the
     * block reads keep using.
     */
    private void sendFirmwareHeader() {
        pendingBlobs.clear();
        statusRetries = 0;
        pollCount = 0;
        endOfFile = false;
        sendAttempts = 0;
        updating = true;
        blobLoaded = false;
        try {
            firmwareStream = getResources().openRawResource(firmwareResId);
            totalBlobs = firmwareStream.available() / 128;
        } catch (Exception e) {
            errorMessage = getString(R.string.firmwareStartRequestError);
            abortUpload();
            return;
        }

        // skip the 4 leading bytes, then send the 48-byte header
        byte[] headerBuffer = new byte[48];
        String header = "";
        try {
            // Skipping 4 and reading 48 leaves the stream at offset 52, where the first block
            // starts; transmitSingleBlob uses the same offset.
            long skipped = firmwareStream.skip(4);
            int len = firmwareStream.read(headerBuffer, 0, 48);
            header = bytesToHex(headerBuffer);
        } catch (Exception e) {
            errorMessage = getString(R.string.firmwareStartRequestError);
            abortUpload();
            return;
        }

        // 42 prefix chars, 8, 2 and the 96 header chars make 148 hex chars, so length is 74.
        header = "0C200001000101000000000D000000000005000000" + "3300110B" + "02" + header;
        JSONObject params = new JSONObject();
        try {
            params.put("length", header.length() / 2);
            params.put("data", header);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RPCRequestManager.getInstance().getStickClient().executeRPCCall(RPCCall.TUNNEL_SIP, params, header, this);

    }

    /**
     * Sent from case 7 once CRC polling succeeds; its reply is handled by case 8.
     */
    private void sendVerifyRequest() {
        String verify = "0C200001000101000000000D000000000005000000" + "03" + "00" + "17" + "0B" + "08";
        JSONObject params = new JSONObject();
        try {
            params.put("length", verify.length() / 2);
            params.put("data", verify);
        } catch (JSONException e) {
            e.printStackTrace();
            errorMessage = getString(R.string.firmwareStartRequestError);
            abortUpload();
        }

        RPCRequestManager.getInstance().getStickClient().executeRPCCall(RPCCall.TUNNEL_SIP, params, verify, this);
    }

    /**
     * Its reply goes to case 3, which either starts streaming blocks or polls again.
     */
    private void sendPollStatus() {
        String status = "0C200001000101000000000D000000000005000000" + "03" + "00" + "12" + "0B" + "03";
        JSONObject params = new JSONObject();
        try {
            params.put("length", status.length() / 2);
            params.put("data", status);
        } catch (JSONException e) {
            e.printStackTrace();
            errorMessage = getString(R.string.firmwareStartRequestError);
            abortUpload();
        }

        RPCRequestManager.getInstance().getStickClient().executeRPCCall(RPCCall.TUNNEL_SIP, params, status, this);
    }

    /**
     * A frame is the 26-byte prefix, the 4-byte little-endian index and 128 data bytes: 316 hex
     * chars, length 158. Block 2 carries "02000000" as its index.
     */
    private void transmitBlob() {
        Log.i("BLOB COUNT", "****FW: transmitBlob" + String.format("%s", blobIndex));
        if (blobLoaded == false) {
            blobHex = readNextBlob();
        }
        String blob = "0C200001000101000000000D0000000000050000008700130B04" + toLittleEndianHex(blobIndex) + blobHex;
        JSONObject params = new JSONObject();
        try {
            params.put("length", blob.length() / 2);
            params.put("data", blob);
        } catch (JSONException e) {
            e.printStackTrace();
            errorMessage = getString(R.string.firmwareStartRequestError);
            abortUpload();
        }
        // The cancel check runs after the frame is built, so a cancel takes effect at the next
        // block send.
        if (cancelled) {
            errorMessage = "";
            abortUpload();
        } else if (!endOfFile) {
            lastSentIndex = blobIndex;
            RPCRequestManager.getInstance().getStickClient().executeRPCCall(RPCCall.TUNNEL_SIP, params, blob, this);
            // prefetch the next blob for the following call
            blobHex = readNextBlob();
        } else {
            sendNextBlob();
        }

        // Increments on every path, including cancel and end of stream.
        blobIndex++;
    }

    /**
     * Opens a separate stream so the shared stream's position stays put. The parameter shadows the
     * field, so the field blobIndex does not change.
     */
    private void transmitSingleBlob(int blobIndex) {
        Log.d(logTag, String.format("****FW: Single FW Service TransmitSingleBlob: %s", blobIndex));
        byte[] buffer = new byte[128];
        String singleBlob = "";
        try {
            InputStream blobStream = getResources().openRawResource(firmwareResId);
            // 52 is the 4 skipped bytes plus the 48-byte header; block 3 gives 52 + 384 = 436.
            blobStream.skip(52 + (long) blobIndex * 128);
            int len = blobStream.read(buffer, 0, 128);
            blobStream.close();
            singleBlob = bytesToHex(buffer);
        } catch (Exception e) {
            errorMessage = getString(R.string.firmwareStartRequestError);
            errorMessage = getString(R.string.firmwareStartRequestError);
            abortUpload();
            return;
        }

        String blob = "0C200001000101000000000D0000000000050000008700130B04" + toLittleEndianHex(blobIndex) + singleBlob;
        JSONObject params = new JSONObject();
        try {
            params.put("length", blob.length() / 2);
            params.put("data", blob);
        } catch (JSONException e) {
            e.printStackTrace();
            errorMessage = getString(R.string.firmwareStartRequestError);
            abortUpload();
        }
        // Recording the index here means a rejected resend is queued again under the same block.
        lastSentIndex = blobIndex;
        RPCRequestManager.getInstance().getStickClient().executeRPCCall(RPCCall.TUNNEL_SIP, params, blob, this);
    }


    /**
     * The parameter shadows the field errorMessage. Only a timeout is resent, up to 10 times in a
     * row, because any reply resets retryCount. The resend passes the request's data string to
     * createCustomCommandRequest with this as listener. Any other error, or an 11th timeout,
     * aborts and leaves the field errorMessage unchanged.
     */
    @Override
    public void communicationFailure(RPCCall rpcCall, JSONObject originalRequest, String errorMessage) {
        if (errorMessage.equals(getString(R.string.manualTimeOutError)) && retryCount < 10) {
            retryCount++;
            RPCRequestManager.getInstance().createCustomCommandRequest(originalRequest.optString("data"), this);
        } else {
            abortUpload();
            cancelled = false;
        }
    }

    @Override
    public void didUpdateDataFromRPC(RPCCall rpcCall, RPCResponse result) {
        // A reply ends any run of timeouts, so the retry budget starts over.
        retryCount = 0;
        lastResponse = null;
        if (RPCCall.TUNNEL_SIP == rpcCall) {
            try {
                lastResponse = new JSONObject(result.getResult());
                // getString throws JSONException when a key is missing; the catch below turns that
                // into an abort.
                String length = lastResponse.getString("length");
                String data = lastResponse.getString("data");
                ReplyResult response = parseResponse(data);
                // A fault is anything but accepted and complete. An "FF" status reply is accepted
                // but not complete, so it counts as a fault.
                boolean fault = !response.accepted || response.complete != true;
                switch (response.stage) {
                    case 2: {
                        if (fault) {
                            errorMessage = getString(R.string.firmwareStartRequestError);
                            abortUpload();
                        } else {
                            sendPollStatus();
                        }
                        break;
                    }
                    // A fault polls again after 3000 ms on the main looper, up to 50 times, about
                    // 150 seconds. statusRetries also increments on the abort branch.
                    case 3: {
                        if (fault) {
                            if (statusRetries < 50) {
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendPollStatus();
                                    }
                                }, 3000);
                            } else {
                                errorMessage = getString(R.string.firmwareStartRequestError);
                                abortUpload();
                            }
                            statusRetries++;
                        } else {
                            transmitBlob();
                        }
                        break;
                    }
                    // parseResponse leaves index at 0, so a rejected block is queued under
                    // lastSentIndex. Streaming goes on either way, and after end of stream the
                    // queue is drained.
                    case 4: {
                        if (!response.complete || !response.accepted) {
                            response.index = lastSentIndex;
                            pendingBlobs.add(response);
                        }
                        if (!endOfFile) {
                            transmitBlob();
                        } else {
                            sendNextBlob();
                        }
                        break;
                    }
                    case 5: {
                        if ((response.accepted != true) || (response.complete != true)) {
                            errorMessage = getString(R.string.firmwareCrcStartRequestError);
                            abortUpload();
                        } else {
                            requestCrcCheck();
                        }

                        break;
                    }
                    // An accepted and complete reply sends no request from this case.
                    case 6: {
                        if ((response.accepted == true) && (response.complete == true)) {
                        } else {
                            errorMessage = getString(R.string.firmwareCrcStartRequestError);
                            abortUpload();
                        }
                        break;
                    }
                    // Both false aborts and both true sends the verify request. A mixed reply,
                    // such as "FF", asks for the CRC again after 3 seconds, for up to 300 stage-7
                    // replies, about 900 seconds.
                    case 7: {
                        pollCount++;
                        if (response.complete == false && response.accepted == false) {
                            errorMessage = getString(R.string.firmwareCrcStartRequestError);
                            abortUpload();
                        } else if ((response.accepted == true) && (response.complete == true)) {
                            sendVerifyRequest();
                        } else if (pollCount < 300) {
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    requestCrcCheck();
                                }
                            }, 3000);

                        } else {
                            errorMessage = getString(R.string.firmwareCrcStartRequestError);
                            abortUpload();
                        }
                        break;
                    }
                    // Success closes the upload and disconnects the RPC client.
                    case 8: {
                        if ((response.accepted == true) && (response.complete == true)) {
                            finishUpload();
                            RPCRequestManager.getInstance().disconnectClient();
                        } else {
                            errorMessage = getString(R.string.firmwareReadyRequestError);
                            abortUpload();
                        }
                        break;
                    }
                    default:
                        break;
                }
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
                lastResponse = null;
                errorMessage = getString(R.string.firmwareReadyRequestError);
                abortUpload();
            }
        } else {
            try {
                lastResponse = new JSONObject(result.getResult());
            } catch (JSONException e) {
                e.printStackTrace();
                lastResponse = null;
                errorMessage = getString(R.string.firmwareReadyRequestError);
                abortUpload();
            }
        }
    }

    /**
     * Uses float division: 50 of 200 blocks gives 0.25. With both values at 0, 0f / 0f gives NaN.
     */
    public float getProgress() {
        return (float) blobIndex / totalBlobs;
    }

    /**
     * Offsets count hex chars, so 46 is byte 23. With "160B" the stage is at 50–52 and the status
     * at 52–54. "FF" means accepted but not complete; otherwise status 0 means both true and above
     * 0 means both false. For any other prefix, accepted needs "0F0B", 50–52 is completion (0
     * means complete), and 52–54 is the stage. Fields go through base-10 parseInt. So "160B" then
     * "04" "00" gives stage 4, accepted and complete. A reply shorter than 54 chars makes
     * substring throw.
     */
    public ReplyResult parseResponse(String response) {
        ReplyResult result = new ReplyResult();

        // the reply type sits at hex offset 46, followed by status/stage fields
        String prefix = response.substring(46, 50);
        if (prefix.equals("160B")) {
            String success = response.substring(52, 54);
            result.stage = Integer.parseInt(response.substring(50, 52));
            if (success.equals("FF")) {
                result.accepted = true;
                result.complete = false;
            } else {
                result.accepted = (Integer.parseInt(success) > 0) ? false : true;
                result.complete = (Integer.parseInt(success) > 0) ? false : true;
            }
        } else {
            result.accepted = prefix.equals("0F0B");
            String complete = response.substring(50, 52);
            String stage = response.substring(52, 54);
            result.complete = Integer.parseInt(complete) > 0 ? false : true;
            result.stage = Integer.parseInt(stage);
        }
        // The index is always 0 whatever the reply holds; the blob reply handler sets the real
        // blob position before queuing.
        try {
            String blobIndex = response.substring(54);
            result.index = 0;
        } catch (Exception e) {
            result.index = 0;
            errorMessage = getString(R.string.firmwareStartRequestError);
        }
        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Stores the resource id, resets the per-upload fields, counts blocks and sends the header;
     * everything after runs from reply callbacks.
     */
    public void startUpload(Activity act, int params) {
        Log.d(logTag, "****FW: Single FW Service Start Upload");
        activity = act;
        errorMessage = "";
        cancelled = false;
        firmwareResId = params;
        uploadDone = false;
        blobIndex = 0;
        totalBlobs = getBlobCount();
        sendFirmwareHeader();
    }

    /**
     * Returned by onBind so a bound client can call startUpload, isUpdating and getProgress on
     * this same instance.
     */
    public class LocalBinder extends Binder {
        public SingleFirmwareUpdateService getService() {
            return SingleFirmwareUpdateService.this;
        }
    }

    /**
     * One parsed reply. index holds a real block position only after case 4 sets it.
     */
    public class ReplyResult {
        public int stage;
        public boolean accepted;
        public boolean complete;
        public int index;

        public ReplyResult() {
            stage = 0;
            accepted = false;
            complete = false;
            index = 0;
        }
    }
}
