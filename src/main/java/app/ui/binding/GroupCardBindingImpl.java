/*
 * Builds a GroupCardBinding from an existing view tree. mapBindings fills a 4-slot array in which
 * slot 0 is the root, here the CardView itself, and slots 1 to 3 are found by id. No variables,
 * observable fields or includes are involved, so the dirty flag only records whether a pass is
 * pending.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zaltatro.R;

public class GroupCardBindingImpl extends GroupCardBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    private long mDirtyFlags;

    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.groupLayout, 1);
        sViewsWithIds.put(R.id.groupLabel, 2);
        sViewsWithIds.put(R.id.groupValueLabel, 3);
    }

    public GroupCardBindingImpl(final DataBindingComponent bindingComponent, final View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private GroupCardBindingImpl(final DataBindingComponent bindingComponent, final View root,
            final Object[] bindings) {
        // The root is passed as groupCard rather than kept in a separate field, which is why the
        // tag is cleared through groupCard. Slots are reordered to the superclass parameter order:
        // the label is slot 2 and the layout is slot 1.
        super(bindingComponent, root, 0
                , (CardView) bindings[0]
                , (TextView) bindings[2]
                , (LinearLayout) bindings[1]
                , (TextView) bindings[3]
                );
        this.mDirtyFlags = -1;
        this.groupCard.setTag(null);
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
                // Any nonzero value marks the binding dirty. executeBindings resets it to 0.
                mDirtyFlags = 2;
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
