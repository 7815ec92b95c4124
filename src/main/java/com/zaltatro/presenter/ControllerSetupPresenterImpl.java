/*
 * Runs controller setup and firmware upgrades for a ProvisioningView. It joins the phone to the
 * controller's access point or home Wi-Fi through RBWifiManager and finds the stick by LAN
 * broadcast. It then drives a chain of RPC calls: each reply, handled in didUpdateDataFromRPC or
 * handleTunnelCommandResponse, sends the next request. Failures arrive through
 * communicationFailure and the Wi-Fi listeners, which retry on main-looper Handlers after fixed
 * delays or report to the view. Shared flags decide which branch each callback takes. Firmware is
 * copied to a file, posted with OkHttp and checked by timers.
 */
package com.zaltatro.presenter;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.zaltatro.R;
import com.zaltatro.common.InputValidator;
import com.zaltatro.common.AnalyticsScreens;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.rainbirdlib.Solem.ble.Log;
import com.zaltatro.rainbirdlib.common.Config;
import com.zaltatro.rainbirdlib.common.CountryCodes;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.database.ExecuteAfterUpdate;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBAccessPointConfig;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBControllerInfo;
import com.zaltatro.rainbirdlib.model.RBFlow;
import com.zaltatro.rainbirdlib.model.RBGroup;
import com.zaltatro.rainbirdlib.model.RBNetworkInfo;
import com.zaltatro.rainbirdlib.model.RBProgram;
import com.zaltatro.rainbirdlib.model.RBProgramBasedController;
import com.zaltatro.rainbirdlib.model.RBStation;
import com.zaltatro.rainbirdlib.model.SerializedRBController;
import com.zaltatro.rainbirdlib.rpc.LANBroadCastSocket;
import com.zaltatro.rainbirdlib.rpc.ModelAndVersionResponse;
import com.zaltatro.rainbirdlib.rpc.RPCCall;
import com.zaltatro.rainbirdlib.rpc.RPCRequestManager;
import com.zaltatro.rainbirdlib.rpc.RPCResponse;
import com.zaltatro.rainbirdlib.rpc.RPCResponseManager;
import com.zaltatro.rainbirdlib.rpc.SIPRPCResponse;
import com.zaltatro.rainbirdlib.rpc.StickAddressInfo;
import com.zaltatro.rainbirdlib.rpc.UpdateFromRPC;
import com.zaltatro.rainbirdlib.sipCommands.RPCTunnelSIP;
import com.zaltatro.rainbirdlib.sipCommands.SIPCommandKeys;
import com.zaltatro.rainbirdlib.sipCommands.TunnelSIPResponse;
import com.zaltatro.rainbirdlib.universal.UniversalRequestManager;
import com.zaltatro.rainbirdlib.utilities.JSONResourceReadingUtility;
import com.zaltatro.rainbirdlib.wifi.RBWifiManager;
import com.zaltatro.ui.ControllerSettingsWifiActivity;
import com.zaltatro.ui.ControllerSetupActivity;
import com.zaltatro.ui.NameAndCount;

import callbacks.ProvisioningView;

import com.thanosfisherman.wifiutils.TypeEnum;
import com.thanosfisherman.wifiutils.WifiUtils;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import utils.DeviceUtils;

import com.thanosfisherman.wifiutils.wifiConnect.ConnectionErrorCode;
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionSuccessListener;

import org.joda.time.DateTime;
import org.joda.time.ReadableInstant;
import org.joda.time.base.AbstractDateTime;

import firmware.FirmwareUpdateConfig;

import provisioning.BleProvisioningHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.chrono.ChronoZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneRules;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Implements both the presenter interface and UpdateFromRPC, so it passes itself as the callback
 * on every RPCRequestManager call. Replies for every RPCCall come back to the single
 * didUpdateDataFromRPC, which dispatches on the call type and the view's current SetupStep.
 */
public class ControllerSetupPresenterImpl extends BasePresenterImpl implements ControllerSetupPresenter, UpdateFromRPC {

    private static final String TAG = "ControllerSetupPresenterImpl";
    /**
     * Used in this class only on the BLE path, to read the controller serial once the model is
     * known. It is never assigned here, so it must be set before a BLE setup reaches that point.
     */
    protected BleProvisioningHelper bleHelper;

    /**
     * Scan results gathered across the paged GET_SCAN_RESULTS replies. The list is cleared before
     * each new scan and returned as-is by onGetWifiNetworks, so callers hold this same list
     * instance.
     */
    protected ArrayList<NameAndCount> networks = new ArrayList<>();
    /**
     * Number of default stations createController makes; while it is 0, no default stations are
     * created.
     */
    protected int mStationCount = 0;
    protected int mTimeout = 0;
    /**
     * Values gathered during the setup steps. onSetupComplete copies them into the controller
     * record on the BLE path, and onStartingEmail uses them to fill any empty controller fields.
     */
    protected String mSerialNumber;
    protected String mName;
    protected String mPassword;
    protected String mWiFiPassword;
    protected String mSSID;
    protected String mZaltatroSSID;
    protected String mMacAddress;
    protected String mZipCode;
    protected String mCountryCode;
    /**
     * Set by onWIFINotSelected and cleared by onWIFISelected. When true, CONNECTION_UNAVAILABLE
     * goes to onConnectionUnavailable, a finished upload body does not start the completion
     * timers, and onSetupComplete rewrites the controller's AP settings.
     */
    protected boolean isSetupInPermanentAPMode = false;
    /**
     * While true, SET_WIFI_PARAMS replies are ignored and a lost AP link in AP mode triggers a
     * fresh join; it is cleared when an upload finishes.
     */
    protected boolean isUpdatingFirmware = false;
    /**
     * Set when a Wi-Fi-path setup has just sent new Wi-Fi parameters. It silences the open-network
     * failure handler and the connection-lost error dialog while the phone leaves the controller's
     * AP.
     */
    protected boolean isSwitchingFromAPToWifi = false;
    protected String mStickId;
    protected String mStickVersion;

    /**
     * Caps for the broadcast retry in communicationFailure at Intro2 and for COULD_NOT_SCAN
     * retries in connectUsingWifiUtils.
     */
    private static final int MAX_BROADCAST_RETRIES = 10;
    private static final int MAX_CONNECT_TO_WIFI_RETRIES = 3;
    protected ControllerType mControllerType;
    private int currentBroadcastRetries = 0;
    private int currentConnectToWifiRetries = 0;
    /**
     * Set just before getWifiParams is sent for outdated firmware while not on the AP. The
     * GET_WIFI_PARAMS reply then starts the firmware upgrade against the controller's LAN address
     * instead of continuing setup, and clears the flag.
     */
    boolean isNeedRequestWifiParams = false;

    private ConnectionSuccessListener connectionSuccessListener;

    /**
     * isConnecting stops a second success callback from starting another stick connection.
     * isResetingWifi lets the phone's Wi-Fi be toggled only once until a join succeeds.
     * isSettingWifiParameters is true from setSSID until the delayed reconnect after the
     * SET_WIFI_PARAMS reply.
     */
    private boolean isConnecting = false, isResetingWifi = false, isSettingWifiParameters = false;
    /**
     * Each delayed task is kept in a Runnable field beside its main-looper Handler, so the stop
     * methods can remove exactly that pending task. Posting a new task first removes the old one.
     */
    private final Handler reconnectToWifiHandler = new Handler(Looper.getMainLooper());

    private Runnable reconnectToWifiRunnable;
    private Runnable reconnectToControllerRunnable;
    private final Handler reconnectToControllerHandler = new Handler(Looper.getMainLooper());

    private Runnable upgradeCompleteRunnable;
    private final Handler upgradeCompleteHandler = new Handler(Looper.getMainLooper());

    /**
     * Polls the firmware version during an upload. isRequestFirmwareWhileUpgrading tells
     * handleTunnelCommandResponse to treat the next version reply as an upgrade check rather than
     * as a setup step.
     */
    private Runnable requestFirmwareWhileUpgradingRunnable;
    private final Handler requestFirmwareWhileUpgradingHandler = new Handler(Looper.getMainLooper());
    private boolean isRequestFirmwareWhileUpgrading = false;

    /**
     * Set from that version reply when the controller reports 2.107, and read by the 60-second
     * upgrade runnable.
     */
    private boolean isUpgradeCompleted = false;

    /**
     * A single thread, so broadcast searches queued by setUpBroadcastBackgroundTask run one after
     * another and never in parallel.
     */
    ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    Handler mHandler = new Handler(Looper.getMainLooper());

    protected ProvisioningView view;
    private boolean isFinishingWifiSetup = false;
    /**
     * LAN address of the controller, captured from GET_WIFI_PARAMS when a firmware upgrade is
     * needed while the phone is off the AP.
     */
    public String BASE_URL = "";
    private int communicationFailureRetry = 0;
    /**
     * Gives devices matched by DeviceUtils one extra connectToYourWifi attempt after a lost
     * connection, once per presenter.
     */
    private boolean isSamsungAlreadyTried = false;
    /**
     * Allows one automatic re-upload; uploadFirmware resets it.
     */
    private boolean uploadFailed = false;
    /**
     * Highest percentage reported for the current request body, so within one upload the view's
     * bar only moves forward.
     */
    private float upgradeProgress = 0;

    /**
     * Cancels every RPC request still queued in the shared RPCRequestManager, so this presenter
     * starts with no earlier calls pending.
     */
    public ControllerSetupPresenterImpl(ProvisioningView view) {
        this.view = view;

        // cancel any pending operations
        RPCRequestManager.getInstance().cancelAll();
    }

    /**
     * Removes both pending upgrade timers, the 60-second finish-or-retry check and the 20-second
     * version poll, and forgets them. It runs when the upload's HTTP call ends and before new
     * timers are posted, so at most one pair is ever pending.
     */
    private void cancelUpgradeCompleteHandler() {
        Log.d( "FWUPD", "cancelUpgradeCompleteHandler" );
        if (upgradeCompleteRunnable != null) {
            upgradeCompleteHandler.removeCallbacks(upgradeCompleteRunnable);
            upgradeCompleteRunnable = null;
        }

        if (requestFirmwareWhileUpgradingRunnable != null) {
            requestFirmwareWhileUpgradingHandler.removeCallbacks(requestFirmwareWhileUpgradingRunnable);
            requestFirmwareWhileUpgradingRunnable = null;
        }
    }

    /**
     * Returns true as soon as any program, looked up again by its id, has a station program for
     * any of the controller's stations. It returns false when there are no stations or no such
     * pairing. The controller must be an RBProgramBasedController because of the cast.
     */
    private boolean checkForStationPrograms() {
        ArrayList<RBStation> stations = getController().stations;

        if (stations.size() == 0) {
            return false;
        }

        List<RBProgram> allPrograms = ((RBProgramBasedController) getController()).getPrograms();
        for (RBProgram p : allPrograms) {
            if (p == null) {
                continue;
            }
            long id = p.getId();
            RBProgram programWithId = ((RBProgramBasedController) getController()).getProgramWithId(id);

            if (programWithId != null) {
                for (RBStation station : stations) {
                    boolean contains = programWithId.getStationProgramForStationId(station.getId()) != null ? true : false;
                    if (contains) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void clearBleList() {
    }

    @Override
    public void communicationFailure(final RPCCall call, JSONObject message, final String failureMessage) {
        if (view.getSetupStep() == SetupStep.Complete) {
            // ignore any request errors after setup complete
            return;
        }

        Context ctx = ZaltaTroApplication.getContext();

        // Matching is by substring of the localized message, so changing that string resource
        // changes which branch runs.
        if (failureMessage.contains(ctx.getString(R.string.controllerUnavailableError))) {
            if (call == RPCCall.SET_WIFI_PARAMS) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> {
                    isSettingWifiParameters = false;
                    // The controller is fetched again from ControllerManager by id, so the
                    // reconnect uses the stored record's network info. If the record was deleted
                    // in the meantime, the reconnect is skipped.
                    RBController controller = ControllerManager.getInstance().getController(getController().getId());
                    if (controller != null) {
                        RBNetworkInfo networkInfo = controller.getControllerInfo().getNetworkInfo();
                        reconnectToController((Activity) view, networkInfo);
                    }
                }, 30000);
            } else if (call == RPCCall.SET_WEATHER_ADJUSTMENT) {
                // This branch runs only when communicationFailureRetry is already at least 1, and
                // it increments the counter again. Otherwise the failure reaches the view as
                // unableToConnect.
                if (DeviceUtils.isSamsung() && communicationFailureRetry >= 1) {
                    communicationFailureRetry++;

                    RBController controller = ControllerManager.getInstance().getController(getController().getId());
                    String originalWiFiSSID = getController().getControllerInfo().getAccessPointConfig().getWifiSsid();

                    if (controller != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // On Android 10 (Q) and later this rejoins the controller's stored
                            // Wi-Fi SSID after 2 s. The empty password is shorter than 8
                            // characters, so connectUsingWifiUtils uses its open-network route.
                            reconnectToWifiRunnable = () -> connectUsingWifiUtils(originalWiFiSSID, "", false);
                            reconnectToWifiHandler.postDelayed(reconnectToWifiRunnable, 2000);
                        }
                    }
                } else {
                    Context context = ZaltaTroApplication.getContext();
                    view.onRpcFailure(call, message, context.getString(R.string.unableToConnect));
                }
            }
        } else if (call == RPCCall.SET_MANUAL_QUEUE_LIST || call == RPCCall.SET_MANUAL_QUEUE_LIST_WITH_RESPONSE_BYTES) {
            call.getValue();
        } else if (call == RPCCall.SET_AUTO_QUEUE_MULTI_LIST) {
            // A failed multi-list queue setup is retried by running the whole queue setup again,
            // which picks the consecutive or per-command path anew.
            setupQueues();
        } else if (call == RPCCall.GET_EXPORT_TOKEN) {
            view.onRpcFailure(call, message, failureMessage);
        } else {
            // Any other failure during Intro1 or Intro2 deletes the partly created controller
            // record, so the next attempt creates a fresh one.
            switch (view.getSetupStep()) {
                case Intro1:
                case Intro2:
                    if (getController() != null) {
                        ControllerManager.getInstance().deleteController(getController());
                    }
                    break;
            }

            if (view.getSetupStep() == SetupStep.Intro2) {
                // The counter is post-incremented: the first ten failures at Intro2 (counts 0 to
                // 9) each retry onConnectToStick after 5 s, and the eleventh reaches the view as
                // an error.
                if (currentBroadcastRetries++ < MAX_BROADCAST_RETRIES) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(this::onConnectToStick, 5000);
                } else {
                    view.onRpcFailure(call, message, failureMessage);
                }
            } else if (view.getSetupStep() != SetupStep.Complete) {
                view.onRpcFailure(call, message, failureMessage);
            }
            // Restores the normal RPC timeout, which setSSID raises to the extended one before
            // sending Wi-Fi parameters.
            RPCRequestManager.getInstance().setDefaultTimeout();
        }
    }

