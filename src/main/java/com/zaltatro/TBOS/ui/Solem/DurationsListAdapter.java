/*
 * Shows one row per controller station, with the station's name (or a numbered fallback) and its
 * run time as HH:MM, or "-- : --" when the run time is 0. Names come from the controller's station
 * list and run times from a separate station program list at the same index. setTimes swaps in a
 * new run-time list for later redraws.
 */
package com.zaltatro.TBOS.ui.Solem;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zaltatro.R;
import com.zaltatro.rainbirdlib.Solem.model.SolemTBOSController;
import com.zaltatro.rainbirdlib.model.RBStation;
import com.zaltatro.rainbirdlib.model.RBStationProgram;

import java.util.ArrayList;

public class DurationsListAdapter extends ArrayAdapter<int[]> {


    private final Context mContext;
    private final int mLayoutResourceId;
    private ArrayList<RBStationProgram> stations;
    private final SolemTBOSController controller;

    public DurationsListAdapter(Context context, int layoutResourceId, SolemTBOSController controller, ArrayList<RBStationProgram> station_program) {
        super(context, layoutResourceId);

        mContext = context;
        mLayoutResourceId = layoutResourceId;
        stations = station_program;
        this.controller = controller;
    }

    @Override
    public int getCount() {
        // The row count follows the controller's stations, while getView reads run times from the
        // stations list at the same position, so that list needs at least as many entries.
        return controller.getStations().size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        Holder holder;

        if (row == null) {
            holder = new Holder();
            // The context must be an Activity, or this cast throws ClassCastException.
            row = ((Activity)mContext).getLayoutInflater().inflate(mLayoutResourceId, parent, false);
            holder.rankTextView = (TextView) row.findViewById(R.id.rankTextView);
            holder.timeTextView = (TextView) row.findViewById(R.id.timeTextView);

            row.setTag(holder);
        } else {
            holder = (Holder)row.getTag();
        }

        int run_time = stations.get(position).getRunTime();
        String stationName = controller.getStations().get(position).getName();
        // The fallback is 1-based: position 0 is labeled with number 1.
        if(stationName==null || stationName.equals(""))
            stationName = getContext().getString(R.string.valve).toUpperCase() + " " + (position + 1);
        holder.rankTextView.setText(String.format("%s", stationName));
        // 0 means no run time, as set by the dialog's remove button; otherwise 5400 seconds shows
        // as "01:30", and leftover seconds are dropped.
        if(run_time==0)
            holder.timeTextView.setText("-- : --");
        else
            holder.timeTextView.setText(String.format("%02d:%02d", run_time/3600, (run_time%3600) / 60));
        return row;
    }

    static class Holder {
        TextView rankTextView;
        TextView timeTextView;
    }

    /**
     * Replaces only the reference; rows show the new times the next time getView runs.
     */
    public void setTimes(ArrayList<RBStationProgram> list)
    {
        stations = list;
    }

}
