/*
 * Gives typed access to a card RecyclerView, a nested toolbar binding and the root
 * ConstraintLayout of the activity_group_show layout. inflate and inflateWithComponent build the
 * tree with no parent and without attaching it, then return the subclass instance cast to this
 * type.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.zaltatro.R;

public abstract class GroupShowBinding extends androidx.databinding.ViewDataBinding {

    public final RecyclerView cardList;
    /**
     * This is a child binding object rather than a View, and the toolbar's own views are reached
     * through it.
     */
    public final EditToolbarBinding toolbar;
    public final ConstraintLayout rootLayout;

    protected GroupShowBinding(Object _bindingComponent, View _root, int _localFieldCount
        , RecyclerView cardList
        , EditToolbarBinding toolbar
        , ConstraintLayout rootLayout
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.cardList = cardList;
        this.toolbar = toolbar;
        this.rootLayout = rootLayout;
    }

    public static GroupShowBinding inflate(LayoutInflater inflater) {
        // Inflates with the default binding component.
        return inflateWithComponent(inflater, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }

    public static GroupShowBinding inflateWithComponent(LayoutInflater inflater, Object bindingComponent) {
        // With a null parent and attachToRoot false, the caller has to place the returned root
        // view itself.
        return (GroupShowBinding) inflateInternal(inflater, R.layout.activity_group_show, null, false, bindingComponent);
    }
}
