/*
 * Gives typed access to the views of the controller_edit_status_card layout, plus one nested
 * binding, and inflates the layout. The views are a card, five-day and flow-rate buttons, a
 * forecast image and text, next-irrigation texts and two layouts. The inflate methods call
 * ViewDataBinding.inflateInternal with the caller's parent and attach flag; the concrete binding
 * it returns finds the views, and the constructor just stores them.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.zaltatro.R;

/**
 * Basic binding for irrigation card
 *
 */
public abstract class ControllerEditStatusCardBinding extends ViewDataBinding {

    public final CardView statusCard;
    public final Button fiveDayButton;
    public final Button flowRateButton;
    /**
     * A nested binding for an included layout, not a view; the concrete binding runs its pending
     * bindings.
     */
    public final ProgramDetailBinding forecastLayout;
    public final ImageView homeForecastImage;
    public final TextView homeForecastText;
    public final LinearLayout homeLayout;
    public final TextView nextIrrigationAnnotate;
    public final TextView nextIrrigationText;
    public final RelativeLayout rootLayout;

    /**
     * Ten views follow the three base arguments, in field order. The two Buttons can be swapped,
     * and so can the three TextViews, without a compile error.
     */
    protected ControllerEditStatusCardBinding(Object component, View root, int localFieldCount
            , CardView card
            , Button fiveDay
            , Button flowRate
            , ProgramDetailBinding forecast
            , ImageView homeForecast
            , TextView homeForecastLabel
            , LinearLayout homeLayout
            , TextView nextAnnotate
            , TextView nextLabel
            , RelativeLayout root_
    ) {

        super(component, root, localFieldCount);

        this.statusCard = card;
        this.fiveDayButton = fiveDay;
        this.flowRateButton = flowRate;
        this.forecastLayout = forecast;
        this.homeForecastImage = homeForecast;
        this.homeForecastText = homeForecastLabel;
        this.homeLayout = homeLayout;
        this.nextIrrigationAnnotate = nextAnnotate;
        this.nextIrrigationText = nextLabel;
        this.rootLayout = root_;
    }

    public static ControllerEditStatusCardBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static ControllerEditStatusCardBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // With attachToRoot false, root only supplies layout parameters and the caller adds
        // getRoot() later.
        return (ControllerEditStatusCardBinding)ViewDataBinding.inflateInternal(inflater, R.layout.controller_edit_status_card, root, attachToRoot, component);
    }
}
