/*
 * Concrete binding for a toolbar layout. mapBindings puts the Toolbar root in slot 0 and two image
 * buttons and an image in slots 1 to 3, and the constructor passes them to ToolbarBinding in root,
 * image, left button, right button order. One dirty bit is its only state; it is set by
 * invalidateAll and cleared by executeBindings, which updates no views.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zaltatro.R;

public class ToolbarBindingImpl extends ToolbarBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    private long mDirtyFlags = -1L;

    static {
        sViewsWithIds.put(R.id.toolbarLeftButton, 1);
        sViewsWithIds.put(R.id.toolbarRightButton, 2);
        sViewsWithIds.put(R.id.toolbarImage, 3);
    }

    public ToolbarBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private ToolbarBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot 3, the image, is passed before slots 1 and 2, so the argument order differs from
        // the slot order. Swapping the two ImageButton arguments would fail neither at compile
        // time nor at run time.
        super(bindingComponent, root, 0
                , (Toolbar) bindings[0]
                , (ImageView) bindings[3]
                , (ImageButton) bindings[1]
                , (ImageButton) bindings[2]);
        // The root toolbar's tag is cleared before setRootTag stores this binding on the root
        // view.
        this.toolbar.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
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
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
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
