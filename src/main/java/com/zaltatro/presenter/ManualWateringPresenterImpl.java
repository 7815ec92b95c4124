/*
 * Drives a manual-watering screen. It loads one controller, reads that controller's current
 * watering queue, stacks chosen stations to run for a set number of minutes, and stops irrigation.
 * Outgoing requests go through RPCRequestManager inside runnables passed to requestOnReconnect.
 * Replies come back into didUpdateDataFromRPC and failures into communicationFailure, and both
 * push results to the view. Reading the queue is a chain of requests: an active-stations check
 * comes first, then queue pages, and each page's reply asks for the next page until the whole
 * queue is known. The other methods dereference getController(), so loadController has to have set
 * it first.
 */
package com.zaltatro.presenter;

import com.zaltatro.R;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.controllerType.ESPMESIPProcessing;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.ControllerQueueCommand.MeQueueCommandResponse;
import com.zaltatro.rainbirdlib.model.ControllerQueueCommand.QueueCommandResponse;
import com.zaltatro.rainbirdlib.model.ControllerQueueCommand.ST8QueueCommandResponse;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBProgramBasedController;
import com.zaltatro.rainbirdlib.model.RBStation;
import com.zaltatro.rainbirdlib.model.RBStationProgram;
import com.zaltatro.rainbirdlib.rpc.RPCCall;
import com.zaltatro.rainbirdlib.rpc.RPCRequestManager;
import com.zaltatro.rainbirdlib.rpc.RPCResponse;
import com.zaltatro.rainbirdlib.rpc.SIPRPCResponse;
import com.zaltatro.rainbirdlib.rpc.UpdateFromRPC;
import com.zaltatro.rainbirdlib.sipCommands.RPCTunnelSIP;
import com.zaltatro.rainbirdlib.sipCommands.SIPCommand;
import com.zaltatro.rainbirdlib.sipCommands.SIPCommandKeys;
import com.zaltatro.rainbirdlib.sipCommands.TunnelSIPResponse;
import com.zaltatro.rainbirdlib.utilities.BitParsingUtility;

