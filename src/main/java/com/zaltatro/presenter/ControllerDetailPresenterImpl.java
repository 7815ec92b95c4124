/*
 * Presenter for the controller detail screen. It loads a controller's state, schedule, seasonal
 * adjust, weather and settings, pushes user edits back, and keeps a RecyclerView adapter and a few
 * layout views in step. Loading starts in loadController with a Wi-Fi parameter request. Each RPC
 * reply comes back through didUpdateDataFromRPC, which dispatches on the call type and often sends
 * the next request. The reply chain then takes either a server-supplied bulk load or a per-command
 * SIP load. Load flags, counters, a pending-response list and a LoadState value are shared across
 * these callbacks, and onLoadCompleted enables the screen once the flags agree. A java.util.Timer
 * polls the active stations every 30 seconds between loads.
 */
package com.zaltatro.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.ui.binding.MainScreenBinding;
import app.ui.binding.StationsFragmentBinding;

import callbacks.ControllerDetailAdapter;
import callbacks.ControllerDetailView;
import callbacks.LoadTemplateView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zaltatro.R;
import com.zaltatro.common.AnalyticsScreens;
import com.zaltatro.common.InputValidator;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.rainbirdlib.Solem.ble.Log;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.controllerType.ESPMESIPProcessing;
import com.zaltatro.rainbirdlib.controllerType.ESPTM2SIPProcessing;
import com.zaltatro.rainbirdlib.controllerType.RZXSIPProcessing;
import com.zaltatro.rainbirdlib.controllerType.ST8SIPProcessing;
import com.zaltatro.rainbirdlib.database.ProgramRBDataSource;
import com.zaltatro.rainbirdlib.database.StationProgramRBDataSource;
import com.zaltatro.rainbirdlib.database.StationRBDataSource;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.ControllerQueueCommand.MeQueueCommandResponse;
import com.zaltatro.rainbirdlib.model.ControllerQueueCommand.QueueCommandResponse;
import com.zaltatro.rainbirdlib.model.ControllerQueueCommand.ST8QueueCommandResponse;
import com.zaltatro.rainbirdlib.model.NotificationSetting;
import com.zaltatro.rainbirdlib.model.RBConnectedHomeStatus;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBControllerInfo;
import com.zaltatro.rainbirdlib.model.RBFrequency;
import com.zaltatro.rainbirdlib.model.RBNetworkInfo;
import com.zaltatro.rainbirdlib.model.RBProgram;
import com.zaltatro.rainbirdlib.model.RBProgramBasedController;
import com.zaltatro.rainbirdlib.model.RBRZXStation;
import com.zaltatro.rainbirdlib.model.RBScheduleObject;
import com.zaltatro.rainbirdlib.model.RBSoil;
import com.zaltatro.rainbirdlib.model.RBStation;
import com.zaltatro.rainbirdlib.model.RBStationProgram;
import com.zaltatro.rainbirdlib.model.RBWeatherData;
import com.zaltatro.rainbirdlib.model.RBWeatherPlace;
import com.zaltatro.rainbirdlib.rpc.RPCCall;
import com.zaltatro.rainbirdlib.rpc.RPCRequestManager;
import com.zaltatro.rainbirdlib.rpc.RPCResponse;
import com.zaltatro.rainbirdlib.rpc.RPCResponseManager;
import com.zaltatro.rainbirdlib.rpc.SIPRPCResponse;
import com.zaltatro.rainbirdlib.rpc.UpdateFromRPC;
import com.zaltatro.rainbirdlib.rpc.WeatherRPCResponse;
import com.zaltatro.rainbirdlib.sipCommands.RPCTunnelSIP;
import com.zaltatro.rainbirdlib.sipCommands.SIPCommand;
import com.zaltatro.rainbirdlib.sipCommands.SIPCommandKeys;
import com.zaltatro.rainbirdlib.sipCommands.TunnelSIPResponse;
import com.zaltatro.rainbirdlib.utilities.BitParsingUtility;
import com.zaltatro.schedule.ScheduleTemplate;
import com.zaltatro.ui.ControllerDetailActivityNewer;
import com.zaltatro.ui.ControllerEditAdapter;
import com.zaltatro.ui.HomepageControllerEditAdapter;
import com.zaltatro.ui.uiHelpers.ControllerTimestamps;

import org.joda.time.DateTime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves three roles at once: the view's presenter, the UpdateFromRPC callback target for every
 * request it sends, and the LoadTemplateView that the template presenter reports to. Because this
 * one object receives every reply, its fields carry the load progress between callbacks.
 */
