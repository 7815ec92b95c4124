/*
 * Holds typed references to the views of the controller_setup_wifi layout, so callers reach them
 * as fields instead of looking them up. A subclass fills every final field once, through the
 * protected constructor, after it has mapped the view tree. The static inflate overloads build
 * that tree and return the subclass instance cast to this type. The overload without a component
 * uses DataBindingUtil's default, and the other lets the caller supply its own binding component.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zaltatro.R;

public abstract class ControllerSetupWifiBinding extends androidx.databinding.ViewDataBinding {

    public final TextView apTimeoutAnnotate;
    public final TextView apTimeoutTextView;
    public final CheckBox homeWifiCheckBox;
    public final LinearLayout hotspotPanel;
    public final ToggleButton hotspotToggle;
    public final TextView passwordAnnotate;
    public final CheckBox passwordCheck;
    public final EditText passwordText;
    public final Button skipButton;
    public final TextView ssidAnnotate;
    public final EditText ssidText;
    public final SeekBar timeoutSeekBar;
    public final LinearLayout timeoutSeekBarPanel;
    public final TextView wifiRowsAnnotate;
    public final LinearLayout wifiRowsLayout;

    /**
     * The order of the view parameters is the contract with the subclass. Swapping two arguments
     * of the same type, such as the two EditTexts or two of the TextViews, still compiles but
     * points the fields at the wrong views.
     */
    protected ControllerSetupWifiBinding(Object _bindingComponent, View _root, int _localFieldCount
        , TextView apTimeoutAnnotate
        , TextView apTimeoutTextView
        , CheckBox homeWifiCheckBox
        , LinearLayout hotspotPanel
        , ToggleButton hotspotToggle
        , TextView passwordAnnotate
        , CheckBox passwordCheck
        , EditText passwordText
        , Button skipButton
        , TextView ssidAnnotate
        , EditText ssidText
        , SeekBar timeoutSeekBar
        , LinearLayout timeoutSeekBarPanel
        , TextView wifiRowsAnnotate
        , LinearLayout wifiRowsLayout
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.apTimeoutAnnotate = apTimeoutAnnotate;
        this.apTimeoutTextView = apTimeoutTextView;
        this.homeWifiCheckBox = homeWifiCheckBox;
        this.hotspotPanel = hotspotPanel;
        this.hotspotToggle = hotspotToggle;
        this.passwordAnnotate = passwordAnnotate;
        this.passwordCheck = passwordCheck;
        this.passwordText = passwordText;
        this.skipButton = skipButton;
        this.ssidAnnotate = ssidAnnotate;
        this.ssidText = ssidText;
        this.timeoutSeekBar = timeoutSeekBar;
        this.timeoutSeekBarPanel = timeoutSeekBarPanel;
        this.wifiRowsAnnotate = wifiRowsAnnotate;
        this.wifiRowsLayout = wifiRowsLayout;
    }

    /**
     * Same as the four-argument form with DataBindingUtil.getDefaultComponent() as the component.
     * As with LayoutInflater, attachToRoot true adds the inflated tree to root.
     */
    public static ControllerSetupWifiBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }

    public static ControllerSetupWifiBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        // inflateInternal picks the binding class from the layout id, so this cast holds only when
        // that class is this type or one of its subclasses.
        return (ControllerSetupWifiBinding)androidx.databinding.ViewDataBinding.inflateInternal(inflater, R.layout.controller_setup_wifi, root, attachToRoot, bindingComponent);
    }
}
