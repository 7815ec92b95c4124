/*
 * Setup step screen that shows a retry message containing a Wi-Fi SSID supplied by the hosting
 * activity. onCreateView inflates the binding, and onActivityCreated, which runs after it, formats
 * the SSID into the message text.
 */
package com.zaltatro.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zaltatro.R;
import com.zaltatro.presenter.ControllerSetupPresenter;

import app.ui.binding.SetupWifiTryAgainBinding;

public class SetupTryAgainFragment extends SetupStepFragment {
    //region binding
    SetupWifiTryAgainBinding binding;
    //endregion

    interface SsidProvider {
        String getSsid();
    }

    public SetupTryAgainFragment() {
        super();
        // Tags this fragment as the WifiTryAgain step for the inherited setup-step handling.
        setupStep = ControllerSetupPresenter.SetupStep.WifiTryAgain;
    }

    //region lifecycle callbacks
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host activity must implement SsidProvider; otherwise this cast throws
        // ClassCastException.
        SsidProvider ssidProvider = (SsidProvider)requireActivity();
        String ssid = ssidProvider.getSsid();
        // The string resource must contain a format placeholder for the SSID; a null SSID is
        // formatted as the text null.
        binding.tryAgainText.setText(String.format(getString(R.string.setupTryAgainText), ssid));
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        super.onCreateView(inflater, container, savedInstanceState);

        binding = SetupWifiTryAgainBinding.inflate(inflater, container, false);

        return binding.getRoot();
    }
    //endregion
}
