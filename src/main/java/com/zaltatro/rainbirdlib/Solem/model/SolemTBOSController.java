/*
 * Drives a TBOS controller over BLE through a phase number and a request list inherited from
 * SolemController. Most operations set mPhase and any parameter fields, then call sendCommand,
 * which rebuilds mRequests from mFrameManager frames for that phase. It then runs them on the
 * BleManager connection, or calls connect with this controller when not connected. The phase-20
 * manual operations send an install-code request first and park the actual action in
 * mManualRequests. manualRequest later moves the parked requests into mRequests under phase 8.
 */
package com.zaltatro.rainbirdlib.Solem.model;

import com.zaltatro.rainbirdlib.Solem.ble.BleManager;
import com.zaltatro.rainbirdlib.Solem.integration.SolemControllers;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.model.RBStation;

public class SolemTBOSController extends SolemController {


    public SolemTBOSController(ControllerType type) {
        super();
        setType(type);
    }


    /**
     * Sends whatever a phase-20 call parked. Because mManualRequests is cleared after copying,
     * each parked action is sent once, and a call with nothing parked sends an empty list.
     */
    @Override
    public void manualRequest() {
        mPhase = 8;
        mRequests.clear();
        mRequests.addAll(mManualRequests);
        mManualRequests.clear();
        if (BleManager.getInstance().isConnected())
            BleManager.getInstance().execRequests(mRequests);
        else
            BleManager.getInstance().connect(this);
    }

    @Override
    public void readConfiguration() {
        mPhase = 1;
        sendCommand();
    }

    @Override
    public void identification() {
        mPhase = 2;
        sendCommand();
    }

    @Override
    public void readState() {
        mPhase = 3;
        sendCommand();
    }

    @Override
    public void writeConfiguration(SolemController newController) {
        mPhase = 4;
        sendCommand();
    }

    @Override
    public void readSecurityCode() {
        mPhase = 13;
        sendCommand();
    }

    /**
     * The code is kept in mNewCode for phase 6 to read.
     */
    @Override
    public void writeSecurityCode(int code) {
        mPhase = 6;
        mNewCode = code;
        sendCommand();
    }

    /**
     * The delay is kept for phase 17; a delay of 0 also adds a full re-read of the controller.
     */
    @Override
    public void backupRestoreRequest(int delay) {
        mPhase = 17;
        newBackupDelay = delay;
        sendCommand();
    }

    @Override
    public void cancelBackupRestoreRequest() {
        mPhase = 16;
        sendCommand();
    }

    @Override
    public void saveBackupRequest() {
        mPhase = 14;
        sendCommand();
    }

    @Override
    public void factoryResetRequest() {
        mPhase = 15;
        sendCommand();
    }

    /**
     * The name is kept in mNewName for phase 7 to read.
     */
    @Override
    public void writeName(String name) {
        mNewName = name;
        mPhase = 7;
        sendCommand();
    }


    @Override
    public void identificationInstall() {
        mPhase = 18;
        sendCommand();
    }

    /**
     * Phase 19 reads both the stored name and the stored code.
     */
    @Override
    public void exitInstall(String name, int code) {
        mPhase = 19;
        mNewName = name;
        mNewCode = code;
        sendCommand();
    }

    /**
     * Appends a status request after the manual-on frames so the state is read back. Unlike the
     * other methods, when not connected it ends the connection before connecting.
     */
    @Override
    public void irriStateOn() {
        mPhase = 8;
        mRequests.clear();
        mRequests.addAll(mFrameManager.manualOnRequest());
        mRequests.addAll(mFrameManager.statusRequest());


        if (BleManager.getInstance().isConnected())
            BleManager.getInstance().execRequests(mRequests);
        else {
            BleManager.getInstance().endConnection();
            BleManager.getInstance().connect(this);
        }
    }

    @Override
    public void irriStateOff(int offtime) {
        mPhase = 8;
        mRequests.clear();
        mRequests.addAll(mFrameManager.manualOffRequest(offtime));
        mRequests.addAll(mFrameManager.statusRequest());
        if (BleManager.getInstance().isConnected())
            BleManager.getInstance().execRequests(mRequests);
        else
            BleManager.getInstance().connect(this);
    }

    /**
     * The run-program frames are only parked here; the install-code request is the only one sent
     * now, and manualRequest sends the parked frames.
     */
    @Override
    public void irriManualRunProgramRequest(int ProgramNumber) {
        mPhase = 20;
        mRequests.clear();
        mRequests.addAll(mFrameManager.installCodeRequest());

        mManualRequests.clear();
        mManualRequests.addAll(mFrameManager.manualRunProgramRequest(ProgramNumber));

        if (BleManager.getInstance().isConnected())
            BleManager.getInstance().execRequests(mRequests);
        else
            BleManager.getInstance().connect(this);

    }

