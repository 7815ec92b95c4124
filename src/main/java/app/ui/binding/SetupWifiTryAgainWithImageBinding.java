/*
 * Concrete SetupWifiTryAgainBinding: mapBindings fills a three-slot array, with slot 0 the root,
 * slot 2 tryAgainText from the id table, and slot 1 the controller include. That include is bound
 * with the view-binding class ControllerIncludeBinding rather than as a data binding. Because the
 * include is not registered as a child, invalidation and execution stay local and only touch this
 * binding's own bit.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.zaltatro.R;

@SuppressWarnings("unchecked")
public class SetupWifiTryAgainWithImageBinding extends SetupWifiTryAgainBinding  {

    @Nullable
    private static final IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        // Slot 1 is left out of this table; the constructor reads it as the controller include.
        sViewsWithIds.put(R.id.tryAgainText, 2);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout root;
    /**
     * Null when slot 1 was not filled; otherwise it holds the controller image and labels.
     */
    @Nullable
    private final ControllerIncludeBinding controllerInclude;

    public SetupWifiTryAgainWithImageBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 3 covers slots 0 to 2.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }

    private SetupWifiTryAgainWithImageBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
           , (android.widget.TextView) bindings[2]
            );
        // Bound after super returns; ControllerIncludeBinding.bind throws NullPointerException
        // naming the view if the include lacks its image or either label.
        this.controllerInclude = bindings[1] != null ? ControllerIncludeBinding.bind((android.view.View) bindings[1]) : null;
        this.root = (android.widget.LinearLayout) bindings[0];
        this.root.setTag(null);
        setRootTag(root);
        // Replaces the all-ones initial flags with bit 0 and schedules the first pass.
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
    protected void executeBindings()
    {
      synchronized(this) {
            // Clears the flag; the include has no rebind step, so nothing else runs.
            mDirtyFlags = 0;
      }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
