/*
 * Declares the single view handle of the controller_setup_wifi_failed layout, messageText, and
 * inflates that layout. The inflate overloads go through inflateInternal with the caller's parent
 * and attach flag and cast the returned binding. A subclass sets messageText once in its
 * constructor.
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

public abstract class SetupWifiFailedBinding extends ViewDataBinding {
  @NonNull
  public final TextView messageText;

  protected SetupWifiFailedBinding(final Object _bindingComponent, final View _root,
      final int _localFieldCount, final TextView messageText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.messageText = messageText;
  }

  @NonNull
  public static SetupWifiFailedBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup root, final boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static SetupWifiFailedBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup root, final boolean attachToRoot, @Nullable final Object component) {
    // Throws ClassCastException if the binding created for this layout is not a
    // SetupWifiFailedBinding.
    return (SetupWifiFailedBinding) ViewDataBinding.inflateInternal(inflater, R.layout.controller_setup_wifi_failed, root, attachToRoot, component);
  }
}
