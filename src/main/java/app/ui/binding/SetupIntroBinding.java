/*
 * Holds the single intro text view of the controller_setup_intro1 layout and inflates that layout
 * through the data-binding library under an optional parent, falling back to the library's default
 * component when none is given.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.zaltatro.R;

public abstract class SetupIntroBinding extends ViewDataBinding {

    public final TextView introText;

    protected SetupIntroBinding(Object _bindingComponent, View _root, int _localFieldCount, TextView introText) {
        super(_bindingComponent, _root, _localFieldCount);
        this.introText = introText;
    }

    /**
     * Casts the library's result to this type; attachToRoot decides whether the view is added to
     * root.
     */
    public static SetupIntroBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object component) {
        return (SetupIntroBinding) ViewDataBinding.inflateInternal(inflater, R.layout.controller_setup_intro1, root, attachToRoot, component);
    }

    public static SetupIntroBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
}
