/*
 * Abstract binding for the delay-watering screen layout, holding a slider, its label, the layout
 * around them and the nested edit toolbar binding. The static inflate methods inflate that layout
 * with no parent and without attaching it, so the caller must add the returned binding's root view
 * itself.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.zaltatro.R;

public abstract class HomepageDelayWateringBinding extends ViewDataBinding {
    public final RelativeLayout delayLayout;
    public final TextView delayLabel;
    public final SeekBar delaySlider;
    public final EditToolbarBinding toolbar;

    protected HomepageDelayWateringBinding(Object _bindingComponent, View _root, int _localFieldCount
            , EditToolbarBinding toolbar
            , TextView delayLabel
            , RelativeLayout delayLayout
            , SeekBar delaySlider
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.toolbar = toolbar;
        this.delayLabel = delayLabel;
        this.delayLayout = delayLayout;
        this.delaySlider = delaySlider;
    }

    public static HomepageDelayWateringBinding inflate(LayoutInflater inflater) {
        // The default component configured for the app is passed on to the inflating method.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    /**
     * A null parent with attachToRoot false means no parent layout parameters are applied during
     * inflation, so the root view gets them only when the caller adds it to a container.
     */
    public static HomepageDelayWateringBinding inflate(LayoutInflater inflater, Object bindingComponent) {
        return inflateInternal(inflater, R.layout.activity_controller_homepage_delay_watering, null, false, bindingComponent);
    }
}
