/*
 * Fills the hotspot setup step with a network name and password taken from the current controller,
 * and returns whatever the user leaves in those fields. The name comes from the host activity's
 * BleSsidProvider or, if that is empty, from the controller's MAC address. The password is the
 * controller's password padded with zeros.
 */
package com.zaltatro.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zaltatro.presenter.ControllerSetupPresenter;

import app.ui.binding.SetupHotspotBinding;

public class HotspotSetupFragment extends SetupStepFragment {
    SetupHotspotBinding binding;

    public HotspotSetupFragment() {
        this.setupStep = ControllerSetupPresenter.SetupStep.Hotspot;
    }

    private String buildDefaultSsid() {
        String macAddress = this.controller.getControllerInfo().getNetworkInfo().getMacAddress();
        // Keeps the MAC string from index 6 onward; for "AABBCCDDEEFF" the result is
        // "SPRINKLERDDEEFF". A string shorter than six characters makes substring throw.
        String id = macAddress.substring(6);
        return "SPRINKLER" + id;
    }

    public String getPassword2() {
        return this.binding.passwordText.getText().toString();
    }

    public String getSsid() {
        return this.binding.ssidText.getText().toString();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host activity must implement BleSsidProvider, otherwise this cast throws
        // ClassCastException.
        BleSsidProvider activity = (BleSsidProvider) this.requireActivity();
        String s = activity.getBleSSID();
        // TextUtils.isEmpty treats both null and "" as empty, so either one falls back to the
        // MAC-based name.
        if (TextUtils.isEmpty(s)) {
            s = this.buildDefaultSsid();
        }

        this.binding.ssidText.setText(s);
        // binding is set in onCreateView, which the fragment lifecycle runs before this method.
        // StringBuilder's constructor throws on a null password.
        StringBuilder pwBuilder = new StringBuilder(this.controller.getControllerInfo().getPassword());

        // pad the password to at least 8 characters
        while (pwBuilder.length() < 8) {
            // Example: a stored password "1234" becomes "12340000", and one of eight or more
            // characters is left unchanged.
            pwBuilder.append("0");
        }

        this.binding.passwordText.setText(pwBuilder);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.binding = SetupHotspotBinding.inflate(inflater, container, false);
        return this.binding.getRoot();
    }

    /**
     * The host activity implements this to supply a preferred network name; a null or empty result
     * selects the default.
     */
    interface BleSsidProvider {
        String getBleSSID();
    }
}
