/*
 * Shows a list of cycle labels, one row per string in the given list, and colors the row at the
 * current index with the app theme color while every other row is black. getView reuses recycled
 * rows through a Holder kept in the row's tag.
 */
package com.zaltatro.TBOS.ui.Solem;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zaltatro.R;

import java.util.ArrayList;

public class CycleAdapter extends ArrayAdapter<String[]> {


    private final Context mContext;
    private final int mLayoutResourceId;
    private int mCurrent;
    private final ArrayList<String> mCycles;

    public CycleAdapter(Context context, int layoutResourceId, ArrayList<String> cycles) {
        super(context, layoutResourceId);

        mContext = context;
        mLayoutResourceId = layoutResourceId;
        mCurrent = 0;
        mCycles = cycles;
    }

    @Override
    public int getCount() {
        // The row count comes from the passed list, not from the ArrayAdapter's own storage, which
        // the constructor leaves empty.
        return mCycles.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        Holder holder;

        if (row == null) {
            holder = new Holder();
            // The context must be an Activity; any other Context throws ClassCastException here.
            row = ((Activity)mContext).getLayoutInflater().inflate(mLayoutResourceId, parent, false);
            holder.cycleTextView = (TextView) row.findViewById(android.R.id.text1);
            row.setTag(holder);
        } else {
            holder = (Holder)row.getTag();
        }

        holder.cycleTextView.setText(mCycles.get(position));

        // With mCurrent at its starting value 0, the first row is highlighted until
        // setCurrentCycle changes it.
        if(position==mCurrent){
            holder.cycleTextView.setTextColor(ContextCompat.getColor(mContext, R.color.apptheme_color));
        }else{
            holder.cycleTextView.setTextColor(ContextCompat.getColor(mContext, android.R.color.black));
        }

        return row;
    }

    static class Holder {
        TextView cycleTextView;
    }

    /**
     * Only stores the index; the colors change when the list next calls getView, for example after
     * notifyDataSetChanged.
     */
    public void setCurrentCycle(int current) {
        this.mCurrent = current;

    }
}
