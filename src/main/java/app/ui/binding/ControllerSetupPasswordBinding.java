/*
 * Gives typed access to the controller_setup_password layout's two label and input pairs, one for
 * the password and one for its confirmation, and inflates the layout via
 * ViewDataBinding.inflateInternal. Nothing here compares the two inputs; any check that they match
 * belongs to the code that reads passwordInput and confirmInput.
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
 * Base class for controller setup password screen
 */

public abstract class ControllerSetupPasswordBinding extends ViewDataBinding {

    public final TextView passwordLabel;
    public final EditText passwordInput;
    public final TextView confirmLabel;
    public final EditText confirmInput;

    /**
     * The order is label, input, label, input; swapping the two EditText arguments compiles and
     * crosses the fields.
     */
    protected ControllerSetupPasswordBinding(Object component, View root, int localFieldCount
                , TextView password
                , EditText passwordInputBox
                , TextView confirm
                , EditText confirmInputBox
    ) {

        super(component, root, localFieldCount);

        this.passwordLabel = password;
        this.passwordInput = passwordInputBox;
        this.confirmLabel = confirm;
        this.confirmInput = confirmInputBox;
    }

    public static ControllerSetupPasswordBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Falls back to the default component set on DataBindingUtil.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static ControllerSetupPasswordBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // With attachToRoot false, root only supplies layout parameters.
        return (ControllerSetupPasswordBinding)ViewDataBinding.inflateInternal(inflater, R.layout.controller_setup_password, root, attachToRoot, component);
    }
}
