/*
 * Gives typed access to the views of the activity_controller_settings_wifi layout and inflates
 * that layout. The inflate methods hand off to ViewDataBinding.inflateInternal, which creates the
 * concrete binding. That binding locates the views and passes them to the constructor, which
 * stores them in final fields that stay fixed for the binding's life.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.zaltatro.R;

public abstract class ActivityControllerSettingsWifiBinding extends ViewDataBinding {

    public final FrameLayout fragmentLayout;
    /**
     * A nested binding for the included toolbar layout, not a plain view.
     */
    public final EditToolbarBinding topToolbar;
    public final ScrollView scrollView;

    protected ActivityControllerSettingsWifiBinding(Object _bindingComponent, View _root, int _localFieldCount
            , FrameLayout _fragmentLayout
            , EditToolbarBinding _topToolbar
            , ScrollView _scrollView
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.fragmentLayout = _fragmentLayout;
        this.topToolbar = _topToolbar;
        this.scrollView = _scrollView;
    }

    public static ActivityControllerSettingsWifiBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    public static ActivityControllerSettingsWifiBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // No parent is given and attachToRoot is false, so the caller must attach getRoot()
        // itself, for example with setContentView.
        return (ActivityControllerSettingsWifiBinding)ViewDataBinding.inflateInternal(inflater, R.layout.activity_controller_settings_wifi, null, false, component);
    }
}
