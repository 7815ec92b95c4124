/*
 * Binds an inflated flow-gauge view tree to the fields of FragmentFlowGaugeBinding. The static
 * table gives fourteen ids the slots 1 to 14, and mapBindings collects them into a 15-slot array
 * with the root in slot 0. The private constructor then passes the slots on, cast by type.
 * setVariable and onFieldChange reject every call, and executeBindings only resets the dirty flag
 * that invalidateAll sets.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

public class GaugeStatusBinding extends FragmentFlowGaugeBinding  {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        // These slot numbers must agree with the indices read in the constructor. For example,
        // R.id.flowValueText maps to 14, and bindings[14] is cast to TextView.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(com.zaltatro.R.id.gaugeDismissButton, 1);
        sViewsWithIds.put(com.zaltatro.R.id.statusText, 2);
        sViewsWithIds.put(com.zaltatro.R.id.countdownText, 3);
        sViewsWithIds.put(com.zaltatro.R.id.learnedFlowLabel, 4);
        sViewsWithIds.put(com.zaltatro.R.id.learnedFlowText, 5);
        sViewsWithIds.put(com.zaltatro.R.id.lowFlowLabels, 6);
        sViewsWithIds.put(com.zaltatro.R.id.lowFlowText, 7);
        sViewsWithIds.put(com.zaltatro.R.id.highFlowLabels, 8);
        sViewsWithIds.put(com.zaltatro.R.id.highFlowText, 9);
        sViewsWithIds.put(com.zaltatro.R.id.gaugeRelLayout, 10);
        sViewsWithIds.put(com.zaltatro.R.id.gaugeFrame, 11);
        sViewsWithIds.put(com.zaltatro.R.id.gaugeBackground, 12);
        sViewsWithIds.put(com.zaltatro.R.id.needleForeground, 13);
        sViewsWithIds.put(com.zaltatro.R.id.flowValueText, 14);
    }
    // views
    private final LinearLayout rootLayout;

    public GaugeStatusBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // Fifteen slots: the root at 0 plus the fourteen ids in the table.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 15, sIncludes, sViewsWithIds));
    }
    /**
     * The arguments follow the parent constructor's parameter order, not slot order, so slot 3
     * comes first and slot 2 last. Reordering them would swap views of the same type without any
     * compile error.
     */
    private GaugeStatusBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[14]
            , (android.widget.ImageView) bindings[12]
            , (android.widget.Button) bindings[1]
            , (android.widget.FrameLayout) bindings[11]
            , (android.widget.RelativeLayout) bindings[10]
            , (android.widget.LinearLayout) bindings[8]
            , (android.widget.TextView) bindings[9]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[5]
            , (android.widget.LinearLayout) bindings[6]
            , (android.widget.TextView) bindings[7]
            , (android.widget.ImageView) bindings[13]
            , (android.widget.TextView) bindings[2]
            );
        // The root is kept privately as a LinearLayout, so a root of any other type fails this
        // cast.
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        // Runs after the field initializer, replacing the all-ones flag with 0x1 and scheduling
        // the first pass through requestRebind.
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
