/*
 * Shows the Intro1 page, the first page of controller setup. The constructor tags the fragment
 * with that step so the setup flow knows which page it holds, and onCreateView inflates the page's
 * layout through its view binding.
 */
package com.zaltatro.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zaltatro.presenter.ControllerSetupPresenter;

import app.ui.binding.SetupIntroBinding;

/**
 * First setup step: what to prepare before the phone joins the controller's hotspot.
 */
public class DefaultSetupFragment extends SetupStepFragment {
    SetupIntroBinding binding;

    public DefaultSetupFragment() {
        super();
        setupStep = ControllerSetupPresenter.SetupStep.Intro1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // With attachToRoot false, the fragment manager adds the returned root to the container
        // itself.
        binding = SetupIntroBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }
}
