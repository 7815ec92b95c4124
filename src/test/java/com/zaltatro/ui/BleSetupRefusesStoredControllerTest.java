/*
 * Stores a controller whose MAC address equals the module's, then runs the Bluetooth discovery
 * from BleSetupSteps and picks that module. The test expects the already-set-up dialog and the
 * setup to stay at Intro2. The stored list must remain one entry named Garden, and no zip code may
 * reach the controller host.
 */
package com.zaltatro.ui;

import static com.zaltatro.ui.ControllerSetupSteps.await;
import static com.zaltatro.ui.ControllerSetupSteps.dialogTexts;
import static org.junit.Assert.assertEquals;

import com.zaltatro.R;
import com.zaltatro.presenter.ControllerSetupPresenter.SetupStep;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBController;

import org.junit.Test;

import java.util.List;

/** The module of a controller already on the home list is refused before anything is written to it. */
public class BleSetupRefusesStoredControllerTest extends BleSetupSteps {

    @Test
    public void theModuleOfAStoredControllerIsRefused() {
        // The record must carry hosts.controller.mac so the app can match it against the module
        // picked below. updateController stores it before the pick happens.
        RBController stored = ControllerManager.getInstance().createRBController(ControllerType.ESP_TM2);
        stored.setName("Garden");
        stored.getControllerInfo().getNetworkInfo().setMacAddress(hosts.controller.mac);
        ControllerManager.getInstance().updateController(stored);

        pickModule();
        await(() -> dialogTexts().contains(setup.getString(R.string.controllerAlreadySetup)));
        assertEquals(SetupStep.Intro2, setup.getSetupStep());
        List<RBController> saved = ControllerManager.getInstance().getAllControllers();
        assertEquals(1, saved.size());
        assertEquals("Garden", saved.get(0).getName());
        // An empty zip on the host shows nothing was written to the controller; a completed setup
        // writes 92101 there.
        assertEquals("", hosts.controller.zipCode);
    }
}
