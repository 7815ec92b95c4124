/*
 * Binds the views of the controller_setup_ble layout to a SetupBleBinding. The constructor walks
 * the root view once with mapBindings, passes the four id-mapped views to the superclass, and
 * keeps the root LinearLayout itself. The layout has no variables or observable fields, so a
 * rebind only clears mDirtyFlags. hasPendingBindings reports true from construction until the
 * first executeBindings runs.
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

public class BleRowsBinding extends SetupBleBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    private long mDirtyFlags;
    @NonNull
    private final LinearLayout rootLayout;

    static {
        sIncludes = null;
        // Each id maps to an array slot: tvInstruction1 to tvInstruction3 land in bindings[1] to
        // bindings[3] and bleRowsLayout in bindings[4]. Slot 0 is the root, so the array size is
        // 5.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.tvInstruction1, 1);
        sViewsWithIds.put(R.id.tvInstruction2, 2);
        sViewsWithIds.put(R.id.tvInstruction3, 3);
        sViewsWithIds.put(R.id.bleRowsLayout, 4);
    }

    public BleRowsBinding(final DataBindingComponent bindingComponent, final View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private BleRowsBinding(final DataBindingComponent bindingComponent, final View root,
            final Object[] bindings) {
        super(bindingComponent, root, 0
                , (LinearLayout) bindings[4]
                , (TextView) bindings[1]
                , (TextView) bindings[2]
                , (TextView) bindings[3]
                );
        // -1 sets every bit. invalidateAll below replaces it with 1, so the binding starts dirty
        // until the first executeBindings.
        this.mDirtyFlags = -1;
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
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
