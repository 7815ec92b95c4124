/*
 * Concrete SetupCompleteBinding for a layout with nineteen id'd views and no includes. mapBindings
 * fills a 20-slot array, with slot 0 the root and slots 1 to 19 from the id table. The private
 * constructor passes those views up in the order the superclass constructor takes them. With no
 * local fields, variables or child bindings, the dirty flag only records that the first pass is
 * pending, and executeBindings just clears it.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.zaltatro.R;

@SuppressWarnings("unchecked")
public class ScheduleTemplateCongratsBinding extends SetupCompleteBinding  {

    /**
     * Null because nothing is included, so mapBindings only matches ids from sViewsWithIds.
     */
    @Nullable
    private static final IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Slots follow this table; for example, R.id.congratsLabel is put at 17 and cast to
        // MaterialCardView from bindings[17]. A changed view type fails with ClassCastException
        // when the binding is built.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.template, 1);
        sViewsWithIds.put(R.id.textView7, 2);
        sViewsWithIds.put(R.id.textView6, 3);
        sViewsWithIds.put(R.id.create_schedule_template_button, 4);
        sViewsWithIds.put(R.id.textView10, 5);
        sViewsWithIds.put(R.id.load_schedule_template, 6);
        sViewsWithIds.put(R.id.permanent_hotspot, 7);
        sViewsWithIds.put(R.id.warningLayout2, 8);
        sViewsWithIds.put(R.id.awesomeTextView8, 9);
        sViewsWithIds.put(R.id.textView8, 10);
        sViewsWithIds.put(R.id.textView9, 11);
        sViewsWithIds.put(R.id.no_internet, 12);
        sViewsWithIds.put(R.id.warningLayoutx, 13);
        sViewsWithIds.put(R.id.awesomeTextView2, 14);
        sViewsWithIds.put(R.id.textView3, 15);
        sViewsWithIds.put(R.id.textView5, 16);
        sViewsWithIds.put(R.id.congratsLabel, 17);
        sViewsWithIds.put(R.id.textView4, 18);
        sViewsWithIds.put(R.id.textView2, 19);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout root;

    public ScheduleTemplateCongratsBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 20 is one above the highest slot, 19.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 20, sIncludes, sViewsWithIds));
    }

    private ScheduleTemplateCongratsBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 0 observable local fields; the casts follow the superclass parameter order, so the slot
        // numbers jump around, for example 14, then 9, then 17.
        super(bindingComponent, root, 0
           , (com.zaltatro.ui.uiHelpers.AwesomeTextView) bindings[14]
           , (com.zaltatro.ui.uiHelpers.AwesomeTextView) bindings[9]
           , (com.google.android.material.card.MaterialCardView) bindings[17]
           , (com.google.android.material.button.MaterialButton) bindings[4]
           , (com.google.android.material.button.MaterialButton) bindings[6]
           , (com.google.android.material.card.MaterialCardView) bindings[12]
           , (com.google.android.material.card.MaterialCardView) bindings[7]
           , (com.google.android.material.card.MaterialCardView) bindings[1]
           , (android.widget.TextView) bindings[5]
           , (android.widget.TextView) bindings[19]
           , (android.widget.TextView) bindings[15]
           , (android.widget.TextView) bindings[18]
           , (android.widget.TextView) bindings[16]
           , (android.widget.TextView) bindings[3]
           , (android.widget.TextView) bindings[2]
           , (android.widget.TextView) bindings[10]
           , (android.widget.TextView) bindings[11]
           , (androidx.constraintlayout.widget.ConstraintLayout) bindings[8]
           , (androidx.constraintlayout.widget.ConstraintLayout) bindings[13]
            );
        // The root is kept here as a ConstraintLayout and is not passed to the superclass.
        this.root = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.root.setTag(null);
        // Stores this binding on the root after the tag that mapBindings read has been cleared.
        setRootTag(root);
        // Overwrites the all-ones initial flags with the single invalidate bit and schedules the
        // first pass.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x1 is bit 0, since there are no local-field bits below it.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Only this binding's own flag counts, as it has no children.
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
            // There are no expressions to run, so the pass only marks the binding clean.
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
