/*
 * Abstract binding for the LED status layout, exposing a save button, a status label and the
 * nested status segment binding. The two static inflate methods differ only in whether the caller
 * supplies the binding component. Both inflate that layout into the given parent and attach it
 * only when attachToRoot is true.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.zaltatro.R;

public abstract class LedStatusBinding extends ViewDataBinding {
    public final Button saveButton;
    public final ControllerIncludeBinding statusSegment;
    public final TextView statusLabel;

    protected LedStatusBinding(Object _bindingComponent, View _root, int _localFieldCount
            , Button saveButton
            , ControllerIncludeBinding statusSegment
            , TextView statusLabel
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.saveButton = saveButton;
        this.statusSegment = statusSegment;
        this.statusLabel = statusLabel;
    }

    public static LedStatusBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Inflation proceeds with the default component.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    /**
     * With attachToRoot false, root still supplies layout parameters, but the caller must add the
     * returned root view itself.
     */
    public static LedStatusBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        return inflateInternal(inflater, R.layout.controller_setup_led_status, root, attachToRoot, bindingComponent);
    }
}
