/*
 * Sends JSON-RPC requests as HTTP POSTs through two static Volley queues, shared by every instance
 * and built by the first constructor call. One queue is plain; the other uses a TLS layer that
 * accepts a server whose leaf certificate matches one of two bundled SHA-256 fingerprints, or a
 * chain the platform trust store accepts. doJSONRequest builds the body, optionally encrypted with
 * the controller key, and picks a queue by whether the service URL contains "https". Responses and
 * errors are handed to the caller's ClientCallback on the main thread. The inherited timeouts
 * counter is shared by the error listener, onVolleyError and the guard at the start of each
 * request; disconnect() resets it.
 */
package com.zaltatro.rainbirdlib.rpc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.zaltatro.rainbirdlib.R;
import com.zaltatro.rainbirdlib.Solem.ble.Log;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.utilities.ArrayUtilities;
import com.zaltatro.rainbirdlib.utilities.RBEncryptionUtility;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.cert.Certificate;
import java.security.spec.InvalidParameterSpecException;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public class RBJSONClient extends RBJSONRPCClient {

    private static final String TAG = "RBJSONClient";
    /**
     * Lowercase hex SHA-256 fingerprints of the two bundled certificates, filled once by
     * grabCertificateFingerprints and compared against a server's leaf certificate.
     */
    private static String certificate1Fingerprint = null;
    private static String certificate2Fingerprint = null;
    /**
     * Created only when still null, so every later instance reuses the queues made by the first
     * constructor call.
     */
    private static RequestQueue requestQueue = null;
    private static RequestQueue requestQueueHttps = null;
    /**
     * Bound to the main looper so response parsing and callbacks run on the main thread.
     */
    private final Handler responseHandler;
    /**
     * Set true by setServiceUrl and false by disconnect; this is the value activeConnection()
     * reports.
     */
    private boolean activeConnection;
    /**
     * Incremented for every error this instance receives and never reset here, so from the third
     * error of any kind an UnknownHostException disconnects instead of retrying.
     */
    private int errorCount; //use in onErrorResponse

    public RBJSONClient(Context context, String serviceUrl) {
        setServiceUrl(serviceUrl);
        // setServiceUrl above has already reset timeouts and marked the connection active. If
        // building the pinned queue fails, getRequestQueueHttps falls back to a default queue, so
        // requestQueueHttps is not left null.
        if (requestQueueHttps == null)
            requestQueueHttps = getRequestQueueHttps(context);

        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context);
        responseHandler = new Handler(Looper.getMainLooper());
        // Each new client starts unencrypted until setEncryptData(true) is called.
        encryptData = false;
    }

    /**
     * Get the fingerprint of a certificate
     */
    private static String getFingerprint(X509Certificate c)
            throws NoSuchAlgorithmException, CertificateEncodingException {

        // The digest covers the whole DER-encoded certificate, giving 32 bytes and so a
        // 64-character hex string.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] publicKey = md.digest(c.getEncoded());

        StringBuilder hexString = new StringBuilder();
        for (byte aPublicKey : publicKey) {
            // "%02x" keeps leading zeros and formats negative bytes as unsigned, e.g. 10 becomes
            // "0a" and -1 becomes "ff".
            hexString.append(String.format("%02x", aPublicKey));
        }
        return hexString.toString();
    }

    /**
     * Matches only the leaf certificate against the bundled fingerprints; while a fingerprint is
     * still null, equals simply returns false for it. Digest errors are rethrown unchecked to the
     * trust manager or hostname verifier that called this.
     */
    private static boolean isControllerCertificate(X509Certificate c) {
        try {
            String fingerprint = getFingerprint(c);
            return fingerprint.equals(certificate1Fingerprint) || fingerprint.equals(certificate2Fingerprint);
        } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Any failure while building the pinned queue, such as a missing resource or a key store or
     * TLS setup error, is logged and replaced by a default Volley queue without the custom trust
     * manager.
     */
    private RequestQueue getRequestQueueHttps(Context context) {
        RequestQueue mRequestQueue;
        try {
            mRequestQueue = newRequestQueueHttps(context);
            return mRequestQueue;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            mRequestQueue = Volley.newRequestQueue(context);
            return mRequestQueue;

        }
    }

    /**
     * Each fingerprint is loaded only while it is null, so once both are set later calls return at
     * once, and a failure on the second still leaves the first cached.
     */
    private static void grabCertificateFingerprints(Context context) throws IOException, NoSuchAlgorithmException, CertificateException {
        if (certificate1Fingerprint != null && certificate2Fingerprint != null) {
            return;
        }
        InputStream in;
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // Two bundled raw certificate resources are parsed as X.509 and reduced to their
        // fingerprints.
        if (certificate1Fingerprint == null) {
            in = context.getResources().openRawResource(R.raw.fwcc20_controller_cert);
            X509Certificate certificate1 = (X509Certificate) cf.generateCertificate(in);
            certificate1Fingerprint = getFingerprint(certificate1);
            in.close();
        }
        if (certificate2Fingerprint == null) {
            in = context.getResources().openRawResource(R.raw.dev_controller_cert);
            X509Certificate certificate2 = (X509Certificate) cf.generateCertificate(in);
            certificate2Fingerprint = getFingerprint(certificate2);
            in.close();
        }
    }

    /**
     * Order matters here: fingerprints are loaded first, then the platform trust manager is
     * wrapped, installed in a TLS SSLContext, and attached to every connection the HurlStack
     * creates.
     */
    private static RequestQueue newRequestQueueHttps(Context context)
            throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {


        grabCertificateFingerprints(context);

        // A null KeyStore makes the factory use the platform's default trusted CAs. The first
        // trust manager is kept as the fallback for chains that match neither bundled certificate.
        final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        final X509TrustManager defaultTm = (X509TrustManager) tmf.getTrustManagers()[0];

        // Server chains are judged by their leaf: a leaf matching a bundled fingerprint is
        // accepted at once, and any other chain goes in full to the platform trust manager.
        TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // Always throws; this trust manager handles only server certificate checks.
                throw new CertificateException("Client certificate validation not supported");
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {

                // Guards the chain[0] access below.
                if (chain == null || chain.length == 0) {
                    throw new CertificateException("No certificates");
                }

                // Support self signed certificates
                if (isControllerCertificate(chain[0])) {
                    return;
                }

                // CA certificates
                try {
                    defaultTm.checkServerTrusted(chain, authType);
                } catch (CertificateException e) {
                    // The platform's reason is kept as the cause of the rethrown exception.
                    throw new CertificateException("Certificate not trusted by self-signed or system CA", e);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // Accepted issuers are those of the platform trust store; the bundled certificates
                // are not added.
                return defaultTm.getAcceptedIssuers();
            }
        }};

        // Install the pinning trust manager
        final SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered, and a null SecureRandom uses
        // the default source.
        sslContext.init(null, trustAllCerts, null);

        final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

        return Volley.newRequestQueue(context, new HurlStack() {
            @Override
            protected HttpURLConnection createConnection(URL url) throws IOException {
                // The cast holds for https URLs; doJSONRequest routes a request here when its
                // service URL contains "https".
                HttpsURLConnection httpsConn = (HttpsURLConnection) super.createConnection(url);
                httpsConn.setSSLSocketFactory(sslContext.getSocketFactory());

                // Ignore host name mismatch for the controller's own certificates
                httpsConn.setHostnameVerifier((String hostname, SSLSession session) -> {
                    // The hostname check is skipped when the peer's leaf matches a bundled
                    // fingerprint; otherwise the platform verifier decides. An exception while
                    // reading the peer certificates rejects the host.
                    try {
                        Certificate[] peer = session.getPeerCertificates();
                        if (peer.length > 0 && peer[0] instanceof X509Certificate
                                && isControllerCertificate((X509Certificate) peer[0])) {
                            return true;
                        }
                    } catch (Exception e) {
                        return false;
                    }
                    return defaultVerifier.verify(hostname, session);
                });

                // Set connection to persist
                httpsConn.setRequestProperty("Connection", "keep-alive");

                return httpsConn;
            }
        });

    }

    /**
     * Maps a status code to a localized message and reports it; it does nothing when there is no
     * network response or no body. An unlisted code, or status 0 without "Failed to connect to" in
     * the message, gives the unknown-error text and counts as a timeout, e.g. a 404 with timeouts
     * at 2 raises it to 3, which triggers disconnect() before the callback.
     */
    private void onVolleyError(VolleyError error, ClientCallback errorHandler) {
        if (error.networkResponse != null) {
            if (error.networkResponse.data != null) {
                String msg = null;
                switch (error.networkResponse.statusCode) {
                    case 0:
                        // Status 0 gets the unstable-internet message only when the error text
                        // mentions a failed connection.
                        if (Objects.requireNonNull(error.getMessage()).contains("Failed to connect to")) {
                            msg = ZaltaTroApplication.getContext().getString(R.string.errUnstableInternet);
                        }
                        break;

                    case 400:
                        msg = ZaltaTroApplication.getContext().getString(R.string.badRequestError);
                        break;

                    case 420:
                        msg = ZaltaTroApplication.getContext().getString(R.string.lockedOutError);
                        break;

                    case 403:
                        msg = ZaltaTroApplication.getContext().getString(R.string.badPasswordError);
                        break;

                    case 500:
                        msg = ZaltaTroApplication.getContext().getString(R.string.internalControllerError);
                        break;

                    case 503:
                        msg = ZaltaTroApplication.getContext().getString(R.string.controllerUnavailableError);
                        break;
                }

                if (msg == null) {
                    msg = ZaltaTroApplication.getContext().getString(R.string.unknownError);
                    timeouts++;
                }

                // Checked for every mapped status, so earlier timeouts plus this one can reach the
                // limit and disconnect.
                if (timeouts >= MAX_TIMEOUTS) {
                    disconnect();
                }
                errorHandler.dataReceived(null, new RBJSONRPCException(msg));


            }
        }
    }

    @Override
    public boolean activeConnection() {
        return activeConnection;
    }

    /**
     * A filter returning true for every request cancels all pending work on both queues; it leaves
     * the queues running and timeouts unchanged.
     */
    @Override
    public void cancelAll() {
        requestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request request) {
                return true;
            }
        });
        requestQueueHttps.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request request) {
                return true;
            }
        });
    }

    /**
     * Marks the client inactive and resets timeouts so the guard in doJSONRequest accepts requests
     * again. Only the queue matching the current URL is cancelled, has its cache cleared and is
     * stopped.
     */
    @Override
    public void disconnect() {
        activeConnection = false;
        timeouts = 0;
        RequestQueue mRequestQueue;

        if (getServiceUrl().contains("https")) {
            requestQueueHttps.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request request) {
                    return true;
                }
            });
            requestQueueHttps.getCache().clear();
            requestQueueHttps.stop();
            mRequestQueue = requestQueueHttps;
        } else {
            requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request request) {
                    return true;
                }
            });
            requestQueue.getCache().clear();
            requestQueue.stop();
            mRequestQueue = requestQueue;
        }

        // Restarting lets the same shared queue accept later requests after a disconnect.
        mRequestQueue.start();
    }

    /**
     * The guard runs only when a callback is given: with timeouts at MAX_TIMEOUTS the request is
     * refused at once. Without a callback the request is always queued.
     */
    @Override
    protected void doJSONRequest(final JSONObject jsonRequest, final ClientCallback errorHandler) {
        if (errorHandler != null) {
            if (timeouts >= MAX_TIMEOUTS) {
                errorHandler.dataReceived(null, new RBJSONRPCException(ZaltaTroApplication.getContext().getString(R.string.manualTimeOutError)));
                return;
            }
        }

        // Kept so a 500 error can report the request that caused it.
        String requestJSON = "JSON Request: " + jsonRequest.toString();

        Request req = new ZaltaTroRequest(Request.Method.POST, getServiceUrl(), new Response.Listener<Byte[]>() {
            @Override
            public void onResponse(Byte[] out) {
                // Volley delivers the boxed Byte[] body; parsing and the callback are moved to the
                // main thread.
                responseHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String jsonStr = null;

                            // encryptData is read when the reply arrives, not when the request was
                            // built, so changing it in between changes how the reply is decoded.
                            if (encryptData) {
                                try {
                                    jsonStr = RBEncryptionUtility.decryptRequest(true, RPCRequestManager.getInstance().getControllerKey(), ArrayUtilities.byteObjectToPrimitives(out));
                                } catch (NoSuchAlgorithmException | BadPaddingException |
                                         IllegalBlockSizeException | InvalidAlgorithmParameterException |
                                         InvalidKeyException | NoSuchPaddingException e) {
                                    errorHandler.dataReceived(null, new RBJSONRPCException(ZaltaTroApplication.getContext().getString(R.string.failedToDecryptError), e));
                                    // The callback already has the decryption error; the empty
                                    // string then fails to parse, and the JSONException catch
                                    // below ends handling without a second callback.
                                    jsonStr = "";
                                }
                            } else {
                                jsonStr = new String(ArrayUtilities.byteObjectToPrimitives(out), StandardCharsets.UTF_8);
                            }

                            Log.i(RBJSONClient.class + " AfterDecrypt", "Response: " + jsonStr);
                            try {
                                JSONObject jsonObject = new JSONObject(jsonStr);
                                // A differing id is only logged; the response is still delivered
                                // to the caller.
                                if (!jsonObject.isNull("id")) {
                                    Log.d(RBJSONClient.class.toString(), "requestID " + jsonRequest.getInt("id") + " responseID " + jsonObject.getInt("id"));
                                    if (jsonObject.getInt("id") != jsonRequest.getInt("id")) {
                                        Log.d(RBJSONClient.class.toString(), "mismatched " + jsonObject);
                                    }
                                }

                                // JSONObject.get never returns Java null, so any present "error"
                                // key, even JSON null, is reported as an exception with the
                                // response object attached.
                                if (jsonObject.has("error")) {
                                    Object hasError = jsonObject.get("error");
                                    Log.d(RBJSONClient.class.toString(), "requestID " + jsonRequest.getInt("id") + " responseID " + jsonObject.getInt("id") + " hasError " + hasError);

                                    if (hasError != null) {
                                        errorHandler.dataReceived(jsonObject, new RBJSONRPCException(jsonObject.get("error")));
                                        return; // if error occurred, then return to prevent calling dataReceived
                                    }
                                }

                                // Reached only when the reply has no "error" key.
                                errorHandler.dataReceived(jsonObject, null); // If no error occurred, or JSON RPC HTTP 2.0 result response was received

                            } catch (JSONException e) {
                                // Malformed JSON is only printed; the callback is not called.
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                            // Any other exception in response handling, including one thrown by
                            // the callback, is only logged.
                            Log.d(RBJSONClient.class.getSimpleName(), "" + e.getMessage());
                        }
                    }
                });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Counted before classification, so timeouts and every other error type add to it.
                errorCount++;

                if (error != null) {

                    // Errors are classified by the text of error.toString(), so matching depends
                    // on Volley's class names and message format.
                    if (error.toString().contains("volley.TimeoutError")) {
                        // A timeout re-sends the same JSON object, with the same id. From 0: the
                        // first and second timeouts retry; the third reaches 3, reports the
                        // timeout and disconnects, which resets the counter to 0.
                        timeouts++;
                        if (timeouts < MAX_TIMEOUTS) {
                            Log.d(RBJSONClient.class + " onErrorResponse", ": " + error.getMessage() + " encryptData " + encryptData + " commandCount " + RPCRequestManager.getCommandCount());
                            doJSONRequest(jsonRequest, errorHandler);
                        } else {
                            errorHandler.dataReceived(null, new RBJSONRPCException(ZaltaTroApplication.getContext().getString(R.string.manualTimeOutError)));
                            disconnect();
                        }
                    } else if (error.toString().contains("com.android.volley.VolleyError: 403")) {
                        // A 403 reports the bad-password message and disconnects.
                        errorHandler.dataReceived(null, new RBJSONRPCException(ZaltaTroApplication.getContext().getString(R.string.badPasswordError)));
                        disconnect();

                    } else if (error.toString().contains("com.android.volley.VolleyError: 500")) {
                        // The message joins the unknown-error text, ":500:" and the request JSON.
                        errorHandler.dataReceived(null, new RBJSONRPCException(ZaltaTroApplication.getContext().getString(R.string.unknownError) + ":500:" + requestJSON));
                        disconnect();
                    } else if (error.toString().contains("java.net.UnknownHostException")) {//  retry until 3 errors have been counted, then disconnect

                        // Passing null to bindProcessToNetwork clears any process network binding
                        // before retrying. This path gives the callback no error of its own; it
                        // retries while errorCount is below 3, otherwise it disconnects.
                        timeouts = 0; // reset just in case earlier timeouts

                        ConnectivityManager connectivityManager = (ConnectivityManager) ZaltaTroApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                        if (null != connectivityManager) {
                            connectivityManager.bindProcessToNetwork(null); // Work Around; updating connectivity manager to follow WiFi.
                        }

                        if (errorCount < 3) {
                            doJSONRequest(jsonRequest, errorHandler);
                        } else {
                            disconnect();
                        }

                    } else if (error.toString().contains("volley.NoConnectionError")) {
                        // Matched on the Volley error class name in the error text.
                        Log.d(RBJSONClient.class + " onErrorResponse", ": " + error.toString() + " encryptData " + encryptData + " commandCount " + RPCRequestManager.getCommandCount());
                        String msg = ZaltaTroApplication.getContext().getString(R.string.controllerUnavailableError);

                        // The check is a substring search of the whole request JSON for the
                        // SET_WIFI_PARAMS method value. Those calls report the error but never
                        // disconnect; other calls disconnect only when no network is connected.
                        if (!jsonRequest.toString().contains(RPCCall.SET_WIFI_PARAMS.getValue())) {
                            if (errorHandler != null) {
                                errorHandler.dataReceived(null, new RBJSONRPCException(msg));
                            }

                            if (!RPCRequestManager.getInstance().isNetworkConnected(ZaltaTroApplication.getContext())) {
                                disconnect();
                            }

                        } else { // NoConnectionError during a SET_WIFI_PARAMS call does not disconnect
                            Log.d("RBJSONClient", "NoConnectionError due to call made to SET_WIFI_PARAMS");


                            if (errorHandler != null) {
                                errorHandler.dataReceived(null, new RBJSONRPCException(msg));
                            }
                        }

                    } else {
                        // Any other error type is only logged here; onVolleyError below still maps
                        // it.
                        Log.d(RBJSONClient.class + " onErrorResponse", ": " + error.toString() + " encryptData " + encryptData + " commandCount " + RPCRequestManager.getCommandCount());
                    }

                }

                // onVolleyError is posted for every error, including those handled above, and runs
                // on the main thread.
                responseHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onVolleyError(error, errorHandler);
                    }
                });
            }
        }, encryptData) {
            // Volley asks for the body when it sends the request, so encryptData and the
            // controller key are read at send time.
            @Override
            public byte[] getBody() {
                Log.i(RBJSONClient.class + " getBody", "Request: " + jsonRequest.toString() + " encryptData " + encryptData + " commandCount " + RPCRequestManager.getCommandCount() + " url: " + getServiceUrl());
                if (encryptData) {
                    try {
                        // If encryption fails, the callback receives the error and the empty array
                        // below is still sent as the body.
                        return RBEncryptionUtility.encryptRequest(RPCRequestManager.getInstance().getControllerKey(), jsonRequest.toString());
                    } catch (Exception e) {
                        errorHandler.dataReceived(null, new RBJSONRPCException(ZaltaTroApplication.getContext().getString(R.string.failedToDecryptError), e));
                    }

                } else {
                    // Every backslash in the serialized JSON is removed, including escape
                    // characters the serializer adds.
                    return jsonRequest.toString().replace("\\", "").getBytes(StandardCharsets.UTF_8);
                }

                return new byte[0];
            }

        };

        // A zero initial timeout and a negative retry count leave Volley no retries of its own;
        // onErrorResponse above is the only retry path.
        req.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Routing uses a plain substring test, so any URL containing "https" goes to the pinned
        // queue.
        if (getServiceUrl().contains("https")) {
            requestQueueHttps.add(req);
        } else {
            requestQueue.add(req);

        }
    }

    /**
     * Also called by the constructor; every new URL starts with zero timeouts and an active
     * connection.
     */
    @Override
    public void setServiceUrl(String serviceUrl) {
        super.setServiceUrl(serviceUrl);
        timeouts = 0;
        activeConnection = true;
    }
}
