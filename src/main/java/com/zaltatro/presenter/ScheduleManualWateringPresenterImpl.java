/*
 * Presenter for a manual-watering screen that keeps a local list of station runs, sends SIP
 * commands through the RPC request manager to stack, stop, advance or run a program, and rebuilds
 * the list from the controller's paged current-queue replies. A refresh first asks which stations
 * are active; a non-empty answer starts a walk over queue pages, where each reply either asks for
 * the next page or ends the walk and pushes the list to the view. The list, the
 * stationsQueued/queueIdx counters that refresh resets, and requestCount, which counts unanswered
 * stack acknowledgements, are shared between the request methods and the reply callback. A static
 * per-station runtime table is written when stations are queued locally and read back for pending
 * entries whose reported remaining time is zero.
 */
package com.zaltatro.presenter;

import com.zaltatro.R;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.rainbirdlib.Solem.ble.Log;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.controllerType.ESPMESIPProcessing;
import com.zaltatro.rainbirdlib.model.ControllerQueueCommand.MeQueueCommandResponse;
import com.zaltatro.rainbirdlib.model.ControllerQueueCommand.QueueCommandResponse;
import com.zaltatro.rainbirdlib.model.ControllerQueueCommand.ST8QueueCommandResponse;
import com.zaltatro.rainbirdlib.model.RBProgram;
import com.zaltatro.rainbirdlib.model.RBProgramBasedController;
import com.zaltatro.rainbirdlib.model.RBStation;
import com.zaltatro.rainbirdlib.model.RBStationProgram;
import com.zaltatro.rainbirdlib.rpc.RPCCall;
import com.zaltatro.rainbirdlib.rpc.RPCRequestManager;
import com.zaltatro.rainbirdlib.rpc.RPCResponse;
import com.zaltatro.rainbirdlib.rpc.RPCResponseManager;
import com.zaltatro.rainbirdlib.rpc.SIPRPCResponse;
import com.zaltatro.rainbirdlib.rpc.UpdateFromRPC;
import com.zaltatro.rainbirdlib.sipCommands.SIPCommand;
import com.zaltatro.rainbirdlib.sipCommands.SIPCommandKeys;
import com.zaltatro.ui.uiHelpers.ControllerTimestamps;

import callbacks.ScheduleManualWateringView;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Implements UpdateFromRPC, so every command sent with this as the listener reports back through
 * didUpdateDataFromRPC or communicationFailure; the view field is inherited from
 * BasePresenterImpl.
 */
public class ScheduleManualWateringPresenterImpl extends BasePresenterImpl<ScheduleManualWateringView> implements ScheduleManualWateringPresenter, UpdateFromRPC
{
    /**
     * Used as the log and analytics tag; getTag returns it for the reconnect Runnable in refresh.
     */
    private static final String TAG = "ScheduleManualWateringPresenterImpl";

    // ME controllers do not report their pending watering time until they begin actively irrigating
    private static int[] mePendingRuntimes; //recorded in seconds

    /**
     * Counts stack-station requests sent by startWatering that are still unacknowledged; e.g.
     * three entries set it to 3, and the third acknowledgement brings it to 0 and fires
     * onStackComplete.
     */
    private int requestCount = 0;
    /**
     * For LCR controllers this is the count reported on page 0 and caps how many entries are read
     * from the following page; for program-based controllers it is the size of the page's entry
     * list.
     */
    private int stationsQueued = 0;
    /**
     * Entries consumed since the last refresh; both page loops stop once it reaches
     * stationsQueued, so a repeated page after the count is met adds nothing.
     */
    private int queueIdx = 0;

    /**
     * The same list instance is passed to view.updateQueue and returned by
     * getControllerQueuedEntries, so holders of it see every later clear and add.
     */
    private final ArrayList<ManualQueueEntry> controllerQueuedEntries = new ArrayList<ManualQueueEntry>();

