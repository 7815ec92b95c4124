/*
 * Holds typed references to the views of the fragment_schedule_template_item layout and inflates
 * it through the data-binding library. Those views are title, subtitle, detail and summary text, a
 * card, five row layouts, six labels, five values, five icons and three dividers. A concrete
 * subclass receives the views through the protected constructor and implements bindProgram, which
 * takes an RBProgram.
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
import com.zaltatro.rainbirdlib.model.RBProgram;

@SuppressWarnings("unchecked")
public abstract class ScheduleTemplateItemBinding extends ViewDataBinding {
  @NonNull
  public final TextView detailText;

  @NonNull
  public final TextView summaryText;

  @NonNull
  public final CardView cardView;

  @NonNull
  public final TextView labelTwo;

  @NonNull
  public final ImageView iconOne;

  @NonNull
  public final ImageView iconTwo;

  @NonNull
  public final ImageView iconThree;

  @NonNull
  public final TextView valueOne;

  @NonNull
  public final LinearLayout rowOne;

  @NonNull
  public final TextView valueTwo;

  @NonNull
  public final TextView valueThree;

  @NonNull
  public final LinearLayout rowTwo;

  @NonNull
  public final TextView labelOne;

  @NonNull
  public final TextView labelThree;

  @NonNull
  public final TextView labelFour;

  @NonNull
  public final ImageView iconFour;

  @NonNull
  public final View dividerOne;

  @NonNull
  public final View dividerTwo;

  @NonNull
  public final LinearLayout rowThree;

  @NonNull
  public final TextView valueFour;

  @NonNull
  public final LinearLayout rowFour;

  @NonNull
  public final TextView valueFive;

  @NonNull
  public final ImageView iconFive;

  @NonNull
  public final View dividerThree;

  @NonNull
  public final TextView labelFive;

  @NonNull
  public final TextView labelSix;

  @NonNull
  public final LinearLayout rowFive;

  /**
   * The program for the subclass; this class never sets it, and bindProgram accepts null, so code
   * that reads it must allow null.
   */
  protected RBProgram mProgram;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final TextView subtitleText;

  /**
   * Parameter order differs from field order: titleText, subtitleText, detailText and summaryText
   * come first, and labelTwo sits among the other labels. Because many parameters share a type, a
   * mismatched order compiles but swaps views.
   */
  protected ScheduleTemplateItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView titleText, TextView subtitleText, TextView detailText, TextView summaryText,
      CardView cardView, ImageView iconOne, ImageView iconTwo, ImageView iconThree,
      TextView valueOne, LinearLayout rowOne, TextView valueTwo, TextView valueThree,
      LinearLayout rowTwo, TextView labelOne, TextView labelTwo, TextView labelThree,
      TextView labelFour, ImageView iconFour, View dividerOne, View dividerTwo,
      LinearLayout rowThree, TextView valueFour, LinearLayout rowFour, TextView valueFive,
      ImageView iconFive, View dividerThree, TextView labelFive, TextView labelSix,
      LinearLayout rowFive) {
    super(_bindingComponent, _root, _localFieldCount);
    this.detailText = detailText;
    this.summaryText = summaryText;
    this.cardView = cardView;
    this.labelTwo = labelTwo;
    this.iconOne = iconOne;
    this.iconTwo = iconTwo;
    this.iconThree = iconThree;
    this.valueOne = valueOne;
    this.rowOne = rowOne;
    this.valueTwo = valueTwo;
    this.valueThree = valueThree;
    this.rowTwo = rowTwo;
    this.labelOne = labelOne;
    this.labelThree = labelThree;
    this.labelFour = labelFour;
    this.iconFour = iconFour;
    this.dividerOne = dividerOne;
    this.dividerTwo = dividerTwo;
    this.rowThree = rowThree;
    this.valueFour = valueFour;
    this.rowFour = rowFour;
    this.valueFive = valueFive;
    this.iconFive = iconFive;
    this.dividerThree = dividerThree;
    this.labelFive = labelFive;
    this.labelSix = labelSix;
    this.rowFive = rowFive;
    this.titleText = titleText;
    this.subtitleText = subtitleText;
  }

  /**
   * Left to the subclass; null is allowed by the annotation.
   */
  public abstract void bindProgram(@Nullable RBProgram program);

  @NonNull
  public static ScheduleTemplateItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Passes the default component, which may be null; the four-argument overload accepts that.
    return inflate( inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ScheduleTemplateItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
    // With a parent and attachToRoot false, layout params come from the parent but the view is not
    // added to it. This is the form a RecyclerView item needs, since the RecyclerView adds item
    // views itself.
    return (ScheduleTemplateItemBinding)ViewDataBinding.<ViewDataBinding>inflateInternal(inflater, R.layout.fragment_schedule_template_item, root, attachToRoot, bindingComponent );
  }
}
