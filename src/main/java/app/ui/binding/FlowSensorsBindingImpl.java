/*
 * Builds the flow sensor screen binding from an inflated view tree. The public constructor runs
 * mapBindings once over the root, filling a 36-slot array. Slot 0 is the root LinearLayout, slot 1
 * holds the binding of the included top_toolbar_text layout, and slots 2 to 35 hold the views
 * listed by id. The private constructor casts each slot into the matching superclass parameter.
 * The included binding is registered as a child, so invalidation, the pending check and each
 * rebind pass all forward to it.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zaltatro.R;
import com.zaltatro.ui.RBWheelPicker;

public class FlowSensorsBindingImpl extends FlowSensorsBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    private long mDirtyFlags;
    @NonNull
    private final LinearLayout mboundView0;

    static {
        // 36 is the slot count, one past the highest index used below (35). setIncludes records
        // that the view in slot 0 contains one include of top_toolbar_text, whose binding goes
        // into slot 1.
        sIncludes = new ViewDataBinding.IncludedLayouts(36);
        sIncludes.setIncludes(0, new String[]{"top_toolbar_text"},
            new int[]{1}, new int[]{R.layout.top_toolbar_text});
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.scrollView, 2);
        sViewsWithIds.put(R.id.fragmentLayout, 3);
        sViewsWithIds.put(R.id.sensorTypeButton, 4);
        sViewsWithIds.put(R.id.flowSensorParamLayout, 5);
        sViewsWithIds.put(R.id.kfactorTextView, 6);
        sViewsWithIds.put(R.id.kfactorEditText, 7);
        sViewsWithIds.put(R.id.offsetTextView, 8);
        sViewsWithIds.put(R.id.offsetEditText, 9);
        sViewsWithIds.put(R.id.flowLearnLayout, 10);
        sViewsWithIds.put(R.id.flowLearnStatusTextView, 11);
        sViewsWithIds.put(R.id.flowLearnStatusTextView1, 12);
        sViewsWithIds.put(R.id.flowLearnStatusTextView2, 13);
        sViewsWithIds.put(R.id.flowLearnButton, 14);
        sViewsWithIds.put(R.id.relearnFlowLayout, 15);
        sViewsWithIds.put(R.id.relearnFlowImage, 16);
        sViewsWithIds.put(R.id.relearnFlowButton, 17);
        sViewsWithIds.put(R.id.alarmsText, 18);
        sViewsWithIds.put(R.id.flowHigherTextView, 19);
        sViewsWithIds.put(R.id.flowHighThresholdTextView, 20);
        sViewsWithIds.put(R.id.highThresholdMinusButton, 21);
        sViewsWithIds.put(R.id.highThresholdPlusButton, 22);
        sViewsWithIds.put(R.id.setHighAlarmTextView, 23);
        sViewsWithIds.put(R.id.highAlarmActionButton, 24);
        sViewsWithIds.put(R.id.flowLowerTextView, 25);
        sViewsWithIds.put(R.id.flowLowThresholdTextView, 26);
        sViewsWithIds.put(R.id.lowThresholdMinusButton, 27);
        sViewsWithIds.put(R.id.lowThresholdPlusButton, 28);
        sViewsWithIds.put(R.id.setLowAlarmTextView, 29);
        sViewsWithIds.put(R.id.lowAlarmActionButton, 30);
        sViewsWithIds.put(R.id.settlingTimeTextView, 31);
        sViewsWithIds.put(R.id.settlingTimeSeekBar, 32);
        sViewsWithIds.put(R.id.wheelPickerPanel, 33);
        sViewsWithIds.put(R.id.durationBar, 34);
        sViewsWithIds.put(R.id.wheelPicker, 35);
    }

    public FlowSensorsBindingImpl(final DataBindingComponent bindingComponent, final View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 36, sIncludes, sViewsWithIds));
    }
    private FlowSensorsBindingImpl(final DataBindingComponent bindingComponent, final View root,
            final Object[] bindings) {
        // localFieldCount 1 reserves one observable slot. Each slot is cast to the type of the
        // parameter it fills, in the superclass's name order. For example, slot 18, the view with
        // id alarmsText, becomes the first view argument. A wrong index or type throws
        // ClassCastException here, during construction.
        super(bindingComponent, root, 1
                , (TextView) bindings[18]
                , (RelativeLayout) bindings[34]
                , (TextView) bindings[20]
                , (TextView) bindings[19]
                , (Button) bindings[14]
                , (LinearLayout) bindings[10]
                , (TextView) bindings[11]
                , (TextView) bindings[12]
                , (TextView) bindings[13]
                , (TextView) bindings[26]
                , (TextView) bindings[25]
                , (LinearLayout) bindings[5]
                , (LinearLayout) bindings[3]
                , (Button) bindings[24]
                , (Button) bindings[21]
                , (Button) bindings[22]
                , (EditText) bindings[7]
                , (TextView) bindings[6]
                , (Button) bindings[30]
                , (Button) bindings[27]
                , (Button) bindings[28]
                , (EditToolbarBinding) bindings[1]
                , (EditText) bindings[9]
                , (TextView) bindings[8]
                , (Button) bindings[17]
                , (ImageView) bindings[16]
                , (LinearLayout) bindings[15]
                , (ScrollView) bindings[2]
                , (Button) bindings[4]
                , (TextView) bindings[23]
                , (TextView) bindings[29]
                , (SeekBar) bindings[32]
                , (TextView) bindings[31]
                , (RBWheelPicker) bindings[35]
                , (LinearLayout) bindings[33]
                );
        // All bits are set while the fields are being filled. invalidateAll at the end replaces
        // this with 2.
        this.mDirtyFlags = -1;
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        // Makes this binding the container of the included binding, so the child's rebind requests
        // are routed through this binding.
        setContainedBinding(this.mainLayout);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // The included binding can be dirty while this one is clean, so its state counts as
        // pending work too.
        if (mainLayout.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 2;
        }
        // The child's invalidateAll asks its container, which is this binding, to rebind. Both
        // requests therefore end up in the pass requested next.
        mainLayout.invalidateAll();
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // The flags are cleared first, inside the lock, so a mark set while the child runs is
            // kept for the next pass.
            mDirtyFlags = 0;
        }
        ViewDataBinding.executeBindingsOn(mainLayout);
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // The layout declares no variables, so every id is refused and the value is dropped.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are tracked, so no field change ever marks this binding dirty.
        return false;
    }
}
