/*
 * Builds GroupShowBinding from an inflated tree that contains one included toolbar layout. The
 * include table puts the toolbar's binding in slot 1 under the root, cardList takes slot 2, and
 * the constructor registers the toolbar as a contained binding. Rebinds cascade: invalidateAll
 * also invalidates the toolbar, executeBindings runs the toolbar's pending bindings, and
 * hasPendingBindings reports true if either binding has work.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;

import com.zaltatro.R;

public class GroupShowBindingImpl extends GroupShowBinding  {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        // Index 0 is the view that holds the include. The include named top_toolbar_text gets slot
        // 1, and its binding is built from that layout id.
        sIncludes = new androidx.databinding.ViewDataBinding.IncludedLayouts(3);
        sIncludes.setIncludes(0, 
            new String[] {"top_toolbar_text"},
            new int[] {1},
            new int[] {R.layout.top_toolbar_text});
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.cardList, 2);
    }

    public GroupShowBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private GroupShowBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1
            , (androidx.recyclerview.widget.RecyclerView) bindings[2]
            , (EditToolbarBinding) bindings[1]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            );
        // Makes this binding the toolbar's parent, so rebind requests from the toolbar go through
        // this binding.
        setContainedBinding(this.toolbar);
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
        androidx.databinding.ViewDataBinding.executeBindingsOn(toolbar);
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Reached only when this binding's own flag is zero. Pending work in the toolbar alone
        // still counts as pending here.
        if (toolbar.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x2 is bit 1, one above the bit for the single local field. Any non-zero value
                // makes hasPendingBindings report true.
                mDirtyFlags = 0x2L;
        }
        toolbar.invalidateAll();
        requestRebind();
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
