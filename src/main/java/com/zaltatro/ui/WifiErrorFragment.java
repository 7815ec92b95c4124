/*
 * Setup step fragment bound to the WifiError step of the setup presenter, which shows its layout
 * through view binding.
 */
package com.zaltatro.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zaltatro.presenter.ControllerSetupPresenter;

import app.ui.binding.ControllerSetupWifiErrorBinding;

/**
 * Setup step shown when the module's status light matches no known state: start over.
 */
public class WifiErrorFragment extends SetupStepFragment {
    ControllerSetupWifiErrorBinding binding;

    public WifiErrorFragment() {
        super();
        // The step is set in the constructor, so it is already known before onCreateView runs.
        setupStep = ControllerSetupPresenter.SetupStep.WifiError;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // false: the fragment manager adds the returned root to the container itself.
        binding = ControllerSetupWifiErrorBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }
}
