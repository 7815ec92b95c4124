/*
 * Abstract binding holding five step labels and five divider views, numbered 0 to 4, for a
 * progress-steps layout. Subclasses look the views up and pass them to the constructor, which
 * stores each one in its public final field.
 */
package app.ui.binding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

public abstract class ProgressStepsBaseBinding extends ViewDataBinding {
    public final View divider0;
    public final View divider1;
    public final View divider2;
    public final View divider3;
    public final View divider4;
    public final TextView label0;
    public final TextView label1;
    public final TextView label2;
    public final TextView label3;
    public final TextView label4;

    /**
     * All five labels come before all five dividers in the parameter list, so callers must group
     * them this way rather than in the alternating order in which the subclass maps its slots.
     */
    protected ProgressStepsBaseBinding(Object _bindingComponent, View _root, int _localFieldCount
            , TextView label0
            , TextView label1
            , TextView label2
            , TextView label3
            , TextView label4
            , View divider0
            , View divider1
            , View divider2
            , View divider3
            , View divider4
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.label0 = label0;
        this.label1 = label1;
        this.label2 = label2;
        this.label3 = label3;
        this.label4 = label4;
        this.divider0 = divider0;
        this.divider1 = divider1;
        this.divider2 = divider2;
        this.divider3 = divider3;
        this.divider4 = divider4;
    }
}
