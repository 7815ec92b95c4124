/*
 * Declares the nineteen view handles of the controller_setup_complete2 layout and inflates it.
 * inflate hands the layout id, parent and attach flag to inflateInternal and casts the binding it
 * returns. A subclass fills every field once in the constructor, in the parameter order shown, and
 * the fields never change afterwards. Nothing here sets text or reacts to input.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.zaltatro.R;
import com.zaltatro.ui.uiHelpers.AwesomeTextView;

public abstract class SetupCompleteBinding extends ViewDataBinding {
  @NonNull
  public final AwesomeTextView titleText;

  @NonNull
  public final AwesomeTextView subtitleText;

  @NonNull
  public final MaterialCardView primaryCard;

  @NonNull
  public final MaterialButton primaryButton;

  @NonNull
  public final MaterialButton secondaryButton;

  @NonNull
  public final MaterialCardView cardA;

  @NonNull
  public final MaterialCardView cardB;

  @NonNull
  public final MaterialCardView cardC;

  @NonNull
  public final TextView label1;

  @NonNull
  public final TextView label2;

  @NonNull
  public final TextView label3;

  @NonNull
  public final TextView label4;

  @NonNull
  public final TextView label5;

  @NonNull
  public final TextView label6;

  @NonNull
  public final TextView label7;

  @NonNull
  public final TextView label8;

  @NonNull
  public final TextView label9;

  @NonNull
  public final ConstraintLayout layoutTop;

  @NonNull
  public final ConstraintLayout layoutBottom;

  /**
   * Parameters are not in name order. They run: two AwesomeTextViews, one card, two buttons, three
   * cards, nine labels and two layouts. Many neighbours share a type (label1 to label9 are all
   * TextViews), so a subclass that swaps two arguments compiles but wires the wrong view.
   */
  protected SetupCompleteBinding(final Object _bindingComponent, final View _root,
      final int _localFieldCount, final AwesomeTextView titleText,
      final AwesomeTextView subtitleText, final MaterialCardView primaryCard,
      final MaterialButton primaryButton, final MaterialButton secondaryButton,
      final MaterialCardView cardA, final MaterialCardView cardB, final MaterialCardView cardC,
      final TextView label1, final TextView label2, final TextView label3, final TextView label4,
      final TextView label5, final TextView label6, final TextView label7, final TextView label8,
      final TextView label9, final ConstraintLayout layoutTop, final ConstraintLayout layoutBottom) {
    super(_bindingComponent, _root, _localFieldCount);
    this.titleText = titleText;
    this.subtitleText = subtitleText;
    this.primaryCard = primaryCard;
    this.primaryButton = primaryButton;
    this.secondaryButton = secondaryButton;
    this.cardA = cardA;
    this.cardB = cardB;
    this.cardC = cardC;
    this.label1 = label1;
    this.label2 = label2;
    this.label3 = label3;
    this.label4 = label4;
    this.label5 = label5;
    this.label6 = label6;
    this.label7 = label7;
    this.label8 = label8;
    this.label9 = label9;
    this.layoutTop = layoutTop;
    this.layoutBottom = layoutBottom;
  }

  @NonNull
  public static SetupCompleteBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup root, final boolean attachToRoot) {
    // Uses the default component, which is null unless one was set through DataBindingUtil.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static SetupCompleteBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup root, final boolean attachToRoot, @Nullable final Object component) {
    // With attachToRoot false and a non-null root, root only supplies layout params. With root
    // null, the view is returned detached. A binding of another type makes the cast throw
    // ClassCastException.
    return (SetupCompleteBinding) ViewDataBinding.inflateInternal(inflater, R.layout.controller_setup_complete2, root, attachToRoot, component);
  }
}
