/*
 * Gives typed access to the views of the activity_controller_setup layout and inflates that
 * layout. The views are a toolbar include, a scroll view, a fragment frame, a progress bar, a
 * template layout with four template texts, and several plain views and texts. inflateInternal
 * returns the concrete binding, which locates each view and passes it by position to the
 * constructor; the constructor only stores them, so the final fields are never re-pointed.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.zaltatro.R;

public abstract class ActivityControllerSetupBinding extends ViewDataBinding {

    public final TextView titleText;
    public final FrameLayout fragmentLayout;
    public final LinearLayout loadTemplateLayout;
    /**
     * Binding of the included toolbar layout, not a view; reach the toolbar's own views through
     * it.
     */
    public final EditToolbarBinding topToolbar;
    public final ProgressBar progressBar;
    public final ScrollView scrollView;
    public final TextView template1TextView;
    public final TextView template2TextView;
    public final TextView template3TextView;
    public final TextView template4TextView;
    public final TextView textView0;
    public final View view0;
    public final View view1;
    public final View view2;
    public final View view3;
    public final View view4;
    public final View viewx;

    /**
     * Seventeen views follow the three base arguments, in field order. Most are TextView or View,
     * so a swapped pair still compiles and silently fills the wrong field.
     */
    protected ActivityControllerSetupBinding(Object component, View root, int localFieldCount
                , TextView title
                , FrameLayout frame
                , LinearLayout template
                , EditToolbarBinding toolbar
                , ProgressBar progress
                , ScrollView scroll
                , TextView text1
                , TextView text2
                , TextView text3
                , TextView text4
                , TextView text0
                , View view0_
                , View view1_
                , View view2_
                , View view3_
                , View view4_
                , View viewx
    ) {

        super(component, root, localFieldCount);

        this.titleText = title;
        this.fragmentLayout = frame;
        this.loadTemplateLayout = template;
        this.topToolbar = toolbar;
        this.progressBar = progress;
        this.scrollView = scroll;
        this.template1TextView = text1;
        this.template2TextView = text2;
        this.template3TextView = text3;
        this.template4TextView = text4;
        this.textView0 = text0;
        this.view0 = view0_;
        this.view1 = view1_;
        this.view2 = view2_;
        this.view3 = view3_;
        this.view4 = view4_;
        this.viewx = viewx;
    }

    public static ActivityControllerSetupBinding inflate(@NonNull LayoutInflater inflater) {
        // Falls back to the default component set on DataBindingUtil.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    public static ActivityControllerSetupBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // No parent is given and attachToRoot is false, so the caller attaches getRoot(), for
        // example through setContentView.
        return (ActivityControllerSetupBinding)ViewDataBinding.inflateInternal(inflater, R.layout.activity_controller_setup, null, false, component);
    }
}
