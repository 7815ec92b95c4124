/*
 * Concrete binding for a program card. mapBindings walks the root view into 31 slots, the includes
 * table places the seasonal graph layout's own binding in slot 2, and the constructor casts each
 * slot into a superclass field. Every call that invalidates, checks or executes bindings is also
 * forwarded to the nested programRow binding, so the card counts as settled only when both are. No
 * variables or observed fields are bound.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zaltatro.ui.uiHelpers.AwesomeTextView;

public class ProgramCardBinding extends ControllerEditProgramCardBinding {

    /**
     * 31 is the total slot count: the root card, the inner layout, the included graph, and 28
     * id-tagged views in slots 3 to 30.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = new ViewDataBinding.IncludedLayouts(31);
    private static final SparseIntArray sViewsWithIds;
    private long mDirtyFlags = -1L;

    static {
        // Include rule: inside the view at slot 1, the include for seasonal_adjust_graph has its
        // binding stored at slot 2. That slot must stay free of sViewsWithIds entries, which start
        // at 3.
        sIncludes.setIncludes(1, new String[] { "seasonal_adjust_graph" }, new int[] { 2 }, new int[] { com.zaltatro.R.layout.seasonal_adjust_graph });
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(com.zaltatro.R.id.deleteButton, 3);
        sViewsWithIds.put(com.zaltatro.R.id.cameraButton, 4);
        sViewsWithIds.put(com.zaltatro.R.id.editButton, 5);
        sViewsWithIds.put(com.zaltatro.R.id.nameLabel, 6);
        sViewsWithIds.put(com.zaltatro.R.id.nextRunLabel, 7);
        sViewsWithIds.put(com.zaltatro.R.id.imageLayout, 8);
        sViewsWithIds.put(com.zaltatro.R.id.programImage, 9);
        sViewsWithIds.put(com.zaltatro.R.id.frequencyLayout, 10);
        sViewsWithIds.put(com.zaltatro.R.id.frequencyLabel, 11);
        sViewsWithIds.put(com.zaltatro.R.id.startTimesLabel, 12);
        sViewsWithIds.put(com.zaltatro.R.id.downButton, 13);
        sViewsWithIds.put(com.zaltatro.R.id.programInfoLayout, 14);
        sViewsWithIds.put(com.zaltatro.R.id.zonesLayout, 15);
        sViewsWithIds.put(com.zaltatro.R.id.zoneAnnotate, 16);
        sViewsWithIds.put(com.zaltatro.R.id.zonesLabel, 17);
        sViewsWithIds.put(com.zaltatro.R.id.programmedAnnotate, 18);
        sViewsWithIds.put(com.zaltatro.R.id.programmedLabel, 19);
        sViewsWithIds.put(com.zaltatro.R.id.adjustedAnnotate, 20);
        sViewsWithIds.put(com.zaltatro.R.id.adjustedLabel, 21);
        sViewsWithIds.put(com.zaltatro.R.id.manualRunLayout, 22);
        sViewsWithIds.put(com.zaltatro.R.id.manualLabel, 23);
        sViewsWithIds.put(com.zaltatro.R.id.manualRunTimeLabel, 24);
        sViewsWithIds.put(com.zaltatro.R.id.manualRunTimeSlider, 25);
        sViewsWithIds.put(com.zaltatro.R.id.manualRunButton, 26);
        sViewsWithIds.put(com.zaltatro.R.id.programButtonLayout, 27);
        sViewsWithIds.put(com.zaltatro.R.id.programRunButton, 28);
        sViewsWithIds.put(com.zaltatro.R.id.programNextButton, 29);
        sViewsWithIds.put(com.zaltatro.R.id.upButton, 30);
    }

    private final RelativeLayout rootLayout;
    public ProgramCardBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 31, sIncludes, sViewsWithIds));
    }
    private ProgramCardBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments reach the superclass by position, so reordering either side would silently
        // swap views of the same type, such as the many TextViews. The 1 reserves one local field
        // slot, although onFieldChange returns false for every change.
        super(bindingComponent, root, 1
                , (TextView) bindings[20]
                , (TextView) bindings[21]
                , (ImageView) bindings[4]
                , (CardView) bindings[0]
                , (ImageView) bindings[3]
                , (AwesomeTextView) bindings[13]
                , (ImageView) bindings[5]
                , (TextView) bindings[11]
                , (LinearLayout) bindings[10]
                , (FrameLayout) bindings[8]
                , (TextView) bindings[23]
                , (Button) bindings[26]
                , (RelativeLayout) bindings[22]
                , (TextView) bindings[24]
                , (SeekBar) bindings[25]
                , (TextView) bindings[6]
                , (TextView) bindings[7]
                , (LinearLayout) bindings[27]
                , (ImageView) bindings[9]
                , (LinearLayout) bindings[14]
                , (Button) bindings[29]
                , (Button) bindings[28]
                , (TextView) bindings[18]
                , (TextView) bindings[19]
                , (SeasonalGraphBinding) bindings[2]
                , (TextView) bindings[12]
                , (AwesomeTextView) bindings[30]
                , (TextView) bindings[16]
                , (TextView) bindings[17]
                , (LinearLayout) bindings[15]
                );
        this.cardView.setTag(null);
        this.rootLayout = (RelativeLayout) bindings[1];
        this.rootLayout.setTag(null);
        // Registering programRow as contained makes it a child of this binding, so its rebind
        // requests are handled through this binding instead of scheduling a separate pass.
        setContainedBinding(this.programRow);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x2 is the only bit set here; any non-zero value means a rebind is pending.
                mDirtyFlags = 0x2L;
        }
        // The nested binding is invalidated before this binding's rebind is requested, so the
        // single pass finds both of them dirty.
        programRow.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Pending work in programRow counts as pending for the card, even when the card's own
        // flags are clear.
        if (programRow.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
        // executeBindingsOn runs the nested binding's pass after the card's own flags are cleared.
        // The card itself updates no views.
        executeBindingsOn(programRow);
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
