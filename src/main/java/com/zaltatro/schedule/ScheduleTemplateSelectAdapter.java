/*
 * Lists saved schedule templates by name in a RecyclerView, each row with two image actions. bind
 * sets the title and routes firstImage clicks to the OnTemplateItemClickListener. onBindViewHolder
 * makes secondImage navigate to the schedule template screen, passing the template's name, the
 * template itself and the row position as navigation arguments. DIFF_CALLBACK compares submitted
 * lists.
 */
package com.zaltatro.schedule;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.zaltatro.ui.ScheduleTemplateSelectFragmentDirections;

import app.ui.binding.SelectTemplateBinding;

public class ScheduleTemplateSelectAdapter extends ListAdapter<ScheduleTemplate,
        ScheduleTemplateSelectAdapter.ScheduleViewHolder> {
    private final OnTemplateItemClickListener listener;

    /**
     * Rows match by template name, so two templates with the same name are treated as one item,
     * and a null name throws. Contents compare by reference, so any new object counts as changed
     * and is bound again, even if its fields are equal.
     */
    public static final DiffUtil.ItemCallback<ScheduleTemplate> DIFF_CALLBACK = new DiffUtil.ItemCallback<ScheduleTemplate>() {
        @Override
        public boolean areItemsTheSame(ScheduleTemplate oldSchedule, ScheduleTemplate newSchedule) {
            return oldSchedule.getTemplateName().equals(newSchedule.getTemplateName());
        }

        @Override
        public boolean areContentsTheSame(ScheduleTemplate oldSchedule, ScheduleTemplate newSchedule) {
            return oldSchedule == newSchedule;
        }
    };

    public ScheduleTemplateSelectAdapter(OnTemplateItemClickListener listener) {
        super(DIFF_CALLBACK);
        this.listener = listener;
    }

    @Override
    public ScheduleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SelectTemplateBinding itemBinding = SelectTemplateBinding
                .inflate(LayoutInflater.from(parent.getContext()), parent, false);

        return new ScheduleViewHolder(itemBinding);
    }

    @Override
    public void onBindViewHolder(ScheduleViewHolder holder, int position) {
        // Listeners are set again on every bind, replacing those left from whatever template the
        // recycled holder showed before.
        holder.bind(getItem(position), listener);

        // Stored in finals so the lambda below captures this row's template and position as they
        // were at bind time.
        final String templateName = getItem(position).getTemplateName();
        final ScheduleTemplate scheduleTemplate = getItem(position);

        holder.selectTemplateItemBinding.secondImage.setOnClickListener( view ->
            androidx.navigation.Navigation.findNavController(view).navigate(ScheduleTemplateSelectFragmentDirections.actionToScheduleTemplate(templateName, scheduleTemplate, position))
        );

    }


    /***********************************************************************/
    /**
     * Helper ViewHolder class to store layouts
     */
    /*************************************************************************/
    static class ScheduleViewHolder extends RecyclerView.ViewHolder {

        /**
         * Set once in the constructor. onBindViewHolder uses it to reach secondImage.
         */
        SelectTemplateBinding selectTemplateItemBinding;

        public ScheduleViewHolder(SelectTemplateBinding viewDataBinding) {
            super(viewDataBinding.getRoot());
            selectTemplateItemBinding = viewDataBinding;
        }

        /**
         *  Function to bind data to the view
         *
         * @param scheduleTemplate
         * @param itemClickListener
         */
        public void bind(ScheduleTemplate scheduleTemplate, OnTemplateItemClickListener itemClickListener) {
            selectTemplateItemBinding.titleText.setText(scheduleTemplate.getTemplateName());
            selectTemplateItemBinding.firstImage.setOnClickListener( v -> itemClickListener.onItemClick(scheduleTemplate));
        }

    }

    /***********************************************************************/
    /**
     * Listener to handle item click events.
     */
    /*************************************************************************/
    public interface OnTemplateItemClickListener {
        /**
         * Receives the template whose firstImage was tapped.
         */
        void onItemClick(ScheduleTemplate scheduleTemplate);
    }
}
