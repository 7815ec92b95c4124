/*
 * Concrete ScheduleTemplateBinding: mapBindings fills a 6-slot array from the id table, with slot
 * 0 the root ConstraintLayout. The private constructor hands all six slots to the superclass,
 * including the root, which becomes its public root field. With no includes, variables or observed
 * fields, the dirty flag only tracks the pending first pass.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.zaltatro.R;

@SuppressWarnings("unchecked")
public class ScheduleTemplateNameBinding extends ScheduleTemplateBinding {

    @Nullable
    private static final IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Slots 1 to 5 must match the casts below; for example, R.id.program_button is put at 4
        // and cast to ImageView from bindings[4].
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.cardView2, 1);
        sViewsWithIds.put(R.id.template_name_layout, 2);
        sViewsWithIds.put(R.id.template_name, 3);
        sViewsWithIds.put(R.id.program_button, 4);
        sViewsWithIds.put(R.id.recyclerView, 5);
    }

    public ScheduleTemplateNameBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 6 is one above the highest slot, 5; sIncludes is null because nothing is included.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }

    private ScheduleTemplateNameBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Here the root goes up to the superclass, so this.root below is the inherited public
        // field, not a private one.
        super(bindingComponent, root, 0
           , (com.google.android.material.card.MaterialCardView) bindings[1]
           , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
           , (android.widget.ImageView) bindings[4]
           , (androidx.recyclerview.widget.RecyclerView) bindings[5]
           , (com.google.android.material.textfield.TextInputEditText) bindings[3]
           , (com.google.android.material.textfield.TextInputLayout) bindings[2]
            );
        // Clears the tag that mapBindings read; setRootTag then stores this binding on the root
        // view.
        this.root.setTag(null);
        setRootTag(root);
        // Replaces the all-ones initial flags with the invalidate bit and schedules the first
        // pass.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0, as no local-field bits precede it.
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
            mDirtyFlags = 0;
      }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No variables exist, so every id is refused with false.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
