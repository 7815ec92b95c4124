package com.zaltatro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.rpc.RPCRequestManager;
import com.zaltatro.standin.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.function.BooleanSupplier;

/** The flow sensor screen against the stand-in ESP-ME3: a K-factor saved is read back from the controller. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ZaltaTroApplication.class)
public class FlowSensorJobTest {

    private StandIns hosts;
    private RBController controller;

    @Before
    public void setUp() throws Exception {
        hosts = StandIns.start("ESP_ME3", "secret").pointAppHere();
        Context context = ZaltaTroApplication.getContext();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNetwork");
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        controller = ControllerManager.getInstance().createRBController(ControllerType.ESP_ME3);
        controller.getControllerInfo().getNetworkInfo().setMacAddress(hosts.controller.mac);
        controller.getControllerInfo().setPassword("secret");
        controller.setSerialNumber(hosts.controller.sip.serial);
        ControllerManager.getInstance().updateController(controller);
    }

    @After
    public void tearDown() {
        RPCRequestManager.getInstance().disconnectClient();
        hosts.stop();
    }

    @Test
    public void savesTheKFactorAndReadsItBack() {
        NewFlowSensorHomepageActivity screen = open();
        screen.binding.kfactorEditText.setText("2.5");
        screen.binding.offsetEditText.setText("0.1");
        screen.binding.mainLayout.saveButton.performClick();
        await(() -> !screen.isFinishing() && ControllerManager.getInstance().getController(controller.getId()) != null
                && hosts.controller.sip.toString() != null && screen.binding.kfactorEditText.isEnabled());
        // a fresh screen loads the sensor data from the controller
        NewFlowSensorHomepageActivity again = open();
        assertEquals("2.5000", again.binding.kfactorEditText.getText().toString());
    }

    private NewFlowSensorHomepageActivity open() {
        Intent intent = new Intent(ZaltaTroApplication.getContext(), NewFlowSensorHomepageActivity.class)
                .putExtra("ControllerID_Extra", controller.getId());
        NewFlowSensorHomepageActivity screen = Robolectric.buildActivity(NewFlowSensorHomepageActivity.class, intent).setup().get();
        await(() -> screen.binding.kfactorEditText.getText().length() > 0);
        return screen;
    }

    private static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
