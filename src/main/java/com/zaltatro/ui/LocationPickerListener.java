/*
 * Click handler for the location picker: it takes the id at the tapped row and sends a
 * location-setting RPC for the controller's stick.
 */
package com.zaltatro.ui;

import android.content.DialogInterface;

import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.rpc.RPCRequestManager;

class LocationPickerListener implements DialogInterface.OnClickListener {
    final ControllerSettingsActivity activity;
    final String[] locations;
    final RBController controller;

    LocationPickerListener(ControllerSettingsActivity activity, String[] locations, RBController
            controller) {
        this.activity = activity;
        this.locations = locations;
        this.controller = controller;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Location Flume
        int id = Integer.parseInt(locations[which]);

        // The activity is passed in; its didUpdateDataFromRPC and communicationFailure are where
        // SET_FLUME_LOCATION outcomes are handled.
        RPCRequestManager.getInstance().setFlumeLocation(this.controller.getControllerInfo().getNetworkInfo().getStickId(), id, this.activity);
    }
}