    @Override
    public void completeBleSetup() {

    }

    @Override
    public void connectAgain() {
        Log.d(TAG, "ControllerSetupPresenterImpl::connectAgain");

        view.enableNextButton();
        view.setScanSuspended(true);
        String zaltatroID = "ZALTATRO" + getController().getControllerInfo().getNetworkInfo().macAddress.substring(6);

        RBAccessPointConfig config = getController().getControllerInfo().getAccessPointConfig();
        String password = "";
        if (config.isPermanentAPMode()) {
            StringBuilder passwordBuilder = new StringBuilder();
            passwordBuilder.append(ControllerSetupActivity.lastSsid);
            while (passwordBuilder.length() < 8) {
                passwordBuilder.append("0");
            }
            password = passwordBuilder.toString();
        }

        // An empty password means the AP is not permanent, so the open-network overload is used.
        if (password.length() > 0) {
            RBWifiManager.getInstance().connectWith(zaltatroID, password, new ConnectionSuccessListener() {
                @Override
                public void failed(ConnectionErrorCode error) {
                    Log.d(TAG, "ControllerSetupPresenterImpl::connectAgain::Failed " + error.toString());
                    RBWifiManager.getInstance().disconnect();
                }

                @Override
                public void success() {
                    Log.d(TAG, "ControllerSetupPresenterImpl::connectAgain::onAvailable");

                    view.setScanSuspended(false);
                    view.setSpinnerVisible(false);
                }
            });
        } else {
            RBWifiManager.getInstance().connectWith(zaltatroID, new ConnectionSuccessListener() {
                @Override
                public void failed(ConnectionErrorCode error) {
                    Log.d(TAG, "ControllerSetupPresenterImpl::connectAgain::Failed " + error.toString());
                    RBWifiManager.getInstance().disconnect();
                }

                @Override
                public void success() {
                    Log.d(TAG, "ControllerSetupPresenterImpl::connectAgain::onAvailable");

                    view.setScanSuspended(false);
                    view.setSpinnerVisible(false);
                }
            });
        }
    }

    @Override
    public void connectToBleDevice(int index) {

    }

    @Override
    public void connectToYourWifi(boolean connectTrusted) {
        Log.d(TAG, "ControllerSetupPresenterImpl::connectToYourWifi:connectTrusted is: " + connectTrusted);
        view.enableNextButton();

        if (isInAPMode()) {
            connectTrusted = true;
        }

        Log.d(TAG, "ControllerSetupPresenterImpl::connectToYourWifi:connectTrusted changed: " + connectTrusted);

        currentConnectToWifiRetries = 0;

        String zaltatroIdentifier = "ZALTATRO";
        String password;
        if (connectTrusted) {
            String macAddress = getController().getControllerInfo().getNetworkInfo().getMacAddress();
            // Unlike connectAgain, a missing or short MAC leaves the bare "ZALTATRO" prefix
            // instead of throwing.
            if (macAddress != null && macAddress.length() > 6) {
                zaltatroIdentifier += macAddress.substring(6);
            }

            // The AP password is ControllerSetupActivity.lastSsid padded with '0' to at least 8
            // characters, so connectUsingWifiUtils always takes its secured branch here.
            StringBuilder passwordBuilder = new StringBuilder(ControllerSetupActivity.lastSsid);
            while (passwordBuilder.length() < 8) {
                passwordBuilder.append("0");
            }
            password = passwordBuilder.toString();

            Log.d(TAG, "ControllerSetupPresenterImpl::connectToYourWifi:trusted:ssid " + zaltatroIdentifier + " pass: " + password.length());
            connectUsingWifiUtils(zaltatroIdentifier, password, connectTrusted);
        } else {
            Log.d(TAG, "ControllerSetupPresenterImpl::connectToYourWifi:trusted:ssid " + zaltatroIdentifier + " pass: OPEN");
            // A null password sends connectUsingWifiUtils to its open-network branch.
            connectUsingWifiUtils(zaltatroIdentifier, null, connectTrusted);
        }
    }

    /**
     * Connects to the given SSID. Passwords of 8 or more characters (length > 7) take the secured
     * route; shorter passwords and null take the open route. COULD_NOT_SCAN failures retry with
     * the same arguments every 10 s up to MAX_CONNECT_TO_WIFI_RETRIES. Other failures, and the
     * fourth scan failure, go to handleFailedConnection.
     */
    private void connectUsingWifiUtils(String zaltatroIdentifier, String password, boolean connectTrusted) {
        if (password != null && password.length() > 7) {
            view.showProgressDialog(ZaltaTroApplication.getContext().getString(R.string.lookingForController), false);

            RBWifiManager.getInstance().connectWith(zaltatroIdentifier, password, new ConnectionSuccessListener() {

                @Override
                public void failed(ConnectionErrorCode error) {
                    Log.d(TAG, "ControllerSetupPresenterImpl::connectUsingWifiUtils::Failed " + error.toString());
                    RBWifiManager.getInstance().disconnect();

                    // The counter goes 0→1→2→3 over three retries; at 3, the next COULD_NOT_SCAN
                    // falls through to handleFailedConnection.
                    if (error == ConnectionErrorCode.COULD_NOT_SCAN && currentConnectToWifiRetries < MAX_CONNECT_TO_WIFI_RETRIES) {
                        currentConnectToWifiRetries++;
                        // Any earlier pending retry is removed first, so only one reconnect task
                        // is queued.
                        stopReconnectToWifiHandler();
                        reconnectToWifiRunnable = () -> connectUsingWifiUtils(zaltatroIdentifier, password, connectTrusted);
                        reconnectToWifiHandler.postDelayed(reconnectToWifiRunnable, 10000);
                    } else {
                        handleFailedConnection(error, connectTrusted);
                    }
                }

                @Override
                public void success() {
                    // A successful join ends any Wi-Fi reset cycle, so a later
                    // CONNECTION_UNAVAILABLE may toggle Wi-Fi again.
                    isResetingWifi = false;
                    Log.d(TAG, "ControllerSetupPresenterImpl::connectUsingWifiUtils::success");
                    // isConnecting is set on the first success and checked here, so duplicate
                    // success callbacks do not start a second stick connection.
                    if (isConnecting) {
                        return;
                    }

                    isConnecting = true;
                    InputValidator.clearErrors();
                    stopReconnectToControllerHandler();
                    // The secured route waits 15 s before looking for the stick, while the open
                    // route below looks at once.
                    reconnectToControllerRunnable = () -> onConnectToStick();
                    reconnectToControllerHandler.postDelayed(reconnectToControllerRunnable, 15000);
                }
            });
        } else {
            view.showProgressDialog(ZaltaTroApplication.getContext().getString(R.string.lookingForController), false);

            RBWifiManager.getInstance().connectWith(zaltatroIdentifier, "", TypeEnum.OPEN, new ConnectionSuccessListener() {
                @Override
                public void failed(ConnectionErrorCode error) {
                    // Open-network failures are ignored while isSwitchingFromAPToWifi is set, that
                    // is, while the phone is leaving the controller's AP.
                    if (!isSwitchingFromAPToWifi) {
                        Log.d(TAG, "ControllerSetupPresenterImpl::connectUsingWifiUtils::Failed " + error.toString());
                        RBWifiManager.getInstance().disconnect();

                        if (error == ConnectionErrorCode.COULD_NOT_SCAN && currentConnectToWifiRetries < MAX_CONNECT_TO_WIFI_RETRIES) {
                            currentConnectToWifiRetries++;
                            stopReconnectToWifiHandler();
                            reconnectToWifiRunnable = () -> connectUsingWifiUtils(zaltatroIdentifier, password, connectTrusted);
                            reconnectToWifiHandler.postDelayed(reconnectToWifiRunnable, 10000);
                        } else {
                            handleFailedConnection(error, connectTrusted);
                        }
                    }
                }

                @Override
                public void success() {
                    isResetingWifi = false;
                    Log.d(TAG, "ControllerSetupPresenterImpl::connectUsingWifiUtils::success");
                    if (isConnecting) {
                        return;
                    }
                    isConnecting = true;
                    InputValidator.clearErrors();
                    onConnectToStick();
                }
            });
        }
    }

    /**
     * Builds the listener that requestWifiNetwork hands to RBWifiManager and that
     * getConnectionSuccessListener exposes. On failure it disconnects and calls requestWifiNetwork
     * again after 5 s with the same SSID and the unpadded password; this listener sets no retry
     * limit. On success, with a current controller, it shows the searching dialog and reconnects
     * to the stored record after 3.5 s for BLE setup or 5 s otherwise.
     */
    private void createConnectionListener(final String wifiSSID, final String password) {
        connectionSuccessListener = new ConnectionSuccessListener() {

            @Override
            public void failed(ConnectionErrorCode error) {
                Log.d(TAG, "Failed to connect to wifi - ControllerSetupPresenterImpl");
                RBWifiManager.getInstance().disconnect();
                stopReconnectToWifiHandler();
                reconnectToWifiRunnable = () -> requestWifiNetwork(wifiSSID, password);
                reconnectToWifiHandler.postDelayed(reconnectToWifiRunnable, 5000);
            }

            @Override
            public void success() {
                if (getController() == null) {
                    return;
                }

                view.showProgressDialog(ZaltaTroApplication.getContext().getString(R.string.lookingForController));
                RBController controller = ControllerManager.getInstance().getController(getController().getId());
                if (controller == null) {
                    return;
                }
                stopReconnectToControllerHandler();
                reconnectToControllerRunnable = () -> reconnectToController((Activity) view, controller.getControllerInfo().getNetworkInfo());
                reconnectToControllerHandler.postDelayed(reconnectToControllerRunnable, view.isBleSetup() ? 3500 : 5000);
            }

        };
    }

