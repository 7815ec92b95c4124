/*
 * Builds the controller_setup_intro3 layout together with a binding that exposes no views beyond
 * the root held by ViewDataBinding. The three-parameter inflate takes DataBindingUtil's default
 * component and forwards to the four-parameter one, which passes the layout resource to
 * ViewDataBinding.inflateInternal. The constructor only forwards its arguments.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.zaltatro.R;

// Generated from: controller_setup_intro3.xml
public abstract class SetupIntro3Binding extends ViewDataBinding {
  protected SetupIntro3Binding(Object _bindingComponent, View root, int localFieldCount) {
    super(_bindingComponent, root, localFieldCount);
  }

  @NonNull
  public static SetupIntro3Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
  }
  @NonNull
  public static SetupIntro3Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent, @Nullable Object component) {
    return ViewDataBinding.<SetupIntro3Binding>inflateInternal(inflater, R.layout.controller_setup_intro3, parent, attachToParent, component);
  }
}
