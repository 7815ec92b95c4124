/*
 * Shows the Intro2 page of controller setup, the one shown while the phone looks for the
 * controller's hotspot. The constructor tags the fragment with its setup step, and onCreateView
 * runs the base setup before inflating the page.
 */
package com.zaltatro.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zaltatro.presenter.ControllerSetupPresenter;

import app.ui.binding.SetupIntro2Binding;

/**
 * Setup step shown while the phone looks for the controller on its hotspot.
 */
public class ControllerIntroFragment extends SetupStepFragment {
    SetupIntro2Binding binding;

    public ControllerIntroFragment() {
        super();
        setupStep = ControllerSetupPresenter.SetupStep.Intro2;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The fragment manager attaches the returned root itself, so the binding is inflated with
        // attachToRoot false.
        binding = SetupIntro2Binding.inflate(inflater, container, false);
        return binding.getRoot();
    }
}
