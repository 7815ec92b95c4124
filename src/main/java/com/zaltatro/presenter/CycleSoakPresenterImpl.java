/*
 * Loads and saves each zone's cycle and soak minutes for one controller through
 * UniversalRequestManager, which answers through the UpdateFromRPC callbacks below. The state
 * field records whether a load or a save was last started, so the shared reply handler knows
 * whether to copy values into the stations or just report the save. Edits from setMaxCycle and
 * setMinSoak change only the in-memory stations, and save sends whatever they hold.
 */
package com.zaltatro.presenter;

import com.zaltatro.R;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBStation;
import com.zaltatro.rainbirdlib.rpc.RPCCall;
import com.zaltatro.rainbirdlib.rpc.RPCResponse;
import com.zaltatro.rainbirdlib.rpc.UpdateFromRPC;
import com.zaltatro.rainbirdlib.sipCommands.SIPCommandKeys;
import com.zaltatro.rainbirdlib.universal.UniversalPayloadResponse;
import com.zaltatro.rainbirdlib.universal.UniversalRequestManager;
import com.zaltatro.rainbirdlib.universal.UniversalResponseProcessor;
import com.zaltatro.rainbirdlib.universal.dto.RBCycleSoakRequestResponse;

import callbacks.CycleSoakView;

import java.util.ArrayList;

import org.json.JSONObject;

public class CycleSoakPresenterImpl extends BasePresenterImpl<CycleSoakView> implements CycleSoakPresenter,
        UpdateFromRPC {
    private static final String TAG = "CycleSoakPresenterImpl";
    private UniversalResponseProcessor universalResponse;

    private enum PresenterState { NONE, SAVING, LOADING_CYCLE_SOAK_DATA }
    /**
     * Not set until the first load or save, so a reply arriving before either matches no state
     * branch.
     */
    private PresenterState state;

    public CycleSoakPresenterImpl(CycleSoakView view) {
        super();
        this.view = view;
    }

    @Override
    public void loadController(long id) {
        RBController c = ControllerManager.getInstance().getController(id);
        if (c != null) {
            setController(c);
            view.showController(c);
        }
    }

    @Override
    public void loadCycleAndSoakZone() {
        // Set before the request is sent, since the reply comes back later through
        // didUpdateDataFromRPC and is read against this state.
        state = PresenterState.LOADING_CYCLE_SOAK_DATA;
        UniversalRequestManager.getInstance().getCycleSoak(getController(), this);
    }

    @Override
    public void save() {
        state = PresenterState.SAVING;
        // Built from the controller's current stations, so the edits made through setMaxCycle and
        // setMinSoak are what gets sent.
        RBCycleSoakRequestResponse cycleSoak = new RBCycleSoakRequestResponse(getController());
        UniversalRequestManager.getInstance().setCycleSoak(getController(), cycleSoak, this);
    }

    @Override
    public void setMaxCycle(RBStation zone, int maxCycle) {
        // Changes the in-memory station only; nothing reaches the controller until save is called.
        zone.getFlow().cycleMinutes = maxCycle;
    }

    @Override
    public void setMinSoak(RBStation zone, int minSoak) {
        zone.getFlow().soakMinutes = minSoak;
    }


    /**
     * @param call the call
     * @param data the request data
     * @param t    the error message
     */
    @Override
    public void communicationFailure(RPCCall call, JSONObject data, String t) {
        view.showError(t);
    }


    /**
     * @param call     the call
     * @param response the response
     */
    @Override
    public void didUpdateDataFromRPC(RPCCall call, RPCResponse response) {
        // Only tunnelled SIP replies are handled; replies to other calls are ignored.
        switch (call) {
            case TUNNEL_SIP:
                handleCustomSIPCommands(response);
                break;
        }
    }

    protected void handleCustomSIPCommands(RPCResponse response) {
        if (response == null || response.getResult() == null) {
            return;
        }
        try {
            JSONObject jResult = new JSONObject(response.getResult());
            String data = jResult.getString("data");
            // The first two characters of the data string are the command code looked up in
            // codeToCommand.
            String command = data.substring(0, 2);
            SIPCommandKeys key = SIPCommandKeys.codeToCommand.get(command);
            // An acknowledge response carries the acknowledged command code next
            if (key == SIPCommandKeys.ACKNOWLEDGE_RESPONSE) {
                command = jResult.getString("data").substring(2, 4);
                key = SIPCommandKeys.codeToCommand.get(command);
            }
            UniversalPayloadResponse payloadResponse;
            RBCycleSoakRequestResponse cycleSoakRequestResponse;
            // A code missing from codeToCommand leaves key null, and switching on null throws,
            // which the catch below turns into an unknown-error message.
            switch (key) {
                case UNIVERSAL_MESSAGE_TRANSPORT_RESPONSE:
                    universalResponse = new UniversalResponseProcessor(getController().getType());
                    payloadResponse = universalResponse.processResponse(data);
                    if (payloadResponse != null && payloadResponse.hasError) {
                        view.showError(ZaltaTroApplication.getContext().getString(R.string.unknownError));
                    } else if (state == PresenterState.LOADING_CYCLE_SOAK_DATA) {
                        // Station i takes entry i of the cycle and soak arrays, so with three
                        // stations entries 0 to 2 are copied; the arrays must be at least as long
                        // as the station list.
                        cycleSoakRequestResponse = (RBCycleSoakRequestResponse) payloadResponse.responseObjects.get(0);
                        ArrayList<RBStation> rbStations = getController().getStations();
                        for (int i = 0; i < rbStations.size(); i++) {
                            rbStations.get(i).getFlow().cycleMinutes =  cycleSoakRequestResponse.cycleMinutes[i];
                            rbStations.get(i).getFlow().soakMinutes =  cycleSoakRequestResponse.soakMinutes[i];
                        }
                        view.showCycleSoak();
                    } else if (state == PresenterState.SAVING) {
                        // A save only needs its acknowledgement; no values are read back.
                        view.onSaved();
                    }
                    break;
            }
        } catch (Exception e) {
            // Any parse or cast failure is reported to analytics and shown as a generic error.
            ZaltaTro.sendAnalyticsException(TAG, "handleCustomSIPCommands", e);
            view.showError(ZaltaTroApplication.getContext().getString(R.string.unknownError));
        }
    }
}
