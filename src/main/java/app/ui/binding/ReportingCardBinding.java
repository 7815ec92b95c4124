/*
 * Abstract binding for the reporting card layout, exposing the card and its close button. The
 * three-argument inflate uses the default binding component and defers to the four-argument one,
 * which inflates the layout into root and attaches it only when attachToRoot is true.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.zaltatro.R;

public abstract class ReportingCardBinding extends ViewDataBinding {
    public final CardView card;
    public final ImageButton closeButton;

    protected ReportingCardBinding(Object _bindingComponent, View _root, int _localFieldCount
            , CardView card
            , ImageButton closeButton
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.card = card;
        this.closeButton = closeButton;
    }

    public static ReportingCardBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    /**
     * A binding component passed here is forwarded unchanged to inflateInternal.
     */
    public static ReportingCardBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        return inflateInternal(inflater, R.layout.controller_edit_reporting_card, root, attachToRoot, bindingComponent);
    }
}