    /**
     * Handles a failed join after any retries. CONNECTION_UNAVAILABLE tells the view in permanent
     * AP mode, and otherwise toggles the phone's Wi-Fi once. CONNECTION_LOST is handled by
     * whichever setup or settings activity is resumed. Timeout, scan and connect errors show the
     * connection-error dialog unless a connection is already underway.
     */
    private void handleFailedConnection(ConnectionErrorCode error, boolean connectTrusted) {
        Log.d(TAG, "Failed to connect to open network " + error.toString());
        if (error == ConnectionErrorCode.CONNECTION_UNAVAILABLE) {
            view.cancelProgressDialog();
            if (isSetupInPermanentAPMode) {
                view.onConnectionUnavailable();
            } else if (!isResetingWifi) {
                isResetingWifi = true;
                Log.d(TAG, "ControllerSetupPresenterImpl::connectToYourWifi::onUnavailable::resetting_wifi");
                // turn the phone's wifi off and on again
                WifiUtils.withContext(ZaltaTroApplication.getContext().getApplicationContext()).disableWifi();
                WifiUtils.withContext(ZaltaTroApplication.getContext().getApplicationContext()).enableWifi();
            }
        } else if (error == ConnectionErrorCode.CONNECTION_LOST) {
            // ControllerSetupActivity.resumed is read as a static flag on the class, so this tests
            // whether that screen is in front, not this presenter's view.
            if (ControllerSetupActivity.resumed) {
                Log.d(TAG, "ControllerSetupPresenterImpl::connectToYourWifi::onLost::ControllerSetupActivity.isActive");
                if (isSetupInPermanentAPMode) {
                    Log.d(TAG, "ControllerSetupPresenterImpl::connectToYourWifi::onLost::ControllerSetupActivity.isActive::AP");
                    // During a firmware update in AP mode, a lost AP link cancels the dialog and
                    // rejoins the AP with the same trust setting.
                    if (isUpdatingFirmware) {
                        view.cancelProgressDialog();
                        connectToYourWifi(connectTrusted);
                    }
                } else {
                    Log.d(TAG, "ControllerSetupPresenterImpl::connectToYourWifi::onLost::ControllerSetupActivity.isActive::notAP");
                    // Devices matched by DeviceUtils get one extra connectToYourWifi attempt.
                    // After that, and on other devices, the error dialog appears only when no
                    // connection, AP-to-Wi-Fi switch or Wi-Fi parameter update is in progress.
                    if (DeviceUtils.isSamsung() && !isSamsungAlreadyTried) {
                        isSamsungAlreadyTried = true;
                        connectToYourWifi(connectTrusted);
                    } else if (!isConnecting && !isSwitchingFromAPToWifi && !isSettingWifiParameters) {
                        showConnectionError();
                    }
                }
            }
            if (ControllerSettingsWifiActivity.resumed) {
                Log.d(TAG, "ControllerSetupPresenterImpl::connectToYourWifi::onLost::ControllerSettingsWifiActivity.isActive");
                // When the settings screen is waiting to reconnect, it waits 20 s. Then on Android
                // 10 (Q) or later it rejoins the controller's configured Wi-Fi; older versions
                // show wifiConnectFailed unless a connection is underway.
                if (view instanceof ControllerSettingsWifiActivity && ((ControllerSettingsWifiActivity) view).isAwaitingReconnect()) {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            requestWifiNetwork(getController().getControllerInfo().getAccessPointConfig().getWifiSsid(), getController().getControllerInfo().getAccessPointConfig().getWifiPassword());
                        } else if (!isConnecting) {
                            String wifiConnectFailedMessage = ZaltaTroApplication.getContext().getString(R.string.wifiConnectFailed);
                            ((ControllerSettingsWifiActivity) view).showErrorMessage(wifiConnectFailedMessage);
                        }
                    }, 20000);
                }
            }
        } else if ((error == ConnectionErrorCode.TIMEOUT_OCCURRED || error == ConnectionErrorCode.COULD_NOT_SCAN || error == ConnectionErrorCode.COULD_NOT_CONNECT)
                && !isConnecting) {
            showConnectionError();
        }
    }

    @Override
    public void createController(ControllerType type, StickAddressInfo stickAddress) {
        Log.d(TAG, " createController info  "+stickAddress.getStickMacAddr() +"   "+type+"    "+stickAddress.getStickIpAddr());
        try {

            RBController controller = ControllerManager.getInstance().createRBController(type);
            RBController savedController = ControllerManager.getInstance().controllerForStick(stickAddress.getStickMacAddr());
            if (savedController != null && !TextUtils.isEmpty(savedController.serialNumber)) {
                controller.setSerialNumber(savedController.serialNumber);
            } else if (mSerialNumber != null && !mSerialNumber.isEmpty()) {
                controller.setSerialNumber(mSerialNumber);
            }

            controller.getControllerInfo().getNetworkInfo()
                    .setLocalIpAddress(stickAddress.getStickIpAddr());
            controller.getControllerInfo().getNetworkInfo()
                    .setMacAddress(stickAddress.getStickMacAddr());
            if (getStationCount() > 0) {
                ArrayList<Integer> list = new ArrayList<>(getStationCount());
                for (int i = 0; i < getStationCount(); i++) {
                    list.add(i + 1);
                }
                ControllerManager.getInstance().createDefaultStationsForController(controller, list);
            }
            setController(controller);
            ControllerManager.getInstance().updateController(controller);

            // make sure it is assigned to the default group
            RBGroup groupOfAll = ControllerManager.getInstance().getGroup(1L);
            // Group id 1 serves as the all-controllers group. It is created under the
            // allControllers name when missing, and the controller is added only if it is not
            // already a member, so repeating setup adds no duplicate.
            if (groupOfAll == null) {
                groupOfAll = ControllerManager.getInstance().createGroup(ZaltaTroApplication.getContext().getString(R.string.allControllers));
            }
            if (!groupOfAll.containsController(controller.getId())) {
                groupOfAll.addController(controller);
                ControllerManager.getInstance().updateGroup(groupOfAll);
            }

        } catch (Exception e) {
            view.onBleError();
            ZaltaTro.sendAnalyticsException(TAG, "onObjectLoaded", e);
        }
    }

    /**
     * Formats a zone transition as a POSIX-style rule field M<month>.<week>.<day>/<time>. Month,
     * week-of-month and time come from the day before the transition's local after-time. The day
     * digit (0 for Sunday through 6 for Saturday) comes from dayType, which callers take from the
     * after-time itself. For an after-time of 03:00 on a Sunday in month 3, the result is M3.<week
     * of the previous day>.0/03:00:00. An unrecognised dayType returns dateStr unchanged.
     */
    private String getDateString(ZoneOffsetTransition offsetTransition, String dateStr, String dayType) {
        LocalDateTime afterDate = offsetTransition.getDateTimeAfter();
        LocalDateTime transitionDate = afterDate.minusDays(1);

        switch (dayType) {
            case "SUNDAY":
                dateStr = transitionDate.format(DateTimeFormatter.ofPattern("'M'M.W.'0'/HH:mm:ss"));
                break;
            case "MONDAY":
                dateStr = transitionDate.format(DateTimeFormatter.ofPattern("'M'M.W.'1'/HH:mm:ss"));
                break;
            case "TUESDAY":
                dateStr = transitionDate.format(DateTimeFormatter.ofPattern("'M'M.W.'2'/HH:mm:ss"));
                break;
            case "WEDNESDAY":
                dateStr = transitionDate.format(DateTimeFormatter.ofPattern("'M'M.W.'3'/HH:mm:ss"));
                break;
            case "THURSDAY":
                dateStr = transitionDate.format(DateTimeFormatter.ofPattern("'M'M.W.'4'/HH:mm:ss"));
                break;
            case "FRIDAY":
                dateStr = transitionDate.format(DateTimeFormatter.ofPattern("'M'M.W.'5'/HH:mm:ss"));
                break;
            case "SATURDAY":
                dateStr = transitionDate.format(DateTimeFormatter.ofPattern("'M'M.W.'6'/HH:mm:ss"));
                break;
        }
        return dateStr;
    }

    /**
     * Builds count default stations numbered 1 to count. Each is named "Zone n", enabled, with
     * seasonal adjust 100, run time 0 and a zero flow record. A count of 0 or less gives an empty
     * list.
     */
    private ArrayList<RBStation> getStationData(int count) {
        ArrayList<RBStation> list = new ArrayList<>();
        for (int stationNumber = 1; stationNumber <= count; stationNumber++) {
            RBStation station = new RBStation();
            RBFlow flow = new RBFlow();
            flow.flowRate = 0.0F;
            flow.cycleMinutes = 0;
            flow.soakMinutes = 0;
            station.setFlow(flow);
            station.setId(stationNumber);
            station.setStationNumber(stationNumber);
            station.setName("Zone " + stationNumber);
            station.setEnabled(true);
            station.setSeasonalAdjust(100);
            station.setRunTime(0);
            list.add(station);
        }
        return list;
    }

    @Override
    public void didUpdateDataFromRPC(final RPCCall call, RPCResponse response) {
        // When the inherited isCancelled flag is set, exactly one reply is discarded and the flag
        // is cleared, so the next reply is handled normally.
        if (isCancelled) {
            isCancelled = false;
            return;
        }

        try {

            String message = "";

            Context context = ZaltaTroApplication.getContext();
            SetupStep step = view.getSetupStep();
            // Setting the password is followed by reading the auto queue list at index 0.
            if (call == RPCCall.SET_PASSWORD) {
                RPCRequestManager.getInstance().getAutoQueueList(0, this);
            } else if (call == RPCCall.MODEL_AND_VERSION_SETUP) {
                ModelAndVersionResponse mvResponse = (ModelAndVersionResponse) response;
                // The model reply is decoded together with the command it answered, so its
                // returned values can be read by name.
                TunnelSIPResponse tunnelResponse = RPCTunnelSIP.decodeTunnelSIPResponse(mvResponse.getResult(), mvResponse.getSentCommand());

                boolean knownController = false;
                if (tunnelResponse.getError() == null) {

                    String modelId = (String) tunnelResponse.getReturnedValues().get("modelID");
                    // Protocol revisions arrive as hex text, so "0A" parses to 10.
                    int protocolRev = Integer.valueOf((String) tunnelResponse.getReturnedValues().get("protocolRevisionMajor"), 16);
                    int minorRev = Integer.valueOf((String) tunnelResponse.getReturnedValues().get("protocolRevisionMinor"), 16);
                    ControllerType knownType = ControllerType.ESP_ME;
                    // The first type whose model id matches wins. ESP_RZXe counts as supported
                    // only above protocol 2.8: revisions 2.9 and 3.0 pass, 2.8 does not. When
                    // nothing matches, knownType stays ESP_ME but is not used, because
                    // knownController stays false.
                    for (ControllerType type : ControllerType.values()) {
                        if (type.getModelId().equals(modelId)) {
                            knownController = true;
                            if (type == ControllerType.ESP_RZXe) {
                                knownController = (protocolRev > 2 || (protocolRev == 2 && minorRev > 8));
                            }
                            knownType = type;
                            break;
                        }
                    }

                    if (knownController) {
                        Log.d(TAG, "knownType is:" + knownType.toString());
                        createController(knownType, mvResponse.getStickAddressInfo());
                        // Wi-Fi setup waits 5 s and then sets the weather adjustment mask by
                        // controller type. Per-schedule types cover all their programs, ST8X_WF2
                        // and ESP_RZXe2 cover 8, and other types get the mask disabled. BLE setup
                        // reads the serial number through bleHelper instead.
                        if (!view.isBleSetup()) {
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(() -> {
                                if (getController() != null) {
                                    // The record saved by createController must still exist here,
                                    // since its type is read without a null check.
                                    RBController controller = ControllerManager.getInstance().getController(getController().getId());
                                    if (controller.getType().isSupportsSeasonalAdjustPerSchedule()) {
                                        RPCRequestManager.getInstance().setWeatherAdjustmentMask(true, controller.getType().getMaximumAvailablePrograms(), "FF", this);
                                    } else if ((controller.getType() == ControllerType.ST8X_WF2) ||
                                            (controller.getType() == ControllerType.ESP_RZXe2)) {
                                        RPCRequestManager.getInstance().setWeatherAdjustmentMask(true, 8, "FF", this);
                                    } else {
                                        RPCRequestManager.getInstance().setWeatherAdjustmentMask(false, 0, "00", this);
                                    }
                                }
                            }, 5000);
                        } else {
                            bleHelper.readControllerSerial();
                        }
                    } else {
                        // Two model ids get a short display name and all others the localized
                        // unknown text; the name is used in both the analytics event and the
                        // not-supported dialog.
                        String modelName = "";
                        if (modelId.equals("0003")) {
                            modelName = "3";
                        } else if (modelId.equals("0004")) {
                            modelName = "4";
                        } else {
                            modelName = context.getString(R.string.unknown);
                        }

                        ZaltaTro.sendAnalyticsEvent(AnalyticsScreens.setupControllerScreen, "not supported" + modelName);
                        message = context.getString(R.string.notSupportedError, modelName);
                        view.showCustomDialog(context.getString(R.string.oops), message);
                    }
                } else {
                    // A decoding error adds a validation error, which checkAndShowError below
                    // presents.
                    InputValidator.addError(ZaltaTroApplication.getContext().getString(R.string.unableToReadModel));
                }
                view.checkAndShowError();
            } else if (call == RPCCall.TUNNEL_SIP) {
                handleTunnelCommandResponse(step, response);
            } else if (call == RPCCall.GET_SCAN_RESULTS) {
                try {
                    // Scan results arrive in pages: index is this page's first entry, numThis its
                    // size and numTotal the overall count. While index + numThis < numTotal, the
                    // next page is requested at index + 6. With numTotal 10, the page at 0 with 6
                    // entries leads to a request at 6, whose 4 entries finish the list.
                    JSONObject json = new JSONObject(response.getResult());

                    int index = json.getInt("index");
                    int numTotal = json.getInt("numTotal");
                    int numThis = json.getInt("numThis");

                    JSONArray ssids = json.getJSONArray("ssids");
                    JSONArray rssis = json.getJSONArray("rssis");

                    for (int i = 0; i < ssids.length(); ++i) {
                        networks.add(new NameAndCount(ssids.getString(i), rssis.getInt(i)));
                    }
                    if (index + numThis < numTotal) {
                        RPCRequestManager.getInstance().getScanResults(index + 6, this);
                    } else {

                        // Sorted strongest first by the RSSI stored as count, so -40 comes before
                        // -70, before the view is told the list is ready.
                        networks.sort((obj1, obj2) -> obj2.count - obj1.count);

                        ZaltaTro.sendAnalyticsEvent(AnalyticsScreens.setupWifiScanScreen, "networks " + networks.size());
                        view.onRpcCall(call);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    view.onBleError();
                }
            } else if (call == RPCCall.GET_ZIP_CODE) {
                try {
                    JSONObject json = new JSONObject(response.getResult());
                    // The controller's zip code and country are replaced by the reply's code and
                    // country fields before the view is notified.
                    getController().getControllerInfo().setZipCode(json.getString("code"));
                    getController().getControllerInfo().setCountryCode(json.getString("country"));
                    view.onRpcCall(call);
                } catch (JSONException e) {
                    e.printStackTrace();
                    view.onBleError();
                }
            } else if (call == RPCCall.GET_SERVER_MODE) {
                GsonBuilder gsonBuilder = new GsonBuilder();
                // Server-mode fields are merged into the existing network info object, and Wi-Fi
                // parameters are requested next to continue the chain.
                JSONResourceReadingUtility.populate(gsonBuilder, response.getResult(), RBNetworkInfo.class, getController().getControllerInfo().getNetworkInfo());
                RPCRequestManager.getInstance().getWifiParams(this);
            } else if (call == RPCCall.GET_WIFI_PARAMS) {
                // temporarily store the original mac address, since we are about to overwrite network info
                String originalMacAddress = getController().getControllerInfo().getNetworkInfo().getOriginalMacAddress();

                GsonBuilder gsonBuilder = new GsonBuilder();

                // This method should populate the values in the networkInfo and accessPointConfig
                JSONResourceReadingUtility.populate(gsonBuilder, response.getResult(), RBNetworkInfo.class, getController().getControllerInfo().getNetworkInfo());
                JSONResourceReadingUtility.populate(new GsonBuilder(), response.getResult(), RBAccessPointConfig.class, getController().getControllerInfo().getAccessPointConfig());

                // restore the original mac address
                getController().getControllerInfo().getNetworkInfo().setMacAddress(originalMacAddress);

                if (isNeedRequestWifiParams) {
                    view.cancelProgressDialog();

                    BASE_URL = getController().getControllerInfo().getNetworkInfo().getLocalIpAddress();
                    FirmwareUpdateConfig.uploadUrl = "http://" + BASE_URL + "/upload";
                    isNeedRequestWifiParams = false;
                    view.onNeedsFirmwareUpdateISK(getController());
                } else {
                    // A stick id longer than RBController.MAC_LENGTH marks the MAC check as done,
                    // so onSendingEmail later requests the export token without a fingerprint.
                    String gratuitiousId = getController().getControllerInfo().getNetworkInfo().getStickId();
                    if(gratuitiousId != null && gratuitiousId.length() > RBController.MAC_LENGTH) {
                        getController().getControllerInfo().getNetworkInfo().setMacCheckComplete(true);
                    }
                    try {
                        JSONObject json = new JSONObject(response.getResult());
                        // Each security setting is matched against the enum values by their string
                        // value; an unmatched value leaves the current setting. A missing key
                        // throws, which sets Wi-Fi security to NONE and reports a BLE error, yet
                        // queue setup below still runs.
                        for (RBAccessPointConfig.SecurityOption option : RBAccessPointConfig.SecurityOption.values()) {
                            if (option.getValue().equals(json.getString("wifiSecurity"))) {
                                getController().getControllerInfo().getAccessPointConfig().setWifiSecurity(option);
                                break;
                            }
                        }

                        for (RBAccessPointConfig.SecurityOption option : RBAccessPointConfig.SecurityOption.values()) {
                            if (option.getValue().equals(json.getString("apSecurity"))) {
                                getController().getControllerInfo().getAccessPointConfig().setApSecurity(option);
                                break;
                            }
                        }
                    } catch (JSONException e) {
                        getController().getControllerInfo().getAccessPointConfig().setWifiSecurity(RBAccessPointConfig.SecurityOption.NONE);
                        e.printStackTrace();
                        view.onBleError();
                    }

                    setupQueues();

                    // Only at the WifiYesNo step does the reply also start a fresh paged network
                    // scan from index 0.
                    if (step == SetupStep.WifiYesNo) {
                        // we can scan networks now
                        networks.clear();
                        RPCRequestManager.getInstance().getScanResults(0, this);
                    }
                }
            } else if (call == RPCCall.SET_AUTO_QUEUE_MULTI_LIST || call == RPCCall.SET_AUTO_QUEUE_LIST) {
                // remember that the auto queue was checked for this controller
                PreferenceManager.getDefaultSharedPreferences((Context) this.view)
                        .edit()
                        .putBoolean("has_checked_autoqueue" + getController().getControllerInfo().getNetworkInfo().getMacAddress(), true)
                        .apply();
            } else if (call == RPCCall.GET_AUTO_QUEUE_LIST) {
                // The auto queue list read after SET_PASSWORD is only passed on to the view.
                view.onRpcCall(call);
            } else if (call == RPCCall.SET_AUTO_QUEUE_CONSECUTIVE) {
                // After the consecutive auto queue is set, models with a manual queue get it set
                // next. ESP_ME3, ISK and two-wire models use commands built from the controller
                // with empty flag arrays; others use the type's own tables. Without a manual
                // queue, only BLE setup continues, straight to the weather mask.
                ControllerType type = getController().getType();
                if (type.isSupportsManualQueue()) {
                    if ((type == ControllerType.ESP_ME3) || (type.isISKController()) || (type.isESP2WIRE())) {
                        String[] commands = UniversalRequestManager.getManualQueueCommands(getController());
                        int[] autoIncFlags = {};
                        int[] bytesPerCommand = {};
                        int[] respNumBytes = {};
                        int[] respCmdIdx = {};

                        RPCRequestManager.getInstance().setManualQueueConsecutive(0, true, commands,
                                autoIncFlags, bytesPerCommand, respNumBytes, respCmdIdx, this);
                    } else {
                        String[] commands = type.getManualQueueCommands();
                        int[] autoIncFlags = type.getManualQueueAutoIncBytes();
                        int[] respNumBytes = type.getManualQueueRespNumBytes();
                        int[] respCmdIdx = type.getManualQueueRespCmdIdx();
                        int[] respByteIdx = type.getManualQueueRespByteIdx();
                        RPCRequestManager.getInstance().setManualQueueConsecutive(0, true, commands,
                                autoIncFlags, respNumBytes, respCmdIdx, respByteIdx, this);
                    }
                } else {
                    if (view.isBleSetup()) {
                        if (getController().getType().isLXController()) {
                            String stickVersion = getController().getControllerInfo().getNetworkInfo().getDisplayableStickVersion();
                            if (stickVersion != null) {
                                // LX stick versions below 2.2 (such as "2.1") use an 8-program
                                // mask with value FF, or 00 when weather correction is enabled.
                                // Versions 2.2 and above use all programs with the longer FF
                                // value. With no stick version, the mask is disabled.
                                if (Float.parseFloat(stickVersion) < 2.2) {
                                    RPCRequestManager.getInstance().setWeatherAdjustmentMask(true, 8, getController().isWeatherCorrectionEnabled() ? "00" : "FF", this);
                                } else {
                                    RPCRequestManager.getInstance().setWeatherAdjustmentMask(true, getController().getType().getMaximumAvailablePrograms(), getController().isWeatherCorrectionEnabled() ? "00" : "FFFFFFFFFF", this);
                                }
                            } else {
                                RPCRequestManager.getInstance().setWeatherAdjustmentMask(false, 0, "00", this);
                            }
                        } else {
                            RPCRequestManager.getInstance().setWeatherAdjustmentMask(false, 0, "00", this);
                        }
                    }
                }
            } else if (call == RPCCall.SET_MANUAL_QUEUE_CONSECUTIVE) {
                // Only BLE setup continues from here. The mask rules match those used after the
                // model reply, plus the LX stick-version rule; here a missing stick version uses
                // all programs instead of disabling the mask.
                if (view.isBleSetup()) {
                    if (getController().getType().isSupportsSeasonalAdjustPerSchedule()) {
                        RPCRequestManager.getInstance().setWeatherAdjustmentMask(true, getController().getType().getMaximumAvailablePrograms(), "FF", this);
                    } else if ((getController().getType() == ControllerType.ST8X_WF2) ||
                            (getController().getType() == ControllerType.ESP_RZXe2)) {
                        RPCRequestManager.getInstance().setWeatherAdjustmentMask(true, 8, "FF", this);
                    } else if (getController().getType().isLXController()) {
                        String stickVersion = getController().getControllerInfo().getNetworkInfo().getDisplayableStickVersion();
                        if (stickVersion != null) {
                            if (Float.parseFloat(stickVersion) < 2.2) {
                                RPCRequestManager.getInstance().setWeatherAdjustmentMask(true, 8, getController().isWeatherCorrectionEnabled() ? "00" : "FF", this);
                            } else {
                                RPCRequestManager.getInstance().setWeatherAdjustmentMask(true, getController().getType().getMaximumAvailablePrograms(), getController().isWeatherCorrectionEnabled() ? "00" : "FFFFFFFFFF", this);
                            }
                        } else {
                            RPCRequestManager.getInstance().setWeatherAdjustmentMask(true, getController().getType().getMaximumAvailablePrograms(), getController().isWeatherCorrectionEnabled() ? "00" : "FFFFFFFFFF", this);
                        }
                    } else {
                        RPCRequestManager.getInstance().setWeatherAdjustmentMask(false, 0, "00", this);
                    }
                }
            } else if (call == RPCCall.SET_WEATHER_ADJUSTMENT) {
                try {
                    // LX and two-wire models report stations in pages. maxPages + 1 requests
                    // (pages 0 to maxPages) go out with the shared command count set to maxPages,
                    // and handleTunnelCommandResponse decrements the count per reply. With
                    // maxPages 2, pages 0, 1 and 2 are sent; replies bring the count 2→1→0, and
                    // the third reply merges all three.
                    if (getController().getType().isLXController()  || getController().getType().isESP2WIRE() ) {
                        int maxPages = getController().getType().getMaximumAvailableStationPages();
                        RPCRequestManager.clearResponseArrayList();
                        RPCRequestManager.setCommandCount(maxPages);
                        for (int i = 0; i < maxPages + 1; i++) {
                            RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.AVAILABLE_STATIONS_REQUEST, i, this);
                        }
                    } else {
                        // Other models answer with a single station mask.
                        RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.AVAILABLE_STATIONS_REQUEST, this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (call == RPCCall.SET_WIFI_PARAMS) {
                // Firmware updates also send Wi-Fi parameters; their replies stop here without any
                // reconnect logic.
                if (isUpdatingFirmware) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(response.getResult());
                    Log.d(TAG, "Its getting hot in here Setup");
                    // The reply says whether the controller joined the new network. On success the
                    // RPC client is disconnected before any reconnect is scheduled.
                    boolean joinedNetwork = json.getBoolean("joinedNetwork");
                    if (joinedNetwork) {
                        RPCRequestManager.getInstance().disconnectClient();

                        // The Hotspot step and a finished setup stop here; only the other steps go
                        // on to reconnect.
                        if (step == SetupStep.Hotspot) {
                            view.onRpcCall(call);
                            return;
                        }

                        if (view.getSetupStep() == SetupStep.Complete) {
                            // setup is already finished, don't reconnect to the controller here
                            return;
                        }

                        // In the setup activity, Wi-Fi setup marks the AP-to-Wi-Fi switch. After
                        // 3.5 s (BLE) or 30 s, isSettingWifiParameters is cleared and the
                        // presenter reconnects to the controller's stored network info.
                        if (this.view instanceof ControllerSetupActivity) {
                            if (!view.isBleSetup()) {
                                isSwitchingFromAPToWifi = true;
                            }
                            // give the controller time to join the network
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(() -> {
                                isSettingWifiParameters = false;

                                RBNetworkInfo networkInfo = getController().getControllerInfo().getNetworkInfo();
                                reconnectToController((Activity) ControllerSetupPresenterImpl.this.view, networkInfo);
                            }, view.isBleSetup() ? 3500 : 30000);

                        } else if (isSetupInPermanentAPMode) {
                            // Permanent AP mode reconnects after the same delays but leaves
                            // isSettingWifiParameters set.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(() -> {
                                RBNetworkInfo networkInfo = getController().getControllerInfo().getNetworkInfo();
                                reconnectToController((Activity) view, networkInfo);
                            }, view.isBleSetup() ? 3500 : 30000);
                        } else {
                            // Any other view waits 20 s. On Android 10 (Q) and later it rejoins
                            // the configured Wi-Fi; older versions show wifiConnectFailed when no
                            // connection is underway.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(() -> {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    requestWifiNetwork(getController().getControllerInfo().getAccessPointConfig().getWifiSsid(), getController().getControllerInfo().getAccessPointConfig().getWifiPassword());
                                } else {
                                    if (!isConnecting) {
                                        String wifiConnectFailedMessage = ZaltaTroApplication.getContext().getString(R.string.wifiConnectFailed);
                                        if (this.view instanceof ControllerSetupActivity) {
                                            ((ControllerSetupActivity)this.view).showError(wifiConnectFailedMessage);
                                        } else {
                                            ((ControllerSettingsWifiActivity)this.view).showErrorMessage(wifiConnectFailedMessage);
                                        }
                                    }
                                }
                            }, 20000);
                        }
                    } else {
                        // joinedNetwork is false: the controller did not join, and the view shows
                        // the Wi-Fi failure.
                        view.showWifiConnectFailed();
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "Its getting hot in here Setup F" + e.getMessage());
                    e.printStackTrace();
                    view.onBleError();
                }
            } else if (call == RPCCall.GET_NETWORK_STATUS) {
                try {
                    // Reports internet and LAN state to the view. At the WifiFailed step it also
                    // restarts the paged network scan from index 0.
                    JSONObject json = new JSONObject(response.getResult());
                    boolean isInternet = json.getBoolean("internetUp");
                    boolean isLan = json.getBoolean("networkUp");

                    view.onBleStatus(isInternet, isLan);
                    Log.d(TAG, "network rainbirdlib status internet " + isInternet + " lan " + isLan);
                    if (step == SetupStep.WifiFailed) {
                        view.showProgressDialog(((Activity) view).getString(R.string.gettingWifiParameters));
                        networks.clear();
                        RPCRequestManager.getInstance().getScanResults(0, this);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    view.onBleError();
                }
            } else if (call == RPCCall.GET_EXPORT_TOKEN) {
                // When the reply's DuplicateMac is false or absent, the MAC check is marked
                // complete and saved once. When it is true, the returned StickId is compared with
                // the original MAC. An equal id goes to communicationFailure, which passes
                // GET_EXPORT_TOKEN failures to the view; a different id is stored as the stick id
                // before the view gets the token reply. With DuplicateMac true and no StickId, the
                // view gets no callback.
                boolean mustForgetController = false;
                JSONObject json = new JSONObject(response.getResult());
                if (json.has("DuplicateMac")) {
                    mustForgetController = json.getBoolean("DuplicateMac");

                }

                if (!mustForgetController && !getController().getControllerInfo().getNetworkInfo().isMacCheckComplete()) {
                    getController().getControllerInfo().getNetworkInfo().setMacCheckComplete(true);
                    ControllerManager.getInstance().updateController(getController());
                }

                if (mustForgetController) {
                    if (json.has("StickId")) {
                        String gratuitousMAC = json.getString("StickId");
                        mStickId = gratuitousMAC;

                        String currentMAC = getController().getControllerInfo().getNetworkInfo().getOriginalMacAddress();
                        if (currentMAC.equals(gratuitousMAC)) {
                            communicationFailure(call, null, "DuplicateMac");
                        } else {
                            getController().getControllerInfo().getNetworkInfo().setStickId(gratuitousMAC);
                            getController().getControllerInfo().getNetworkInfo().setMacCheckComplete(true);
                            ControllerManager.getInstance().updateController(getController());
                            view.onRpcCallWithMessage(call, response.getResult());
                        }
                    }
                } else {
                    view.onRpcCallWithMessage(call, response.getResult());
                }
            }

        } catch (Exception e) {
            view.onBleError();
            ZaltaTro.sendAnalyticsException(TAG, "didUpdateDataFromRPC", e);
        }
    }

    @Override
    public void disconnectFromBleDevice() {

    }

    @Override
    public String getBleSSID() {
        // mSSID is returned only when mZaltatroSSID is non-null and empty. A null mZaltatroSSID is
        // returned as null.
        if (mZaltatroSSID != null && mZaltatroSSID.isEmpty()) {
            return mSSID;
        } else {
            return mZaltatroSSID;
        }
    }

    @Override
    public ConnectionSuccessListener getConnectionSuccessListener() {
        return connectionSuccessListener;
    }

    @Override
    public boolean getFinishingWifiSetup() {
        return isFinishingWifiSetup;
    }

    @Override
    public boolean getIsChangingFromAPToLAN() {
        return isSwitchingFromAPToWifi;
    }

    /**
     * Builds a POSIX TZ-style string for the phone's default zone: the current period's short
     * name, the UTC offset with its sign flipped, and, when the zone has transitions, the other
     * period's name and two rule fields from getDateString. Daylight time is tested at the first
     * moment of the current year, read as UTC. Short names containing GMT collapse to plain GMT.
     */
    String getPosixTransitionDate() {
        String posixDateString = "";
        boolean InDST = false;
        String DST = "";
        String ST = "";
        // current time zone
        TimeZone tz = TimeZone.getDefault();
        // short name in standard time
        String strDTStandard = tz.getDisplayName(false, TimeZone.SHORT);
        // short name in daylight saving time
        String strDTDaylight = tz.getDisplayName(true, TimeZone.SHORT);
        // start of the current year
        String date = LocalDateTime.now().getYear() + "-01-01" + "/" + "00:00";
        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd/HH:mm");
        LocalDateTime dateTime = LocalDateTime.parse(date, dateFormatter);
        ZoneId zoneId = tz.toZoneId();

        // check if the start of the year is in daylight saving time
        if (zoneId.getRules().isDaylightSavings(dateTime.toInstant(ZoneOffset.UTC))) {
            InDST = true;
            // Zones that are in daylight time at the start of the year use the present instant, as
            // a UTC local date-time, as the reference for finding transitions.
            dateTime = LocalDateTime.ofInstant(Instant.now(), ZoneOffset.UTC);
        }
        ZoneRules rules = zoneId.getRules();
        ChronoZonedDateTime chronoZonedDateTime = dateTime.atZone(zoneId);
        // The next and previous transitions around the reference supply the two rule fields: the
        // next one first, then the previous one.
        ZoneOffsetTransition transition = rules.nextTransition(chronoZonedDateTime.toInstant());
        ZoneOffsetTransition previousTransition = rules.previousTransition(chronoZonedDateTime.toInstant());

        DST = strDTDaylight;
        ST = strDTStandard;
        if (ST.contains("GMT")) {
            ST = "GMT";
        }
        if (DST.contains("GMT")) {
            DST = "GMT";
        }
        // not in daylight saving
        if (!InDST) {
            posixDateString += ST;
        } else {
            posixDateString += DST;
        }

        ZoneOffset zoneOffset = dateTime.atZone(zoneId).getOffset();
        // The offset is split into whole hours and leftover seconds, and the sign is flipped
        // because POSIX counts west of UTC as positive. +5:30 (19800 s) gives 5 and 1800 s, so
        // "-5:30" is appended. -3:30 (-12600 s) gives -3 by integer division and abs(-1800) = 30
        // min, so "3:30". -5:00 gives "5".
        int timeOffset = zoneOffset.getTotalSeconds() / 3600;


        int offset = zoneOffset.getTotalSeconds();
        int minutes = Math.abs(offset % 3600);

        if (minutes != 0) {
            String minDiff = String.valueOf(TimeUnit.SECONDS.toMinutes(minutes));
            posixDateString += -timeOffset + ":" + minDiff;
        } else {
            posixDateString += -timeOffset;

        }

        if (transition != null) {
            String dayType = transition.getDateTimeAfter().getDayOfWeek().toString();
            String dateStr = getDateString(transition, "", dayType);

            String dayString = previousTransition.getDateTimeAfter().getDayOfWeek().toString();
            String endDateStr = getDateString(previousTransition, "", dayString);

            // The suffix names the other period, DST after a standard-time prefix and ST after a
            // daylight-time prefix, followed by ,<next>/<previous>.
            if (!InDST) {
                // We are in standard timezone, selected date is for daylight
                posixDateString += DST + "," + dateStr + "/" + endDateStr;

            } else {
                posixDateString += ST + "," + dateStr + "/" + endDateStr;
            }
        }
        return posixDateString;

    }

    @Override
    public int getStationCount() {
        return mStationCount;
    }

    @Override
    public String getWiFiPassword() {
        return mWiFiPassword;
    }


    @Override
    public boolean isCCStickVersion() {
        if (mStickVersion.isEmpty()) {
            return false;
        }
        if (mStickVersion.contains(".")) {
            try {
                String[] parts = mStickVersion.split("\\.");
                if (parts.length > 0) {
                    return (Integer.parseInt(parts[0]) >= 4);
                }
            } catch (Exception ex) {
                String message = ex.getMessage();
                Log.e("isCCStickVersion", message);
            }
        }
        return false;
    }

    @Override
    public boolean isConnecting () {
        return isConnecting;
    }

    @Override
    public boolean isInAPMode () {
        return isSetupInPermanentAPMode;
    }

    @Override
    public boolean isUpdatingFirmware() { return isUpdatingFirmware; }

    @Override
    public void loadControllerByMacAddress(String macAddress) {
        if (!macAddress.isEmpty())
            setController(ControllerManager.getInstance().controllerForStick(macAddress));
    }

    @Override
    public void onCancel(ExecuteAfterUpdate executer) {
        if (getController() != null) {
            ControllerManager.getInstance().deleteController(getController());
            executer.afterUpdate();
        } else {
            executer.afterUpdate();
        }
    }

    @Override
    public void onConnectAfterReset() {

    }

    @Override
    public void onConnectToStick() {
        Log.d(TAG, "ControllerSetupPresenterImpl::onConnectToStick");
        Context context = ZaltaTroApplication.getContext();
        if (RPCRequestManager.getInstance().isControllerOnAP()) {
            Log.d(TAG, "ControllerSetupPresenterImpl::onConnectToStick::isControllerOnAP1");
            view.setPendingStickConnect(true);
            view.showProgressDialog(context.getString(R.string.connecting));
            setUpBroadcastBackgroundTask(false);
        } else if (this.view.scanForNetwork(mZaltatroSSID)) {
            if (RPCRequestManager.getInstance().isControllerOnAP()) {
                Log.d(TAG, "ControllerSetupPresenterImpl::onConnectToStick::isControllerOnAP2");
                view.showProgressDialog(context.getString(R.string.connecting));
                setUpBroadcastBackgroundTask(false);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    connectToYourWifi(false);
                } else {
                    view.showError(ZaltaTroApplication.getContext().getString(R.string.setupWifiError));
                }
            }
        } else {
            view.startWifiScanning(mZaltatroSSID);
        }
    }

    @Override
    public boolean onDeleteController () {
        boolean result = false;
        try {
            if (getController() != null) {
                result = true;
                ControllerManager.getInstance().deleteController(getController());
                view.onFinishRequested();
            }
        } catch (Exception e) {
            view.onBleError();
            ZaltaTro.sendAnalyticsException(TAG, "onDeleteController", e);
        }
        return result;
    }

    @Override
    public void onFirmwareVersionRequest () {
        RPCRequestManager.getInstance().firmwareVersionRequest(this);
    }

    @Override
    public List<NameAndCount> onGetWifiNetworks () {
        return networks;
    }

    @Override
    public void onReconnectToStick() {
        Context context = ZaltaTroApplication.getContext();
        if (RPCRequestManager.getInstance().isControllerOnAP()) {
            view.showProgressDialog(context.getString(R.string.connecting));
            RBNetworkInfo networkInfo = getController().getControllerInfo().getNetworkInfo();
            reconnectToController((Activity) view, networkInfo);
        } else {
            view.showHelpDialog(context.getString(R.string.reconnectToAP));
        }
    }

    @Override
    public void onRequestSerialNumber() {
        try {
            RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.SERIAL_NUMBER_REQUEST, this);
        } catch (Exception e) {
            view.onBleError();
            ZaltaTro.sendAnalyticsException(TAG, "onSetName", e);
        }
    }

    @Override
    public void onRetryController (Activity activity) {
        reconnectToController(activity, getController().getControllerInfo().getNetworkInfo());
    }

    @Override
    public void onSave () {
    }

    @Override
    public void onSendingEmail() {
        if (getController().getControllerInfo().getNetworkInfo().isMacCheckComplete()) {
            RPCRequestManager.getInstance().getExportToken(getController().getControllerInfo().getNetworkInfo().getMacAddress(), ZaltaTro.getVersionName(), this);
        } else {
            RPCRequestManager.getInstance().getExportTokenWithFingerprint(getController().getControllerInfo().getNetworkInfo().getMacAddress(), ZaltaTro.getVersionName(), getController().getFingerPrint(), this);
        }
    }

    @Override
    public void onSetDateTimeZip(String zipCode, String countryCode) {
        this.mCountryCode = countryCode;
        this.mZipCode = zipCode;

        ReadableInstant calendar = new DateTime();
        getController().getControllerInfo().setZipCode(zipCode);
        getController().getControllerInfo().setCountryCode(countryCode);

        if (getController().getType().isISKController() != true) {
            RPCRequestManager.getInstance().setControllerDate(calendar.getMillis(), this);
        } else {
            String posixDate = getPosixTransitionDate();
            UniversalRequestManager.getInstance().setPosix(posixDate, this);
        }

    }

    @Override
    public void onSetName(String name) {
        getController().setName(name);
        try {
            RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.SERIAL_NUMBER_REQUEST, this);
        } catch (Exception e) {
            view.onBleError();
            ZaltaTro.sendAnalyticsException(TAG, "onSetName", e);
        }
    }

    @Override
    public void onSetupComplete () {
        getController().setIncompleteRecord(false);
        if (view.isBleSetup()) {
            getController().getControllerInfo().getNetworkInfo().setMacCheckComplete(true);
            getController().getControllerInfo().getNetworkInfo().setMacAddress(mMacAddress);
            getController().getControllerInfo().getNetworkInfo().setLocalIpAddress("0.0.0.0");
            getController().getControllerInfo().getNetworkInfo().setLocalGateway("0.0.0.0");
            getController().getControllerInfo().getNetworkInfo().setLocalNetMask("255.255.255.0");
            // The stick id is the MAC without colons, so "AA:BB:CC:DD:EE:FF" becomes
            // "AABBCCDDEEFF".
            getController().getControllerInfo().getNetworkInfo().setStickId(mMacAddress.replace(":", ""));
            getController().getControllerInfo().getNetworkInfo().setServerUrl(Config.serverEnvironment.URL);
            getController().getControllerInfo().getAccessPointConfig().setApSecurity(RBAccessPointConfig.SecurityOption.UNKNOWN);
            getController().getControllerInfo().getAccessPointConfig().setWifiSecurity(RBAccessPointConfig.SecurityOption.AUTOMATIC);
            getController().getControllerInfo().getAccessPointConfig().setWifiPassword(mWiFiPassword);
            getController().getControllerInfo().getAccessPointConfig().setWifiSsid(mSSID);
            getController().getControllerInfo().getNetworkInfo().setStickVersion(mStickVersion);
            getController().getControllerInfo().setPassword(mPassword);
            getController().getControllerInfo().setZipCode(mZipCode);
            getController().getControllerInfo().setCountryCode(mCountryCode);
            getController().setSerialNumber(mSerialNumber);
            getController().setName(mName);

            DateTime calendar = new DateTime();
            getController().getControllerInfo().setDate(BigInteger.valueOf(calendar.getMillis()));
            // Time is stored as minutes since midnight: 14:35 gives 14 * 60 + 35 = 875.
            getController().getControllerInfo().setTime(((long) calendar.getHourOfDay() * 60L) + (long) calendar.getMinuteOfHour());
        }

        // With permanent AP mode on a non-expired controller, the AP is set to its ZALTATRO SSID
        // with a 20-minute idle timeout. BLE setup keeps the Wi-Fi password; the Wi-Fi path uses
        // an open AP.
        if (isInAPMode() && getController().expiration > -1 && view.isBleSetup()) {
            view.showProgressDialog(((Activity)view).getString(R.string.completingSetup), false);
            getController().getControllerInfo().getAccessPointConfig().setApTimeoutNoLan(0);
            getController().getControllerInfo().getAccessPointConfig().setApTimeoutIdle(20);
            // The AP SSID is ZALTATRO plus the MAC from its seventh character, so the MAC must
            // have at least 6 characters.
            mZaltatroSSID = "ZALTATRO" + getController().getControllerInfo().getNetworkInfo().getMacAddress().substring(6);
            getController().getControllerInfo().getAccessPointConfig().setWifiSsid(mZaltatroSSID);
            getController().getControllerInfo().getAccessPointConfig().setWifiPassword(mWiFiPassword);
            getController().getControllerInfo().getAccessPointConfig().setApSecurity(RBAccessPointConfig.SecurityOption.AUTOMATIC);
            getController().getControllerInfo().getAccessPointConfig().setWifiSecurity(RBAccessPointConfig.SecurityOption.AUTOMATIC);
            RPCRequestManager.getInstance().setWifiParams(getController().getControllerInfo().getAccessPointConfig(), this);
        } else if (isInAPMode() && getController().expiration > -1) {
            view.showProgressDialog(((Activity)view).getString(R.string.completingSetup), false);
            getController().getControllerInfo().getAccessPointConfig().setApTimeoutNoLan(0);
            getController().getControllerInfo().getAccessPointConfig().setApTimeoutIdle(20);
            mZaltatroSSID = "ZALTATRO" + getController().getControllerInfo().getNetworkInfo().getMacAddress().substring(6);
            getController().getControllerInfo().getAccessPointConfig().setWifiSsid(mZaltatroSSID);
            getController().getControllerInfo().getAccessPointConfig().setWifiPassword("");
            getController().getControllerInfo().getAccessPointConfig().setApSecurity(RBAccessPointConfig.SecurityOption.NONE);
            getController().getControllerInfo().getAccessPointConfig().setWifiSecurity(RBAccessPointConfig.SecurityOption.AUTOMATIC);
            RPCRequestManager.getInstance().setWifiParams(getController().getControllerInfo().getAccessPointConfig(), this);
        }

        // The record is saved after the AP settings are sent but before the view is told that
        // setup completed.
        ControllerManager.getInstance().updateController(getController());
        ZaltaTro.sendAnalyticsEvent(getController(), AnalyticsScreens.setupCompleteScreen, "");

        // Pending reconnect tasks are cancelled, so none fire after completion.
        stopReconnectToControllerHandler();
        stopReconnectToWifiHandler();

        if (isInAPMode()) {
            view.showProgressDialog(((Activity)view).getString(R.string.completingSetup), false);
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                view.cancelProgressDialog();
                RPCRequestManager.getInstance().close();
                view.onSetupCompleted();
            }, 20000);
        } else if (RPCRequestManager.getInstance().isControllerOnRelay()) {
            view.showProgressDialog(((Activity)view).getString(R.string.completingSetup), false);
            RPCRequestManager.getInstance().closeRelay(getController().getControllerInfo().getNetworkInfo().getMacAddress(), this);
            new Handler(Looper.getMainLooper()).postDelayed(() ->  {
                view.cancelProgressDialog();
                view.onSetupCompleted();
            }, 2000);
        } else {
            view.onSetupCompleted();
        }
    }

    @Override
    public void onSetupFailed(String message) {
        view.onControllerAlreadySetup(true);

        view.showError(message);
    }

    @Override
    public SerializedRBController onStartingEmail(long duration) {
        String countryCode = getController().getControllerInfo().getCountryCode();

        if (countryCode == null || countryCode.isEmpty()) {
            getController().getControllerInfo().setCountryCode(mCountryCode);
        }

        String serialNumber = getController().getSerialNumber();

        if (serialNumber == null || serialNumber.isEmpty() || serialNumber.length() < 6) {
            getController().setSerialNumber(mSerialNumber);
        }

        RBAccessPointConfig config = getController().getControllerInfo().getAccessPointConfig();
        String ssid = config.getWifiSsid();

        if (ssid == null || ssid.isEmpty()) {
            config.setWifiSsid(mSSID != null ? mSSID : mZaltatroSSID);
        }

        String zipCode = getController().getControllerInfo().getZipCode();

        if (zipCode == null || zipCode.isEmpty()) {
            getController().getControllerInfo().setZipCode(mZipCode);
        }

        String password = getController().getControllerInfo().getPassword();

        if (password == null || password.isEmpty()) {
            getController().getControllerInfo().setPassword(mPassword);
        }

        SerializedRBController controller = getController().getAsSerializedController();

        if (controller.getStickId() == null || controller.getStickId().equals("")) {
            controller.setStickId(getController().getControllerInfo().getNetworkInfo().getMacAddress());
        }

        controller.setElixir(new StringBuilder(controller.getElixir()).append("," + duration + ",0").toString());
        return controller;
    }

    @Override
    public void onStepCancelled(SetupStep step) {
        switch (step) {
            default:
                break;
        }
    }

    @Override
    public void onWIFINotSelected () {
        isSetupInPermanentAPMode = true;
        Log.d(TAG, "ControllerSetupPresenterImpl::onWIFINotSelected");

        if (!view.isBleSetup()) {
            RPCRequestManager.getInstance().getWifiParams(this);
        }
    }

    @Override
    public void onWIFISelected () {
        isSetupInPermanentAPMode = false;
        Log.d(TAG, "ControllerSetupPresenterImpl::onWIFISelected");
        setIsCancelled(false);
        RPCRequestManager.getInstance().getServerMode(this);
    }

    /**
     * Rejoins the controller after a network change. The right network is the controller's AP in
     * permanent AP mode, else the configured Wi-Fi SSID. If the phone is not on it, Android 10 (Q)
     * and later join it: the ZALTATRO AP through connectToYourWifi, any other SSID through
     * requestWifiNetwork. Otherwise, and on older versions, the RPC client targets the
     * controller's local IP; an empty result then requests network status, and any other result
     * shows the LED status screen.
     */
    protected void reconnectToController(final Activity mainActivity, final RBNetworkInfo info) {
        try{
            view.setProgressDialogMessage(ZaltaTroApplication.getContext().getString(R.string.lookingForController));

            boolean isPermanentAPMode = getController().getControllerInfo().getAccessPointConfig().isPermanentAPMode();
            String wifiSSID = getController().getControllerInfo().getAccessPointConfig().wifiSsid;
            String wifiPassword = getController().getControllerInfo().getAccessPointConfig().wifiPassword;

            boolean isOnController = true;
            if (isPermanentAPMode) {
                isOnController = RPCRequestManager.getInstance().isControllerOnAP();
            } else {
                isOnController = RPCRequestManager.getInstance().isControllerOnWifi(wifiSSID);
            }

            if (!isOnController && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                // A permanent-AP SSID containing "ZALTATRO" is the controller's own AP and uses
                // the derived-password path. Any other SSID is joined directly.
                if (isPermanentAPMode && wifiSSID.contains("ZALTATRO")) {
                    connectToYourWifi(isPermanentAPMode);
                } else {
                    setFinishingWifiSetup(true);
                    requestWifiNetwork(wifiSSID, wifiPassword);
                }
            } else {
                RPCRequestManager.getInstance().setCurrentTargetIP(mainActivity, info.getLocalIpAddress(), getController(), new RPCRequestManager.OnIPSetListener() {
                    @Override
                    public void connectionUpdate(String message) {
                        view.setProgressDialogMessage(message);
                    }

                    @Override
                    public void onControllerMismatch(RPCRequestManager.OnIPSetListener.ControllerMismatchType type, String message) {
                    }

                    @Override
                    public void onIPset(String result) {
                        Log.d(TAG, "setCurrentTargetIP onIPset result " + result);
                        try {
                            if (result.isEmpty()) {
                                ZaltaTro.sendAnalyticsEvent(getController(), AnalyticsScreens.setupWifiReconnectScreen, "success");
                                RPCRequestManager.getInstance().getNetworkStatus( ControllerSetupPresenterImpl.this);
                            } else {
                                ZaltaTro.sendAnalyticsEvent(getController(), AnalyticsScreens.setupWifiReconnectScreen, "failed");
                                view.showLedStatus();
                            }
                        }catch (Exception e) {
                            view.onBleError();
                        }
                    }
                });
            }
        } catch (Exception e) {
            view.onBleError();
            ZaltaTro.sendAnalyticsException(TAG, "reconnectToController", e);
        }

    }

    @Override
    public void requestJoinWiFi () {

    }

    @Override
    public void requestReset (boolean isHardReset) {

    }

    public void requestWifiNetwork(String wifiSSID, String password) {

        Log.d(TAG, "ControllerSetupPresenterImpl::requestWifiNetwork::" + wifiSSID + " " + password.length());

        createConnectionListener(wifiSSID, password);

        StringBuilder passwordBuilder = new StringBuilder(password);
        while (passwordBuilder.length() < 8) {
            passwordBuilder.append("0");
        }

        password = passwordBuilder.toString();
        RBWifiManager.getInstance().connectWith(wifiSSID, password, connectionSuccessListener);
    }

    @Override
    public void setBleDeviceName (String text) {

    }

    @Override
    public void setFinishingWifiSetup ( boolean isFinishingWifiSetup){
        this.isFinishingWifiSetup = isFinishingWifiSetup;
    }

    @Override
    public void setIsChangingFromAPToLAN ( boolean isSwitching){
        isSwitchingFromAPToWifi = isSwitching;
    }

    @Override
    public void setIsUpdatingFirmware ( boolean isUpdating){
        isUpdatingFirmware = isUpdating;
    }

    @Override
    public void setPassword (String password){
        getController().getControllerInfo().setPassword(password);
        getController().getControllerInfo().setLockoutTimeout(15);
        getController().getControllerInfo().setLockoutTries(5);
        RPCRequestManager.getInstance().setPassword(password, 5, 15, this);
    }

    @Override
    public void setSSID ( final String ssid, final String networkPassword, int timeout){
        Log.d(TAG, "Its getting hot in here A");
        // Stays true until the delayed reconnect after the reply, which keeps connection-lost
        // events from showing the error dialog in the meantime.
        isSettingWifiParameters = true;
        RBAccessPointConfig config = getController().getControllerInfo().getAccessPointConfig();
        config.setWifiSsid(ssid);
        config.setWifiPassword(networkPassword);
        config.setApTimeoutNoLan(timeout);
        config.setApTimeoutIdle(timeout);
        config.setWifiSecurity(timeout == 0 ? RBAccessPointConfig.SecurityOption.WPA2_AES : RBAccessPointConfig.SecurityOption.UNKNOWN);
        config.setApSecurity(timeout == 0 ? RBAccessPointConfig.SecurityOption.WPA2_AES : RBAccessPointConfig.SecurityOption.NONE);
        RPCRequestManager.getInstance().setExtendedTimeout();

        Log.d(TAG, "Its getting hot in here B");

        RPCRequestManager.getInstance().setWifiParams(getController().getControllerInfo().getAccessPointConfig(), this);
    }

    @Override
    public void setWifiPassword (String password){

    }

    @Override
    public void startBleScan () {

    }

    @Override
    public void stopBleScan () {

    }

    @Override
    public void stopReconnectToWifiHandler() {
        if (reconnectToWifiRunnable != null) {
            reconnectToWifiHandler.removeCallbacks(reconnectToWifiRunnable);
            reconnectToWifiRunnable = null;
        }
    }

    private void stopReconnectToControllerHandler () {
        if (reconnectToControllerRunnable != null) {
            reconnectToControllerHandler.removeCallbacks(reconnectToControllerRunnable);
            reconnectToControllerRunnable = null;
        }
    }

    @Override
    public void uploadFirmware(File resourceFile, InputStream sourceStream) {
        try {
            resourceFile.delete();
            resourceFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(resourceFile);
            Log.d( "FWUPD", "Writing resource file to: " + resourceFile.getAbsolutePath() );

            byte[] buf = new byte[1024];
            int len;
            while ((len = sourceStream.read(buf)) > 0) {
                fos.write(buf, 0, len);
            }
            fos.close();
            sourceStream.close();

            Log.d( "FWUPD", "Closed file streams");
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("FWUPD", "ioException");
            view.updateFirmwareUploadProgress(e.getLocalizedMessage(), 0);
            return;
        }
        // When no controller IP is known, the upload goes to the access-point address (the setting when set).
        if (FirmwareUpdateConfig.uploadUrl.isEmpty()) {
            FirmwareUpdateConfig.uploadUrl = "http://" + (Config.controllerHost != null ? Config.controllerHost : "192.168.0.1") + "/upload";
        }
        uploadFailed = false;
        upgradeProgress = 0;
        isUpgradeCompleted = false;
        uploadFile(FirmwareUpdateConfig.uploadUrl, resourceFile);
    }

    // finishes the upgrade once it completed, or uploads the file again
    private void runUpgradeCompleteHandler(File resourceFile) {
        // Old timers are removed first, so a fresh pair replaces them. After 20 s the firmware
        // version is requested with isRequestFirmwareWhileUpgrading set, and its reply sets
        // isUpgradeCompleted when the version is 2.107. At 60 s this runnable either finishes the
        // upgrade, as a 200 response does, or uploads the file again.
        cancelUpgradeCompleteHandler();

        Log.d( "FWUPD", "runUpgradeCompleteHandler" );
        upgradeCompleteRunnable = () -> {
            if (isUpgradeCompleted) {
                Log.d( "FWUPD", "Finish Upgrade in runUpgradeCompleteHandler");

                // The version text is built from 2 and 107, the same pair the version reply is
                // checked against, giving "2.107 updated".
                String stickVersion = String.format("%s.%s", Integer.valueOf(2), Integer.valueOf(107));
                ZaltaTro.sendAnalyticsEvent(getController(), AnalyticsScreens.mainFirmwareScreen, stickVersion + " updated");

                isUpdatingFirmware = false;
                Context context = ZaltaTroApplication.getContext();
                view.updateFirmwareUploadProgress(context.getString(R.string.finishingFirmwareUpdate), 100);

                RBAccessPointConfig config = getController().getControllerInfo().getAccessPointConfig();
                boolean isPermanentAPMode = config.isPermanentAPMode();
                Handler handler = new Handler(Looper.getMainLooper());
                // After 5 s the view gets onFirmwareUpdate. BLE setup outside permanent AP mode
                // also calls completeBleSetup, whose body in this class is empty.
                handler.postDelayed(() -> {
                    view.showProgressDialog(context.getString(R.string.completingSetup), false);
                    view.onFirmwareUpdate(isPermanentAPMode);
                    if (view.isBleSetup() && !isPermanentAPMode) {
                        view.showProgressDialog(context.getString(R.string.completingSetup), false);
                        isRequestFirmwareWhileUpgrading = false;
                        completeBleSetup();
                    }
                }, 5000);
            } else {
                if (FirmwareUpdateConfig.uploadUrl.isEmpty()) {
                    FirmwareUpdateConfig.uploadUrl = "http://" + (Config.controllerHost != null ? Config.controllerHost : "192.168.0.1") + "/upload";
                }
                uploadFile(FirmwareUpdateConfig.uploadUrl, resourceFile);
            }
        };
        upgradeCompleteHandler.postDelayed(upgradeCompleteRunnable, 60000);

        requestFirmwareWhileUpgradingRunnable = () -> {
            isRequestFirmwareWhileUpgrading = true;
            onFirmwareVersionRequest();
        };
        requestFirmwareWhileUpgradingHandler.postDelayed(requestFirmwareWhileUpgradingRunnable, 20000);
    }

    /**
     * Wraps the file as an OkHttp body that reports progress while it is written. The content
     * length is the file size. writeTo copies reads of up to 8 KB and flushes after each, so
     * progress follows what has been handed to the connection. Exceptions are printed, and the
     * source is closed in all cases.
     */
    private RequestBody createCustomRequestBody(final MediaType contentType, final File file) {
        upgradeProgress = 0;
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return contentType;
            }
            @Override
            public long contentLength()  {
                return file.length();
            }
            @Override
            public void writeTo(BufferedSink sink) {
                Source source = null;
                try {
                    source = Okio.source(file);
                    Buffer buffer = new Buffer();
                    long total = 0;
                    long read = 0;
                    long bytesRemaining = contentLength();

                    while ((read = source.read(buffer, 8192)) != -1) {
                        sink.write(buffer, read);
                        total += read;
                        sink.flush();

                        // Progress is the share written so far: a 20000-byte file gives about 41%
                        // after the first 8192 bytes, 82% after the second and 100% after the last
                        // 3616.
                        float progress = ((float) total / (float) contentLength()) * 100.0F;
                        Log.d("FWUPD", "source size: " + contentLength() + " remaining bytes: " + (bytesRemaining - read) + " percentage: " + Math.round(progress));
                        // Only increases reach the view, so repeated equal values cause no extra
                        // updates.
                        if (upgradeProgress < progress) {
                            upgradeProgress = progress;
                            view.updateFirmwareUploadProgress(ZaltaTroApplication.getContext().getString(R.string.updatingControllerFirmware), Math.round(upgradeProgress));
                        }

                        // Outside permanent AP mode, reaching 100% starts the finish-or-retry
                        // timers. The upload's HTTP result cancels them again when it arrives.
                        if (!isSetupInPermanentAPMode) {
                            if (progress >= 100) {
                                runUpgradeCompleteHandler(file);
                            }
                        }
                        bytesRemaining -= read;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    ControllerSetupPresenterImpl.this.closeQuietly(source);
                }
            }

        };
    }

    /**
     * Searches the LAN for the stick on the single background thread and hands the result to a
     * RetryWifiListener built with this presenter and the isConnectingToWIFI flag. Errors during
     * the search are printed and leave the result null.
     */
    private void setUpBroadcastBackgroundTask(boolean isConnectingToWIFI) {
        InputValidator.clearErrors();

        OnProcessedListener listener = new RetryWifiListener(this, isConnectingToWIFI);

        Runnable backgroundBroadcastTask = new Runnable() {

            @Override
            public void run() {

                // Only the first stick that answers the broadcast is used; null when none does.
                StickAddressInfo stickAddress = null;
                try {
                    LANBroadCastSocket broadCastSocket = new LANBroadCastSocket();
                    ArrayList<StickAddressInfo> list = broadCastSocket.testDatagram(null);
                    if (list != null && !list.isEmpty()) {
                        stickAddress = list.get(0);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                listener.onProcessed(stickAddress);

            }
        };
        mExecutor.execute(backgroundBroadcastTask);
    }

    /**
     * Programs the stick's auto queue with the type's commands, and records the stick version for
     * isCCStickVersion. Sticks that support consecutive queues get one request starting at index
     * 1. Others get one request per command at indexes 1..n with its auto-increment flag, then,
     * for models with a manual queue, one manual-queue request per command at indexes 0..m-1.
     */
    private void setupQueues() {
        ControllerType type = getController().getType();

        String[] commands = type.getAutoQueueCommands();
        mStickVersion = getController().getControllerInfo().getNetworkInfo().getStickVersion();

        if (getController().getControllerInfo().isStickSupportsConsecutiveQueue()) {
            int[] autoFlags = type.getAutoQueueAutoIncBytes();
            RPCRequestManager.getInstance().setAutoQueueConsecutive(1, true, commands, autoFlags, this);

        } else {
            for (int cmdIndex = 0; cmdIndex < commands.length; cmdIndex++) {
                RPCRequestManager.getInstance().setAutoQueueList(commands[cmdIndex], cmdIndex + 1, type.isCommandAutoInc( commands[cmdIndex] ), this);
            }

            // Manual queue is supported by some models
            if (type.isSupportsManualQueue()) {
                String[] manualQueueCommands;
                if ((type == ControllerType.ESP_ME3) || (type.isISKController()) || (type.isESP2WIRE())) {
                    manualQueueCommands = UniversalRequestManager.getManualQueueCommands(getController());
                } else {
                    manualQueueCommands = type.getLegacyManualQueueCommands();
                }

                for (int i = 0; i < manualQueueCommands.length; i++) {
                    RPCRequestManager.getInstance().setManualQueueList(manualQueueCommands[i], i, 0, this);
                }
            }
        }
    }

    /**
     * Handles SIP tunnel replies. The first two characters of the data field select the reply
     * kind: universal transport replies set the controller date, and firmware version replies
     * drive the upgrade checks. Every other reply is decoded against the command that was sent and
     * handled by that command: model check, serial number, station pages, time or date. Any
     * exception reaches the view as a BLE error.
     */
    private void handleTunnelCommandResponse(SetupStep step, RPCResponse response) {
        try {
            JSONObject result = new JSONObject(response.getResult());

            String messageStr = result.getString("data");
            String command = messageStr.substring(0, 2);

            SIPCommandKeys sipCommandKey = SIPCommandKeys.codeToCommand.get(command);

            if (sipCommandKey == SIPCommandKeys.UNIVERSAL_MESSAGE_TRANSPORT_RESPONSE) {
                // A universal transport reply is answered by setting the controller date to now.
                ReadableInstant calendar = new DateTime();
                RPCRequestManager.getInstance().setControllerDate(calendar.getMillis(), this);
                return;
            }

            if (sipCommandKey == SIPCommandKeys.CONTROLLER_FIRMWARE_VERSION_RESPONSE) {
                Log.d(TAG, "ControllerSetupPresenterImpl::CONTROLLER_FIRMWARE_VERSION_RESPONSE");

                RPCResponseManager.handleFirmwareVersionResponse(getController(), result);
                RBControllerInfo controllerInfo = getController().getControllerInfo();

                // During an upload, a version reply only records whether the controller now
                // reports 2.107 and returns, skipping the setup steps.
                if (isRequestFirmwareWhileUpgrading) {
                    isUpgradeCompleted = (2 == controllerInfo.majorFirmwareVersion && 107 == controllerInfo.minorFirmwareVersion);
                    isRequestFirmwareWhileUpgrading = false;
                    return;
                }

                int major = controllerInfo.majorFirmwareVersion;
                int minor = controllerInfo.minorFirmwareVersion;
                // Firmware checks apply to ISK controllers not on a relay whose expiration is
                // above -1. Versions below 2.107 need an upgrade. Off the AP, Wi-Fi parameters are
                // read first so the upload can target the LAN address. On the AP, permanent AP
                // mode first reconfigures the AP, and the upload goes to the AP host.
                if (getController().getType().isISKController() && (RPCRequestManager.getInstance().isControllerOnRelay() != true)) {
                    if (getController().expiration > -1) {
                        // Major and minor are compared as one version, so for example 3.5 also
                        // passes this check.
                        if (major > 2 || (major == 2 && minor >= 107)) {
                            view.cancelProgressDialog();
                        } else {
                            if (RPCRequestManager.getInstance().isControllerOnAP() != true) {
                                isNeedRequestWifiParams = true;
                                RPCRequestManager.getInstance().getWifiParams(this);
                            } else {
                                if (isSetupInPermanentAPMode) {
                                    getController().getControllerInfo().getAccessPointConfig().setApTimeoutNoLan(0);
                                    getController().getControllerInfo().getAccessPointConfig().setApTimeoutIdle(0);
                                    mZaltatroSSID = "ZALTATRO" + getController().getControllerInfo().getNetworkInfo().getMacAddress().substring(6);
                                    getController().getControllerInfo().getAccessPointConfig().setWifiSsid(mZaltatroSSID);

                                    // The AP password is mPassword padded with '0' to 8
                                    // characters, so "1234" becomes "12340000"; mPassword must not
                                    // be null.
                                    StringBuilder pass = new StringBuilder(mPassword);
                                    while (pass.length() < 8) {
                                        pass.append("0");
                                    }

                                    getController().getControllerInfo().getAccessPointConfig().setWifiPassword(pass.toString());
                                    getController().getControllerInfo().getAccessPointConfig().setApSecurity(RBAccessPointConfig.SecurityOption.UNKNOWN);
                                    getController().getControllerInfo().getAccessPointConfig().setWifiSecurity(RBAccessPointConfig.SecurityOption.AUTOMATIC);
                                    RPCRequestManager.getInstance().setWifiParams(getController().getControllerInfo().getAccessPointConfig(), this);
                                    ControllerManager.getInstance().updateController(getController());
                                }
                                view.cancelProgressDialog();

                                isUpdatingFirmware = true;
                                Log.d(TAG, "ipadis3 rainbirdlib4  " + minor);
                                FirmwareUpdateConfig.uploadUrl = "http://" + (Config.controllerHost != null ? Config.controllerHost : "192.168.0.1") + "/upload";
                                view.onNeedsFirmwareUpdateISK(getController());
                            }
                        }
                    } else {
                        view.cancelProgressDialog();
                    }
                }

                // A controller on a relay has the relay closed after any version reply.
                if (RPCRequestManager.getInstance().isControllerOnRelay() == true) {
                    RPCRequestManager.getInstance().closeRelay(getController().getControllerInfo().getNetworkInfo().getMacAddress(), this);
                    view.cancelProgressDialog();
                }
            } else {

                SIPRPCResponse sipResponse = (SIPRPCResponse) response;
                TunnelSIPResponse tunnelResponse = RPCTunnelSIP.decodeTunnelSIPResponse(sipResponse.getResult(), sipResponse.getSentCommand());

                SIPCommandKeys command1 = SIPCommandKeys.codeToCommand.get(sipResponse.getSentCommand().getCommand());

                // Model check after a reconnect. A matching model goes on to the serial number; a
                // different model at Intro1 or Intro2 clears the controller and tells the view.
                if (command1 == SIPCommandKeys.MODEL_AND_VERSION_REQUEST) {
                    Log.d(TAG, "MODEL_AND_VERSION_REQUEST");

                    boolean isSameController = false;
                    String modelId = (String) tunnelResponse.getReturnedValues().get("modelID");
                    if (getController().getType().getModelId().equals(modelId)) {
                        isSameController = true;
                    }

                    if (isSameController) {
                        RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.SERIAL_NUMBER_REQUEST, this);
                    } else {
                        if ((step == SetupStep.Intro2) || (step == SetupStep.Intro1)) {
                            setController(null);
                            view.showModelChange();
                        }
                        view.checkAndShowError();
                    }
                } else if (command1 == SIPCommandKeys.SERIAL_NUMBER_REQUEST) {
                    // When expiration is above -1, Intro1 and Intro2 compare the serial with the
                    // stored one and clear the controller on a mismatch; other steps store the
                    // serial and read the zip code next. Otherwise, an equal serial means the
                    // controller is already set up and the phone leaves the AP, while a new serial
                    // is stored and setup completes. A null serial on either side does nothing.
                    if (getController().expiration > -1) {
                        Log.d(TAG, "SERIAL_NUMBER_REQUEST");
                        String serialNumber = (String) tunnelResponse.getReturnedValues().get("serialNumber");

                        boolean isSameController = false;
                        view.cancelProgressDialog();

                        if ((step == SetupStep.Intro2) || (step == SetupStep.Intro1)) {
                            isSameController = getController().getSerialNumber().equals(serialNumber) ? true : false;
                            if (!isSameController) {
                                setController(null);
                            }
                            view.onSerialNumberChecked(isSameController);
                        } else {
                            getController().setSerialNumber(serialNumber);
                            RPCRequestManager.getInstance().getZipCode(this);
                        }
                        view.checkAndShowError();
                    } else {
                        String incomingSerialNumber = (String) tunnelResponse.getReturnedValues().get("serialNumber");
                        if (incomingSerialNumber != null && getController().getSerialNumber() != null) {
                            if (getController().getSerialNumber().equals(incomingSerialNumber)) {
                                onSetupFailed(ZaltaTroApplication.getContext().getString(R.string.controllerAlreadySetup));
                                RPCRequestManager.getInstance().disconnectWifiIfOnAP();
                            } else {
                                getController().setSerialNumber(incomingSerialNumber);
                                onSetupComplete();
                            }
                        }
                    }
                } else if (command1 == SIPCommandKeys.AVAILABLE_STATIONS_REQUEST) {
                    // make sure there wasn't an error
                    if (tunnelResponse.getError() == null) {
                        // collect the responses until all pages have been received
                        if (RPCRequestManager.getInstance().getCommandCount() > 0) {
                            // Replies that arrive before the count reaches 0 are only stored.
                            RPCRequestManager.setCommandCount(RPCRequestManager.getCommandCount()-1);
                            RPCRequestManager.addResponseToArrayList(tunnelResponse);

                        } else {
                            // An empty store means single-page mode: the one mask creates the
                            // stations unless it is absent or all zeros ("00000000").
                            if (RPCRequestManager.getResponseArrayList().isEmpty()) {
                                String incomingPageNumber = (String) tunnelResponse.getReturnedValues().get("setStations");
                                if (incomingPageNumber != null && !incomingPageNumber.equals("00000000")) {
                                    ControllerManager.getInstance().createStationsForController(getController(), (String) tunnelResponse.getReturnedValues().get("setStations"));
                                }
                            } else {
                                // The final page is stored too. Each page's mask is then expanded
                                // by LoadEditUniControllerClass.getStationNumbers from its first
                                // station number, pageNumber * 32 + 1 (page 0 → 1, page 2 → 65),
                                // skipping duplicates and zero masks. The store is cleared before
                                // stations are created.
                                RPCRequestManager.addResponseToArrayList(tunnelResponse);
                                ArrayList<TunnelSIPResponse> responses = RPCRequestManager.getResponseArrayList();
                                ArrayList<Integer> totalStations = new ArrayList<>();

                                for (int i = 0; i < responses.size(); i++) {
                                    TunnelSIPResponse responseTemp = responses.get(i);
                                    int pageNumber = Integer.parseInt((String) responseTemp.getReturnedValues().get("pageNumber"));
                                    String stationMask = (String) responseTemp.getReturnedValues().get("setStations");
                                    Log.d(TAG, String.format("pageNumber %d setStations %s", pageNumber, stationMask));
                                    if (stationMask == null || stationMask.equals("00000000")) {
                                        continue;
                                    } else {
                                        int startStation = pageNumber * 32 + 1;
                                        for (Integer stationId : LoadEditUniControllerClass.getStationNumbers(stationMask, startStation)) {
                                            if (!totalStations.contains(stationId)) {
                                                totalStations.add(stationId);
                                            }
                                        }
                                    }
                                }
                                RPCRequestManager.clearResponseArrayList();
                                if (!totalStations.isEmpty()) {
                                    ControllerManager.getInstance().createStationsForController(getController(), totalStations);
                                }
                            }
                        }

                        // Wi-Fi setup passes an error-free station reply to the view.
                        if (!view.isBleSetup()) {
                            view.onSipCommand(command1);
                        }
                    } else {
                        view.onBleError();
                    }

                    // BLE setup cancels the dialog on a relay; otherwise it requests the firmware
                    // version, keeping the dialog only for ISK controllers, whose version reply
                    // either cancels it or starts an upgrade.
                    if (view.isBleSetup()) {
                        if (RPCRequestManager.getInstance().isControllerOnRelay() == true) {
                            view.cancelProgressDialog();
                        } else {
                            if (getController().getType().isISKController() != true) {
                                view.cancelProgressDialog();
                            }
                            onFirmwareVersionRequest();
                        }
                    }
                } else if (command1 == SIPCommandKeys.CURRENT_TIME_REQUEST || command1 == SIPCommandKeys.SET_CURRENT_TIME_REQUEST) {
                    // Time and set-time replies update the stored time when error-free. BLE setup
                    // then reads Wi-Fi parameters, while Wi-Fi setup sends the zip code converted
                    // to the stick's country format.
                    if (tunnelResponse.getError() == null) {
                        RPCResponseManager.getInstance().handleTimeResponse(getController(), tunnelResponse);
                    }

                    if (view.isBleSetup()) {
                        RPCRequestManager.getInstance().getWifiParams(this);
                    } else {
                        String zipCode = CountryCodes.newFormatForStick(mZipCode, mCountryCode);
                        RPCRequestManager.getInstance().setZipCode(zipCode, getController().getControllerInfo().getCountryCode(), this);
                    }

                    return;
                } else if (command1 == SIPCommandKeys.CURRENT_DATE_REQUEST) {
                    // A date reply updates the stored date when error-free, and is followed by
                    // setting the controller time to the current hour and minute.
                    if (tunnelResponse.getError() == null) {
                        RPCResponseManager.getInstance().handleDateResponse(getController(), tunnelResponse);
                    }
                    AbstractDateTime calendar = new DateTime();
                    RPCRequestManager.getInstance().setControllerTime(calendar.getHourOfDay(), calendar.getMinuteOfHour(), this);
                }
            }
        } catch (Exception e) {
            view.onBleError();
            ZaltaTro.sendAnalyticsException(TAG, "didUpdateDataFromRPC", e);
        }
    }

    /**
     * Re-enables Next, drops the progress dialog and shows the setup help text. The view must be
     * an Activity for the string lookups.
     */
    private void showConnectionError() {
        view.enableNextButton();
        view.cancelProgressDialog();
        view.showCustomDialog(((Activity) view).getString(R.string.informations), ((Activity) view).getString(R.string.setupIntro3Text));

    }

    /**
     * Posts the file as the multipart form field "file" with content type
     * application/pre-encrypted. All OkHttp timeouts are 0, which OkHttp treats as no timeout, so
     * the call waits as long as the controller takes. Both callbacks run on OkHttp's thread and
     * start by cancelling the upgrade timers.
     */
    private void uploadFile(final String url, final File file) {
        try {
            MultipartBody multipartBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", file.getName(), createCustomRequestBody(MediaType.parse("application/pre-encrypted"), file))
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(multipartBody)
                    .build();

            view.updateFirmwareUploadProgress(ZaltaTroApplication.getContext().getString(R.string.updatingControllerFirmware), Math.round(upgradeProgress));

            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(0, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .writeTimeout(0, TimeUnit.SECONDS)
                    .callTimeout(0, TimeUnit.SECONDS)
                    .build();
            // On failure with the retry already used, the error is shown at 0%. On the AP, or when
            // not in permanent AP mode, the upload is retried once. In permanent AP mode while off
            // the AP, Android 10 (Q) and later rejoin the AP on the UI thread, and older versions
            // show unableToConnect.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    cancelUpgradeCompleteHandler();
                    // A failure retries the upload once (or reconnects); a second failure is shown.
                    if (uploadFailed) {
                        view.updateFirmwareUploadProgress(e.getLocalizedMessage(), 0);
                    } else if (RPCRequestManager.getInstance().isControllerOnAP()) {
                        uploadFailed = true;
                        uploadFile(url, file);
                    } else {
                        RBAccessPointConfig config = ControllerSetupPresenterImpl.this.getController().getControllerInfo().getAccessPointConfig();
                        boolean isPermanentAPMode = config.isPermanentAPMode();
                        if (isPermanentAPMode) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                ((Activity) view).runOnUiThread(() -> connectAgain());
                            } else {
                                view.showError(ZaltaTroApplication.getContext().getString(R.string.unableToConnect));
                            }
                        } else {
                            uploadFailed = true;
                            uploadFile(url, file);
                        }
                    }
                }

                @Override
                public void onResponse(Call call, Response response) {
                    cancelUpgradeCompleteHandler();

                    // A 200 response finishes the upgrade, and the next step follows 30 s later.
                    // Any other status uploads the file again, once.
                    if (response.code() == 200) {
                        Log.d( "FWUPD", "Finish Upgrade in onResponse");

                        String stickVersion = String.format("%s.%s", Integer.valueOf(2), Integer.valueOf(107));
                        ZaltaTro.sendAnalyticsEvent(getController(), AnalyticsScreens.mainFirmwareScreen, stickVersion + " updated");

                        isUpdatingFirmware = false;
                        Context context = ZaltaTroApplication.getContext();
                        view.updateFirmwareUploadProgress(context.getString(R.string.finishingFirmwareUpdate), 100);

                        RBAccessPointConfig config = ControllerSetupPresenterImpl.this.getController().getControllerInfo().getAccessPointConfig();
                        boolean isPermanentAPMode = config.isPermanentAPMode();
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(() -> {
                            view.showProgressDialog(context.getString(R.string.completingSetup), false);
                            view.onFirmwareUpdate(isPermanentAPMode);
                            if (view.isBleSetup() && !isPermanentAPMode) {
                                view.showProgressDialog(context.getString(R.string.completingSetup), false);
                                isRequestFirmwareWhileUpgrading = false;
                                completeBleSetup();
                            }
                        }, 30000);
                    } else {
                        // A second non-200 status ends the upgrade without the 30-second delay by
                        // calling onFirmwareUpdate directly.
                        if (uploadFailed) {
                            RBAccessPointConfig config = ControllerSetupPresenterImpl.this.getController().getControllerInfo().getAccessPointConfig();
                            boolean isPermanentAPMode = config.isPermanentAPMode();
                            view.onFirmwareUpdate(isPermanentAPMode);
                        } else {
                            uploadFailed = true;
                            uploadFile(url, file);
                        }
                    }
                    response.close();
                }
            });
        } catch (Exception ex) {
            Log.e("FWUPD", ex.getMessage());
        }
    }

    // the state ConnectRunnable and IpSetListener share with the presenter
    static boolean isSamsungAlreadyTried(ControllerSetupPresenterImpl presenter) {
        return presenter.isSamsungAlreadyTried;
    }

    /**
     * Writes the same isConnecting guard that the Wi-Fi success callbacks and
     * handleFailedConnection check.
     */
    static void setConnecting(ControllerSetupPresenterImpl presenter, boolean connecting) {
        presenter.isConnecting = connecting;
    }

    static String getTag() {
        return TAG;
    }

    /**
     * Callback for setUpBroadcastBackgroundTask. onProcessed runs on the executor's background
     * thread, not on the main thread.
     */
    public interface OnProcessedListener {
        void onProcessed(StickAddressInfo stickAddress);
    }
}
