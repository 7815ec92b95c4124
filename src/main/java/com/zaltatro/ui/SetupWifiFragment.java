/*
 * Setup step screen where the user picks or types the Wi-Fi SSID and password for a controller,
 * sets how many minutes its access point stays up, and may switch to a permanent hotspot.
 * onActivityCreated fills the screen from the controller's access-point config and the network
 * list returned by the host activity, then attaches the listeners; onCreateView must have inflated
 * the binding first. Rows are added to wifiRowsLayout in list order, so a row's tag, its child
 * index and its position in wifiNetworks are the same number, which selectWifiItem and
 * getSelectedRssi rely on. The public getters read the current widget state.
 */
package com.zaltatro.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.zaltatro.R;
import com.zaltatro.common.InputValidator;
import com.zaltatro.presenter.ControllerSetupPresenter;
import com.zaltatro.rainbirdlib.model.RBAccessPointConfig;
import com.zaltatro.rainbirdlib.rpc.RPCRequestManager;

import java.util.List;
import java.util.Locale;

import app.ui.binding.ControllerSetupWifiBinding;

public class SetupWifiFragment extends SetupStepFragment {
    //region binding
    ControllerSetupWifiBinding binding;
    //endregion

    protected List wifiNetworks;
    /**
     * -1 means no row is selected; otherwise it indexes both wifiNetworks and the children of
     * wifiRowsLayout.
     */
    protected int selectedIndex = -1;
    /**
     * Set once the permanent-hotspot dialog has been shown, or when the toggle starts checked, so
     * the dialog appears at most once per fragment instance.
     */
    private boolean hotspotDialogShown = false;
    private boolean helpShown = false;
    /**
     * Non-null only while the dialog is open; pressing OK clears it.
     */
    private AlertDialog hotspotDialog = null;

    interface WifiNetworkProvider {
        List getWifiNetworks();
    }

    public SetupWifiFragment() {
        super();
        setupStep = ControllerSetupPresenter.SetupStep.Wifi;
    }

    //region helper methods
    private void updateListVisibility(boolean tf) {
        // true (hotspot on) hides the network list and its caption; false shows both.
        binding.wifiRowsAnnotate.setVisibility(tf ? View.GONE : View.VISIBLE);
        binding.wifiRowsLayout.setVisibility(tf ? View.GONE : View.VISIBLE);
    }

    //region event handlers
    private void onWifiItemClicked(View v) {
        // The tag is the index passed to addWifiItem; clicking the row that is already selected
        // does nothing.
        int index = (int)v.getTag();

        if (index != selectedIndex) {
            selectWifiItem(index);
        }
    }

