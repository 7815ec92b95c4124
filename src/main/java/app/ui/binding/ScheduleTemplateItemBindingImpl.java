/*
 * Shows one schedule program on a card of text views. bindProgram stores the program and sets a
 * dirty bit; the library later calls executeBindings, which reads the program's start time,
 * seasonal adjustment, weather-correction flag, frequency, total times and run-time lists, formats
 * them into strings and writes them into eight text views. The dirty-flag word is shared by
 * bindProgram, invalidateAll and executeBindings and is only touched under the instance lock.
 * Views listed by id are exposed through the parent's fields but are never written here.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import androidx.databinding.adapters.TextViewBindingAdapter;

import com.zaltatro.R;
import com.zaltatro.rainbirdlib.model.RBFrequency;
import com.zaltatro.rainbirdlib.model.RBProgram;
import com.zaltatro.rainbirdlib.utilities.StringUtils;

public class ScheduleTemplateItemBindingImpl extends ScheduleTemplateItemBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;

    static {
        // Ids take slots 9 to 28; slot 0 and slots 1 to 8 are not listed here, and together they
        // make up the 29 slots mapBindings is asked for below.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.deleteButton, 9);
        sViewsWithIds.put(R.id.editButton, 10);
        sViewsWithIds.put(R.id.nameLabel, 11);
        sViewsWithIds.put(R.id.frequencyLayout, 12);
        sViewsWithIds.put(R.id.seasonalLayout, 13);
        sViewsWithIds.put(R.id.seasonalButton, 14);
        sViewsWithIds.put(R.id.adjustedAnnotate, 15);
        sViewsWithIds.put(R.id.seasonalGraph, 16);
        sViewsWithIds.put(R.id.seasonalFillView, 17);
        sViewsWithIds.put(R.id.seasonalEmptyView, 18);
        sViewsWithIds.put(R.id.verticalCenter, 19);
        sViewsWithIds.put(R.id.programmedAnnotate, 20);
        sViewsWithIds.put(R.id.downButton, 21);
        sViewsWithIds.put(R.id.programInfoLayout, 22);
        sViewsWithIds.put(R.id.zonesLayout, 23);
        sViewsWithIds.put(R.id.zoneAnnotate, 24);
        sViewsWithIds.put(R.id.zonesLabel, 25);
        sViewsWithIds.put(R.id.programmedAnnotateText, 26);
        sViewsWithIds.put(R.id.adjustedAnnotateText, 27);
        sViewsWithIds.put(R.id.upButton, 28);
    }

    // Flag 1 marks a new program, flag 2 a full rebind.
    private long dirtyFlags = -1L;

    public ScheduleTemplateItemBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 29, sIncludes, sViewsWithIds));
    }

    private ScheduleTemplateItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Passes the 29 views in the parent's parameter order, which differs from slot order; each
        // cast must match what the layout holds at that slot.
        super(bindingComponent, root, 0, (TextView) bindings[15], (TextView) bindings[27], (TextView) bindings[8], (TextView) bindings[4], (CardView) bindings[0], (ImageView) bindings[9], (ImageView) bindings[21], (ImageView) bindings[10], (TextView) bindings[2], (LinearLayout) bindings[12], (TextView) bindings[11], (TextView) bindings[1], (LinearLayout) bindings[22], (TextView) bindings[20], (TextView) bindings[26], (TextView) bindings[7], (TextView) bindings[6], (ImageView) bindings[14], (View) bindings[18], (View) bindings[17], (LinearLayout) bindings[16], (TextView) bindings[5], (LinearLayout) bindings[13], (TextView) bindings[3], (ImageView) bindings[28], (View) bindings[19], (TextView) bindings[24], (TextView) bindings[25], (LinearLayout) bindings[23]);
        // Clears the tags of the eight text views that executeBindings writes and of the card,
        // after mapBindings has used them.
        this.detailText.setTag(null);
        this.summaryText.setTag(null);
        this.cardView.setTag(null);
        this.valueOne.setTag(null);
        this.valueThree.setTag(null);
        this.labelThree.setTag(null);
        this.labelFour.setTag(null);
        this.valueFour.setTag(null);
        this.valueFive.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void bindProgram(RBProgram program) {
        // Stores the program before setting the bit, so any pass triggered by that bit already
        // sees the new value.
        this.mProgram = program;
        synchronized (this) {
            // ORs in bit 1 instead of assigning it, so a pending full rebind (bit 2) is kept.
            this.dirtyFlags |= 1L;
        }
        // Notifies observers of property id 1, the same id that setVariable accepts.
        notifyPropertyChanged(1);
        // Only schedules a binding pass; the views change when executeBindings runs, not during
        // this call.
        super.requestRebind();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Replaces all bits with 2, dropping any pending bit 1, because bit 2 alone already
            // makes executeBindings refresh every text view.
            this.dirtyFlags = 2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // Copies and clears the flags under the lock, so a bindProgram arriving during this
            // pass sets a fresh bit and causes another pass instead of being lost.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        RBProgram program = this.mProgram;
        // Masks bits 1 and 2: a new program or a full rebind both recompute every string. Example:
        // the constructor leaves 2, a following bindProgram makes it 2 | 1 = 3, and 3 & 3 = 3 runs
        // the block once for both.
        long programDirty = (dirtyFlags & 3);
        String frequencyText = null;
        String adjustedRunTimesText = null;
        String automaticText = null;
        String adjustedTotalTimeText = null;
        String actualTotalTimeText = null;
        String actualRunTimesText = null;
        String seasonalAdjustText = null;
        String startTimeString = null;
        if (programDirty != 0) {
            int seasonalAdjust;
            boolean autoFlag;
            RBFrequency frequency;
            int adjustedTotalTime;
            int actualTotalTime;
            String adjustedRunTimesString;
            String actualRunTimesString;
            // Each getter is called once per pass; with no program the defaults below still yield
            // text for the seasonal, automatic and total-time views.
            if (program != null) {
                startTimeString = program.getStartTimeString(true);
                seasonalAdjust = program.getSeasonalAdjust();
                autoFlag = program.isWeatherCorrectionEnabled();
                frequency = program.getFrequency();
                adjustedTotalTime = program.getAdjustedTotalTime();
                actualTotalTime = program.getActualTotalTime();
                adjustedRunTimesString = program.getAdjustedRunTimesString();
                actualRunTimesString = program.getActualRunTimesString();
            } else {
                seasonalAdjust = 0;
                autoFlag = false;
                frequency = null;
                adjustedTotalTime = 0;
                actualTotalTime = 0;
                adjustedRunTimesString = null;
                actualRunTimesString = null;
            }
            if (programDirty != 0) {
                dirtyFlags = autoFlag ? dirtyFlags | 8 : dirtyFlags | 4;
            }
            seasonalAdjustText = StringUtils.formatSeasonalAdjust("en", seasonalAdjust, true);
            // Looks the string up through valueThree's resources, so the text follows that view's
            // context configuration.
            automaticText = this.valueThree.getResources().getString(autoFlag ? R.string.automatic_on : R.string.automatic_off);
            adjustedTotalTimeText = StringUtils.formatRunTimeStr(adjustedTotalTime);
            actualTotalTimeText = StringUtils.formatRunTimeStr(actualTotalTime);
            adjustedRunTimesText = String.valueOf(adjustedRunTimesString);
            actualRunTimesText = String.valueOf(actualRunTimesString);
            // With no frequency, valueOne's text stays null and is passed to the adapter as such.
            if (frequency != null) {
                frequencyText = frequency.getFrequencyString();
            }
        }
        // Writes only when the strings above were computed; TextViewBindingAdapter.setText skips a
        // view whose text already matches, avoiding needless relayout.
        if ((dirtyFlags & 3) != 0) {
            TextViewBindingAdapter.setText(this.detailText, adjustedRunTimesText);
            TextViewBindingAdapter.setText(this.summaryText, adjustedTotalTimeText);
            TextViewBindingAdapter.setText(this.valueOne, frequencyText);
            TextViewBindingAdapter.setText(this.valueThree, automaticText);
            TextViewBindingAdapter.setText(this.labelThree, actualRunTimesText);
            TextViewBindingAdapter.setText(this.labelFour, actualTotalTimeText);
            TextViewBindingAdapter.setText(this.valueFour, seasonalAdjustText);
            TextViewBindingAdapter.setText(this.valueFive, startTimeString);
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Variable id 1 is the program, as notified in bindProgram.
        if (variableId == 1) {
            // Casts without a check, so a value of another type throws ClassCastException, while
            // null passes the cast and is stored as the program.
            bindProgram((RBProgram) variable);
            return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, as the parent constructor received 0 local fields,
        // so there is no change to react to.
        return false;
    }
}
