/*
 * Shows the Intro3 help page, used when no controller hotspot is found. The constructor records
 * that setup step, and onCreateView runs the base setup before inflating the page's layout.
 */
package com.zaltatro.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zaltatro.presenter.ControllerSetupPresenter;

import app.ui.binding.SetupIntro3Binding;

/**
 * Setup help when the phone sees no controller hotspot.
 */
public class NoNetworksFragment extends SetupStepFragment {
    SetupIntro3Binding binding;

    public NoNetworksFragment() {
        super();
        setupStep = ControllerSetupPresenter.SetupStep.Intro3;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // With attachToRoot false, the fragment manager adds the returned root itself.
        binding = SetupIntro3Binding.inflate(inflater, container, false);
        return binding.getRoot();
    }
}
