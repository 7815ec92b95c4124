/*
 * Binds the flow-sensor settings screen's widgets from an inflated view tree into fields of the
 * target activity, one required lookup per field, all done in the constructor. Each lookup finds a
 * view by resource id inside source and casts it to the declared widget class. A missing id or a
 * view of another class throws at once, and the message names the field. The activity can use
 * these fields once the constructor returns, and unbind leaves them set.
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
 * Implements Unbinder so whoever creates the binding can call unbind on it later. All lookups
 * happen when the object is constructed.
 */
public class FlowSensorHomepageActivity_ViewBinding implements Unbinder {
    /**
     * source must already hold the inflated layout with all 28 ids. Fields are written directly on
     * target, so none can be private, and each must be of the looked-up class or a supertype.
     * Lookups run top to bottom, so if one throws, the fields above it are already set and the
     * ones below are left untouched.
     */
    public FlowSensorHomepageActivity_ViewBinding(FlowSensorHomepageActivity target, View source) {
        // The quoted string only feeds the error message. If this id is absent, the exception
        // names field 'flowHigherTextView' instead of showing only a bare numeric id.
        target.flowHigherTextView = Utils.findRequiredViewAsType(source, R.id.flowHigherTextView, "field 'flowHigherTextView'", TextView.class);
        target.flowLowerTextView = Utils.findRequiredViewAsType(source, R.id.flowLowerTextView, "field 'flowLowerTextView'", TextView.class);
        // The view at this id must be a SeekBar or a subclass of it. A plain ProgressBar there
        // would fail the cast at bind time.
        target.settlingTimeSeekBar = Utils.findRequiredViewAsType(source, R.id.settlingTimeSeekBar, "field 'settlingTimeSeekBar'", SeekBar.class);
        target.cancelButton = Utils.findRequiredViewAsType(source, R.id.cancelButton, "field 'cancelButton'", Button.class);
        target.saveButton = Utils.findRequiredViewAsType(source, R.id.saveButton, "field 'saveButton'", Button.class);
        target.highAlarmActionButton = Utils.findRequiredViewAsType(source, R.id.highAlarmActionButton, "field 'highAlarmActionButton'", Button.class);
        target.lowAlarmActionButton = Utils.findRequiredViewAsType(source, R.id.lowAlarmActionButton, "field 'lowAlarmActionButton'", Button.class);
        target.sensorTypeButton = Utils.findRequiredViewAsType(source, R.id.sensorTypeButton, "field 'sensorTypeButton'", Button.class);
        target.flowLearnButton = Utils.findRequiredViewAsType(source, R.id.flowLearnButton, "field 'flowLearnButton'", Button.class);
        // Each of the four threshold step buttons is matched only by its id. Swapping two ids in
        // the layout would silently swap the fields they land in.
        target.highThresholdPlusButton = Utils.findRequiredViewAsType(source, R.id.highThresholdPlusButton, "field 'highThresholdPlusButton'", Button.class);
        target.highThresholdMinusButton = Utils.findRequiredViewAsType(source, R.id.highThresholdMinusButton, "field 'highThresholdMinusButton'", Button.class);
        target.lowThresholdMinusButton = Utils.findRequiredViewAsType(source, R.id.lowThresholdMinusButton, "field 'lowThresholdMinusButton'", Button.class);
        target.lowThresholdPlusButton = Utils.findRequiredViewAsType(source, R.id.lowThresholdPlusButton, "field 'lowThresholdPlusButton'", Button.class);
        target.flowLearnStatusTextView = Utils.findRequiredViewAsType(source, R.id.flowLearnStatusTextView, "field 'flowLearnStatusTextView'", TextView.class);
        target.flowLearnStatusTextView1 = Utils.findRequiredViewAsType(source, R.id.flowLearnStatusTextView1, "field 'flowLearnStatusTextView1'", TextView.class);
        target.flowLearnStatusTextView2 = Utils.findRequiredViewAsType(source, R.id.flowLearnStatusTextView2, "field 'flowLearnStatusTextView2'", TextView.class);
        target.setHighAlarmTextView = Utils.findRequiredViewAsType(source, R.id.setHighAlarmTextView, "field 'setHighAlarmTextView'", TextView.class);
        target.setLowAlarmTextView = Utils.findRequiredViewAsType(source, R.id.setLowAlarmTextView, "field 'setLowAlarmTextView'", TextView.class);
        target.flowHighThresholdTextView = Utils.findRequiredViewAsType(source, R.id.flowHighThresholdTextView, "field 'flowHighThresholdTextView'", TextView.class);
        target.flowLowThresholdTextView = Utils.findRequiredViewAsType(source, R.id.flowLowThresholdTextView, "field 'flowLowThresholdTextView'", TextView.class);
        target.settlingTimeTextView = Utils.findRequiredViewAsType(source, R.id.settlingTimeTextView, "field 'settlingTimeTextView'", TextView.class);
        // These containers are cast to LinearLayout, so the layout must keep them as LinearLayout
        // or a subclass. Turning one into another ViewGroup throws here.
        target.wheelPickerPanel = Utils.findRequiredViewAsType(source, R.id.wheelPickerPanel, "field 'wheelPickerPanel'", LinearLayout.class);
        target.flowLearnLayout = Utils.findRequiredViewAsType(source, R.id.flowLearnLayout, "field 'flowLearnLayout'", LinearLayout.class);
        target.relearnFlowLayout = Utils.findRequiredViewAsType(source, R.id.relearnFlowLayout, "field 'relearnFlowLayout'", LinearLayout.class);
        target.alarmsText = Utils.findRequiredViewAsType(source, R.id.alarmsText, "field 'alarmsText'", TextView.class);
        // Both fields need an EditText. A plain TextView at either id would pass the id lookup but
        // fail the cast.
        target.kfactorEditText = Utils.findRequiredViewAsType(source, R.id.kfactorEditText, "field 'kfactorEditText'", EditText.class);
        target.offsetEditText = Utils.findRequiredViewAsType(source, R.id.offsetEditText, "field 'offsetEditText'", EditText.class);
        target.flowSensorParamLayout = Utils.findRequiredViewAsType(source, R.id.flowSensorParamLayout, "field 'flowSensorParamLayout'", LinearLayout.class);
    }

    /**
     * Does nothing. The bound fields keep their view references after this is called.
     */
    @Override
    public void unbind() {
    }
}
