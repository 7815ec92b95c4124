/*
 * Downloads irrigation statistics for a controller's enabled stations, one zone and page at a
 * time, and hands the results to a StatsView. loadController must have set a controller before
 * loadStatistics runs. loadStatistics prepares the per-zone slots and sends the first request.
 * Each didUpdateDataFromRPC reply then stores its page and sends the next request, so the download
 * runs as a chain of callbacks. When no zone is left, totals are summed into slot 0 and the view
 * is notified.
 */
package com.zaltatro.presenter;

import com.zaltatro.R;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBControllerStats;
import com.zaltatro.rainbirdlib.model.RBRZXStation;
import com.zaltatro.rainbirdlib.model.RBStation;
import com.zaltatro.rainbirdlib.rpc.RPCCall;
import com.zaltatro.rainbirdlib.rpc.RPCRequestManager;
import com.zaltatro.rainbirdlib.rpc.RPCResponse;
import com.zaltatro.rainbirdlib.rpc.UpdateFromRPC;

import callbacks.StatsView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class StatsPresenterImpl extends BasePresenterImpl<StatsView> implements StatsPresenter, UpdateFromRPC {

    /**
     * Pages are fetched from 0 up to this value inclusive, so each zone takes five requests.
     */
    protected final int MAX_PAGES = 4;
    protected int statsPage = 0;
    /**
     * Slot 0 holds the controller-wide totals, and slot i holds station i-1. A null slot marks a
     * disabled station, which is skipped.
     */
    protected RBControllerStats[] controllerStats = new RBControllerStats[9];
    private final String TAG = StatsPresenterImpl.class.getSimpleName();
    /**
     * A 1-based zone number that matches the controllerStats index. It stays 0 only if no station
     * is enabled.
     */
    protected int currentZone = 0;

    public StatsPresenterImpl (StatsView view) {
        super();
        this.view = view;
    }

    @Override
    public void loadController(long controllerId) {
        // Once a controller is set, later calls do nothing. An unknown id leaves the view without
        // a callback.
        if (getController() == null) {
            RBController controller = ControllerManager.getInstance().getController(controllerId);
            if (controller != null) {
                setController(controller);
                view.onControllerLoaded(controller);
            }
        }
    }

    @Override
    public void loadStatistics() {
        statsPage = 0;
        currentZone = 0;
        ArrayList<RBStation> stations =  getController().getStations();
        // A fresh totals object is needed here, because computeTotals adds into slot 0 and would
        // otherwise add onto a previous run.
        controllerStats[0] = new RBControllerStats();
        for (int i =0; i < stations.size(); i++){
            if (((RBRZXStation) stations.get(i)).isEnabled()) {
                // Picks the first enabled station. For example, if station 0 is disabled and
                // station 1 is enabled, currentZone becomes 2.
                if (currentZone == 0) currentZone = i+1;
                controllerStats[i+1] = new RBControllerStats();
            } else {
                controllerStats[i+1] = null;
            }
        }
        requestOnReconnect(getController().getControllerInfo().getNetworkInfo(), new Runnable() {
            @Override
            public void run() {
                view.showLoading();
                RPCRequestManager.getInstance().getIrrigationStatistics(currentZone, 0, StatsPresenterImpl.this);
            }
        });
    }

    @Override
    public void communicationFailure(RPCCall request, JSONObject jsonObject, String message) {
        view.showError(message);
    }

    @Override
    public void didUpdateDataFromRPC(RPCCall request, RPCResponse response) {
        try {
            handleStatsResponse(response);
            // The page just stored is checked before any increment. The reply for page 4 moves on
            // to the next zone, and replies for pages 0 to 3 request page+1.
            if (statsPage >= MAX_PAGES) {
                RBControllerStats thisZones = null;
                // find the next zone needing to be downloaded
                for (int i = currentZone+1; i < controllerStats.length; i++){
                    thisZones = controllerStats[i];
                    if (thisZones != null) {
                        currentZone = i;
                        break;
                    }
                }
                // Stays null only when no non-null slot follows currentZone, because the loop
                // exits on the first one it finds.
                if (thisZones == null) {
                    // we're done so lets total up
                    computeTotals();
                    view.onStatsLoaded(controllerStats, false);
                } else {
                    // request next zone, starting at page 0
                    statsPage = 0;
                    RPCRequestManager.getInstance().getIrrigationStatistics(currentZone, statsPage, this);
                }
            } else {
                // get next page for current zone
                RPCRequestManager.getInstance().getIrrigationStatistics(currentZone, ++statsPage, this);
            }
        } catch (Exception e) {
            // No further request is sent, so the download chain ends here.
            ZaltaTro.sendAnalyticsException(TAG, "didUpdateDataFromRPC", e);
            view.showError( ZaltaTroApplication.getContext().getString(R.string.unknownError));
        }
    }

    protected void handleStatsResponse (RPCResponse response) throws JSONException {
        // The response result is itself a JSON string. A missing "data" field throws a
        // JSONException, which the caller reports as an unknown error.
        JSONObject jsonResult = new JSONObject(response.getResult());
        String data = jsonResult.getString("data");

        controllerStats[currentZone].processStatsData(data, statsPage);
    }

    private void computeTotals()
    {
        for (int i = 1; i < controllerStats.length; i++) {
            RBControllerStats theseStats = controllerStats[i];
            if (theseStats != null) {
                controllerStats[0].currentMonthAppliedRunTimeAccumulator += theseStats.currentMonthAppliedRunTimeAccumulator;
                controllerStats[0].currentMonthProgrammedRunTimeAccumulator += theseStats.currentMonthProgrammedRunTimeAccumulator;
                // Both total arrays are indexed by the length of appliedRuntimeTotals.
                for (int j = 0; j < controllerStats[i].appliedRuntimeTotals.length; j++) {
                    controllerStats[0].appliedRuntimeTotals[j] += controllerStats[i].appliedRuntimeTotals[j];
                    controllerStats[0].programmedRuntimeTotals[j] += controllerStats[i].programmedRuntimeTotals[j];
                }
            }
        }
    }

    @Override
    public RBControllerStats[] getStats() {
        return controllerStats;
    }
}
