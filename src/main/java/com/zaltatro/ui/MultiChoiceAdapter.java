package com.zaltatro.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zaltatro.R;

import java.util.List;

/**
 * Custom 'multichoice' adapter so that we can show which items have been selected
 */
public class MultiChoiceAdapter extends ArrayAdapter {
    /**
     * The caller's array is used directly, with no copy, and it is read by index in step with the
     * items.
     */
    private final boolean[] checkedItems;

    public MultiChoiceAdapter(Context context, List items, boolean[] checkedItems) {
        super(context, R.layout.multichoice_item, items);
        this.checkedItems = checkedItems;
    }

    /**
     * This only flips the view that is on screen and does not change checkedItems, so recycled
     * rows can show a stale state.
     */
    public void toggleSelectionIndicator(View view) {
        ItemHolder holder = (ItemHolder) view.getTag();
        holder.selectedView.setVisibility(holder.selectedView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Inflate the item layout only when necessary
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Inflating with a null parent makes the layout params of the root view be ignored.
            view = inflater.inflate(R.layout.multichoice_item, null);
        }

        // Set the item name
        String i = (String)getItem(position);

        ItemHolder holder;
        // The holder caches lookups so a recycled row skips findViewById; the selected indicator
        // is set from checkedItems on every bind.
        if (view.getTag() == null) {
            holder = new ItemHolder();
            holder.nameView = view.findViewById(R.id.nameTextView);
            holder.selectedView = view.findViewById(R.id.selectedTextView);
            view.setTag(holder);
        } else {
            holder = (ItemHolder) view.getTag();
        }
        holder.nameView.setText(i);
        holder.selectedView.setVisibility(checkedItems[position] ? View.VISIBLE : View.GONE);

        return view;
    }

    private class ItemHolder {
        public TextView nameView;
        public TextView selectedView;
    }
}
