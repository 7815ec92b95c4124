/*
 * Queues JSON-RPC requests in a static FIFO and sends them one at a time over one shared OkHttp
 * WebSocket, as text or, when encryptData is set, as bytes encrypted with the controller key.
 * doJSONRequest enqueues a request, then either sends the queue head at once or opens the socket,
 * whose onOpen sends it. Each send arms a 20 s failsafe timer. A reply whose id matches the
 * in-flight request cancels that timer, dequeues the request, hands the reply to its callback and
 * sends the next one. Closures, failures and timer expiry resend the same head through
 * retryCommandRequest, which rebuilds the socket.
 */
package com.zaltatro.rainbirdlib.rpc;

import android.util.Log;

import com.zaltatro.rainbirdlib.R;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.utilities.RBEncryptionUtility;

import okio.ByteString;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidParameterSpecException;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Sends queued JSON-RPC requests one at a time over a single WebSocket. The queue, the in-flight
 * request, the socket and the failsafe timer are static, so every instance shares them, and so
 * is lockObject.
 */
public class RBJSONWebSocketClient extends RBJSONRPCClient {
    /**************** STATIC CONSTANTS **************/

    static int WEB_SOCKET_CONNECTION_TIMEOUT = 20;
    /**
     * Seconds, like the connection timeout above; each is passed with TimeUnit.SECONDS to the
     * builder in createWebSocket.
     */
    static int WEB_SOCKET_CALL_TIMEOUT = 8;
    static int WEB_SOCKET_READ_TIMEOUT = 8;
    static int WEB_SOCKET_WRITE_TIMEOUT = 8;
    static int WEB_SOCKET_PING_INTERVAL = 10;

    /*********** STATIC VARIABLES ***************/

    private static final FIFOQueue<RBWSRequest> requestFIFOQueue = new FIFOQueue<>();
    /**
     * Null means nothing is in flight. While set, it is the queue head, which stays in the queue
     * until nextRequest removes it, so a retry can resend it.
     */
    private static volatile RBWSRequest requestInProgress = null;
    /**
     * The one current socket; listener callbacks compare their socket against it to ignore events
     * from a socket that has already been replaced.
     */
    private static WebSocket webSocket = null;
    /**
     * Set true only in onOpen and false on close or disconnect; a created but unopened socket
     * still reads false.
     */
    private static boolean isSocketOpen = false;
    private static final Object lockObject = new Object();
    private static java.util.Timer timeoutFailedTimer;

    /**
     * setServiceUrl empties the shared queue and closes the shared socket before the new one is
     * created, so constructing another client drops requests queued through any instance.
     */
    public RBJSONWebSocketClient(String serviceUrl) {
        Log.d(RBJSONWebSocketClient.class.toString(), "--------> RBJSONWebSocketClient constructor");
        setServiceUrl(serviceUrl);
        createWebSocket();
    }

    /******************* INSTANCE METHODS **************************/

