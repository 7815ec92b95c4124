/*
 * Drives the setup to the Wi-Fi step, picks HomeNetwork and enters a password other than the
 * garden-hose key that BleSetupSteps gives the module for that network. The test waits for the
 * module's configState to reach 7. It then expects the invalid-password dialog, the step still at
 * Wifi, and no Wi-Fi password on the controller host.
 */
package com.zaltatro.ui;

import static com.zaltatro.ui.ControllerSetupSteps.await;
import static com.zaltatro.ui.ControllerSetupSteps.dialogTexts;
import static com.zaltatro.ui.ControllerSetupSteps.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaltatro.R;
import com.zaltatro.presenter.ControllerSetupPresenter.SetupStep;

import org.junit.Test;

/** A Wi-Fi password the module fails to join with is reported, and the Wi-Fi step stays for another try. */
public class BleSetupRefusesWrongWifiPasswordTest extends BleSetupSteps {

    @Test
    public void aWrongWifiPasswordReportedByTheModuleIsShown() {
        reachWifiStep("Back Yard");
        pickNetwork("HomeNetwork");
        type(R.id.passwordText, "leaky-hose");
        next();
        await(() -> module.configState == 7);
        // idle runs queued main-looper work so the dialog raised after the module's reply is
        // showing before the assertion reads it.
        idle();
        assertTrue(dialogTexts().contains(setup.getString(R.string.invalidWiFiPassword)));
        assertEquals(SetupStep.Wifi, setup.getSetupStep());
        assertEquals("", hosts.controller.wifiPassword);
    }
}
