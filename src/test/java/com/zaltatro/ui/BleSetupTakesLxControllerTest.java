package com.zaltatro.ui;

import static com.zaltatro.ui.ControllerSetupSteps.await;
import static org.junit.Assert.assertEquals;

import com.zaltatro.presenter.ControllerSetupPresenter.SetupStep;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.model.ControllerManager;

import org.junit.Test;

/** The module of an LX controller is read like any other: the setup goes on to its name. */
public class BleSetupTakesLxControllerTest extends BleSetupSteps {

    @Override
    String model() {
        // setUp passes this model to startWhenFree, so the whole flow runs against an LXME2.
        return "LXME2";
    }

    @Test
    public void theModuleOfAnLxControllerIsSetUp() {
        pickModule();
        await(() -> setup.getSetupStep() == SetupStep.Name);
        // The controller recorded for the module's MAC must carry the LX type read from the
        // module.
        assertEquals(ControllerType.LXME2, ControllerManager.getInstance().controllerForStick(hosts.controller.mac).getType());
    }
}
