/*
 * Holds typed references to every view of the program card layout, including one nested binding,
 * programRow, for an included layout. A subclass finds the views and hands them to the protected
 * constructor, which stores each in a final field exactly once. The two inflate methods inflate
 * that layout through the data binding runtime and cast the result back to this type. The
 * three-argument form fills in the default component before delegating.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.zaltatro.ui.uiHelpers.AwesomeTextView;

/**
 * Abstract: this type holds only the view fields, and a subclass supplies the views and the
 * binding logic.
 */
public abstract class ControllerEditProgramCardBinding extends ViewDataBinding {
  
  @NonNull
  public final TextView nameLabel;
  
  @NonNull
  public final TextView typeLabel;
  
  @NonNull
  public final ImageView iconImage;
  
  @NonNull
  public final CardView cardView;
  
  @NonNull
  public final ImageView statusIcon;
  
  /**
   * AwesomeTextView is a custom text view from the app's UI helpers. The layout must declare that
   * class here for the subclass's cast to succeed.
   */
  @NonNull
  public final AwesomeTextView awesomeLabel;
  
  @NonNull
  public final ImageView menuIcon;
  
  @NonNull
  public final TextView durationLabel;
  
  @NonNull
  public final LinearLayout durationLayout;
  
  @NonNull
  public final FrameLayout statusFrame;
  
  @NonNull
  public final TextView startLabel;
  
  @NonNull
  public final Button deleteButton;
  
  @NonNull
  public final RelativeLayout contentLayout;
  
  @NonNull
  public final TextView titleLabel;
  
  /**
   * A SeekBar rather than a ProgressBar, so users can drag it. Its range and listener are left to
   * callers, since nothing here configures it.
   */
  @NonNull
  public final SeekBar progressBar;
  
  @NonNull
  public final TextView valueLabelA;
  
  @NonNull
  public final TextView valueLabelB;
  
  @NonNull
  public final LinearLayout actionLayout;
  
  @NonNull
  public final ImageView actionIcon;
  
  @NonNull
  public final LinearLayout footerLayout;
  
  @NonNull
  public final Button editButton;
  
  @NonNull
  public final Button saveButton;
  
  @NonNull
  public final TextView timeLabel;
  
  @NonNull
  public final TextView dateLabel;
  
  /**
   * Holds the binding of an included layout, not a plain view. Its widgets are reached through its
   * own fields, and its pending state is tracked by that binding.
   */
  @NonNull
  public final SeasonalGraphBinding programRow;
  
  @NonNull
  public final TextView stateLabel;
  
  /**
   * A second AwesomeTextView, separate from awesomeLabel. Both must keep that custom class in the
   * layout.
   */
  @NonNull
  public final AwesomeTextView statusLabel;
  
  @NonNull
  public final TextView hintLabelA;
  
  @NonNull
  public final TextView hintLabelB;
  
  @NonNull
  public final LinearLayout hintLayout;
  
  protected ControllerEditProgramCardBinding(Object _bindingComponent, View _root,
      int _localFieldCount, TextView nameLabel, TextView typeLabel, ImageView iconImage,
      CardView cardView, ImageView statusIcon, AwesomeTextView awesomeLabel, ImageView menuIcon,
      TextView durationLabel, LinearLayout durationLayout, FrameLayout statusFrame,
      TextView startLabel, Button deleteButton, RelativeLayout contentLayout, TextView titleLabel,
      SeekBar progressBar, TextView valueLabelA, TextView valueLabelB, LinearLayout actionLayout,
      ImageView actionIcon, LinearLayout footerLayout, Button editButton, Button saveButton,
      TextView timeLabel, TextView dateLabel, SeasonalGraphBinding programRow, TextView stateLabel,
      AwesomeTextView statusLabel, TextView hintLabelA, TextView hintLabelB,
      LinearLayout hintLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.nameLabel = nameLabel;
    this.typeLabel = typeLabel;
    this.iconImage = iconImage;
    this.cardView = cardView;
    this.statusIcon = statusIcon;
    this.awesomeLabel = awesomeLabel;
    this.menuIcon = menuIcon;
    this.durationLabel = durationLabel;
    this.durationLayout = durationLayout;
    this.statusFrame = statusFrame;
    this.startLabel = startLabel;
    this.deleteButton = deleteButton;
    this.contentLayout = contentLayout;
    this.titleLabel = titleLabel;
    this.progressBar = progressBar;
    this.valueLabelA = valueLabelA;
    this.valueLabelB = valueLabelB;
    this.actionLayout = actionLayout;
    this.actionIcon = actionIcon;
    this.footerLayout = footerLayout;
    this.editButton = editButton;
    this.saveButton = saveButton;
    this.timeLabel = timeLabel;
    this.dateLabel = dateLabel;
    this.programRow = programRow;
    this.stateLabel = stateLabel;
    this.statusLabel = statusLabel;
    this.hintLabelA = hintLabelA;
    this.hintLabelB = hintLabelB;
    this.hintLayout = hintLayout;
  }
  
  @NonNull
  public static ControllerEditProgramCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates with the default component from DataBindingUtil, so both overloads share one
    // inflate path.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }
  
  @NonNull
  public static ControllerEditProgramCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates the layout into root, attaching it only when attachToRoot is true,
    // and returns its binding. The cast fails if that layout's binding does not extend this class.
    return (ControllerEditProgramCardBinding)ViewDataBinding.inflateInternal(inflater, com.zaltatro.R.layout.controller_edit_program_card, root, attachToRoot, component);
  }
}
