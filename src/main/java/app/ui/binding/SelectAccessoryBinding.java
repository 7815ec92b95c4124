/*
 * Holds two cards and a nested toolbar binding for the activity_select_accessory layout, and
 * inflates that layout with no parent through the data-binding library, using the library's
 * default component when none is given.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.zaltatro.R;

public abstract class SelectAccessoryBinding extends ViewDataBinding {

    public final CardView lnk2Card;
    public final CardView lnkCard;
    /**
     * A binding of its own rather than a view, so the toolbar's views are reached through this
     * object's fields.
     */
    public final EditToolbarBinding topToolbar;

    protected SelectAccessoryBinding(Object _bindingComponent, View _root, int _localFieldCount, CardView lnk2Card, CardView lnkCard, EditToolbarBinding topToolbar) {
        super(_bindingComponent, _root, _localFieldCount);
        this.lnk2Card = lnk2Card;
        this.lnkCard = lnkCard;
        this.topToolbar = topToolbar;
    }

    public static SelectAccessoryBinding inflate(LayoutInflater inflater, Object component) {
        return (SelectAccessoryBinding) ViewDataBinding.inflateInternal(inflater, R.layout.activity_select_accessory, null, false, component);
    }

    public static SelectAccessoryBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
}
