/*
 * Abstract view binding that holds references to a toolbar, its title text, a cancel button and a
 * save button. Subclasses look up these views once and pass them to the constructor, and callers
 * then reach them as public final fields.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;

public abstract class EditToolbarBinding extends ViewDataBinding {
    public final Button cancelButton;
    public final Button saveButton;
    public final Toolbar toolbar;
    public final TextView toolbarTitle;

    protected EditToolbarBinding(Object _bindingComponent, View _root, int _localFieldCount
            , Button cancelButton
            , Button saveButton
            , Toolbar toolbar
            , TextView toolbarTitle
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.cancelButton = cancelButton;
        this.saveButton = saveButton;
        this.toolbar = toolbar;
        this.toolbarTitle = toolbarTitle;
    }
}
