/*
 * Abstract binding for controller_setup_wifi_tryagain that exposes one text view, tryAgainText,
 * with inflate overloads that go through the data-binding library under an optional parent.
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

@SuppressWarnings("unchecked")
public abstract class SetupWifiTryAgainBinding extends ViewDataBinding {
  @NonNull
  public final TextView tryAgainText;

  /**
   * The single view is stored as passed; the concrete subclass supplies it from its own slot
   * array.
   */
  protected SetupWifiTryAgainBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView tryAgainText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.tryAgainText = tryAgainText;
  }

  @NonNull
  public static SetupWifiTryAgainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate( inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static SetupWifiTryAgainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
    // When attachToRoot is true the tree is added to root; the cast needs the library to build a
    // subclass of this type for this layout.
    return (SetupWifiTryAgainBinding)ViewDataBinding.<ViewDataBinding>inflateInternal(inflater, R.layout.controller_setup_wifi_tryagain, root, attachToRoot, bindingComponent );
  }
}
