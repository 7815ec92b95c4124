/*
 * Sends JSON-RPC requests as HTTP POSTs through a Volley queue and hands each parsed reply or
 * error to the caller's callback. doJSONRequest starts one background task per request. The task
 * builds a request whose body is either encrypted with the controller key or plain UTF-8 JSON,
 * waits on a future for the reply bytes, decodes them, parses them and checks the id and error
 * fields. Timeouts and unrecognised failures raise the inherited timeouts counter; at three the
 * client reports an error and disconnects, and disconnect or setServiceUrl reset the counter to
 * zero.
 */
package com.zaltatro.rainbirdlib.rpc;

import android.os.AsyncTask;

import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.RequestFuture;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.zaltatro.rainbirdlib.R;
import com.zaltatro.rainbirdlib.Solem.ble.Log;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.utilities.ArrayUtilities;
import com.zaltatro.rainbirdlib.utilities.RBEncryptionUtility;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the actual client object that sends network requests. It implements
 * against {@link RBJSONRPCClient}
 */
public class RBJSONVolleyClient extends RBJSONRPCClient {
    /**
     * Has no response cache and a single network thread, so requests go out one at a time.
     */
    private final RequestQueue mRequestQueue;
    /**
     * Set true by setServiceUrl and false by disconnect; reported by activeConnection().
     */
    private boolean activeConnection;

    /**
     * Background tasks that disconnect can cancel; guarded by its own monitor. Entries are only
     * removed in bulk, by disconnect or setServiceUrl.
     */
    private final ArrayList<SendHttpRequest> sentTasks;

    public RBJSONVolleyClient(String serviceUrl) {
        super();

        // Instantiate the cache
        int DEFAULT_DISK_USAGE_BYTES = (int) (1024 * 1024 * 1.0F); // 1MB
        DiskBasedCache cache = new DiskBasedCache(ZaltaTroApplication.getContext().getCacheDir(), DEFAULT_DISK_USAGE_BYTES);

        // HurlStack sends each request through HttpURLConnection.
        com.android.volley.toolbox.BasicNetwork networkImpl = new com.android.volley.toolbox.BasicNetwork(new HurlStack());


        // The third argument is the number of network dispatcher threads.
        mRequestQueue = new RequestQueue(new NoCache(), networkImpl, 1);
        setTimeouts(0);
        sentTasks = new ArrayList<>();
        // Must come after sentTasks is assigned, because setServiceUrl locks and clears that list.
        setServiceUrl(serviceUrl);
        // The queue accepts requests before this, but none are sent until its threads start.
        mRequestQueue.start();
    }

    @Override
    public void cancelAll() {
        // disconnect stops and restarts the queue, and the queue is started again after its cache
        // is cleared.
        disconnect();
        mRequestQueue.getCache().clear();
        mRequestQueue.start();
    }

    private class SendHttpRequest extends AsyncTask<JSONObject, Void, Void> {
        private final RBJSONRPCClient.ClientCallback callback;

