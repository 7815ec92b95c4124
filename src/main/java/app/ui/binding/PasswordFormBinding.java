/*
 * Fills the fields of ControllerSetupPasswordBinding from an inflated password form. Four ids take
 * slots 2 to 5 and the root takes slot 0, all in a six-slot array from mapBindings. Slot 1, when
 * present, is a panel bound by hand as a ControllerIncludeBinding. setVariable and onFieldChange
 * reject everything, so the binding logic comes down to one dirty flag that invalidateAll sets and
 * executeBindings clears.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import com.zaltatro.R;

public class PasswordFormBinding extends ControllerSetupPasswordBinding  {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.passwordAnnotate, 2);
        sViewsWithIds.put(R.id.passwordText, 3);
        sViewsWithIds.put(R.id.repasswordAnnotate, 4);
        sViewsWithIds.put(R.id.repasswordText, 5);
    }
    // views
    private final LinearLayout rootLayout;
    private final ControllerIncludeBinding includedPanel;

    public PasswordFormBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // Six slots: the root, the panel and the four ids.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private PasswordFormBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[2]
            , (android.widget.EditText) bindings[3]
            , (android.widget.TextView) bindings[4]
            , (android.widget.EditText) bindings[5]
            );
        // An empty slot 1 leaves includedPanel null rather than failing, because bind is called
        // only on an existing view.
        this.includedPanel = (bindings[1]) != null ? ControllerIncludeBinding.bind((View) bindings[1]) : null;
        this.rootLayout = (LinearLayout) bindings[0];
        // Clears the tag on the root that mapBindings read. setRootTag then stores this binding on
        // root.
        this.rootLayout.setTag(null);
        setRootTag(root);
        // Marks the single dirty bit and calls requestRebind() so the first binding pass runs.
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
                return mDirtyFlags != 0;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Overwrites the all-ones starting value. The constructor's call runs after the
                // field initializer, so a new binding starts with exactly this bit set.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
