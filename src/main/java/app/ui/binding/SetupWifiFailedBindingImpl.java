/*
 * Builds a SetupWifiFailedBinding from a view tree with the same three-slot map as
 * SetupWifiBindingImpl. The root LinearLayout is in slot 0, a view in slot 1 is bound on its own
 * with ControllerIncludeBinding.bind, and the setupWifiText view in slot 2 is passed up as
 * messageText. No variables or observable fields exist, so mDirtyFlags only tracks whether a pass
 * is pending. It is set on construction and cleared by executeBindings.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zaltatro.R;

public class SetupWifiFailedBindingImpl extends SetupWifiFailedBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    private long mDirtyFlags;
    @NonNull
    private final LinearLayout mboundView0;
    @Nullable
    private final ControllerIncludeBinding mboundView1;

    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // setupWifiText is mapped to slot 2, which the constructor hands to the superclass as
        // messageText, so the view id and the field name differ.
        sViewsWithIds.put(R.id.setupWifiText, 2);
    }

    public SetupWifiFailedBindingImpl(final DataBindingComponent bindingComponent, final View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private SetupWifiFailedBindingImpl(final DataBindingComponent bindingComponent, final View root,
            final Object[] bindings) {
        super(bindingComponent, root, 0
                , (TextView) bindings[2]
                );
        this.mDirtyFlags = -1;
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        // The null check leaves mboundView1 null when slot 1 is empty, instead of passing null to
        // bind.
        this.mboundView1 = bindings[1] != null ? ControllerIncludeBinding.bind((View) bindings[1]) : null;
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
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 1;
        }
        requestRebind();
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
