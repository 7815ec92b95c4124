/*
 * Builds the home screen binding, a MainScreenBinding, from an inflated tree. mapBindings fills 31
 * slots. Slot 0 is the root ConstraintLayout, slot 1 is a LinearLayout inside it that holds the
 * include of top_toolbar_text, slot 2 is that include's binding, and slots 3 to 30 are the
 * id-mapped views. The private constructor casts these slots and passes them on by position. The
 * toolbar binding is registered as a child, and invalidation, the pending check and each rebind
 * pass forward to it.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.zaltatro.R;

public class HomeScreenBindingImpl extends MainScreenBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    private long mDirtyFlags;
    @NonNull
    private final LinearLayout mboundView0;

    static {
        // 31 slots cover indices 0 to 30. Unlike the flow sensor screen, the include sits in slot
        // 1, not the root, so its binding is placed in slot 2.
        sIncludes = new ViewDataBinding.IncludedLayouts(31);
        sIncludes.setIncludes(1, new String[]{"top_toolbar_text"},
            new int[]{2}, new int[]{R.layout.top_toolbar_text});
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.stationCards, 3);
        sViewsWithIds.put(R.id.programAddLayout, 4);
        sViewsWithIds.put(R.id.load_template, 5);
        sViewsWithIds.put(R.id.tapAddLayout, 6);
        sViewsWithIds.put(R.id.textViewTapAddZone, 7);
        sViewsWithIds.put(R.id.buttonLayout, 8);
        sViewsWithIds.put(R.id.addProgramButton, 9);
        sViewsWithIds.put(R.id.addStationButton, 10);
        sViewsWithIds.put(R.id.imageStationButton, 11);
        sViewsWithIds.put(R.id.calendarButton, 12);
        sViewsWithIds.put(R.id.remoteButton, 13);
        sViewsWithIds.put(R.id.statsButtonLayout, 14);
        sViewsWithIds.put(R.id.delayButtonLayout, 15);
        sViewsWithIds.put(R.id.settingsButton, 16);
        sViewsWithIds.put(R.id.bigRemoteButton, 17);
        sViewsWithIds.put(R.id.loadTemplateLayout, 18);
        sViewsWithIds.put(R.id.viewx, 19);
        sViewsWithIds.put(R.id.textView0, 20);
        sViewsWithIds.put(R.id.view0, 21);
        sViewsWithIds.put(R.id.template1TextView, 22);
        sViewsWithIds.put(R.id.view1, 23);
        sViewsWithIds.put(R.id.template2TextView, 24);
        sViewsWithIds.put(R.id.view2, 25);
        sViewsWithIds.put(R.id.template3TextView, 26);
        sViewsWithIds.put(R.id.view3, 27);
        sViewsWithIds.put(R.id.template4TextView, 28);
        sViewsWithIds.put(R.id.view4, 29);
        sViewsWithIds.put(R.id.flatButton, 30);
    }

    public HomeScreenBindingImpl(final DataBindingComponent bindingComponent, final View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 31, sIncludes, sViewsWithIds));
    }
    private HomeScreenBindingImpl(final DataBindingComponent bindingComponent, final View root,
            final Object[] bindings) {
        // Arguments follow the order of MainScreenBinding's constructor. Slot 0 goes in as the
        // ConstraintLayout argument and slot 2 as the EditToolbarBinding argument. Slots 19, 21,
        // 23, 25, 27 and 29 are cast to plain View, so their exact class does not matter. Every
        // other slot must match its cast, or construction throws ClassCastException.
        super(bindingComponent, root, 1
                , (LinearLayout) bindings[9]
                , (LinearLayout) bindings[10]
                , (LinearLayout) bindings[17]
                , (LinearLayout) bindings[8]
                , (LinearLayout) bindings[12]
                , (LinearLayout) bindings[15]
                , (TextView) bindings[30]
                , (ImageView) bindings[11]
                , (LinearLayout) bindings[5]
                , (LinearLayout) bindings[18]
                , (LinearLayout) bindings[4]
                , (LinearLayout) bindings[13]
                , (ConstraintLayout) bindings[0]
                , (LinearLayout) bindings[16]
                , (RecyclerView) bindings[3]
                , (LinearLayout) bindings[14]
                , (LinearLayout) bindings[6]
                , (TextView) bindings[22]
                , (TextView) bindings[24]
                , (TextView) bindings[26]
                , (TextView) bindings[28]
                , (TextView) bindings[20]
                , (TextView) bindings[7]
                , (EditToolbarBinding) bindings[2]
                , (View) bindings[21]
                , (View) bindings[23]
                , (View) bindings[25]
                , (View) bindings[27]
                , (View) bindings[29]
                , (View) bindings[19]
                );
        this.mDirtyFlags = -1;
        // The LinearLayout kept here is slot 1, not slot 0. Slot 0 reaches the superclass as the
        // ConstraintLayout.
        this.mboundView0 = (LinearLayout) bindings[1];
        this.mboundView0.setTag(null);
        // Both tags are cleared before setRootTag stores this binding on the root view.
        this.constraintLayout.setTag(null);
        // Registers the toolbar binding as a child, so its rebind requests are routed through this
        // binding.
        setContainedBinding(this.toolbar);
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
        // A dirty toolbar makes the whole screen report pending work even when mDirtyFlags is 0.
        if (toolbar.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 2;
        }
        // The toolbar is invalidated before requestRebind, so its own request and this one end up
        // in the same pass.
        toolbar.invalidateAll();
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
        // Runs the toolbar's pending bindings within this pass, after this binding's flags are
        // cleared.
        ViewDataBinding.executeBindingsOn(toolbar);
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No variables exist, so false is returned for every id.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