        SendHttpRequest(ClientCallback callback) {
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(JSONObject... params) {
            // Only the first argument is used; each task carries exactly one request.
            final JSONObject jsonRequest = params[0];

            // The future is both the success listener and the error listener, so a Volley error
            // surfaces as an ExecutionException from future.get.
            RequestFuture future = RequestFuture.newFuture();
            ZaltaTroRequest request = new ZaltaTroRequest(Request.Method.POST, getServiceUrl(), future, future, encryptData) {
                @Override
                public byte[] getBody() {
                        Log.i(RBJSONVolleyClient.class.getSimpleName()+" getBody", "Request: " + jsonRequest.toString()+" encryptData " + RBJSONVolleyClient.this.encryptData);
                        // If encryption throws, the callback gets a decrypt error from the network
                        // thread and an empty body is still sent.
                        if (RBJSONVolleyClient.this.encryptData) {
                            try {
                                return RBEncryptionUtility.encryptRequest(RPCRequestManager.getInstance().getControllerKey(), jsonRequest.toString());
                            } catch (Exception e) {
                                SendHttpRequest.this.callback.dataReceived(null, new RBJSONRPCException(ZaltaTroApplication.getContext().getString(R.string.failedToDecryptError), e));
                            }
                            return new byte[0];
                        }
                        else{
                            // Removes every backslash from the serialised JSON, including escaped
                            // slashes such as "\/", before UTF-8 encoding.
                            String temp = jsonRequest.toString().replace("\\", "");
                            return temp.getBytes(StandardCharsets.UTF_8);

                        }

                }
            };
            // Volley's socket timeout is twice requestTimeout, while future.get waits only
            // requestTimeout. With 5000 ms the wait gives up at 5000 ms, before the 10000 ms
            // socket timeout. With -1 retries DefaultRetryPolicy has no attempt left after the
            // first failure, so Volley never resends.
            request.setRetryPolicy(
                    new DefaultRetryPolicy(requestTimeout * 2,
                            -1,
                            1.0f));
            mRequestQueue.add(request);

            Byte[] output = null;
            try {
                //Returns a byte array for unencrypted data and an encrypted one for encrypted data
                output = (Byte[]) future.get(requestTimeout, TimeUnit.MILLISECONDS);
                String decryptedString="";
                if(encryptData){
                    try {
                        // If this throws, decryptedString stays empty, so new JSONObject("") below
                        // throws a JSONException that is only logged.
                        decryptedString = RBEncryptionUtility.decryptRequest(true, RPCRequestManager.getInstance().getControllerKey(), ArrayUtilities.byteObjectToPrimitives(output));
                    } catch (NoSuchAlgorithmException | BadPaddingException |
                            IllegalBlockSizeException | InvalidAlgorithmParameterException |
                            InvalidKeyException  | NoSuchPaddingException e) {
                        callback.dataReceived(null, new RBJSONRPCException(ZaltaTroApplication.getContext().getString(R.string.failedToDecryptError), e));
                    }

                }else{
                    decryptedString = new String(ArrayUtilities.byteObjectToPrimitives(output), StandardCharsets.UTF_8);
                }
                Log.i(RBJSONVolleyClient.class.getSimpleName(), "Response: " + decryptedString);
                // A task cancelled by disconnect returns without calling the callback.
                if(isCancelled()){
                    return null;
                }
                try {

                    JSONObject jsonResponse = new JSONObject(decryptedString);
                    // A response id that differs from the request id reports a network error;
                    // execution then continues to the error check below. The request must contain
                    // an integer "id", or getInt throws.
                    if(!jsonResponse.isNull("id") && jsonResponse.getInt("id") != jsonRequest.getInt("id")) {
                        callback.dataReceived(jsonResponse, new RBJSONRPCException(ZaltaTroApplication.getContext().getString(R.string.networkError)));
                    }

                    // A reply with no "error" key counts as success; otherwise its error value is
                    // wrapped in the exception.
                    if(!jsonResponse.has("error") || jsonResponse.get("error") == null)
                        callback.dataReceived(jsonResponse, null);
                    else
                        callback.dataReceived(jsonResponse, new RBJSONRPCException(jsonResponse.get("error")));
                } catch (JSONException e) {
                    Log.d(RBJSONVolleyClient.class.getSimpleName(), "jsonException: " + e.getMessage());
                    e.printStackTrace();
                }
            }catch(InterruptedException | TimeoutException e){
                Log.d(RBJSONVolleyClient.class.getSimpleName(), "volleyError: " + e.getMessage());
                if (isCancelled()) {
                    return null;
                }
                // Trace: the first timeout makes the count 1 and the second makes it 2, and each
                // of these resends the same JSON as a new task. The third makes it 3, reports
                // manualTimeOutError and disconnects, which resets the count to 0.
                if (++timeouts < 3) {
                    doJSONRequest(jsonRequest, callback);
                }else{
                    String err = ZaltaTroApplication.getContext().getString(R.string.manualTimeOutError);
                    callback.dataReceived(null, new RBJSONRPCException(err));
                    disconnect();
                }
            }catch(ExecutionException e){
                Log.d(RBJSONVolleyClient.class.getSimpleName(), "volleyError: " + e.getMessage());
                onExecutionException(request, e);
            }
            return null;
        }

        private void onExecutionException(ZaltaTroRequest request, ExecutionException e) {
            String err = null;
            // The error code is read from the request after its failure. Code 0 maps to unstable
            // internet only when the message mentions a failed connection; otherwise it falls
            // through as unknown.
            switch (request.getErrorCode()) {
                case 0:
                    if (e.getMessage().contains("Failed to connect to")) {
                        err = ZaltaTroApplication.getContext().getString(R.string.errUnstableInternet);
                    }
                    break;
                case 400:
                    err = ZaltaTroApplication.getContext().getString(R.string.badRequestError);
                    break;
                case 403:
                    err = ZaltaTroApplication.getContext().getString(R.string.badPasswordError);
                    break;
                case 420:
                    err = ZaltaTroApplication.getContext().getString(R.string.lockedOutError);
                    break;
                case 500:
                    err = ZaltaTroApplication.getContext().getString(R.string.internalControllerError);
                    break;
                case 503:
                    err = ZaltaTroApplication.getContext().getString(R.string.controllerUnavailableError);
                    break;
            }

            // unrecognised errors count towards the timeout limit
            if (err == null) {
                err = ZaltaTroApplication.getContext().getString(R.string.unknownError);
                timeouts++;
            }

            // too many failures: disconnect
            if (timeouts >= 3) {
                // This runs before the callback, so the callback sees a reset counter and an
                // inactive connection.
                disconnect();
            }
            // callback with no response object, and the error to deal with
            callback.dataReceived(null, new RBJSONRPCException(err));
        }
    }

