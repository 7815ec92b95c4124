/*
 * Saves a watering delay for one controller. onSave stores the day count on the model, then uses
 * the inherited requestOnReconnect to reach the controller. Once connected, it saves the
 * controller locally and records a change timestamp. It sends the delay through either the
 * universal seasonal-adjust request or the plain rain-delay RPC. Replies and failures from those
 * requests are passed unchanged to the view.
 */
package com.zaltatro.presenter;

import com.zaltatro.common.AnalyticsScreens;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBProgram;
import com.zaltatro.rainbirdlib.model.RBProgramBasedController;
import com.zaltatro.rainbirdlib.rpc.RPCCall;
import com.zaltatro.rainbirdlib.rpc.RPCRequestManager;
import com.zaltatro.rainbirdlib.rpc.RPCResponse;
import com.zaltatro.rainbirdlib.rpc.UpdateFromRPC;
import com.zaltatro.rainbirdlib.universal.UniversalRequestManager;
import com.zaltatro.rainbirdlib.universal.dto.RBSeasonalAdjustRequest;
import com.zaltatro.ui.uiHelpers.ControllerTimestamps;

import callbacks.ControllerDelayWateringView;

import java.util.ArrayList;

import org.json.JSONObject;

public class ControllerDelayWateringPresenterImpl extends BasePresenterImpl<ControllerDelayWateringView> implements ControllerDelayWateringPresenter, UpdateFromRPC {

    public ControllerDelayWateringPresenterImpl(ControllerDelayWateringView view, RBController controller) {
        this.view = view;
        setController(controller);
    }

    @Override
    public void communicationFailure(RPCCall rpcCall, JSONObject paramsToSend, String error) {
        view.communicationFailure(rpcCall,paramsToSend,error);
    }

    @Override
    public void didUpdateDataFromRPC(RPCCall rpcCall, RPCResponse rpcResponse) {
        view.didUpdateDataFromRPC(rpcCall,rpcResponse);
    }

    @Override
    public void onSave(int numberOfDays){
        // The model is updated before reconnecting, so the new value stays on the in-memory
        // controller even if the reconnect fails.
        mController.setSnooze(numberOfDays);

        requestOnReconnect(mController.getControllerInfo().getNetworkInfo(), new Runnable() {
            @Override
            public void run() {
                ControllerManager.getInstance().updateController(mController);
                ControllerManager.getInstance().updateStationsAndPrograms(mController);
                ControllerTimestamps.recordControllerChange(mController);
                // Universal controllers other than ESP 2-wire get the delay bundled with every
                // program's seasonal adjust value and the rain sensor flag, so those values are
                // resent unchanged alongside it.
                if (mController.getType().isUniversalBased()&& (!mController.getType().isESP2WIRE())) {
                    RBSeasonalAdjustRequest params = new RBSeasonalAdjustRequest(mController.getType());
                    ArrayList<RBProgram> programs = ((RBProgramBasedController) mController).getPrograms();
                    // Program i goes in slot i, so with 3 programs startProgram is 0 and
                    // endProgram is 2. If seasonalAdjust has fewer slots than there are programs,
                    // this throws.
                    for (int i=0; i<programs.size(); i++) {
                        params.seasonalAdjust[i] = programs.get(i).getSeasonalAdjust();
                    }
                    params.startProgram = 0;
                    params.endProgram = programs.size() - 1;
                    params.rainSensor = mController.isRainSensor()?0:1; // rain sensor flag is sent inverted
                    params.rainDelay = numberOfDays;
                    UniversalRequestManager.getInstance().setSeasonalAdjustRainSensor(params, ControllerDelayWateringPresenterImpl.this);
                } else {
                    RPCRequestManager.getInstance().setRainDelay(numberOfDays, ControllerDelayWateringPresenterImpl.this);
                }
                ZaltaTro.sendAnalyticsEvent(mController, AnalyticsScreens.editDelayWateringScreen, "changed " + numberOfDays);
            }
        });
    }
}
