/*
 * Fills each row from one RBStation and lets the minus and plus buttons change that station's
 * scheduled run time in place by one minute, never below zero. The running mark and the button
 * states depend on setStationRunning and activeStation, which are set from outside and take effect
 * on the next redraw. Each change is written to the station, the list redraws, and the listener
 * then receives the changed station.
 */
package com.zaltatro.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zaltatro.R;
import com.zaltatro.rainbirdlib.model.RBStation;

import java.util.List;

/**
 * One row per station (layout station_run_row): number, name, "running" mark for the active
 * station, and the run time to start it with (minutes, in the station's scheduledRunTime), which
 * the minus / plus buttons change and report to the listener.
 */
public class StationRunAdapter extends ArrayAdapter<RBStation> {

    public interface OnRunTimeChangeListener {
        void onRunTimeChange(RBStation station);
    }

    /** number of the station running now (0 = none) */
    public int activeStation;

    /**
     * Layout id from the constructor, inflated for rows that have no recycled view.
     */
    private final int resource;
    /**
     * While true, the buttons of all rows are disabled and only the active station's row shows its
     * mark.
     */
    private boolean stationRunning;
    private OnRunTimeChangeListener onRunTimeChangeListener;

    public StationRunAdapter(Context context, int resource, List<RBStation> stations) {
        super(context, resource, stations);
        this.resource = resource;
    }

    public void setOnRunTimeChangeListener(OnRunTimeChangeListener listener) {
        onRunTimeChangeListener = listener;
    }

    public void setStationRunning(boolean running) {
        stationRunning = running;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, so every label, visibility, enabled state and listener below
        // is set again for the current station.
        View row = (convertView != null) ? convertView
                : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        final RBStation station = getItem(position);

        ((TextView) row.findViewById(R.id.numberLabel)).setText(String.valueOf(station.getStationNumber()));
        ((TextView) row.findViewById(R.id.nameLabel)).setText(station.getName());
        TextView statusLabel = row.findViewById(R.id.statusLabel);
        // Both conditions are needed, e.g. activeStation 3 with stationRunning false shows no
        // mark.
        boolean running = stationRunning && station.getStationNumber() == activeStation;
        statusLabel.setText(R.string.running);
        statusLabel.setVisibility(running ? View.VISIBLE : View.GONE);
        ((TextView) row.findViewById(R.id.runTimeLabel))
                .setText(getContext().getString(R.string.min, station.getScheduledRunTime()));

        // no run time can be changed while a station runs
        View minusButton = row.findViewById(R.id.minusButton);
        View plusButton = row.findViewById(R.id.plusButton);
        minusButton.setEnabled(!stationRunning);
        plusButton.setEnabled(!stationRunning);
        minusButton.setOnClickListener(v -> changeRunTime(station, -1));
        plusButton.setOnClickListener(v -> changeRunTime(station, 1));
        return row;
    }

    private void changeRunTime(RBStation station, int delta) {
        // Example: run time 0 with minus gives max(0, -1) = 0, equal to the old value, so nothing
        // is written, redrawn or reported.
        int runTime = Math.max(0, station.getScheduledRunTime() + delta);
        if (runTime == station.getScheduledRunTime()) return;
        station.setScheduledRunTime(runTime);
        // Redraws before the listener call, so the list already shows the new value.
        notifyDataSetChanged();
        if (onRunTimeChangeListener != null) onRunTimeChangeListener.onRunTimeChange(station);
    }
}