    /**
     * Sizes the shared runtime table to numStations + 1 so a station number equal to numStations
     * is still in range; since the table is static, each new presenter replaces the table used by
     * every instance and by setPendingRuntime.
     */
    public ScheduleManualWateringPresenterImpl(ScheduleManualWateringView view, int numStations)
    {
        this.view = view;

        mePendingRuntimes = new int[numStations + 1];
    }

    /**
     * Writes into the static table, so it needs a presenter to have been constructed first (the
     * table is null before that) and a station number within the table's length, otherwise an
     * exception is thrown.
     */
    public static void setPendingRuntime(int station, int runtime)
    {
        mePendingRuntimes[station] = runtime;
    }

    static String getTag()
    {
        return TAG;
    }

    /**
     * Does nothing when the local list is empty; otherwise either asks the controller to advance,
     * leaving the list as it is, or drops the first local entry and restacks the rest.
     */
    @Override
    public void advanceWatering()
    {
        if (!controllerQueuedEntries.isEmpty())
        {
            // Fallback starts true only for controller types without advance support and is also
            // set when sending the advance command throws.
            boolean fallback = !getController().getType().supportsAdvanceStation();

            if (getController().getType().supportsAdvanceStation())
            {
                try
                {
                    RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.ADVANCE_STATION, this);
                }
                catch (Exception e)
                {
                    fallback = true;
                }
            }

            if (fallback)
            {
                // The list was checked to be non-empty above, so index 0 exists.
                controllerQueuedEntries.remove(0);
                view.updateQueue(controllerQueuedEntries);
                // startWatering stops irrigation, stacks every remaining entry and then empties
                // the local list.
                startWatering();
            }
        }
    }

    @Override
    public void clearQueue()
    {
        // Only the local list is cleared; no command is sent and the view is not told.
        controllerQueuedEntries.clear();
    }

    @Override
    public void closeRelay()
    {
        // The relay is identified by the controller's MAC address from its network info.
        RPCRequestManager.getInstance().closeRelay(getController().getControllerInfo().getNetworkInfo().getMacAddress(), this);
    }

    @Override
    public void communicationFailure(RPCCall call, JSONObject json, String errorMessage)
    {
        // An empty message shows nothing; errorMessage must not be null because isEmpty is called
        // on it.
        if (!errorMessage.isEmpty())
        {
            view.showError(errorMessage);
        }
    }

    /**
     * Only TUNNEL_SIP replies are handled; any exception inside, including a ClassCastException
     * from a parser result or a NullPointerException from switching on an unknown key, is reported
     * to analytics and swallowed, leaving the view without an update for that reply.
     */
    @Override
    public void didUpdateDataFromRPC(RPCCall call, RPCResponse response)
    {
        try
        {
            if (call == RPCCall.TUNNEL_SIP)
            {
                    // A SIPRPCResponse carries the command that was sent, so the key comes from
                    // that command's code rather than from the reply data.
                    if (response instanceof SIPRPCResponse)
                    {
                        SIPCommand command = ((SIPRPCResponse) response).getSentCommand();
                        SIPCommandKeys key = SIPCommandKeys.codeToCommand.get(command.getCommand());

                        switch (key)
                        {
                            case CURRENT_STATIONS_ACTIVE_REQUEST:
                            {
                                JSONObject jsonObject = new JSONObject(response.getResult());
                                Object info = RPCResponseManager.getInstance().handleStationsActiveResponse(jsonObject.getString("data"));

                                // A null result means no stations are active, so the list is
                                // emptied and shown; otherwise the queue walk starts with a
                                // current-queue request that passes no page number.
                                if (info == null)
                                {
                                    controllerQueuedEntries.clear();
                                    view.updateQueue(controllerQueuedEntries);
                                }
                                else
                                {
                                    RPCRequestManager.getInstance().currentQueueRequest(this);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    else
                    {
                        // The first two characters of the reply's data string are the response
                        // code.
                        JSONObject json = new JSONObject(response.getResult());
                        String responseCode = json.getString("data").substring(0, 2);
                        SIPCommandKeys key = SIPCommandKeys.codeToCommand.get(responseCode);

                        // An acknowledgement carries the acknowledged command's code in the next
                        // two characters, so the key is replaced by it; this is how the stack and
                        // stop requests reach their cases below.
                        if (key == SIPCommandKeys.ACKNOWLEDGE_RESPONSE)
                        {
                            responseCode = json.getString("data").substring(2, 4);
                            key = SIPCommandKeys.codeToCommand.get(responseCode);
                        }

                        switch (key)
                        {
                            case STACK_MANUALLY_RUN_STATION_REQUEST:
                                requestCount--;

                                // Using <= keeps onStackComplete firing even if more
                                // acknowledgements arrive than were counted.
                                if (requestCount <= 0)
                                {
                                    view.onStackComplete();
                                    Log.d(TAG, "******************* CURRENT QUEUE REQUEST FROM STACKED ***********************");
                                }
                                break;

                            case STOP_IRRIGATION_REQUEST:
                                view.onStopIrrigation();
                                break;

                            case CURRENT_QUEUE_RESPONSE:
                            {
                                Log.i(TAG, String.format("********* CURRENT_QUEUE_RESPONSE: %s ********************", json.getString("data")));

                                // ME3, ISK and 2-wire controllers are parsed into a list of
                                // entries per page; every other type goes to the single-object
                                // parser further down.
                                if (getController().getType() == ControllerType.ESP_ME3 ||
                                        getController().getType().isISKController() ||
                                        getController().getType() == ControllerType.ESP_2WIRE)
                                {
                                    ArrayList<QueueCommandResponse> queueResponse;

                                    // 2-wire uses the universal parser and ME3/ISK the ME2 one;
                                    // both cast the custom SIP processing to ESPMESIPProcessing,
                                    // so these types must supply that class.
                                    if (getController().getType().isESP2WIRE())
                                    {
                                        queueResponse = ((ESPMESIPProcessing)getController().getCustomSIPProcessing()).interpretCurrentQueueResponseUniversal(json);
                                    }
                                    else
                                    {
                                        queueResponse = ((ESPMESIPProcessing)getController().getCustomSIPProcessing()).interpretCurrentQueueResponseME2(json);
                                    }

                                    if (queueResponse != null && !queueResponse.isEmpty())
                                    {
                                        // Page 0 is a summary: a non-zero irrigation type or
                                        // running count leads to a request for page 1, otherwise
                                        // nothing is queued and the list is shown empty.
                                        if (queueResponse.get(0).getPage() == 0)
                                        {
                                            if (queueResponse.get(0).getIrrigationType() > 0 || queueResponse.get(0).getStationsRunning() > 0) //non-zero reload queue
                                            {
                                                RPCRequestManager.getInstance().currentQueueRequest(1, this);
                                            }
                                            else
                                            {
                                                controllerQueuedEntries.clear();
                                                // Replacing the table drops every recorded runtime,
                                                // and its size now follows the type's
                                                // maximumStations rather than the constructor's
                                                // numStations.
                                                mePendingRuntimes = new int[getController().getType().maximumStations() + 1];

                                                view.updateQueue(controllerQueuedEntries);
                                            }
                                        }
                                        else if (queueResponse.get(0).getPage() == 1)
                                        {
                                            // Page 1 holds the running stations, so the list is
                                            // rebuilt from scratch here; each entry is marked
                                            // active with runTime taken from its remaining time,
                                            // then page 2 is requested.
                                            controllerQueuedEntries.clear();

                                            for (int i = 0; i < queueResponse.size(); i++)
                                            {
                                                // Each parsed entry must be a
                                                // MeQueueCommandResponse, or the cast throws and the
                                                // outer catch ends handling of this reply.
                                                MeQueueCommandResponse meResponse = (MeQueueCommandResponse)queueResponse.get(i);
                                                meResponse.runTime = meResponse.getRemainingTime();
                                                meResponse.isActiveIrrigation = true;

                                                controllerQueuedEntries.add(new ManualQueueEntry(meResponse));
                                            }

                                            view.updateQueue(controllerQueuedEntries);

                                            RPCRequestManager.getInstance().currentQueueRequest(2, this);
                                        }
                                        else if (queueResponse.get(0).getPage() > 1)
                                        {
                                            //ME2 pending watering does not report remaining time until it starts so we have to take the last known value
                                            for (int i = 0; i < queueResponse.size(); i++)
                                            {
                                                MeQueueCommandResponse meResponse = (MeQueueCommandResponse)queueResponse.get(i);
                                                meResponse.isActiveIrrigation = false;
                                                meResponse.runTime = meResponse.getRemainingTime();

                                                // A zero remaining time falls back to the last
                                                // recorded runtime; e.g. station 4 queued for 10
                                                // minutes stored 600, so a pending page-2 entry for
                                                // station 4 reporting 0 gets runTime 600, and a
                                                // station number outside the table yields 0.
                                                if (meResponse.runTime == 0)
                                                {
                                                    try
                                                    {
                                                        meResponse.runTime = mePendingRuntimes[meResponse.stationNum];
                                                    }
                                                    catch (Exception e)
                                                    {
                                                        meResponse.runTime = 0;
                                                    }
                                                }

                                                controllerQueuedEntries.add(new ManualQueueEntry(meResponse));
                                            }

                                            // Pages from 2 onward append to the list, and the next
                                            // page is requested before the view is updated; the
                                            // walk ends at the first reply whose list is null or
                                            // empty, which produces no further update.
                                            RPCRequestManager.getInstance().currentQueueRequest(queueResponse.get(0).getPage() + 1, this);

                                            view.updateQueue(controllerQueuedEntries);
                                        }
                                    }
                                }
                                else
                                {
                                    // Other controller types return one response object per page,
                                    // which is then cast according to the controller family.
                                    QueueCommandResponse queueResponse = getController().getCustomSIPProcessing().interpretCurrentQueueResponse(json);

                                    if (queueResponse != null)
                                    {
                                        // For LCR controllers, page 0 carries the queued-station
                                        // count and, when irrigating, the running station itself.
                                        if (getController().getType().isInLCRSeries())
                                        {
                                            ST8QueueCommandResponse st8Queue = (ST8QueueCommandResponse)queueResponse;

                                            if (st8Queue.getPage() == 0)
                                            {
                                                // Stored for the next page; queueIdx is not reset
                                                // here, only in refresh.
                                                stationsQueued = ((ST8QueueCommandResponse) queueResponse).stationsQueued;

                                                controllerQueuedEntries.clear();

                                                if (st8Queue.isActiveIrrigation)
                                                {
                                                    controllerQueuedEntries.add(new ManualQueueEntry(((ST8QueueCommandResponse)queueResponse)));
                                                }

                                                // Only page 1 is requested from here; the branch
                                                // below shows whatever that page holds and requests
                                                // no further page.
                                                if (st8Queue.stationsQueued == 0)
                                                {
                                                    view.updateQueue(controllerQueuedEntries);
                                                }
                                                else
                                                {
                                                    RPCRequestManager.getInstance().currentQueueRequest(1, this);
                                                }
                                            }
                                            else
                                            {
                                                final ArrayList<ST8QueueCommandResponse> stationEntries = st8Queue.stationEntries;

                                                if (stationEntries != null)
                                                {
                                                    final int size = stationEntries.size();
                                                    // Bounded by both the page size and the remaining
                                                    // count; e.g. stationsQueued 3 and a page of 8
                                                    // entries process i = 0..2, after which queueIdx is
                                                    // 3 and the loop stops.
                                                    for (int i = 0; i < size && queueIdx < stationsQueued; i++)
                                                    {
                                                        ST8QueueCommandResponse stationResponse = st8Queue.stationEntries.get(i);

                                                        // Only entries of irrigation type 2 are listed, but
                                                        // every entry read still advances queueIdx toward
                                                        // the reported count.
                                                        if (stationResponse.getIrrigationType() == 2)
                                                        {
                                                            final ManualQueueEntry newEntry = new ManualQueueEntry(stationResponse);
                                                            controllerQueuedEntries.add(newEntry);
                                                        }

                                                        queueIdx++;
                                                    }
                                                }

                                                view.updateQueue(controllerQueuedEntries);
                                            }
                                        }
                                        else if (getController().getType().isProgramBased())
                                        {
                                            // For program-based controllers, a page-0 remaining
                                            // time of zero means nothing is running, so the empty
                                            // list is shown; any other value leads to a request
                                            // for page 1.
                                            MeQueueCommandResponse meQueue = (MeQueueCommandResponse) queueResponse;

                                            if (meQueue.getPage() == 0)
                                            {
                                                controllerQueuedEntries.clear();

                                                if (meQueue.getRemainingTime() == 0)
                                                {
                                                    view.updateQueue(controllerQueuedEntries);
                                                }
                                                else
                                                {
                                                    Log.d(TAG, "******************* CURRENT QUEUE REQUEST FROM PAGE 0 ***********************");
                                                    RPCRequestManager.getInstance().currentQueueRequest(1, this);
                                                }
                                            }
                                            else
                                            {
                                                final ArrayList<MeQueueCommandResponse> stationEntries = meQueue.stationEntries;

                                                if (stationEntries != null)
                                                {
                                                    // Overwritten with this page's size, so with
                                                    // queueIdx starting at 0 every entry on the page is
                                                    // listed.
                                                    stationsQueued = stationEntries.size();

                                                    for (int i = 0; i < stationsQueued && queueIdx < stationsQueued; i++)
                                                    {
                                                        MeQueueCommandResponse stationResponse = meQueue.stationEntries.get(i);
                                                        final ManualQueueEntry newEntry = new ManualQueueEntry(stationResponse);

                                                        //first entry should always be marked as the currently active irrigation event
                                                        newEntry.isActiveIrrigation = (i == 0);

                                                        controllerQueuedEntries.add(newEntry);

                                                        queueIdx++;
                                                    }
                                                }

                                                // Runs even when the page has no entry list, which
                                                // shows the list as cleared on page 0.
                                                view.updateQueue(controllerQueuedEntries);
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
            }
        }
        catch (Exception e)
        {
            // Failures are only reported; no error reaches the view from this path.
            ZaltaTro.sendAnalyticsException(TAG, "didUpdateDataFromRPC", e);
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    @Override
    public ArrayList<ManualQueueEntry> getControllerQueuedEntries()
    {
        return controllerQueuedEntries;
    }

    @Override
    public boolean getIrrigationActive()
    {
        // Reflects only the local list, which matches the controller only after a refresh has
        // rebuilt it.
        return controllerQueuedEntries != null && !controllerQueuedEntries.isEmpty();
    }

    /**
     * Casts the controller to RBProgramBasedController, so it applies to program-based controllers
     * only; it replaces the local list with the program's stations.
     */
    @Override
    public void queueProgram(int programNumber)
    {
        final RBProgram program = ((RBProgramBasedController)getController()).getProgramWithNumber(programNumber);
        final ArrayList<RBStationProgram> station = program.getStationsWithRunTimes();

        clearQueue();

        for (RBStationProgram stationProgram : station)
        {
            final RBStation station1 = getController().getStationWithId(stationProgram.getStationId());

            // Station ids the controller cannot resolve are skipped rather than queued.
            if (station1 != null)
            {
                //clients expect the watering times in minutes
                this.queueStation(station1.getStationNumber(), program.getAdjustedRunTime(stationProgram.getRunTime()));
            }
        }
    }

    @Override
    public void queueStation(int stationNumber, int runtime)
    {
        // Minutes become seconds for both the entry and the runtime table, e.g. 15 becomes 900; a
        // station number past the table's end throws after the entry has already been added.
        controllerQueuedEntries.add(new ManualQueueEntry(stationNumber, runtime * 60));
        mePendingRuntimes[stationNumber] = runtime * 60;
    }

    /**
     * Resets the page counters before a new queue walk and shows a loading message; the
     * active-stations request is sent now if the stick client has a connection, otherwise deferred
     * until reconnect.
     */
    @Override
    public void refresh()
    {
        stationsQueued = 0;
        queueIdx = 0;

        try
        {
            Log.d(TAG, "******************* CURRENT QUEUE REQUEST FROM REFRESH ***********************");

            view.showLoading(ZaltaTroApplication.getContext().getString(R.string.majencours));

            if (RPCRequestManager.getInstance().getStickClient().activeConnection())
            {
                RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.CURRENT_STATIONS_ACTIVE_REQUEST, this);
            }
            else
            {
                // The deferred request reuses the controller's network info to know which
                // connection to wait for.
                requestOnReconnect(getController().getControllerInfo().getNetworkInfo(), new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // The outer instance is named explicitly because this inside the
                            // Runnable refers to the Runnable.
                            RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.CURRENT_STATIONS_ACTIVE_REQUEST, ScheduleManualWateringPresenterImpl.this);
                        }
                        catch (Exception e)
                        {
                            view.showError(ZaltaTroApplication.getContext().getString(R.string.unknownError));
                            ZaltaTro.sendAnalyticsException(getTag(), "onSetName", e);
                        }
                    }
                });
            }
        }
        catch (Exception e)
        {
            view.showError(ZaltaTroApplication.getContext().getString(R.string.unknownError));
            ZaltaTro.sendAnalyticsException(TAG, "onSetName", e);
        }
    }

    /**
     * Stops irrigation first, then clears the local list and records a controller change whether
     * or not the program request was sent.
     */
    @Override
    public void startProgramWatering(int programNumber)
    {
        stopWatering();

        try
        {
            // The program number is sent zero-based, so program 1 goes out as 0.
            RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.MANUALLY_RUN_PROGRAM_REQUEST, programNumber - 1, this);
        }
        catch (Exception e)
        {
            try
            {
                Log.i("startProgramWatering", "*** ERROR: PROGRAM RUN FAILED");
                ZaltaTro.sendAnalyticsException(TAG, "startProgramWatering", e);
                view.showStartFailure();
            }
            catch (Exception err)
            {
                view.showStartFailure();
            }
        }

        // The controller is expected to report the program's stations on the next refresh, so the
        // local list is emptied.
        controllerQueuedEntries.clear();

        ControllerTimestamps.recordControllerChange(getController());
    }

    @Override
    public void startWatering()
    {
        try
        {
            // Stopping first makes the stacked stations replace whatever is running; the stop
            // acknowledgement returns through didUpdateDataFromRPC and notifies the view.
            stopWatering();
            // Reset so only this batch counts toward onStackComplete.
            requestCount = 0;

            for (ManualQueueEntry entry : controllerQueuedEntries)
            {
                // Seconds are divided into whole minutes, truncating (150 s becomes 2), and the
                // byte cast keeps only the low eight bits of that count.
                RPCRequestManager.getInstance().stackStationForTime(entry.station, (byte) (entry.remainingTime / 60), this);
                requestCount++;
            }

            // Cleared only after every request was sent; if sending throws midway, the list stays
            // and requestCount holds the number already sent.
            controllerQueuedEntries.clear();

            // Records the time of this controller change.
            ControllerTimestamps.recordControllerChange(getController());
        }
        catch (Exception e)
        {
            ZaltaTro.sendAnalyticsException(TAG, "start", e);
        }
    }

    /**
     * A failed stop is only reported to analytics, so startWatering and startProgramWatering carry
     * on with their own requests.
     */
    @Override
    public void stopWatering()
    {
        try
        {
            RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.STOP_IRRIGATION_REQUEST, this);
        }
        catch (Exception e)
        {
            ZaltaTro.sendAnalyticsException(TAG, "start", e);
        }
    }

}
