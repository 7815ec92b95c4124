/*
 * Enables, disables and renames stations on a controller. Edits from the view only change pending
 * state: a map from station number to name and two lists of stations to activate or deactivate.
 * onSave applies the names, optionally syncs them, and enables and disables stations. For disabled
 * stations it sends schedule commands through RPCRequestManager: one per station on RZX
 * controllers, or one per odd/even pair page on program-based controllers. It then saves the
 * controller through ControllerManager and notifies the view.
 */
package com.zaltatro.presenter;

import com.zaltatro.common.ZaltaTro;
import com.zaltatro.rainbirdlib.controllerType.ESPMESIPProcessing;
import com.zaltatro.rainbirdlib.controllerType.RZXSIPProcessing;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBConnectedHomeStatus;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBProgram;
import com.zaltatro.rainbirdlib.model.RBProgramBasedController;
import com.zaltatro.rainbirdlib.model.RBRZXStation;
import com.zaltatro.rainbirdlib.model.RBStation;
import com.zaltatro.rainbirdlib.model.RBStationProgram;
import com.zaltatro.rainbirdlib.rpc.RPCCall;
import com.zaltatro.rainbirdlib.rpc.RPCRequestManager;
import com.zaltatro.rainbirdlib.rpc.RPCResponse;
import com.zaltatro.rainbirdlib.rpc.UpdateFromRPC;

