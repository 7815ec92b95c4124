/*
 * Concrete binding for the Wi-Fi setup layout. A static table gives fifteen view ids their array
 * slots, mapBindings walks the inflated tree into a 17-slot array, and the private constructor
 * passes the slots to the parent's fields, cast by type. setVariable and onFieldChange refuse
 * every call, so executeBindings does nothing but clear the dirty flag. invalidateAll sets one bit
 * and asks for a rebind, and hasPendingBindings reports true until that pass has run.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Slot 0 is the root, slot 1 the included panel and slots 2 to 16 the mapped views.
 */
public class ControllerSetupWifiBindingImpl extends ControllerSetupWifiBinding  {

    /**
     * Null, so mapBindings gets no include table. The panel in slot 1 is turned into a binding by
     * hand in the constructor instead.
     */
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        // Keys are resource ids and values are slots in the bindings array, so these numbers
        // decide which cast in the constructor reads which view. For example, R.id.ssidText maps
        // to 9, and bindings[9] is cast to EditText.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(com.zaltatro.R.id.apTimeoutAnnotate, 2);
        sViewsWithIds.put(com.zaltatro.R.id.timeoutSeekBarPanel, 3);
        sViewsWithIds.put(com.zaltatro.R.id.timeoutSeekBar, 4);
        sViewsWithIds.put(com.zaltatro.R.id.apTimeoutTextView, 5);
        sViewsWithIds.put(com.zaltatro.R.id.hotspotPanel, 6);
        sViewsWithIds.put(com.zaltatro.R.id.hotspotToggle, 7);
        sViewsWithIds.put(com.zaltatro.R.id.ssidAnnotate, 8);
        sViewsWithIds.put(com.zaltatro.R.id.ssidText, 9);
        sViewsWithIds.put(com.zaltatro.R.id.passwordAnnotate, 10);
        sViewsWithIds.put(com.zaltatro.R.id.passwordText, 11);
        sViewsWithIds.put(com.zaltatro.R.id.passwordCheck, 12);
        sViewsWithIds.put(com.zaltatro.R.id.skipButton, 13);
        sViewsWithIds.put(com.zaltatro.R.id.wifiRowsAnnotate, 14);
        sViewsWithIds.put(com.zaltatro.R.id.wifiRowsLayout, 15);
        sViewsWithIds.put(com.zaltatro.R.id.homeWifiCheckBox, 16);
    }
    // views
    private final LinearLayout rootLayout;
    private final ControllerIncludeBinding includedPanel;

    public ControllerSetupWifiBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // Seventeen slots cover the root, the include and the fifteen ids.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 17, sIncludes, sViewsWithIds));
    }
    /**
     * Receives the filled array. Each argument's cast must match the real view type at that slot,
     * or construction fails with ClassCastException.
     */
    private ControllerSetupWifiBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[5]
            , (android.widget.CheckBox) bindings[16]
            , (android.widget.LinearLayout) bindings[6]
            , (android.widget.ToggleButton) bindings[7]
            , (android.widget.TextView) bindings[10]
            , (android.widget.CheckBox) bindings[12]
            , (android.widget.EditText) bindings[11]
            , (android.widget.Button) bindings[13]
            , (android.widget.TextView) bindings[8]
            , (android.widget.EditText) bindings[9]
            , (android.widget.SeekBar) bindings[4]
            , (android.widget.LinearLayout) bindings[3]
            , (android.widget.TextView) bindings[14]
            , (android.widget.LinearLayout) bindings[15]
            );
        // When slot 1 is empty the panel binding stays null, so any code using includedPanel must
        // allow for null.
        this.includedPanel = (bindings[1]) != null ? ControllerIncludeBinding.bind((View) bindings[1]) : null;
        this.rootLayout = (LinearLayout) bindings[0];
        // Clears the tag on the root layout that mapBindings read. setRootTag then records this
        // binding on root.
        this.rootLayout.setTag(null);
        setRootTag(root);
        // Runs after the field initializer, so it replaces the all-ones starting value of
        // mDirtyFlags with 0x1 and schedules the first binding pass.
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
