/*
 * Holds direct references to five text views and four plain views of the add_program_bottom_sheet
 * layout, and offers static inflate methods that build the view tree and its binding in one call.
 * The three-parameter inflate supplies DataBindingUtil's default component and delegates to the
 * four-parameter one, which passes the layout resource to ViewDataBinding.inflateInternal.
 * SelectProgramBindingImpl in this package is a subclass that fills every field once from the
 * mapped view array, so callers reach the views without any lookup by id.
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

// Generated from: add_program_bottom_sheet.xml
public abstract class AddProgramBottomSheetBinding extends ViewDataBinding {
  @NonNull
  public final TextView firstText;

  @NonNull
  public final TextView secondText;

  @NonNull
  public final TextView thirdText;

  @NonNull
  public final TextView fourthText;

  @NonNull
  public final TextView fifthText;

  @NonNull
  public final View firstView;

  @NonNull
  public final View secondView;

  @NonNull
  public final View thirdView;

  @NonNull
  public final View fourthView;

  /**
   * Stores each view exactly as passed. The caller decides which mapped view lands in which field,
   * so the field order here does not have to follow the order of the views in the layout.
   */
  protected AddProgramBottomSheetBinding(Object _bindingComponent, View root, int localFieldCount,
      TextView firstText, TextView secondText, TextView thirdText, TextView fourthText,
      TextView fifthText, View firstView, View secondView, View thirdView, View fourthView) {
    super(_bindingComponent, root, localFieldCount);
    this.firstText = firstText;
    this.secondText = secondText;
    this.thirdText = thirdText;
    this.fourthText = fourthText;
    this.fifthText = fifthText;
    this.firstView = firstView;
    this.secondView = secondView;
    this.thirdView = thirdView;
    this.fourthView = fourthView;
  }

  @NonNull
  public static AddProgramBottomSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
  }
  @NonNull
  public static AddProgramBottomSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent, @Nullable Object component) {
    return ViewDataBinding.<AddProgramBottomSheetBinding>inflateInternal(inflater, R.layout.add_program_bottom_sheet, parent, attachToParent, component);
  }
}
