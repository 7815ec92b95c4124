/*
 * Abstract binding for controller_setup_wifi_yesno with two text views, yesLabel and noLabel,
 * inflated through the data-binding library under an optional parent.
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
public abstract class SetupWifiYesNoBinding extends ViewDataBinding {
  @NonNull
  public final TextView yesLabel;

  @NonNull
  public final TextView noLabel;

  /**
   * Both labels are TextViews, so a subclass that swaps the two arguments compiles but binds each
   * field to the other label.
   */
  protected SetupWifiYesNoBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView yesLabel, TextView noLabel) {
    super(_bindingComponent, _root, _localFieldCount);
    this.yesLabel = yesLabel;
    this.noLabel = noLabel;
  }

  @NonNull
  public static SetupWifiYesNoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Passes the default component, which may be null; the four-argument overload accepts that.
    return inflate( inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static SetupWifiYesNoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
    // With a null root, attachToRoot is ignored and no layout params are generated.
    return (SetupWifiYesNoBinding)ViewDataBinding.<ViewDataBinding>inflateInternal(inflater, R.layout.controller_setup_wifi_yesno, root, attachToRoot, bindingComponent );
  }
}
