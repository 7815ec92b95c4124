/*
 * Backs ControllerEditInfoCardBinding: the constructor maps the card's views once and hands them
 * to the parent's fields. A single dirty flag then records whether a binding pass is due. No
 * variables or observable fields are bound, so a binding pass only clears that flag.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zaltatro.ui.uiHelpers.GoogleHomeEditText;

public class ControllerInfoCardBindingImpl extends ControllerEditInfoCardBinding  {

    /**
     * No included layouts, so mapBindings has no nested bindings to create.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps each view id to its slot in the bindings array that mapBindings fills.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Slot 0 is reserved for the root, so the ids take slots 1 to 10. The size 11 passed to
        // mapBindings must stay one above the highest slot.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(com.zaltatro.R.id.topLayout, 1);
        sViewsWithIds.put(com.zaltatro.R.id.controllerImage, 2);
        sViewsWithIds.put(com.zaltatro.R.id.nameText, 3);
        sViewsWithIds.put(com.zaltatro.R.id.typeLabel, 4);
        sViewsWithIds.put(com.zaltatro.R.id.stationsLabel, 5);
        sViewsWithIds.put(com.zaltatro.R.id.rssiButton, 6);
        sViewsWithIds.put(com.zaltatro.R.id.controller_control_main, 7);
        sViewsWithIds.put(com.zaltatro.R.id.controller_status_text, 8);
        sViewsWithIds.put(com.zaltatro.R.id.controller_switch, 9);
        sViewsWithIds.put(com.zaltatro.R.id.switch_text, 10);
    }

    /**
     * Starts with every bit set. The constructor's invalidateAll soon replaces it with the single
     * flag this binding uses.
     */
    private long mDirtyFlags = -1L;

    public ControllerInfoCardBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the view tree under root and returns an 11-slot array filled according
        // to sViewsWithIds.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }
    private ControllerInfoCardBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Each cast picks a slot from sViewsWithIds. For example, typeLabel's id maps to slot 4,
        // so bindings[4] becomes the last argument. Slot 0 is the root, which is the card itself.
        // The zero local-field count means nothing is observed.
        super(bindingComponent, root, 0
            , (CardView) bindings[0]
            , (LinearLayout) bindings[7]
            , (ImageView) bindings[2]
            , (TextView) bindings[8]
            , (SwitchCompat) bindings[9]
            , (GoogleHomeEditText) bindings[3]
            , (Button) bindings[6]
            , (TextView) bindings[5]
            , (TextView) bindings[10]
            , (RelativeLayout) bindings[1]
            , (TextView) bindings[4]
            );
        // Clears the root's plain view tag. setRootTag then records this binding on the root view,
        // and invalidateAll schedules the first binding pass.
        this.controllerCard.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        // Locked so that clearing the flags cannot interleave with invalidateAll setting them from
        // another call.
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any nonzero flag counts as pending, including the all-bits value the field starts
            // with.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0 is the only flag this binding has. requestRebind then schedules a pass
                // that ends in executeBindings.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Declares no variables, so every id is rejected with false.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so no change ever triggers a rebind.
        return false;
    }
}
