package com.zaltatro.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zaltatro.R;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBProgram;
import com.zaltatro.rainbirdlib.model.RBProgramBasedController;
import com.zaltatro.rainbirdlib.model.RBStation;
import com.zaltatro.ui.uiHelpers.ValueListener;

import java.util.ArrayList;

/**
 * The list of the stacked manual-watering screen (layout manual_run_row): a first row for all
 * zones, one row per enabled station with the minutes picked for it, then one row per program of a
 * program-based controller. The screen, a ValueListener, keeps the minutes and acts on the taps: a
 * station row opens the duration picker for that station (setLimit), the all-zones row opens it for
 * all zones (reset) and its run button runs every zone (clear), a program's run button runs that
 * program (setCurrentIndex). The run buttons work only while no station has minutes (isReady).
 */
public class ManualRunAdapter extends RecyclerView.Adapter<ManualRunAdapter.RowHolder> {

    private final ValueListener listener;
    private final ArrayList<RBStation> stations;
    private final ArrayList<RBProgram> programs;

    public ManualRunAdapter(Context context, RBController controller) {
        // The context must be the screen and implement ValueListener; any other context fails this
        // cast with a ClassCastException.
        listener = (ValueListener) context;
        stations = controller.getEnabledStations();
        // Controllers that are not program based get an empty list, so their list has only the
        // all-zones row and the station rows.
        programs = controller.getType().isProgramBased() ? ((RBProgramBasedController) controller).getPrograms() : new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        // Row order: position 0 is the all-zones row, positions 1 to stations.size() are stations,
        // and programs follow.
        return 1 + stations.size() + programs.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.manual_run_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        Context context = holder.itemView.getContext();
        if (position == 0) {
            holder.nameLabel.setText(R.string.allZones);
            // The all-zones row shows the minutes held in the listener's current index.
            holder.runTimeLabel.setText(context.getString(R.string.min, listener.getCurrentIndex()));
            holder.itemView.setOnClickListener(v -> listener.reset());
            holder.showRunButton(v -> listener.clear());
        } else if (position <= stations.size()) {
            RBStation station = stations.get(position - 1);
            // Minutes are looked up by station number, not by list position, so gaps in the
            // enabled stations do not shift them.
            int minutes = listener.getItemAt(station.getStationNumber());
            holder.nameLabel.setText(String.format("%d - %s", station.getStationNumber(), station.getName()));
            // A station with zero minutes shows an empty label instead of "0 min".
            holder.runTimeLabel.setText(minutes > 0 ? context.getString(R.string.min, minutes) : "");
            holder.itemView.setOnClickListener(v -> listener.setLimit(station.getStationNumber()));
            // Rows are recycled, so every branch must set the run button's visibility. A station
            // row hides it.
            holder.runButton.setVisibility(View.GONE);
        } else {
            // Skip the all-zones row and the station rows. With 3 stations, position 4 is program
            // 0.
            RBProgram program = programs.get(position - 1 - stations.size());
            String name = program.getName();
            holder.nameLabel.setText(name == null || name.isEmpty() ? program.getDefaultName() : name);
            holder.runTimeLabel.setText("");
            // Clear the row listener, because a recycled holder may still carry a station's or the
            // all-zones row's click.
            holder.itemView.setOnClickListener(null);
            holder.showRunButton(v -> listener.setCurrentIndex(program.getNumber()));
        }
    }

    /**
     * An inner, non-static class so showRunButton can reach the adapter's listener.
     */
    public class RowHolder extends RecyclerView.ViewHolder {
        final TextView nameLabel;
        final TextView runTimeLabel;
        final Button runButton;

        RowHolder(View view) {
            super(view);
            nameLabel = view.findViewById(R.id.nameLabel);
            runTimeLabel = view.findViewById(R.id.runTimeLabel);
            runButton = view.findViewById(R.id.runButton);
        }

        void showRunButton(View.OnClickListener onRun) {
            runButton.setVisibility(View.VISIBLE);
            // isReady is read only at bind time, so the button's enabled state changes only when
            // the row is bound again.
            runButton.setEnabled(listener.isReady());
            runButton.setOnClickListener(onRun);
        }
    }
}
