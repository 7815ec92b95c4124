/*
 * Maps the hotspot setup layout's views into the fields of SetupHotspotBinding by id and keeps a
 * single dirty flag. No variables or observable fields are bound, so a binding pass only clears
 * the flag and the views keep whatever text the calling code sets.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zaltatro.R;

public class SetupHotspotBindingImpl extends SetupHotspotBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;

    static {
        // Slots 1 to 4 come from these ids and slot 0 is the root layout, which is why mapBindings
        // is asked for 5 slots.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.ssidText, 1);
        sViewsWithIds.put(R.id.passwordAnnotate, 2);
        sViewsWithIds.put(R.id.passwordText, 3);
        sViewsWithIds.put(R.id.passwordCheck, 4);
    }

    /**
     * Starts as -1, so the binding is pending from the start; the constructor's invalidateAll
     * resets it to 1.
     */
    private long dirtyFlags = -1L;
    private final LinearLayout rootLayout;

    public SetupHotspotBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }

    private SetupHotspotBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The parent takes its views in a different order from the slots, so each index here must
        // match the id table above.
        super(bindingComponent, root, 0, (TextView) bindings[2], (CheckBox) bindings[4], (EditText) bindings[3], (EditText) bindings[1]);
        // The root layout is kept privately; the parent exposes only the four input and caption
        // views.
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.dirtyFlags = 1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Clearing the flag is the whole pass; no view is written here.
        synchronized (this) {
            this.dirtyFlags = 0;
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
