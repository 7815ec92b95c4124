/*
 * Posted to the setup presenter's handler once a stick address lookup ends, this either reports
 * that no stick was found or points the RPC request manager at the stick's IP. In the second case
 * it hands the follow-up to an IpSetListener that holds this runnable. It clears the presenter's
 * connecting flag only when it reports a failure itself; otherwise the listener's callbacks do
 * that.
 */
package com.zaltatro.presenter;

import com.zaltatro.common.ZaltaTro;
import com.zaltatro.rainbirdlib.rpc.RPCRequestManager;
import com.zaltatro.rainbirdlib.rpc.StickAddressInfo;

import utils.DeviceUtils;

class ConnectRunnable implements Runnable {
    final StickAddressInfo addressInfo;
    final RetryWifiListener listener;

    /**
     * Instantiates a new connect runnable.
     *
     * @param listener   the listener
     * @param addressInfo    the addressInfo
     */
    ConnectRunnable(RetryWifiListener listener, StickAddressInfo addressInfo){
        this.listener = listener;
        this.addressInfo = addressInfo;
    }

    @Override
    public void run() {

        try {
            if(addressInfo == null){
                // With no address, non-Samsung devices report the failure at once, while Samsung
                // devices report it only after the Samsung attempt has already been tried.
                if ((!DeviceUtils.isSamsung() || ControllerSetupPresenterImpl.isSamsungAlreadyTried(listener.presenter))) {
                    listener.presenter.view.showStickSetupState(ControllerSetupPresenter.StickSetupState.UNABLE_TO_CONNECT);
                    ControllerSetupPresenterImpl.setConnecting(listener.presenter, false);
                }
            } else {
                // The listener is given this runnable so its callbacks can reach the retry
                // listener, the presenter and the stick address.
                RPCRequestManager.getInstance().setCurrentTargetIP(addressInfo.getStickIpAddr(), false, new IpSetListener(this));
            }

            listener.presenter.view.showStickSetupState(ControllerSetupPresenter.StickSetupState.CONNECTING);
        } catch (Exception e) {
            listener.presenter.view.showCommunicationError();
            ZaltaTro.sendAnalyticsException(ControllerSetupPresenterImpl.getTag(), "onPostExecute", e);
        }

    }
}
