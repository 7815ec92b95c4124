/*
 * Fills a list with strings, each row showing the string and a tick icon tinted in the theme
 * colour, with the product icon hidden. The tick is visible only on the row at the position given
 * to setSelectedItem. Rows are reused, and a Holder kept in each row's tag avoids repeated view
 * lookups.
 */
package com.zaltatro.TBOS.ui.Solem;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zaltatro.R;

import java.util.ArrayList;

//For every list of the edit program screens
public class ProgramNGListAdapter extends ArrayAdapter<String> {

    private final Context mContext;
    private ArrayList<String> mProgramNames;
    /**
     * Position that shows the tick; -1 means that no row shows it.
     */
    private int mUpdatingItem;

    /**
     * Constructor
     **/
    public ProgramNGListAdapter(Context context, int resourceId, ArrayList<String> programNames) {
        super(context, resourceId, programNames);
        mContext = context;
        mProgramNames = programNames;
        mUpdatingItem = -1;
    }

    @Override
    public int getCount() {
        // The size is read from the caller's list on each call.
        return mProgramNames.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        Holder holder;
        // reuse views
        if (rowView == null) {
            // The context has to be an Activity, otherwise this cast fails.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            holder = new Holder();
            rowView = inflater.inflate(R.layout.custom_listitem, parent, false);
            holder.ivProduct = rowView.findViewById(R.id.productImageView);
            holder.ivAlert = rowView.findViewById(R.id.alertImageView);
            holder.tvTitle = rowView.findViewById(R.id.titleTextView);
            rowView.setTag(holder);
        } else {
            holder = (Holder) rowView.getTag();
        }
        //Hide the product icon
        holder.ivProduct.setVisibility(View.GONE);

        //Show the tinted tick icon
        holder.ivAlert.setImageResource(R.drawable.tooldone);
        // mutate keeps the tint on this row's drawable instead of changing drawables that share
        // its state.
        holder.ivAlert.getDrawable().mutate().setColorFilter(ContextCompat.getColor(mContext, R.color.apptheme_color), PorterDuff.Mode.SRC_ATOP);

        //Only show the selected item
        if (position == mUpdatingItem) {
            //Show the selection image
            holder.ivAlert.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the icon's space, so titles stay lined up whether or not a row is
            // ticked.
            holder.ivAlert.setVisibility(View.INVISIBLE);
        }

        holder.tvTitle.setText(mProgramNames.get(position));
        return rowView;
    }

    /**
     * Sets the selected item for the list
     **/
    public void setSelectedItem(int item) {
        // Only stores the position; rows show the change the next time getView runs for them.
        mUpdatingItem = item;
    }

    //Just a quick object holder
    static class Holder {
        ImageView ivProduct;
        ImageView ivAlert;
        TextView tvTitle;
    }
}
