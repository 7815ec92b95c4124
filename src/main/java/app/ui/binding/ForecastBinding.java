/*
 * Abstract holder of four view references, each set once through the protected constructor. It has
 * no inflate helper, so instances come from ForecastBindingImpl, which fills the fields from a
 * mapped view array.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class ForecastBinding extends androidx.databinding.ViewDataBinding {

    public final ImageView controllerImage;
    public final LinearLayout rootLayout;
    public final TextView stationsLabel;
    public final TextView typeLabel;

    protected ForecastBinding(Object _bindingComponent, View _root, int _localFieldCount
        , ImageView controllerImage
        , LinearLayout rootLayout
        , TextView stationsLabel
        , TextView typeLabel
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.controllerImage = controllerImage;
        this.rootLayout = rootLayout;
        this.stationsLabel = stationsLabel;
        this.typeLabel = typeLabel;
    }
}
