/*
 * Holds the root constraint layout, a recycler view and a material button for the
 * fragment_schedule_template_select layout, and inflates that layout through the data-binding
 * library. The three-argument inflate supplies the library's default binding component and
 * delegates to the four-argument one.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.zaltatro.R;

public abstract class ScheduleTemplateSelectBinding extends ViewDataBinding {

    public final MaterialButton createScheduleTemplateButton;
    public final ConstraintLayout rootLayout;
    public final RecyclerView recyclerView;

    protected ScheduleTemplateSelectBinding(Object _bindingComponent, View _root, int _localFieldCount, MaterialButton createScheduleTemplateButton, ConstraintLayout rootLayout, RecyclerView recyclerView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.createScheduleTemplateButton = createScheduleTemplateButton;
        this.rootLayout = rootLayout;
        this.recyclerView = recyclerView;
    }

    /**
     * Casts the inflated binding to this type; attachToRoot chooses whether root becomes the
     * parent of the new view or only supplies its layout parameters.
     */
    public static ScheduleTemplateSelectBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object component) {
        return (ScheduleTemplateSelectBinding) ViewDataBinding.inflateInternal(inflater, R.layout.fragment_schedule_template_select, root, attachToRoot, component);
    }

    /**
     * Lets callers skip the component argument by falling back to DataBindingUtil's default.
     */
    public static ScheduleTemplateSelectBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
}
