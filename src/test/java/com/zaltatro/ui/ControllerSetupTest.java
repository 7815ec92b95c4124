package com.zaltatro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import com.zaltatro.R;
import com.zaltatro.presenter.ControllerSetupPresenter.SetupStep;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.rpc.RPCRequestManager;
import com.zaltatro.standin.StandIns;
import com.zaltatro.ui.provisioning.SelectAccessoryActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Sets up an ESP-TM2 stand-in over Wi-Fi; it is saved with the name given. */
public class ControllerSetupTest extends ControllerSetupSteps {

    @Test
    public void setsUpAnEspTm2OverWifiAndSavesItWithItsName() {
        // "Back Yard" is the name checked on the saved record at the end.
        reachPasswordStep("Back Yard");
        type(R.id.passwordText, "1234");
        type(R.id.repasswordText, "1234");
        next();
        await(() -> setup.getSetupStep() == SetupStep.WifiYesNo);
        assertEquals("1234", hosts.controller.password);

        // The label comes from the string resources, so the match follows the app's own text.
        clickButton(setup.getString(R.string.yes));
        await(() -> setup.getSetupStep() == SetupStep.Wifi);
        // the module's scan is offered, with the network it knows already chosen
        assertEquals("HomeNetwork", ((EditText) setup.findViewById(R.id.ssidText)).getText().toString());
        type(R.id.passwordText, "garden-hose");
        next();
        await(() -> "garden-hose".equals(hosts.controller.wifiPassword));
        // the module joins the home network and so does the phone again
        joinNetwork("HomeNetwork");
        // The Email step is awaited only after the phone reports the home SSID instead of the
        // hotspot joined in setUp.
        await(() -> setup.getSetupStep() == SetupStep.Email);

        // Declining the email step leads straight to Complete.
        clickButton(setup.getString(R.string.no));
        await(() -> setup.getSetupStep() == SetupStep.Complete);
        next();

        Intent home = shadowOf(setup).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        List<RBController> saved = ControllerManager.getInstance().getAllControllers();
        // The controller was already created at the name step, so exactly one record means the
        // final save reused that entry.
        assertEquals(1, saved.size());
        RBController controller = saved.get(0);
        assertEquals("Back Yard", controller.getName());
        assertEquals(ControllerType.ESP_TM2, controller.getType());
        // The entry created mid-wizard must be marked complete by the end.
        assertFalse(controller.isIncompleteRecord());
        assertEquals(hosts.controller.mac, controller.getControllerInfo().getNetworkInfo().getMacAddress());
        assertEquals("HomeNetwork", hosts.controller.wifiSsid);
    }
}