    private void applyPasswordVisibility(CompoundButton a, boolean isChecked) {
        // Unchecked masks the characters; checked swaps in HideReturnsTransformationMethod, so the
        // password shows as plain text.
        if (!isChecked) {
            binding.passwordText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
            binding.passwordText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        else {
            binding.passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            binding.passwordText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
    }

    private void onHotspotToggled(CompoundButton a, boolean b) {
        updateHotspotState(b);
    }

    private void onHotspotDialogDismissed(DialogInterface dialogInterface, int i) {
        hotspotDialog = null;
    }
    //endregion

    //region updateHotspotState
    private void updateHotspotState(boolean state) {
        if (state) {
            // Get the ssid of the phone's wifi connection. We will use
            // that as the permanent hotspot ssid
            String wifiSsid = RPCRequestManager.getInstance().getWifiSSID();

            if (wifiSsid == null) {
                wifiSsid = "";
            }
            else {
                // Removes every double-quote character, so a value of "Home" with surrounding
                // quotes becomes Home.
                wifiSsid = wifiSsid.replaceAll("\"", "");
            }

            binding.ssidText.setText(wifiSsid);
            // A permanent hotspot has no timeout, so the timeout panel is hidden;
            // getTimeoutMinutes also returns 0 while the toggle is checked.
            binding.timeoutSeekBarPanel.setVisibility(View.GONE);

            // Checks both flags so that toggling off and on again, or a second call while the
            // dialog is open, does not open another dialog.
            if (!hotspotDialogShown && hotspotDialog == null) {
                hotspotDialogShown = true;

                // Show a modal dialog that tells the user what to expect with the
                // permanent hotspot. The user has to accept in order to continue
                AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                builder.setTitle(getString(R.string.app_name));
                builder.setMessage(getString(R.string.permanentHotspotEnabledMessage));
                // Not cancelable, so the only way out is the OK button, whose handler clears
                // hotspotDialog.
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.ok, (dialog, id) -> {
                    onHotspotDialogDismissed(dialog, id);
                });
                hotspotDialog = builder.create();
                hotspotDialog.show();
            }
        }
        else {
            binding.timeoutSeekBarPanel.setVisibility(View.VISIBLE);

            // Turning the hotspot off restores the SSID from the controller's stored config,
            // replacing the phone's SSID written by the other branch.
            RBAccessPointConfig apConfig = controller.getControllerInfo().getAccessPointConfig();
            binding.ssidText.setText(apConfig.getWifiSsid());

            // Set timeout to 20 minutes if it's not already set
            if (binding.timeoutSeekBar.getProgress() == 0) {
                binding.timeoutSeekBar.setProgress(20);
            }

            showWifiModeHelp();
        }

        updateListVisibility(state);
        // The SSID field is locked while the hotspot is on, keeping the phone's SSID written
        // above.
        binding.ssidText.setEnabled(!state);
    }
    //endregion

    //region showWifiModeHelp
    private void showWifiModeHelp() {
        // helpShown is set only when the dialog was actually shown, so outside
        // ControllerSettingsWifiActivity each call tries again and shows nothing.
        if (helpShown)
            return;

        FragmentActivity activity = getActivity();

        // When housed in a ControllerSettingsWifiActivity, show the Wifi Mode help once.
        // After that the user has to press the help button to see it again
        if (activity instanceof ControllerSettingsWifiActivity) {
            ControllerSettingsWifiActivity parentActivity = (ControllerSettingsWifiActivity)activity;
            parentActivity.showHelpDialog(getString(R.string.wifiModeHelp));
            helpShown = true;
        }
    }
    //endregion

    protected void addWifiItem(String name, int signalStrength, int index) {
        // Inflated without attaching and then appended at the end, so a row's child index equals
        // the order of the calls; index must match that order.
        View rowView = getLayoutInflater().inflate(R.layout.setup_wifi_item, binding.wifiRowsLayout, false);

        rowView.setTag(index);
        rowView.setClickable(true);

        TextView textView = rowView.findViewById(R.id.wifiLabel);
        ImageView signalView = rowView.findViewById(R.id.wifiSignal);

        // Set the ssid
        textView.setText(name);

        // Set the signal strength
        TypedValue iconResId = new TypedValue();
        // Maps signal strength to an icon: 0 means no reading, -65 or higher is strong, above -85
        // is medium, -85 or lower is weak. For example, -70 fails the second test and passes the
        // third, giving medium.
        if (signalStrength == 0) {
            this.getContext().getTheme().resolveAttribute(R.attr.noRssiIcon, iconResId, true);
            signalView.setImageResource(iconResId.resourceId);
        }
        else if (signalStrength >= -65) {
            this.getContext().getTheme().resolveAttribute(R.attr.strongRssiIcon, iconResId, true);
            signalView.setImageResource(iconResId.resourceId);
        }
        else if (signalStrength > -85) {
            this.getContext().getTheme().resolveAttribute(R.attr.mediumRssiIcon, iconResId, true);
            signalView.setImageResource(iconResId.resourceId);
        }
        else {
            this.getContext().getTheme().resolveAttribute(R.attr.weakRssiIcon, iconResId, true);
            signalView.setImageResource(iconResId.resourceId);
        }

        rowView.setOnClickListener(v -> onWifiItemClicked(v));

        binding.wifiRowsLayout.addView(rowView);
    }

    /**
     * Example: a seek bar at 23 gives 23 - 3 = 20 minutes; at 4 it gives 0.
     */
    public int getTimeoutMinutes() {
        int mins = 0;

        // Return 0 minutes if the permanent hotspot toggle is checked
        if (!binding.hotspotToggle.isChecked()) {
            int progress = binding.timeoutSeekBar.getProgress();

            // Round down to a multiple of 5 minutes
            mins = progress - (progress % 5);
        }
        return mins;
    }

    public String getPassword() {
        return binding.passwordText.getText().toString();
    }

    /**
     * Returns the selected network's count only while the SSID field still holds that network's
     * name; if the user has edited the name, or nothing is selected, it returns 0.
     */
    public int getSelectedRssi() {
        int rssi = 0;

        // The range check also rejects the initial -1.
        if (selectedIndex >= 0 && selectedIndex < wifiNetworks.size()) {
            NameAndCount nameAndCount = (NameAndCount)wifiNetworks.get(selectedIndex);

            if (nameAndCount.name.equals(getSsid())) {
                rssi = nameAndCount.count;
            }
        }

        return rssi;
    }

    public String getSsid() {
        return binding.ssidText.getText().toString();
    }

    /**
     * Timeout 0 arises when the hotspot toggle is checked or the seek bar is below 5; for any
     * other timeout the password is not checked and this returns true.
     */
    public boolean isPasswordValid() {
        boolean isValid = true;

        // If timeout is 0 then we must check the password
        if (getTimeoutMinutes() == 0) {
            isValid = InputValidator.validatePassword(binding.passwordText);
        }

        return isValid;
    }

    protected void selectWifiItem(int index) {
        // Clears the check mark on the previous row first, so only one row ever shows it; index
        // must be a valid child index.
        if (selectedIndex != -1) {
            View rowView = binding.wifiRowsLayout.getChildAt(selectedIndex);
            TextView wifiCheckView = rowView.findViewById(R.id.wifiCheck);
            wifiCheckView.setVisibility(View.GONE);
        }
        View rowView = binding.wifiRowsLayout.getChildAt(index);
        TextView wifiCheckView = rowView.findViewById(R.id.wifiCheck);
        wifiCheckView.setVisibility(View.VISIBLE);
        NameAndCount nameAndCount = (NameAndCount)wifiNetworks.get(index);
        // Selecting a row overwrites whatever was typed in the SSID field.
        binding.ssidText.setText(nameAndCount.name);
        selectedIndex = index;
    }
    //endregion

    //region lifecycle callbacks
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = this.getArguments();
        RBAccessPointConfig apConfig = controller.getControllerInfo().getAccessPointConfig();
        binding.ssidText.setText(apConfig.getWifiSsid());

        // When the inherited showControllerInfo flag is set, the skip button replaces the timeout
        // controls.
        if (showControllerInfo) {
            binding.skipButton.setVisibility(View.VISIBLE);
            binding.apTimeoutTextView.setVisibility(View.GONE);
            binding.timeoutSeekBar.setVisibility(View.GONE);
        } else {
            binding.skipButton.setVisibility(View.GONE);
            binding.apTimeoutTextView.setVisibility(View.VISIBLE);
            binding.timeoutSeekBar.setVisibility(View.VISIBLE);
        }

        // The label starts from the raw stored timeout, not rounded down to a multiple of 5 as
        // later updates are; a stored 23 shows as 23 until the seek bar moves.
        binding.apTimeoutTextView.setText(String.format(Locale.US, getString(R.string.min), apConfig.getApTimeoutNoLan()));
        binding.timeoutSeekBar.setProgress(apConfig.getApTimeoutNoLan());

        // The host activity must implement WifiNetworkProvider, or this cast throws
        // ClassCastException; a null or empty result hides the list.
        this.wifiNetworks = ((WifiNetworkProvider)requireActivity()).getWifiNetworks();

        if (wifiNetworks != null && wifiNetworks.size() != 0) {
            binding.ssidAnnotate.setText(getString(R.string.enterNameOrSelect));

            for (int i = 0; i < wifiNetworks.size(); i++) {
                NameAndCount nameAndCount = (NameAndCount)wifiNetworks.get(i);
                addWifiItem(nameAndCount.name, nameAndCount.count, i);

                String apWifiSsid = apConfig.getWifiSsid();

                // If several entries share the stored SSID, the last one wins, because the loop
                // keeps overwriting selectedIndex.
                if (apWifiSsid != null && apWifiSsid.equals(nameAndCount.name)) {
                    selectedIndex = i;
                }
            }

            if (selectedIndex != -1) {
                // Runs after the loop because selectWifiItem looks up the row by child index, and
                // a row exists only once it has been added.
                selectWifiItem(selectedIndex);
            }
        } else {
            binding.wifiRowsAnnotate.setVisibility(View.GONE);
            binding.wifiRowsLayout.setVisibility(View.GONE);
        }

        binding.timeoutSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Keeps the value at 5 or more: setProgress(5) re-enters this callback with 5,
                // which then updates the label, so dragging to 3 shows 5 minutes.
                if (progress < 5) {
                    binding.timeoutSeekBar.setProgress(5);
                } else {
                    binding.apTimeoutTextView.setText(String.format(Locale.US, getString(R.string.min), getTimeoutMinutes()));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


        binding.passwordCheck.setOnCheckedChangeListener((a, b) -> applyPasswordVisibility(a, b));
        // The watcher is installed only when the field already holds text at this point.
        if (binding.passwordText.getText().toString().isEmpty() == false) {
            // User has a password saved. Hide the eye checkbox while it is shown
            binding.passwordCheck.setVisibility(View.GONE);

            TextWatcher watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The user is removing all the characters from the password edit field.
                    // Show the eye checkbox so they can view password while editing
                    if (binding.passwordCheck.getVisibility() == View.GONE &&
                            binding.passwordText.getText().toString().isEmpty()) {
                        binding.passwordCheck.setVisibility(View.VISIBLE);
                    }
                }
            };

            binding.passwordText.addTextChangedListener(watcher);
        }

