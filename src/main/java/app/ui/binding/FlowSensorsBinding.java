/*
 * Declares the view handles for the flow sensor settings screen and the entry points that inflate
 * it. inflate inflates the activity_homepage_flow_sensors layout without a parent and returns the
 * binding object created for it. A concrete subclass fills every field once in its constructor
 * from views found in the inflated tree, so all fields are final and set before any caller sees
 * the binding. Callers read the fields directly to attach listeners or change views.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.zaltatro.R;
import com.zaltatro.ui.RBWheelPicker;

public abstract class FlowSensorsBinding extends ViewDataBinding {
  @NonNull
  public final TextView alarmsText;

  @NonNull
  public final RelativeLayout durationBar;

  @NonNull
  public final TextView flowHighThresholdTextView;

  @NonNull
  public final TextView flowHigherTextView;

  @NonNull
  public final Button flowLearnButton;

  @NonNull
  public final LinearLayout flowLearnLayout;

  @NonNull
  public final TextView flowLearnStatusTextView;

  @NonNull
  public final TextView flowLearnStatusTextView1;

  @NonNull
  public final TextView flowLearnStatusTextView2;

  @NonNull
  public final TextView flowLowThresholdTextView;

  @NonNull
  public final TextView flowLowerTextView;

  @NonNull
  public final LinearLayout flowSensorParamLayout;

  @NonNull
  public final LinearLayout fragmentLayout;

  @NonNull
  public final Button highAlarmActionButton;

  @NonNull
  public final Button highThresholdMinusButton;

  @NonNull
  public final Button highThresholdPlusButton;

  @NonNull
  public final EditText kfactorEditText;

  @NonNull
  public final TextView kfactorTextView;

  @NonNull
  public final Button lowAlarmActionButton;

  @NonNull
  public final Button lowThresholdMinusButton;

  @NonNull
  public final Button lowThresholdPlusButton;

  /**
   * This is the only nullable handle, and the only one that is a binding rather than a View. It
   * wraps an included layout, so that layout's views are reached through its own fields.
   */
  @Nullable
  public final EditToolbarBinding mainLayout;

  @NonNull
  public final EditText offsetEditText;

  @NonNull
  public final TextView offsetTextView;

  @NonNull
  public final Button relearnFlowButton;

  @NonNull
  public final ImageView relearnFlowImage;

  @NonNull
  public final LinearLayout relearnFlowLayout;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final Button sensorTypeButton;

  @NonNull
  public final TextView setHighAlarmTextView;

  @NonNull
  public final TextView setLowAlarmTextView;

  @NonNull
  public final SeekBar settlingTimeSeekBar;

  @NonNull
  public final TextView settlingTimeTextView;

  @NonNull
  public final RBWheelPicker wheelPicker;

  @NonNull
  public final LinearLayout wheelPickerPanel;

  /**
   * The constructor takes the views sorted by field name, not in layout order, and stores each one
   * as given without checks. A subclass must pass them in exactly this order. Many neighbours
   * share a type, such as the three flowLearnStatus TextViews, so a swap would compile but wire
   * the wrong view. _localFieldCount tells ViewDataBinding how many observable field slots to
   * allocate.
   */
  protected FlowSensorsBinding(final Object _bindingComponent, final View _root,
      final int _localFieldCount, final TextView alarmsText, final RelativeLayout durationBar,
      final TextView flowHighThresholdTextView, final TextView flowHigherTextView,
      final Button flowLearnButton, final LinearLayout flowLearnLayout,
      final TextView flowLearnStatusTextView, final TextView flowLearnStatusTextView1,
      final TextView flowLearnStatusTextView2, final TextView flowLowThresholdTextView,
      final TextView flowLowerTextView, final LinearLayout flowSensorParamLayout,
      final LinearLayout fragmentLayout, final Button highAlarmActionButton,
      final Button highThresholdMinusButton, final Button highThresholdPlusButton,
      final EditText kfactorEditText, final TextView kfactorTextView,
      final Button lowAlarmActionButton, final Button lowThresholdMinusButton,
      final Button lowThresholdPlusButton, final EditToolbarBinding mainLayout,
      final EditText offsetEditText, final TextView offsetTextView, final Button relearnFlowButton,
      final ImageView relearnFlowImage, final LinearLayout relearnFlowLayout,
      final ScrollView scrollView, final Button sensorTypeButton, final TextView setHighAlarmTextView,
      final TextView setLowAlarmTextView, final SeekBar settlingTimeSeekBar,
      final TextView settlingTimeTextView, final RBWheelPicker wheelPicker,
      final LinearLayout wheelPickerPanel) {
    super(_bindingComponent, _root, _localFieldCount);
    this.alarmsText = alarmsText;
    this.durationBar = durationBar;
    this.flowHighThresholdTextView = flowHighThresholdTextView;
    this.flowHigherTextView = flowHigherTextView;
    this.flowLearnButton = flowLearnButton;
    this.flowLearnLayout = flowLearnLayout;
    this.flowLearnStatusTextView = flowLearnStatusTextView;
    this.flowLearnStatusTextView1 = flowLearnStatusTextView1;
    this.flowLearnStatusTextView2 = flowLearnStatusTextView2;
    this.flowLowThresholdTextView = flowLowThresholdTextView;
    this.flowLowerTextView = flowLowerTextView;
    this.flowSensorParamLayout = flowSensorParamLayout;
    this.fragmentLayout = fragmentLayout;
    this.highAlarmActionButton = highAlarmActionButton;
    this.highThresholdMinusButton = highThresholdMinusButton;
    this.highThresholdPlusButton = highThresholdPlusButton;
    this.kfactorEditText = kfactorEditText;
    this.kfactorTextView = kfactorTextView;
    this.lowAlarmActionButton = lowAlarmActionButton;
    this.lowThresholdMinusButton = lowThresholdMinusButton;
    this.lowThresholdPlusButton = lowThresholdPlusButton;
    this.mainLayout = mainLayout;
    this.offsetEditText = offsetEditText;
    this.offsetTextView = offsetTextView;
    this.relearnFlowButton = relearnFlowButton;
    this.relearnFlowImage = relearnFlowImage;
    this.relearnFlowLayout = relearnFlowLayout;
    this.scrollView = scrollView;
    this.sensorTypeButton = sensorTypeButton;
    this.setHighAlarmTextView = setHighAlarmTextView;
    this.setLowAlarmTextView = setLowAlarmTextView;
    this.settlingTimeSeekBar = settlingTimeSeekBar;
    this.settlingTimeTextView = settlingTimeTextView;
    this.wheelPicker = wheelPicker;
    this.wheelPickerPanel = wheelPickerPanel;
  }

  /**
   * Uses the process-wide default component from DataBindingUtil, which is null unless one was
   * set.
   */
  @NonNull
  public static FlowSensorsBinding inflate(@NonNull final LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static FlowSensorsBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final Object component) {
    // The layout is inflated with parent null and attachToRoot false, so the returned root is
    // detached and gets no layout params from a parent. The caller must place it in a container
    // itself. The cast throws ClassCastException if the binding created for this layout is not a
    // FlowSensorsBinding.
    return (FlowSensorsBinding) ViewDataBinding.inflateInternal(inflater, R.layout.activity_homepage_flow_sensors, null, false, component);
  }
}
