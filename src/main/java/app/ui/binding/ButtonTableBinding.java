/*
 * Holds final references to the views of a layout with two table rows, four buttons, a toggle
 * button and a title text, bound through the data-binding library. It has no inflate method, so
 * instances come only from a subclass calling the protected constructor.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.databinding.ViewDataBinding;

public abstract class ButtonTableBinding extends ViewDataBinding {

    public final Button firstButton;
    public final TableRow firstRow;
    public final TableRow secondRow;
    public final ToggleButton toggleButton;
    public final Button secondButton;
    public final Button thirdButton;
    public final Button fourthButton;
    public final TextView titleText;

    /**
     * Hands the binding component, root view and count of observed local fields to the library
     * base class, then stores each view once; the fields are final, so the references cannot be
     * replaced after construction.
     */
    protected ButtonTableBinding(Object _bindingComponent, View _root, int _localFieldCount, Button firstButton, TableRow firstRow, TableRow secondRow, ToggleButton toggleButton, Button secondButton, Button thirdButton, Button fourthButton, TextView titleText) {
        super(_bindingComponent, _root, _localFieldCount);
        this.firstButton = firstButton;
        this.firstRow = firstRow;
        this.secondRow = secondRow;
        this.toggleButton = toggleButton;
        this.secondButton = secondButton;
        this.thirdButton = thirdButton;
        this.fourthButton = fourthButton;
        this.titleText = titleText;
    }
}
