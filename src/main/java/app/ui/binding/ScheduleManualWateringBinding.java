/*
 * Holds typed references to sixteen views and one included toolbar binding of the
 * activity_schedule_manual_watering layout, and inflates that layout through the data-binding
 * library. All fields are final and set only by the protected constructor, so a concrete subclass
 * must supply each one in parameter order. The inflate overloads create the binding without a
 * parent and leave attaching its root to the caller.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.zaltatro.R;

@SuppressWarnings("unchecked")
public abstract class ScheduleManualWateringBinding extends ViewDataBinding {
  @NonNull
  public final ImageButton advanceButton;

  /**
   * A date and time picker from the singledateandtimepicker library; the subclass cast into this
   * type fails if the layout holds a different widget under this id.
   */
  @NonNull
  public final SingleDateAndTimePicker dateSingleDayPicker;

  @NonNull
  public final RelativeLayout durationBar;

  @NonNull
  public final RelativeLayout durationLayout;

  @NonNull
  public final Button flowRateButton;

  @NonNull
  public final TextView irrigationActiveView;

  @NonNull
  public final LinearLayout runFooterLayout;

  /**
   * runtimeList and scheduleList are separate RecyclerViews; each needs its own adapter and layout
   * manager before it shows rows.
   */
  @NonNull
  public final RecyclerView runtimeList;

  @NonNull
  public final LinearLayout scheduleFooterLayout;

  @NonNull
  public final FrameLayout scheduleLayout;

  @NonNull
  public final RecyclerView scheduleList;

  @NonNull
  public final ImageButton startButton;

  @NonNull
  public final TextView startWateringLabel;

  @NonNull
  public final ImageButton stopButton;

  /**
   * A child binding for the included toolbar layout rather than a view; its views are reached
   * through its own fields.
   */
  @NonNull
  public final EditToolbarBinding topToolbarText;

  @NonNull
  public final TextView totalTextView;

  @NonNull
  public final LinearLayout totalWateringLayout;

  /**
   * Arguments are assigned one to one. Order matters because several share a type: swapping the
   * two RecyclerViews or the three ImageButtons compiles but binds the wrong view.
   */
  protected ScheduleManualWateringBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageButton advanceButton, SingleDateAndTimePicker dateSingleDayPicker,
      RelativeLayout durationBar, RelativeLayout durationLayout, Button flowRateButton,
      TextView irrigationActiveView, LinearLayout runFooterLayout, RecyclerView runtimeList,
      LinearLayout scheduleFooterLayout, FrameLayout scheduleLayout, RecyclerView scheduleList,
      ImageButton startButton, TextView startWateringLabel, ImageButton stopButton,
      EditToolbarBinding topToolbarText, TextView totalTextView, LinearLayout totalWateringLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.advanceButton = advanceButton;
    this.dateSingleDayPicker = dateSingleDayPicker;
    this.durationBar = durationBar;
    this.durationLayout = durationLayout;
    this.flowRateButton = flowRateButton;
    this.irrigationActiveView = irrigationActiveView;
    this.runFooterLayout = runFooterLayout;
    this.runtimeList = runtimeList;
    this.scheduleFooterLayout = scheduleFooterLayout;
    this.scheduleLayout = scheduleLayout;
    this.scheduleList = scheduleList;
    this.startButton = startButton;
    this.startWateringLabel = startWateringLabel;
    this.stopButton = stopButton;
    this.topToolbarText = topToolbarText;
    this.totalTextView = totalTextView;
    this.totalWateringLayout = totalWateringLayout;
  }

  @NonNull
  public static ScheduleManualWateringBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes the default component, which may be null; the two-argument overload accepts that.
    return inflate( inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ScheduleManualWateringBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object bindingComponent) {
    // Inflates with no parent and attachToRoot false; the cast relies on the library building a
    // subclass of this type for this layout.
    return (ScheduleManualWateringBinding)ViewDataBinding.<ViewDataBinding>inflateInternal(inflater, R.layout.activity_schedule_manual_watering, null, false, bindingComponent );
  }
}
