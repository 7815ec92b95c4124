/*
 * Holds final references to eleven views: annotation and total labels for adjusted and programmed
 * values, a seasonal label and ImageView, a LinearLayout graph with fill, empty and center Views,
 * and the root LinearLayout. There are no inflate methods; SeasonalGraphBindingImpl locates the
 * views and passes them in. Unlike the bindings that keep their root privately, this one exposes
 * rootLayout as a public field.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

public abstract class SeasonalGraphBinding extends ViewDataBinding {
  @NonNull
  public final TextView adjustedAnnotate;

  @NonNull
  public final TextView adjustedTotalLabel;

  @NonNull
  public final TextView programmedAnnotate;

  @NonNull
  public final TextView programmedTotalLabel;

  @NonNull
  public final ImageView seasonalButton;

  @NonNull
  public final View seasonalEmptyView;

  @NonNull
  public final View seasonalFillView;

  @NonNull
  public final LinearLayout seasonalGraph;

  @NonNull
  public final TextView seasonalLabel;

  @NonNull
  public final LinearLayout rootLayout;

  @NonNull
  public final View verticalCenter;

  /**
   * Stores each argument unchanged. The three plain View parameters can be swapped without a
   * compile error, so their order must be kept.
   */
  protected SeasonalGraphBinding(Object _bindingComponent, View root, int localFieldCount,
      TextView adjustedAnnotate, TextView adjustedTotalLabel, TextView programmedAnnotate,
      TextView programmedTotalLabel, ImageView seasonalButton, View seasonalEmptyView,
      View seasonalFillView, LinearLayout seasonalGraph, TextView seasonalLabel,
      LinearLayout rootLayout, View verticalCenter) {
    super(_bindingComponent, root, localFieldCount);
    this.adjustedAnnotate = adjustedAnnotate;
    this.adjustedTotalLabel = adjustedTotalLabel;
    this.programmedAnnotate = programmedAnnotate;
    this.programmedTotalLabel = programmedTotalLabel;
    this.seasonalButton = seasonalButton;
    this.seasonalEmptyView = seasonalEmptyView;
    this.seasonalFillView = seasonalFillView;
    this.seasonalGraph = seasonalGraph;
    this.seasonalLabel = seasonalLabel;
    this.rootLayout = rootLayout;
    this.verticalCenter = verticalCenter;
  }
}
