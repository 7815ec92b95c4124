/*
 * Gives typed access to the views of the fragment_flow_gauge_2 layout and inflates it. The views
 * are title and value texts, a gauge image, frame and layout, an action button, an info block with
 * unit, min and max texts, and a footer with text, image and label. Both inflate methods end in
 * ViewDataBinding.inflateInternal; the concrete binding it returns passes the located views to the
 * constructor, which only stores them.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.zaltatro.R;

public abstract class FragmentFlowGaugeBinding extends ViewDataBinding {

    public final TextView titleText;
    /**
     * Filled from the constructor parameter named number.
     */
    public final TextView valueText;
    public final ImageView gaugeImage;
    public final Button actionButton;
    public final FrameLayout gaugeFrame;
    public final RelativeLayout gaugeLayout;
    public final LinearLayout infoLayout;
    public final TextView unitText;
    public final TextView minText;
    public final TextView maxText;
    public final LinearLayout footerLayout;
    public final TextView footerText;
    public final ImageView footerImage;
    public final TextView footerLabel;

    /**
     * Fourteen views follow the three base arguments in field order. Seven of them are TextViews,
     * so a misordered call still compiles and fills the wrong field.
     */
    protected FragmentFlowGaugeBinding(Object component, View root, int localFieldCount
                , TextView title
                , TextView number
                , ImageView gauge
                , Button action
                , FrameLayout frame
                , RelativeLayout gaugeLayout
                , LinearLayout info
                , TextView unit
                , TextView min
                , TextView max
                , LinearLayout footer
                , TextView footerText
                , ImageView footerImage
                , TextView footerLabel
    ) {

        super(component, root, localFieldCount);

        this.titleText = title;
        this.valueText = number;
        this.gaugeImage = gauge;
        this.actionButton = action;
        this.gaugeFrame = frame;
        this.gaugeLayout = gaugeLayout;
        this.infoLayout = info;
        this.unitText = unit;
        this.minText = min;
        this.maxText = max;
        this.footerLayout = footer;
        this.footerText = footerText;
        this.footerImage = footerImage;
        this.footerLabel = footerLabel;
    }

    public static FragmentFlowGaugeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // the default component is passed through
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static FragmentFlowGaugeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // The bound layout is fragment_flow_gauge_2; with attachToRoot false, root only supplies
        // layout parameters.
        return (FragmentFlowGaugeBinding)ViewDataBinding.inflateInternal(inflater, R.layout.fragment_flow_gauge_2, root, attachToRoot, component);
    }
}
