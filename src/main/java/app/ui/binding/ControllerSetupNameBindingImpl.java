/*
 * Builds the name-setup binding. mapBindings fills a four-slot array, the header binding and views
 * are cast and passed to the base constructor, and the root LinearLayout is kept here. The header
 * binding is its only binding work: a dirty-flag word under the instance lock, forwarding of
 * invalidateAll, and running the header's bindings in executeBindings.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zaltatro.R;

public class ControllerSetupNameBindingImpl extends ControllerSetupNameBinding {

    private static final IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = new IncludedLayouts(4);
        // Slot 0 (the root) includes controller_name_setup_header, whose binding lands in slot 1
        // and is cast to ForecastBinding.
        sIncludes.setIncludes(0, new String[]{"controller_name_setup_header"}, new int[]{1}, new int[]{R.layout.controller_name_setup_header});
        sViewsWithIds = new SparseIntArray();
        // The label comes from id nameAnnotate and the input from nameText.
        sViewsWithIds.put(R.id.nameAnnotate, 2);
        sViewsWithIds.put(R.id.nameText, 3);
    }

    private final LinearLayout rootLayout;

    /**
     * -1 reports pending work until the first executeBindings clears it to 0.
     */
    private long mDirtyFlags = -1L;

    public ControllerSetupNameBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }

    private ControllerSetupNameBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1
                , (ForecastBinding) bindings[1]
                , (TextView) bindings[2]
                , (EditText) bindings[3]
        );
        // Must run after the super call sets nameSetupHeader and before invalidateAll calls into
        // it.
        this.setContainedBinding(this.nameSetupHeader);

        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.setRootTag(root);
        this.invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Header work that is still pending counts as pending here.
        if (this.nameSetupHeader.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 2L;
        }
        this.nameSetupHeader.invalidateAll();
        this.requestRebind();
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
        ViewDataBinding.executeBindingsOn(this.nameSetupHeader);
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
