/*
 * Abstract holder of a root ConstraintLayout, a label and a RecyclerView, each assigned once
 * through the protected constructor by a subclass that has already mapped the view tree.
 */
package app.ui.binding;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

public abstract class GroupListBinding extends androidx.databinding.ViewDataBinding {

    public final ConstraintLayout rootLayout;
    public final TextView groupMainLabel;
    public final RecyclerView recyclerView;

    protected GroupListBinding(Object _bindingComponent, View _root, int _localFieldCount
        , ConstraintLayout rootLayout
        , TextView groupMainLabel
        , RecyclerView recyclerView
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.rootLayout = rootLayout;
        this.groupMainLabel = groupMainLabel;
        this.recyclerView = recyclerView;
    }
}
