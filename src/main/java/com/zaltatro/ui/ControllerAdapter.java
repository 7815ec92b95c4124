/*
 * Shows a mixed list of controller groups and controller stubs as cards in a RecyclerView, and
 * reports taps on those cards to one registered listener. The list holds two kinds of entry, and
 * getItemViewType, onCreateViewHolder and onBindViewHolder each tell them apart the same way, with
 * RBGroup entries as type 2 and all others as type 1. Each bind hooks the card's buttons to
 * private handlers, which pass the view, the bound position and a CardAction to the listener. The
 * list is shared with the caller, and helper methods search, count or remove entries in it.
 */
package com.zaltatro.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.binding.CardViewGroupBinding;
import app.ui.binding.ControllerCardBinding;

import com.zaltatro.R;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.model.RBControllerStub;
import com.zaltatro.rainbirdlib.model.RBGroup;
import com.zaltatro.rainbirdlib.model.RBOrderedModel;

import java.util.ArrayList;
import java.util.Iterator;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Entries are read by position from items, so every position a click reports refers to that same
 * list.
 */
public class ControllerAdapter extends RecyclerView.Adapter {
    /**
     * Controller cards attach their click handlers only while this is non-null, so setListener
     * must be called before binding for controller taps to be reported.
     */
    protected OnActionListener listener;
    /**
     * Holds RBGroup and RBControllerStub entries in display order; the helper methods cast every
     * entry to RBOrderedModel.
     */
    private final ArrayList items;

    /**
     * This adapter sends CardAction values to the listener, but it never sends CALENDAR.
     */
    public enum CardAction {EDIT, TWOWIRE, DELETE, EXPORT, REMOTE, CALENDAR, SHOW_GROUP}

    /**
     * The int passed is the adapter position that was bound when the handler was attached, not a
     * model id.
     */
    public interface OnActionListener {
        void onAction(View view, int i, CardAction cardAction);
    }

    /**
     * Group deletes send the same DELETE action, so the listener must look at the entry at i, for
     * example with getItem, to tell a group from a controller.
     */
    private void onDeleteClicked(int i, View view) {
        this.listener.onAction(view, i, CardAction.DELETE);
    }

    private void onGroupDeleteClicked(int i, View view) {
        this.listener.onAction(view, i, CardAction.DELETE);
    }

    private void onEditClicked(int i, View view) {
        this.listener.onAction(view, i, CardAction.EDIT);
    }

    private void onGroupEditClicked(int i, View view) {
        this.listener.onAction(view, i, CardAction.EDIT);
    }

    private void onExportClicked(int i, View view) {
        this.listener.onAction(view, i, CardAction.EXPORT);
    }

    private void onTwoWireClicked(int i, View view) {
        this.listener.onAction(view, i, CardAction.TWOWIRE);
    }

    /**
     * Tapping a controller row sends the same EDIT action as its edit button.
     */
    private void onRowClicked(int i, View view) {
        this.listener.onAction(view, i, CardAction.EDIT);
    }

    /**
     * Tapping a group row opens the group with SHOW_GROUP rather than editing it.
     */
    private void onGroupRowClicked(int i, View view) {
        this.listener.onAction(view, i, CardAction.SHOW_GROUP);
    }

    private void onRemoteClicked(int i, View view) {
        this.listener.onAction(view, i, CardAction.REMOTE);
    }

    /**
     * Executes pending bindings at once so the inflated card is set up before the first bind.
     */
    public static class ControllerViewHolder extends RecyclerView.ViewHolder {
        private final ControllerCardBinding binding;

        public ControllerViewHolder(ControllerCardBinding controllerCardBinding) {
            super(controllerCardBinding.getRoot());
            this.binding = controllerCardBinding;
            controllerCardBinding.executePendingBindings();
        }
    }

    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        CardViewGroupBinding binding;

