/*
 * Holds typed references to the views of the controller info card layout, so callers reach each
 * widget without looking it up by id. A concrete subclass finds the views and passes them to the
 * protected constructor, which stores each one once in a final field. The static inflate methods
 * inflate the layout through the data binding runtime and cast the result to this type.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.zaltatro.ui.uiHelpers.GoogleHomeEditText;

/**
 * Abstract, so instances come from a subclass such as ControllerInfoCardBindingImpl, which maps
 * the layout's views into the constructor arguments.
 */
public abstract class ControllerEditInfoCardBinding extends ViewDataBinding {
  
  @NonNull
  public final CardView controllerCard;
  
  @NonNull
  public final LinearLayout controlMain;
  
  @NonNull
  public final ImageView controllerImage;
  
  @NonNull
  public final TextView statusText;
  
  @NonNull
  public final SwitchCompat controllerSwitch;
  
  /**
   * Typed as the custom edit text from the app's UI helpers. The layout must declare that class at
   * this position, or the subclass's cast of the mapped view fails.
   */
  @NonNull
  public final GoogleHomeEditText nameText;
  
  @NonNull
  public final Button rssiButton;
  
  @NonNull
  public final TextView stationsLabel;
  
  @NonNull
  public final TextView switchText;
  
  @NonNull
  public final RelativeLayout topLayout;
  
  @NonNull
  public final TextView typeLabel;
  
  /**
   * Views are stored exactly as passed. Several arguments share the TextView type, so the compiler
   * cannot catch a swapped order. The subclass's argument order alone decides which widget lands
   * in which field.
   */
  protected ControllerEditInfoCardBinding(Object _bindingComponent, View _root, int _localFieldCount,
      CardView controllerCard, LinearLayout controlMain, ImageView controllerImage,
      TextView statusText, SwitchCompat controllerSwitch, GoogleHomeEditText nameText,
      Button rssiButton, TextView stationsLabel, TextView switchText, RelativeLayout topLayout,
      TextView typeLabel) {
    super(_bindingComponent, _root, _localFieldCount);
    this.controllerCard = controllerCard;
    this.controlMain = controlMain;
    this.controllerImage = controllerImage;
    this.statusText = statusText;
    this.controllerSwitch = controllerSwitch;
    this.nameText = nameText;
    this.rssiButton = rssiButton;
    this.stationsLabel = stationsLabel;
    this.switchText = switchText;
    this.topLayout = topLayout;
    this.typeLabel = typeLabel;
  }
  
  @NonNull
  public static ControllerEditInfoCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses whatever component is currently set as the process-wide default in DataBindingUtil,
    // which can be null.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }
  
  @NonNull
  public static ControllerEditInfoCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates the layout under root, attaching it only when attachToRoot is true,
    // and returns the binding created for it. The cast holds only while that layout's binding
    // class extends this type.
    return (ControllerEditInfoCardBinding)ViewDataBinding.inflateInternal(inflater, com.zaltatro.R.layout.controller_edit_info_card, root, attachToRoot, component);
  }
}
