/*
 * Holds the toolbar, its title text, cancel and save buttons and a fragment container for the
 * activity_schedule_template layout, and inflates that layout through the data-binding library.
 * Both inflate methods pass a null parent and false for attaching, so the returned root view
 * belongs to no parent and the caller must place it.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentContainerView;

import com.zaltatro.R;

public abstract class ScheduleTemplateBinding2 extends ViewDataBinding {

    public final Button cancelButton;
    public final Button saveButton;
    public final FragmentContainerView scheduleNavHostContainer;
    public final Toolbar toolbar;
    public final TextView toolbarTitle;

    protected ScheduleTemplateBinding2(Object _bindingComponent, View _root, int _localFieldCount, Button cancelButton, Button saveButton, FragmentContainerView scheduleNavHostContainer, Toolbar toolbar, TextView toolbarTitle) {
        super(_bindingComponent, _root, _localFieldCount);
        this.cancelButton = cancelButton;
        this.saveButton = saveButton;
        this.scheduleNavHostContainer = scheduleNavHostContainer;
        this.toolbar = toolbar;
        this.toolbarTitle = toolbarTitle;
    }

    /**
     * Casts the library's result to this type; the component argument is passed through unchanged.
     */
    public static ScheduleTemplateBinding2 inflate(LayoutInflater inflater, Object component) {
        return (ScheduleTemplateBinding2) ViewDataBinding.inflateInternal(inflater, R.layout.activity_schedule_template, null, false, component);
    }

    /**
     * Supplies the library's default binding component and delegates to the two-argument overload.
     */
    public static ScheduleTemplateBinding2 inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
}
