/*
 * Exercises the controller library through the same entry points the screens call, with each test
 * building its controller from ControllerManager. Commands are created from their SIPCommandKeys
 * and checked as hex data, and hand-written replies go back through the matching decoder. Schedule
 * pages are parsed into the controller model and then generated again, so each page test is a
 * round trip. Universal replies go through UniversalResponseProcessor, and the encryption tests
 * pair encryptRequest with decryptRequest under the right and wrong passwords.
 */
package com.zaltatro.rainbirdlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.controllerType.ControllerSIPProcessingInterface.FollowOrError;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.controllerType.ESPMESIPProcessing;
import com.zaltatro.rainbirdlib.controllerType.ST8SIPProcessing;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.ControllerQueueCommand.MeQueueCommandResponse;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBProgram;
import com.zaltatro.rainbirdlib.model.RBProgramBasedController;
import com.zaltatro.rainbirdlib.model.RBRZXStation;
import com.zaltatro.rainbirdlib.rpc.RPCResponseManager;
import com.zaltatro.rainbirdlib.sipCommands.RPCTunnelSIP;
import com.zaltatro.rainbirdlib.sipCommands.SIPCommand;
import com.zaltatro.rainbirdlib.sipCommands.SIPCommandKeys;
import com.zaltatro.rainbirdlib.sipCommands.SIPCommandParameter;
import com.zaltatro.rainbirdlib.sipCommands.TunnelSIPResponse;
import com.zaltatro.rainbirdlib.universal.UniversalRequestManager;
import com.zaltatro.rainbirdlib.universal.UniversalResponseProcessor;
import com.zaltatro.rainbirdlib.universal.dto.RBCycleSoakRequestResponse;
import com.zaltatro.rainbirdlib.universal.dto.RBRuntimeStartTimeResponse;
import com.zaltatro.rainbirdlib.universal.UniversalPayloadResponse;
import com.zaltatro.rainbirdlib.utilities.RBEncryptionUtility;
import com.zaltatro.rainbirdlib.utilities.StringUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.util.Arrays;

