/*
 * Wires the accessory selection layout, including a top_toolbar_text include that has its own
 * binding, and forwards invalidation, pending checks and binding passes to that child so both stay
 * in step. This binding writes no views itself; its dirty flag only records whether a pass is due.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zaltatro.R;

public class SelectAccessoryBindingImpl extends SelectAccessoryBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = new ViewDataBinding.IncludedLayouts(4);
        // Declares that the root (index 0) contains the top_toolbar_text include in slot 1;
        // mapBindings then stores the include's binding, not its view, in that slot.
        sIncludes.setIncludes(0, new String[]{"top_toolbar_text"}, new int[]{1}, new int[]{R.layout.top_toolbar_text});
        sViewsWithIds = new SparseIntArray();
        // Slots 2 and 3 hold the two cards, so with the root and the include the array has 4
        // slots.
        sViewsWithIds.put(R.id.Lnk2Card, 2);
        sViewsWithIds.put(R.id.LnkCard, 3);
    }

    private long dirtyFlags = -1L;
    private final LinearLayout rootLayout;

    public SelectAccessoryBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }

    private SelectAccessoryBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot 1 is cast to a binding type because the include table above made it one.
        super(bindingComponent, root, 1, (CardView) bindings[2], (CardView) bindings[3], (EditToolbarBinding) bindings[1]);
        // Registers the toolbar as a contained binding, so a rebind the toolbar requests is routed
        // through this binding.
        setContainedBinding(this.topToolbar);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.dirtyFlags = 2;
        }
        // Invalidates the child as well, so a full refresh of this binding also refreshes the
        // toolbar.
        this.topToolbar.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.dirtyFlags != 0) {
                return true;
            }
        }
        // Reports pending work when the toolbar still has some, even if this binding's own flag is
        // clear.
        return this.topToolbar.hasPendingBindings();
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            this.dirtyFlags = 0;
        }
        // Runs the toolbar's pending bindings after clearing this flag, so one pass here brings
        // the child up to date too.
        executeBindingsOn(this.topToolbar);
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
