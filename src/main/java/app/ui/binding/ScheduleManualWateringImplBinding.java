/*
 * Concrete ScheduleManualWateringBinding: mapBindings fills an 18-slot array, with slot 0 the
 * root, slot 1 the included toolbar and slots 2 to 17 the views in the id table. The private
 * constructor passes those slots to the superclass in its parameter order. The toolbar binding is
 * registered as a child, so invalidation, pending checks and execution are forwarded to it. There
 * are no variables or observed fields, so a rebind pass does real work only in the child.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.zaltatro.R;

@SuppressWarnings("unchecked")
public class ScheduleManualWateringImplBinding extends ScheduleManualWateringBinding {

    @Nullable
    private static final IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = new IncludedLayouts(18);
        // The one include, tagged top_toolbar_text, maps to slot 1 and is inflated as its own
        // binding.
        sIncludes.setIncludes(0
                , new String[]{"top_toolbar_text"}
                , new int[]{1}
                , new int[]{R.layout.top_toolbar_text});
        // Each id maps to a fixed slot read back in the private constructor; for example,
        // advanceButton is put at 17 and passed first as bindings[17]. Adding a view needs a new
        // slot here, a larger array size and a matching cast.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.scheduleList, 2);
        sViewsWithIds.put(R.id.runtimeList, 3);
        sViewsWithIds.put(R.id.totalWateringLayout, 4);
        sViewsWithIds.put(R.id.irrigationActiveView, 5);
        sViewsWithIds.put(R.id.totalTextView, 6);
        sViewsWithIds.put(R.id.flowRateButton, 7);
        sViewsWithIds.put(R.id.scheduleLayout, 8);
        sViewsWithIds.put(R.id.durationLayout, 9);
        sViewsWithIds.put(R.id.durationBar, 10);
        sViewsWithIds.put(R.id.dateSingleDayPicker, 11);
        sViewsWithIds.put(R.id.scheduleFooterLayout, 12);
        sViewsWithIds.put(R.id.startButton, 13);
        sViewsWithIds.put(R.id.startWateringLabel, 14);
        sViewsWithIds.put(R.id.runFooterLayout, 15);
        sViewsWithIds.put(R.id.stopButton, 16);
        sViewsWithIds.put(R.id.advanceButton, 17);
    }

    // views
    @NonNull
    private final LinearLayout root;

    public ScheduleManualWateringImplBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // The size 18 must stay one above the highest slot, 17.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 18, sIncludes, sViewsWithIds));
    }

    private ScheduleManualWateringImplBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the count of observable local fields; the casts follow the superclass parameter
        // order, not slot order.
        super(bindingComponent, root, 1
           , (android.widget.ImageButton) bindings[17]
           , (com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker) bindings[11]
           , (android.widget.RelativeLayout) bindings[10]
           , (android.widget.RelativeLayout) bindings[9]
           , (android.widget.Button) bindings[7]
           , (android.widget.TextView) bindings[5]
           , (android.widget.LinearLayout) bindings[15]
           , (androidx.recyclerview.widget.RecyclerView) bindings[3]
           , (android.widget.LinearLayout) bindings[12]
           , (android.widget.FrameLayout) bindings[8]
           , (androidx.recyclerview.widget.RecyclerView) bindings[2]
           , (android.widget.ImageButton) bindings[13]
           , (android.widget.TextView) bindings[14]
           , (android.widget.ImageButton) bindings[16]
           , (EditToolbarBinding) bindings[1]
           , (android.widget.TextView) bindings[6]
           , (android.widget.LinearLayout) bindings[4]
            );
        this.root = (android.widget.LinearLayout) bindings[0];
        // Clears the tag that mapBindings read; setRootTag then stores this binding on the root
        // view.
        this.root.setTag(null);
        setContainedBinding(this.topToolbarText);
        setRootTag(root);
        // Replaces the all-ones value set by the field initializer right after super returned with
        // the single invalidate bit, and schedules the first pass.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x2 is bit 1, just above the one local-field bit counted in the super call.
                mDirtyFlags = 0x2L;
        }
        // The toolbar child is invalidated too, so one rebind pass refreshes both bindings.
        topToolbarText.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Pending work in the child counts as pending here; it is checked outside the lock.
        if (topToolbarText.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings()
    {
      synchronized(this) {
            // Clearing under the lock before the child runs keeps a concurrent invalidateAll from
            // being wiped out afterwards.
            mDirtyFlags = 0;
      }
      executeBindingsOn(topToolbarText);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No variables exist for this layout, so every id is refused with false.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
