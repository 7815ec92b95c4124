/*
 * Gives typed access to the single error TextView of the controller_setup_wifi_error layout. A
 * subclass supplies the view through the protected constructor, and the inflate overloads build
 * the view tree and return that subclass cast to this type.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltatro.R;

public abstract class ControllerSetupWifiErrorBinding extends androidx.databinding.ViewDataBinding {

    public final TextView errorText;

    protected ControllerSetupWifiErrorBinding(Object _bindingComponent, View _root, int _localFieldCount
        , TextView errorText
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.errorText = errorText;
    }

    /**
     * Uses DataBindingUtil's default component. The other overload takes a component the caller
     * supplies.
     */
    public static ControllerSetupWifiErrorBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }

    public static ControllerSetupWifiErrorBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        return (ControllerSetupWifiErrorBinding)androidx.databinding.ViewDataBinding.inflateInternal(inflater, R.layout.controller_setup_wifi_error, root, attachToRoot, bindingComponent);
    }
}
