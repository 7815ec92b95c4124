/*
 * Concrete binding for the delay-watering layout that nests the edit toolbar through an include.
 * mapBindings fills five slots: the root LinearLayout at 0, the included toolbar's binding at 1,
 * and three id-tagged views at 2 to 4, which the constructor passes to the base class.
 * Invalidation, pending checks and execution also reach the nested toolbar binding, so the screen
 * counts as settled only when both are.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zaltatro.R;

public class SnoozeBinding extends HomepageDelayWateringBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = new ViewDataBinding.IncludedLayouts(5);
    private static final SparseIntArray sViewsWithIds;
    private long mDirtyFlags = -1L;

    static {
        // Include rule: in the root view at slot 0, the binding for the top_toolbar_text include
        // is stored at slot 1, which is why the id table starts at 2.
        sIncludes.setIncludes(0, new String[] { "top_toolbar_text" }, new int[] { 1 }, new int[] { R.layout.top_toolbar_text });
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.snoozeLayout, 2);
        sViewsWithIds.put(R.id.snoozeLabel, 3);
        sViewsWithIds.put(R.id.snoozeSlider, 4);
    }

    private final LinearLayout rootLayout;
    public SnoozeBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private SnoozeBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1
                , (EditToolbarBinding) bindings[1]
                , (TextView) bindings[3]
                , (RelativeLayout) bindings[2]
                , (SeekBar) bindings[4]
                );
        // Marks the toolbar binding as a child of this one, so its rebind requests go through this
        // binding.
        setContainedBinding(this.toolbar);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        // The toolbar is invalidated before this binding requests its rebind, so one pass covers
        // both.
        toolbar.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // A pending toolbar makes the whole screen report pending work, even when this binding's
        // own flags are clear.
        if (toolbar.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
        // The toolbar's pass runs after this binding's flags are cleared.
        executeBindingsOn(toolbar);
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
