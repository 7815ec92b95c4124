/*
 * Maps the zip-code setup layout's views into the fields of SetupZipBinding by id, wraps an
 * optional header view in its own binding, and keeps a single dirty flag. No variables or fields
 * are bound, so a binding pass only clears that flag and the views keep whatever the calling code
 * puts in them.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zaltatro.R;

public class SetupZipBindingImpl extends SetupZipBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;

    static {
        // Ids take slots 2 to 9; slot 0 is the root and slot 1 the header, neither listed here,
        // which gives the array size of 10.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.introAnnotate, 2);
        sViewsWithIds.put(R.id.countrycodeAnnotate, 3);
        sViewsWithIds.put(R.id.countryCodeSpinner, 4);
        sViewsWithIds.put(R.id.zipcodeAnnotate, 5);
        sViewsWithIds.put(R.id.zipcodeText, 6);
        sViewsWithIds.put(R.id.cityCodeSpinner, 7);
        sViewsWithIds.put(R.id.zipcodeReason, 8);
        sViewsWithIds.put(R.id.weatherDelay, 9);
    }

    /**
     * Wraps the header view in slot 1; it is null when that slot held no view.
     */
    private final ControllerIncludeBinding includedHeader;
    private long dirtyFlags = -1L;
    private final LinearLayout rootLayout;

    public SetupZipBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }

    private SetupZipBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The parent's parameter order differs from slot order, so each index must match the id
        // table above or a cast throws.
        super(bindingComponent, root, 0, (Spinner) bindings[7], (Spinner) bindings[4], (TextView) bindings[3], (TextView) bindings[2], (TextView) bindings[9], (TextView) bindings[5], (TextView) bindings[8], (EditText) bindings[6]);
        // Binds the header only when mapBindings filled slot 1, so the field may be null and any
        // code using it must check.
        this.includedHeader = bindings[1] != null ? ControllerIncludeBinding.bind((View) bindings[1]) : null;
        this.rootLayout = (LinearLayout) bindings[0];
        // Clears the root's tag once mapBindings has read it, then setRootTag attaches this
        // binding to the root view.
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Sets 1 and requests a pass, whose executeBindings clears the flag again.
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