    @Override
    public void irriManualRunValveRequest(int valveNumber, int durationMinutes) {
        mPhase = 20;
        mRequests.clear();
        mRequests.addAll(mFrameManager.installCodeRequest());

        mManualRequests.clear();
        // The valve index is made 1-based and the minutes multiplied by 60; for example, valve 0
        // for 5 minutes builds testValvesRequest(300, 1).
        mManualRequests.addAll(mFrameManager.testValvesRequest(durationMinutes * 60, valveNumber + 1));

        if (BleManager.getInstance().isConnected())
            BleManager.getInstance().execRequests(mRequests);
        else
            BleManager.getInstance().connect(this);

    }

    @Override
    public void irriManualTestValvesRequest(int duration) {
        mPhase = 20;
        mRequests.clear();
        mRequests.addAll(mFrameManager.installCodeRequest());

        mManualRequests.clear();
        // The duration is multiplied by 60 before it reaches the frame builder, so 2 becomes 120.
        mManualRequests.addAll(mFrameManager.manualRunValvesRequest(duration * 60));

        if (BleManager.getInstance().isConnected())
            BleManager.getInstance().execRequests(mRequests);
        else
            BleManager.getInstance().connect(this);

    }

    @Override
    public void irriManualStopRequest() {
        // Parks the stop frames behind an install-code request, like the other phase-20 methods.
        mPhase = 20;
        mRequests.clear();
        mRequests.addAll(mFrameManager.installCodeRequest());
        mManualRequests.clear();
        mManualRequests.addAll(mFrameManager.manualStopRequest());

        if (BleManager.getInstance().isConnected())
            BleManager.getInstance().execRequests(mRequests);
        else
            BleManager.getInstance().connect(this);
    }

    /**
     * Phases with no case here, such as 8 or 20, leave mRequests empty, yet the empty list is
     * still executed, or a connection started.
     */
    protected void sendCommand() {
        mRequests.clear();
        switch (mPhase) {
            case 1:
                mRequests.addAll(mFrameManager.statusRequest());
                mRequests.addAll(mFrameManager.setTimeRequest());
                mRequests.addAll(mFrameManager.readCaracRequest());
                mRequests.addAll(mFrameManager.readConfigRequest());
                break;
            case 2:
                mRequests.addAll(mFrameManager.identificationRequest());
                break;
            case 3:
                mRequests.addAll(mFrameManager.statusRequest());
                break;
            case 4:
                // Loops over this controller's station count but reads names from the copy
                // controller, so setCpyController must be called first with at least as many
                // stations. Output names are written with 0-based indexes.
                mRequests.addAll(mFrameManager.configurationRequest(SolemControllers.getCpyController()));
                for (int i = 0; i < getStations().size(); i++) {
                    RBStation station = SolemControllers.getCpyController().getStations().get(i);
                    mRequests.addAll(mFrameManager.writeOutputName(station.getName(), i));
                }
                break;
            case 6:
                mRequests.addAll(mFrameManager.writeCode(mNewCode));
                break;
            case 7:
                mRequests.addAll(mFrameManager.writeNameRequest(mNewName));
                break;
            case 13:
                mRequests.addAll(mFrameManager.installCodeRequest());
                break;
            case 14:
                mRequests.addAll(mFrameManager.saveBackupRequest());
                break;
            // A factory reset is followed by identification, install code and then the same four
            // requests as phase 1, in that order.
            case 15:
                mRequests.addAll(mFrameManager.factoryResetRequest());
                mRequests.addAll(mFrameManager.identificationRequest());
                mRequests.addAll(mFrameManager.installCodeRequest());
                mRequests.addAll(mFrameManager.statusRequest());
                mRequests.addAll(mFrameManager.setTimeRequest());
                mRequests.addAll(mFrameManager.readCaracRequest());
                mRequests.addAll(mFrameManager.readConfigRequest());
                break;
            case 16:
                mRequests.addAll(mFrameManager.cancelRestoreBackupRequest());
                break;
            case 17:
                mRequests.addAll(mFrameManager.restoreBackupRequest(newBackupDelay));
                // An immediate restore is followed by a full re-read of the controller
                if (newBackupDelay == 0) {
                    mRequests.addAll(mFrameManager.identificationRequest());
                    mRequests.addAll(mFrameManager.installCodeRequest());
                    mRequests.addAll(mFrameManager.statusRequest());
                    mRequests.addAll(mFrameManager.setTimeRequest());
                    mRequests.addAll(mFrameManager.readCaracRequest());
                    mRequests.addAll(mFrameManager.readConfigRequest());
                }
                break;
            case 18:
                // Reads identity, install code and characteristics, but not status or
                // configuration.
                mRequests.addAll(mFrameManager.identificationRequest());
                mRequests.addAll(mFrameManager.installCodeRequest());
                mRequests.addAll(mFrameManager.readCaracRequest());
                break;
            case 19:
                // Writes the name, ends installation with the stored code, then sets the time.
                mRequests.addAll(mFrameManager.installNameRequest(mNewName));
                mRequests.addAll(mFrameManager.installEndRequest(mNewCode));
                mRequests.addAll(mFrameManager.setTimeRequest());
                break;
        }
        if (BleManager.getInstance().isConnected())
            BleManager.getInstance().execRequests(mRequests);
        else
            BleManager.getInstance().connect(this);
    }
}
