/*
 * Holds typed references to the many views of the add-program form layout. These include radio
 * options, seek bars, segmented groups, a date-and-time picker, Material text inputs, and save and
 * cancel buttons. A subclass finds the views and passes them to the protected constructor, which
 * stores each one once in a final field. The inflate methods inflate that layout through the data
 * binding runtime and cast the result to this type, using the default component unless one is
 * given.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.zaltatro.ui.uiHelpers.AwesomeTextView;
import com.zaltatro.ui.uiHelpers.AwesomeToggleButton;
import com.zaltatro.ui.uiHelpers.SegmentedGroup;

/**
 * Abstract, so a subclass must supply the views and the binding behavior.
 */
public abstract class FragmentAddProgramBinding extends ViewDataBinding {
  
  /**
   * AwesomeTextView is a custom text view from the app's UI helpers. The layout must declare that
   * class for each field typed with it.
   */
  @NonNull
  public final AwesomeTextView intervalLabelA;
  
  @NonNull
  public final AwesomeTextView intervalLabelB;
  
  @NonNull
  public final RadioButton radioOptionA;
  
  @NonNull
  public final LinearLayout optionsLayoutA;
  
  @NonNull
  public final RadioButton radioOptionB;
  
  @NonNull
  public final RelativeLayout optionsLayoutB;
  
  @NonNull
  public final RadioButton radioOptionC;
  
  @NonNull
  public final TextView valueLabelA;
  
  @NonNull
  public final TextView valueLabelB;
  
  /**
   * One of three SeekBar fields, along with valueSeekBarB and iconSeekBar. Nothing here sets their
   * ranges or listeners.
   */
  @NonNull
  public final SeekBar valueSeekBarA;
  
  @NonNull
  public final TextView unitLabelA;
  
  @NonNull
  public final TextView unitLabelB;
  
  @NonNull
  public final SeekBar valueSeekBarB;
  
  @NonNull
  public final RelativeLayout dayLayout;
  
  @NonNull
  public final LinearLayout timeLayout;
  
  /**
   * A third-party date-and-time picker widget. The layout must use this exact class, because the
   * subclass casts the mapped view to it.
   */
  @NonNull
  public final SingleDateAndTimePicker dateTimePicker;
  
  @NonNull
  public final RadioButton radioOptionD;
  
  /**
   * Custom toggle type from the UI helpers, unlike enabledToggle, which is the platform
   * ToggleButton.
   */
  @NonNull
  public final AwesomeToggleButton toggleAll;
  
  /**
   * SegmentedGroup is a custom container from the UI helpers. The repeatGroup and iconGroup fields
   * use the same type.
   */
  @NonNull
  public final SegmentedGroup daysGroup;
  
  @NonNull
  public final LinearLayout daysOptionsLayout;
  
  /**
   * Plain platform EditText, separate from nameInputField, which is a Material TextInputEditText.
   */
  @NonNull
  public final EditText nameEditText;
  
  @NonNull
  public final LinearLayout startLayout;
  
  @NonNull
  public final AwesomeTextView startLabel;
  
  @NonNull
  public final LinearLayout endLayout;
  
  @NonNull
  public final AwesomeTextView endLabel;
  
  @NonNull
  public final SegmentedGroup repeatGroup;
  
  @NonNull
  public final AwesomeTextView repeatLabel;
  
  @NonNull
  public final TextView repeatValueLabel;
  
  /**
   * Material text field. Its wrapper, if any, is not linked here. inputLayout is stored on its
   * own.
   */
  @NonNull
  public final TextInputEditText nameInputField;
  
  @NonNull
  public final RadioButton repeatRadioA;
  
  @NonNull
  public final RadioButton repeatRadioB;
  
  @NonNull
  public final Button saveButton;
  
  @NonNull
  public final Button cancelButton;
  
  @NonNull
  public final RadioButton runRadioA;
  
  @NonNull
  public final RadioButton runRadioB;
  
  @NonNull
  public final RadioButton runRadioC;
  
  @NonNull
  public final AwesomeTextView runLabelA;
  
  @NonNull
  public final LinearLayout runLayoutA;
  
  @NonNull
  public final AwesomeTextView runLabelB;
  
  @NonNull
  public final RadioButton runRadioD;
  
  @NonNull
  public final ImageView iconImage;
  
  @NonNull
  public final TextView iconLabelA;
  
  @NonNull
  public final TextView iconLabelB;
  
  @NonNull
  public final LinearLayout iconLayout;
  
  @NonNull
  public final SeekBar iconSeekBar;
  
  @NonNull
  public final SegmentedGroup iconGroup;
  
  @NonNull
  public final LinearLayout iconOptionsLayout;
  
  @NonNull
  public final LinearLayout extraLayoutA;
  
  @NonNull
  public final LinearLayout extraLayoutB;
  
  @NonNull
  public final AwesomeTextView extraLabelA;
  
  @NonNull
  public final LinearLayout extraLayoutC;
  
  @NonNull
  public final AwesomeTextView extraLabelB;
  
  /**
   * Material TextInputLayout, the wrapper type that can show a hint and error text around an input
   * field.
   */
  @NonNull
  public final TextInputLayout inputLayout;
  
  @NonNull
  public final AwesomeTextView inputHintLabel;
  
  @NonNull
  public final TextView inputValueLabel;
  
  @NonNull
  public final AwesomeTextView footerLabelA;
  
  @NonNull
  public final AwesomeTextView footerLabelB;
  
  @NonNull
  public final TextView footerValueLabel;
  
  /**
   * Platform ToggleButton. Callers read its checked state directly, since no binding expression
   * ties it to data.
   */
  @NonNull
  public final ToggleButton enabledToggle;
  
