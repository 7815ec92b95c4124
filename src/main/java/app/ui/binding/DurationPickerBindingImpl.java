/*
 * Builds the duration picker binding: mapBindings fills a five-slot array from the view tree, and
 * the views are cast and passed to the base constructor. There are no includes, variables or
 * observed fields, so binding work is only a dirty flag, set by invalidateAll and cleared by
 * executeBindings under the instance lock.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.zaltatro.R;

public class DurationPickerBindingImpl extends DurationPickerBinding {

    private static final IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.durationBar, 1);
        sViewsWithIds.put(R.id.onDurationSelected, 2);
        sViewsWithIds.put(R.id.onDurationCancelled, 3);
        // Ids take slots 1 to 4; slot 0 is the root.
        sViewsWithIds.put(R.id.durationPicker, 4);
    }

    private long mDirtyFlags = -1L;

    public DurationPickerBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }

    private DurationPickerBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The root in slot 0 becomes buttonRow and the durationBar view in slot 1 becomes
        // durationLayout; onDurationSelected and onDurationCancelled fill the two buttons.
        super(bindingComponent, root, 0
                , (RelativeLayout) bindings[1]
                , (LinearLayout) bindings[0]
                , (SingleDateAndTimePicker) bindings[4]
                , (Button) bindings[2]
                , (Button) bindings[3]
        );
        // Clears the tag mapBindings read on the root.
        this.buttonRow.setTag(null);

        this.setRootTag(root);
        this.invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // One bit, as there is no nested binding.
            mDirtyFlags = 1L;
        }
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No variables exist, so every id is refused.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
