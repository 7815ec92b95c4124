/*
 * Shows the setup page where the user names the controller that setup found. The two-argument
 * constructor keeps the controller, which onCreateView uses to prefill the name box. The host then
 * reads the typed name back through getEnteredName once the view exists.
 */
package com.zaltatro.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zaltatro.presenter.ControllerSetupPresenter;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.model.RBController;

import app.ui.binding.ControllerSetupNameBinding;

/**
 * Setup step where the user names the controller that setup found.
 */
public class ControllerNameFragment extends SetupStepFragment {
    ControllerSetupNameBinding binding;
    private boolean isBleSetup;

    /**
     * What the name step asks of the setup screen that hosts it.
     */
    public interface SetupHost {
        ControllerType getController();

        int getStationCount();

        boolean isStickConnected();

        void setControllerAlreadySetup(boolean alreadySetup);

        void setBleDeviceName(String name);
    }

    public ControllerNameFragment() {
        super();
        setupStep = ControllerSetupPresenter.SetupStep.Name;
    }

    /**
     * Chains to the no-argument constructor first, so the Name step is set before the controller
     * and BLE flag are stored.
     */
    public ControllerNameFragment(SetupHost host, RBController controller, boolean isBleSetup) {
        this();
        this.controller = controller;
        this.isBleSetup = isBleSetup;
    }

    /**
     * The name as typed, without surrounding blanks.
     */
    public String getEnteredName() {
        // Surrounding spaces are dropped, so "  Garden " comes back as "Garden", and input made
        // only of spaces comes back empty.
        return binding.nameInput.getText().toString().trim();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        binding = ControllerSetupNameBinding.inflate(inflater, container, false);
        // The box is prefilled only when a controller with a name was handed in; otherwise it
        // starts empty.
        if (controller != null && controller.getName() != null) {
            binding.nameInput.setText(controller.getName());
        }
        return binding.getRoot();
    }
}
