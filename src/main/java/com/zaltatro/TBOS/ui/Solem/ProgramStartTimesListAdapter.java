/*
 * Shows a program's start times as list rows, each with a rank label and a time of day. The row
 * count comes from mTimes rather than from the ArrayAdapter's own items, and it stops at the first
 * START_OFF entry. getView formats each entry as 24-hour or AM/PM time, following the device
 * setting read through the application object. setTimes swaps in a new backing list in place of
 * the one given to the constructor.
 */
package com.zaltatro.TBOS.ui.Solem;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zaltatro.R;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.model.RBProgram;
import com.zaltatro.rainbirdlib.model.RBStartTime;

import java.util.ArrayList;

public class ProgramStartTimesListAdapter extends ArrayAdapter<int[]> {
    private final Context mContext;
    private final int mLayoutResourceId;
    private ArrayList<RBStartTime> mTimes;

    public ProgramStartTimesListAdapter(Context context, int layoutResourceId, ArrayList<RBStartTime> mTimes) {
        super(context, layoutResourceId);

        mContext = context;
        mLayoutResourceId = layoutResourceId;
        this.mTimes = mTimes;
    }

    @Override
    public int getCount() {
        // Show the times up to and including the first unused ("off") entry
        for (int i = 0; i < mTimes.size(); ++i) {
            // Example: minutes [360, START_OFF, START_OFF] return 2, which is one real time plus
            // one blank row. If no entry is START_OFF, every entry is shown.
            if (mTimes.get(i).getMinutesFromMidnight() == RBProgram.START_OFF) {
                return i + 1;
            }
        }
        return mTimes.size();
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        Holder holder;
        if (row == null) {
            // The context must be an Activity, because it is cast to one to get its inflater.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            row = inflater.inflate(mLayoutResourceId, parent, false);

            holder = new Holder();
            holder.rankTextView = (TextView) row.findViewById(R.id.rankTextView);
            holder.timeTextView = (TextView) row.findViewById(R.id.timeTextView);

            // Keeping the holder as the row's tag lets recycled rows skip the findViewById
            // lookups.
            row.setTag(holder);
        } else {
            holder = (Holder) row.getTag();
        }

        // Positions stay within mTimes because getCount never returns more than its size.
        RBStartTime time = mTimes.get(position);

        int minutesFromMidnight = time.getMinutesFromMidnight();

        // Ranks are 1-based, so position 0 is labelled 1.
        holder.rankTextView.setText(String.format("%s %d", mContext.getString(R.string.depart), position + 1));

        if (minutesFromMidnight == RBProgram.START_OFF) {
            holder.timeTextView.setText("-- : --");
        } else {
            int minutes = minutesFromMidnight % 60;
            int hours = minutesFromMidnight / 60;

            if (android.text.format.DateFormat.is24HourFormat(ZaltaTroApplication.getApplication())) {
                holder.timeTextView.setText(String.format("%02d:%02d", hours, minutes));
            } else {
                // Example: 810 minutes gives hours 13 and minutes 30, shown as 01:30 PM. Midnight
                // (0) shows as 12:00 AM and noon (720) as 12:00 PM.
                if (hours < 12) {
                    holder.timeTextView.setText(String.format("%02d:%02d AM", (hours == 0) ? 12 : hours, minutes));
                } else {
                    holder.timeTextView.setText(String.format("%02d:%02d PM", (hours > 12) ? (hours - 12) : hours, minutes));
                }
            }
        }

        return row;
    }

    /**
     * This only replaces the reference, so rows show the new list once the list view redraws.
     */
    public void setTimes(ArrayList<RBStartTime> times) {
        mTimes = times;
    }

    static class Holder {
        TextView rankTextView;
        TextView timeTextView;
    }

}
