/*
 * Abstract binding for controller_setup_email with no view fields; it only ties the inflated root
 * to the data-binding machinery, and inflate creates it under an optional parent.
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

@SuppressWarnings("unchecked")
public abstract class SetupEmailBaseBinding extends ViewDataBinding {
  /**
   * Only forwards to the library constructor; the subclass supplies the root and the field count.
   */
  protected SetupEmailBaseBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  @NonNull
  public static SetupEmailBaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate( inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static SetupEmailBaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
    // The cast relies on the library building a subclass of this type for
    // R.layout.controller_setup_email; attachToRoot has no effect when root is null.
    return (SetupEmailBaseBinding)ViewDataBinding.<ViewDataBinding>inflateInternal(inflater, R.layout.controller_setup_email, root, attachToRoot, bindingComponent );
  }
}
