/*
 * Shows each RBProgram of a schedule template as an expandable card in a RecyclerView, with
 * DIFF_CALLBACK comparing submitted lists. onBindViewHolder passes the program and click listener
 * to ProgramViewHolder.bind, which fills the card's texts. It then sizes two dividers from the
 * seasonal adjustment and wires the expand and collapse icons. Clicks on the card's two action
 * icons go back to the OnRbItemClickListener given at construction, along with an edit flag and a
 * position taken from the program number.
 */
package com.zaltatro.schedule;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.TransitionManager;

import com.zaltatro.R;
import com.zaltatro.rainbirdlib.model.RBProgram;
import com.zaltatro.rainbirdlib.model.RBStationProgram;
import com.zaltatro.rainbirdlib.utilities.StringUtils;

import java.util.ArrayList;

import app.ui.binding.ScheduleTemplateItemBinding;

/***********************************************************************/
/**
 * Adapter class for Schedule Template Programs.
 */
/*************************************************************************/
public class ScheduleTemplateProgramAdapter extends ListAdapter<RBProgram,
        ScheduleTemplateProgramAdapter.ProgramViewHolder> {

    /**
     * One listener shared by every row, passed into bind on each binding.
     */
    private final OnRbItemClickListener listener;

    /**
     * Rows match when program ids are equal. A matched row counts as unchanged when the hash codes
     * match, so only the fields RBProgram.hashCode covers decide whether the row is bound again.
     */
    public static final DiffUtil.ItemCallback<RBProgram> DIFF_CALLBACK = new DiffUtil.ItemCallback<RBProgram>() {
        @Override
        public boolean areItemsTheSame(RBProgram command, RBProgram t1) {
            return command.getId() == t1.getId();
        }

        @Override
        public boolean areContentsTheSame(RBProgram command, RBProgram t1) {
            return command.hashCode() == t1.hashCode();
        }
    };

    public ScheduleTemplateProgramAdapter(OnRbItemClickListener listener) {
        super(DIFF_CALLBACK);
        this.listener = listener;
    }

    @Override
    public ProgramViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ScheduleTemplateItemBinding itemBinding = ScheduleTemplateItemBinding
                .inflate(LayoutInflater.from(parent.getContext()), parent, false);
        return new ProgramViewHolder(itemBinding);
    }

    @Override
    public void onBindViewHolder(ProgramViewHolder holder, int position) {
        holder.bind(getItem(position), listener);
        // Seasonal adjust divided by 200 gives dividerTwo's share of the row, and dividerOne takes
        // the rest, so the two weights sum to 1. For example, 100 gives 0.5 and 0.5, and 150 gives
        // 0.75 and 0.25. A width of 0 lets TableRow split the space by weight alone.
        final float weight = getItem(position).getSeasonalAdjust() / (float) 200;
        holder.fragmentScheduleTemplateItemBinding.dividerTwo.setLayoutParams( new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, weight));
        holder.fragmentScheduleTemplateItemBinding.dividerOne.setLayoutParams( new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1 - weight));

        // Expand: show the second row and swap the expand icon for the collapse icon
        holder.fragmentScheduleTemplateItemBinding.iconTwo.setOnClickListener((View v) -> {
            // Called before the visibility changes so the card animates them instead of jumping.
            TransitionManager.beginDelayedTransition(holder.fragmentScheduleTemplateItemBinding.cardView);
            holder.fragmentScheduleTemplateItemBinding.rowTwo.setVisibility(View.VISIBLE);
            holder.fragmentScheduleTemplateItemBinding.iconTwo.setVisibility(View.GONE);
            holder.fragmentScheduleTemplateItemBinding.iconFive.setVisibility(View.VISIBLE);
        });
        // Collapse: hide the second row and swap back to the expand icon
        holder.fragmentScheduleTemplateItemBinding.iconFive.setOnClickListener((View v) -> {
            TransitionManager.beginDelayedTransition(holder.fragmentScheduleTemplateItemBinding.cardView);
            holder.fragmentScheduleTemplateItemBinding.rowTwo.setVisibility(View.GONE);
            holder.fragmentScheduleTemplateItemBinding.iconFive.setVisibility(View.GONE);
            holder.fragmentScheduleTemplateItemBinding.iconTwo.setVisibility(View.VISIBLE);
        });
    }

    /***********************************************************************/
    /**
     * Helper ViewHolder class to store layouts
     */
    /*************************************************************************/
    public static class ProgramViewHolder extends RecyclerView.ViewHolder {

        /**
         * Set once in the constructor. onBindViewHolder and bind reach every view of the card
         * through it.
         */
        ScheduleTemplateItemBinding fragmentScheduleTemplateItemBinding;

        public ProgramViewHolder(ScheduleTemplateItemBinding viewDataBinding) {
            super(viewDataBinding.getRoot());
            fragmentScheduleTemplateItemBinding = viewDataBinding;
        }

        /**
         * Lists the zone labels, one per line, of stations with a run time above zero. The first
         * eight labels are prebuilt; labels past index 7 are built on demand. Labels are truncated
         * to 15 characters.
         */
        private String getStationLabelsString(RBProgram program) {
            // A newline is added only before a label that is not first, so the text has no leading
            // or trailing break. With run times 0, 5, 0, 3 the result is the zone 2 label, a
            // newline, then the zone 4 label. An empty list, or run times that are all zero, gives
            // an empty string.
            StringBuilder labels = new StringBuilder();

            String[] stationLabels = {
                    itemView.getContext().getString(R.string.zone_number, 1),
                    itemView.getContext().getString(R.string.zone_number, 2),
                    itemView.getContext().getString(R.string.zone_number, 3),
                    itemView.getContext().getString(R.string.zone_number, 4),
                    itemView.getContext().getString(R.string.zone_number, 5),
                    itemView.getContext().getString(R.string.zone_number, 6),
                    itemView.getContext().getString(R.string.zone_number, 7),
                    itemView.getContext().getString(R.string.zone_number, 8),
            };
            ArrayList<RBStationProgram> stationPrograms = program.getStationProgramList();
            for(int i = 0; i < stationPrograms.size(); i++) {
                if(stationPrograms.get(i).getRunTime() > 0) {
                    if(labels.length() > 0) {
                        labels.append("\n");
                    }
                    // List index i is shown as zone i + 1.
                    String stationLabel = i < stationLabels.length ? stationLabels[i]
                            : itemView.getContext().getString(R.string.zone_number, i + 1);
                    labels.append(StringUtils.truncate(stationLabel, 15, true));
                }
            }
            return labels.toString();
        }

        /**
         *  Function to bind data to the view
         *
         * @param rbProgram
         * @param itemClickListener
         */
        public void bind(RBProgram rbProgram, OnRbItemClickListener itemClickListener) {
            // executePendingBindings applies the bound program now rather than on the next frame,
            // so the texts set below are written after it.
            fragmentScheduleTemplateItemBinding.bindProgram(rbProgram);
            fragmentScheduleTemplateItemBinding.executePendingBindings();
            // Both icons report the program number minus one as the position, so program 1 is
            // reported as 0. iconThree sends isEdit true and iconOne sends false.
            fragmentScheduleTemplateItemBinding.iconThree.setOnClickListener( v -> itemClickListener.onItemClick(rbProgram, true, rbProgram.getNumber()-1));
            fragmentScheduleTemplateItemBinding.iconOne.setOnClickListener( v -> itemClickListener.onItemClick(rbProgram, false,  rbProgram.getNumber()-1));
            fragmentScheduleTemplateItemBinding.valueTwo.setText(String.format("%s - %s", rbProgram.getDefaultName(), rbProgram.getName() ));
            fragmentScheduleTemplateItemBinding.labelSix.setText(getStationLabelsString(rbProgram));
        }
    }

    /***********************************************************************/
    /**
     * Listener to handle item click events.
     */
    /*************************************************************************/
    public interface OnRbItemClickListener {
        /**
         * Invoked from a view click listener, so it runs on the main thread.
         */
        void onItemClick(RBProgram rbProgram, boolean isEdit, int position);
    }
}
