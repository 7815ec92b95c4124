/*
 * Shows the Intro4 help page, used when several controller hotspots are in range. The constructor
 * records that setup step, and onCreateView runs the base setup and then inflates the page through
 * its view binding.
 */
package com.zaltatro.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zaltatro.presenter.ControllerSetupPresenter;

import app.ui.binding.SetupIntro4Binding;

/**
 * Setup help when the phone sees several controller hotspots.
 */
public class MultipleNetworksFragment extends SetupStepFragment {
    SetupIntro4Binding binding;

    public MultipleNetworksFragment() {
        super();
        setupStep = ControllerSetupPresenter.SetupStep.Intro4;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // With attachToRoot false, the fragment manager adds the returned root to the container.
        binding = SetupIntro4Binding.inflate(inflater, container, false);
        return binding.getRoot();
    }
}
