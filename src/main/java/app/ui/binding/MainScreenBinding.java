/*
 * Abstract holder of thirty references for a main-screen layout. They are thirteen LinearLayouts,
 * a title and six more TextViews, six divider Views, an icon, a RecyclerView, a ConstraintLayout
 * and a nested toolbar binding. A subclass that has mapped the view tree passes each one to the
 * protected constructor, which assigns it once to a public final field. The class adds no inflate
 * helper and no binding logic of its own, so all other behaviour comes from ViewDataBinding or the
 * subclass.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

public abstract class MainScreenBinding extends androidx.databinding.ViewDataBinding {

    public final LinearLayout linearLayout1;
    public final LinearLayout linearLayout2;
    public final LinearLayout linearLayout3;
    public final LinearLayout linearLayout4;
    public final LinearLayout linearLayout5;
    public final LinearLayout linearLayout6;
    public final TextView titleText;
    public final ImageView iconImage;
    public final LinearLayout linearLayout7;
    public final LinearLayout linearLayout8;
    public final LinearLayout linearLayout9;
    public final LinearLayout linearLayout10;
    public final ConstraintLayout constraintLayout;
    public final LinearLayout linearLayout11;
    public final RecyclerView recyclerView;
    public final LinearLayout linearLayout12;
    public final LinearLayout linearLayout13;
    public final TextView textView1;
    public final TextView textView2;
    public final TextView textView3;
    public final TextView textView4;
    public final TextView textView5;
    public final TextView textView6;
    /**
     * The toolbar is a child binding, not a View, and its own views are reached through its
     * fields.
     */
    public final EditToolbarBinding toolbar;
    /**
     * separator1 to separator6 are typed only as View, so a view of any class fits them.
     */
    public final View separator1;
    public final View separator2;
    public final View separator3;
    public final View separator4;
    public final View separator5;
    public final View separator6;

    /**
     * Thirty view arguments follow the three base ones and are matched to fields by position.
     * Several share a type, so a swapped pair of LinearLayouts or TextViews compiles but points
     * the fields at the wrong views.
     */
    protected MainScreenBinding(Object _bindingComponent, View _root, int _localFieldCount
        , LinearLayout linearLayout1
        , LinearLayout linearLayout2
        , LinearLayout linearLayout3
        , LinearLayout linearLayout4
        , LinearLayout linearLayout5
        , LinearLayout linearLayout6
        , TextView titleText
        , ImageView iconImage
        , LinearLayout linearLayout7
        , LinearLayout linearLayout8
        , LinearLayout linearLayout9
        , LinearLayout linearLayout10
        , ConstraintLayout constraintLayout
        , LinearLayout linearLayout11
        , RecyclerView recyclerView
        , LinearLayout linearLayout12
        , LinearLayout linearLayout13
        , TextView textView1
        , TextView textView2
        , TextView textView3
        , TextView textView4
        , TextView textView5
        , TextView textView6
        , EditToolbarBinding toolbar
        , View separator1
        , View separator2
        , View separator3
        , View separator4
        , View separator5
        , View separator6
        ) {
        // Base state is set up before any field is assigned. The fields are final, so each one
        // gets exactly one value here.
        super(_bindingComponent, _root, _localFieldCount);
        this.linearLayout1 = linearLayout1;
        this.linearLayout2 = linearLayout2;
        this.linearLayout3 = linearLayout3;
        this.linearLayout4 = linearLayout4;
        this.linearLayout5 = linearLayout5;
        this.linearLayout6 = linearLayout6;
        this.titleText = titleText;
        this.iconImage = iconImage;
        this.linearLayout7 = linearLayout7;
        this.linearLayout8 = linearLayout8;
        this.linearLayout9 = linearLayout9;
        this.linearLayout10 = linearLayout10;
        this.constraintLayout = constraintLayout;
        this.linearLayout11 = linearLayout11;
        this.recyclerView = recyclerView;
        this.linearLayout12 = linearLayout12;
        this.linearLayout13 = linearLayout13;
        this.textView1 = textView1;
        this.textView2 = textView2;
        this.textView3 = textView3;
        this.textView4 = textView4;
        this.textView5 = textView5;
        this.textView6 = textView6;
        this.toolbar = toolbar;
        this.separator1 = separator1;
        this.separator2 = separator2;
        this.separator3 = separator3;
        this.separator4 = separator4;
        this.separator5 = separator5;
        this.separator6 = separator6;
    }
}
