/*
 * Exposes the card, two image views and two text views of the group_cardview layout as final
 * fields, and builds that layout through the data-binding library. The shorter inflate fills in
 * the library's default binding component and delegates to the longer one, which casts the
 * library's result to this type.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.zaltatro.R;

public abstract class CardViewGroupBinding extends ViewDataBinding {

    public final CardView cardView;
    public final ImageView leftImage;
    public final ImageView rightImage;
    public final TextView titleText;
    public final TextView subtitleText;

    protected CardViewGroupBinding(Object _bindingComponent, View _root, int _localFieldCount, CardView cardView, ImageView leftImage, ImageView rightImage, TextView titleText, TextView subtitleText) {
        super(_bindingComponent, _root, _localFieldCount);
        this.cardView = cardView;
        this.leftImage = leftImage;
        this.rightImage = rightImage;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
    }

    /**
     * Inflates under the given parent; as with LayoutInflater, attachToRoot decides whether the
     * new view is added to root or root only supplies its layout parameters.
     */
    public static CardViewGroupBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object component) {
        return (CardViewGroupBinding) ViewDataBinding.inflateInternal(inflater, R.layout.group_cardview, root, attachToRoot, component);
    }

    /**
     * Uses DataBindingUtil's default component, so callers without a custom component can use this
     * overload.
     */
    public static CardViewGroupBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
}
