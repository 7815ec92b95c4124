/*
 * Receives the results of pointing the RPC manager at a stick's IP and moves the setup screen on.
 * An empty error leads to a retry state, an already-connected callback or a model and version
 * request; a non-empty error shows that the stick could not be reached. Every callback here clears
 * the presenter's connecting flag.
 */
package com.zaltatro.presenter;

import com.zaltatro.common.ZaltaTro;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.rpc.RPCRequestManager;
import com.zaltatro.rainbirdlib.sipCommands.SIPCommandKeys;

class IpSetListener implements RPCRequestManager.OnIPSetListener {
    /**
     * Gives access to the retry flag, the presenter and the stick address chosen by
     * ConnectRunnable.
     */
    final ConnectRunnable parent;

    /**
     * Instantiates a new IP set listener.
     *
     * @param parent the runnable that set the target IP
     */
    IpSetListener(ConnectRunnable parent){
        this.parent = parent;
    }

    @Override
    public void connectionUpdate(String output) {
        parent.listener.presenter.view.showStickSetupProgress(ControllerSetupPresenter.StickSetupState.PROGRESS, output);
        ControllerSetupPresenterImpl.setConnecting(parent.listener.presenter, false);
    }

    @Override
    public void onControllerMismatch(ControllerMismatchType controllerMismatchType, String message) {
        ControllerSetupPresenterImpl.setConnecting(parent.listener.presenter, false);
    }

    @Override
    public void onIPset(String error) {
        try{

            if (error.isEmpty()){
                // During a Wi-Fi retry, only the RETRYING state is shown and no model request is
                // sent.
                if(parent.listener.retryWifi) {
                    parent.listener.presenter.view.showStickSetupState(ControllerSetupPresenter.StickSetupState.RETRYING);
                } else {

                    if(parent.listener.presenter.view.isStickConnected()) {
                        parent.listener.presenter.view.onStickConnected();
                    } else {

                        // A known, complete controller for this stick only needs the model and version request; otherwise run the setup request.
                        if(ControllerManager.getInstance().controllerForStick(parent.addressInfo.getStickMacAddr()) != null
                                && (parent.listener.presenter.getController() == null || !parent.listener.presenter.getController().isIncompleteRecord())){
                            RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.MODEL_AND_VERSION_REQUEST, parent.listener.presenter);
                        } else {
                            RPCRequestManager.getInstance().modelAndVersionRequestForSetUp(parent.addressInfo, parent.listener.presenter);
                        }

                    }
                }
            } else {
                // Any non-empty error text counts as a failure to connect.
                parent.listener.presenter.view.showStickSetupState(ControllerSetupPresenter.StickSetupState.UNABLE_TO_CONNECT);
            }
        } catch (Exception e) {
            parent.listener.presenter.view.showCommunicationError();
            ZaltaTro.sendAnalyticsException(ControllerSetupPresenterImpl.getTag(), "onIPset", e);
        }
        // Placed after the try and catch so the connecting flag is cleared on success, failure and
        // exception alike.
        ControllerSetupPresenterImpl.setConnecting(parent.listener.presenter, false);
    }
}
