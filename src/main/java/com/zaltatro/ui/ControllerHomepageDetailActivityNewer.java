/*
 * Extends the controller detail screen with a button that opens the snooze screen and a button
 * that opens a station screen chosen by controller type, each passing the controller id under
 * ControllerID_Extra.
 */
package com.zaltatro.ui;

import android.content.Intent;
import android.view.View;

import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.ui.twowire.Esp2WireZonesActivity;

public class ControllerHomepageDetailActivityNewer extends ControllerDetailActivityNewer {


    public void delayButtonClick(View view) {
        Intent intent = new Intent(this, ControllerHomepageDelayWateringActivity.class);
        intent.putExtra("ControllerID_Extra", presenter.getControllerId());
        // Request code 106 marks results coming back from the snooze screen.
        startActivityForResult(intent, 106);
    }

    @Override
    public void stationButtonClick(View view) {
        if (mController != null) {
            ControllerType type = mController.getType();
            // ESP 2-wire controllers are left out here even when universal-based, so they reach
            // the zones screen below with code 113; other universal controllers go to
            // AddStationUniActivity and all the rest to AddStationActivity, both with code 103.
            if (type.isUniversalBased() && !type.isESP2WIRE()) {
                Intent intent = new Intent(this, AddStationUniActivity.class);
                intent.putExtra("ControllerID_Extra", controllerId);
                startActivityForResult(intent, 103);
            } else if (type.isESP2WIRE()) {
                Intent intent = new Intent(this, Esp2WireZonesActivity.class);
                intent.putExtra("ControllerID_Extra", controllerId);
                startActivityForResult(intent, 113);
            } else {
                Intent intent = new Intent(this, AddStationActivity.class);
                intent.putExtra("ControllerID_Extra", controllerId);
                startActivityForResult(intent, 103);
            }
        }
    }
}
