/*
 * Holds handles to four views of a group card layout. A subclass fills the final fields once in
 * the constructor, in the order card, label, layout, value label. Nothing here inflates or updates
 * them.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.databinding.ViewDataBinding;

public abstract class GroupCardBinding extends ViewDataBinding {
  @NonNull
  public final CardView groupCard;

  @NonNull
  public final TextView groupLabel;

  @NonNull
  public final LinearLayout groupLayout;

  @NonNull
  public final TextView groupValueLabel;

  protected GroupCardBinding(final Object _bindingComponent, final View _root, final int _localFieldCount,
      final CardView groupCard, final TextView groupLabel, final LinearLayout groupLayout,
      final TextView groupValueLabel) {
    super(_bindingComponent, _root, _localFieldCount);
    this.groupCard = groupCard;
    this.groupLabel = groupLabel;
    this.groupLayout = groupLayout;
    this.groupValueLabel = groupValueLabel;
  }
}
