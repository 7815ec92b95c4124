package com.zaltatro.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zaltatro.R;
import com.zaltatro.presenter.ControllerSetupPresenter;

import app.ui.binding.ControllerSetupPasswordBinding;

/**
 * Setup step where the user gives the controller its password, typed twice. The rule is the one
 * the settings screen applies to a new controller password: at least 4 characters.
 */
public class ControllerPasswordFragment extends SetupStepFragment {
    private static final int MIN_PASSWORD_LENGTH = 4;
    ControllerSetupPasswordBinding binding;
    private String error;

    public ControllerPasswordFragment() {
        super();
        setupStep = ControllerSetupPresenter.SetupStep.Password;
    }

    public String getPasswordText() {
        // Not trimmed, unlike the name step, so surrounding blanks count toward the length and the
        // match.
        return binding.passwordInput.getText().toString();
    }

    /**
     * Checks the two entries; when they are refused, getError gives the message to show.
     */
    public boolean isPasswordValid() {
        String password = getPasswordText();
        // Length is checked first. A password that is too short reports the length rule even when
        // the two entries also differ.
        if (password.length() < MIN_PASSWORD_LENGTH) {
            error = getString(R.string.passwordsChars, MIN_PASSWORD_LENGTH);
        } else if (!password.equals(binding.confirmInput.getText().toString())) {
            error = getString(R.string.badPasswordError);
        } else {
            error = null;
        }
        // error is cleared on success, so getError returns null after a passing check, never a
        // message left from an earlier attempt.
        return error == null;
    }

    public String getError() {
        return error;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        binding = ControllerSetupPasswordBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }
}