import callbacks.AddStationView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AddStationPresenterImpl implements AddStationPresenter, UpdateFromRPC
 {
    private static final String TAG = "AddStationPresenterImpl";
    protected AddStationView view;
    protected RBController controller;
    /**
     * Stays null unless loadProgram finds a program; until then getProgramId returns 0.
     */
    protected RBProgram program = null;
    /**
     * Pending renames keyed by station number. Only updateStationName, during onSave, writes them
     * onto stations.
     */
    private final HashMap<Integer,String> nameChangeStations;
    /**
     * onSelectStationForActivation removes a station from the other list when adding it. Selecting
     * the same station twice with the same value adds it twice.
     */
    protected ArrayList<RBStation> stationsToActivate;
    protected ArrayList<RBStation> stationsToDeActivate;

    public AddStationPresenterImpl(AddStationView view) {
        this.view = view;
        nameChangeStations = new HashMap<>();
        stationsToActivate = new ArrayList<>();
        stationsToDeActivate = new ArrayList<>();
    }

    @Override
    public void setController(RBController controller) {
        this.controller = controller;
    }

    @Override
    public RBController getController() {
        return controller;
    }

    @Override
    public long getControllerId() {
        // Throws NullPointerException if no controller has been set or loaded.
        return controller.getId();
    }

    @Override
    public boolean isProgramBased(){
        return controller.getType().isProgramBased();
    }

    @Override
    public long getProgramId(){
        return program!=null ? program.getId() : 0;
    }

    @Override
    public void loadController(long controllerID){
        // An unknown id leaves the current controller in place, and the view is not notified.
        RBController loadedController = ControllerManager.getInstance().getController(controllerID);
        if (loadedController != null) {
            controller = loadedController;
            view.onControllerLoaded(controller);
        }
    }

    @Override
    public void loadProgram(long programID) {
        // Only program-based controllers are cast; for other types, program keeps its previous
        // value.
        if (controller.getType().isProgramBased()) {
           program = ((RBProgramBasedController) controller).getProgramWithId(programID);
        }

    }

    @Override
    public void communicationFailure(RPCCall rpcCall, JSONObject paramsToSend, String error) {
    }

    @Override
    public void didUpdateDataFromRPC(RPCCall rpcCall, RPCResponse rpcResponse) {
    }

    @Override
    public void onChangeStationName(RBStation station, String newName) {
        // An edit back to the current name clears any pending name. A null newName throws here.
        if (station != null && !newName.equals(station.getName())) {
            nameChangeStations.put(station.getStationNumber(), newName);
        } else if (station != null) {
            nameChangeStations.remove(station.getStationNumber());
        }
    }

    /**
     * Returns the pending name if there is one, else the stored name, so the view shows unsaved
     * edits.
     */
    @Override
    public String getCurrentStationName (RBStation station) {
        if (nameChangeStations.containsKey(station.getStationNumber())) {
            return nameChangeStations.get(station.getStationNumber());
        }
        return station.getName();
    }

    /**
     * Copies a pending name onto the station; stations without one keep their name.
     */
    protected void updateStationName(RBStation station) {
        if (nameChangeStations.containsKey(station.getStationNumber())) {
            station.setName(nameChangeStations.get(station.getStationNumber()));
        }
    }

    @Override
    public void onSave() {
        // All steps share one try block. Any exception stops the remaining steps, including the
        // save and the view update, and is only reported to analytics.
        try {
            // The sync flag comes from the connected-home status at index 2 of
            // ZaltaTro.connectedHomeStatuses. A missing entry means no sync.
            RBConnectedHomeStatus iStatus = ZaltaTro.connectedHomeStatuses.get(2);
            boolean iShouldSync = (iStatus != null && iStatus.enabled);

            // Names are applied before the sync because syncCustomStationNames reads
            // station.getName().
            ArrayList<RBStation> stations = controller.getStations();
            for (RBStation station : stations) {
                updateStationName(station);
            }

            if (iShouldSync) {
                syncCustomStationNames();
            }

            ArrayList<RBStation> values;
            int i;
            values = stationsToActivate;

            // Enabling only changes the local model; no command is sent for activated stations.
            for (i = 0; i < values.size(); i++) {
                RBStation station = values.get(i);
                station.setEnabled(true);

            }

            // updatedStations records station numbers already covered by a sent page, so each pair
            // is sent only once. On program-based controllers, stationsToDisable holds every
            // station number being disabled, which tells whether a station's partner is also going
            // off.
            ArrayList<Integer> updatedStations = new ArrayList<>();
            ArrayList<Integer> stationsToDisable = new ArrayList<>();
            if (controller.getType().isProgramBased()) {
                if (stationsToDeActivate.isEmpty()) {
                } else {
                    for (RBStation station : stationsToDeActivate) {
                        stationsToDisable.add(station.getStationNumber());
                    }
                }

            }
            // Each station is cleared locally (disabled, run times set to zero) before its command
            // is built.
            for (RBStation station : stationsToDeActivate) {
                station.setEnabled(false);
                station.setRunTime(0);
                station.setScheduledRunTime(0);
                RPCRequestManager rpc;
                // special case for RZX
                if (!controller.getType().isProgramBased()) {
                    // Non-program-based controllers are cast to the RZX station and processing
                    // types, and one schedule command is sent per station.
                    RBRZXStation rzxStation = (RBRZXStation) station;
                    rzxStation.disable();
                    String setScheduleCommand = ((RZXSIPProcessing) controller.getCustomSIPProcessing())
                            .createSetScheduleCommand(rzxStation.getStationNumber());
                    rpc = RPCRequestManager.getInstance();
                    rpc.createCustomCommandRequest(setScheduleCommand, this);

                } else {

                    int currentStationNumber = station.getStationNumber();
                    Integer currentStationNumberWrapper = currentStationNumber;
                    Integer partnerStation;
                    boolean partnerStationExists;
                    ESPMESIPProcessing sipProcessing = (ESPMESIPProcessing) controller.getCustomSIPProcessing();
                    // stations are paired: lower (odd) number first, higher (even) number second
                    Integer stationsToUpdate[] = new Integer[2];
                    // Example: station 4 gives stationsToUpdate {3, 4} with partner 3, and station
                    // 5 gives {5, 6} with partner 6. currentStationNumber is changed here, so the
                    // original number is read from currentStationNumberWrapper afterwards.
                    if (currentStationNumber % 2 == 0){
                        stationsToUpdate[1] = currentStationNumberWrapper;
                        currentStationNumber--;
                        stationsToUpdate[0] = currentStationNumber;
                        partnerStation = stationsToUpdate[0];
                        partnerStationExists = stationsToDisable.contains(partnerStation);
                    } else {

                        stationsToUpdate[0] = currentStationNumberWrapper;
                        currentStationNumber++;
                        stationsToUpdate[1] = currentStationNumber;
                        partnerStation = stationsToUpdate[1];
                        partnerStationExists = stationsToDisable.contains(partnerStation);

                    }

                    // Disabling 3 and 4 works like this: processing 3 sends page {3, 4} listing
                    // both and records both, so 4 is skipped. In the reverse order, the list
                    // becomes [4, 3]. Disabling only 4 sends page {3, 4} listing just 4.
                    if (!updatedStations.contains(currentStationNumberWrapper)) {
                        ArrayList<Integer> stationsToDisablePerPages = new ArrayList<>();
                        if (currentStationNumberWrapper.equals(stationsToUpdate[0])) {
                            updatedStations.add(stationsToUpdate[0]);
                            stationsToDisablePerPages.add(stationsToUpdate[0]);
                            if (partnerStationExists) {
                                updatedStations.add(stationsToUpdate[1]);
                                stationsToDisablePerPages.add(stationsToUpdate[1]);
                            }
                        } else {
                            updatedStations.add(stationsToUpdate[1]);
                            stationsToDisablePerPages.add(stationsToUpdate[1]);
                            if (partnerStationExists) {
                                updatedStations.add(stationsToUpdate[0]);
                                stationsToDisablePerPages.add(stationsToUpdate[0]);
                            }
                        }

                        // The page always names both stations of the pair, while the second list
                        // says which of them are disabled.
                        String setScheduleCommand = sipProcessing.generateStationDisablePage(stationsToUpdate, stationsToDisablePerPages);
                        rpc = RPCRequestManager.getInstance();
                        rpc.createCustomCommandRequest(setScheduleCommand, this);

                        // disable station in programs locally, so we don't have to re-fetch programs

                        try {
                            // Any exception in this local program update is printed and swallowed,
                            // so the remaining stations and the final save still run.
                            RBProgramBasedController programBasedController = (RBProgramBasedController) controller;
                            for (int i1 = 0; i1 < programBasedController.getPrograms().size(); i1++) {
                                RBProgram prog = programBasedController.getPrograms().get(i1);
                                for (int i2 = 0; i2<stationsToDisablePerPages.size(); i2++) {
                                    RBStation disabledStation = programBasedController.getStationWithNumber(stationsToDisablePerPages.get(i2));
                                    for (int i3=0; i3<prog.getStationProgramList().size(); i3++) {
                                        RBStationProgram stationProgram = prog.getStationProgramList().get(i3);
                                        // Station programs are matched to the disabled station by
                                        // station id.
                                        if (stationProgram.getStationId() == disabledStation.getId()) {
                                            stationProgram.setRunTime(0);
                                        }
                                    }
                                }
                            }

                        } catch (Exception e) {
                           e.printStackTrace();
                        }
                    }
                }
            }
            // Saves the names, enabled flags and program run times in one update, then lets the
            // view refresh.
            ControllerManager.getInstance().updateStationsAndPrograms(controller);
            view.onControllerUpdated();
        } catch (Exception exception) {
            ZaltaTro.sendAnalyticsException(TAG, "onSave", exception);

        }
    }

    /**
     * Maps each station number, as a string, to the station's name when that name is non-empty,
     * and sends the map with the controller's MAC address and name. If no station has a name,
     * nothing is sent. put can throw JSONException, which propagates to onSave's catch.
     */
    protected void syncCustomStationNames() throws JSONException {
        JSONObject serialsToNamesMap = new JSONObject();
        JSONObject serialsToCSNamesMap = new JSONObject();

        ArrayList<RBStation> stations = controller.getStations();
            for (int i=0, s=stations.size(); i < s; i++) {
                RBStation station = stations.get(i);

                if (station.getName() != null && !station.getName().isEmpty()) {
                    serialsToCSNamesMap.put(Long.toString(station.getStationNumber()), station.getName());
                }
            }

        if (serialsToCSNamesMap.length() > 0) {
            RPCRequestManager.getInstance().updateCustomNames(
                    controller.getControllerInfo().getNetworkInfo().getMacAddress(),
                    controller.getName(),
                    serialsToNamesMap,
                    serialsToCSNamesMap,
                    this
            );
        }
    }

    @Override
    public void onSelectStationForActivation(RBStation station, boolean active) {
        // Moves the station between the pending lists and sets its enabled flag at once, so the
        // view shows the choice before saving.
        if (active) {
            stationsToActivate.add(station);
            stationsToDeActivate.remove(station);
        } else {
            stationsToDeActivate.add(station);
            stationsToActivate.remove(station);
        }
        station.setEnabled(active);
    }

    @Override
    public void cancel(Runnable onCancel) {
        // Uses the current controller's id, so a controller must already be set. If the manager
        // has none for that id, the current controller stays. onCancel runs either way, and the
        // pending names and lists are kept.
        RBController localController = ControllerManager.getInstance().getController(getControllerId());
        if (localController != null) {
            controller = localController;
        }

        onCancel.run();
    }

    @Override
    public void setIsCancelled(boolean isCancelled) {

     }
}
