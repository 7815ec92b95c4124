/*
 * Concrete ActivityMainBinding: at construction, mapBindings walks the inflated tree once and
 * fills an eight-slot array whose indices the two static tables fix. The private constructor then
 * hands those slots to the superclass as typed views. The toolbar-icons and EULA includes are
 * bound as child bindings, so invalidation, pending checks and execution are all forwarded to
 * them. The binding has no variables of its own: setVariable refuses every id, and executeBindings
 * only clears its flag and runs the children.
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
public class ContentMainBinding extends ActivityMainBinding {

    @Nullable
    private static final IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = new IncludedLayouts(8);
        // Slot 0 is the root; the two includes take slots 1 and 2, matched by their include tag
        // names.
        sIncludes.setIncludes(0
                , new String[]{"top_toolbar_icons", "eula_layout"}
                , new int[]{1, 2}
                , new int[]{R.layout.top_toolbar_icons, R.layout.eula_layout});
        // Plain views with ids fill slots 3 to 7, which must match the casts in the private
        // constructor; for example, R.id.helpButton is put at 7 and read back as bindings[7].
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.cardList, 3);
        sViewsWithIds.put(R.id.tapAddLayout, 4);
        sViewsWithIds.put(R.id.buttonLayout, 5);
        sViewsWithIds.put(R.id.addControllerButton, 6);
        sViewsWithIds.put(R.id.helpButton, 7);
    }

    // views
    @NonNull
    private final LinearLayout root;

    public ContentMainBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // The size 8 must stay one above the highest slot used, 7, or mapBindings has no room for
        // it.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }

    private ContentMainBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 2 is the count of observable local fields; each cast throws ClassCastException if
        // the layout's view type changes.
        super(bindingComponent, root, 2
           , (android.widget.Button) bindings[6]
           , (android.widget.LinearLayout) bindings[5]
           , (androidx.recyclerview.widget.RecyclerView) bindings[3]
           , (EulaBinding) bindings[2]
           , (android.widget.Button) bindings[7]
           , (android.widget.LinearLayout) bindings[4]
           , (ToolbarBinding) bindings[1]
            );
        // Registers each included binding as a contained child of this one.
        setContainedBinding(this.eulaLayout);
        this.root = (android.widget.LinearLayout) bindings[0];
        // Clears the tag that mapBindings read from the root; setRootTag then stores this binding
        // on the root view.
        this.root.setTag(null);
        setContainedBinding(this.topToolbarIcons);
        setRootTag(root);
        // Field initializers run right after super returns, so mDirtyFlags is all ones here;
        // invalidateAll narrows it to 0x4 and schedules the first rebind.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 is bit 2, just above the bits for the two local fields counted in the super
                // call; the lock keeps this write from interleaving with the clear in
                // executeBindings.
                mDirtyFlags = 0x4L;
        }
        // The children are invalidated after the own flag is set and before requestRebind, so the
        // scheduled pass finds all three bindings dirty.
        topToolbarIcons.invalidateAll();
        eulaLayout.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // The children are checked outside the lock; pending work in either of them counts as
        // pending here.
        if (topToolbarIcons.hasPendingBindings()) {
            return true;
        }
        if (eulaLayout.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings()
    {
      synchronized(this) {
            // Clearing before the children run means a concurrent invalidateAll that lands during
            // their pass leaves its bit set rather than being wiped.
            mDirtyFlags = 0;
      }
      executeBindingsOn(topToolbarIcons);
      executeBindingsOn(eulaLayout);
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
        // Nothing is observed, so no field change ever asks for a rebind.
        return false;
    }
}