    private void createWebSocket() {

        Log.d(RBJSONWebSocketClient.class.toString(), "--------> createWebSocket");

        // A new OkHttpClient and listener are built on every call, but they are used only when no
        // socket exists yet (see the null check below).
        OkHttpClient okHttpClient =
                new OkHttpClient.Builder()
                        .connectTimeout(WEB_SOCKET_CONNECTION_TIMEOUT, TimeUnit.SECONDS)
                        .callTimeout(WEB_SOCKET_CALL_TIMEOUT, TimeUnit.SECONDS)
                        .readTimeout(WEB_SOCKET_READ_TIMEOUT, TimeUnit.SECONDS)
                        .writeTimeout(WEB_SOCKET_WRITE_TIMEOUT, TimeUnit.SECONDS)
                        .pingInterval(WEB_SOCKET_PING_INTERVAL, TimeUnit.SECONDS)
                        .cache(new Cache(ZaltaTroApplication.getContext().getCacheDir(), 5 * 1024 * 1024)) // 5 MiB cap
                        .build();

        final WebSocketListener webSocketListener = new WebSocketListener() {


            @Override
            public void onMessage(WebSocket webSocket, String text) {
                super.onMessage(webSocket, text);
                Log.d("* WEB SOCKET DEBUG Ok", "onMessage::" + text);

                // Taken before parsing because every nonzero-code branch below reports through it;
                // a text frame is expected only while a request is in flight.
                ClientCallback cb = requestInProgress.getClientCallBack();

                // Stays 0 when the reply has no "error" object: getJSONObject throws, the
                // exception is caught, and a normal result falls into case 0.
                int code = 0;
                try {
                    JSONObject jsonObj = new JSONObject(text);
                    JSONObject jsonObjError = jsonObj.getJSONObject("error");
                    code = jsonObjError.getInt("code");
                } catch (JSONException e) {
                    Log.e("WSClient", String.valueOf(e.getMessage()));
                }

                String stringResource = ZaltaTroApplication.getContext().getString(R.string.networkError);

                // A nonzero code fails the in-flight request: the timer is cancelled, the callback
                // gets a localized error and the head is dequeued. Codes 2, 15 and 21 also close
                // the socket first.
                switch(code){
                    case 0:
                        try {
                            // Code 0 is routed by id; lookForCallBack cancels the timer and
                            // advances the queue only when the id matches.
                            lookForCallBack(text);
                        } catch (Exception e) {
                            Log.e("WSClient", String.valueOf(e.getMessage()));
                        }
                        break;

                    case 2:
                        stringResource = ZaltaTroApplication.getContext().getString(R.string.lockedOutError);
                        RBJSONWebSocketClient.this.disconnect();
                        failsSafeAbort();
                        cb.dataReceived(null, new RBJSONRPCException(stringResource, new Throwable("Bad callback.")));
                        nextRequest();
                        break;

                    case 4:
                        stringResource = ZaltaTroApplication.getContext().getString(R.string.internalControllerError);
                        failsSafeAbort();
                        cb.dataReceived(null, new RBJSONRPCException(stringResource, new Throwable("Bad callback.")));
                        nextRequest();

                        break;


                    case 6:
                        stringResource = ZaltaTroApplication.getContext().getString(R.string.badRequestError);
                        failsSafeAbort();
                        cb.dataReceived(null, new RBJSONRPCException(stringResource, new Throwable("Bad callback.")));
                        nextRequest();
                        break;


                    case 21:
                        stringResource = ZaltaTroApplication.getContext().getString(R.string.controllerUnavailableError);
                        RBJSONWebSocketClient.this.disconnect();
                        failsSafeAbort();
                        cb.dataReceived(null, new RBJSONRPCException(stringResource, new Throwable("Bad callback.")));
                        nextRequest();                        break;

                    case 15:
                        stringResource = ZaltaTroApplication.getContext().getString(R.string.badPasswordError);
                        RBJSONWebSocketClient.this.disconnect();
                        failsSafeAbort();
                        cb.dataReceived(null, new RBJSONRPCException(stringResource, new Throwable("Bad callback.")));
                        nextRequest();
                        break;

                    // Other nonzero codes end the same way: timer cancelled, callback told, head
                    // dequeued.
                    default:
                        cb.dataReceived(null, new RBJSONRPCException(ZaltaTroApplication.getContext().getString(R.string.unknownError)));
                        failsSafeAbort();
                        cb.dataReceived(null, new RBJSONRPCException(stringResource, new Throwable("Bad callback.")));
                        nextRequest();
                        break;

                }

            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                super.onMessage(webSocket, bytes);
                Log.d("* WEB SOCKET DEBUG Ok", "onMessage::binary");
                String dataString;
                try {
                    // Binary frames are decrypted with the controller key and then routed by id,
                    // like text replies, without the error-code switch. A decryption or parse
                    // error is only logged, so the failsafe timer stays armed.
                    dataString = RBEncryptionUtility.decryptRequest(true, RPCRequestManager.getInstance().getControllerKey(), bytes.toByteArray());
                    lookForCallBack(dataString);
                } catch (Exception e) {
                    Log.e("WSClient", String.valueOf(e.getMessage()));
                }
            }


            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                super.onClosed(webSocket, code, reason);
                // Events from a replaced socket are ignored. When the field is null, as after
                // disconnect, the event is still handled.
                if (RBJSONWebSocketClient.webSocket != null && webSocket != RBJSONWebSocketClient.webSocket) {
                    return;
                }
                setSocketOpen(false);
                Log.d("* WEB SOCKET DEBUG Ok", "onClosed reason: "+ reason);
                Log.d("* WEB SOCKET DEBUG Ok", String.format("onClosed request count: %d" ,getRequestFIFOQueue().size()));
                // disconnect, which retryCommandRequest calls, sets timeouts to 3. So after a
                // single retry, later closes go to reconnect until a successful send resets the
                // count to 0.
                if(timeouts <3) {
                    timeouts++;
                    retryCommandRequest();
                }else{
                    reconnect();
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                super.onClosing(webSocket, code, reason);
                Log.d("* WEB SOCKET DEBUG Ok", "onClosing reason: " + reason + String.format(" code: %d", code) );
                Log.d("* WEB SOCKET DEBUG Ok", String.format("onClosing request count: %d" ,getRequestFIFOQueue().size()));
            }


            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                super.onFailure(webSocket, t, response);
                Log.d("* WEB SOCKET DEBUG Ok", "onFailure reason: "+t.getMessage());
                if(response!=null) {
                    Log.d("* WEB SOCKET DEBUG Ok", "onFailure" + response.message());
                }
                if (RBJSONWebSocketClient.webSocket != null && webSocket != RBJSONWebSocketClient.webSocket) {
                    return;
                }
                // Once 3 retries are used up, the current socket's failure drops that socket, so
                // the next call opens a new one, and answers the pending request with a network error.
                if(timeouts<3) {
                    timeouts++;
                    Log.d("* WEB SOCKET DEBUG Ok", "************socket retry**************");
                    retryCommandRequest();
                } else if (webSocket == RBJSONWebSocketClient.webSocket) {
                    RBJSONWebSocketClient.this.disconnect();
                    if (requestFIFOQueue.isEmpty()) {
                        return;
                    }
                    // The callback is read before nextRequest dequeues the head it belongs to.
                    ClientCallback cb = requestFIFOQueue.peek().getClientCallBack();
                    nextRequest();
                    cb.dataReceived(null, new RBJSONRPCException(ZaltaTroApplication.getContext().getString(R.string.networkError)));
                }
            }

            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                super.onOpen(webSocket, response);
                Log.d("* WEB SOCKET DEBUG Ok", "Socket opened: " + response.message());

                setSocketOpen(true);

                try {
                    // A newly opened socket sends the queue head, which resumes any request left
                    // waiting by a retry or reconnect.
                    sendRequestFromList();
                } catch (Exception e) {
                    Log.e(RBJSONWebSocketClient.class.toString(), String.valueOf(e.getMessage()));
                }

            }
        };

        if(webSocket==null) {

            Log.d("* WEB SOCKET DEBUG Ok", "Socket opening: " + this.getServiceUrl());

            webSocket = okHttpClient.newWebSocket(new Request.Builder().url(this.getServiceUrl()).cacheControl(
                            new CacheControl.Builder().noCache().build()).build(),
                    webSocketListener);
        }
    }




    /**
     * Clearing the field, not only cancelling, lets setFailSafeSocketTimer build a fresh Timer
     * next time.
     */
    private void failsSafeAbort() {
        Log.d(RBJSONWebSocketClient.class.toString(), "--------> failsSafeAbort");
        if(timeoutFailedTimer != null) {
            timeoutFailedTimer.cancel();
            timeoutFailedTimer = null;
        }
    }


    /**
     * Assumes the head is the in-flight request, which holds because sendRequestFromList only ever
     * sends peek().
     */
    private void nextRequest() {
        Log.d(RBJSONWebSocketClient.class.toString(), "--------> nextRequest");
        synchronized (lockObject) {
            requestInProgress = null;
            requestFIFOQueue.dequeue();
        }
    }

    /**
     * Only reached after the retry budget is spent. A pending request is cleared and dequeued,
     * and its callback receives a "reconnect" error.
     */
    private void reconnect() {
        // The callback is captured before nextRequest clears requestInProgress.
        if(requestInProgress!=null) {
            ClientCallback cb = requestInProgress.getClientCallBack();
            nextRequest();
            cb.dataReceived(null, new RBJSONRPCException("reconnect",null));
        } else {
            // With nothing in flight and an empty queue the socket is closed. A non-empty queue is
            // left waiting for the next doJSONRequest or socket open.
            if(requestFIFOQueue.isEmpty()) {
                disconnect();
            }
        }
    }

    private void retryCommandRequest() {
        try {
            // Clearing this lets sendRequestFromList claim the same head again, because it was
            // never dequeued.
            requestInProgress = null;
            disconnect();
            if (!requestFIFOQueue.isEmpty()) {
                createWebSocket();
                // disconnect left isSocketOpen false, so this call takes the not-open branch: the
                // socket just created is closed and replaced, and the resend happens in the
                // replacement's onOpen.
                sendRequestFromList();
            }
        } catch (BadPaddingException | NoSuchPaddingException | NoSuchAlgorithmException | IllegalBlockSizeException | InvalidKeyException | InvalidParameterSpecException e) {
            Log.e("WSClient", String.valueOf(e.getMessage()));
        } catch (Exception e) {

            if (requestInProgress != null) {
                ClientCallback cb = requestInProgress.getClientCallBack();
                cb.dataReceived(null, new RBJSONRPCException(ZaltaTroApplication.getContext().getString(R.string.networkError), e));
            }
        }
    }

    private void sendRequestFromList() throws BadPaddingException, NoSuchPaddingException, NoSuchAlgorithmException, IllegalBlockSizeException, InvalidKeyException, InvalidParameterSpecException {
        Log.d(RBJSONWebSocketClient.class.toString(), "RBJSONWebSocketClient::sendRequestFromList q count " + requestFIFOQueue.size());

        // Checked again under the lock so that only one concurrent caller claims the head; the
        // rest return.
        if (requestInProgress == null) {
            RBWSRequest theObject = null;

            synchronized (lockObject) {
                if (requestInProgress != null) {
                    return;
                }
                theObject = requestFIFOQueue.peek();
                requestInProgress = theObject;
            }

            // A null head means the queue is empty, and nothing is sent.
            if (theObject != null) {
                String jsonRequestString = null;

                synchronized (lockObject) {
                    jsonRequestString = theObject.getRequest();
                }

                //Prevent multiple calls
                requestInProgress = theObject;

                // Sending needs a socket that has reached onOpen; otherwise the branch below
                // rebuilds the socket.
                if (webSocket != null && isSocketOpen == true) {
                    Log.d(RBJSONWebSocketClient.class.toString(), "queueSize " + webSocket.queueSize());

                    boolean sent = false;
                    if (encryptData == true) {

                        // The request is encrypted with the controller key and sent as a binary
                        // frame; the onMessage for binary frames decrypts replies with the same
                        // key.
                        byte[] data = RBEncryptionUtility.encryptRequest(RPCRequestManager.getInstance().getControllerKey(), jsonRequestString);
                        sent = webSocket.send(ByteString.of(data));
                        if (sent)
                            Log.d(RBJSONWebSocketClient.class.toString(), "Sent!OkRequest(fromList): " + jsonRequestString + " encryptData " + encryptData + " commandCount " + RPCRequestManager.getCommandCount());
                        else
                            Log.d(RBJSONWebSocketClient.class.toString(), "Failed!OkRequest(fromList): " + jsonRequestString + " encryptData " + encryptData + " commandCount " + RPCRequestManager.getCommandCount());

                    } else {
                        sent = webSocket.send(jsonRequestString);
                        if (sent)
                            Log.d(RBJSONWebSocketClient.class.toString(), "Sent!OkRequest(fromList): " + jsonRequestString + " encryptData " + encryptData + " commandCount " + RPCRequestManager.getCommandCount());
                        else
                            Log.d(RBJSONWebSocketClient.class.toString(), "Failed!OkRequest(fromList): " + jsonRequestString + " encryptData " + encryptData + " commandCount " + RPCRequestManager.getCommandCount());
                    }


                    if (sent) {

                        // A successful send arms the failsafe and restores the full retry count of
                        // 3.
                        setFailSafeSocketTimer();
                        timeouts=0;

                    } else {
                        // send returned false, so the socket is rebuilt and the same head is
                        // resent.
                        retryCommandRequest();

                    }
                } else {
                    Log.d(RBJSONWebSocketClient.class.getSimpleName(), "*******DEBUG*******OkRequest: Socket not open");
                    // Released so that the new socket's onOpen can claim and send the head again.
                    requestInProgress = null;

                    if(isSocketOpen == false){
                        webSocket.close(1000, "need to reconnect");
                        webSocket = null;
                    }


                    // Opens a replacement socket, because the field was just set to null.
                    createWebSocket();

                }
            }
        }
    }


    /**
     * Arms a single 20 s timeout after each send. The reply handlers cancel it and clear
     * timeoutFailedTimer, since a cancelled Timer cannot schedule again.
     */
    private void setFailSafeSocketTimer() {
        Log.d(RBJSONWebSocketClient.class.toString(), "--------> setFailsafeTimer");
        if(timeoutFailedTimer == null) {
            timeoutFailedTimer = new java.util.Timer();
            Log.d("* WEB SOCKET DEBUG Ok", "Creating new failsafe 20s timer");
        }
        try {
            // If another send runs before a reply cancels the timer, the same Timer gets another
            // task. A cancelled Timer throws IllegalStateException here, which is only logged.
            timeoutFailedTimer.schedule(
                    new java.util.TimerTask() {
                        @Override
                        public void run() {
                            Log.d("* WEB SOCKET DEBUG Ok", "Something went wrong trying this again after 20s");
                            // Fires 20000 ms after the send and retries whatever count timeouts
                            // holds.
                            retryCommandRequest();
                        }
                    },
                    20000
            );
        } catch (IllegalStateException e) {
            Log.d("* WEB SOCKET DEBUG Ok", String.valueOf(e.getMessage()));
        }
    }


    public void clearQueue() {
        synchronized (lockObject) {
            // Drops queued requests without calling their callbacks.
            getRequestFIFOQueue().removeAll();
            requestInProgress = null;
        }
    }


    /****************** OVERRIDDEN INSTANCE METHODS *************************/

    @Override
    public void disconnect() {
        Log.d(RBJSONWebSocketClient.class.toString(), "--------> disconnect");
        // A count of 3 makes this socket's later onClosed take the reconnect path instead of
        // retrying, because the field is null by then.
        timeouts=3;
        if(webSocket!=null) {

            Log.d(RBJSONWebSocketClient.class.toString(), "--------> disconnect calling websocket.disconnect Ok");

            // Code 1000 is the WebSocket normal-closure status.
            webSocket.close(1000,
                    "Done with socket for now.");

            webSocket = null;
        }
        setSocketOpen(false);
        if(timeoutFailedTimer != null) {
            timeoutFailedTimer.cancel();
            timeoutFailedTimer = null;
        }
    }

    @Override
    public boolean activeConnection() {
        // True only between onOpen and the next close or disconnect.
        return isSocketOpen;
    }

    @Override
    public void cancelAll() {
        Log.d(RBJSONWebSocketClient.class.toString(), "--------> cancelAll");
        // The queue is emptied first so that reconnect, run from the close event, finds nothing to
        // fail or resend.
        this.clearQueue();
        this.disconnect();
    }

    @Override
    protected void doJSONRequest(JSONObject request, ClientCallback cb) {
        Log.d(RBJSONWebSocketClient.class.toString(), "RBJSONWebSocketClient::doJSONRequest::" + request.toString());

        try {

            // A request without an integer "id" throws here, and its callback receives a network
            // error; the id is later matched against the reply.
            int theId = request.getInt("id");

            synchronized (lockObject) {
                final RBWSRequest rbRequest = new RBWSRequest(theId, request.toString(), null, cb);
                requestFIFOQueue.enqueue(rbRequest);
            }

            // With no open socket, createWebSocket opens one only if none exists, and its onOpen
            // sends the queued request.
            if (isSocketOpen == true) {
                sendRequestFromList();
            } else {
                createWebSocket();
            }

        } catch (Exception e) {

            RBJSONRPCException rbJSONRPCException;
            String exceptionMessage = String.valueOf(e.getMessage());

            if (exceptionMessage.contains("send failed")) {
                rbJSONRPCException = new RBJSONRPCException(ZaltaTroApplication.getContext().getString(R.string.networkError), e);
            } else {
                rbJSONRPCException = new RBJSONRPCException(ZaltaTroApplication.getContext().getString(R.string.networkError), e);
            }

            cb.dataReceived(null, rbJSONRPCException);

        }
    }

    @Override
    public void setServiceUrl(String serviceUrl) {
        // The count set to 0 here is replaced by 3 in disconnect, so retries stay off until the
        // first successful send.
        super.setServiceUrl(serviceUrl);
        Log.d(RBJSONWebSocketClient.class.toString(), "--------> setServiceUrl: " + serviceUrl);
        synchronized (lockObject) {
            requestFIFOQueue.removeAll();
        }
        timeouts=0;
        this.disconnect();
    }


    /*********** STATIC METHODS ***************/
    private static FIFOQueue getRequestFIFOQueue() {
        return requestFIFOQueue;
    }

    private static void setSocketOpen(boolean socketIsOpen) {
        isSocketOpen = socketIsOpen;
    }

    @SuppressWarnings("unused")
    private void lookForCallBack(String jsonResponseString) throws JSONException, BadPaddingException, NoSuchPaddingException, NoSuchAlgorithmException, IllegalBlockSizeException, InvalidKeyException, InvalidParameterSpecException {
        ClientCallback callback;
        Log.d(RBJSONWebSocketClient.class.toString(), "--------> lookForCallBack");
        JSONObject jsonResponseObject = new JSONObject(jsonResponseString);
        int returnedJsonId = jsonResponseObject.getInt("id");

        // Read before the id check; a reply to a request that is no longer in flight has no slot
        // to land in.
        callback = requestInProgress.getClientCallBack();

        // A reply with another id is dropped, and the armed timer will later resend the head.
        if (requestInProgress.getId() == returnedJsonId) {
            failsSafeAbort();
            // The head is dequeued before the callback runs, so the callback sees the queue
            // already advanced and may enqueue new requests.
            nextRequest();
            if (jsonResponseObject.has("error")) {
                Object theError = jsonResponseObject.get("error");
                Log.d(RBJSONWebSocketClient.class.toString(), "OkResponse Error: " + theError);
                // Error replies still pass the whole reply object, together with an exception that
                // wraps its "error" value.
                callback.dataReceived(jsonResponseObject, new RBJSONRPCException(jsonResponseObject.get("error")));
            } else {
                Log.d(RBJSONWebSocketClient.class.toString(), "OkResponse result: " + jsonResponseObject);
                callback.dataReceived(jsonResponseObject, null);
            }

            // Chains the next queued request on the same socket.
            sendRequestFromList();

        }

    }




}
