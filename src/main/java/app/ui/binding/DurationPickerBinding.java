/*
 * Gives typed access to a duration picker layout: a container, a button row with confirm and
 * cancel buttons, and a SingleDateAndTimePicker. It declares no inflate method of its own.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.databinding.ViewDataBinding;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;

public abstract class DurationPickerBinding extends ViewDataBinding {

    public final RelativeLayout durationLayout;
    public final LinearLayout buttonRow;
    public final SingleDateAndTimePicker durationPicker;
    public final Button onDurationSelectedButton;
    public final Button onDurationCancelledButton;

    /**
     * okButton fills onDurationSelectedButton and cancelButton fills onDurationCancelledButton;
     * both are Buttons, so swapping them compiles.
     */
    protected DurationPickerBinding(Object component, View root, int localFieldCount
                  , RelativeLayout layout
                  , LinearLayout buttons
                  , SingleDateAndTimePicker picker
                  , Button okButton
                  , Button cancelButton
    ) {

        super(component, root, localFieldCount);

        this.durationLayout = layout;
        this.buttonRow = buttons;
        this.durationPicker = picker;
        this.onDurationSelectedButton = okButton;
        this.onDurationCancelledButton = cancelButton;
    }
}
