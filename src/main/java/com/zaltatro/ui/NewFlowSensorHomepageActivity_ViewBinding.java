/*
 * Gives the new flow-sensor screen the same bindings as the other flow-sensor binding: the same 28
 * ids, cast to the same widget classes, written into same-named fields of its target activity. Its
 * layout must therefore define every one of these ids with a matching widget class. Lookups run
 * once, in the constructor, and any absent id or mismatched class throws there before the activity
 * can use a field.
 */
package com.zaltatro.ui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zaltatro.R;

/**
 * Callers reach this only through Unbinder once it exists, since the constructor does all the
 * work.
 */
public class NewFlowSensorHomepageActivity_ViewBinding implements Unbinder {
    /**
     * Fields are assigned in the order listed. A failure partway leaves earlier fields bound and
     * later ones unset. target's fields must be visible from this package and typed to accept the
     * cast views.
     */
    public NewFlowSensorHomepageActivity_ViewBinding(NewFlowSensorHomepageActivity target, View source) {
        target.flowHigherTextView = Utils.findRequiredViewAsType(source, R.id.flowHigherTextView, "field 'flowHigherTextView'", TextView.class);
        target.flowLowerTextView = Utils.findRequiredViewAsType(source, R.id.flowLowerTextView, "field 'flowLowerTextView'", TextView.class);
        // The settling-time control has to be a SeekBar or a subclass of it. Any other view at
        // this id makes the cast throw.
        target.settlingTimeSeekBar = Utils.findRequiredViewAsType(source, R.id.settlingTimeSeekBar, "field 'settlingTimeSeekBar'", SeekBar.class);
        target.cancelButton = Utils.findRequiredViewAsType(source, R.id.cancelButton, "field 'cancelButton'", Button.class);
        target.saveButton = Utils.findRequiredViewAsType(source, R.id.saveButton, "field 'saveButton'", Button.class);
        target.highAlarmActionButton = Utils.findRequiredViewAsType(source, R.id.highAlarmActionButton, "field 'highAlarmActionButton'", Button.class);
        target.lowAlarmActionButton = Utils.findRequiredViewAsType(source, R.id.lowAlarmActionButton, "field 'lowAlarmActionButton'", Button.class);
        target.sensorTypeButton = Utils.findRequiredViewAsType(source, R.id.sensorTypeButton, "field 'sensorTypeButton'", Button.class);
        target.flowLearnButton = Utils.findRequiredViewAsType(source, R.id.flowLearnButton, "field 'flowLearnButton'", Button.class);
        // The high and low thresholds each get a plus and a minus button, bound purely by id. The
        // binding cannot tell if two of them are swapped in the layout.
        target.highThresholdPlusButton = Utils.findRequiredViewAsType(source, R.id.highThresholdPlusButton, "field 'highThresholdPlusButton'", Button.class);
        target.highThresholdMinusButton = Utils.findRequiredViewAsType(source, R.id.highThresholdMinusButton, "field 'highThresholdMinusButton'", Button.class);
        target.lowThresholdMinusButton = Utils.findRequiredViewAsType(source, R.id.lowThresholdMinusButton, "field 'lowThresholdMinusButton'", Button.class);
        target.lowThresholdPlusButton = Utils.findRequiredViewAsType(source, R.id.lowThresholdPlusButton, "field 'lowThresholdPlusButton'", Button.class);
        // The three learn-status texts have separate ids, and each must exist, even though only
        // one name lacks a numeric suffix.
        target.flowLearnStatusTextView = Utils.findRequiredViewAsType(source, R.id.flowLearnStatusTextView, "field 'flowLearnStatusTextView'", TextView.class);
        target.flowLearnStatusTextView1 = Utils.findRequiredViewAsType(source, R.id.flowLearnStatusTextView1, "field 'flowLearnStatusTextView1'", TextView.class);
        target.flowLearnStatusTextView2 = Utils.findRequiredViewAsType(source, R.id.flowLearnStatusTextView2, "field 'flowLearnStatusTextView2'", TextView.class);
        target.setHighAlarmTextView = Utils.findRequiredViewAsType(source, R.id.setHighAlarmTextView, "field 'setHighAlarmTextView'", TextView.class);
        target.setLowAlarmTextView = Utils.findRequiredViewAsType(source, R.id.setLowAlarmTextView, "field 'setLowAlarmTextView'", TextView.class);
        target.flowHighThresholdTextView = Utils.findRequiredViewAsType(source, R.id.flowHighThresholdTextView, "field 'flowHighThresholdTextView'", TextView.class);
        target.flowLowThresholdTextView = Utils.findRequiredViewAsType(source, R.id.flowLowThresholdTextView, "field 'flowLowThresholdTextView'", TextView.class);
        target.settlingTimeTextView = Utils.findRequiredViewAsType(source, R.id.settlingTimeTextView, "field 'settlingTimeTextView'", TextView.class);
        // Each of these four containers must be a LinearLayout or a subclass of one in the new
        // layout, or binding throws.
        target.wheelPickerPanel = Utils.findRequiredViewAsType(source, R.id.wheelPickerPanel, "field 'wheelPickerPanel'", LinearLayout.class);
        target.flowLearnLayout = Utils.findRequiredViewAsType(source, R.id.flowLearnLayout, "field 'flowLearnLayout'", LinearLayout.class);
        target.relearnFlowLayout = Utils.findRequiredViewAsType(source, R.id.relearnFlowLayout, "field 'relearnFlowLayout'", LinearLayout.class);
        target.alarmsText = Utils.findRequiredViewAsType(source, R.id.alarmsText, "field 'alarmsText'", TextView.class);
        // EditText is required at both ids; a TextView, its superclass, is rejected by the cast.
        target.kfactorEditText = Utils.findRequiredViewAsType(source, R.id.kfactorEditText, "field 'kfactorEditText'", EditText.class);
        target.offsetEditText = Utils.findRequiredViewAsType(source, R.id.offsetEditText, "field 'offsetEditText'", EditText.class);
        target.flowSensorParamLayout = Utils.findRequiredViewAsType(source, R.id.flowSensorParamLayout, "field 'flowSensorParamLayout'", LinearLayout.class);
    }

    /**
     * Empty: the target's fields still point at the views after unbind.
     */
    @Override
    public void unbind() {
    }
}
