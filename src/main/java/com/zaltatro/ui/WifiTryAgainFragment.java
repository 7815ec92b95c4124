package com.zaltatro.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zaltatro.presenter.ControllerSetupPresenter;

import app.ui.binding.SetupWifiFailedBinding;

/**
 * Setup step shown when the controller did not join the home Wi-Fi: look for it again or finish.
 */
public class WifiTryAgainFragment extends SetupStepFragment {
    SetupWifiFailedBinding binding;

    public WifiTryAgainFragment() {
        super();
        // Fixed at construction, so this fragment always stands for the WifiFailed step, whatever
        // state it is recreated from.
        setupStep = ControllerSetupPresenter.SetupStep.WifiFailed;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base setup runs first, and its view is ignored. The layout comes from
        // SetupWifiFailedBinding only.
        super.onCreateView(inflater, container, savedInstanceState);
        binding = SetupWifiFailedBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }
}
