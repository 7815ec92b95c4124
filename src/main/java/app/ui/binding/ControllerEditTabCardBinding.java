/*
 * Gives typed access to the views of the controller_edit_tab_card layout and inflates it. The
 * fields are a card, a tab title and tab button, one nested binding, and a long run of numbered
 * layouts, images, texts, seek bars, toggle buttons and plain views. The protected constructor
 * only stores what the concrete binding returned by ViewDataBinding.inflateInternal passes in, one
 * argument per field in declaration order. It attaches no listeners and sets no values, so whoever
 * holds the binding must wire up the seek bars and toggles.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.zaltatro.R;

public abstract class ControllerEditTabCardBinding extends ViewDataBinding {
    public final CardView cardView;
    public final TextView tabTitle;
    /**
     * A plain Button, distinct from the two ToggleButtons below.
     */
    public final Button tabButton;
    /**
     * A nested binding of an included layout, not a view; callers reach its views through it.
     */
    public final ProgramDetailBinding includedLayout;
    /**
     * The digit after each field name counts within that type only: eight LinearLayouts, eight
     * ImageViews, thirteen TextViews, four Views, five RelativeLayouts, two SeekBars and two
     * ToggleButtons. Equal digits across types, such as linearLayout3 and textView3, imply no link
     * in this code.
     */
    public final LinearLayout linearLayout1;
    public final ImageView imageView1;
    public final TextView textView1;
    public final ImageView imageView2;
    public final LinearLayout linearLayout2;
    public final TextView textView2;
    public final TextView textView3;
    public final TextView textView4;
    public final LinearLayout linearLayout3;
    public final View view1;
    public final ImageView imageView3;
    public final LinearLayout linearLayout4;
    public final TextView textView5;
    public final TextView textView6;
    public final LinearLayout linearLayout5;
    public final View view2;
    public final ImageView imageView4;
    public final TextView textView7;
    public final RelativeLayout relativeLayout1;
    public final SeekBar seekBar1;
    public final RelativeLayout relativeLayout2;
    public final TextView textView8;
    public final TextView textView9;
    public final TextView textView10;
    public final ToggleButton toggleButton1;
    public final ImageView imageView5;
    public final TextView textView11;
    public final TextView textView12;
    public final LinearLayout linearLayout6;
    public final View view3;
    public final ImageView imageView6;
    public final TextView textView13;
    public final RelativeLayout relativeLayout3;
    public final SeekBar seekBar2;
    public final LinearLayout linearLayout7;
    public final ToggleButton toggleButton2;
    /**
     * Last of the four plain Views, filled from the parameter view3_1.
     */
    public final View view4;
    public final ImageView imageView7;
    public final RelativeLayout relativeLayout4;
    public final LinearLayout linearLayout8;
    public final ImageView imageView8;
    public final RelativeLayout relativeLayout5;

    /**
     * Takes 46 views after the three base arguments, matching the fields one for one. Several
     * parameter names point at a different field than they suggest: view fills view1, view1 fills
     * view2, view2_1 fills view3, view3_1 fills view4, tabbutton fills toggleButton1 and
     * toggleButton fills toggleButton2. Since most neighbours share a type, a misordered call
     * still compiles, so edit by position and check the assignments below.
     */
    protected ControllerEditTabCardBinding(Object component, View root, int localFieldCount
                  , CardView card
                  , TextView title
                  , Button tab
                  , ProgramDetailBinding detail
                  , LinearLayout linearLayout1_1
                  , ImageView imageView1_1
                  , TextView textView1_1
                  , ImageView imageView2_1
                  , LinearLayout linearLayout2_1
                  , TextView textView2_1
                  , TextView textView3_1
                  , TextView textView4_1
                  , LinearLayout linearLayout3_1
                  , View view
                  , ImageView imageView3_1
                  , LinearLayout linearLayout4_1
                  , TextView textView5_1
                  , TextView textView6_1
                  , LinearLayout linearLayout5_1
                  , View view1
                  , ImageView imageView4_1
                  , TextView textView7_1
                  , RelativeLayout relativeLayout1_1
                  , SeekBar seekBar
                  , RelativeLayout relativeLayout2_1
                  , TextView textView8_1
                  , TextView textView9_1
                  , TextView textView10_1
                  , ToggleButton tabbutton
                  , ImageView imageView5_1
                  , TextView textView11_1
                  , TextView textView12_1
                  , LinearLayout linearLayout6_1
                  , View view2_1
                  , ImageView imageView6_1
                  , TextView textView13_1
                  , RelativeLayout relativeLayout3_1
                  , SeekBar seekBar2_1
                  , LinearLayout linearLayout7_1
                  , ToggleButton toggleButton
                  , View view3_1
                  , ImageView imageView7_1
                  , RelativeLayout relativeLayout4_1
                  , LinearLayout linearLayout8_1
                  , ImageView imageView8_1
                  , RelativeLayout relativeLayout5_1
    ) {

        super(component, root, localFieldCount);

        this.cardView = card;
        this.tabTitle = title;
        this.tabButton = tab;
        this.includedLayout = detail;
        this.linearLayout1 = linearLayout1_1;
        this.imageView1 = imageView1_1;
        this.textView1 = textView1_1;
        this.imageView2 = imageView2_1;
        this.linearLayout2 = linearLayout2_1;
        this.textView2 = textView2_1;
        this.textView3 = textView3_1;
        this.textView4 = textView4_1;
        this.linearLayout3 = linearLayout3_1;
        this.view1 = view;
        this.imageView3 = imageView3_1;
        this.linearLayout4 = linearLayout4_1;
        this.textView5 = textView5_1;
        this.textView6 = textView6_1;
        this.linearLayout5 = linearLayout5_1;
        // The parameter view1 lands in the field view2, one step behind its name.
        this.view2 = view1;
        this.imageView4 = imageView4_1;
        this.textView7 = textView7_1;
        this.relativeLayout1 = relativeLayout1_1;
        this.seekBar1 = seekBar;
        this.relativeLayout2 = relativeLayout2_1;
        this.textView8 = textView8_1;
        this.textView9 = textView9_1;
        this.textView10 = textView10_1;
        // tabbutton is the first ToggleButton, not the Button passed as tab.
        this.toggleButton1 = tabbutton;
        this.imageView5 = imageView5_1;
        this.textView11 = textView11_1;
        this.textView12 = textView12_1;
        this.linearLayout6 = linearLayout6_1;
        this.view3 = view2_1;
        this.imageView6 = imageView6_1;
        this.textView13 = textView13_1;
        this.relativeLayout3 = relativeLayout3_1;
        this.seekBar2 = seekBar2_1;
        this.linearLayout7 = linearLayout7_1;
        // toggleButton, despite its generic name, is the second ToggleButton.
        this.toggleButton2 = toggleButton;
        this.view4 = view3_1;
        this.imageView7 = imageView7_1;
        this.relativeLayout4 = relativeLayout4_1;
        this.linearLayout8 = linearLayout8_1;
        this.imageView8 = imageView8_1;
        this.relativeLayout5 = relativeLayout5_1;
    }

    public static ControllerEditTabCardBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the default component set on DataBindingUtil.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static ControllerEditTabCardBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // When attachToRoot is false, root only provides layout parameters and the caller must add
        // getRoot() itself.
        return (ControllerEditTabCardBinding)ViewDataBinding.inflateInternal(inflater, R.layout.controller_edit_tab_card, root, attachToRoot, component);
    }

}
