/*
 * Builds the Wi-Fi settings binding from an inflated tree. mapBindings fills a four-slot array,
 * the views go to the base constructor, and the root LinearLayout is kept here. There are no
 * variables or observed fields, so binding work is a dirty-flag word, read and written under the
 * instance lock, plus forwarding invalidation and execution to the toolbar binding.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zaltatro.R;

public class ActivityControllerSettingsWifiBindingImpl extends ActivityControllerSettingsWifiBinding {

    private static final IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = new IncludedLayouts(4);
        // Slot 0 (the root) includes top_toolbar_text, whose binding is placed in slot 1; the ids
        // below take slots 2 and 3.
        sIncludes.setIncludes(0, new String[]{"top_toolbar_text"}, new int[]{1}, new int[]{R.layout.top_toolbar_text});
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.scrollView, 2);
        sViewsWithIds.put(R.id.fragmentLayout, 3);
    }

    private final LinearLayout contentLayout;

    /**
     * Starts at -1, with all bits set, so the binding reports pending work even before
     * invalidateAll; 0 means nothing is pending.
     */
    private long mDirtyFlags = -1L;

    public ActivityControllerSettingsWifiBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }

    private ActivityControllerSettingsWifiBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1
                , (FrameLayout) bindings[3]
                , (EditToolbarBinding) bindings[1]
                , (ScrollView) bindings[2]
        );
        // Registers the toolbar as a child binding; the toolbar must already be set here, because
        // invalidateAll below calls into it.
        this.setContainedBinding(this.topToolbar);

        this.contentLayout = (LinearLayout) bindings[0];
        this.contentLayout.setTag(null);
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
        if (this.topToolbar.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 2L;
        }
        // Invalidating the toolbar as well keeps hasPendingBindings true until executeBindings has
        // also run the toolbar.
        this.topToolbar.invalidateAll();
        this.requestRebind();
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
        // Runs the toolbar's pending bindings in the same pass.
        ViewDataBinding.executeBindingsOn(this.topToolbar);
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
