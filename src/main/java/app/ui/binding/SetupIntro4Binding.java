/*
 * Abstract binding type for the controller_setup_intro4 layout, with no view fields. Callers reach
 * only the root through the base class. The inflate methods inflate that layout and cast the
 * result to this type, and SetupIntro4BindingImpl is the subclass that backs it.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

public abstract class SetupIntro4Binding extends ViewDataBinding {
  
  protected SetupIntro4Binding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }
  
  @NonNull
  public static SetupIntro4Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }
  
  @NonNull
  public static SetupIntro4Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The cast holds only while the layout's binding class extends SetupIntro4Binding.
    return (SetupIntro4Binding)ViewDataBinding.inflateInternal(inflater, com.zaltatro.R.layout.controller_setup_intro4, root, attachToRoot, component);
  }
}
