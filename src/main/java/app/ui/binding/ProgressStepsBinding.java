/*
 * Concrete progress-steps binding. mapBindings puts the root ConstraintLayout in slot 0 and ten
 * id-tagged views in slots 1 to 10, alternating label and divider, and the constructor hands them
 * to the base class grouped as five labels and then five dividers. A single dirty bit is its only
 * state, and executing bindings just clears it.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public class ProgressStepsBinding extends ProgressStepsBaseBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    private long mDirtyFlags = -1L;

    static {
        // Odd slots hold the text views and even slots hold the dividers: slot 2k+1 is label k and
        // slot 2k+2 is divider k, so textView3 is at slot 7 and view3 is at slot 8.
        sViewsWithIds.put(com.zaltatro.R.id.textView0, 1);
        sViewsWithIds.put(com.zaltatro.R.id.view0, 2);
        sViewsWithIds.put(com.zaltatro.R.id.textView1, 3);
        sViewsWithIds.put(com.zaltatro.R.id.view1, 4);
        sViewsWithIds.put(com.zaltatro.R.id.textView2, 5);
        sViewsWithIds.put(com.zaltatro.R.id.view2, 6);
        sViewsWithIds.put(com.zaltatro.R.id.textView3, 7);
        sViewsWithIds.put(com.zaltatro.R.id.view3, 8);
        sViewsWithIds.put(com.zaltatro.R.id.textView4, 9);
        sViewsWithIds.put(com.zaltatro.R.id.view4, 10);
    }

    private final ConstraintLayout rootLayout;
    public ProgressStepsBinding(DataBindingComponent bindingComponent, View root) {
        // 11 slots: the root plus the ten mapped ids.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }
    private ProgressStepsBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The casts regroup the alternating slots; for example, bindings[5] becomes label2 and
        // bindings[6] becomes divider2.
        super(bindingComponent, root, 0
                , (TextView) bindings[1]
                , (TextView) bindings[3]
                , (TextView) bindings[5]
                , (TextView) bindings[7]
                , (TextView) bindings[9]
                , (View) bindings[2]
                , (View) bindings[4]
                , (View) bindings[6]
                , (View) bindings[8]
                , (View) bindings[10]);
        this.rootLayout = (ConstraintLayout) bindings[0];
        // The root's tag is cleared before setRootTag stores this binding on the root view.
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
