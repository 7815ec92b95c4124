/*
 * Exposes the single introLabel TextView of the controller_setup_intro2 layout and builds that
 * layout with its binding through static inflate methods. The shorter overload takes
 * DataBindingUtil's default component and forwards to the longer one, which passes the layout
 * resource to ViewDataBinding.inflateInternal. SetupIntro2BindingImpl is the subclass that
 * supplies the label.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.zaltatro.R;

// Generated from: controller_setup_intro2.xml
public abstract class SetupIntro2Binding extends ViewDataBinding {
  @NonNull
  public final TextView introLabel;

  protected SetupIntro2Binding(Object _bindingComponent, View root, int localFieldCount,
      TextView introLabel) {
    super(_bindingComponent, root, localFieldCount);
    this.introLabel = introLabel;
  }

  @NonNull
  public static SetupIntro2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent follows LayoutInflater rules: when it is false, parent only supplies layout
    // parameters and the view is not added to it.
    return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
  }
  @NonNull
  public static SetupIntro2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent, @Nullable Object component) {
    return ViewDataBinding.<SetupIntro2Binding>inflateInternal(inflater, R.layout.controller_setup_intro2, parent, attachToParent, component);
  }
}
