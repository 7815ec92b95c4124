/*
 * Runs the whole Bluetooth provisioning with the module's correct key for HomeNetwork. The test
 * checks that the name step's zip and password reached the controller host, and that the Wi-Fi
 * SSID and key were written to it. It then passes the Email step if it appears and finishes at
 * Complete, which returns to MainActivity. Exactly one controller named Back Yard, of type ESP_TM2
 * and not flagged incomplete, must then be stored.
 */
package com.zaltatro.ui;

import static com.zaltatro.ui.ControllerSetupSteps.await;
import static com.zaltatro.ui.ControllerSetupSteps.findButton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zaltatro.R;
import com.zaltatro.presenter.ControllerSetupPresenter.SetupStep;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBController;

import org.junit.Test;

import java.util.List;

/** Provisions the Wi-Fi module over Bluetooth with a network from its scan; the controller is saved. */
public class BleSetupTest extends BleSetupSteps {

    @Test
    public void provisionsTheModuleOverBluetoothAndSavesTheController() {
        reachWifiStep("Back Yard");
        // These values were typed by reachWifiStep; seeing them on the host shows each step was
        // sent before the Wi-Fi step.
        assertEquals("1234", hosts.controller.password);
        assertEquals("92101", hosts.controller.zipCode);
        pickNetwork("HomeNetwork");
        type(R.id.passwordText, "garden-hose");
        next();
        // The host's wifiPassword changing is the signal that the join request arrived; the SSID
        // is checked only after that.
        await(() -> "garden-hose".equals(hosts.controller.wifiPassword));
        assertEquals("HomeNetwork", hosts.controller.wifiSsid);
        // the module restarts on the home network, where the app finds the controller
        await(() -> setup.getSetupStep() == SetupStep.Email || setup.getSetupStep() == SetupStep.Complete);
        // The setup may land on Email or go straight to Complete, so both are accepted; on Email
        // the No button skips it.
        if (setup.getSetupStep() == SetupStep.Email) {
            findButton(setup.findViewById(R.id.fragmentLayout), setup.getString(R.string.no)).performClick();
            await(() -> setup.getSetupStep() == SetupStep.Complete);
        }
        // The save button on the Complete step ends the setup and starts the home screen, whose
        // intent is checked next.
        next();

        Intent home = shadowOf(setup).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        List<RBController> saved = ControllerManager.getInstance().getAllControllers();
        assertEquals(1, saved.size());
        assertEquals("Back Yard", saved.get(0).getName());
        assertEquals(ControllerType.ESP_TM2, saved.get(0).getType());
        assertFalse(saved.get(0).isIncompleteRecord());
    }
}
