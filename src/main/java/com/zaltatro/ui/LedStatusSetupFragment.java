/*
 * Shows the LED status setup step with its own layout, and hides its save button when controller
 * info is turned off for this fragment.
 */
package com.zaltatro.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zaltatro.presenter.ControllerSetupPresenter;

import app.ui.binding.LedStatusBinding;

public class LedStatusSetupFragment extends SetupStepFragment {
    LedStatusBinding binding;

    public LedStatusSetupFragment() {
        this.setupStep = ControllerSetupPresenter.SetupStep.LedStatus;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // showControllerInfo is read only here, so setShowControllerInfo must be called before
        // this point to change the outcome.
        if (!this.showControllerInfo) {
            this.binding.saveButton.setVisibility(View.GONE);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base call runs the location check; the view it returns is dropped and this binding's
        // root is used instead.
        super.onCreateView(inflater, container, savedInstanceState);
        this.binding = LedStatusBinding.inflate(inflater, container, false);
        return this.binding.getRoot();
    }
}
