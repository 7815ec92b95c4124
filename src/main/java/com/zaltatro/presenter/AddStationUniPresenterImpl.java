/*
 * Add-station presenter whose onSave uses UniversalRequestManager. It reuses the inherited pending
 * renames, activation lists and name sync. It resets flow learning for every station it enables or
 * disables. For each disabled station it sends one setRuntimes request per program containing that
 * station, and zeroes that run time locally. The controller is then saved and the view notified.
 */
package com.zaltatro.presenter;

import com.zaltatro.common.ZaltaTro;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBConnectedHomeStatus;
import com.zaltatro.rainbirdlib.model.RBFlow;
import com.zaltatro.rainbirdlib.model.RBProgram;
import com.zaltatro.rainbirdlib.model.RBProgramBasedController;
import com.zaltatro.rainbirdlib.model.RBStation;
import com.zaltatro.rainbirdlib.model.RBStationProgram;
import com.zaltatro.rainbirdlib.universal.UniversalRequestManager;
import com.zaltatro.rainbirdlib.universal.dto.RBStartTimesRuntimesRequest;

import callbacks.AddStationView;

import java.util.ArrayList;

public class AddStationUniPresenterImpl extends AddStationPresenterImpl {

    private static final String TAG = "AddStationUniPresenterImpl";

    public AddStationUniPresenterImpl(AddStationView view) {
        super(view);
    }

    @Override
    public void onSave() {
        try {
            // Same sync rule as the base onSave: the connected-home status at index 2 decides.
            RBConnectedHomeStatus iStatus = ZaltaTro.connectedHomeStatuses.get(2);
            boolean iShouldSync = (iStatus != null && iStatus.enabled);

            ArrayList<RBStation> stations = controller.getStations();
            for (RBStation station : stations) {
                updateStationName(station);
            }

            if (iShouldSync) {
                syncCustomStationNames();
            }

            ArrayList<RBStation> values = stationsToActivate;

            for (int i = 0; i < values.size(); i++) {
                RBStation station = values.get(i);
                station.setEnabled(true);
                // Enabling and disabling both mark any learned flow as not learned; stations
                // without flow data are skipped.
                RBFlow flow = station.getFlow();
                if (flow != null) {
                    flow.setFlowLearned(false);
                }
            }

            ArrayList<Integer> updatedStations = new ArrayList<>();

            for (RBStation station : stationsToDeActivate) {
                station.setEnabled(false);
                station.setRunTime(0);
                station.setScheduledRunTime(0);
                RBFlow flow = station.getFlow();
                if (flow != null){
                    flow.setFlowLearned(false);
                }

                // Guards against the same station appearing twice in stationsToDeActivate. A
                // station is recorded only once a matching program entry is found, so a station in
                // no program is never recorded.
                if (!updatedStations.contains(station.getStationNumber())) {
                    // The cast assumes a program-based controller; otherwise a ClassCastException
                    // ends onSave through the outer catch.
                    RBProgramBasedController programBasedController = (RBProgramBasedController) controller;
                    for (int i1 = 0; i1 < programBasedController.getPrograms().size(); i1++) {
                        RBProgram prog = programBasedController.getPrograms().get(i1);
                        for (int i2 = 0; i2 < prog.getStationProgramList().size(); i2++) {
                            RBStationProgram stationProgram = prog.getStationProgramList().get(i2);
                            if (stationProgram.getStationId() == station.getId()) {
                                RBStartTimesRuntimesRequest params = new RBStartTimesRuntimesRequest(controller.getType());

                                stationProgram.setRunTime(0);
                                // Indices are zero-based. Station 5 in program 2 gives
                                // stationStart = stationEnd = 4 and programStart = programEnd = 1,
                                // so each request covers exactly one station in one program.
                                params.stationStart = station.getStationNumber() - 1;
                                params.stationEnd = station.getStationNumber() - 1;
                                params.programStart = prog.getNumber() - 1;
                                params.programEnd = prog.getNumber() - 1;

                                // Sent once per matching program entry; clearFlowLearning also
                                // runs each time.
                                UniversalRequestManager.getInstance().setRuntimes(controller, params, this);
                                controller.clearFlowLearning(station.getStationNumber());
                                updatedStations.add(station.getStationNumber());
                            }
                        }
                    }
                }
            }
            ControllerManager.getInstance().updateStationsAndPrograms(controller);
            view.onControllerUpdated();
        } catch (Exception exception) {
            ZaltaTro.sendAnalyticsException(TAG, "onSave", exception);

        }
    }
}
