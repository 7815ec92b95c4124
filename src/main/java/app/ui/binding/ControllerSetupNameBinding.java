/*
 * Gives typed access to the controller_setup_name layout (a nested header binding, a label and a
 * name input) and inflates it through ViewDataBinding.inflateInternal with the caller's parent and
 * attach flag. The constructor only stores the views the concrete binding passes in.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.zaltatro.R;

/**
 * Base class for controller setup name screen
 */

public abstract class ControllerSetupNameBinding extends ViewDataBinding {

    /**
     * A nested binding of the included header, not a view.
     */
    public final ForecastBinding nameSetupHeader;
    public final TextView nameLabel;
    /**
     * Its text is read as typed; nothing here trims or checks it.
     */
    public final EditText nameInput;

    protected ControllerSetupNameBinding(Object component, View root, int localFieldCount
                , ForecastBinding header
                , TextView label
                , EditText input
    ) {

        super(component, root, localFieldCount);

        this.nameSetupHeader = header;
        this.nameLabel = label;
        this.nameInput = input;
    }

    public static ControllerSetupNameBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static ControllerSetupNameBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // With attachToRoot false, root only supplies layout parameters.
        return (ControllerSetupNameBinding)ViewDataBinding.inflateInternal(inflater, R.layout.controller_setup_name, root, attachToRoot, component);
    }
}
