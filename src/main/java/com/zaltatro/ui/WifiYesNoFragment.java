/*
 * Setup step fragment bound to the WifiYesNo step of the setup presenter, which shows its layout
 * through view binding.
 */
package com.zaltatro.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zaltatro.presenter.ControllerSetupPresenter;

import app.ui.binding.SetupWifiYesNoBinding;

/**
 * Setup step that asks whether the controller should join the home Wi-Fi.
 */
public class WifiYesNoFragment extends SetupStepFragment {
    SetupWifiYesNoBinding binding;

    public WifiYesNoFragment() {
        super();
        // The step is set in the constructor, so it is known before any view exists.
        setupStep = ControllerSetupPresenter.SetupStep.WifiYesNo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // false: the fragment manager adds the returned root to the container itself.
        binding = SetupWifiYesNoBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }
}
