/*
 * Fills the fields of ControllerEditTabCardBinding from an inflated home card tree. All slots sit
 * in a 46-slot array built by mapBindings: 43 ids take slots 3 to 45, the card root takes slot 0,
 * a container view takes slot 1, and the binding of the included forecast_layout takes slot 2. The
 * private constructor casts each slot in the parent's parameter order, registers the included
 * binding as a child and clears the tags used for mapping. invalidateAll, executeBindings and
 * hasPendingBindings each also act on the included binding, so the two refresh together and report
 * pending work together.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;

public class HomeBinding extends ControllerEditTabCardBinding  {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        // Sized to the full slot count of 46. setIncludes(1, ...) says the view in slot 1 contains
        // the include, whose binding is built from the forecast_layout resource and placed in slot
        // 2.
        sIncludes = new androidx.databinding.ViewDataBinding.IncludedLayouts(46);
        sIncludes.setIncludes(1, 
            new String[] {"forecast_layout"},
            new int[] {2},
            new int[] {com.zaltatro.R.layout.forecast_layout});
        // Each id maps to its own slot from 3 upward. Adding a view takes a new slot here, a
        // larger count in the constructor and a matching cast argument.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(com.zaltatro.R.id.homeLayout, 3);
        sViewsWithIds.put(com.zaltatro.R.id.nextIrrigationAnnotate, 4);
        sViewsWithIds.put(com.zaltatro.R.id.nextIrrigationText, 5);
        sViewsWithIds.put(com.zaltatro.R.id.homeForecastImage, 6);
        sViewsWithIds.put(com.zaltatro.R.id.homeForecastText, 7);
        sViewsWithIds.put(com.zaltatro.R.id.snoozeLayout, 8);
        sViewsWithIds.put(com.zaltatro.R.id.snoozeAnnotate, 9);
        sViewsWithIds.put(com.zaltatro.R.id.snoozeLabel, 10);
        sViewsWithIds.put(com.zaltatro.R.id.snoozeSlider, 11);
        sViewsWithIds.put(com.zaltatro.R.id.enableControllerButton, 12);
        sViewsWithIds.put(com.zaltatro.R.id.seasonalLayout, 13);
        sViewsWithIds.put(com.zaltatro.R.id.seasonalToggleLayout, 14);
        sViewsWithIds.put(com.zaltatro.R.id.correctionAnnotate, 15);
        sViewsWithIds.put(com.zaltatro.R.id.weatherCorrectionToggle, 16);
        sViewsWithIds.put(com.zaltatro.R.id.seasonalAnnotate, 17);
        sViewsWithIds.put(com.zaltatro.R.id.seasonalLabel, 18);
        sViewsWithIds.put(com.zaltatro.R.id.seasonalSlider, 19);
        sViewsWithIds.put(com.zaltatro.R.id.wifiLayout, 20);
        sViewsWithIds.put(com.zaltatro.R.id.rssiText, 21);
        sViewsWithIds.put(com.zaltatro.R.id.signalStrength, 22);
        sViewsWithIds.put(com.zaltatro.R.id.signalText, 23);
        sViewsWithIds.put(com.zaltatro.R.id.rainSensorLayout, 24);
        sViewsWithIds.put(com.zaltatro.R.id.sensorLabel, 25);
        sViewsWithIds.put(com.zaltatro.R.id.sensorBypassLabel, 26);
        sViewsWithIds.put(com.zaltatro.R.id.sensorToggle, 27);
        sViewsWithIds.put(com.zaltatro.R.id.sensorActiveLabel, 28);
        sViewsWithIds.put(com.zaltatro.R.id.localRain, 29);
        sViewsWithIds.put(com.zaltatro.R.id.homeButton, 30);
        sViewsWithIds.put(com.zaltatro.R.id.homeImage, 31);
        sViewsWithIds.put(com.zaltatro.R.id.weatherDivider, 32);
        sViewsWithIds.put(com.zaltatro.R.id.weatherButton, 33);
        sViewsWithIds.put(com.zaltatro.R.id.weatherImage, 34);
        sViewsWithIds.put(com.zaltatro.R.id.wifiButton, 35);
        sViewsWithIds.put(com.zaltatro.R.id.wifiImage, 36);
        sViewsWithIds.put(com.zaltatro.R.id.rainSensorDivider, 37);
        sViewsWithIds.put(com.zaltatro.R.id.rainSensorButton, 38);
        sViewsWithIds.put(com.zaltatro.R.id.rainSensorImage, 39);
        sViewsWithIds.put(com.zaltatro.R.id.seasonalDivider, 40);
        sViewsWithIds.put(com.zaltatro.R.id.seasonalButton, 41);
        sViewsWithIds.put(com.zaltatro.R.id.seasonalImage, 42);
        sViewsWithIds.put(com.zaltatro.R.id.snoozeDivider, 43);
        sViewsWithIds.put(com.zaltatro.R.id.snoozeButton, 44);
        sViewsWithIds.put(com.zaltatro.R.id.snoozeImage, 45);
    }

    public HomeBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // The count of 46 covers the highest slot, 45, plus one. A slot number at or above the
        // count would lie outside the array.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 46, sIncludes, sViewsWithIds));
    }
    private HomeBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the local field count passed to ViewDataBinding. The arguments follow the
        // parent's parameter order, so slot 0, the CardView root, comes first and slot 20 comes
        // last. Slot 2 holds the included binding, so it is cast to a binding class,
        // ProgramDetailBinding, rather than to a view type.
        super(bindingComponent, root, 1
            , (androidx.cardview.widget.CardView) bindings[0]
            , (android.widget.TextView) bindings[15]
            , (android.widget.Button) bindings[12]
            , (ProgramDetailBinding) bindings[2]
            , (android.widget.LinearLayout) bindings[30]
            , (android.widget.ImageView) bindings[6]
            , (android.widget.TextView) bindings[7]
            , (android.widget.ImageView) bindings[31]
            , (android.widget.LinearLayout) bindings[3]
            , (android.widget.TextView) bindings[29]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[5]
            , (android.widget.LinearLayout) bindings[38]
            , (android.view.View) bindings[37]
            , (android.widget.ImageView) bindings[39]
            , (android.widget.LinearLayout) bindings[24]
            , (android.widget.TextView) bindings[21]
            , (android.widget.TextView) bindings[17]
            , (android.widget.LinearLayout) bindings[41]
            , (android.view.View) bindings[40]
            , (android.widget.ImageView) bindings[42]
            , (android.widget.TextView) bindings[18]
            , (android.widget.RelativeLayout) bindings[13]
            , (android.widget.SeekBar) bindings[19]
            , (android.widget.RelativeLayout) bindings[14]
            , (android.widget.TextView) bindings[28]
            , (android.widget.TextView) bindings[26]
            , (android.widget.TextView) bindings[25]
            , (android.widget.ToggleButton) bindings[27]
            , (android.widget.ImageView) bindings[22]
            , (android.widget.TextView) bindings[23]
            , (android.widget.TextView) bindings[9]
            , (android.widget.LinearLayout) bindings[44]
            , (android.view.View) bindings[43]
            , (android.widget.ImageView) bindings[45]
            , (android.widget.TextView) bindings[10]
            , (android.widget.RelativeLayout) bindings[8]
            , (android.widget.SeekBar) bindings[11]
            , (android.widget.LinearLayout) bindings[33]
            , (android.widget.ToggleButton) bindings[16]
            , (android.view.View) bindings[32]
            , (android.widget.ImageView) bindings[34]
            , (android.widget.RelativeLayout) bindings[1]
            , (android.widget.LinearLayout) bindings[35]
            , (android.widget.ImageView) bindings[36]
            , (android.widget.RelativeLayout) bindings[20]
            );
        // Clears the tag on the root card now that mapBindings has read it.
        this.cardView.setTag(null);
        // Registers the included binding as a child, so its rebind requests go through this
        // binding.
        setContainedBinding(this.includedLayout);
        this.relativeLayout4.setTag(null);
        setRootTag(root);
        // Runs after the field initializer, so the all-ones starting flag becomes 0x2 and the
        // included layout is invalidated along with it.
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
        // Runs any pending bindings of the included layout after this binding's own flag is
        // cleared. This binding has nothing of its own to bind.
        androidx.databinding.ViewDataBinding.executeBindingsOn(includedLayout);
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Even with no dirty bit here, pending work in the included layout makes the whole binding
        // report pending.
        if (includedLayout.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x2 is one bit above the bit for the single local field. Any non-zero value
                // makes hasPendingBindings true.
                mDirtyFlags = 0x2L;
        }
        // The included layout is invalidated before requestRebind() schedules the rebind, so both
        // refresh together.
        includedLayout.invalidateAll();
        requestRebind();
    }

    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Every variable id is rejected with false, so no variable can be set on this binding.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Returning false means no field change ever marks this binding dirty.
        return false;
    }
}
