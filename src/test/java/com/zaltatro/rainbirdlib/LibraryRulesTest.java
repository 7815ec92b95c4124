/*
 * Checks single rules of the rainbird library directly, with no screens involved. It covers how
 * the ST8 processing reads queue and schedule replies, how weather adjustment settings set the
 * station and controller flags, and which ESP-Me queue command is auto-incrementing. It also
 * covers the length of an ESP-Me run-time page and how universal simulstations replies fill the
 * programs. Every controller comes from the shared ControllerManager, and data() wraps a hex
 * payload as a reply JSON.
 */
package com.zaltatro.rainbirdlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.controllerType.ControllerSIPProcessingInterface.FollowOrError;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.controllerType.ESPMESIPProcessing;
import com.zaltatro.rainbirdlib.controllerType.ST8SIPProcessing;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.ControllerQueueCommand.ST8QueueCommandResponse;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBProgramBasedController;
import com.zaltatro.rainbirdlib.rpc.RPCResponseManager;
import com.zaltatro.rainbirdlib.universal.UniversalRequestManager;
import com.zaltatro.rainbirdlib.universal.UniversalResponseProcessor;
import com.zaltatro.rainbirdlib.universal.dto.RBSimulstationsProgramResponse;
import com.zaltatro.standin.ControllerSip;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Faults in the rules the library's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ZaltaTroApplication.class)
public class LibraryRulesTest {

    /**
     * This is the singleton instance; each test still creates its own controller from it.
     */
    private final ControllerManager manager = ControllerManager.getInstance();

    // --- ST8/RZX (ST8SIPProcessing) ------------------------------------------------------------

    @Test
    public void st8QueuePageKeepsStationAndIrrigationTypeApart() throws Exception {
        ST8SIPProcessing processing = new ST8SIPProcessing(manager.createRBController(ControllerType.ST8X_WF2));
        // page 1: station 5, type 02 (manual), 0x012C seconds left
        ST8QueueCommandResponse queue = (ST8QueueCommandResponse) processing.interpretCurrentQueueResponse(data("BB01" + "0502012C" + "00000000" + "00000000"));
        // The first entry of the page must keep the station, the irrigation type and the time left
        // in their own fields.
        ST8QueueCommandResponse entry = queue.stationEntries.get(0);
        assertEquals(5, entry.getStation());
        assertEquals(2, entry.getIrrigationType());
        assertEquals(300, entry.getRemainingTime());
    }

    @Test
    public void st8GlobalPageIsAGoodReply() throws Exception {
        RBController controller = manager.createRBController(ControllerType.ST8X_WF2);
        // Setting the rain sensor to true first makes the reply's effect visible: after the read
        // it is false.
        controller.setRainSensor(true);
        FollowOrError result = new ST8SIPProcessing(controller).interpretScheduleResponse(data("A0000080"));
        assertEquals(FollowOrError.NO_ERROR, result);       // the presenters save only on NO_ERROR
        assertEquals(false, controller.isRainSensor());
    }

    // --- weather adjustment mask (RPCResponseManager) -------------------------------------------

    @Test
    public void zoneControllerWeatherCorrectionFollowsTheEnabledFlag() throws Exception {
        RBController controller = manager.createRBController(ControllerType.ST8X_WF);
        manager.createStationsForController(controller, "03");
        RPCResponseManager.getInstance().handleWeatherAdjustmentSettings(controller,
                new JSONObject("{\"globalDisable\":true,\"programOptOutMask\":\"01\"}"));
        // With globalDisable true, station 1 must read as off while the controller's own flag
        // reads as on.
        assertEquals(false, controller.getStationWithNumber(1).isWeatherCorrectionEnabled());
        assertEquals(true, controller.isWeatherCorrectionEnabled());
    }

    // --- queue lists (ControllerType) ----------------------------------------------------------

    @Test
    public void stationErrorQueueEntryIsAutoIncrementing() {
        assertTrue(ControllerType.ESP_ME.isCommandAutoInc("3D00"));
    }

    // --- ESP-Me run-time page (ESPMESIPProcessing) ----------------------------------------------

    @Test
    public void runTimePageKeepsItsLengthWhenProgramsLackTheStation() {
        RBProgramBasedController controller = (RBProgramBasedController) manager.createRBController(ControllerType.ESP_ME);
        manager.createStationsForController(controller, "03");
        controller.getStationWithNumber(1).setEnabled(true);        // enabled, but no run time in any program yet
        String page = ((ESPMESIPProcessing) controller.getCustomSIPProcessing()).generateProgramRunTimePage(new int[]{1});
        // The page is the header followed by two blocks of sixteen zero hex digits, so it keeps
        // its full length even though the enabled station has no run time.
        assertEquals("210080" + "0000000000000000" + "0000000000000000", page);
    }

    // --- universal simulstations per program (UniversalResponseProcessor) ----------------------

    @Test
    public void simulstationsPerProgramFillEveryProgram() {
        RBProgramBasedController controller = (RBProgramBasedController) manager.createRBController(ControllerType.ESP_2WIRE);
        // index pair 0..3 (LE), width, then one LE16 record per program
        String buffer = "0000" + "0300" + "02" + "0100" + "0200" + "0300" + "0400";
        // The last argument is the program count; the records 0100 to 0400 become simulstations 1
        // to 4 of programs 1 to 4.
        new UniversalResponseProcessor(ControllerType.ESP_2WIRE).processSimulstationsProgram(controller, buffer, 4);
        for (int program = 1; program <= 4; program++) {
            assertEquals(program, controller.getProgramWithNumber(program).getSimulstationsMax());
        }
    }

    @Test
    public void aBunchReadGivesEachProgramsSimulstations() {
        RBProgramBasedController controller = (RBProgramBasedController) manager.createRBController(ControllerType.ESP_2WIRE);
        ControllerSip sip = new ControllerSip("ESP_2WIRE");
        sip.cdtSet(0x21, 1, 0, 0, 2);   // program B runs two stations at once
        // The request built by UniversalRequestManager is answered by ControllerSip, and that
        // reply is parsed the same way a controller's reply would be.
        String reply = sip.handle(UniversalRequestManager.getInstance().getSimulstationsSettingsCommand(controller));
        RBSimulstationsProgramResponse read = null;
        for (Object block : new UniversalResponseProcessor(ControllerType.ESP_2WIRE).processResponse(reply).responseObjects) {
            if (block instanceof RBSimulstationsProgramResponse) read = (RBSimulstationsProgramResponse) block;
        }
        // Program B is index 1. A missing block yields 0, so the test fails on the assert rather
        // than on a null.
        assertEquals(2, read == null ? 0 : read.programUsesMasterValve[1]);
    }

    private static JSONObject data(String hex) throws Exception {
        // length counts bytes, two hex digits each, so "A0000080" gives 4.
        return new JSONObject().put("length", hex.length() / 2).put("data", hex);
    }
}