import callbacks.ManualWateringView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class ManualWateringPresenterImpl extends BasePresenterImpl<ManualWateringView> implements ManualWateringPresenter, UpdateFromRPC
{
    private static final String TAG = ManualWateringPresenterImpl.class.getSimpleName();

    /**
     * Shared across instances and replaced when a controller is loaded and whenever the controller
     * reports an empty queue, so entries written through setPendingRuntime by one presenter vanish
     * when another loads its controller.
     */
    private static int[] mePendingRuntimes = new int[22];
    /**
     * Counts stack requests sent by start that have not yet been acknowledged. Acknowledgements
     * count it down, and the view is told the queue is complete once it reaches zero or below.
     */
    private int requestCount = 0;
    /**
     * Holds the queue built from controller replies. The same list object is handed to
     * view.showQueue every time, so later clears and adds change what the view was given.
     */
    private final ArrayList<ManualQueueEntry> controllerQueuedEntries = new ArrayList<ManualQueueEntry>();
    /**
     * Number of queued stations the controller reported. It is used together with queueIdx to cap
     * how many page entries are read.
     */
    private int stationsQueued = 0;
    /**
     * Number of page entries already consumed in the current queue read; loadWatering resets it.
     */
    private int queueIdx = 0;
    private final int DEFAULT_RUNTIME_MINUTES = 5;
    /**
     * Upper bound on one entry's run time: 6000 seconds, which is 100 minutes.
     */
    private final int MAX_RUNTIME_SECONDS = 100 * 60;
    /**
     * Set when the first queue page shows that irrigation is under way.
     */
    private boolean irrigationActive = false;

    public ManualWateringPresenterImpl(ManualWateringView view)
    {
        this.view = view;
    }

    /**
     * Records a pending run time by 1-based station number, so station 1 goes to index 0.
     * stationId must be between 1 and the array's current length, or the write throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void setPendingRuntime(int stationId, int runTime)
    {
        mePendingRuntimes[stationId - 1] = runTime;
    }

    @Override
    public ManualQueueEntry addQueueEntry(int position)
    {

        // The argument is used as a station number, not as a list index. The station's own run
        // time is the starting value.
        RBStation station = getController().getStationWithNumber(position);

        int runTime = station.getRunTime();

        // On program-based controllers a program's run time overrides the station's own. Programs
        // are checked in list order, and the first one that has this station with a run time above
        // zero wins. Programs that lack the station or give it zero are skipped.
        if (getController().getType().isProgramBased())
        {
            RBProgramBasedController controller = (RBProgramBasedController)getController();

            for (int i = 0; i < controller.getPrograms().size(); i++)
            {
                RBStationProgram stationProgram = controller.getPrograms().get(i).getStationProgramForStationId(station.getId());

                if (stationProgram != null)
                {
                    if (stationProgram.getRunTime() > 0)
                    {
                        runTime = stationProgram.getRunTime();
                        break;
                    }
                }
            }
        }

        ManualQueueEntry entry = new ManualQueueEntry(position, runTime);

        // remainingTime is treated as minutes here and converted to seconds. A run time of 0 falls
        // back to 5 minutes, giving 300 seconds, while 12 minutes gives 720.
        int runTimeSeconds = entry.remainingTime == 0 ? DEFAULT_RUNTIME_MINUTES*60 : entry.remainingTime*60;

        // Clamps the value to MAX_RUNTIME_SECONDS: 120 minutes would be 7200 seconds and is stored
        // as 6000.
        entry.remainingTime = runTimeSeconds > MAX_RUNTIME_SECONDS ? MAX_RUNTIME_SECONDS : runTimeSeconds;

        return entry;
    }

    @Override
    public void communicationFailure(RPCCall call, JSONObject request, String failureReason)
    {
        // Forgets any pending stack requests so the next start counts from zero. The failure
        // reason is shown as given.
        requestCount = 0;
        view.showError(failureReason);
    }

    @Override
    public void didUpdateDataFromRPC(RPCCall call, RPCResponse response)
    {
        try
        {
            // Only replies to tunnelled SIP calls are handled; replies to any other RPCCall are
            // ignored.
            if (call == RPCCall.TUNNEL_SIP)
            {
                // Typed SIP replies carry the command that was sent, which is how the
                // active-stations reply is recognised. Other replies are parsed from their raw
                // JSON below.
                if (response instanceof SIPRPCResponse)
                {
                    SIPRPCResponse rpcResponse = (SIPRPCResponse)response;
                    SIPCommand sipCommand = rpcResponse.getSentCommand();

                    SIPCommandKeys command = SIPCommandKeys.codeToCommand.get(sipCommand.getCommand());

                    switch (command)
                    {
                        case CURRENT_STATIONS_ACTIVE_REQUEST:
                            TunnelSIPResponse returnedCommand = RPCTunnelSIP.decodeTunnelSIPResponse(rpcResponse.getResult(), rpcResponse.getSentCommand());

                            // The active stations arrive as a bit mask string. BitParsingUtility
                            // turns it into a list of integers, which is empty when nothing is
                            // running.
                            String mask = (String)returnedCommand.getReturnedValues().get("activeStations");

                            List<Integer> activeStations = BitParsingUtility.parseBitMask(mask);

                            // With nothing running, the queue is cleared, the pending run times
                            // are resized to the controller type's station count, and the empty
                            // queue is shown without asking for any queue pages.
                            if (activeStations.isEmpty())
                            {
                                controllerQueuedEntries.clear();
                                mePendingRuntimes = new int[getController().getType().maximumStations()];
                                view.showQueue(controllerQueuedEntries);
                            }
                            else
                            {
                                // Something is running, so reading of the queue pages starts.
                                // Their replies are handled in the CURRENT_QUEUE_RESPONSE case
                                // below.
                                RPCRequestManager.getInstance().currentQueueRequest(this);
                            }
                            break;
                    }
                }
                else
                {
                    JSONObject jsonResponse = new JSONObject(response.getResult());
                    // The first two characters of the data string are the reply's command code,
                    // which is looked up in codeToCommand.
                    String command = jsonResponse.getString("data").substring(0, 2);

                    SIPCommandKeys key = SIPCommandKeys.codeToCommand.get(command);

                    // An acknowledgement names the command it acknowledges in characters 2 and 3,
                    // so the key is replaced by that command and the switch acts on it. A data
                    // string shorter than four characters throws here and ends in the catch below.
                    if (key == SIPCommandKeys.ACKNOWLEDGE_RESPONSE)
                    {
                        String modifiedDataString = jsonResponse.getString("data");
                        modifiedDataString = modifiedDataString.substring(2, 4);
                        key = SIPCommandKeys.codeToCommand.get(modifiedDataString);
                    }


                    switch (key)
                    {
                        case STACK_MANUALLY_RUN_STATION_REQUEST:
                            // Each acknowledged stack request counts down. For example, three
                            // stations sent by start give 2, then 1, then 0, and the completion
                            // callback fires on the third acknowledgement.
                            requestCount--;

                            if (requestCount <= 0)
                            {
                                view.onQueueComplete();
                            }
                            break;
                        case CURRENT_QUEUE_RESPONSE:
                            // ESP_ME3, ISK and ESP_2WIRE controllers return pages that hold
                            // several entries. The 2-wire type is decoded with the universal
                            // decoder and the others with the ME2 one.
                            if (getController().getType() == ControllerType.ESP_ME3
                                    || getController().getType().isISKController() || getController().getType() == ControllerType.ESP_2WIRE)
                            {
                                ArrayList<QueueCommandResponse> queueCommandResponses;

                                if (getController().getType().isESP2WIRE())
                                {
                                    queueCommandResponses = ((ESPMESIPProcessing)getController().getCustomSIPProcessing()).interpretCurrentQueueResponseUniversal(jsonResponse);
                                }
                                else
                                {
                                    queueCommandResponses = ((ESPMESIPProcessing)getController().getCustomSIPProcessing()).interpretCurrentQueueResponseME2(jsonResponse);
                                }

                                // A null or empty decode leaves the queue unchanged. Only the
                                // first response's page number decides where the chain goes next.
                                if (queueCommandResponses != null && queueCommandResponses.size() > 0)
                                {
                                    QueueCommandResponse queueCommandResponse = queueCommandResponses.get(0);

                                    if (queueCommandResponse.getPage() == 0)
                                    {
                                        // On page 0, a positive irrigation type means watering is
                                        // under way, so page 1 is requested. Otherwise the queue
                                        // is empty, and it is cleared and shown as in the
                                        // active-stations case.
                                        if (queueCommandResponse.getIrrigationType() > 0)
                                        {
                                            //something is currently running
                                            irrigationActive = true;
                                            RPCRequestManager.getInstance().currentQueueRequest(1, this);
                                        }
                                        else
                                        {
                                            controllerQueuedEntries.clear();
                                            mePendingRuntimes = new int[getController().getType().maximumStations()];
                                            view.showQueue(controllerQueuedEntries);
                                        }

                                    }
                                    else if (queueCommandResponse.getPage() == 1)
                                    {
                                        // Page 1 starts a fresh list. Its entries are marked as
                                        // actively irrigating and use their remaining time as run
                                        // time, then page 2 is requested.
                                        controllerQueuedEntries.clear();
                                        for (int i = 0; i < queueCommandResponses.size(); i++)
                                        {
                                            final MeQueueCommandResponse theResult = (MeQueueCommandResponse)queueCommandResponses.get(i);

                                            MeQueueCommandResponse customCommand = theResult;
                                            customCommand.runTime = customCommand.getRemainingTime();
                                            customCommand.isActiveIrrigation = true;
                                            ManualQueueEntry queueEntry = new ManualQueueEntry(customCommand);
                                            controllerQueuedEntries.add(queueEntry);
                                        }

                                        view.showQueue(controllerQueuedEntries);

                                        RPCRequestManager.getInstance().currentQueueRequest(2, this);
                                    }
                                    else if (queueCommandResponse.getPage() > 1)
                                    {
                                        // Pages after 1 append waiting, non-active entries. Page 2
                                        // asks for page 3, and page 3 or higher asks for nothing
                                        // more, so the chain ends after pages 0, 1, 2 and 3.
                                        for (int i = 0; i < queueCommandResponses.size(); i++)
                                        {
                                            final MeQueueCommandResponse theResult = (MeQueueCommandResponse)queueCommandResponses.get(i);

                                            MeQueueCommandResponse customCommand = theResult;
                                            customCommand.isActiveIrrigation = false;
                                            customCommand.runTime = customCommand.getRemainingTime();
                                            ManualQueueEntry queueEntry = new ManualQueueEntry(customCommand);
                                            controllerQueuedEntries.add(queueEntry);
                                        }

                                        view.showQueue(controllerQueuedEntries);

                                        if (queueCommandResponse.getPage() == 2)
                                        {
                                            RPCRequestManager.getInstance().currentQueueRequest(3, this);
                                        }
                                    }
                                }
                            }
                            else
                            {
                                // Other controller types return a single response, and a null
                                // decode leaves the queue as it was.
                                QueueCommandResponse queueCommandResponse = getController().getCustomSIPProcessing().interpretCurrentQueueResponse(jsonResponse);

                                if (queueCommandResponse == null)
                                {
                                    return;
                                }

                                // For LCR-series controllers, page 0 gives the number of queued
                                // stations and, if a station is running, that station.
                                if (getController().getType().isInLCRSeries())
                                {
                                    ST8QueueCommandResponse result = (ST8QueueCommandResponse)queueCommandResponse;

                                    if (result.getPage() == 0)
                                    {
                                        stationsQueued = result.stationsQueued;

                                        controllerQueuedEntries.clear();

                                        if (result.isActiveIrrigation)
                                        {
                                            ManualQueueEntry queueEntry = new ManualQueueEntry(result);
                                            controllerQueuedEntries.add(queueEntry);
                                        }

                                        // With zero stations queued, only the running entry, if
                                        // there is one, is shown. Otherwise page 1 is requested
                                        // for the waiting stations.
                                        if (result.stationsQueued == 0)
                                        {
                                            view.showQueue(controllerQueuedEntries);
                                        }
                                        else
                                        {
                                            RPCRequestManager.getInstance().currentQueueRequest(1, this);
                                        }
                                    }
                                    else
                                    {
                                        if (result.stationEntries != null)
                                        {
                                            int size = result.stationEntries.size();
                                            // queueIdx stops reading once stationsQueued entries
                                            // have been consumed across pages. With 3 stations
                                            // queued and a page of 8 slots, only the first 3 slots
                                            // are read.
                                            for (int i = 0; i < size && queueIdx < stationsQueued; i++)
                                            {
                                                ST8QueueCommandResponse response1 = result.stationEntries.get(i);

                                                // Only entries of irrigation type 2 are listed, but
                                                // every entry read still counts toward queueIdx.
                                                switch (response1.getIrrigationType())
                                                {
                                                    case 2://manual
                                                        controllerQueuedEntries.add(new ManualQueueEntry(response1));
                                                        break;
                                                }

                                                queueIdx++;
                                            }
                                        }

                                        view.showQueue(controllerQueuedEntries);
                                    }
                                }
                                else if(getController().getType().isProgramBased()){
                                    MeQueueCommandResponse result = (MeQueueCommandResponse)queueCommandResponse;

                                    if (result.getPage() == 0)
                                    {
                                        controllerQueuedEntries.clear();

                                        if (result.getRemainingTime() == 0)
                                        {
                                            view.showQueue(controllerQueuedEntries);
                                        }
                                        else
                                        {
                                            RPCRequestManager.getInstance().currentQueueRequest(1, this);
                                        }
                                    }
                                    else
                                    {
                                        if (result.stationEntries != null)
                                        {
                                            // The page's own entry count becomes the queue size,
                                            // and the first entry is marked as the one running.
                                            stationsQueued = result.stationEntries.size();
                                            int size = stationsQueued;
                                            for (int idx = 0; idx < size && queueIdx < stationsQueued; idx++)
                                            {
                                                MeQueueCommandResponse response1 = result.stationEntries.get(idx);

                                                ManualQueueEntry queueEntry = new ManualQueueEntry(response1);

                                                queueEntry.isActiveIrrigation = idx == 0;

                                                controllerQueuedEntries.add(queueEntry);

                                                queueIdx++;
                                            }
                                        }

                                        view.showQueue(controllerQueuedEntries);
                                    }
                                }
                            }
                            break;

                        case STOP_IRRIGATION_REQUEST:
                            // The controller has answered the stop request. stop() has already
                            // called onStopped, so this is a second, later notification.
                            view.onIrrigationStopped();
                            break;

                        default:
                            break;

                    }
                }
            }
        } catch (Exception e) {
            // Any failure while decoding, including a cast to the wrong response type, shows a
            // generic error and reports the exception.
            view.showError(ZaltaTroApplication.getContext().getString(R.string.unknownError));
            ZaltaTro.sendAnalyticsException(TAG, "didUpdateDataFromRPC", e);
        }
    }

    @Override
    public long getControllerId()
    {
        return getController().getId();
    }

    @Override
    public String getStationDurationString(int position) {
        // Indexes all stations, not just enabled ones, and formats the stored run time as minutes;
        // for example, 10 gives "10 mins".
        RBStation station = getController().getStations().get(position);

        return String.format("%d mins", station.getRunTime());
    }

    @Override
    public void loadController(long controllerId)
    {
        // Runs only while no controller is set, so later calls with a different id are ignored. An
        // id that ControllerManager does not know leaves everything unset and shows nothing.
        if (getController() == null)
        {
            RBController controller = ControllerManager.getInstance().getController(controllerId);

            if (controller != null) {
                this.setController(controller);
                // Sized to the controller type's station count once the controller is known.
                mePendingRuntimes = new int[controller.getType().maximumStations()];
                ArrayList<RBStation> stations = controller.getEnabledStations();
                // The names array has one extra leading slot for the all-zones label, so name i+1
                // lines up with duration i and id i. Durations are sent in seconds, so a 15-minute
                // run time becomes 900.
                String[] stationNames = new String[stations.size()+1];
                int[] stationDurations = new int[stations.size()];
                int[] stationIds = new int[stations.size()];
                stationNames[0] = ZaltaTroApplication.getContext().getString(R.string.allZones);
                for (int i = 0; i < stations.size(); i++) {
                    stationNames[i+1] = stations.get(i).getName();
                    stationDurations[i] = stations.get(i).getRunTime()*60;
                    stationIds[i] = stations.get(i).getStationNumber();
                }
                view.showStations(controller, stationIds, stationNames, stationDurations);
            }
        }
    }

    @Override
    public void loadWatering() {
        try {
            // Paging counters are reset before each read so that caps left from a previous read do
            // not cut the new one short.
            queueIdx = 0;
            stationsQueued = 0;

            // The request is wrapped in a runnable handed to requestOnReconnect along with the
            // controller's network info. Its reply arrives in didUpdateDataFromRPC.
            requestOnReconnect(getController().getControllerInfo().getNetworkInfo(),
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try {
                                RPCRequestManager.getInstance().createCommandRequest(
                                        SIPCommandKeys.CURRENT_STATIONS_ACTIVE_REQUEST,
                                        ManualWateringPresenterImpl.this);
                            } catch (Exception e) {
                                view.showError(ZaltaTroApplication.getContext().getString(R.string.unknownError));
                                ZaltaTro.sendAnalyticsException(TAG, "onSetName", e);
                            }
                        }
                    }
            );
        } catch (Exception e) {
            view.showError(ZaltaTroApplication.getContext().getString(R.string.unknownError));
            ZaltaTro.sendAnalyticsException(TAG, "onSetName", e);
        }
    }

    @Override
    public void refresh() {
        loadWatering();
    }

    @Override
    public void start(final LinkedList<ManualQueueEntry> queueEntries) {
        try {
            // requestCount starts from zero and is raised once per request sent, and the local
            // queue is emptied.
            requestCount = 0;

            controllerQueuedEntries.clear();

            // An empty selection sends nothing and only shows the emptied queue.
            if (queueEntries.size() > 0)
            {
                requestOnReconnect(getController().getControllerInfo().getNetworkInfo(),
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    for (int i = 0; i < queueEntries.size(); i++)
                                    {
                                        ManualQueueEntry queueEntry = queueEntries.get(i);

                                        // The first entry in the caller's list is flagged as the
                                        // active one; this changes the caller's own entry object.
                                        if (i == 0)
                                        {
                                            queueEntry.isActiveIrrigation = true;
                                        }

                                        // Entries with no time are skipped and not counted.
                                        // remainingTime is in seconds and is sent as whole minutes
                                        // in a byte: 6000 becomes 100 and 90 becomes 1.
                                        if (queueEntry.remainingTime > 0)
                                        {
                                            requestCount++;

                                            RPCRequestManager.getInstance().stackStationForTime(queueEntry.station, (byte)(queueEntry.remainingTime / 60), ManualWateringPresenterImpl.this);
                                        }
                                    }
                                }
                                catch (Exception e)
                                {
                                    ZaltaTro.sendAnalyticsException(TAG, "start", e);
                                    view.showError(ZaltaTroApplication.getContext().getString(R.string.unknownError));
                                }
                            }
                        }
                );
            }
            else
            {
                view.showQueue(controllerQueuedEntries);
            }
        } catch (Exception e) {
            ZaltaTro.sendAnalyticsException(TAG, "start", e);
            view.showError(ZaltaTroApplication.getContext().getString(R.string.unknownError));
        }
    }

    @Override
    public void stop() {
        try {
            // Inside the runnable, run times are reset and onStopped is called even if creating
            // the stop request threw.
            requestOnReconnect(getController().getControllerInfo().getNetworkInfo(),
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Create the stop, and then refresh our stations
                            try {
                                RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.STOP_IRRIGATION_REQUEST, ManualWateringPresenterImpl.this);
                            } catch (Exception e) {
                                ZaltaTro.sendAnalyticsException(TAG, "onSetName", e);
                            }

                            updateStations();

                            view.onStopped();

                        }
                    }
            );
        } catch (Exception e) {
            // If handing off the runnable fails, the view is still told that watering stopped.
            view.onStopped();

            ZaltaTro.sendAnalyticsException(TAG, "onStop", e);
        }
    }

    /**
     * Sets each enabled station's run time back to its scheduled run time; disabled stations keep
     * theirs.
     */
    void updateStations() {
        for (RBStation station : getController().getEnabledStations()) {
            station.setRunTime(station.getScheduledRunTime());
        }

    }
}
