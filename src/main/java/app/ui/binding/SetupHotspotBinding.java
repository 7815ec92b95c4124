/*
 * Holds the SSID field, password field, a checkbox and a caption text for the
 * controller_setup_hotspot layout, and inflates that layout through the data-binding library under
 * an optional parent. The shorter inflate supplies the library's default binding component and
 * delegates to the longer one.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.zaltatro.R;

public abstract class SetupHotspotBinding extends ViewDataBinding {

    public final TextView passwordAnnotate;
    public final CheckBox passwordCheck;
    public final EditText passwordText;
    public final EditText ssidText;

    protected SetupHotspotBinding(Object _bindingComponent, View _root, int _localFieldCount, TextView passwordAnnotate, CheckBox passwordCheck, EditText passwordText, EditText ssidText) {
        super(_bindingComponent, _root, _localFieldCount);
        this.passwordAnnotate = passwordAnnotate;
        this.passwordCheck = passwordCheck;
        this.passwordText = passwordText;
        this.ssidText = ssidText;
    }

    /**
     * Casts the library's result to this type; attachToRoot decides whether the new view joins
     * root or root only provides layout parameters.
     */
    public static SetupHotspotBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object component) {
        return (SetupHotspotBinding) ViewDataBinding.inflateInternal(inflater, R.layout.controller_setup_hotspot, root, attachToRoot, component);
    }

    public static SetupHotspotBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
}