  /**
   * Each argument is assigned to the field of the same name, with no checks. Many arguments share
   * a type: RadioButton, TextView, LinearLayout and AwesomeTextView each appear several times.
   * Passing them in a different order still compiles but attaches the wrong widgets. For example,
   * swapping runRadioA and runRadioB makes each field refer to the other button. The subclass's
   * argument order must match this list exactly.
   */
  protected FragmentAddProgramBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AwesomeTextView intervalLabelA, AwesomeTextView intervalLabelB, RadioButton radioOptionA,
      LinearLayout optionsLayoutA, RadioButton radioOptionB, RelativeLayout optionsLayoutB,
      RadioButton radioOptionC, TextView valueLabelA, TextView valueLabelB, SeekBar valueSeekBarA,
      TextView unitLabelA, TextView unitLabelB, SeekBar valueSeekBarB, RelativeLayout dayLayout,
      LinearLayout timeLayout, SingleDateAndTimePicker dateTimePicker, RadioButton radioOptionD,
      AwesomeToggleButton toggleAll, SegmentedGroup daysGroup, LinearLayout daysOptionsLayout,
      EditText nameEditText, LinearLayout startLayout, AwesomeTextView startLabel,
      LinearLayout endLayout, AwesomeTextView endLabel, SegmentedGroup repeatGroup,
      AwesomeTextView repeatLabel, TextView repeatValueLabel, TextInputEditText nameInputField,
      RadioButton repeatRadioA, RadioButton repeatRadioB, Button saveButton, Button cancelButton,
      RadioButton runRadioA, RadioButton runRadioB, RadioButton runRadioC,
      AwesomeTextView runLabelA, LinearLayout runLayoutA, AwesomeTextView runLabelB,
      RadioButton runRadioD, ImageView iconImage, TextView iconLabelA, TextView iconLabelB,
      LinearLayout iconLayout, SeekBar iconSeekBar, SegmentedGroup iconGroup,
      LinearLayout iconOptionsLayout, LinearLayout extraLayoutA, LinearLayout extraLayoutB,
      AwesomeTextView extraLabelA, LinearLayout extraLayoutC, AwesomeTextView extraLabelB,
      TextInputLayout inputLayout, AwesomeTextView inputHintLabel, TextView inputValueLabel,
      AwesomeTextView footerLabelA, AwesomeTextView footerLabelB, TextView footerValueLabel,
      ToggleButton enabledToggle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.intervalLabelA = intervalLabelA;
    this.intervalLabelB = intervalLabelB;
    this.radioOptionA = radioOptionA;
    this.optionsLayoutA = optionsLayoutA;
    this.radioOptionB = radioOptionB;
    this.optionsLayoutB = optionsLayoutB;
    this.radioOptionC = radioOptionC;
    this.valueLabelA = valueLabelA;
    this.valueLabelB = valueLabelB;
    this.valueSeekBarA = valueSeekBarA;
    this.unitLabelA = unitLabelA;
    this.unitLabelB = unitLabelB;
    this.valueSeekBarB = valueSeekBarB;
    this.dayLayout = dayLayout;
    this.timeLayout = timeLayout;
    this.dateTimePicker = dateTimePicker;
    this.radioOptionD = radioOptionD;
    this.toggleAll = toggleAll;
    this.daysGroup = daysGroup;
    this.daysOptionsLayout = daysOptionsLayout;
    this.nameEditText = nameEditText;
    this.startLayout = startLayout;
    this.startLabel = startLabel;
    this.endLayout = endLayout;
    this.endLabel = endLabel;
    this.repeatGroup = repeatGroup;
    this.repeatLabel = repeatLabel;
    this.repeatValueLabel = repeatValueLabel;
    this.nameInputField = nameInputField;
    this.repeatRadioA = repeatRadioA;
    this.repeatRadioB = repeatRadioB;
    this.saveButton = saveButton;
    this.cancelButton = cancelButton;
    this.runRadioA = runRadioA;
    this.runRadioB = runRadioB;
    this.runRadioC = runRadioC;
    this.runLabelA = runLabelA;
    this.runLayoutA = runLayoutA;
    this.runLabelB = runLabelB;
    this.runRadioD = runRadioD;
    this.iconImage = iconImage;
    this.iconLabelA = iconLabelA;
    this.iconLabelB = iconLabelB;
    this.iconLayout = iconLayout;
    this.iconSeekBar = iconSeekBar;
    this.iconGroup = iconGroup;
    this.iconOptionsLayout = iconOptionsLayout;
    this.extraLayoutA = extraLayoutA;
    this.extraLayoutB = extraLayoutB;
    this.extraLabelA = extraLabelA;
    this.extraLayoutC = extraLayoutC;
    this.extraLabelB = extraLabelB;
    this.inputLayout = inputLayout;
    this.inputHintLabel = inputHintLabel;
    this.inputValueLabel = inputValueLabel;
    this.footerLabelA = footerLabelA;
    this.footerLabelB = footerLabelB;
    this.footerValueLabel = footerValueLabel;
    this.enabledToggle = enabledToggle;
  }
  
  @NonNull
  public static FragmentAddProgramBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Inflation proceeds with the default binding component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }
  
  @NonNull
  public static FragmentAddProgramBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates the form layout into root, attaching it only when attachToRoot is
    // true, and returns the binding built for it. The cast assumes that layout's binding extends
    // this class.
    return (FragmentAddProgramBinding)ViewDataBinding.inflateInternal(inflater, com.zaltatro.R.layout.fragment_add_program, root, attachToRoot, component);
  }
}
