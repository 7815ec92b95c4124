package com.zaltatro.rainbirdlib.rpc;

import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBProgram;
import com.zaltatro.rainbirdlib.model.RBProgramBasedController;
import com.zaltatro.rainbirdlib.model.RBStation;

import java.util.ArrayList;

import org.json.JSONObject;

public class ConnectedHomeSync {
    private static ConnectedHomeSync myInstance;

    private ConnectedHomeSync() {}

    public static synchronized ConnectedHomeSync getInstance() {
        if (myInstance == null) {
            myInstance = new ConnectedHomeSync();
        }
        return myInstance;
    }

    // Collects the custom program and station names of the RBController into JSON payloads
    // and calls updateCustomNames to sync Custom Names with Google Home / Connected Home Devices.
    public void SyncControllerToGoogleHome(RBController myController, UpdateFromRPC myCallbackFromRPC) {
        // Programs and stations go into separate objects, each keyed by number as decimal text.
        JSONObject programCustomNames = new JSONObject();
        JSONObject stationCustomNames = new JSONObject();

        // Check to see if this is a programbased controller
        if (myController.getType().isProgramBased()) {
            ArrayList<RBProgram> enabledPrograms = ((RBProgramBasedController)myController).getEnabledPrograms();

            // Loop through each program, and pull out the:
            //      Program Number (ProgramNumber)
            //      Program Name (ProgramName)
            for (int i=0, max=enabledPrograms.size(); i<max; i++) {

                RBProgram program = enabledPrograms.get(i);

                // User might not have set a custom name, skip them if there is no custom name
                if (program.getName() == null || program.getName().isEmpty()) {
                    continue;
                }

                try {
                    programCustomNames.put(Long.toString(program.getNumber()), program.getName());
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Loop through every station, and pull out the:
        //      Station Number (StationNumber)
        //      Station Name (StationName)
        ArrayList<RBStation> stations = myController.getStations();
        for (int i=0, max=stations.size(); i<max; i++) {

            RBStation station = stations.get(i);

            // User might not have set a custom name, skip them if there is no custom name
            if (station.getName() == null || station.getName().isEmpty()) {
                continue;
            }

            try {
                stationCustomNames.put(Long.toString(station.getStationNumber()), station.getName());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Make sure we have *something* to send before updating the custom names
        if (programCustomNames.length() > 0 || stationCustomNames.length() > 0) {
            RPCRequestManager.getInstance().updateCustomNames(myController.getControllerInfo().getNetworkInfo().getMacAddress(),myController.getName(),programCustomNames, stationCustomNames,myCallbackFromRPC);
        }
    }

}
