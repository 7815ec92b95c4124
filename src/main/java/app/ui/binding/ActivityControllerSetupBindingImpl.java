/*
 * Builds the setup-screen binding. mapBindings walks the inflated tree into an 18-slot array, each
 * slot is cast and passed to the base constructor, and the root LinearLayout is kept here. Its
 * only binding work concerns the included toolbar: a dirty-flag word guarded by the instance lock,
 * forwarding of invalidateAll, and running the toolbar's bindings from executeBindings.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zaltatro.R;

public class ActivityControllerSetupBindingImpl extends ActivityControllerSetupBinding {

    private static final IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = new IncludedLayouts(18);
        // Slot 0 (the root) includes top_toolbar_text, whose binding is stored in slot 1.
        sIncludes.setIncludes(0, new String[]{"top_toolbar_text"}, new int[]{1}, new int[]{R.layout.top_toolbar_text});
        // Ids take slots 2 to 17; the array size of 18 must exceed the largest slot.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.scrollView, 2);
        sViewsWithIds.put(R.id.fragmentLayout, 3);
        sViewsWithIds.put(R.id.progress_bar, 4);
        sViewsWithIds.put(R.id.loadTemplateLayout, 5);
        sViewsWithIds.put(R.id.viewx, 6);
        sViewsWithIds.put(R.id.textView0, 7);
        sViewsWithIds.put(R.id.view0, 8);
        sViewsWithIds.put(R.id.template1TextView, 9);
        sViewsWithIds.put(R.id.view1, 10);
        sViewsWithIds.put(R.id.template2TextView, 11);
        sViewsWithIds.put(R.id.view2, 12);
        sViewsWithIds.put(R.id.template3TextView, 13);
        sViewsWithIds.put(R.id.view3, 14);
        sViewsWithIds.put(R.id.template4TextView, 15);
        sViewsWithIds.put(R.id.view4, 16);
        // Slot 17 is the one the constructor passes as titleText.
        sViewsWithIds.put(R.id.flatButton, 17);
    }

    private final LinearLayout rootLayout;

    /**
     * -1 sets every bit, so pending work is reported before the first invalidateAll; 0 means
     * clean.
     */
    private long mDirtyFlags = -1L;

    public ActivityControllerSetupBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 18, sIncludes, sViewsWithIds));
    }

    private ActivityControllerSetupBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Each argument is cast from the slot the tables above assign. Changing a slot number
        // there without changing the matching index here gives a ClassCastException or the wrong
        // view.
        super(bindingComponent, root, 1
                , (TextView) bindings[17]
                , (FrameLayout) bindings[3]
                , (LinearLayout) bindings[5]
                , (EditToolbarBinding) bindings[1]
                , (ProgressBar) bindings[4]
                , (ScrollView) bindings[2]
                , (TextView) bindings[9]
                , (TextView) bindings[11]
                , (TextView) bindings[13]
                , (TextView) bindings[15]
                , (TextView) bindings[7]
                , (View) bindings[8]
                , (View) bindings[10]
                , (View) bindings[12]
                , (View) bindings[14]
                , (View) bindings[16]
                , (View) bindings[6]
        );
        // Must follow the super call, which sets topToolbar, and precede invalidateAll, which
        // calls into it.
        this.setContainedBinding(this.topToolbar);

        this.rootLayout = (LinearLayout) bindings[0];
        // Clears the tag mapBindings read to place this view, leaving the tag free for other use.
        this.rootLayout.setTag(null);

        // Stores this binding on the root so DataBindingUtil.getBinding can find it from the view.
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
        // Pending work in the toolbar counts as pending here too.
        if (this.topToolbar.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 2L;
        }
        this.topToolbar.invalidateAll();
        // Schedules executeBindings rather than running it immediately.
        this.requestRebind();
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
        ViewDataBinding.executeBindingsOn(this.topToolbar);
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