        public GroupViewHolder(CardViewGroupBinding cardViewGroupBinding) {
            super(cardViewGroupBinding.getRoot());
            this.binding = cardViewGroupBinding;
            cardViewGroupBinding.executePendingBindings();
        }
    }

    /**
     * Keeps a reference to the caller's list, so later changes made through either side show up in
     * both.
     */
    public ControllerAdapter(ArrayList arrayList) {
        this.items = arrayList;
    }

    public void setListener(OnActionListener onActionListener) {
        this.listener = onActionListener;
    }

    @Override 
    public int getItemCount() {
        return this.items.size();
    }

    // 2 = group row, 1 = controller row
    @Override 
    public int getItemViewType(int i) {
        return this.items.get(i) instanceof RBGroup ? 2 : 1;
    }

    @Override 
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // Uses the same instanceof test as getItemViewType, so each entry always gets the holder
        // type that was created for it.
        if (this.items.get(i) instanceof RBGroup) {
            bindGroup(viewHolder, i);
        } else {
            bindControllerStub(viewHolder, i);
        }
    }

    @Override 
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        ControllerCardBinding controllerCardBindingInflate;
        CardViewGroupBinding cardViewGroupBindingInflate;
        // Any view type other than 1 or 2 returns null, but getItemViewType only ever returns
        // those two values.
        if (i != 1) {
            if (i != 2) {
                return null;
            }
            cardViewGroupBindingInflate = CardViewGroupBinding.inflate(LayoutInflater.from(viewGroup.getContext()), viewGroup, false);
            return new GroupViewHolder(cardViewGroupBindingInflate);
        }
        controllerCardBindingInflate = ControllerCardBinding.inflate(LayoutInflater.from(viewGroup.getContext()), viewGroup, false);
        return new ControllerViewHolder(controllerCardBindingInflate);
    }

    /**
     * Fills the controller card from the stub's name, its type's image and series, and its station
     * text, then sets the access label and the buttons.
     */
    private void bindControllerStub(RecyclerView.ViewHolder viewHolder, int i) {
        RBControllerStub rBControllerStub = (RBControllerStub) this.items.get(i);
        String str = rBControllerStub.name;
        int imageResource = rBControllerStub.type.getImageResource();
        ((ControllerViewHolder) viewHolder).binding.controllerName.setText(str);
        ((ControllerViewHolder) viewHolder).binding.controllerPhoto.setImageResource(imageResource);
        ((ControllerViewHolder) viewHolder).binding.controllerSeries.setText(viewHolder.itemView.getContext().getString(R.string.series, rBControllerStub.type.getSeries()));
        ((ControllerViewHolder) viewHolder).binding.controllerStations.setText(rBControllerStub.getStationsStr());
        long j = rBControllerStub.expiration;
        // A positive expiration shows an expiry date and a gray mail icon. For example, 90 seconds
        // becomes a DateTime of 90000 ms. A negative expiration shows guest mode, also with the
        // gray icon, and zero hides the label and uses the green icon.
        if (j > 0) {
            // expiration is in seconds
            DateTime calendarDate = new DateTime(j * 1000);
            ((ControllerViewHolder) viewHolder).binding.accessLabel.setVisibility(View.VISIBLE);
            TextView textView = ((ControllerViewHolder) viewHolder).binding.accessLabel;
            Context context = viewHolder.itemView.getContext();
            Object[] objArr = new Object[2];
            objArr[0] = context.getString(R.string.accessExpires);
            objArr[1] = calendarDate.toString(DateTimeFormat.mediumDate());
            // Joins the localized prefix and the medium-format date with one space between them.
            textView.setText(String.format("%s %s", objArr));
            ((ControllerViewHolder) viewHolder).binding.exportButton.setImageResource(R.drawable.email_gray);
        } else if (j < 0) {
            ((ControllerViewHolder) viewHolder).binding.accessLabel.setVisibility(View.VISIBLE);
            ((ControllerViewHolder) viewHolder).binding.accessLabel.setText(R.string.guestMode);
            ((ControllerViewHolder) viewHolder).binding.exportButton.setImageResource(R.drawable.email_gray);
        } else {
            ((ControllerViewHolder) viewHolder).binding.accessLabel.setVisibility(View.GONE);
            ((ControllerViewHolder) viewHolder).binding.exportButton.setImageResource(R.drawable.email_green);
        }
        // This check runs after the expiration branch, so for the two TBOS-BT types the export
        // button stays hidden whatever icon was set above.
        if (rBControllerStub.type.equals(ControllerType.TBOS_BT) || rBControllerStub.type.equals(ControllerType.TBOS_BT_LT)) {
            ((ControllerViewHolder) viewHolder).binding.exportButton.setVisibility(View.GONE);
        } else {
            ((ControllerViewHolder) viewHolder).binding.exportButton.setVisibility(View.VISIBLE);
        }
        // Recycled holders get new lambdas on every bind, so each handler reports the position of
        // the entry it is now showing.
        if (this.listener != null) {
            ((ControllerViewHolder) viewHolder).binding.deleteButton.setOnClickListener(view -> onDeleteClicked(i, view));
            ((ControllerViewHolder) viewHolder).binding.exportButton.setOnClickListener(view -> onExportClicked(i, view));
            ((ControllerViewHolder) viewHolder).binding.remoteButton.setOnClickListener(view -> onRemoteClicked(i, view));
            // The two-wire button appears and gets a handler only for ESP_2WIRE controllers.
            if (rBControllerStub.type == ControllerType.ESP_2WIRE) {
                ((ControllerViewHolder) viewHolder).binding.twoWireButton.setVisibility(View.VISIBLE);
                ((ControllerViewHolder) viewHolder).binding.twoWireButton.setOnClickListener(view -> onTwoWireClicked(i, view));
            } else {
                ((ControllerViewHolder) viewHolder).binding.twoWireButton.setVisibility(View.GONE);
            }
            ((ControllerViewHolder) viewHolder).binding.editButton.setOnClickListener(view -> onEditClicked(i, view));
            viewHolder.itemView.setOnClickListener(view -> onRowClicked(i, view));
        }
    }

    /**
     * Shows the group name as the subtitle and its controller count as the title. The delete
     * (left) and edit (right) images are hidden only for group id 1.
     */
    private void bindGroup(RecyclerView.ViewHolder viewHolder, int i) {
        String strValueOf;
        RBGroup rBGroup = (RBGroup) this.items.get(i);
        ((GroupViewHolder) viewHolder).binding.subtitleText.setText(rBGroup.getName());
        int size = rBGroup.getRBControllerStubs().size();
        Context context = viewHolder.itemView.getContext();
        // A count of exactly one uses the singular string; any other count, including 0 or 3, is
        // passed into the plural format string.
        if (size == 1) {
            strValueOf = context.getString(R.string.loneController);
        } else {
            strValueOf = context.getString(R.string.controllers, Integer.valueOf(size));
        }
        ((GroupViewHolder) viewHolder).binding.titleText.setText(strValueOf);
        // the group with id 1 can be neither deleted nor edited
        if (rBGroup.getId() == 1) {
            ((GroupViewHolder) viewHolder).binding.leftImage.setVisibility(View.GONE);
            ((GroupViewHolder) viewHolder).binding.rightImage.setVisibility(View.GONE);
        } else {
            ((GroupViewHolder) viewHolder).binding.leftImage.setVisibility(View.VISIBLE);
            ((GroupViewHolder) viewHolder).binding.rightImage.setVisibility(View.VISIBLE);
        }
        ((GroupViewHolder) viewHolder).binding.leftImage.setOnClickListener(view -> onGroupDeleteClicked(i, view));
        ((GroupViewHolder) viewHolder).binding.rightImage.setOnClickListener(view -> onGroupEditClicked(i, view));
        // Group handlers are attached on every bind, without the listener check used for
        // controller cards.
        viewHolder.itemView.setOnClickListener(view -> onGroupRowClicked(i, view));
    }

    /**
     * Removes the first entry equal to the model. No notify call is made here.
     */
    public void removeModel(RBOrderedModel rBOrderedModel) {
        this.items.remove(rBOrderedModel);
    }

    // When no controller has the id, -1 is returned.
    public int indexOfControllerId(long j) {
        // The index is raised before each test, so on a match it is the matching position.
        Iterator it = this.items.iterator();
        int i = -1;
        while (it.hasNext()) {
            i++;
            RBOrderedModel rBOrderedModel = (RBOrderedModel) it.next();
            // Only controller stubs are compared; groups are counted in the position but their ids
            // are never matched, so the result can be used as an adapter position.
            if ((rBOrderedModel instanceof RBControllerStub) && ((RBControllerStub) rBOrderedModel).getId() == j) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts only RBControllerStub entries, so groups are skipped; an empty list gives 0.
     */
    public int countControllers() {
        Iterator it = this.items.iterator();
        int i = 0;
        while (it.hasNext()) {
            if (((RBOrderedModel) it.next()) instanceof RBControllerStub) {
                i++;
            }
        }
        return i;
    }

    /**
     * Returns the live backing list, not a copy.
     */
    public ArrayList getItems() {
        return this.items;
    }

    /**
     * Fails with the list's index exception when i is out of range.
     */
    public RBOrderedModel getItem(int i) {
        return (RBOrderedModel) this.items.get(i);
    }

    public boolean hasTbosBtController() {
        for (RBOrderedModel rBOrderedModel : (ArrayList<RBOrderedModel>) this.items) {
            if (rBOrderedModel instanceof RBControllerStub) {
                RBControllerStub rBControllerStub = (RBControllerStub) rBOrderedModel;
                // Matches on the series string of the controller type, not on the type constant
                // used to hide the export button.
                if (rBControllerStub.type.getSeries().equals("TBOS-BT")) {
                    return true;
                }
            }
        }
        return false;
    }
}
