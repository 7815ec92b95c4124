package com.zaltatro.rainbirdlib.rpc;

import static com.zaltatro.ControllerCalls.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.zaltatro.ControllerCalls;
import com.zaltatro.rainbirdlib.R;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.controllerType.ESPMESIPProcessing;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBProgram;
import com.zaltatro.rainbirdlib.model.RBProgramBasedController;
import com.zaltatro.rainbirdlib.sipCommands.RPCTunnelSIP;
import com.zaltatro.rainbirdlib.sipCommands.SIPCommandKeys;
import com.zaltatro.standin.StandIns;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The controller jobs through the app's own RPCRequestManager, against the stand-in controller
 * (ESP-Me, password "secret") and cloud that the test starts on this machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ZaltaTroApplication.class)
public class ControllerJobsTest {

    private StandIns hosts;
    private Activity activity;
    private RBController controller;

    @Before
    public void setUp() throws Exception {
        hosts = StandIns.start("ESP_ME", "secret").pointAppHere();
        Context context = ZaltaTroApplication.getContext();
        // the phone is on the home Wi-Fi
        phoneOnWifi("HomeNetwork");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the controller as setup stored it: MAC, serial and password
        controller = ControllerManager.getInstance().createRBController(ControllerType.ESP_ME);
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
    public void findsAndConnectsToTheController() {
        assertEquals("", connect());
        // found by discovery (reply on 33668), so the pinned HTTPS port was used, encrypted
        assertEquals("https", hosts.controller.lastScheme);
        assertTrue(hosts.controller.lastEncrypted);
    }

    @Test
    public void readsTheScheduleIntoTheDatabase() {
        assertEquals("", connect());
        RPCResponse stations = sip("0300");
        RPCResponseManager.getInstance().handleAvailableStationsResponse(controller,
                RPCTunnelSIP.decodeTunnelSIPResponse(stations.getResult(), ((SIPRPCResponse) stations).getSentCommand()));
        controller = ControllerManager.getInstance().getController(controller.getId());
        ESPMESIPProcessing processing = (ESPMESIPProcessing) controller.getCustomSIPProcessing();
        List<Integer> pages = new ArrayList<>(List.of(0x00));
        for (int i = 0; i < 4; i++) { pages.add(0x10 + i); pages.add(0x60 + i); }
        for (int i = 0; i < processing.getRunTimePages(); i++) pages.add(0x80 + i);
        for (int page : pages) {
            RPCResponse reply = custom(processing.createGetScheduleCommand(page));
            processing.interpretScheduleResponse(json(reply));
        }
        // what the detail screen does once the last page is in (restoreProgramsSeasonalAdjust)
        ControllerManager.getInstance().updateStationsAndPrograms(controller);

        RBProgramBasedController stored = (RBProgramBasedController) ControllerManager.getInstance().getController(controller.getId());
        assertEquals(6, stored.getStations().size());
        RBProgram a = stored.getProgramWithNumber(1), b = stored.getProgramWithNumber(2);
        assertEquals(360, a.getStartTimes().get(0).getMinutesFromMidnight());
        assertEquals(1110, a.getStartTimes().get(1).getMinutesFromMidnight());
        assertEquals(10, a.getStationProgramForStationId(stored.getStationWithNumber(1).getId()).getRunTime());
        assertEquals(15, a.getStationProgramForStationId(stored.getStationWithNumber(2).getId()).getRunTime());
        assertEquals(20, b.getStationProgramForStationId(stored.getStationWithNumber(4).getId()).getRunTime());
        assertEquals(2, b.getFrequency().getCyclicDays());
    }

    @Test
    public void setsARainDelayAndReadsItBack() {
        assertEquals("", connect());
        List<RPCResponse> replies = new ArrayList<>();
        RPCRequestManager.getInstance().setRainDelay(3, callback(replies));
        await(() -> !replies.isEmpty());
        SIPRPCResponse reply = (SIPRPCResponse) replies.get(0);
        assertEquals(SIPCommandKeys.RAIN_DELAY_REQUEST.getCode(), reply.getSentCommand().getCommand());
        int days = RPCResponseManager.getInstance().handleRainDelayResponse(controller,
                RPCTunnelSIP.decodeTunnelSIPResponse(reply.getResult(), reply.getSentCommand()));
        assertEquals(3, days);
        assertEquals(3, controller.getSnooze());
        assertEquals(3, hosts.controller.sip.rainDelayDays);
    }

    @Test
    public void refusesAWrongPassword() {
        controller.getControllerInfo().setPassword("not-the-password");
        assertEquals(ZaltaTroApplication.getContext().getString(R.string.badPasswordError), connect());
    }

    // ---------------------------------------------------------------------------------------

    /** setCurrentTargetIP as the controller screens call it; returns what onIPset got */
    private String connect() {
        String[] result = {null};
        RPCRequestManager.getInstance().setCurrentTargetIP(activity, "", controller, new RPCRequestManager.OnIPSetListener() {
            @Override public void connectionUpdate(String message) { }
            @Override public void onControllerMismatch(ControllerMismatchType type, String message) { result[0] = "mismatch " + type + " " + message; }
            @Override public void onIPset(String host) { result[0] = host; }
        });
        await(() -> result[0] != null);
        return result[0];
    }

    private RPCResponse sip(String hex) {
        return ControllerCalls.sip(SIPCommandKeys.codeToCommand.get(hex.substring(0, 2)), Integer.parseInt(hex.substring(2), 16));
    }

    private static JSONObject json(RPCResponse response) {
        try {
            return new JSONObject(response.getResult());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