    @Override
    public boolean activeConnection() {
        return activeConnection;
    }

    @Override
    public void disconnect() {
        // A filter that always returns true cancels every request in the queue.
        mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
        synchronized(sentTasks) {
            int taskCount = sentTasks.size();
            for (int i = 0; i < taskCount; i++) {
                SendHttpRequest task = sentTasks.get(i);
                // true interrupts the background thread, breaking a pending future.get.
                task.cancel(true);
            }
            sentTasks.clear();
        }
        activeConnection = false;
        timeouts = 0;
        // Stopping and restarting gives the queue fresh dispatcher threads, so it accepts requests
        // again after the cancellation.
        mRequestQueue.stop();
        mRequestQueue.start();
    }

    @Override
    protected void doJSONRequest(final JSONObject jsonRequest, final ClientCallback callback) {

        // With a null callback the request is dropped without being sent.
        if(callback != null) {
            // Once three failures have been counted, new requests fail at once until disconnect or
            // setServiceUrl resets the counter.
            if(timeouts < 3) {
                SendHttpRequest asyncTask = new SendHttpRequest(callback);
                synchronized (sentTasks) {
                    sentTasks.add(asyncTask);
                }
                // doInBackground receives jsonRequest as params[0].
                asyncTask.execute(jsonRequest);
            } else {
                String err = ZaltaTroApplication.getContext().getString(R.string.manualTimeOutError);
                callback.dataReceived(null, new RBJSONRPCException(err));
            }

        }
    }

    @Override
    public void setServiceUrl(String serviceUrl) {
        super.setServiceUrl(serviceUrl);
        synchronized(sentTasks) {
            // Drops tracking of earlier tasks without cancelling them, so a later disconnect does
            // not reach them.
            sentTasks.clear();
        }
        timeouts = 0;
        activeConnection = true;

    }
}
