/*
 * Declares the views of the controller_setup_ble layout and inflates it. Both inflate overloads go
 * through inflateInternal, which returns the binding created for the layout. A subclass sets the
 * four final fields once from the inflated tree.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.zaltatro.R;

public abstract class SetupBleBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout bleRowsLayout;

  @NonNull
  public final TextView instructionText1;

  @NonNull
  public final TextView instructionText2;

  @NonNull
  public final TextView instructionText3;

  protected SetupBleBinding(final Object _bindingComponent, final View _root, final int _localFieldCount,
      final LinearLayout bleRowsLayout, final TextView instructionText1, final TextView instructionText2,
      final TextView instructionText3) {
    super(_bindingComponent, _root, _localFieldCount);
    this.bleRowsLayout = bleRowsLayout;
    this.instructionText1 = instructionText1;
    this.instructionText2 = instructionText2;
    this.instructionText3 = instructionText3;
  }

  @NonNull
  public static SetupBleBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup root, final boolean attachToRoot) {
    // Passes the default component from DataBindingUtil, which is null unless one was set.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static SetupBleBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup root, final boolean attachToRoot, @Nullable final Object component) {
    // When attachToRoot is true, the inflated view is added to root at once. When it is false,
    // root only supplies layout params and the caller adds the view. The cast throws
    // ClassCastException if the created binding is not a SetupBleBinding.
    return (SetupBleBinding) ViewDataBinding.inflateInternal(inflater, R.layout.controller_setup_ble, root, attachToRoot, component);
  }
}