public class ControllerDetailPresenterImpl extends BasePresenterImpl<ControllerDetailView> implements ControllerDetailPresenter, UpdateFromRPC,
        LoadTemplateView {
    protected static final int PROGRESS_PERCENT = 5;
    /**
     * The value is 30 * 1000 = 30000 ms. setRunningTimer() uses it both as the first delay and as
     * the period. After a set command is acknowledged the period stays 30000 ms but the first
     * delay drops to 2000 ms.
     */
    protected static final int REFRESH_TIMER_INTERVAL = 30 * 1000;
    private final static String TAG = ControllerDetailPresenterImpl.class.getSimpleName();

    /**
     * Static, so one flag is shared by every instance of this presenter. pollController sends
     * nothing while it is false, and setRunningTimer() and restartPollController(int, int) set it
     * back to true.
     */
    protected static boolean isRefreshTimerEnabled = true;
    protected LinearLayout addProgramButton;
    protected RecyclerView listProgramsOrZones;
    protected LinearLayout loadTemplate;
    protected DateTime now;
    protected LinearLayout programAddLayout;
    /**
     * Null means no poll is scheduled. setRunningTimer(long, long) creates a timer only when this
     * is null, so cancelRunningTimer must null it before a timer with a new delay can be created.
     */
    protected Timer runningStateTimer;
    protected LinearLayout settingsButton;
    protected LinearLayout statsButton;
    protected LinearLayout tapAddLayout;
    protected TextView textViewTapAddZone;
    /**
     * These start as the localized default names and are overwritten by getScheduleTemplateList
     * with the names actually returned, so loadTemplate1 to loadTemplate4 send whatever is shown
     * in the matching row.
     */
    String template1Name = translatedTemplateName("Template 1");
    String template2Name = translatedTemplateName("Template 2");
    String template3Name = translatedTemplateName("Template 3");
    String template4Name = translatedTemplateName("Template 4");
    /**
     * Progress flags for the current load. onLoadCompleted requires isIrrigationStateLoaded,
     * isSeasonalAdjustLoaded, isControllerLoaded and isScheduleComputed. isWeatherLoaded and
     * isScheduleLoaded are tracked but do not gate it.
     */
    protected boolean isControllerLoaded = false;
    protected boolean isWeatherLoaded = false;
    protected boolean isIrrigationStateLoaded = false;
    protected boolean isSeasonalAdjustLoaded = false;
    protected boolean isScheduleLoaded = false;
    protected boolean isScheduleComputed = false;
    /**
     * Set from the controller type in loadController. When true, the schedule load first asks for
     * the schedule timestamp and can skip reloading schedules that have not changed.
     */
    protected boolean usesTimestamp = false;
    protected boolean isAvailableStationsLoaded = false;
    protected ControllerDetailAdapter adapter;
    public StationsFragmentBinding activityControllerEditBinding;
    /**
     * Holds the call types whose replies are still expected. Each entry is added before its
     * request is sent, and each reply removes one matching entry. A save counts as finished when
     * the list is empty and loadState is SAVING.
     */
    protected ArrayList<RPCCall> pendingResponses = new ArrayList<>();
    /**
     * Local copy of the controller's on/off state. onTurnOnOffController sends 0x00 while this is
     * true and 0x01 while it is false. The acknowledgement of that set request flips this value
     * instead of reading it back.
     */
    protected boolean irrigationState = true;
    /**
     * Zip code before the settings screen opens. requestWeatherAndStatus asks for fresh weather
     * only when the current zip differs from this value.
     */
    protected String savedZipCode = "";
    /**
     * Number of get-schedule replies still outstanding. loadControllerSchedule(boolean) resets and
     * increments it, handleCustomSIPCommands decrements it, and reaching zero finishes the
     * schedule phase.
     */
    protected int schedulesToLoad = 0;
    /**
     * Number of schedule-page acknowledgements a program delete still waits for.
     * deleteProgramStartAndRunTimes sets it, and each SET_SCHEDULE reply lowers it.
     */
    protected int deleteRequestsCount = 0;
    /**
     * Holds a stick-settings reply between didUpdateDataFromRPC and handleStickSettingsResponse.
     * The handler clears it so the same reply is applied only once.
     */
    protected RPCResponse stickSettingsResponse = null;
    protected LoadState loadState = LoadState.NONE;
    /**
     * Per-program seasonal adjust, indexed by program number minus one. loadController allocates
     * it for program-based types, and restoreProgramsSeasonalAdjust writes its values back to the
     * controller, so it must exist before any program-based load step runs.
     */
    protected int[] saveWaterBudget;
    /**
     * Count of SET_WATER_BUDGET acknowledgements still expected while loadState is
     * RESTORING_PROGRAM_SEASONAL_ADJUST.
     */
    protected int restoredSACount = 0;
    protected RBWeatherData[] weatherDatas;
    /**
     * loadSeasonalAdjust resets this to -1. For station-based controllers the water-budget
     * handlers accept a reply only while it is -1 or when the reply's program code is 255.
     */
    protected int waterBudgetIndex = -1;
    /**
     * Created on first use in handleTemplateDisplay, and only for ISK controllers. templateSelect
     * dereferences it, so templates can only be applied after that method has run.
     */
    protected LoadTemplatePresenter loadTemplatePresenter;
    /**
     * Starts from the controller type's useServerData flag. It is cleared whenever the server path
     * is refused or its reply cannot be parsed, so this presenter then uses only SIP commands.
     */
    protected boolean canUseServerUpdates = false;
    public MainScreenBinding activityHomepageControllerEditBinding;

    /**
     * Casts the view to Activity for the adapter, so the view must be an Activity.
     * initializeLayout runs last because it reads the controller type and the bindings set just
     * above.
     */
    public ControllerDetailPresenterImpl(ControllerDetailView view, long controllerId, StationsFragmentBinding activityControllerEditBinding) {
        this.view = view;
        this.activityControllerEditBinding = activityControllerEditBinding;
        setController(ControllerManager.getInstance().getController(controllerId));
        // Homepage-layout types get HomepageControllerEditAdapter and all others get
        // ControllerEditAdapter. Both are given this presenter as their callback target.
        if (getController().getType().isUseHomepageLayout()) {
            adapter = new HomepageControllerEditAdapter((Activity) view, controllerId);
            (adapter).setPresenter(this);
        } else {
            adapter = new ControllerEditAdapter((Activity) view, controllerId);
            (adapter).setPresenter(this);
        }

        initializeLayout();
    }

    /**
     * Same setup as the other constructor, but takes the homepage binding. initializeLayout reads
     * this binding when the controller type uses the homepage layout.
     */
    public ControllerDetailPresenterImpl(ControllerDetailView view, long controllerId, MainScreenBinding activityHomepageControllerEditBinding) {
        this.view = view;
        this.activityHomepageControllerEditBinding = activityHomepageControllerEditBinding;
        setController(ControllerManager.getInstance().getController(controllerId));
        if (getController().getType().isUseHomepageLayout()) {
            adapter = new HomepageControllerEditAdapter((Activity) view, controllerId);
            (adapter).setPresenter(this);
        } else {
            adapter = new ControllerEditAdapter((Activity) view, controllerId);
            (adapter).setPresenter(this);
        }

        initializeLayout();
    }


    /**
     * Records the schedule-loading state before choosing a path. The timestamp path may end up
     * loading nothing more than cyclic schedules.
     */
    private void loadControllerSchedule() {
        loadState = LoadState.LOADING_CONTROLLER_SCHEDULE;

        if (usesTimestamp) {
            loadTimestampControllerSchedule();
        } else {
            loadControllerSchedule(false);
        }
    }

    /**
     * Fetches the controller again from ControllerManager first, so the adapter shows the stored
     * copy and not a stale reference. The homepage layout also updates sensor, flow or switch
     * state, the add buttons and the template row. The classic layout only toggles the settings
     * and add-program buttons.
     */
    private void notifyDataSetChanged(boolean queueOnly) {
        setController(ControllerManager.getInstance().getController(getControllerId()));
        if (getController().getType().isUseHomepageLayout()) {
            Log.d(TAG, "isUseHomepageLayout ");
            setSensorOn(getController().isRainSensor());
            // The homepage layout never shows the classic add-program button. programAddLayout
            // takes its place just below.
            addProgramButton.setVisibility(View.GONE);

            if (getController().getType().isISKController()) {
                // Sets a static flag that is shared across the app. ISK controllers then show the
                // auto switch, while other types show flow-learning state.
                ZaltaTro.FLOW_STATISTICS_ACTIVE = false;

                Log.d(TAG, "ISK isPowerOn " + LoadEditUniControllerClass.isPowerOn);
                setIsSwitchOn();
            } else {
                setLearningFlow(LoadEditUniControllerClass.isLearningFlow);
                if (getController().getType().isUniversalBased()) {
                    setFlowLearned(((RBProgramBasedController) getController()).isFlowLearned());
                }
            }
            // The add layout shows only while enabled programs are below the type's maximum. With
            // a maximum of 4 it shows for 3 enabled programs and hides for 4. Station-based types
            // never show it.
            boolean showProgramAddZoneLayout = false;
            if (getController().getType().isProgramBased()) {
                if (((RBProgramBasedController) getController()).getEnabledPrograms().size() < getController().getType().getMaximumAvailablePrograms())
                    showProgramAddZoneLayout = true;
            }
            showProgramAddLayout(showProgramAddZoneLayout);

            // Asks the view to refresh only after the static connected-home flag reports that a
            // connected-home reply has been loaded.
            if (LoadEditControllerClass.onConnectedHomeResponseLoaded) {
                view.onRefreshRequested();
            }
            // The tap-to-add hint shows only when the controller has no enabled stations.
            showTapAddLayout(getController().getEnabledStations().isEmpty());
            handleTemplateDisplay();
            ((ControllerDetailActivityNewer) view).cancelProgressDialog();
        } else {
            Log.d(TAG, "Not isUseHomepageLayout ");
            enableSettingsButton();
            if (isProgramBased()) {
                addProgramButton.setVisibility(View.VISIBLE);
            } else {
                addProgramButton.setVisibility(View.GONE);

            }
        }
        // The adapter gets the freshly fetched controller and is set on the RecyclerView again, so
        // its item count reflects that controller.
        adapter.setController(getController());
        // The adapter is always cast to ControllerEditAdapter. HomepageControllerEditAdapter must be
        // assignable to that type.
        listProgramsOrZones.setAdapter((ControllerEditAdapter) adapter);


        // A queue-only update rebinds just position 1. Every other update rebinds the whole list.
        if (queueOnly) {
            ((ControllerEditAdapter) adapter).notifyItemChanged(1);
        } else {
            ((ControllerEditAdapter) adapter).notifyDataSetChanged();
        }
    }

    /**
     * Defers the command through requestOnReconnect, so it is sent only once the link to the
     * controller is back. The outer catch covers failures while reading network info or starting
     * the reconnect. The inner catch covers failures while building the command. Both report a
     * schedule failure and send an analytics exception.
     */
    @Override
    public void requestCommand(Activity activity, final SIPCommandKeys command, final int param) {
        try {
            RBNetworkInfo networkInfo = getController().getControllerInfo().getNetworkInfo();
            requestOnReconnect(networkInfo, new Runnable() {

                @Override
                public void run() {
                    view.cancelProgressDialog();
                    try {
                        RPCRequestManager.getInstance().createCommandRequest(command, param, ControllerDetailPresenterImpl.this);
                    } catch (Exception e) {
                        view.onFailedToLoadSchedule();
                        ZaltaTro.sendAnalyticsException(TAG, "requestCommand", e);
                    }
                }
            });
        } catch (Exception e) {
            view.onFailedToLoadSchedule();
            ZaltaTro.sendAnalyticsException(TAG, "requestCommand", e);
        }
    }

    /**
     * Ensures the 30-second timer exists (an existing timer is kept as it is) and then polls once
     * right away, so the first reply does not wait a full period.
     */
    @Override
    public void restartPollController() {
        Log.d(TAG, "ControllerDetailPresenter::pollController ");
        setRunningTimer();
        pollController();
    }

    /**
     * The first argument is the period and the second the first delay. Timer.schedule takes them
     * the other way round: delay first, then period. The task runs on the timer's own thread, not
     * the UI thread. A call while a timer exists changes nothing.
     */
    public void setRunningTimer(long timeInterval, long timerDelay) {
        Log.d(TAG, "setRunningTimer");
        if (runningStateTimer == null) {
            runningStateTimer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    pollController();
                }
            };
            runningStateTimer.schedule(task, timerDelay, timeInterval);
        }
    }

    /**
     * Unlike the overload with a parameter, this one has no outer catch, so a failure while
     * reading network info reaches the caller. A failure while building the command is only logged
     * to analytics.
     */
    @Override
    public void requestCommand(Activity activity, final SIPCommandKeys command) {
        RBNetworkInfo networkInfo = getController().getControllerInfo().getNetworkInfo();
        requestOnReconnect(networkInfo, new Runnable() {
            @Override
            public void run() {
                view.cancelProgressDialog();
                try {
                    RPCRequestManager.getInstance().createCommandRequest(command, ControllerDetailPresenterImpl.this);
                } catch (Exception e) {
                    ZaltaTro.sendAnalyticsException(TAG, "requestCommand", e);
                }
            }
        });
    }

    /**
     * Re-enables polling and schedules with the given timing, but does not poll at once. If a
     * timer already exists its old timing stays in force.
     */
    @Override
    public void restartPollController(int timeInterval, int timerDelay) {
        isRefreshTimerEnabled = true;
        setRunningTimer(timeInterval, timerDelay);
    }

    /**
     * First requests seasonal adjust, per program or controller-wide. Program-based types also set
     * the controller-wide budget to 100. Then it sends one get-schedule command per page and
     * counts them in schedulesToLoad. Program-based types finish by writing the saved per-program
     * values back. With cyclicOnly, only the pages or stations that can change between loads are
     * requested.
     */
    private void loadControllerSchedule(boolean cyclicOnly) {
        Log.d(TAG+ " Tracer" , "loadControllerSchedule");
        try {
            if (getController().getType().isSupportsSeasonalAdjustPerSchedule()) {
                loadProgramsSeasonalAdjust();
            } else {
                loadSeasonalAdjust();
            }
            if (getController().getType().isProgramBased()) {
                resetControllerSeasonalAdjust();
            }

            // The counter restarts at zero, so a reload abandons any count left from an earlier
            // load. Each reply handled in handleCustomSIPCommands takes one off.
            schedulesToLoad = 0;
            if (getController().getType().isProgramBased()) {
                // Program-based types must supply ESPMESIPProcessing here. Any other processing
                // type throws ClassCastException, which the catch at the end reports as a schedule
                // failure.
                ESPMESIPProcessing processing = (ESPMESIPProcessing) getController().getCustomSIPProcessing();
                if (cyclicOnly) {
                    // A cyclic-only reload sends one page per possible program. With a maximum of
                    // 4 programs, schedulesToLoad becomes 4.
                    for (int i = 0; i < getController().getType().getMaximumAvailablePrograms(); i++) {
                        RPCRequestManager.getInstance().createCustomCommandRequest(processing.createGetScheduleCommand(i + 16), this);
                        schedulesToLoad++;
                    }
                } else {
                    // A full load sends one fixed page, two pages per program, one page per
                    // run-time page and, when sensor bypass by zone is supported, one more page.
                    // With 4 programs and 2 run-time pages that gives 1 + 8 + 2 + 1 = 12 replies
                    // to wait for.
                    RPCRequestManager.getInstance().createCustomCommandRequest(processing.createGetScheduleCommand(0), this);
                    schedulesToLoad++;
                    for (int i = 0; i < getController().getType().getMaximumAvailablePrograms(); i++) {
                        RPCRequestManager.getInstance().createCustomCommandRequest(processing.createGetScheduleCommand(i + 16), this);
                        RPCRequestManager.getInstance().createCustomCommandRequest(processing.createGetScheduleCommand(i + 96), this);
                        schedulesToLoad += 2;
                    }
                    for (int i = 0; i < processing.getRunTimePages(); i++) {
                        RPCRequestManager.getInstance().createCustomCommandRequest(processing.createGetScheduleCommand(i + 128), this);
                        schedulesToLoad++;
                    }
                    if (getController().getType().isSupportsSensorBypassByZone()) {
                        RPCRequestManager.getInstance().createCustomCommandRequest(processing.createGetScheduleCommand(32), this);
                        schedulesToLoad++;
                    }
                }
            } else {
                // A full station-based load adds page 0 before the per-station pages. A
                // cyclic-only reload skips it.
                if (!cyclicOnly) {
                    RPCRequestManager.getInstance().createCustomCommandRequest(getController().getCustomSIPProcessing().createGetScheduleCommand
                            (0), this);
                    schedulesToLoad++;
                }
                ArrayList<RBStation> stations = getController().getStations();
                // Each station must be an RBRZXStation. In cyclic-only mode, stations whose
                // frequency is not CYCLIC are skipped and not counted. With 6 stations of which 2
                // are cyclic, the count is 2; a full load of the same stations counts 1 + 6 = 7.
                for (int i = 0, stationsSize = stations.size(); i < stationsSize; i++) {
                    RBRZXStation station = (RBRZXStation) stations.get(i);
                    if (cyclicOnly) {
                        RBFrequency frequency = station.getFrequency();
                        if (frequency.getType() != RBFrequency.FrequencyType.CYCLIC) {
                            continue;
                        }
                    }
                    schedulesToLoad++;
                    RPCRequestManager.getInstance().createCustomCommandRequest(getController().getCustomSIPProcessing().createGetScheduleCommand
                            (station.getStationNumber()), this);
                }

            }

            // Runs straight after the requests are queued. It writes the saved per-program
            // seasonal adjust back, which undoes the controller-wide reset to 100 sent above.
            if (getController().getType().isProgramBased()) {
                restoreProgramsSeasonalAdjust();
            }
        } catch (Exception e) {
            view.onFailedToLoadSchedule();
            ZaltaTro.sendAnalyticsException(TAG, "reconnectToController", e);
        }
    }

    /**
     * Polls every 30 seconds, the first poll also after 30 seconds. It re-enables polling before
     * any timer is created.
     */
    public void setRunningTimer() {
        Log.d(TAG, "setRunningTimer");
        isRefreshTimerEnabled = true;
        setRunningTimer(REFRESH_TIMER_INTERVAL, REFRESH_TIMER_INTERVAL);

    }

    @Override
    public void notifyDataSetChanged() {
        notifyDataSetChanged(false);
    }


    /**
     * Stamps the controller id onto each weather item in place and returns a new list holding the
     * same objects. An empty input gives an empty list.
     */
    private ArrayList<RBWeatherData> assignWeatherList(List<RBWeatherData> weatherData, long controllerId) {
        ArrayList<RBWeatherData> data = new ArrayList<RBWeatherData>();

        for (RBWeatherData weather : weatherData) {
            weather.setControllerId(controllerId);
            data.add(weather);
        }

        return data;
    }

    /**
     * The progress dialog is shown before the template is chosen and sent. updatedFromRPCCall or
     * cancelTemplateLoad end the process later.
     */
    private void findControllerAndLoadTemplate(String templateName) {
        ((ControllerDetailActivityNewer) view).showProgressDialog(((Activity) view).getString(R.string.sending_to_controller), true);
        templateSelect(templateName);

    }

    /**
     * First blanks manual-queue slots 0 to 19, then writes the type's commands into slots 0
     * onward. A command written as "XX%3,10,60" is split into command "XX" with numbers 3, 10 and
     * 60 for the response-byte variant. Commands without "%" are sent as they are. A command with
     * fewer than three numbers after "%" throws, and nothing here catches it.
     */
    private void forceManualQueueUpdate() {
        String[] commands = getController().getType().getManualQueueCommands();
        for (int i = 0; i < 20; i++) {
            RPCRequestManager.getInstance().setManualQueueList("", i, 0, this);
        }
        for (int i = 0; i < commands.length; i++) {
            if (commands[i].contains("%")) {
                String[] splitCommand = commands[i].split("%");
                String mcCom = splitCommand[1];
                String[] numbers = mcCom.split(",");
                int nonCyclicNumber = Integer.parseInt(numbers[0]);
                int nonCyclicMax = Integer.parseInt(numbers[1]);
                int cyclicSec = Integer.parseInt(numbers[2]);
                RPCRequestManager.getInstance().setManualQueueListWithCmdResponseBytes(splitCommand[0], i, nonCyclicNumber, nonCyclicMax, cyclicSec, this);
            } else {
                RPCRequestManager.getInstance().setManualQueueList(commands[i], i, 0, this);
            }

        }
    }

    /**
     * Used on the server path to apply one decoded combined-state reply: date, rain sensor,
     * irrigation state, rain delay, seasonal adjust and time. Seasonal adjust is hex and the
     * adapter receives it minus 100, so "5A" stores 90 on the controller and shows -10.
     */
    private void handleCombinedControllerStateRequest(TunnelSIPResponse response) {
        RPCResponseManager.getInstance().handleDateResponse(getController(), response);
        handleRainSensorStateResponse(response);
        irrigationState = RPCResponseManager.getInstance().handleIrrigationStateResponse(getController(), response);
        isIrrigationStateLoaded = true;
        adapter.setIrrigationStateAuto(irrigationState);
        int rainDelay = RPCResponseManager.getInstance().handleRainDelayResponse(getController(), response);
        if (getController().getType().isSupportsSAByController()) {
            adapter.setSnooze(rainDelay);

        }

        // ST8X_WF2 and ESP_RZXe2 always take seasonal adjust from this reply. Other types take it
        // only when they support seasonal adjust by controller.
        if (getController().getType() == ControllerType.ST8X_WF2 || getController().getType() == ControllerType.ESP_RZXe2) {
            String responseValue = response.getReturnedValues().get("seasonalAdjust");
            int seasonalAdjust = Integer.valueOf(responseValue, 16);
            getController().setSeasonalAdjust(seasonalAdjust);
            adapter.setSeasonalAdjust(seasonalAdjust - 100);
        } else {
            if (getController().getType().isSupportsSAByController()) {
                String responseValue = response.getReturnedValues().get("seasonalAdjust");
                int seasonalAdjust = Integer.valueOf(responseValue, 16);
                getController().setSeasonalAdjust(seasonalAdjust);
                adapter.setSeasonalAdjust(seasonalAdjust - 100);
            }
        }
        RPCResponseManager.getInstance().handleTimeResponse(getController(), response);

        // On this path the active station is parsed only for the log. The SIP combined-state
        // handler forwards it to the view instead.
        String responseValue = response.getReturnedValues().get("activeStation");
        int activeStation = Integer.valueOf(responseValue, 16);
        Log.d(TAG, "activeStation " + activeStation);
    }

    /**
     * Only ISK controllers can show the load-template row. It stays hidden when the template
     * presenter has no template data or when the adapter already lists enabled items, and it shows
     * only for an ISK controller with data and no enabled items.
     */
    private void handleTemplateDisplay() {
        if (getController().getType().isISKController()) {
            // The template presenter is created once and reused, so later calls do not reload its
            // data.
            if (loadTemplatePresenter == null) {
                this.loadTemplatePresenter = new LoadTemplatePresenterImpl(this);
            }
            if (getController().getType().isISKController()) {
                if (loadTemplatePresenter != null && loadTemplatePresenter.getJsonData().size() == 0) {
                    if (loadTemplate != null) {
                        loadTemplate.setVisibility(View.GONE);
                    }

                } else if (getAdapter() instanceof HomepageControllerEditAdapter && ((HomepageControllerEditAdapter) getAdapter()).getEnabledItemCount() > 0) {
                    if (loadTemplate != null) {
                        loadTemplate.setVisibility(View.GONE);
                    }
                } else {
                    loadTemplate.setVisibility(View.VISIBLE);
                }
            } else {
                if (getController().getType().isESP2WIRE()) {
                    StationProgramRBDataSource stationProgramRBDataSource = new StationProgramRBDataSource();
                    ArrayList<RBStationProgram> stationProgramArrayList = new ArrayList<>();

                    for (RBProgram program : ((RBProgramBasedController) getController()).getPrograms()) {
                        stationProgramArrayList = stationProgramRBDataSource.getStationProgramForProgram(program.id);
                        if (!stationProgramArrayList.isEmpty()) {
                            program.setStations(stationProgramArrayList);
                        }
                    }

                    ArrayList<RBStation> stations = ControllerManager.getInstance().getStationsByController(getController());
                    if (stations != null)
                        getController().setStations(stations);
                }
                if (loadTemplate != null) {
                    loadTemplate.setVisibility(View.GONE);
                }
            }
        } else {
            if (loadTemplate != null) {
                loadTemplate.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Takes view references from whichever binding matches the layout type. Fields not found in
     * the classic binding stay null: textViewTapAddZone, programAddLayout and loadTemplate.
     * showProgramAddLayout and handleTemplateDisplay check the last two for null.
     */
    private void initializeLayout() {
        if (getController() != null && getController().getType().isUseHomepageLayout()) {
            // Every homepage layout, LX included, shows the station cards from the binding.
            listProgramsOrZones = this.activityHomepageControllerEditBinding.recyclerView;
            listProgramsOrZones.setVisibility(View.VISIBLE);
            addProgramButton = this.activityHomepageControllerEditBinding.linearLayout1;

            ImageView settingsIcon = this.activityHomepageControllerEditBinding.iconImage;

            // Only 2-wire controllers change the settings icon image. Both branches clear the
            // content description.
            if (mController.getType().isESP2WIRE()) {
                settingsIcon.setImageResource(R.drawable.icon_2wire_white);
                settingsIcon.setContentDescription("");
            } else {
                settingsIcon.setContentDescription("");
            }

            statsButton = this.activityHomepageControllerEditBinding.linearLayout12;
            tapAddLayout = this.activityHomepageControllerEditBinding.linearLayout13;
            textViewTapAddZone = this.activityHomepageControllerEditBinding.textView6;
            programAddLayout = this.activityHomepageControllerEditBinding.linearLayout9;
            settingsButton = this.activityHomepageControllerEditBinding.linearLayout11;
            loadTemplate = this.activityHomepageControllerEditBinding.linearLayout7;
            handleTemplateDisplay();
        } else {
            listProgramsOrZones = activityControllerEditBinding.stationCards;
            addProgramButton = activityControllerEditBinding.addProgramButton;
            statsButton = activityControllerEditBinding.statsButtonLayout;
            tapAddLayout = activityControllerEditBinding.tapAddLayout;
            settingsButton = activityControllerEditBinding.settingsButton;
        }

        // Turning off change animations lets notifyItemChanged rebind a row in place without a
        // crossfade. That matters for the frequent queue-only refreshes.
        RecyclerView.ItemAnimator itemAnimator = listProgramsOrZones.getItemAnimator();

        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);

        }
        // The stats button follows the type's isSupportsStats flag in both layouts.
        if (getController().getType().isSupportsStats()) {
            statsButton.setVisibility(View.VISIBLE);
        } else {
            statsButton.setVisibility(View.GONE);
        }
    }

    /**
     * Sends one GET_WATER_BUDGET per program index, 0 to count minus 1. Failures are swallowed one
     * by one, so a failed request does not stop the rest. Replies reach
     * newHandleWaterBudgetCommand, which sets isSeasonalAdjustLoaded when the last index arrives.
     */
    private void loadProgramsSeasonalAdjust() {
        isSeasonalAdjustLoaded = false;

        int count = ((RBProgramBasedController) getController()).getPrograms().size();
        for (int i = 0; i < count; i++) {
            try {
                RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.GET_WATER_BUDGET, i, this);
            } catch (Exception e) {
            }
        }
    }

    /**
     * One request with program code 255, which the handlers treat as the controller-wide value.
     * Resetting waterBudgetIndex to -1 makes the station-based branch accept the reply.
     */
    private void loadSeasonalAdjust() {
        isSeasonalAdjustLoaded = false;
        waterBudgetIndex = -1;

        RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.GET_WATER_BUDGET, 255, this);

    }

    /**
     * Shows the success dialog. Tapping OK fetches the stored controller again, hides the template
     * row and reports the sync as complete. updatedFromRPCCall calls this through runOnUiThread,
     * because it builds a dialog.
     */
    private void loadTemplateComplete() {
        android.util.Log.d("ControllerSetupActivity", "loadComplete");
        // Create and show the dialog
        new com.google.android.material.dialog.MaterialAlertDialogBuilder((Activity) view, R.style.ThemeOverlay_App_MaterialAlertDialog_Rain).setTitle(((Activity) view).getString(R.string.load_complete)).
                setMessage(((Activity) view).getString(R.string.success_loading)).setPositiveButton(((Activity) view).getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        setController(ControllerManager.getInstance().getController(getControllerId()));
                        activityHomepageControllerEditBinding.linearLayout7.setVisibility(View.GONE);
                        view.onSyncCompleted();
                    }
                }).
                show();
    }

    /**
     * Asks for the schedule timestamp with argument 1. The reply is handled in the
     * CONTROLLER_EVENT_TIMESTAMP_REQUEST case, which decides between a full reload, a cyclic-only
     * reload or no reload.
     */
    private void loadTimestampControllerSchedule() {
        try {
            if (usesTimestamp) {
                RPCRequestManager.getInstance().getScheduleTimestamp((byte) 1, this);
            } else {
                loadControllerSchedule(false);
            }
        } catch (Exception e) {
            view.onFailedToLoadSchedule();
            ZaltaTro.sendAnalyticsException(TAG, "reconnectToController", e);
        }
    }

    /**
     * Splits the first 32 characters into eight 4-digit hex values: "0064005A..." gives 100, 90
     * and so on. A string shorter than 32 characters throws StringIndexOutOfBoundsException, which
     * the callers' catch blocks handle.
     */
    private int[] processSeasonalAdjustValues(String response) {
        int[] sa = new int[8];
        for (int i = 0; i < 8; ++i) {
            String adjust = response.substring(i * 4, i * 4 + 4);
            sa[i] = Integer.parseInt(adjust, 16);
        }
        return sa;
    }

    /**
     * ArrayList.remove(Object) removes only the first equal entry, so one reply clears one
     * expected call even when several of the same type are queued. A type not in the list leaves
     * it unchanged.
     */
    private void removePendingResponse(RPCCall request) {
        pendingResponses.remove(request);
    }

    /**
     * Hides all four template rows so that getScheduleTemplateList shows only as many rows as
     * there are templates.
     */
    private void resetTemplateViews() {
        activityHomepageControllerEditBinding.separator1.setVisibility(View.GONE);
        activityHomepageControllerEditBinding.textView1.setVisibility(View.GONE);
        activityHomepageControllerEditBinding.separator2.setVisibility(View.GONE);
        activityHomepageControllerEditBinding.textView2.setVisibility(View.GONE);
        activityHomepageControllerEditBinding.separator3.setVisibility(View.GONE);
        activityHomepageControllerEditBinding.textView3.setVisibility(View.GONE);
        activityHomepageControllerEditBinding.separator4.setVisibility(View.GONE);
        activityHomepageControllerEditBinding.textView4.setVisibility(View.GONE);
    }

    /**
     * Numbers programs from 1 while indexing saveWaterBudget from 0. With saveWaterBudget {100,
     * 80, 0, 0} and only programs 1 and 2 present, two setWaterBudget requests go out and
     * restoredSACount ends at 2. Missing programs are skipped without a request. ControllerManager
     * persists the changed values only when at least one was sent.
     */
    private void restoreProgramsSeasonalAdjust() {
        loadState = LoadState.RESTORING_PROGRAM_SEASONAL_ADJUST;
        // restoredSACount counts the requests actually sent. The SET_WATER_BUDGET handler counts
        // down to zero before it leaves RESTORING_PROGRAM_SEASONAL_ADJUST.
        restoredSACount = 0;
        for (int i = 0; i < saveWaterBudget.length; ++i) {
            RBProgramBasedController programBasedController = (RBProgramBasedController) getController();
            RBProgram program = programBasedController.getProgramWithNumber(i + 1);
            if (program != null) {
                program.setSeasonalAdjust(saveWaterBudget[i]);
                pendingResponses.add(RPCCall.TUNNEL_SIP);
                restoredSACount++;
                RPCRequestManager.getInstance().setWaterBudget(i, saveWaterBudget[i], this);
            }
        }
        if (restoredSACount > 0) {
            ControllerManager.getInstance().updateStationsAndPrograms(getController());
        }
    }

    /**
     * Enters SAVING and sends snooze and rain-sensor changes only when the adapter differs from
     * the controller. Seasonal adjust and weather are then pushed through onUpdateSeasonalAdjust.
     * Buttons stay disabled and the progress shows while pendingResponses is not empty.
     * didUpdateDataFromRPC ends the save once every expected reply has arrived.
     */
    private void sendStateToController() {
        try {
            loadState = LoadState.SAVING;

            if (getController().getSnooze() != adapter.getSnooze() || getController().isRainSensor() != adapter.isRainSensor()) {
                // Locale.US keeps the digits of the analytics message in ASCII whatever the device
                // locale.
                String message = String.format(Locale.US, "chg %d", adapter.getSnooze());
                if (getController() != null) {
                    ZaltaTro.sendAnalyticsEvent(getController(), AnalyticsScreens.editDelayWateringScreen, message);
                } else {
                    ZaltaTro.sendAnalyticsEvent(AnalyticsScreens.editDelayWateringScreen, message);
                }

                // Program-based types send the global info page and a rain-sensor query whenever
                // either value changed, and both are tracked in pendingResponses.
                if (getController().getType().isProgramBased()) {
                    getController().setSnooze(adapter.getSnooze());
                    getController().setRainSensor(adapter.isRainSensor());
                    ESPMESIPProcessing processing = (ESPMESIPProcessing) getController().getCustomSIPProcessing();
                    String command = processing.generateGlobalInfoPage();
                    pendingResponses.add(RPCCall.TUNNEL_SIP);
                    RPCRequestManager.getInstance().createCustomCommandRequest(command, this);
                    pendingResponses.add(RPCCall.TUNNEL_SIP);
                    RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.CURRENT_RAIN_SENSOR_STATE, this);
                } else if (getController().getType().isInLCRSeries()) {
                    if (getController().isRainSensor() != adapter.isRainSensor()) {
                        getController().setRainSensor(adapter.isRainSensor());
                        ST8SIPProcessing processing = (ST8SIPProcessing) getController().getCustomSIPProcessing();
                        String command = processing.generateGlobalInfoPage();
                        pendingResponses.add(RPCCall.TUNNEL_SIP);
                        RPCRequestManager.getInstance().createCustomCommandRequest(command, this);
                        pendingResponses.add(RPCCall.TUNNEL_SIP);
                        RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.CURRENT_RAIN_SENSOR_STATE, this);
                    }
                    if (getController().getSnooze() != adapter.getSnooze()) {
                        getController().setSnooze(adapter.getSnooze());
                        pendingResponses.add(RPCCall.TUNNEL_SIP);
                        // turn rain snooze on
                        RPCRequestManager.getInstance().setRainDelay(getController().getSnooze(), this);

                        ZaltaTro.sendAnalyticsEvent(getController(), AnalyticsScreens.editDelayWateringScreen, "changed " + getController().getSnooze());
                    }
                }
            }
            onUpdateSeasonalAdjust();
            view.onButtonsDisabled();

            // The controller is persisted before any reply arrives, so the stored copy holds the
            // user's edits even if sending fails.
            ControllerManager.getInstance().updateController(getController());
            view.onSyncProgressToggled(!pendingResponses.isEmpty());
        } catch (Exception e) {
            view.onFailedToLoadSchedule();
            ZaltaTro.sendAnalyticsException(TAG, "sendStateToController", e);
        }
    }

    /**
     * Collects only non-empty station names, keyed by station number as a string: station 3 named
     * "Front" becomes {"3": "Front"}. The controller-name object is sent empty, and the controller
     * name goes as its own argument.
     */
    private void syncCustomNames() throws JSONException {
        JSONObject controllerNames = new JSONObject();
        JSONObject zoneNames = new JSONObject();
        ArrayList<RBStation> stations = getController().getStations();
        for (int i = 0, stationsSize = stations.size(); i < stationsSize; i++) {
            RBStation station = stations.get(i);
            if (station.getName() != null && !station.getName().isEmpty()) {
                zoneNames.put(Long.toString(station.getStationNumber()), station.getName());
            }
        }
        RPCRequestManager.getInstance().updateCustomNames(getController().getControllerInfo().getNetworkInfo().getMacAddress(), getController().getName(),
                controllerNames, zoneNames, this);
    }

    /**
     * Requires loadTemplatePresenter, which exists only after handleTemplateDisplay has run for an
     * ISK controller. The template presenter is given the current controller before the template
     * is applied.
     */
    private void templateSelect(String templateName) {
        ((ControllerDetailActivityNewer) view).setProgressDialogMessage(((Activity) view).getString(R.string.sending_to_controller));

        ScheduleTemplate template = loadTemplatePresenter.getSelectedTemplate(templateName);
        loadTemplatePresenter.setController(getController());
        loadTemplatePresenter.updateControllerWithTemplate(template);

    }

    /**
     * Gives code in the same package a way to run the private save step.
     */
    static void runSendStateToController(ControllerDetailPresenterImpl target) {
        target.sendStateToController();
    }

    static String getTag() {
        return TAG;
    }

    /**
     * Assumes the adapter is a ControllerEditAdapter, as the other adapter casts in this class do.
     */
    @Override
    public void SetOnItemClickListener(ControllerEditAdapter.OnItemActionListener listener) {
        ((ControllerEditAdapter) adapter).setListener(listener);
    }

    /**
     * Timer.cancel stops future runs, but a poll already running is allowed to finish. Nulling the
     * field lets setRunningTimer create a new timer later.
     */
    @Override
    public void cancelRunningTimer() {
        if (runningStateTimer != null) {
            runningStateTimer.cancel();
            runningStateTimer = null;
        }
    }

    /**
     * Polling was stopped when the template list opened, so it restarts here. The two binding rows
     * are then switched back to the normal view.
     */
    @Override
    public void cancelTemplateLoad() {
        restartPollController();
        activityHomepageControllerEditBinding.linearLayout8.setVisibility(View.GONE);
        activityHomepageControllerEditBinding.linearLayout4.setVisibility(View.VISIBLE);
    }

    /**
     * "DuplicateMac" defaults to false when absent. A non-duplicate result marks the MAC check
     * complete, and the controller is persisted only if the flag actually changed. A duplicate
     * that carries "StickId" either dismisses the help when it matches the original MAC, or stores
     * the new stick id and marks the check complete. Once the check is complete, later weather
     * requests use the plain call without the fingerprint.
     */
    public void checkForDuplicateMac(RPCResponse response) {
        try {
            JSONObject result = new JSONObject(response.getResult());
            boolean duplicateMac;

            if (result.has("DuplicateMac")) {
                duplicateMac = result.getBoolean("DuplicateMac");
            } else {
                duplicateMac = false;
            }
            if (!duplicateMac) {
                if (!getController().getControllerInfo().getNetworkInfo().isMacCheckComplete()) {
                    getController().getControllerInfo().getNetworkInfo().setMacCheckComplete(true);
                    ControllerManager.getInstance().updateController(getController());
                }
            }
            if (duplicateMac && result.has("StickId")) {

                String stickId = result.getString("StickId");
                if (getController().getControllerInfo().getNetworkInfo().getOriginalMacAddress().equals(stickId)) {
                    view.onUiHelpDismissed();
                } else {
                    getController().getControllerInfo().getNetworkInfo().setStickId(stickId);
                    getController().getControllerInfo().getNetworkInfo().setMacCheckComplete(true);
                    ControllerManager.getInstance().updateController(getController());
                }
            }
        } catch (Exception e) {
            ZaltaTro.sendAnalyticsException(TAG, "didUpdateDataFromRPC", e);

        }
    }

    /**
     * Resets the six load flags before a new load. isAvailableStationsLoaded is left unchanged.
     */
    @Override
    public void clearLoadedState() {
        isControllerLoaded = false;
        isWeatherLoaded = false;
        isIrrigationStateLoaded = false;
        isSeasonalAdjustLoaded = false;
        isScheduleLoaded = false;
        isScheduleComputed = false;
    }

    @Override
    public void closeRelay() {
        RPCRequestManager.getInstance().closeRelay(getController().getControllerInfo().getNetworkInfo().getMacAddress(), this);
    }

    /**
     * Every failure removes one expected entry and resets schedulesToLoad to 0. After that, a late
     * schedule reply finds the counter at zero and runs the schedule-finished step. Notification
     * failures end here without informing the view. A stick-settings failure falls back to
     * requesting the weather adjustment mask. Weather failures mark weather as loaded so the load
     * can still finish.
     */
    @Override
    public void communicationFailure(RPCCall type, JSONObject response, String errorMessage) {

        try {
            removePendingResponse(type);
            schedulesToLoad = 0;
            // ignore failures here
            if (type == RPCCall.ADD_NOTIFICATION || type == RPCCall.REMOVE_NOTIFICATION) {
                return;
            } else if (type == RPCCall.GET_STICK_SETTINGS) {
                RPCRequestManager.getInstance().getWeatherAdjustmentMask(this);

                return;
            } else if (type == RPCCall.REQUEST_WEATHER || type == RPCCall.REQUEST_WEATHER_AND_STATUS) {
                weatherDatas = null;
                Context context = ZaltaTroApplication.getContext();
                // A bad-request error sets no weather message. A timeout gets its own message, and
                // any other error gets the generic one. The messages are matched against localized
                // strings, so errorMessage must be non-null; a null would be caught below.
                if (!errorMessage.equals(context.getString(R.string.badRequestError))) {
                    if (errorMessage.equals(context.getString(R.string.manualTimeOutError))) {
                        adapter.setWeatherError(context.getString(R.string.weatherTimeout));
                    } else {
                        adapter.setWeatherError(context.getString(R.string.unableToContactWeather));
                    }
                }

                isWeatherLoaded = true;
                Log.d(TAG, "Tracer rLoad  2");

                onLoadCompleted();
                view.onSettingsEnabled();
            } else {
                view.onSyncCompleted();
            }
            // The view receives the "data" field of the failed reply when there is one, otherwise
            // an empty string.
            String details = "";
            if (response != null) {
                try {
                    details = response.getString("data");
                } catch (JSONException ignored) {
                }
            }

            ControllerManager.getInstance().updateController(getController());
            view.onCommunicationFailure(type, errorMessage, details);
        } catch (Exception e) {
            view.onFailedToLoadSchedule();
            ZaltaTro.sendAnalyticsException(TAG, "communicationFailure", e);
        }
    }

    @SuppressWarnings({"EmptyMethod", "unused"})
    protected void debugCurrentState(String location) {
    }

    /**
     * Program-based controllers clear the program's start and run times page by page.
     * Station-based controllers zero the station's run times, store it and send a set-schedule
     * command for that station. ST8X_WF and ESP_RZXe also send the global info page and wait for
     * it through pendingResponses.
     */
    @Override
    public void deleteProgram(RBScheduleObject program) {
        try {
            program.disable();
            if (getController().getType().isProgramBased()) {
                deleteProgramStartAndRunTimes((RBProgram) program);
            } else {
                RBStation station = (RBRZXStation) program;
                station.setRunTime(0);
                station.setScheduledRunTime(0);
                StationRBDataSource stationDataSource = new StationRBDataSource();
                stationDataSource.updateStation(station);
                String command = ((RZXSIPProcessing) getController().getCustomSIPProcessing()).createSetScheduleCommand(station.getStationNumber());
                RPCRequestManager.getInstance().createCustomCommandRequest(command, this);
            }
            if (getController().getType() == ControllerType.ST8X_WF || getController().getType() == ControllerType.ESP_RZXe) {
                ST8SIPProcessing processing = (ST8SIPProcessing) getController().getCustomSIPProcessing();
                String command = processing.generateGlobalInfoPage();
                pendingResponses.add(RPCCall.TUNNEL_SIP);
                RPCRequestManager.getInstance().createCustomCommandRequest(command, this);
            }
        } catch (Exception e) {
            view.onFailedToLoadSchedule();
            ZaltaTro.sendAnalyticsException(TAG, "deleteProgram", e);
        }
    }

    /**
     * Run-time pages hold stations in odd/even pairs. Station 4 is sent in the page for (3, 4) and
     * station 5 in the page for (5, 6). When stations 3 and 4 both belong to the program, station
     * 3 adds both numbers and one page, and station 4 is then skipped. So commands holds the
     * start-time page plus one page per pair, for example 1 + 2 = 3.
     */
    protected void deleteProgramStartAndRunTimes(RBProgram program) {
        ArrayList<String> commands = new ArrayList<>();
        ESPMESIPProcessing processing = (ESPMESIPProcessing) getController().getCustomSIPProcessing();
        commands.add(processing.generateProgramStartTimePage(program.getNumber()));
        ArrayList<Integer> updatedStations = new ArrayList<>();

        ArrayList<RBStationProgram> stationPrograms = program.getStationsWithRunTimes();
        for (RBStationProgram stationProgram : stationPrograms) {
            stationProgram.setRunTime(0);
        }
        for (RBStationProgram stationProgram : stationPrograms) {
            // add the other station to the page clear
            RBStation station = getController().getStationWithId(stationProgram.getStationId());
            int stationNum = station.getStationNumber();
            Integer stationOne;
            Integer stationTwo;
            if (stationNum % 2 == 0) {
                stationOne = stationNum - 1;
                stationTwo = stationNum;
            } else {
                stationOne = stationNum;
                stationTwo = stationNum + 1;
            }
            if (!updatedStations.contains(stationNum)) {
                updatedStations.add(stationOne);
                updatedStations.add(stationTwo);
                commands.add(processing.generateProgramRunTimePage(new int[]{stationOne, stationTwo}));
            }
        }
        // The program is reset in memory before it is persisted below: empty name, ODD frequency,
        // seasonal adjust 100 and weather correction off.
        program.setName("");
        program.getFrequency().setType(RBFrequency.FrequencyType.ODD);
        program.setSeasonalAdjust(100);
        program.setWeatherCorrectionEnabled(false);
        // When any run-time page changes, the controller-wide budget is set to 100 before the
        // pages are sent. Afterwards each enabled program's own budget is sent again and this
        // program's is set to 100.
        if (!updatedStations.isEmpty()) {
            Log.d(TAG, "*** set water budget to 100");

            RPCRequestManager.getInstance().setWaterBudget(255, 100, this);

        }
        for (String command : commands) {
            RPCRequestManager.getInstance().createCustomCommandRequest(command, this);
        }
        if (!updatedStations.isEmpty()) {

            ArrayList<RBProgram> programs = ((RBProgramBasedController) getController()).getEnabledPrograms();
            for (RBProgram programI : programs) {
                RPCRequestManager.getInstance().setWaterBudget(programI.getNumber() - 1, programI.getSeasonalAdjust(), this);
            }
            RPCRequestManager.getInstance().setWaterBudget(program.getNumber() - 1, 100, this);

        }

        ProgramRBDataSource programRBDataSource = new ProgramRBDataSource();
        programRBDataSource.updateProgram(program);
        showProgramAddLayout(getController().getType().isProgramBased() && ((RBProgramBasedController) getController()).getEnabledPrograms().size() <
                getController().getType().getMaximumAvailablePrograms());
        // The count is set after sending and equals commands.size(). Each SET_SCHEDULE
        // acknowledgement lowers it, and the view hears of completion only at zero.
        deleteRequestsCount = commands.size();
    }

    /**
     * Drops every reply while the base class's isCancelled flag is set. Some replies start the
     * next step: Wi-Fi parameters request the network status, and the network status registers
     * notifications and then picks the server or SIP load inside handleNetworkStatusResponse.
     */
    @Override
    public void didUpdateDataFromRPC(RPCCall type, RPCResponse response) {
        if (isCancelled) {
            return;
        }
        try {
            removePendingResponse(type);
            if (type == RPCCall.TUNNEL_SIP) {
                Log.d(TAG, "ControllerDetailPresenter::didUpdateDataFromRPC::TUNNEL_SIP");
                handleTunnelCommandResponse(response);
            } else if (type == RPCCall.GET_ZIP_CODE) {
                Log.d(TAG, "ControllerDetailPresenter::didUpdateDataFromRPC::GET_ZIP_CODE");
                handleZipCodeResponse(response);
            } else if (type == RPCCall.GET_WEATHER_ADJUSTMENT) {
                handleWeatherAdjustmentResponse(response);
                Log.d(TAG, "ControllerDetailPresenter::didUpdateDataFromRPC::GET_WEATHER_ADJUSTMENT");
                onLoadCompleted();
            } else if (type == RPCCall.GET_WIFI_PARAMS) {
                handleWifiParamResponse(response);
                Log.d(TAG, "ControllerDetailPresenter::didUpdateDataFromRPC::GET_WIFI_PARAMS");
                RPCRequestManager.getInstance().getNetworkStatus(this);
            } else if (type == RPCCall.GET_NETWORK_STATUS) {
                handleNetworkStatusResponse(response);
                Log.d(TAG, "ControllerDetailPresenter::didUpdateDataFromRPC::GET_NETWORK_STATUS");
                setNotifications();
            } else if (type == RPCCall.GET_PROGRAM_INFO) {
                handleProgramInfoResponse(response);
                Log.d(TAG, "ControllerDetailPresenter::didUpdateDataFromRPC::GET_PROGRAM_INFO");
            } else if (type == RPCCall.REQUEST_WEATHER) {
                handleWeatherResponse((WeatherRPCResponse) response);
                Log.d(TAG, "ControllerDetailPresenter::didUpdateDataFromRPC::REQUEST_WEATHER");
                view.onSyncCompleted();
            } else if (type == RPCCall.GET_AUTO_QUEUE_LIST) {
                Log.d(TAG, "ControllerDetailPresenter::didUpdateDataFromRPC::GET_AUTO_QUEUE_LIST");
                handleAutoQueueResponse(response);
            } else if (type == RPCCall.REQUEST_SCHEDULE_AND_SETTINGS) {
                Log.d(TAG, "ControllerDetailPresenter::didUpdateDataFromRPC::REQUEST_SCHEDULE_AND_SETTINGS");
                handleScheduleAndSettingsResponse(response);
            } else if (type == RPCCall.GET_STICK_SETTINGS) {
                stickSettingsResponse = response;
                Log.d(TAG, "ControllerDetailPresenter::didUpdateDataFromRPC::GET_STICK_SETTINGS");
                handleStickSettingsResponse();
                onLoadCompleted();
            } else if (type == RPCCall.REQUEST_WEATHER_AND_STATUS) {
                Log.d(TAG, "ControllerDetailPresenter::didUpdateDataFromRPC::REQUEST_WEATHER_AND_STATUS");
                handleWeatherResponse((WeatherRPCResponse) response);

                handleConnectedHomeResponseStatus(response);//Weather and status
                RBControllerInfo ci = getController().getControllerInfo();
                if (!ci.getNetworkInfo().isMacCheckComplete()) {
                    checkForDuplicateMac(response);
                }

                if (canUseServerUpdates) {
                    refreshController(getController(), false);
                }
                Log.d(TAG, "Tracer rLoad  3 ");

                onLoadCompleted();
            } else if (type == RPCCall.SET_WEATHER_ADJUSTMENT) {
                Log.d(TAG, "ControllerDetailPresenter::didUpdateDataFromRPC::SET_WEATHER_ADJUSTMENT");
                view.onSyncProgressToggled(false);
            }


            // Checked after every reply. A save ends once the last expected reply has removed its
            // entry, and any reply type can be that last one.
            if (loadState == LoadState.SAVING && pendingResponses.isEmpty()) {
                loadState = LoadState.NONE;
                view.onSyncCompleted();
                view.onSyncProgressToggled(false);
            }

        } catch (Exception e) {
            view.onCommunicationFailure(type, ZaltaTroApplication.getContext().getString(R.string.unknownError), "");
            ZaltaTro.sendAnalyticsException(TAG, "didUpdateDataFromRPC", e);
        }
    }

    @Override
    public void enableSettingsButton() {
        settingsButton.setEnabled(true);
        settingsButton.setClickable(true);

    }

    /**
     * Does nothing without an active stick connection. A weather request goes out only when the
     * zip is non-empty, the controller is not on its access point and the static internetConnected
     * flag is true. The zip is saved even when the request is skipped.
     */
    @Override
    public void forceRequestWeatherAndStatus() {
        if (RPCRequestManager.getInstance().getStickClient().activeConnection()) {
            if (getController() != null) {
                String currentZip = getController().getControllerInfo().getZipCode();
                if (!currentZip.isEmpty()) {
                    RBControllerInfo ci = getController().getControllerInfo();
                    if (!RPCRequestManager.getInstance().isControllerOnAP() && LoadEditControllerClass.internetConnected) {
                        if (ci.getNetworkInfo().isMacCheckComplete()) {
                            RPCRequestManager.getInstance().requestWeatherAndStatus(ci.getNetworkInfo().getMacAddress(), ci.getCountryCode(),
                                    ci.getZipCode(), this);
                        } else {
                            RPCRequestManager.getInstance().requestWeatherAndStatusWithFingerprint(ci.getNetworkInfo().getMacAddress(),
                                    ci.getCountryCode(), ci.getZipCode(), getController().getFingerPrint(), this);
                        }
                    }

                    savedZipCode = currentZip;

                }

                // For universal-based controllers available stations count as loaded here, with no
                // station request sent.
                if (getController().getType().isUniversalBased()) {
                    isAvailableStationsLoaded = true;
                }
            }
        }
    }

    @Override
    public int[] getActiveStations() {

        return adapter.getActiveStations();
    }

    @Override
    public ControllerEditAdapter getAdapter() {
        return (ControllerEditAdapter) adapter;
    }

    @Override
    public long getControllerId() {
        return getController().getId();
    }

    /**
     * Registers enabled notifications first, then asks for stick settings or only the weather
     * mask, then Wi-Fi parameters, then weather. On the access point or without internet no
     * weather is requested. Weather is instead marked loaded with the no-weather message, so the
     * load can still finish.
     */
    protected void getControllerState() {
        try {
            // get notifications set/enabled on controller before sending network get requests
            ArrayList<String> enabledNotifications = new ArrayList<>();

            for (NotificationSetting setting : getController().getNotificationSettings()) {
                if (setting.isEnabled()) {
                    enabledNotifications.add(setting.getSipCommand());
                }
            }

            if (!RPCRequestManager.getInstance().isControllerOnAP()) {
                if (!enabledNotifications.isEmpty()) {
                    String macAddress = getController().getControllerInfo().getNetworkInfo().getMacAddress();
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ZaltaTroApplication.getContext());
                    String fcmRegToken = prefs.getString("notification_token", "");
                    RPCRequestManager.getInstance().setNotifications(macAddress, enabledNotifications, fcmRegToken, this);
                }
            }

            if (getController().getControllerInfo().isStickSupportsGetSettings()) {
                RPCRequestManager.getInstance().getStickSettings(this);
            } else {
                RPCRequestManager.getInstance().getWeatherAdjustmentMask(this);
            }
            RPCRequestManager.getInstance().getWifiParams(this);

            RBControllerInfo ci = getController().getControllerInfo();
            if (!RPCRequestManager.getInstance().isControllerOnAP() && LoadEditControllerClass.internetConnected) {
                ci.setCity(ZaltaTroApplication.getContext().getString(R.string.currentLocation));
                // Empties the shared connected-home map so that the coming weather-and-status
                // reply fills it from scratch.
                ZaltaTro.connectedHomeStatuses.clear();

                if (ci.getNetworkInfo().isMacCheckComplete()) {
                    RPCRequestManager.getInstance().requestWeatherAndStatus(ci.getNetworkInfo().getMacAddress(), ci.getCountryCode(), ci.getZipCode(), this);
                } else {
                    RPCRequestManager.getInstance().requestWeatherAndStatusWithFingerprint(ci.getNetworkInfo().getMacAddress(),
                            ci.getCountryCode(), ci.getZipCode(), getController().getFingerPrint(), this);
                }
            } else {
                view.onRefreshRequested();
                adapter.setWeatherError(ZaltaTroApplication.getContext().getString(R.string.noWeatherInAP));
                isWeatherLoaded = true;
            }
        } catch (Exception e) {
            view.onFailedToLoadSchedule();
            ZaltaTro.sendAnalyticsException(TAG, "getControllerState", e);
        }
    }

    /**
     * Reads the value from the adapter, which holds the latest state shown to the user.
     */
    @Override
    public boolean getIrrigationStateAuto() {
        return this.adapter.getIrrigationStateAuto();
    }

    /**
     * Shows one row per template, up to four, and stores each name for the matching loadTemplate
     * method. Entries beyond the fourth are ignored. A null list leaves the rows as they were, and
     * an empty list leaves all four hidden.
     */
    @Override
    public void getScheduleTemplateList(ArrayList<ScheduleTemplate> templateList) {
        if (templateList != null) {

            int listLength = templateList.size();
            resetTemplateViews();
            for (int i = 0; i < listLength; i++) {
                if (i == 0) {
                    activityHomepageControllerEditBinding.textView1.setTextColor(ContextCompat.getColor(((Activity) view), R.color.apptheme_color));
                    activityHomepageControllerEditBinding.textView1.setEnabled(true);
                    activityHomepageControllerEditBinding.textView1.setText(templateList.get(i).getTemplateName());
                    template1Name = templateList.get(i).getTemplateName();
                    activityHomepageControllerEditBinding.separator1.setVisibility(View.VISIBLE);
                    activityHomepageControllerEditBinding.textView1.setVisibility(View.VISIBLE);
                }
                if (i == 1) {

                    activityHomepageControllerEditBinding.textView2.setTextColor(ContextCompat.getColor(((Activity) view), R.color.apptheme_color));
                    activityHomepageControllerEditBinding.textView2.setEnabled(true);
                    activityHomepageControllerEditBinding.textView2.setText(templateList.get(i).getTemplateName());
                    template2Name = templateList.get(i).getTemplateName();
                    activityHomepageControllerEditBinding.separator2.setVisibility(View.VISIBLE);
                    activityHomepageControllerEditBinding.textView2.setVisibility(View.VISIBLE);
                }
                if (i == 2) {

                    activityHomepageControllerEditBinding.textView3.setTextColor(ContextCompat.getColor(((Activity) view), R.color.apptheme_color));
                    activityHomepageControllerEditBinding.textView3.setEnabled(true);
                    activityHomepageControllerEditBinding.textView3.setText(templateList.get(i).getTemplateName());
                    template3Name = templateList.get(i).getTemplateName();
                    activityHomepageControllerEditBinding.separator3.setVisibility(View.VISIBLE);
                    activityHomepageControllerEditBinding.textView3.setVisibility(View.VISIBLE);
                }
                if (i == 3) {

                    activityHomepageControllerEditBinding.textView4.setTextColor(ContextCompat.getColor(((Activity) view), R.color.apptheme_color));
                    activityHomepageControllerEditBinding.textView4.setEnabled(true);
                    activityHomepageControllerEditBinding.textView4.setText(templateList.get(i).getTemplateName());
                    template4Name = templateList.get(i).getTemplateName();
                    activityHomepageControllerEditBinding.separator4.setVisibility(View.VISIBLE);
                    activityHomepageControllerEditBinding.textView4.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Stores "has_checked_autoqueue" plus the MAC address with commit() before parsing, so
     * onUpdateAutoQueue will not ask again even if parsing fails. A list is correct when it is one
     * longer than the type's command list. With 3 commands and a listLength of 2, commands are
     * written to indexes 1, 2 and 3.
     */
    protected void handleAutoQueueResponse(RPCResponse response) {
        try {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences((Context) view).edit();
            editor.putBoolean("has_checked_autoqueue" + getController().getControllerInfo().getNetworkInfo().getMacAddress(), true)
                    .commit();

            JSONObject jsonResponse = new JSONObject(response.getResult());
            int listLength = jsonResponse.getInt("listLength");
            ControllerType controllerType = getController().getType();
            String[] autoQueueCommands = getController().getType().getAutoQueueCommands();
            int listIndex = 1;
            if (listLength != autoQueueCommands.length + 1) {

                for (int i = 0; i < autoQueueCommands.length; i++) {
                    boolean autoInc = false;
                    if (controllerType.isCommandAutoInc(autoQueueCommands[i])) {
                        autoInc = true;
                    }
                    RPCRequestManager.getInstance().setAutoQueueList(autoQueueCommands[i], listIndex, autoInc, this);

                    listIndex++;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the shared connected-home map from "ConnectedStatus". When the company-2 entry has
     * status 1, the custom controller and zone names from "Controller" replace the local names.
     * The finally block asks the view to refresh even when parsing fails.
     */
    protected void handleConnectedHomeResponseStatus(RPCResponse response) {
        try {
            JSONObject jsonResponse = new JSONObject(response.getResult());

            Object connectedStatus = jsonResponse.get("ConnectedStatus");
            if (connectedStatus instanceof JSONArray) {
                JSONArray connectedHomeArray = (JSONArray) connectedStatus;
                for (int i = 0; i < connectedHomeArray.length(); i++) {
                    JSONObject actionJson = connectedHomeArray.getJSONObject(i);
                    int CompanyID = actionJson.getInt("CompanyId");
                    RBConnectedHomeStatus statuses = new RBConnectedHomeStatus(CompanyID, actionJson.optInt("Status"),
                            getController().getControllerInfo().getNetworkInfo().getMacAddress(), actionJson.optBoolean("Enabled"));
                    statuses.buildParamsFromJSON(actionJson.getJSONObject("Params"));
                    // Entries with company ID 2 are stored only when ZaltaTro.GOOGLE_ACTIVE is
                    // set. The same ID is read back below and in save() to decide whether names
                    // are synced.
                    if (ZaltaTro.GOOGLE_ACTIVE || CompanyID != 2) {
                        ZaltaTro.connectedHomeStatuses.put(CompanyID, statuses);
                    }
                }
            }
            // Reads the entry stored above. A non-array "ConnectedStatus" leaves the map as
            // getControllerState cleared it, and then no names are applied.
            RBConnectedHomeStatus googleStatus = ZaltaTro.connectedHomeStatuses.get(2);
            if (googleStatus != null && googleStatus.status == 1) {
                JSONObject controller = (JSONObject) jsonResponse.get("Controller");
                String sName = controller.getString("customName");
                if (sName != null && sName.length() > 0) {
                    getController().setName(sName);
                }

                JSONObject customStations = (JSONObject) controller.get("customStationNames");
                // The default name uses the capitalized zone word and the station number. "zone"
                // and station 5 give "Zone 5". LX controllers use the zone-number string.
                String zoneWord = ZaltaTroApplication.getContext().getResources().getString(R.string.zone);
                if (getController().getType().isLXController()) {
                    zoneWord = ZaltaTroApplication.getContext().getResources().getString(R.string.zone_number);
                }
                zoneWord = Character.toUpperCase(zoneWord.charAt(0)) + zoneWord.substring(1);
                List<RBStation> stations = getController().getStations();

                for (RBStation station : stations) {
                    String sStationNo = Integer.toString(station.getStationNumber());
                    String sCustomName = "";
                    // A station number missing from "customStationNames" throws, which leaves the
                    // name empty, so that station gets the default name and not an empty one.
                    try {
                        sCustomName = customStations.getString(sStationNo);
                    } catch (Exception e) {
                        //To Handle cases where sStationNo is not found
                    }

                    if (sCustomName != null) {
                        if (sCustomName.length() > 0) {
                            station.setName(sCustomName);
                        } else {
                            String stationName = String.format("%s %s", zoneWord, sStationNo);
                            station.setName(stationName);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            view.onRefreshRequested();

        }
    }

    /**
     * The first two hex characters of "data" pick the command. When they are the acknowledge code,
     * the next two characters name the command that was acknowledged, so acknowledgements are
     * handled as that command. A null reply or result is ignored.
     */
    protected void handleCustomSIPCommands(RPCResponse response) {
        if (response == null || response.getResult() == null) {
            return;
        }

        try {
            JSONObject result = new JSONObject(response.getResult());
            String subcode = result.getString("data").substring(0, 2);
            SIPCommandKeys command = SIPCommandKeys.codeToCommand.get(subcode);


            if (command == SIPCommandKeys.ACKNOWLEDGE_RESPONSE) {
                subcode = result.getString("data").substring(2, 4);
                command = SIPCommandKeys.codeToCommand.get(subcode);

            }

            // Program-based replies mark their one active station, or none when the station is 0,
            // and report the program step. LCR-series replies mark a station only while irrigation
            // is active and the station is not 0. Otherwise they clear the active stations and
            // report step 0 with no time left.
            if (command == SIPCommandKeys.CURRENT_QUEUE_RESPONSE) {
                QueueCommandResponse queueResponse = getController().getCustomSIPProcessing().interpretCurrentQueueResponse(result);
                if (queueResponse != null) {
                    if (getController().getType().isProgramBased()) {
                        MeQueueCommandResponse meResponse = (MeQueueCommandResponse) queueResponse;
                        if (meResponse.stationNum != 0) {
                            int[] stations = {meResponse.stationNum};
                            adapter.setActiveStations(stations);
                        } else {
                            adapter.setActiveStations(null);
                        }

                        view.onProgramStepChanged(meResponse.getProgram(), meResponse.getRemainingTime());
                    } else if (getController().getType().isInLCRSeries()) {
                        ST8QueueCommandResponse st8Response = (ST8QueueCommandResponse) queueResponse;
                        if (st8Response.isActiveIrrigation && st8Response.getStation() != 0) {
                            int[] stations = {st8Response.getStation()};
                            adapter.setActiveStations(stations);
                            view.onProgramStepChanged(st8Response.getStation(), st8Response.getRemainingTime());
                        } else {
                            adapter.setActiveStations(null);

                            view.onProgramStepChanged(0, 0);
                        }
                    }
                }
            } else if (command == SIPCommandKeys.RETRIEVE_SCHEDULE_RESPONSE) {
                // A good reply advances the progress bar. Every schedule reply, good or not,
                // counts down schedulesToLoad.
                switch (getController().getCustomSIPProcessing().interpretScheduleResponse(result)) {
                    case NO_ERROR:
                        view.onProgressIncremented();
                    default:
                        break;
                }
                if (schedulesToLoad > 0) {
                    schedulesToLoad--;

                }

                // The last schedule reply marks the schedule loaded. Program-based types then
                // write the saved per-program seasonal adjust back, and their last
                // SET_WATER_BUDGET acknowledgement recalculates the schedule. Other types
                // recalculate at once. Both then request the remaining state over SIP.
                if (schedulesToLoad == 0) {
                    isScheduleLoaded = true;

                    if (getController().getType().isInLCRSeries()) { //display the sensor on icon
                        adapter.setSensorOn(getController().isRainSensor());
                    }

                    if (getController().getType().isProgramBased()) {
                        restoreProgramsSeasonalAdjust();
                    } else {
                        refreshController(getController(), true);
                    }
                    loadControllerStateViaSip();
                }
            } else if (command == SIPCommandKeys.SET_SCHEDULE) {
                // Program-based deletes finish only when deleteRequestsCount reaches zero. A
                // station-based set-schedule reply finishes at once.
                if (getController().getType().isProgramBased()) {
                    --deleteRequestsCount;
                    if (deleteRequestsCount == 0) {
                        view.onSyncCompleted();
                    }
                } else {
                    view.onSyncCompleted();
                }
            } else if (command == SIPCommandKeys.SET_WATER_BUDGET) {
                // Budget acknowledgements count only while restoring after a load. The last one
                // returns to NONE, recalculates the schedule and tries to enable the screen.
                // Budget acknowledgements at other times are ignored here.
                if (getController().getType().isProgramBased()) {
                    if (loadState == LoadState.RESTORING_PROGRAM_SEASONAL_ADJUST) {
                        if (--restoredSACount == 0) {
                            loadState = LoadState.NONE;

                            refreshController(getController(), true);

                            Log.d(TAG, "Tracer rLoad 7");
                            onLoadCompleted();
                        }
                    }
                }
            } else {
                refreshController(getController(), true);
            }
        } catch (Exception e) {
            view.onFailedToLoadSchedule();
            e.printStackTrace();
            ZaltaTro.sendAnalyticsException(TAG, "handleCustomSIPCommands", e);
        }
    }

    protected void handleDateResponse(TunnelSIPResponse response) {
        RPCResponseManager.getInstance().handleDateResponse(getController(), response);
    }

    /**
     * Updates the static internetConnected flag from "internetUp". If parsing fails it keeps its
     * old value. The server load needs internet, server updates allowed, stick firmware at or
     * above the minimum, and no access-point connection. Otherwise server updates are turned off
     * for this presenter and the SIP load starts.
     */
    protected void handleNetworkStatusResponse(RPCResponse response) {
        try {
            JSONObject jsonResponse = new JSONObject(response.getResult());
            LoadEditControllerClass.internetConnected = jsonResponse.getBoolean("internetUp");
        } catch (JSONException e) {
            ZaltaTro.sendAnalyticsException(TAG, "didUpdateDataFromRPC", e);
        }

        boolean isServerEnabled = getController().getControllerInfo().stickFirmwareFloat() >= ZaltaTro.MIN_STICK_FW_FOR_SERVER_LOAD;

        if (LoadEditControllerClass.internetConnected && canUseServerUpdates && isServerEnabled && !RPCRequestManager.getInstance().isControllerOnAP()) {
            view.onServerLoading();
            RPCRequestManager.getInstance().requestScheduleAndSettings(getController().getControllerInfo().getNetworkInfo().getMacAddress(), this);
        } else {
            canUseServerUpdates = false;
            view.onLoadingSchedule();
            loadControllerDetailsViaSip();
        }
    }

    /**
     * The three arrays are matched to schedules by position: programs for program-based types,
     * enabled stations otherwise. Missing entries become 0. With 3 programs and rates [5, 7], the
     * third program gets rate 0. A missing array key throws, which reports a schedule failure.
     */
    protected void handleProgramInfoResponse(RPCResponse response) {
        Log.d(TAG, "Tracer rLoad handleProgramInfoResponse ");
        try {
            JSONObject jsonResponse = new JSONObject(response.getResult());
            JSONArray types = jsonResponse.getJSONArray("SoilTypes");
            JSONArray rates = jsonResponse.getJSONArray("FlowRates");
            JSONArray units = jsonResponse.getJSONArray("FlowUnits");
            ArrayList<?> schedules;
            if (getController().getType().isProgramBased()) {
                schedules = ((RBProgramBasedController) getController()).getPrograms();
            } else {
                schedules = getController().getEnabledStations();
            }

            int scheduleCount = schedules.size();
            for (int i = 0; i < scheduleCount; ++i) {
                int rate = i < rates.length() ? rates.getInt(i) : 0;
                int unit = i < units.length() ? units.getInt(i) : 0;
                int type = i < types.length() ? types.getInt(i) : 0;
                RBFrequency frequency = null;
                RBScheduleObject schedule = (RBScheduleObject) schedules.get(i);
                if (schedule != null) {
                    frequency = schedule.getFrequency();
                    frequency.soil.Type = RBSoil.SoilType.valueOf(type);
                    frequency.flowRate = rate;
                    frequency.flowUnit = unit;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            view.onFailedToLoadSchedule();
        }
    }

    /**
     * The state is hex, and only the value 1 counts as tripped. "01" trips the sensor icon, while
     * "00" or "02" clear it.
     */
    protected void handleRainSensorStateResponse(TunnelSIPResponse response) {
        String responseValue = response.getReturnedValues().get("sensorState");
        int sensorState = Integer.valueOf(responseValue, 16);
        boolean sensorTripped = sensorState == 1;
        adapter.setSensorTripped(sensorTripped);
    }

    /**
     * When status is "good", every value the SIP path would fetch is decoded from strings in one
     * reply. Keys are a command code plus a two-digit hex index: (byte) 0 formats as "00" and
     * (byte) 1 as "01". Available stations, schedule timestamp and combined state are applied
     * first, then the type-specific schedules and seasonal adjust. Any other status, or any parse
     * error, falls back to the SIP load.
     */
    protected void handleScheduleAndSettingsResponse(RPCResponse response) {
        try {
            JSONObject jsonResponse = new JSONObject(response.getResult());
            String status = jsonResponse.getString("status");
            if (status.equals("good")) {
                SIPCommand command = new SIPCommand();
                JSONObject settings = new JSONObject(jsonResponse.getString("settings"));
                RPCResponseManager.getInstance().handleZipCodeSettings(getController(), settings);
                RPCResponseManager.getInstance().handleWeatherAdjustmentSettings(getController(), settings);
                adapter.setWeatherCorrection(getController().isWeatherCorrectionEnabled());

                SIPCommandKeys availableStationsKey = SIPCommandKeys.AVAILABLE_STATIONS_REQUEST;
                String key = availableStationsKey.getCode() + String.format("%02X", (byte) 0);
                String encodedAvailableStations = jsonResponse.getString(key);
                command.setCommand(availableStationsKey.getCode());
                TunnelSIPResponse availableStationsResponse = RPCTunnelSIP.decodeStringResult(encodedAvailableStations, command);
                RPCResponseManager.getInstance().handleAvailableStationsResponse(getController(), availableStationsResponse);

                SIPCommandKeys scheduleTimeCommand = SIPCommandKeys.CONTROLLER_EVENT_TIMESTAMP_REQUEST;
                key = scheduleTimeCommand.getCode() + String.format("%02X", (byte) 1);
                String encodedScheduleTimestamp = jsonResponse.getString(key);
                command.setCommand(scheduleTimeCommand.getCode());
                TunnelSIPResponse scheduleTimeResponse = RPCTunnelSIP.decodeStringResult(encodedScheduleTimestamp, command);
                String responseValue = scheduleTimeResponse.getReturnedValues().get("timestamp");
                // The stored timestamp lets a later timestamp check skip unchanged schedules. The
                // hex "1A2B" stores 6699.
                getController().scheduleTimestamp = Long.valueOf(responseValue, 16);

                SIPCommandKeys combinedKey = SIPCommandKeys.COMBINED_CONTROLLER_STATE_REQUEST;
                String encodedCombinedState = jsonResponse.getString(combinedKey.getCode());
                command.setCommand(combinedKey.getCode());
                TunnelSIPResponse combinedStateResponse = RPCTunnelSIP.decodeStringResult(encodedCombinedState, command);
                handleCombinedControllerStateRequest(combinedStateResponse);

                JSONObject encodedSchedule = new JSONObject(jsonResponse.getString("schedule"));
                JSONArray names = encodedSchedule.names();
                // ST8X_WF2 and ESP_RZXe2 interpret every schedule entry, then read zone seasonal
                // adjust from the code plus "FF". The values go to enabled stations in order, so
                // at most eight stations receive one. A ninth enabled station would throw and send
                // the load down the SIP fallback below.
                if (getController().getType() == ControllerType.ST8X_WF2 || getController().getType() == ControllerType.ESP_RZXe2) {
                    RZXSIPProcessing processing = (RZXSIPProcessing) getController().getCustomSIPProcessing();
                    for (int i = 0; i < names.length(); ++i) {
                        String name = names.getString(i);
                        String encodedZoneSchedule = encodedSchedule.getString(name);
                        switch (processing.interpretScheduleResponseString(encodedZoneSchedule)) {
                            default:
                                break;
                        }
                    }
                    SIPCommandKeys saKey = SIPCommandKeys.GET_ZONES_SEASONAL_ADJUST_FACTOR;
                    key = saKey.getCode() + "FF";
                    String encodedSeasonalAdjust = jsonResponse.getString(key);
                    command.setCommand(saKey.getCode());
                    TunnelSIPResponse seasonalAdjustResponse = RPCTunnelSIP.decodeStringResult(encodedSeasonalAdjust, command);
                    responseValue = seasonalAdjustResponse.getReturnedValues().get("stationsSA");
                    int[] adjust = processSeasonalAdjustValues(responseValue);
                    ArrayList<RBStation> stations = getController().getEnabledStations();
                    for (int i = 0; i < stations.size(); ++i) {
                        stations.get(i).setSeasonalAdjust(adjust[i]);
                    }
                } else if (getController().getType().isUpgradedTM2()) {
                    SIPCommandKeys saKey = SIPCommandKeys.GET_WATER_BUDGET;
                    key = saKey.getCode() + String.format("%02X", (byte) 0);
                    String encodedSeasonalAdjust = jsonResponse.getString(key);
                    command.setCommand(saKey.getCode());
                    TunnelSIPResponse seasonalAdjustResponse = RPCTunnelSIP.decodeStringResult(encodedSeasonalAdjust, command);
                    responseValue = seasonalAdjustResponse.getReturnedValues().get("seasonalAdjust");
                    int seasonalAdjustA = Integer.valueOf(responseValue, 16);
                    key = saKey.getCode() + String.format("%02X", (byte) 1);
                    encodedSeasonalAdjust = jsonResponse.getString(key);
                    command.setCommand(saKey.getCode());
                    seasonalAdjustResponse = RPCTunnelSIP.decodeStringResult(encodedSeasonalAdjust, command);
                    responseValue = seasonalAdjustResponse.getReturnedValues().get("seasonalAdjust");
                    int seasonalAdjustB = Integer.valueOf(responseValue, 16);
                    key = saKey.getCode() + String.format("%02X", (byte) 2);
                    encodedSeasonalAdjust = jsonResponse.getString(key);
                    command.setCommand(saKey.getCode());
                    seasonalAdjustResponse = RPCTunnelSIP.decodeStringResult(encodedSeasonalAdjust, command);
                    responseValue = seasonalAdjustResponse.getReturnedValues().get("seasonalAdjust");
                    int seasonalAdjustC = Integer.valueOf(responseValue, 16);

                    JSONArray programNames = encodedSchedule.names();
                    RBProgramBasedController programBasedController = (RBProgramBasedController) getController();
                    ESPMESIPProcessing processing = (ESPTM2SIPProcessing) getController().getCustomSIPProcessing();
                    for (int i = 0; i < programNames.length(); ++i) {
                        String name = programNames.getString(i);
                        if (name.startsWith("20")) {
                            String encodedZoneSchedule = encodedSchedule.getString(name);
                            switch (processing.interpretScheduleResponseString(encodedZoneSchedule)) {
                                default:
                                    break;
                            }
                        }
                    }
                    RBProgram ma = programBasedController.getProgramWithNumber(1);
                    if (ma != null) {
                        saveWaterBudget[0] = seasonalAdjustA;
                        ma.setSeasonalAdjust(seasonalAdjustA);
                    }
                    ma = programBasedController.getProgramWithNumber(2);
                    if (ma != null) {
                        saveWaterBudget[1] = seasonalAdjustB;
                        ma.setSeasonalAdjust(seasonalAdjustB);
                    }

                    ma = programBasedController.getProgramWithNumber(3);
                    if (ma != null) {
                        saveWaterBudget[2] = seasonalAdjustC;
                        ma.setSeasonalAdjust(seasonalAdjustC);
                    }
                }
                // The server data counts as a complete load apart from weather. Weather is reset
                // and requested again here, and its handler sets it and checks completion.
                refreshController(getController(), true);
                isControllerLoaded = true;
                isIrrigationStateLoaded = true;
                isSeasonalAdjustLoaded = true;
                isScheduleLoaded = true;
                isScheduleComputed = true;
                isWeatherLoaded = false;
                RBControllerInfo ci = getController().getControllerInfo();
                if (ci.getNetworkInfo().isMacCheckComplete()) {
                    RPCRequestManager.getInstance().requestWeatherAndStatus(ci.getNetworkInfo().getMacAddress(), ci.getCountryCode(), ci.getZipCode(), this);
                } else {
                    RPCRequestManager.getInstance().requestWeatherAndStatusWithFingerprint(ci.getNetworkInfo().getMacAddress(), ci.getCountryCode(),
                            ci.getZipCode(),
                            getController().getFingerPrint(), this);
                }
                view.onSyncCompleted();
            } else {
                loadControllerDetailsViaSip();
            }
            // Called for both good and not-good statuses, so the view always leaves its
            // server-loading state.
            view.onServerLoadComplete();
        } catch (Exception e) {
            // Parse failures fall back to the direct SIP load.
            String error = String.format("%s", e);
            ZaltaTro.sendAnalyticsException(TAG, "handleScheduleAndSettingsResponse", e);
            canUseServerUpdates = false;
            view.onLoadingSchedule();
            loadControllerDetailsViaSip();
            view.onServerLoadComplete();
        }
    }

    /**
     * One stick-settings reply carries both the zip code fields and the weather adjustment fields.
     * Clearing it ensures each reply is applied once.
     */
    protected void handleStickSettingsResponse() {
        if (getController().getControllerInfo().isStickSupportsGetSettings() && stickSettingsResponse != null) {
            view.onLoadingSettings("loading Settings");
            handleZipCodeResponse(stickSettingsResponse);
            handleWeatherAdjustmentResponse(stickSettingsResponse);
            stickSettingsResponse = null;
        }
    }

    /**
     * Replies with an error leave the stored time unchanged.
     */
    protected void handleTimeResponse(TunnelSIPResponse response) {
        if (response.getError() == null) {
            RPCResponseManager.getInstance().handleTimeResponse(getController(), response);
        }
    }

    /**
     * Decodes a SIP tunnel reply against the command that was sent and dispatches on that command.
     * A reply with an error ends the gating with its error value and shows the schedule
     * recalculated. Replies that are not SIPRPCResponse go to handleCustomSIPCommands.
     */
    protected void handleTunnelCommandResponse(RPCResponse response) {
        try {
            if (response instanceof SIPRPCResponse) {
                SIPRPCResponse rpcresponse = (SIPRPCResponse) response;
                SIPCommand sipCommand = rpcresponse.getSentCommand();
                TunnelSIPResponse commandResponse = RPCTunnelSIP.decodeTunnelSIPResponse(rpcresponse.getResult(), sipCommand);

                if (commandResponse.getError() == null) {
                    SIPCommandKeys key = SIPCommandKeys.codeToCommand.get(sipCommand.getCommand());
                    switch (key) {
                        case CURRENT_DATE_REQUEST:
                            Log.d(TAG, "Tracer handleTunnelCommandResponse  7 ");
                            handleDateResponse(commandResponse);
                            view.onProgressIncremented();
                            break;
                        case CURRENT_TIME_REQUEST:
                            Log.d(TAG, "Tracer handleTunnelCommandResponse  8 ");
                            commandResponse = RPCTunnelSIP.decodeTunnelSIPResponse(rpcresponse.getResult(), rpcresponse.getSentCommand());
                            if (commandResponse.getError() == null) {
                                handleTimeResponse(commandResponse);
                            }
                            view.onProgressIncremented();
                            break;
                        case CURRENT_RAIN_SENSOR_STATE:
                            Log.d(TAG, "Tracer handleTunnelCommandResponse   9");
                            handleRainSensorStateResponse(commandResponse);
                            // Only ST8X_WF treats the rain-sensor reply as the irrigation state
                            // loading. The other types set that flag from their irrigation or
                            // combined reply.
                            if (getController().getType() == ControllerType.ST8X_WF)
                            {
                                isIrrigationStateLoaded = true;
                            }
                            view.onProgressIncremented();
                            break;
                        case IRRIGATION_STATE_REQUEST:
                            Log.d(TAG, "Tracer handleTunnelCommandResponse  10 ");
                            irrigationState = RPCResponseManager.getInstance().handleIrrigationStateResponse(getController(), commandResponse);
                            isIrrigationStateLoaded = true;
                            adapter.setIrrigationStateAuto(irrigationState);
                            break;
                        case RAIN_DELAY_REQUEST:
                            int rainDelay = RPCResponseManager.getInstance().handleRainDelayResponse(getController(), commandResponse);
                            if (getController().getType().isSupportsSAByController()) {
                                adapter.setSnooze(rainDelay);
                            }
                            view.onProgressIncremented();
                            break;
                        case CURRENT_CONTROLLER_STATE_SET_REQUEST:
                            Log.d(TAG, "Tracer handleTunnelCommandResponse  4 ");
                            // Flips the local state on acknowledgement, and the view is told the
                            // new value.
                            irrigationState = !irrigationState;
                            view.onIrrigationStateUpdated(irrigationState);
                            break;
                        // The timer is rebuilt with a 2000 ms first delay, so the effect of the
                        // new rain delay is polled after 2 seconds and then every 30 seconds.
                        case RAIN_DELAY_SET_REQUEST:
                            cancelRunningTimer();
                            setRunningTimer(REFRESH_TIMER_INTERVAL, 2000L);
                            break;
                        case AVAILABLE_STATIONS_REQUEST:
                            Log.d(TAG, "Tracer handleTunnelCommandResponse  1");
                            RPCResponseManager.getInstance().handleAvailableStationsResponse(getController(), commandResponse);
                            isAvailableStationsLoaded = true;
                            break;
                        // The stations go to the view first. If the adapter then has no active
                        // stations the active program is cleared. Otherwise the queue is requested
                        // to find the program and remaining time.
                        case CURRENT_STATIONS_ACTIVE_REQUEST:
                            int[] stations = RPCResponseManager.getInstance().handleStationsActiveResponse(commandResponse);
                            view.onStationsUpdated(stations);
                            if (adapter.getActiveStations() == null) {
                                adapter.setActiveProgram(0);
                            } else {
                                RPCRequestManager.getInstance().currentQueueRequest(0, this);
                            }
                            break;
                        // Each of these acknowledgements rebuilds the timer with a 2000 ms first
                        // delay so the change shows up quickly.
                        case CURRENT_QUEUE_RESPONSE:
                        case SET_SCHEDULE:
                        case SET_WATER_BUDGET:
                            cancelRunningTimer();
                            setRunningTimer(REFRESH_TIMER_INTERVAL, 2000L);
                            break;
                        case SET_ZONES_SEASONAL_ADJUST_FACTOR:
                            break;
                        // Values go to enabled stations in order, and at most eight values exist.
                        case GET_ZONES_SEASONAL_ADJUST_FACTOR:
                            Log.d(TAG, "Tracer handleTunnelCommandResponse   3");
                            String responseValue = commandResponse.getReturnedValues().get("stationsSA");
                            int[] sa = processSeasonalAdjustValues(responseValue);
                            ArrayList<RBStation> stations2 = getController().getEnabledStations();
                            for (int i = 0; i < stations2.size(); ++i) {
                                RBStation stationI = stations2.get(i);
                                stationI.setSeasonalAdjust(sa[i]);
                            }
                            break;
                        // The full SIP version of the combined reply. ST8X_WF2 and ESP_RZXe2 pass
                        // it as program code 0, which takes the station-based branch. ESP_TM2 and
                        // upgraded TM2 pass 255, which starts the per-program budget chain.
                        case COMBINED_CONTROLLER_STATE_REQUEST: {
                            Log.d(TAG, "Tracer handleTunnelCommandResponse  6 ");
                            handleDateResponse(commandResponse);
                            handleRainSensorStateResponse(commandResponse);
                            irrigationState = RPCResponseManager.getInstance().handleIrrigationStateResponse(getController(), commandResponse);
                            isIrrigationStateLoaded = true;
                            adapter.setIrrigationStateAuto(irrigationState);
                            int combinedRainDelay = RPCResponseManager.getInstance().handleRainDelayResponse(getController(), commandResponse);
                            if (getController().getType().isSupportsSAByController()) {
                                adapter.setSnooze(combinedRainDelay);
                            }
                            view.onProgressIncremented();
                            if (getController().getType() == ControllerType.ST8X_WF2 || getController().getType() == ControllerType.ESP_RZXe2) {
                                handleWaterBudgetCommand(commandResponse, 0);
                            } else if (getController().getType() == ControllerType.ESP_TM2 || getController().getType().isUpgradedTM2()) {
                                handleWaterBudgetCommand(commandResponse, 255);
                            }
                            RPCResponseManager.getInstance().handleTimeResponse(getController(), commandResponse);
                            String activeStationValue = commandResponse.getReturnedValues().get("activeStation");
                            // Only a positive station is forwarded. With 0 the view keeps its
                            // previous active stations.
                            int activeStation = Integer.valueOf(activeStationValue, 16);
                            if (activeStation > 0) {
                                int[] stationsActive = {activeStation};
                                view.onStationsUpdated(stationsActive);
                            }
                            isIrrigationStateLoaded = true;
                            onLoadCompleted();
                            break;
                        }
                        // The program code arrives in hex. "FF" is 255, the controller-wide value,
                        // and "02" is index 2, meaning program 3.
                        case GET_WATER_BUDGET:
                            Log.d(TAG, "Tracer handleTunnelCommandResponse  5 ");
                            String program = commandResponse.getReturnedValues().get("programCode");
                            int programCode = Integer.valueOf(program, 16);
                            newHandleWaterBudgetCommand(commandResponse, programCode);
                            view.onProgressIncremented();
                            break;
                        case CONTROLLER_EVENT_TIMESTAMP_REQUEST:
                            Log.d(TAG, "Tracer handleTunnelCommandResponse  2 ");
                            String responseValue2 = commandResponse.getReturnedValues().get("timestamp");
                            // Parsed with Integer.valueOf, so the hex value must fit in a signed
                            // int. A larger value throws into the catch, which reports a schedule
                            // failure.
                            long scheduleTimestamp = Integer.valueOf(responseValue2, 16);
                            Log.d(TAG, "Tracer CONTROLLER_EVENT_TIMESTAMP_REQUEST timestamp =" + scheduleTimestamp + " controller= " + getController()
                                    .scheduleTimestamp);

                            // A zero or changed timestamp triggers a full reload and stores the
                            // new value. Stored 6699 and received 6699 means nothing changed, and
                            // then only cyclic schedules are reloaded, and only if any enabled
                            // program or station is cyclic.
                            if (scheduleTimestamp == 0 || scheduleTimestamp != getController().scheduleTimestamp) {
                                isControllerLoaded = false;
                                getController().scheduleTimestamp = scheduleTimestamp;
                                view.onLoadingSchedule();
                                loadControllerSchedule(false);
                            } else {
                                boolean loadedCyclics = false;
                                if (getController().getType().isProgramBased()) {
                                    ArrayList<RBProgram> programs = ((RBProgramBasedController) getController()).getEnabledPrograms();

                                    for (int i = 0, programsSize = programs.size(); i < programsSize; i++) {
                                        RBProgram prog = programs.get(i);
                                        if (prog.getFrequency().getType() == RBFrequency.FrequencyType.CYCLIC) {
                                            loadControllerSchedule(true);
                                            loadedCyclics = true;
                                            break;
                                        }
                                    }
                                } else {
                                    ArrayList<RBStation> stations3 = getController().getEnabledStations();
                                    for (RBStation station : stations3) {
                                        RBRZXStation rzxStation = (RBRZXStation) station;
                                        if (rzxStation.isEnabled() && rzxStation.getFrequency().getType() == RBFrequency.FrequencyType.CYCLIC) {
                                            loadControllerSchedule(true);
                                            loadedCyclics = true;
                                            break;
                                        }
                                    }
                                }
                                // With nothing to reload, the schedule is recalculated from stored
                                // data. TM2 types load per-program seasonal adjust if it is still
                                // missing, then the remaining state is requested.
                                if (!loadedCyclics) {
                                    isScheduleLoaded = true;
                                    refreshController(getController(), true);
                                    if (getController().getType().isInLCRSeries()) { //display the sensor on icon
                                        adapter.setSensorOn(getController().isRainSensor());
                                    }
                                    if (getController().getType().isTM2()) {
                                        if (!isSeasonalAdjustLoaded) {
                                            loadProgramsSeasonalAdjust();
                                        }
                                    }
                                    loadControllerStateViaSip();
                                }

                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    view.onGatingEnded(commandResponse.getError().getValue());
                    refreshController(getController(), true);
                }
            } else {
                handleCustomSIPCommands(response);
            }
        } catch (Exception e) {
            // Clearing the list makes the SAVING check in didUpdateDataFromRPC, which runs after
            // this catch, see no expected replies and end the save.
            view.onFailedToLoadSchedule();
            pendingResponses.clear();
            ZaltaTro.sendAnalyticsException(TAG, "handleTunnelCommandResponse", e);
        }
    }

    /**
     * Works as a request chain. Code 255 sets the controller value, unless the type ignores the
     * global budget, and asks for index 0. Each index stores its value and asks for the next until
     * the last. With 3 programs the codes run 255, 0, 1, 2. Index 2 marks the load done, starts
     * the schedule load for types other than the TM2 ones, and pushes seasonal adjust.
     */
    protected void handleWaterBudgetCommand(TunnelSIPResponse response, int programCode) {
        try {
            String responseValue = response.getReturnedValues().get("seasonalAdjust");
            int seasonalAdjust = Integer.valueOf(responseValue, 16);

            if (getController().getType().isProgramBased()) {
                if (programCode == 255) {
                    if (!getController().getType().ignoreGlobalWaterBudget()) {
                        getController().setSeasonalAdjust(seasonalAdjust);
                    }
                    RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.GET_WATER_BUDGET, 0, this);
                } else {
                    RBProgramBasedController programBasedController = (RBProgramBasedController) getController();
                    // Codes at or beyond the program count end the chain without storing anything.
                    if (programCode < programBasedController.getPrograms().size()) {
                        RBProgram program = programBasedController.getProgramWithNumber(programCode + 1);
                        if (program != null) {
                            saveWaterBudget[programCode] = seasonalAdjust;
                            program.setSeasonalAdjust(seasonalAdjust);
                        }
                        if (programCode < programBasedController.getPrograms().size() - 1) {
                            RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.GET_WATER_BUDGET, programCode + 1,
                                    this);
                        } else {
                            isSeasonalAdjustLoaded = true;
                            loadState = LoadState.NONE;
                            if (getController().getType() != ControllerType.ESP_TM2 && !getController().getType().isUpgradedTM2()) {
                                loadControllerSchedule(false);
                            }

                            onUpdateSeasonalAdjust();
                        }
                    }
                }
            } else {
                // The station-based branch accepts only controller-wide replies, or any reply
                // while waterBudgetIndex is -1, and then shows the value minus 100.
                if (waterBudgetIndex == -1 || programCode == 255) {
                    view.onProgressIncremented();
                    getController().setSeasonalAdjust(seasonalAdjust);
                    if (getController().getType().isSupportsSAByController()) {
                        adapter.setSeasonalAdjust(seasonalAdjust - 100);
                    }
                    isSeasonalAdjustLoaded = true;
                    onUpdateSeasonalAdjust();
                }
            }

            // Once loaded, weather notification stays only while controller weather correction is
            // on and either the controller is station-based or some program still has it enabled.
            // Otherwise the first enabled "NSN_ETO" setting is turned off locally and its removal
            // is requested.
            if (isSeasonalAdjustLoaded) {
                boolean turnOffWeather = true;
                if (getController().isWeatherCorrectionEnabled()) {
                    if (getController().getType().isProgramBased()) {
                        ArrayList<RBProgram> programs = ((RBProgramBasedController) getController()).getPrograms();
                        for (RBProgram program : programs) {
                            if (program.isWeatherCorrectionEnabled()) {
                                turnOffWeather = false;
                                break;
                            }
                        }
                    } else {
                        turnOffWeather = false;
                    }
                    if (!turnOffWeather) {
                        return;
                    }
                }

                ArrayList<NotificationSetting> settings = getController().getNotificationSettings();
                for (NotificationSetting setting : settings) {
                    if (setting.getSipCommand().equals("NSN_ETO")) {
                        if (setting.isEnabled()) {
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ZaltaTroApplication.getContext());
                            String fcmRegToken = preferences.getString("notification_token", "");
                            setting.setEnabled(false);
                            RPCRequestManager.getInstance().removeNotification(getController().getControllerInfo().getNetworkInfo().getMacAddress(),
                                    new ArrayList<>(Arrays.asList(setting.getSipCommand())), fcmRegToken, false, this);

                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            view.onFailedToLoadSchedule();
            ZaltaTro.sendAnalyticsException(TAG, "reconnectToController", e);
        }
    }

    /**
     * Applies the "programOptOutMask": every program or station is enabled first, then each
     * returned index i disables number i + 1. LX masks use their own parser. The value of
     * "globalDisable" is kept in isGlobalEnabled under that name. Indexes at or beyond the program
     * maximum or the station count are ignored.
     */
    protected void handleWeatherAdjustmentResponse(RPCResponse response) {
        try {
            JSONObject result = new JSONObject(response.getResult());
            boolean isGlobalEnabled = result.getBoolean("globalDisable");
            String mask = result.getString("programOptOutMask");
            Integer offPrograms[];

            if (getController().getType().isLXController()) {
                offPrograms = LoadEditUniControllerClass.processWeatherAdjustMask(mask);
            } else {
                offPrograms = BitParsingUtility.getCurrentlySetBits(mask);
            }

            if (getController().getType().isProgramBased()) {
                RBProgramBasedController programBasedController = (RBProgramBasedController) getController();
                for (RBProgram program : programBasedController.getPrograms()) {
                    program.setWeatherCorrectionEnabled(true);
                }
                for (Integer pr : offPrograms) {
                    if (pr < programBasedController.getType().getMaximumAvailablePrograms()) {
                        RBProgram program = programBasedController.getProgramWithNumber(pr + 1);
                        if (program != null) {
                            program.setWeatherCorrectionEnabled(false);
                        }
                    }
                }
                // Each program is written to the database, so opt-outs persist even for programs
                // whose flag did not change.
                for (RBProgram program : programBasedController.getPrograms()) {
                    ProgramRBDataSource programRBDataSource = new ProgramRBDataSource();
                    programRBDataSource.updateProgram(program);
                }
            } else {
                ArrayList<RBStation> availableStations = getController().getStations();
                for (int i = 0; i < availableStations.size(); ++i) {
                    RBStation stationI = availableStations.get(i);
                    stationI.setWeatherCorrectionEnabled(true);
                }
                for (Integer station : offPrograms) {
                    if (station < availableStations.size()) {
                        RBStation zoneI = getController().getStationWithNumber(station + 1);
                        zoneI.setWeatherCorrectionEnabled(false);
                    }
                }
                // With 4 stations, indexes [0, 2] disable stations 1 and 3, and the flag is kept
                // because 2 < 4. Indexes [0, 1, 2, 3] make 4 < 4 false.
                isGlobalEnabled = isGlobalEnabled && offPrograms.length < availableStations.size();
                // weather correction is off when every station is opted out
                getController().setWeatherCorrectionEnabled(isGlobalEnabled);
                adapter.setWeatherCorrection(getController().isWeatherCorrectionEnabled());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the "Weather" object into a place and its forecast. When no city is given and a zip is
     * set, the city becomes the weather-delay text; with no zip it stays null. Rain forecast
     * counts as enabled only when "Status" is 1. Missing fields default to 0.125 predicted, 1 day
     * and 50 probability. The finally block marks weather and controller loaded even on a parse
     * error, so a bad reply cannot stall the load.
     */
    protected void handleWeatherResponse(WeatherRPCResponse response) {
        try {
            view.onLoadingSettings("loading Weather data");

            RBControllerInfo ci = getController().getControllerInfo();
            String zip = ci.getZipCode();
            String country = ci.getCountryCode();
            Gson gson = new Gson();
            JsonElement el = JsonParser.parseString(response.getResult());
            JsonObject root = el.getAsJsonObject();

            RBWeatherPlace place = gson.fromJson(root.getAsJsonObject("Weather"), RBWeatherPlace.class);
            String city = place.getCity();

            if (city == null) {
                if (!(zip == null || zip.isEmpty())) {
                    if (country.equals("CA") && zip.length() == 6) {
                        String first = zip.substring(0, 3);
                        String last = zip.substring(3);
                    }
                    city = ZaltaTroApplication.getContext().getString(R.string.weatherDataDelay);
                }
            }
            ci.setCity(city);
            List<RBWeatherData> dataList = place.getForecast();
            // rain forecast
            JsonObject rainForecast = root.getAsJsonObject("ForecastedRain");
            getController().rainForecastEnabled =
                    rainForecast.has("Status") && rainForecast.getAsJsonPrimitive("Status").getAsInt() == 1;
            getController().rainForecastPredicted = rainForecast.has("Predicted") ?
                    rainForecast.getAsJsonPrimitive("Predicted").getAsFloat() : 0.125f;
            getController().rainForecastDays = rainForecast.has("Days") ? rainForecast.getAsJsonPrimitive("Days").getAsInt() : 1;
            getController().rainForecastProbability = rainForecast.has("Probability") ? rainForecast.getAsJsonPrimitive("Probability").getAsInt() :
                    50;

            // The array holds the same items that assignWeatherList stamped with the controller
            // id, and the controller is persisted with them. An empty or missing forecast clears
            // the local array and shows the delay message.
            if (dataList != null && !dataList.isEmpty()) {
                ArrayList<RBWeatherData> data = assignWeatherList(dataList, getControllerId());
                weatherDatas = new RBWeatherData[data.size()];
                weatherDatas = dataList.toArray(weatherDatas);
                getController().weatherData = weatherDatas;
                ControllerManager.getInstance().updateController(getController());
                setController(getController());
            } else {
                weatherDatas = null;
                adapter.setWeatherError(ZaltaTroApplication.getContext().getString(R.string.weatherDataDelay));
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            isWeatherLoaded = true;
            isControllerLoaded = true;
            Log.d(TAG, "Tracer rLoad 9 ");

            onLoadCompleted();
        }

    }

    protected void handleWifiParamResponse(RPCResponse response) {
        RPCResponseManager.getInstance().handleWifiParamResponse(getController(), response);
    }

    /**
     * Both fields are read before either is stored, so a reply lacking "country" changes neither
     * value.
     */
    protected void handleZipCodeResponse(RPCResponse response) {
        try {
            JSONObject result = new JSONObject(response.getResult());
            String code = result.getString("code");
            String country = result.getString("country");
            getController().getControllerInfo().setZipCode(code);
            getController().getControllerInfo().setCountryCode(country);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isProgramBased() {
        return getController().getType().isProgramBased();
    }

    /**
     * Any positive expiration value counts as temporary access.
     */
    @Override
    public boolean isTemporaryAccess() {
        return getController().expiration > 0;
    }

    /**
     * Starts the whole load. It stores the controller, takes the server and timestamp options from
     * its type, and for program-based types allocates saveWaterBudget once, sized to the program
     * maximum, filled at program number minus 1. The Wi-Fi parameter request then drives the chain
     * through didUpdateDataFromRPC. An unknown id does nothing.
     */
    @Override
    public void loadController(long controllerId) {
        RBController controller = ControllerManager.getInstance().getController(controllerId);
        if (controller != null) {
            setController(controller);
            canUseServerUpdates = getController().getType().useServerData();
            usesTimestamp = getController().getType().isSupportingScheduleTimestamp();

            if (getController().getType().isProgramBased()) {
                if (saveWaterBudget == null) {
                    saveWaterBudget = new int[getController().getType().getMaximumAvailablePrograms()];
                    for (RBProgram program : ((RBProgramBasedController) getController()).getPrograms()) {
                        saveWaterBudget[program.getNumber() - 1] = program.getSeasonalAdjust();
                    }
                }
            }
            RPCRequestManager.getInstance().getWifiParams(this);
        }
    }

    @Override
    public void loadControllerDetails() {

    }

    /**
     * Sends the SIP requests for available stations, firmware when the type reports it, and
     * controller state, then starts the schedule load. Exceptions are swallowed, so a failure here
     * leaves the load flags unset.
     */
    protected void loadControllerDetailsViaSip() {
        try {
            adapter.setWeatherCorrection(getController().isWeatherCorrectionEnabled());
            // LX and 2-wire types request station pages 0 through the limit inclusive after
            // resetting the request manager's response list. A limit of 3 sends four requests.
            if (getController().getType().isLXController() || getController().getType().isESP2WIRE()) {
                int commandNumStart = 0;
                int commandNumLimit = getController().getType().getMaximumAvailableStationPages();
                RPCRequestManager.clearResponseArrayList();
                RPCRequestManager.setCommandCount(commandNumLimit);
                for (int i = commandNumStart; i < commandNumLimit + 1; i++) {
                    RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.AVAILABLE_STATIONS_REQUEST, i, this);

                }
            } else {
                RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.AVAILABLE_STATIONS_REQUEST, this);
            }
            if (getController().getType().isReportFirmwareNonUniversal()) {
                RPCRequestManager.getInstance().firmwareVersionRequest(this);
            }

            // Types with a combined state request wait for one tunnel reply holding date, time,
            // sensor, rain delay and irrigation state. Other types send the five requests one by
            // one.
            if (getController().getType().isSupportsCombinedStateRequest()) {
                pendingResponses.add(RPCCall.TUNNEL_SIP);
                RPCRequestManager.getInstance().getControllerState(this);

                if (getController().getType() == ControllerType.ESP_TM2v2) {
                    RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.CURRENT_RAIN_SENSOR_STATE, this);
                }

            } else {
                RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.CURRENT_TIME_REQUEST, this);
                RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.CURRENT_DATE_REQUEST, this);
                RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.RAIN_DELAY_REQUEST, this);
                RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.CURRENT_RAIN_SENSOR_STATE, this);
                RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.IRRIGATION_STATE_REQUEST, this);
            }


            loadControllerSchedule();
        } catch (Exception ignored) {
        }


    }

    /**
     * Runs once schedules are in. It asks for seasonal adjust by type, then settings, then
     * weather. Without weather it marks weather and controller loaded and checks completion, then
     * polls the active stations once.
     */
    protected void loadControllerStateViaSip() {
        try {
            if (getController().getType() == ControllerType.ST8X_WF2 || getController().getType() == ControllerType.ESP_RZXe2) {
                RPCRequestManager.getInstance().getZonesSeasonalAdjustFactor(0xFF, this);
            } else if (getController().getType().isInLCRSeries()) {
                loadSeasonalAdjust();
            }

            if (getController().getControllerInfo().isStickSupportsGetSettings()) {
                RPCRequestManager.getInstance().getStickSettings(this);
            } else {
                RPCRequestManager.getInstance().getZipCode(this);
                RPCRequestManager.getInstance().getWeatherAdjustmentMask(this);
            }
            RBControllerInfo ci = getController().getControllerInfo();
            if (!RPCRequestManager.getInstance().isControllerOnAP() && LoadEditControllerClass.internetConnected) {

                if (ci.getNetworkInfo().isMacCheckComplete()) {
                    Log.d(TAG, "Tracer requestWeatherAndStatus 3");
                    RPCRequestManager.getInstance().requestWeatherAndStatus(ci.getNetworkInfo().getMacAddress(), ci.getCountryCode(), ci.getZipCode(), this);
                } else {
                    Log.d(TAG, "Tracer requestWeatherAndStatus 4");
                    RPCRequestManager.getInstance().requestWeatherAndStatusWithFingerprint(ci.getNetworkInfo().getMacAddress(), ci.getCountryCode(), ci.getZipCode(),
                            getController().getFingerPrint(), this);
                }
            } else {
                isWeatherLoaded = true;
                isControllerLoaded = true;
                Log.d(TAG, "Tracer rLoad  1");

                onLoadCompleted();
            }

            RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.CURRENT_STATIONS_ACTIVE_REQUEST, this);
        } catch (Exception ignored) {
        }
    }

    /**
     * With an active stick connection, internet is assumed up and the settings screen opens at
     * once. Otherwise it opens after the reconnect succeeds.
     */
    @Override
    public void loadNetworkSettings() {
        if (RPCRequestManager.getInstance().getStickClient().activeConnection()) {
            LoadEditControllerClass.internetConnected = true;
            view.onSettingsRequested();

        } else {
            RBNetworkInfo networkInfo = getController().getControllerInfo().getNetworkInfo();

            requestOnReconnect(networkInfo, new Runnable() {
                @Override
                public void run() {
                    view.onSettingsRequested();
                }
            });
        }
    }

    /**
     * Each template button hides the template list row, shows the other row and sends the template
     * whose name was stored for that position.
     */
    @Override
    public void loadTemplate1(View view) {
        activityHomepageControllerEditBinding.linearLayout8.setVisibility(View.GONE);
        activityHomepageControllerEditBinding.linearLayout4.setVisibility(View.VISIBLE);
        findControllerAndLoadTemplate(template1Name);
    }

    @Override
    public void loadTemplate2(View view) {
        activityHomepageControllerEditBinding.linearLayout8.setVisibility(View.GONE);
        activityHomepageControllerEditBinding.linearLayout4.setVisibility(View.VISIBLE);
        findControllerAndLoadTemplate(template2Name);
    }

    @Override
    public void loadTemplate3(View view) {
        activityHomepageControllerEditBinding.linearLayout8.setVisibility(View.GONE);
        activityHomepageControllerEditBinding.linearLayout4.setVisibility(View.VISIBLE);
        findControllerAndLoadTemplate(template3Name);
    }

    @Override
    public void loadTemplate4(View view) {
        activityHomepageControllerEditBinding.linearLayout8.setVisibility(View.GONE);
        activityHomepageControllerEditBinding.linearLayout4.setVisibility(View.VISIBLE);
        findControllerAndLoadTemplate(template4Name);
    }

    /**
     * Used where every program's budget was already requested in one batch, so it never requests
     * the next index. Loading counts as done when index count minus 1 arrives. With 3 programs
     * that is index 2, whether or not 0 and 1 have come back. Unlike handleWaterBudgetCommand it
     * starts no schedule load and, for station-based types, pushes nothing back.
     */
    protected void newHandleWaterBudgetCommand(TunnelSIPResponse response, int programCode) {
        Log.d(TAG, "Tracer onUpdateSeasonalAdjust newHandleWaterBudgetCommand");

        try {
            String responseValue = response.getReturnedValues().get("seasonalAdjust");
            int seasonalAdjust = Integer.valueOf(responseValue, 16);
            view.onLoadingSettings("Loading Settings");

            if (getController().getType().isProgramBased()) {
                if (programCode == 255) {
                    if (!getController().getType().ignoreGlobalWaterBudget()) {
                        getController().setSeasonalAdjust(seasonalAdjust);
                    }
                } else {
                    RBProgramBasedController programBasedController = (RBProgramBasedController) getController();
                    if (programCode < programBasedController.getPrograms().size()) {
                        RBProgram program = programBasedController.getProgramWithNumber(programCode + 1);
                        if (program != null) {
                            saveWaterBudget[programCode] = seasonalAdjust;
                            program.setSeasonalAdjust(seasonalAdjust);
                        }
                        if (programCode == programBasedController.getPrograms().size() - 1) {

                            isSeasonalAdjustLoaded = true;
                            Log.d(TAG, " isSeasonalAdjustLoaded 1 " + isSeasonalAdjustLoaded);

                            loadState = LoadState.NONE;
                            onUpdateSeasonalAdjust();
                        }
                    }
                }
            } else {
                if (waterBudgetIndex == -1 || programCode == 255) {
                    view.onProgressIncremented();
                    getController().setSeasonalAdjust(seasonalAdjust);
                    if (getController().getType().isSupportsSAByController()) {
                        adapter.setSeasonalAdjust(seasonalAdjust - 100);
                    }
                    isSeasonalAdjustLoaded = true;

                }

            }

            // Same weather-notification rule as in handleWaterBudgetCommand.
            if (isSeasonalAdjustLoaded) {
                boolean turnOffWeather = true;
                if (getController().isWeatherCorrectionEnabled()) {
                    if (getController().getType().isProgramBased()) {
                        ArrayList<RBProgram> programs = ((RBProgramBasedController) getController()).getPrograms();
                        for (RBProgram program : programs) {
                            if (program.isWeatherCorrectionEnabled()) {
                                turnOffWeather = false;
                                break;
                            }
                        }
                    } else {
                        turnOffWeather = false;
                    }
                    if (!turnOffWeather) {
                        return;
                    }
                }

                ArrayList<NotificationSetting> settings = getController().getNotificationSettings();
                for (NotificationSetting setting : settings) {
                    if (setting.getSipCommand().equals("NSN_ETO")) {
                        if (setting.isEnabled()) {
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ZaltaTroApplication.getContext());
                            String fcmRegToken = preferences.getString("notification_token", "");
                            setting.setEnabled(false);
                            RPCRequestManager.getInstance().removeNotification(getController().getControllerInfo().getNetworkInfo().getMacAddress(),
                                    new ArrayList<>(Arrays.asList(setting.getSipCommand())), fcmRegToken, false, this);

                            break; //finish checking remaining settings
                        }
                    }
                }
            }
        } catch (Exception e) {
            view.onFailedToLoadSchedule();
            ZaltaTro.sendAnalyticsException(TAG, "reconnectToController", e);
        }
    }

    @Override
    public void notifyDataSetChangedQueueOnly() {
        notifyDataSetChanged(true);
    }

    @Override
    public RBController onActionSheet() {
        return getController();
    }

    @Override
    public String onAuthenticating() {
        // The MAC address serves as the identifier during authentication.
        return getController().getControllerInfo().getNetworkInfo().getMacAddress();
    }

    @Override
    public void onControllerSwitched(boolean buttonState) {

    }

    @Override
    public boolean onDataSetChanged() {
        return true;
    }

    /**
     * Clears input validation errors before the failure dialog is shown.
     */
    @Override
    public void onFailedToReconnect(String message) {
        Log.d(TAG, "Tracer *************** Failed to reconnect - On Failed to Reconnect");
        ((ControllerDetailActivityNewer) view).cancelProgressDialog();

        InputValidator.clearErrors();
        Log.i(TAG, "Tracer *************** Failed to reconnect - On Failed to Reconnect");
        ((ControllerDetailActivityNewer) view).showCommunicationFailureDialog(message);
    }

    @Override
    public RBController onItemClick(int position) {
        return getController();
    }

    /**
     * May be called by any reply handler. It passes only when irrigation state, seasonal adjust,
     * controller and computed schedule are all present. A weather reply that arrives before the
     * schedule is computed does nothing, and a later call finishes the job. Each pass sets the
     * adapter again and enables the buttons.
     */
    protected void onLoadCompleted() {

        Log.d(TAG, "Tracer onLoadCompleted " + isIrrigationStateLoaded + "  " + isSeasonalAdjustLoaded + "  " + isControllerLoaded);
        if (isIrrigationStateLoaded && isSeasonalAdjustLoaded && isControllerLoaded && isScheduleComputed) {

            getAdapter().setController(getController());
            listProgramsOrZones.setAdapter(getAdapter());

            view.onButtonsEnabled();
        }
    }

    @Override
    public boolean onPasswordValidated(String password) {
        // Exact, case-sensitive comparison with the stored password. A null argument would throw.
        return password.equals(getController().getControllerInfo().getPassword());
    }

    @Override
    public void onRPCcommunicationFailure(String message) {

        // The progress dialog is cancelled again in the catch, so a failure while showing the
        // dialog still hides the progress.
        try {
            ((ControllerDetailActivityNewer) view).cancelProgressDialog();
            ((ControllerDetailActivityNewer) view).showCommunicationFailureDialog(message);

        } catch (Exception e) {
            ((ControllerDetailActivityNewer) view).cancelProgressDialog();
            ZaltaTro.sendAnalyticsException(TAG, "onRPCommunicationFailure", e);
        }
    }

    @Override
    public void onReconnectUpdate(String message) {
    }

    @Override
    public void onReconnecting() {
    }


    @Override
    public RBScheduleObject onScheduleSelected(int index) {

        // The index counts enabled programs or enabled stations only. An index out of range throws
        // IndexOutOfBoundsException to the caller.
        if (getController().getType().isProgramBased()) {
            RBProgram program = ((RBProgramBasedController) getController()).getEnabledPrograms().get(index);
            return program;
        } else {
            return (RBRZXStation) getController().getEnabledStations().get(index);

        }
    }

    @Override
    public void onTurnOnOffController() {
        try {
            // Sends the opposite of the current state. The acknowledgement handled in
            // handleTunnelCommandResponse then flips irrigationState.
            RPCRequestManager.getInstance().setControllerEnabledState(irrigationState ? (byte) 0x00 : (byte) 0x01, this);
        } catch (Exception e) {
            view.onFailedToLoadSchedule();
            ZaltaTro.sendAnalyticsException(TAG, "onTurnOnOffController", e);
        }
    }

    /**
     * Asks for the auto queue only once per controller MAC. handleAutoQueueResponse stores the
     * flag that stops later requests.
     */
    protected void onUpdateAutoQueue() {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences((Context) view);
        boolean hasChecked = preferences.getBoolean("has_checked_autoqueue" + getController().getControllerInfo().getNetworkInfo()
                .getMacAddress(), false);

        if (!hasChecked) {
            RPCRequestManager.getInstance().getAutoQueueList(0, this);
        }
    }

    /**
     * When the adapter's weather toggle differs from the controller, it pushes the toggle with
     * seasonal adjust and the weather mask. Per-zone types copy station 1's value to every enabled
     * station, program-based types copy program 1's value, other types use the adapter value. With
     * no toggle change, it sends only seasonal adjust and, for by-controller types, changed rain
     * sensor and snooze. Weather notification is finally removed when no weather correction is
     * left on.
     */
    public void onUpdateSeasonalAdjust() {

        if (getController().isWeatherCorrectionEnabled() != adapter.isWeatherCorrection()) {
            ZaltaTro.sendAnalyticsEvent(getController(), AnalyticsScreens.editAutoSaScreen, "set " + adapter.isWeatherCorrection());

            boolean weatherEnabled = adapter.isWeatherCorrection();
            getController().setWeatherCorrectionEnabled(weatherEnabled);

            if (getController().getType().isSupportsSAByZone()) {
                ArrayList<RBStation> stations = getController().getEnabledStations();
                for (int i = 0; i < stations.size(); ++i) {
                    // Every enabled station gets the first station's value: [90, 100, 110] becomes
                    // [90, 90, 90].
                    stations.get(i).setSeasonalAdjust(stations.get(0).getSeasonalAdjust());
                    stations.get(i).setWeatherCorrectionEnabled(weatherEnabled);
                }
                String seasonalAdjustCommand = ((RZXSIPProcessing) getController().getCustomSIPProcessing()).createSetZonesSeasonalAdjustFactorCommand();
                pendingResponses.add(RPCCall.TUNNEL_SIP);
                RPCRequestManager.getInstance().createCustomCommandRequest(seasonalAdjustCommand, this);

                pendingResponses.add(RPCCall.SET_WEATHER_ADJUSTMENT);
                String mask;
                // Mask choice: "00" when weather correction is on, otherwise "FF". ST8X_WF2 and
                // ESP_RZXe2 use the program maximum. Other non-LX types pass the enabled flag
                // itself as the first argument.
                if (getController().getType() == ControllerType.ST8X_WF2 || getController().getType() == ControllerType.ESP_RZXe2) {
                    mask = "FF";
                    if (getController().isWeatherCorrectionEnabled()) {
                        mask = "00";
                    }
                    RPCRequestManager.getInstance().setWeatherAdjustmentMask(true, getController().getType().getMaximumAvailablePrograms(), mask, this);
                } else {
                    if (getController().getType().isLXController()) {
                        String strVersion = getController().getControllerInfo().getNetworkInfo().getDisplayableStickVersion();
                        if (strVersion != null) {
                            // Float.parseFloat throws on a version that is not numeric, and
                            // nothing here catches it, so the caller's catch handles it. "2.1"
                            // uses 8 programs with "FF" or "00". "2.2" or higher uses the program
                            // maximum with "FFFFFFFFFF" or "00".
                            float version = Float.parseFloat(strVersion);
                            if (version < 2.2) {
                                mask = "FF";
                                if (getController().isWeatherCorrectionEnabled()) {
                                    mask = "00";
                                    RPCRequestManager.getInstance().setWeatherAdjustmentMask(true, 8, mask, this);
                                } else {
                                    RPCRequestManager.getInstance().setWeatherAdjustmentMask(true, 8, mask, this);
                                }
                            } else {
                                mask = "FFFFFFFFFF";
                                if (getController().isWeatherCorrectionEnabled()) {
                                    mask = "00";
                                    RPCRequestManager.getInstance().setWeatherAdjustmentMask(true, getController().getType().getMaximumAvailablePrograms(), mask,
                                            this);
                                } else {
                                    RPCRequestManager.getInstance().setWeatherAdjustmentMask(true, getController().getType().getMaximumAvailablePrograms(), mask,
                                            this);
                                }
                            }
                        } else {
                            // Without a known stick version the newer form is used: the program
                            // maximum with "FFFFFFFFFF" or "00".
                            mask = "FFFFFFFFFF";
                            if (getController().isWeatherCorrectionEnabled()) {
                                mask = "00";
                                RPCRequestManager.getInstance().setWeatherAdjustmentMask(true, getController().getType().getMaximumAvailablePrograms(), mask, this);
                            } else {
                                RPCRequestManager.getInstance().setWeatherAdjustmentMask(true, getController().getType().getMaximumAvailablePrograms(), mask, this);
                            }
                        }

                    } else {
                        mask = "FF";
                        if (getController().isWeatherCorrectionEnabled()) {
                            mask = "00";
                        }

                        RPCRequestManager.getInstance().setWeatherAdjustmentMask(getController().isWeatherCorrectionEnabled(), getController().getType()
                                .getMaximumAvailablePrograms(), mask, this);
                    }
                }
                if (getController() != null) {
                    ZaltaTro.sendAnalyticsEvent(getController(), AnalyticsScreens.editDelayWateringScreen, "chg " + adapter.getSeasonalAdjust());
                } else {
                    ZaltaTro.sendAnalyticsEvent(AnalyticsScreens.editDelayWateringScreen, "chg " + adapter.getSeasonalAdjust());
                }


                // The adapter's value becomes the controller value and is sent as the
                // controller-wide budget, code 255.
                pendingResponses.add(RPCCall.TUNNEL_SIP);
                getController().setSeasonalAdjust(adapter.getSeasonalAdjust());
                RPCRequestManager.getInstance().setWaterBudget(255, getController().getSeasonalAdjust(), this);
            } else {
                // Program-based types copy program 1's seasonal adjust and the toggle to every
                // program, then send that value controller-wide. This branch needs at least one
                // program, or get(0) throws.
                if (getController().getType().isProgramBased()) {
                    ArrayList<RBProgram> programs = ((RBProgramBasedController) getController()).getPrograms();
                    for (int i = 0; i < programs.size(); ++i) {
                        programs.get(i).setWeatherCorrectionEnabled(weatherEnabled);
                        programs.get(i).setSeasonalAdjust(programs.get(0).getSeasonalAdjust());
                    }

                    RPCRequestManager.getInstance().setWaterBudget(255, programs.get(0).getSeasonalAdjust(), this);


                    pendingResponses.add(RPCCall.SET_WEATHER_ADJUSTMENT);
                    RPCRequestManager.getInstance().setWeatherAdjustmentMask(getController().isWeatherCorrectionEnabled(),
                            getController().getType().getMaximumAvailablePrograms(), getController().isWeatherCorrectionEnabled() ? "00" : "FF",
                            this);
                } else {
                    // Station-based types without per-zone seasonal adjust send the mask with a
                    // program count of 0 and then the adapter value as the controller-wide budget.
                    pendingResponses.add(RPCCall.SET_WEATHER_ADJUSTMENT);
                    RPCRequestManager.getInstance().setWeatherAdjustmentMask(getController().isWeatherCorrectionEnabled(), 0, "00", this);
                    getController().setSeasonalAdjust(adapter.getSeasonalAdjust());
                    RPCRequestManager.getInstance().setWaterBudget(255, getController().getSeasonalAdjust(), this);
                }
            }
        } else
        {
            // Types with seasonal adjust by controller send rain-sensor and snooze changes here.
            // Each change is tracked in pendingResponses so a save waits for it.
            if (getController().getType().isSupportsSAByController()) {
                Log.d(TAG + " Tracer", "onUpdateSeasonalAdjust B ");
                if (getController().isRainSensor() != adapter.isRainSensor()) {

                    getController().setRainSensor(adapter.isRainSensor());
                    ST8SIPProcessing processing = (ST8SIPProcessing) getController().getCustomSIPProcessing();
                    String command = processing.generateGlobalInfoPage();
                    pendingResponses.add(RPCCall.TUNNEL_SIP);
                    RPCRequestManager.getInstance().createCustomCommandRequest(command, this);
                    pendingResponses.add(RPCCall.TUNNEL_SIP);
                    RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.CURRENT_RAIN_SENSOR_STATE, this);
                }
                if (getController().getSnooze() != adapter.getSnooze()) {
                    getController().setSnooze(adapter.getSnooze());
                    pendingResponses.add(RPCCall.TUNNEL_SIP);
                    // The snooze is appended as four hex digits, so 48 hours sends "0030" after
                    // the command code.
                    RPCRequestManager.getInstance().createCustomCommandRequest(SIPCommandKeys.RAIN_DELAY_SET_REQUEST.getCode() + String.format("%04X", getController
                            ().getSnooze()), this);

                    ZaltaTro.sendAnalyticsEvent(getController(), AnalyticsScreens.editDelayWateringScreen, "changed");
                }

                getController().setSeasonalAdjust(adapter.getSeasonalAdjust());
                RPCRequestManager.getInstance().setWaterBudget(255, getController().getSeasonalAdjust(), this);

            } else {
                // Program-based types send nothing when the toggle is unchanged. Their per-program
                // values were pushed elsewhere.
                if (!getController().getType().isProgramBased()) {
                    getController().setSeasonalAdjust(adapter.getSeasonalAdjust());
                    RPCRequestManager.getInstance().setWaterBudget(255, getController().getSeasonalAdjust(), this);
                }
            }
        }

        // Program-based types keep weather notification while any program has weather correction.
        // Station-based types keep it while the controller does.
        boolean turnOffWeather = true;
        if (getController().getType().isProgramBased()) {
            ArrayList<RBProgram> programs = ((RBProgramBasedController) getController()).getPrograms();
            for (RBProgram program : programs) {
                if (program.isWeatherCorrectionEnabled()) {
                    turnOffWeather = false;
                    break;
                }
            }
        } else {
            turnOffWeather = !getController().isWeatherCorrectionEnabled();
        }

        if (turnOffWeather) {
            ArrayList<NotificationSetting> settings = getController().getNotificationSettings();
            for (NotificationSetting setting : settings) {
                if (setting.getSipCommand().equals("NSN_ETO")) {
                    if (setting.isEnabled()) {

                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ZaltaTroApplication.getContext());
                        String fcmRegToken = preferences.getString("notification_token", "");
                        setting.setEnabled(false);

                        RPCRequestManager.getInstance().removeNotification(getController().getControllerInfo().getNetworkInfo().getMacAddress(), new ArrayList<>
                                (Arrays.asList(setting.getSipCommand())), fcmRegToken, false, this);

                        break; //finish checking remaining settings
                    }
                }
            }
        }
    }

    @Override
    public void onUpdateSeasonalAdjustNeeded() {
        onUpdateSeasonalAdjust();
    }

    /**
     * Runs on the timer thread whenever the timer fires, and directly from
     * restartPollController(). The reply is handled in the CURRENT_STATIONS_ACTIVE_REQUEST case.
     */
    @Override
    public void pollController() {
        Log.d(TAG, "ControllerDetailPresenter::pollController ");
        if (isRefreshTimerEnabled) {
            try {
                RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.CURRENT_STATIONS_ACTIVE_REQUEST, this);

            } catch (Exception e) {
                ZaltaTro.sendAnalyticsException(TAG, "getControllerDetails", e);
            }

        }
    }

    /**
     * Records the zip before settings are edited, so requestWeatherAndStatus can tell whether it
     * changed.
     */
    @Override
    public void prepareForSettingsLoad() {
        savedZipCode = getController().getControllerInfo().getZipCode();
    }

    /**
     * Builds now from the controller date and its time in minutes: 605 gives 10:05. If withTime
     * rejects the hour, as with 1500 minutes giving hour 25, it uses hour 3 with the minute part,
     * here 03:00. calculate recomputes the schedule and sets isScheduleComputed. The view is
     * always told the sync is complete.
     */
    @Override
    public void refreshController(RBController controller, boolean calculate) {
        Log.d(TAG, "ControllerDetailPresenterImpl::refreshController");

        setController(controller);

        weatherDatas = controller.weatherData;
        try {
            now = getController().getControllerInfo().getDateAsDateTime().withTime((int) getController().getControllerInfo().getTime() / 60,
                    (int) getController().getControllerInfo().getTime() % 60, 0, 0);
            Log.d(TAG, "(Presenter) Controller time set to: " + now);
        } catch (Exception e) {
            now = getController().getControllerInfo().getDateAsDateTime().withTime(3, (int) getController().getControllerInfo().getTime() % 60, 0, 0);
        }

        if (calculate) {
            controller.calculateSchedule();
            isScheduleComputed = true;
        }
        view.onSyncCompleted();
    }

    @Override
    public void requestWeatherAndStatus() {
        Log.d(TAG, "ControllerDetailPresenterImpl::requestWeatherAndStatus");

        // With an active connection the controller password is set as the request key before any
        // request goes out.
        if (RPCRequestManager.getInstance().getStickClient().activeConnection()) {
            RPCRequestManager.getInstance().setControllerKey(getController().getControllerInfo().getPassword());
        }


        if (getController() != null) {
            String currentZip = getController().getControllerInfo().getZipCode();
            // Weather is fetched only after a zip change. Saved "11111" and current "22222" send a
            // request and save "22222". An empty saved zip sends nothing.
            if (savedZipCode.length() > 0 && !savedZipCode.equals(currentZip)) {
                RBControllerInfo ci = getController().getControllerInfo();
                if (!RPCRequestManager.getInstance().isControllerOnAP() && LoadEditControllerClass.internetConnected) {

                    if (ci.getNetworkInfo().isMacCheckComplete()) {
                        RPCRequestManager.getInstance().requestWeatherAndStatus(ci.getNetworkInfo().getMacAddress(), ci.getCountryCode(), ci.getZipCode(), this);
                    } else {
                        RPCRequestManager.getInstance().requestWeatherAndStatusWithFingerprint(ci.getNetworkInfo().getMacAddress(), ci.getCountryCode(),
                                ci.getZipCode(), getController().getFingerPrint(), this);

                    }
                }
                savedZipCode = currentZip;
            }

            if (getController().getType().isUniversalBased()) {
                isAvailableStationsLoaded = true;
            }
        }
    }

    /**
     * Sets the controller-wide budget, code 255, to 100. Program-based loads do this before the
     * saved per-program values are written back.
     */
    protected void resetControllerSeasonalAdjust() {
        RPCRequestManager.getInstance().setWaterBudget(255, 100, this);
    }

    /**
     * Both branches refresh with a schedule calculation. When no controller is set, it is fetched
     * again by id first.
     */
    @Override
    public void restoreController() {
        Log.d(TAG, "ControllerDetailPresenterImpl::restoreController");
        if (getController() == null) {
            if (getControllerId() > 0) {
                Log.i(TAG, "restoreController::found controllerID!!");
                RBController controller = ControllerManager.getInstance().getController(getControllerId());

                setController(controller);
            }
            refreshController(getController(), true);
        } else {
            refreshController(getController(), true);
            Log.i(TAG, "restoreController::NONE_FOUND!!");
        }
    }


    @Override
    public void runStationForTime(Activity activity, final int stationNumber, final int time) {
        RBNetworkInfo networkInfo = getController().getControllerInfo().getNetworkInfo();
        // The station runs only after the reconnect succeeds. Build failures are reported as
        // schedule failures.
        requestOnReconnect(networkInfo, new Runnable() {

            @Override
            public void run() {
                view.cancelProgressDialog();
                try {
                    RPCRequestManager.getInstance().runStationForTime(stationNumber, time, ControllerDetailPresenterImpl.this);
                } catch (Exception e) {
                    view.onFailedToLoadSchedule();
                    ZaltaTro.sendAnalyticsException(TAG, "runStationForTime", e);
                }
            }
        });
    }

    /**
     * Clears isCancelled so replies are processed again. A controller name is required, otherwise
     * a validation error is raised. Names are synced when internet is up and the company-2 status
     * is enabled. The state is sent after reconnecting. A JSON error while syncing names lands in
     * the catch, and then no state is sent.
     */
    @Override
    public void save() {

        try {
            isCancelled = false;
            String controllerName = getController().getName();
            if (controllerName != null && controllerName.length() > 0) {
                //Update the Cloud name and station names
                RBNetworkInfo networkInfo = getController().getControllerInfo().getNetworkInfo();
                RBConnectedHomeStatus status = ZaltaTro.connectedHomeStatuses.get(2);
                boolean isGoogleEnabled = status != null && status.enabled;
                if (LoadEditControllerClass.internetConnected && isGoogleEnabled) {

                    syncCustomNames();
                }

                requestOnReconnect(networkInfo, new Runnable() {
                    @Override
                    public void run() {
                        view.cancelProgressDialog();
                        sendStateToController();
                    }
                });

                // Only the classic layout records a change timestamp for the controller.
                if (!getController().getType().isUseHomepageLayout()) {
                    ControllerTimestamps.recordControllerChange(getController());
                }
            } else {
                InputValidator.addError(ZaltaTroApplication.getContext().getString(R.string.controllerName));
                view.onValidationError();
            }
        } catch (Exception e) {
            view.onFailedToLoadSchedule();
            ZaltaTro.sendAnalyticsException(TAG, "save", e);
        }
    }

    /**
     * Polling is stopped while the template list is open, and cancelTemplateLoad restarts it. With
     * no template presenter nothing happens.
     */
    @Override
    public void scheduleTemplateList() {
        if (loadTemplatePresenter != null) {
            cancelRunningTimer();
            loadTemplatePresenter.scheduleTemplateList();
            activityHomepageControllerEditBinding.linearLayout8.setVisibility(View.VISIBLE);
            activityHomepageControllerEditBinding.linearLayout4.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Like the setters below it, this forwards to the adapter and does not touch the controller
     * model.
     */
    @Override
    public void setActiveProgram(int activeProgram) {
        adapter.setActiveProgram(activeProgram);
    }

    @Override
    public void setActiveStations(int[] activeStations) {
        adapter.setActiveStations(activeStations);
    }

    @Override
    public void setFlowLearned(boolean flowLearned) {
        adapter.setFlowLearned(flowLearned);
    }

    @Override
    public void setIrrigationStateAuto(boolean autoIrrigation) {
        adapter.setIrrigationStateAuto(autoIrrigation);
    }

    @Override
    public void setIsSwitchOn() {
        adapter.setAutoSwitch(getIrrigationStateAuto());
    }


    @Override
    public void setLearningFlow(boolean learningFlow) {
        adapter.setLearningFlow(learningFlow);
    }

    /**
     * Same registration as the start of getControllerState. It sends nothing on the access point
     * or when no notification is enabled. The token is read from shared preferences and is empty
     * when none is stored.
     */
    protected void setNotifications() {
        ArrayList<String> enabledNotifications = new ArrayList<>();

        for (NotificationSetting setting : getController().getNotificationSettings()) {
            if (setting.isEnabled()) {
                enabledNotifications.add(setting.getSipCommand());
            }
        }

        if (!RPCRequestManager.getInstance().isControllerOnAP()) {
            if (!enabledNotifications.isEmpty()) {
                String macAddress = getController().getControllerInfo().getNetworkInfo().getMacAddress();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ZaltaTroApplication.getContext());
                String fcmRegToken = prefs.getString("notification_token", "");
                RPCRequestManager.getInstance().setNotifications(macAddress, enabledNotifications, fcmRegToken, this);
            }
        }
    }

    @Override
    public void setRemainingTime(int remainingTime) {
        adapter.setRemainingTime(remainingTime);
    }

    @Override
    public void setSeasonalAdjust(int seasonalAdjust) {
        adapter.setSeasonalAdjust(seasonalAdjust);
    }

    @Override
    public void setSensorOn(boolean sensorOn) {
        adapter.setSensorOn(sensorOn);
    }

    @Override
    public void setSensorTripped(boolean sensorTripped) {
        adapter.setSensorTripped(sensorTripped);
    }

    @Override
    public void setSnooze(int hours) {
        adapter.setSnooze(hours);
    }

    @Override
    public void setWeatherError(String message) {
        adapter.setWeatherError(message);
    }

    /**
     * Null-safe because the classic layout never binds programAddLayout.
     */
    public void showProgramAddLayout(boolean show) {
        if (programAddLayout != null) {
            if (show) {
                programAddLayout.setVisibility(View.VISIBLE);
            } else {
                programAddLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 2-wire controllers change the hint text before it is shown. textViewTapAddZone is bound only
     * in the homepage layout, which is the only caller here.
     */
    public void showTapAddLayout(boolean show) {
        if (show) {
            if (mController.getType().isESP2WIRE()) {
                textViewTapAddZone.setText(((Activity) view).getString(R.string.tap2WireSettings));
            }
            tapAddLayout.setVisibility(View.VISIBLE);
        } else {
            tapAddLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Matches the four English names case-insensitively: "TEMPLATE 2" returns the localized
     * template string with 2. Any other name returns "". The field initializers call this, so the
     * application context must exist when the presenter is constructed.
     */
    String translatedTemplateName(String stringName) {

        if (stringName.toLowerCase(Locale.ROOT).equals("Template 1".toLowerCase(Locale.ROOT))) {
            return ZaltaTroApplication.getContext().getString(R.string.template_number, 1);
        } else if (stringName.toLowerCase(Locale.ROOT).equals("Template 2".toLowerCase(Locale.ROOT))) {
            return ZaltaTroApplication.getContext().getString(R.string.template_number, 2);
        } else if (stringName.toLowerCase(Locale.ROOT).equals("Template 3".toLowerCase(Locale.ROOT))) {
            return ZaltaTroApplication.getContext().getString(R.string.template_number, 3);
        } else if (stringName.toLowerCase(Locale.ROOT).equals("Template 4".toLowerCase(Locale.ROOT))) {
            return ZaltaTroApplication.getContext().getString(R.string.template_number, 4);
        }

        return "";
    }

    @Override
    public void updatedFromRPCCall(LoadTemplatePresenter.UpdateType type, int responseCode) {

        // Only DONE with response code 0 is handled. The UI work is posted with runOnUiThread
        // because it changes views and shows a dialog. Other types and codes leave the progress
        // dialog as it is.
        if (type == LoadTemplatePresenter.UpdateType.DONE) {
            if (responseCode == 0) {

                try {
                    ((Activity) view).runOnUiThread(() -> {
                        cancelTemplateLoad();
                        loadTemplateComplete();
                    });

                } catch (Exception e) {
                    ((ControllerDetailActivityNewer) view).cancelProgressDialog();
                    ZaltaTro.sendAnalyticsException(TAG, "updatedFromRPCCall", e);
                }
            }
        }
    }

    /**
     * Phase of the current work. loadControllerSchedule() sets LOADING_CONTROLLER_SCHEDULE,
     * sendStateToController sets SAVING, and restoreProgramsSeasonalAdjust sets
     * RESTORING_PROGRAM_SEASONAL_ADJUST. The reply handlers set NONE when the save or restore
     * ends.
     */
    public enum LoadState {
        NONE,
        SAVING,
        SYNCHING_CONTROLLER,
        LOADING_CONTROLLER_SCHEDULE,
        RESTORING_PROGRAM_SEASONAL_ADJUST
    }
}
