/*
 * Fills the two text views of SetupWifiYesNoBinding from a layout found by id and keeps a single
 * dirty flag. It binds no variables and observes no fields, so a binding pass only clears that
 * flag and the views keep whatever text the calling code sets.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zaltatro.R;

public class SetupReadyBinding extends SetupWifiYesNoBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;

    static {
        // Slots 1 and 2 come from these ids and slot 0 is the root layout, giving the array size
        // of 3 below.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.setupBleReady, 1);
        sViewsWithIds.put(R.id.setupWifiText, 2);
    }

    /**
     * Starts with all bits set so the binding is pending before the first pass; invalidateAll in
     * the constructor then sets it to 1.
     */
    private long __dirtyFlags = -1L;
    private final LinearLayout rootLayout;

    public SetupReadyBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }

    private SetupReadyBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Passes slot 1 then slot 2 to the parent; swapping them would swap the two text fields
        // without any error, since both are TextView.
        super(bindingComponent, root, 0, (TextView) bindings[1], (TextView) bindings[2]);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.__dirtyFlags = 1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.__dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // The pass only clears the flag, so hasPendingBindings turns false until the next
            // invalidateAll.
            this.__dirtyFlags = 0;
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