/**
 * The controller library's jobs, each through the classes the presenters call: storing a
 * controller, the SIP command and reply of each controller family, a universal message, the
 * traffic encryption and the error replies. Replies are written by hand in the layouts the
 * library reads (res/raw/sipcommands.json, the *SIPProcessing page layouts, the CDT blocks).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ZaltaTroApplication.class)
public class LibraryJobsTest {

    /**
     * The manager is a shared singleton; each test creates its own controller in it rather than
     * relying on others.
     */
    private final ControllerManager manager = ControllerManager.getInstance();

    @Test
    public void storesAndReadsBackAControllerWithStationsProgramsAndStartTimes() {
        RBProgramBasedController controller = (RBProgramBasedController) manager.createRBController(ControllerType.ESP_ME);
        controller.setName("Front yard");
        manager.createStationsForController(controller, "07");          // available-stations mask: 1, 2, 3
        RBProgram a = controller.getProgramWithNumber(1);
        // Start times are minutes from midnight: 360 is 6:00 and 1110 is 18:30.
        a.getStartTimes().get(0).setMinutesFromMidnight(360);
        a.getStartTimes().get(1).setMinutesFromMidnight(1110);
        ESPMESIPProcessing processing = (ESPMESIPProcessing) controller.getCustomSIPProcessing();
        processing.interpretScheduleResponseString("A00080" + "000A000000000000" + "000F000000000000");  // run times of 1 and 2
        // updateController writes the controller record and updateStationsAndPrograms writes its
        // stations and programs; the read-back below needs both.
        manager.updateController(controller);
        manager.updateStationsAndPrograms(controller);

        // The controller is read back by id from storage, so the asserts check what was stored,
        // not the object built above.
        RBProgramBasedController stored = (RBProgramBasedController) manager.getController(controller.getId());
        assertEquals("Front yard", stored.getName());
        assertEquals(3, stored.getStations().size());
        RBProgram storedA = stored.getProgramWithNumber(1);
        assertEquals(360, storedA.getStartTimes().get(0).getMinutesFromMidnight());
        assertEquals(1110, storedA.getStartTimes().get(1).getMinutesFromMidnight());
        // The 10 and 15 come from the page parsed above, so run times survived storage along with
        // the start times.
        assertEquals(10, storedA.getStationProgramForStationId(stored.getStationWithNumber(1).getId()).getRunTime());
        assertEquals(15, storedA.getStationProgramForStationId(stored.getStationWithNumber(2).getId()).getRunTime());
    }

    @Test
    public void theControllersStationsAgainKeepTheZonesTheUserPutInUse() {
        RBController controller = manager.createRBController(ControllerType.ESP_TM2);
        manager.createStationsForController(controller, "07");          // zones 1, 2, 3, out of use
        controller.getStationWithNumber(2).setEnabled(true);             // the user puts zone 2 in use
        manager.updateStationsAndPrograms(controller);

        // Reporting the same mask again goes through station creation a second time; the zone-2
        // flag must survive it and the update, while zone 1 stays out of use.
        manager.createStationsForController(controller, "07");          // the controller reports them again
        manager.updateStationsAndPrograms(controller);

        RBController stored = manager.getController(controller.getId());
        assertTrue(stored.getStationWithNumber(2).isEnabled());
        assertFalse(stored.getStationWithNumber(1).isEnabled());
    }

    @Test
    public void espMeModelCheckStartTimesAndQueue() throws Exception {
        // the model check every connection starts with
        SIPCommand model = RPCTunnelSIP.createCommandInstanceFromKey(SIPCommandKeys.MODEL_AND_VERSION_REQUEST.getValue());
        assertEquals("02", model.getCommandJSON().getString("data"));
        // The reply is decoded against the command that asked for it, and its modelID value maps
        // to ESP_ME.
        TunnelSIPResponse reply = RPCTunnelSIP.decodeTunnelSIPResponse("{\"length\":5,\"data\":\"8200070209\"}", model);
        assertEquals(ControllerType.ESP_ME, ControllerType.valueFromModelId(reply.getReturnedValues().get("modelID")));

        RBProgramBasedController controller = programController(ControllerType.ESP_ME);
        ESPMESIPProcessing processing = (ESPMESIPProcessing) controller.getCustomSIPProcessing();
        // The page number passed in appears as the last two hex digits of the get command.
        assertEquals("200060", processing.createGetScheduleCommand(0x60));
        String page = "0168" + "0456" + "FFFF" + "FFFF" + "FFFF" + "FFFF";     // program 1: 6:00 and 18:30
        assertEquals(FollowOrError.NO_ERROR, processing.interpretScheduleResponse(data("A00060" + page)));
        assertEquals(360, controller.getProgramWithNumber(1).getStartTimes().get(0).getMinutesFromMidnight());
        // Generating program 1's start times gives back the page just read, under the set prefix
        // "21".
        assertEquals("210060" + page, processing.generateProgramStartTimePage(1));

        // queue page 0: 300 s left on station 3 of program 1
        MeQueueCommandResponse running = (MeQueueCommandResponse) processing.interpretCurrentQueueResponse(data("BB00" + "0000" + "012C" + "0000" + "03" + "01"));
        assertTrue(running.isActiveIrrigation);
        assertEquals(3, running.stationNum);
        // getRemainingTime gives the 300 s left.
        assertEquals(300, running.getRemainingTime());
    }

    @Test
    public void espTm2RainDelayAndRunTimePage() throws Exception {
        SIPCommand delay = RPCTunnelSIP.createCommandInstanceFromKey(SIPCommandKeys.RAIN_DELAY_REQUEST.getValue());
        assertEquals("36", delay.getCommandJSON().getString("data"));
        RBProgramBasedController controller = programController(ControllerType.ESP_TM2);
        // The handler both returns the delay in days and stores it on the controller as snooze.
        int days = RPCResponseManager.getInstance().handleRainDelayResponse(controller,
                RPCTunnelSIP.decodeTunnelSIPResponse("{\"length\":3,\"data\":\"B60003\"}", delay));
        assertEquals(3, days);
        assertEquals(3, controller.getSnooze());

        // run-time page 0x80 (stations 1 and 2), three programs per station on the TM2
        ESPMESIPProcessing processing = (ESPMESIPProcessing) controller.getCustomSIPProcessing();
        String page = "000A" + "0000" + "0005" + "0014" + "0000" + "0000";
        processing.interpretScheduleResponse(data("A00080" + page));
        long station1 = controller.getStationWithNumber(1).getId();
        assertEquals(10, controller.getProgramWithNumber(1).getStationProgramForStationId(station1).getRunTime());
        // Station 1's run times for programs 1 and 3 are read from the same page, which the
        // generator then reproduces.
        assertEquals(5, controller.getProgramWithNumber(3).getStationProgramForStationId(station1).getRunTime());
        assertEquals("210080" + page, processing.generateTM2ProgramRunTimePage(new int[]{1}));
    }

    @Test
    public void st8ActiveStationsAndStationPage() throws Exception {
        // This command takes a parameter, so it is cast to SIPCommandParameter; setParameter(0)
        // adds "00" to its data.
        SIPCommandParameter active = (SIPCommandParameter) RPCTunnelSIP.createCommandInstanceFromKey(SIPCommandKeys.CURRENT_STATIONS_ACTIVE_REQUEST.getValue());
        active.setParameter(0);
        assertEquals("3F00", active.getCommandJSON().getString("data"));
        // The decoded reply becomes the array of running station numbers, here only station 3.
        int[] running = RPCResponseManager.getInstance().handleStationsActiveResponse(
                RPCTunnelSIP.decodeTunnelSIPResponse("{\"length\":5,\"data\":\"BF04000000\"}", active));
        assertArrayEquals(new int[]{3}, running);

        RBController controller = manager.createRBController(ControllerType.ST8X_WF2);
        manager.createStationsForController(controller, "03");
        ST8SIPProcessing processing = (ST8SIPProcessing) controller.getCustomSIPProcessing();
        // On the ST8 the schedule command takes a station number, here station 1.
        assertEquals("200001", processing.createGetScheduleCommand(1));
        // 10 min, starts 6:00 and 18:30 (tens of minutes), four off, custom days Mon-Sun, sensor obeyed
        String page = "0A" + "24" + "6F" + "90" + "90" + "90" + "90" + "00" + "7F" + "00" + "80";
        assertEquals(FollowOrError.NO_ERROR, processing.interpretScheduleResponse(data("A00001" + page)));
        RBRZXStation station = (RBRZXStation) controller.getStationWithNumber(1);
        assertEquals(10, station.getRunTime());
        assertEquals(1110, station.getStartTimes().get(1).getMinutesFromMidnight());
        assertTrue(station.isSensorEnabled());
        // Building station 1's set command gives back the same page under the "21" prefix.
        assertEquals("210001" + page, processing.createSetScheduleCommand(1));
    }

    @Test
    public void universalRunTimesRequestAndReply() {
        RBController controller = manager.createRBController(ControllerType.ESP_ME3);
        // the request the block builder makes for program 1's run times, as the fixed queue list has it
        String request = UniversalRequestManager.legacyGetManualQueueCommands(controller)[2];
        assertEquals("0C200001000805000000000C0000000000050000000E00070B011500020000000000001500", request);
        // The legacy and current queue lists hold this request at different positions, 2 and 3.
        assertEquals(request, UniversalRequestManager.getManualQueueCommands(controller)[3]);

        // bunch-get reply: header, size, type 080B, 1 block: id 15 00 pad, p0-p0, s0-s3, width 2, seconds LE
        String reply = "8C2000010008050000000009000000000005000000" + "1700" + "080B" + "01"
                + "150000" + "0000" + "0000" + "0000" + "0300" + "02" + "5802" + "0000" + "8403" + "B004";
        UniversalPayloadResponse payload = new UniversalResponseProcessor(ControllerType.ESP_ME3).processResponse(reply);
        RBRuntimeStartTimeResponse runTimes = (RBRuntimeStartTimeResponse) payload.responseObjects.get(0);
        assertTrue(runTimes.isRunTimesLoaded);
        // Only the first four run times are compared, since the array may be longer; they are in
        // seconds.
        assertArrayEquals(new int[]{600, 0, 900, 1200}, Arrays.copyOf(runTimes.runTimes[0], 4));
    }

    @Test
    public void everyCycleAndSoakReplyReadByOneProcessorGivesItsTimes() {
        // the controller screens read every reply of a controller with one processor
        UniversalResponseProcessor processor = new UniversalResponseProcessor(ControllerType.ESP_ME3);
        // Both replies go through one processor and differ only in the first cycle value, so each
        // pass must report its own value and not the previous one.
        for (int cycle = 5; cycle <= 6; cycle++) {
            // bunch-get reply, 2 blocks: id 0A (cycle) / 0B (soak), rank 1, s0-s1, width 2, values LE
            String body = "02" + "0A0001" + "0000" + "0100" + "02" + "0" + cycle + "00" + "0A00"
                    + "0B0001" + "0000" + "0100" + "02" + "0300" + "0400";
            String reply = "8C2000010008050000000009000000000005000000" + "1B00" + "080B" + body;
            UniversalPayloadResponse payload = processor.processResponse(reply);
            RBCycleSoakRequestResponse cycleSoak = (RBCycleSoakRequestResponse) payload.responseObjects.get(0);
            assertArrayEquals(new int[]{cycle, 10}, Arrays.copyOf(cycleSoak.cycleMinutes, 2));
            assertArrayEquals(new int[]{3, 4}, Arrays.copyOf(cycleSoak.soakMinutes, 2));
        }
    }

    @Test
    public void encryptsARequestAndDecryptsIt() throws Exception {
        String request = "{\"id\":42,\"jsonrpc\":\"2.0\",\"method\":\"tunnelSip\",\"params\":{\"length\":1,\"data\":\"02\"}}";
        byte[] packet = RBEncryptionUtility.encryptRequest("secret", request);
        // SHA-256 of the (unpadded) request, the IV, then the zero-padded cipher text
        assertArrayEquals(StringUtils.stringToByteArrayHash(request), Arrays.copyOf(packet, 32));
        // 48 bytes are the 32-byte hash and the 16-byte IV; the cipher text after them comes in
        // whole 16-byte blocks.
        assertEquals(0, (packet.length - 48) % 16);
        // The flag is false for a request, whose hash covers the unpadded text; the next test
        // passes true for a reply, whose hash covers the padded text.
        assertEquals(request, RBEncryptionUtility.decryptRequest(false, "secret", packet));
    }

    @Test
    public void refusesAReplyUnderTheWrongKey() throws Exception {
        // a controller reply carries the hash of the padded text it encrypts
        String reply = "{\"id\":42,\"jsonrpc\":\"2.0\",\"result\":{\"length\":1,\"data\":\"01\"}}";
        byte[] padded = StringUtils.getPaddedByteArrayFromString(reply);
        // The padded text is encrypted so that the packet's hash covers the padded bytes, as a
        // controller reply's does.
        byte[] packet = RBEncryptionUtility.encryptRequest("secret", new String(padded, StandardCharsets.UTF_8));
        assertEquals(reply, RBEncryptionUtility.decryptRequest(true, "secret", packet));
        try {
            // A wrong password must throw InvalidKeyException; if it returns anything instead,
            // fail ends the test.
            RBEncryptionUtility.decryptRequest(true, "not-the-password", packet);
            fail("decrypted under the wrong key");
        } catch (InvalidKeyException expected) {
        }
    }

    @Test
    public void aNakReplyGivesItsReason() throws Exception {
        SIPCommand delay = RPCTunnelSIP.createCommandInstanceFromKey(SIPCommandKeys.RAIN_DELAY_SET_REQUEST.getValue());
        String nak = "{\"length\":2,\"data\":\"0004\"}";
        assertTrue(RPCTunnelSIP.checkForNak(nak));
        TunnelSIPResponse reply = RPCTunnelSIP.decodeTunnelSIPResponse(nak, delay);
        // A NAK decodes to its reason, INCOMPATIBLE_DATA, with no returned values.
        assertEquals(RPCTunnelSIP.ErrorReason.INCOMPATIBLE_DATA, reply.getError());
        assertTrue(reply.getReturnedValues().isEmpty());
    }

    // ---------------------------------------------------------------------------------------

    /** a stored program-based controller with stations 1 and 2, as setup leaves it */
    private RBProgramBasedController programController(ControllerType type) {
        RBProgramBasedController controller = (RBProgramBasedController) manager.createRBController(type);
        manager.createStationsForController(controller, "03");
        return controller;
    }

    private static JSONObject data(String hex) throws Exception {
        // The length is in bytes, two hex characters each; every caller passes an even-length
        // string.
        return new JSONObject().put("length", hex.length() / 2).put("data", hex);
    }
}
