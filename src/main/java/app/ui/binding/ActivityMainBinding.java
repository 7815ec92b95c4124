/*
 * Declares typed handles for the views of the activity_main layout and inflates that layout
 * through the data-binding library. The fields are final and set only by the protected
 * constructor, so a concrete subclass must pass every view in its parameter order. Both inflate
 * overloads create the binding with no parent, which leaves attaching its root to the caller.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.zaltatro.R;

@SuppressWarnings("unchecked")
public abstract class ActivityMainBinding extends ViewDataBinding {
  @NonNull
  public final Button addControllerButton;

  @NonNull
  public final LinearLayout buttonLayout;

  @NonNull
  public final RecyclerView cardList;

  @NonNull
  public final EulaBinding eulaLayout;

  @NonNull
  public final Button helpButton;

  @NonNull
  public final LinearLayout tapAddLayout;

  @NonNull
  public final ToolbarBinding topToolbarIcons;

  /**
   * Each view argument is stored as given; the library constructor keeps the binding component,
   * the root and the count of observable local fields.
   */
  protected ActivityMainBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button addControllerButton, LinearLayout buttonLayout, RecyclerView cardList,
      EulaBinding eulaLayout, Button helpButton, LinearLayout tapAddLayout,
      ToolbarBinding topToolbarIcons) {
    super(_bindingComponent, _root, _localFieldCount);
    this.addControllerButton = addControllerButton;
    this.buttonLayout = buttonLayout;
    this.cardList = cardList;
    this.eulaLayout = eulaLayout;
    this.helpButton = helpButton;
    this.tapAddLayout = tapAddLayout;
    this.topToolbarIcons = topToolbarIcons;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses the app-wide default component from DataBindingUtil, which may be null when none was
    // set; the two-argument overload accepts that.
    return inflate( inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object bindingComponent) {
    // Passes a null parent and false for attach, so no parent layout params are applied; the cast
    // relies on the library building a subclass of this type for R.layout.activity_main.
    return (ActivityMainBinding)ViewDataBinding.<ViewDataBinding>inflateInternal(inflater, R.layout.activity_main, null, false, bindingComponent );
  }
}
