/*
 * The email step of the controller setup flow: the constructor tags the fragment with the Email
 * step and turns the header flag off, and onCreateView inflates the view binding and returns its
 * root.
 */
package com.zaltatro.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.zaltatro.presenter.ControllerSetupPresenter;

import app.ui.binding.SetupEmailBaseBinding;

public class ControllerSetupEmailFragment extends SetupStepFragment {

    public ControllerSetupEmailFragment() {
        super();
        this.setupStep = ControllerSetupPresenter.SetupStep.Email;
        this.headerVisible = false;
    }

    SetupEmailBaseBinding binding;

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        binding = SetupEmailBaseBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }
}
