/*
 * Backs StationsFragmentBinding: the constructor maps the screen's views, creates the included
 * toolbar's binding, and passes both to the parent. The toolbar is registered as a contained
 * binding, so this binding's dirty state, pending check and binding pass each also cover the
 * toolbar. No variables or observable fields of its own are bound.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

public class StationsFragmentBindingImpl extends StationsFragmentBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Sized 13 to match the bindings array. Slot 0, the root, contains one include tagged
        // top_toolbar_text. The included layout's binding goes to slot 1, and that layout is
        // inflated from top_toolbar_text.
        sIncludes = new ViewDataBinding.IncludedLayouts(13);
        sIncludes.setIncludes(0, new String[] {"top_toolbar_text"},
            new int[] {1}, new int[] {com.zaltatro.R.layout.top_toolbar_text});
        // Ids start at slot 2 because slots 0 and 1 are taken by the root and the include.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(com.zaltatro.R.id.stationCards, 2);
        sViewsWithIds.put(com.zaltatro.R.id.tapAddLayout, 3);
        sViewsWithIds.put(com.zaltatro.R.id.textViewTapAddZone, 4);
        sViewsWithIds.put(com.zaltatro.R.id.buttonLayout, 5);
        sViewsWithIds.put(com.zaltatro.R.id.addProgramButton, 6);
        sViewsWithIds.put(com.zaltatro.R.id.addStationButton, 7);
        sViewsWithIds.put(com.zaltatro.R.id.imageStationButton, 8);
        sViewsWithIds.put(com.zaltatro.R.id.remoteButton, 9);
        sViewsWithIds.put(com.zaltatro.R.id.calendarButton, 10);
        sViewsWithIds.put(com.zaltatro.R.id.statsButtonLayout, 11);
        sViewsWithIds.put(com.zaltatro.R.id.settingsButton, 12);
    }
    // views
    @NonNull
    private final LinearLayout rootLayout;

    private long mDirtyFlags = -1L;

    public StationsFragmentBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 13, sIncludes, sViewsWithIds));
    }
    private StationsFragmentBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The local-field count of 1 differs from the other bindings here. bindings[1] is the
        // included layout's binding, cast to EditToolbarBinding for topToolbarText.
        super(bindingComponent, root, 1
            , (LinearLayout) bindings[6]
            , (LinearLayout) bindings[7]
            , (LinearLayout) bindings[5]
            , (LinearLayout) bindings[10]
            , (ImageView) bindings[8]
            , (LinearLayout) bindings[9]
            , (LinearLayout) bindings[12]
            , (RecyclerView) bindings[2]
            , (LinearLayout) bindings[11]
            , (LinearLayout) bindings[3]
            , (TextView) bindings[4]
            , (EditToolbarBinding) bindings[1]
            );
        // The root is kept privately because the parent has no field for it. Its plain tag is
        // cleared before setRootTag stores this binding on it.
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        // Registers the toolbar binding as a child, so it is driven with this one. This must
        // follow super, since topToolbarText is assigned there.
        setContainedBinding(topToolbarText);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
        // Runs after this binding's own flags are cleared, so the toolbar's pending changes are
        // applied in the same pass.
        ViewDataBinding.executeBindingsOn(topToolbarText);
    }
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Reports pending work when only the toolbar has changes, even if this binding's flags are
        // zero.
        if (topToolbarText.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Uses bit 1 (0x2) rather than bit 0 as its invalidate flag, one place above the
                // single local field declared in the super call.
                mDirtyFlags = 0x2L;
        }
        // Invalidates the toolbar too, so a full rebind also refreshes the included layout.
        topToolbarText.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No variables are declared, so any id returns false.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Nothing is observed, so no change triggers a rebind.
        return false;
    }
}
