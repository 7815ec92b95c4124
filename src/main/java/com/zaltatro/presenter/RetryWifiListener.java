package com.zaltatro.presenter;

import com.zaltatro.rainbirdlib.rpc.StickAddressInfo;

/**
 * Passes a resolved stick address to a ConnectRunnable on the presenter's handler; retryWifi
 * decides whether a successful IP set shows RETRYING or goes on to the version request.
 */
class RetryWifiListener implements ControllerSetupPresenterImpl.OnProcessedListener {
    final boolean retryWifi;
    final ControllerSetupPresenterImpl presenter;

    /**
     * Instantiates a new retry WIFI listener.
     *
     * @param presenter the presenter
     * @param retryWifi the flag to retry WIFI or not
     */
    RetryWifiListener(ControllerSetupPresenterImpl presenter, boolean retryWifi){
        this.presenter = presenter;
        this.retryWifi = retryWifi;
    }

    @Override
    public void onProcessed(StickAddressInfo addressInfo) {
        presenter.mHandler.post(new ConnectRunnable(this, addressInfo));
    }
}
