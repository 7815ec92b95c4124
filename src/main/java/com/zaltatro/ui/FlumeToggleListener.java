/*
 * Handles the Flume row toggle: switching on starts authorization through the activity with a
 * FlumeResultHandler and writes nothing yet, while switching off writes an empty value.
 */
package com.zaltatro.ui;

import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.zaltatro.ui.uiHelpers.FormField;

class FlumeToggleListener implements CompoundButton.OnCheckedChangeListener {
    final FormField field;
    final ControllerSettingsActivity activity;
    final ToggleButton button;

    FlumeToggleListener(ControllerSettingsAdapter controllerSettingsAdapter, ControllerSettingsActivity controllerSettingsActivity, FormField field, ToggleButton toggleButton) {
        activity = controllerSettingsActivity;
        this.field = field;
        button = toggleButton;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            activity.startFlumeAuthorization(new FlumeResultHandler(this));
            return;
        }
        // Also reached when FlumeResultHandler unchecks the button after an empty result, so the
        // stored value is cleared then too.
        button.setChecked(false);
        field.updateControllerWithValue("", button);
    }
}
