/*
 * Binds a template list item with a ConstraintLayout root, a name text and edit and delete images,
 * under the SelectTemplateBinding type. The constructor maps the views once and passes the three
 * children to the parent. A single dirty flag is the only state, since no variables or observable
 * fields are bound.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zaltatro.R;

public class TemplateItemBindingImpl extends SelectTemplateBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // The root takes slot 0, so the three ids take slots 1 to 3, and mapBindings is asked for
        // 4 slots.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.template_name, 1);
        sViewsWithIds.put(R.id.edit_button, 2);
        sViewsWithIds.put(R.id.delete_button, 3);
    }
    // views
    @NonNull
    private final ConstraintLayout rootLayout;

    private long mDirtyFlags = -1L;

    public TemplateItemBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private TemplateItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Passes the slots in reverse id order: delete_button (3), edit_button (2), then
        // template_name (1). The parent constructor's parameter order decides this, so changing it
        // would attach the wrong views.
        super(bindingComponent, root, 0
            , (ImageView) bindings[3]
            , (ImageView) bindings[2]
            , (TextView) bindings[1]
            );
        // The root is kept privately. Its plain tag is cleared, and setRootTag ties this binding
        // to it.
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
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
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Only bit 0 is used. requestRebind schedules the pass that clears it.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No variables are declared, so every id returns false.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