        if (showControllerInfo && apConfig.isPermanentAPMode()) {
            // Reset the access point config to its default timeouts and no security
            apConfig.setApTimeoutNoLan(20);
            apConfig.setApTimeoutIdle(20);
            apConfig.setWifiSecurity(RBAccessPointConfig.SecurityOption.NONE);
        }

        // Defaults to false, so with no arguments the hotspot panel is hidden.
        boolean permanentSupported = args != null && args.getBoolean("permanent_wifi_supported", false);
        // The switch starts checked only if the controller is already in permanent AP mode and
        // no controller info is shown.
        boolean permanentHotspot = apConfig.isPermanentAPMode() && !showControllerInfo;

        // If the toggle starts checked, don't show the dialog to the user
        if (permanentHotspot)
        {
            hotspotDialogShown = true;
        }

        binding.hotspotPanel.setVisibility(permanentSupported ? View.VISIBLE : View.GONE);
        // The switch is set before its listener is attached, so onHotspotToggled does not fire for
        // the initial value. updateHotspotState is called directly instead; for false it also sets
        // the progress to 20 if it is 0 and may show the help.
        binding.hotspotToggle.setChecked(permanentHotspot);
        updateHotspotState(permanentHotspot);
        binding.hotspotToggle.setOnCheckedChangeListener((a, b) -> onHotspotToggled(a, b));
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Must run before onActivityCreated, which reads binding throughout.
        binding = ControllerSetupWifiBinding.inflate(inflater, container, false);

        return binding.getRoot();
    }

    //endregion
}
