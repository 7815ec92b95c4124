/*
 * Binds the manual-watering screen's buttons, totals, two RecyclerView lists, a duration layout
 * and a SingleDateAndTimePicker into its activity. Each field is looked up once by id in source
 * and cast to its declared class, and an absent or mistyped view throws, naming the field.
 */
package com.zaltatro.ui;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.zaltatro.R;

/**
 * All binding happens in the constructor, and the unbind required by Unbinder does no work.
 */
public class ScheduleManualWateringActivity_ViewBinding implements Unbinder {
    /**
     * source must already contain the inflated layout with all 15 ids, and target's fields must
     * accept the exact classes cast here.
     */
    public ScheduleManualWateringActivity_ViewBinding(ScheduleManualWateringActivity target, View source) {
        target.cancelButton = Utils.findRequiredViewAsType(source, R.id.cancelButton, "field 'cancelButton'", Button.class);
        target.saveButton = Utils.findRequiredViewAsType(source, R.id.saveButton, "field 'saveButton'", Button.class);
        // start, stop and advance are cast to ImageButton, which is not a Button subclass. Using a
        // Button at these ids, or an ImageButton at the Button ids, fails the cast.
        target.startButton = Utils.findRequiredViewAsType(source, R.id.startButton, "field 'startButton'", ImageButton.class);
        target.stopButton = Utils.findRequiredViewAsType(source, R.id.stopButton, "field 'stopButton'", ImageButton.class);
        target.advanceButton = Utils.findRequiredViewAsType(source, R.id.advanceButton, "field 'advanceButton'", ImageButton.class);
        target.flowRateButton = Utils.findRequiredViewAsType(source, R.id.flowRateButton, "field 'flowRateButton'", Button.class);
        target.totalTextView = Utils.findRequiredViewAsType(source, R.id.totalTextView, "field 'totalTextView'", TextView.class);
        target.irrigationActiveView = Utils.findRequiredViewAsType(source, R.id.irrigationActiveView, "field 'irrigationActiveView'", TextView.class);
        // Both lists are androidx RecyclerViews, so the layout must use that class and not the
        // older support-library one.
        target.scheduleList = Utils.findRequiredViewAsType(source, R.id.scheduleList, "field 'scheduleList'", RecyclerView.class);
        target.runtimeList = Utils.findRequiredViewAsType(source, R.id.runtimeList, "field 'runtimeList'", RecyclerView.class);
        // Only this container is cast to RelativeLayout, while the footer and total containers
        // below must be LinearLayouts.
        target.durationLayout = Utils.findRequiredViewAsType(source, R.id.durationLayout, "field 'durationLayout'", RelativeLayout.class);
        // The picker comes from the SingleDateAndTimePicker library, so the layout must declare
        // that exact widget class at this id.
        target.dateSingleDayPicker = Utils.findRequiredViewAsType(source, R.id.dateSingleDayPicker, "field 'dateSingleDayPicker'", SingleDateAndTimePicker.class);
        target.totalWateringLayout = Utils.findRequiredViewAsType(source, R.id.totalWateringLayout, "field 'totalWateringLayout'", LinearLayout.class);
        target.scheduleFooterLayout = Utils.findRequiredViewAsType(source, R.id.scheduleFooterLayout, "field 'scheduleFooterLayout'", LinearLayout.class);
        target.runFooterLayout = Utils.findRequiredViewAsType(source, R.id.runFooterLayout, "field 'runFooterLayout'", LinearLayout.class);
    }

    /**
     * Leaves every bound field as it is.
     */
    @Override
    public void unbind() {
    }
}
