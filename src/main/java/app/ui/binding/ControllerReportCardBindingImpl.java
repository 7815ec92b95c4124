/*
 * Binds a card with a single report button. mapBindings fills a two-slot array, with the root
 * CardView in slot 0 and the reportButton view in slot 1, and both go to ReportingCardBinding's
 * constructor. There are no includes, variables or observed fields, so binding work reduces to
 * setting a dirty flag, scheduling a rebind, and clearing the flag under the instance lock.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;

import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zaltatro.R;

public class ControllerReportCardBindingImpl extends ReportingCardBinding {

    /**
     * There are no included layouts, so mapBindings receives null for includes.
     */
    private static final IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.reportButton, 1);
    }

    private long mDirtyFlags = -1L;

    public ControllerReportCardBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }

    private ControllerReportCardBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero local fields, as nothing observable is tracked.
        super(bindingComponent, root, 0
                , (CardView) bindings[0]
                , (ImageButton) bindings[1]
        );
        // Clears the tag mapBindings read on the root card.
        this.card.setTag(null);

        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // A single bit is enough, as there is no nested binding to invalidate.
            mDirtyFlags = 1L;
        }
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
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
