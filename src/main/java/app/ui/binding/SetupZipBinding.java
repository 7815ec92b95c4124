/*
 * Holds the spinners, annotation texts and zip-code field of the controller_setup_zip layout, and
 * inflates that layout through the data-binding library under an optional parent. The shorter
 * inflate supplies the library's default binding component and delegates to the longer one, which
 * casts the library's result to this type.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.zaltatro.R;

public abstract class SetupZipBinding extends ViewDataBinding {

    public final Spinner cityCodeSpinner;
    public final Spinner countryCodeSpinner;
    public final TextView countryCodeAnnotate;
    public final TextView introAnnotate;
    public final TextView weatherDelay;
    public final TextView zipcodeAnnotate;
    public final TextView zipcodeReason;
    public final EditText zipcodeText;

    /**
     * Stores the eight views once; they are final, so any code holding this binding can rely on
     * the same view instances for its lifetime.
     */
    protected SetupZipBinding(Object _bindingComponent, View _root, int _localFieldCount, Spinner cityCodeSpinner, Spinner countryCodeSpinner, TextView countryCodeAnnotate, TextView introAnnotate, TextView weatherDelay, TextView zipcodeAnnotate, TextView zipcodeReason, EditText zipcodeText) {
        super(_bindingComponent, _root, _localFieldCount);
        this.cityCodeSpinner = cityCodeSpinner;
        this.countryCodeSpinner = countryCodeSpinner;
        this.countryCodeAnnotate = countryCodeAnnotate;
        this.introAnnotate = introAnnotate;
        this.weatherDelay = weatherDelay;
        this.zipcodeAnnotate = zipcodeAnnotate;
        this.zipcodeReason = zipcodeReason;
        this.zipcodeText = zipcodeText;
    }

    /**
     * attachToRoot decides whether the new view is added to root or root only supplies its layout
     * parameters.
     */
    public static SetupZipBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object component) {
        return (SetupZipBinding) ViewDataBinding.inflateInternal(inflater, R.layout.controller_setup_zip, root, attachToRoot, component);
    }

    /**
     * Uses DataBindingUtil's default component, so callers without a custom component can use this
     * overload.
     */
    public static SetupZipBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
}
