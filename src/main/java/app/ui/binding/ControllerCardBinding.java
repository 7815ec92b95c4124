/*
 * Exposes the twelve views of the controller_cardview_item layout as final fields: a CardView
 * root, a photo ImageView, name, series, stations and access TextViews, a LinearLayout row and
 * five more ImageViews. A subclass constructor assigns every field once from views already located
 * in the inflated tree. The static inflate methods create the tree and its binding together. The
 * shorter one takes DataBindingUtil's default component and forwards to the longer one, which
 * passes the layout resource to ViewDataBinding.inflateInternal. ControllerCardBindingImpl in this
 * package is the subclass that supplies the views.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.zaltatro.R;

// Generated from: controller_cardview_item.xml
public abstract class ControllerCardBinding extends ViewDataBinding {
  @NonNull
  public final TextView accessLabel;

  @NonNull
  public final LinearLayout buttonLayout;

  @NonNull
  public final TextView controllerName;

  @NonNull
  public final ImageView controllerPhoto;

  @NonNull
  public final TextView controllerSeries;

  @NonNull
  public final TextView controllerStations;

  @NonNull
  public final CardView cardView;

  @NonNull
  public final ImageView deleteButton;

  @NonNull
  public final ImageView editButton;

  @NonNull
  public final ImageView exportButton;

  @NonNull
  public final ImageView remoteButton;

  @NonNull
  public final ImageView twoWireButton;

  /**
   * Callers must pass the views in this parameter order, which differs from their slot order in
   * the subclass. localFieldCount is passed to ViewDataBinding unchanged.
   */
  protected ControllerCardBinding(Object _bindingComponent, View root, int localFieldCount,
      TextView accessLabel, LinearLayout buttonLayout, TextView controllerName,
      ImageView controllerPhoto, TextView controllerSeries, TextView controllerStations,
      CardView cardView, ImageView deleteButton, ImageView editButton, ImageView exportButton,
      ImageView remoteButton, ImageView twoWireButton) {
    super(_bindingComponent, root, localFieldCount);
    this.accessLabel = accessLabel;
    this.buttonLayout = buttonLayout;
    this.controllerName = controllerName;
    this.controllerPhoto = controllerPhoto;
    this.controllerSeries = controllerSeries;
    this.controllerStations = controllerStations;
    this.cardView = cardView;
    this.deleteButton = deleteButton;
    this.editButton = editButton;
    this.exportButton = exportButton;
    this.remoteButton = remoteButton;
    this.twoWireButton = twoWireButton;
  }

  @NonNull
  public static ControllerCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // getDefaultComponent returns null unless a default component has been set, and the
    // four-parameter overload accepts a null component.
    return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
  }
  @NonNull
  public static ControllerCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent, @Nullable Object component) {
    return ViewDataBinding.<ControllerCardBinding>inflateInternal(inflater, R.layout.controller_cardview_item, parent, attachToParent, component);
  }
}
