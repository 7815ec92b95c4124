/*
 * Concrete binding for the program schedule editing form. mapBindings walks the root view once
 * into 59 slots, with the root LinearLayout at slot 0 and the views named in sViewsWithIds at
 * slots 1 to 58. The private constructor casts each slot to the type its superclass parameter
 * expects. There are no variables or observed fields, so the only state is one dirty bit:
 * invalidateAll sets it and requests a rebind, hasPendingBindings reports it, and executeBindings
 * clears it.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.zaltatro.ui.uiHelpers.AwesomeTextView;
import com.zaltatro.ui.uiHelpers.AwesomeToggleButton;
import com.zaltatro.ui.uiHelpers.SegmentedGroup;

public class ScheduleEditBinding extends FragmentAddProgramBinding {

    /**
     * No includes are declared, so mapBindings fills slots only from the root and the id table
     * below.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    /**
     * Starting at -1 sets every bit, so the binding counts as dirty even before invalidateAll
     * narrows the value to a single bit.
     */
    private long mDirtyFlags = -1L;

    static {
        // Each id gets its own slot from 1 to 58, and the constructor reads those exact indexes.
        // Adding a view means adding an entry here, raising the size passed to mapBindings and
        // passing the new slot to the superclass.
        sViewsWithIds.put(com.zaltatro.R.id.nameLabel, 1);
        sViewsWithIds.put(com.zaltatro.R.id.template_name_layout, 2);
        sViewsWithIds.put(com.zaltatro.R.id.nameText, 3);
        sViewsWithIds.put(com.zaltatro.R.id.frequencyError, 4);
        sViewsWithIds.put(com.zaltatro.R.id.frequencySegment, 5);
        sViewsWithIds.put(com.zaltatro.R.id.oddRadio, 6);
        sViewsWithIds.put(com.zaltatro.R.id.evenRadio, 7);
        sViewsWithIds.put(com.zaltatro.R.id.customRadio, 8);
        sViewsWithIds.put(com.zaltatro.R.id.cyclicRadio, 9);
        sViewsWithIds.put(com.zaltatro.R.id.customLayout, 10);
        // The seven day buttons, moButton to suButton, occupy consecutive slots 11 to 17.
        sViewsWithIds.put(com.zaltatro.R.id.moButton, 11);
        sViewsWithIds.put(com.zaltatro.R.id.tuButton, 12);
        sViewsWithIds.put(com.zaltatro.R.id.weButton, 13);
        sViewsWithIds.put(com.zaltatro.R.id.thButton, 14);
        sViewsWithIds.put(com.zaltatro.R.id.frButton, 15);
        sViewsWithIds.put(com.zaltatro.R.id.saButton, 16);
        sViewsWithIds.put(com.zaltatro.R.id.suButton, 17);
        sViewsWithIds.put(com.zaltatro.R.id.cyclicLayout, 18);
        // The day-cycle group and the days-remaining group each use three consecutive slots for an
        // annotate text, a label and a slider: slots 19 to 21 and 22 to 24.
        sViewsWithIds.put(com.zaltatro.R.id.dayCycleAnnotate, 19);
        sViewsWithIds.put(com.zaltatro.R.id.dayCycleLabel, 20);
        sViewsWithIds.put(com.zaltatro.R.id.dayCycleSlider, 21);
        sViewsWithIds.put(com.zaltatro.R.id.daysRemainingAnnotate, 22);
        sViewsWithIds.put(com.zaltatro.R.id.daysRemainingLabel, 23);
        sViewsWithIds.put(com.zaltatro.R.id.daysRemainingSlider, 24);
        sViewsWithIds.put(com.zaltatro.R.id.seasonalLayout, 25);
        sViewsWithIds.put(com.zaltatro.R.id.seasonalAdjustNoteMe, 26);
        sViewsWithIds.put(com.zaltatro.R.id.weatherCorrectionAnnotate, 27);
        sViewsWithIds.put(com.zaltatro.R.id.weatherCorrectionToggle, 28);
        sViewsWithIds.put(com.zaltatro.R.id.seasonalAnnotate, 29);
        sViewsWithIds.put(com.zaltatro.R.id.seasonalLabel, 30);
        sViewsWithIds.put(com.zaltatro.R.id.seasonalSlider, 31);
        sViewsWithIds.put(com.zaltatro.R.id.soilTypeTextLayout, 32);
        sViewsWithIds.put(com.zaltatro.R.id.soilTypeSegmentLayout, 33);
        sViewsWithIds.put(com.zaltatro.R.id.soilSegment, 34);
        sViewsWithIds.put(com.zaltatro.R.id.nosoilRadio, 35);
        sViewsWithIds.put(com.zaltatro.R.id.clayRadio, 36);
        sViewsWithIds.put(com.zaltatro.R.id.sandRadio, 37);
        sViewsWithIds.put(com.zaltatro.R.id.otherRadio, 38);
        sViewsWithIds.put(com.zaltatro.R.id.flowRateTextLayout, 39);
        sViewsWithIds.put(com.zaltatro.R.id.flowRateSegmentLayout, 40);
        sViewsWithIds.put(com.zaltatro.R.id.flowRateText, 41);
        sViewsWithIds.put(com.zaltatro.R.id.flowRateSegment, 42);
        sViewsWithIds.put(com.zaltatro.R.id.perMinRadio, 43);
        sViewsWithIds.put(com.zaltatro.R.id.perHourRadio, 44);
        sViewsWithIds.put(com.zaltatro.R.id.flowRateInfoButton, 45);
        sViewsWithIds.put(com.zaltatro.R.id.addStartButton, 46);
        sViewsWithIds.put(com.zaltatro.R.id.startTimeError, 47);
        sViewsWithIds.put(com.zaltatro.R.id.startRowsLayout, 48);
        sViewsWithIds.put(com.zaltatro.R.id.programStationsLayout, 49);
        sViewsWithIds.put(com.zaltatro.R.id.addStationButton, 50);
        sViewsWithIds.put(com.zaltatro.R.id.programStationsError, 51);
        sViewsWithIds.put(com.zaltatro.R.id.timeLabelAnnotate, 52);
        sViewsWithIds.put(com.zaltatro.R.id.stationRowsLayout, 53);
        sViewsWithIds.put(com.zaltatro.R.id.durationLayout, 54);
        sViewsWithIds.put(com.zaltatro.R.id.durationBar, 55);
        sViewsWithIds.put(com.zaltatro.R.id.onDurationSelected, 56);
        sViewsWithIds.put(com.zaltatro.R.id.onDurationCancelled, 57);
        sViewsWithIds.put(com.zaltatro.R.id.durationPicker, 58);
    }

    public ScheduleEditBinding(DataBindingComponent bindingComponent, View root) {
        // 59 is one more than the highest slot, 58, because slot 0 holds the root.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 59, sIncludes, sViewsWithIds));
    }
    private ScheduleEditBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments go to the superclass by position, not in slot order. The first argument is
        // slot 46 (addStartButton) and the last is slot 28 (weatherCorrectionToggle). Views of the
        // same type, such as the many AwesomeTextViews or RadioButtons, would be swapped without
        // any error if this order drifted.
        super(bindingComponent, root, 0
                , (AwesomeTextView) bindings[46]
                , (AwesomeTextView) bindings[50]
                , (RadioButton) bindings[36]
                , (LinearLayout) bindings[10]
                , (RadioButton) bindings[8]
                , (RelativeLayout) bindings[18]
                , (RadioButton) bindings[9]
                , (TextView) bindings[19]
                , (TextView) bindings[20]
                , (SeekBar) bindings[21]
                , (TextView) bindings[22]
                , (TextView) bindings[23]
                , (SeekBar) bindings[24]
                , (RelativeLayout) bindings[55]
                , (LinearLayout) bindings[54]
                , (SingleDateAndTimePicker)  bindings[58]
                , (RadioButton) bindings[7]
                , (AwesomeToggleButton) bindings[45]
                , (SegmentedGroup) bindings[42]
                , (LinearLayout) bindings[40]
                , (EditText) bindings[41]
                , (LinearLayout) bindings[39]
                , (AwesomeTextView) bindings[15]
                , (LinearLayout) bindings[0]
                , (AwesomeTextView) bindings[4]
                , (SegmentedGroup) bindings[5]
                , (AwesomeTextView) bindings[11]
                , (TextView)  bindings[1]
                , (TextInputEditText) bindings[3]
                , (RadioButton) bindings[35]
                , (RadioButton) bindings[6]
                , (Button) bindings[57]
                , (Button) bindings[56]
                , (RadioButton) bindings[38]
                , (RadioButton) bindings[44]
                , (RadioButton) bindings[43]
                , (AwesomeTextView) bindings[51]
                , (LinearLayout) bindings[49]
                , (AwesomeTextView) bindings[16]
                , (RadioButton) bindings[37]
                , (ImageView) bindings[26]
                , (TextView) bindings[29]
                , (TextView) bindings[30]
                , (LinearLayout) bindings[25]
                , (SeekBar) bindings[31]
                , (SegmentedGroup) bindings[34]
                , (LinearLayout) bindings[33]
                , (LinearLayout) bindings[32]
                , (LinearLayout) bindings[48]
                , (AwesomeTextView) bindings[47]
                , (LinearLayout) bindings[53]
                , (AwesomeTextView) bindings[17]
                , (TextInputLayout) bindings[2]
                , (AwesomeTextView) bindings[14]
                , (TextView) bindings[52]
                , (AwesomeTextView) bindings[12]
                , (AwesomeTextView) bindings[13]
                , (TextView) bindings[27]
                , (ToggleButton) bindings[28]);
        // The tag on endLayout is cleared before setRootTag records this binding on the root view.
        this.endLayout.setTag(null);
        setRootTag(root);
        // invalidateAll runs last, after every field and tag is set, so the first rebind pass sees
        // a fully built binding.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // Only bit 0x1 is used. Writing the long under the lock keeps hasPendingBindings and
        // executeBindings on another thread from reading a half-written value.
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        // requestRebind is called outside the lock after the flag is set, so the scheduled pass
        // finds the binding dirty.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit counts, including the initial all-ones value.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Clearing the flag is the whole pass: no views are updated, and the binding stops
        // reporting pending work.
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No variables are declared, so every variableId is refused.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are tracked, so field changes never trigger a rebind.
        return false;
    }
}
