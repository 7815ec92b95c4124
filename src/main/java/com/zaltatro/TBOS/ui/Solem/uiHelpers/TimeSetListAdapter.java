/*
 * Expandable-list adapter that shows one group row per entry in a list of times in seconds, and
 * gives each group a single child row of hour and minute pickers. Group rows label the position
 * and show the stored value on a button. In DURATION mode, child rows split the stored seconds
 * into hours and minutes and cap the duration at 12:00. getChild and getGroup read the same list
 * entry because each group has exactly one child. The adapter only reads the caller's list, and
 * nothing here writes picker changes back to it.
 */
package com.zaltatro.TBOS.ui.Solem.uiHelpers;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zaltatro.R;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;

import java.util.List;

public class TimeSetListAdapter extends BaseExpandableListAdapter {

    /**
     * Chooses how child rows set up their pickers; STARTTIME leaves the inflated pickers as they
     * are.
     */
    public enum TimeSelectionMode {
        STARTTIME,
        DURATION
    }

    private final Context context;
    /**
     * Seconds per group, indexed by group position; the caller's list is kept by reference rather
     * than copied into the adapter.
     */
    private final List<Integer> timeData;
    private final TimeSelectionMode selectionMode;

    @Override
    public Integer getChild(int groupPosition, int childPosition) {
        // childPosition is ignored, since the one child of each group shows that group's entry.
        return timeData.get(groupPosition);
    }

    @Override
    public Integer getGroup(int groupPosition) {
        return timeData.get(groupPosition);
    }

    public TimeSetListAdapter( Context context, List<Integer> timeData, TimeSelectionMode selectionMode ) {
        this.context = context;
        this.timeData = timeData;
        this.selectionMode = selectionMode;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 1;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.time_set_list_item_row, null);
        }

        Integer startTime = timeData.get(groupPosition);

        final CustomNumberPicker hourPicker = (CustomNumberPicker) convertView.findViewById(R.id.hourPicker);
        final CustomNumberPicker minutePicker = (CustomNumberPicker) convertView.findViewById(R.id.minutePicker);

        if ( selectionMode == TimeSelectionMode.DURATION ) {
            hourPicker.setMaxValue(12);         // Don't allow more than 12 hours even
            hourPicker.setMinValue(0);
            // Does nothing, but installing it replaces any listener left on a recycled minute
            // picker.
            NumberPicker.OnValueChangeListener nullListener = new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
                    return;
                }
            };
            hourPicker.setLongClickable(false);
            hourPicker.setClickable(false);
            // Thirteen zero-padded labels for hours 0 to 12; setDisplayedValues needs at least max
            // - min + 1 entries.
            String[] nums = new String[13];
            for(int i = 0; i < nums.length; i++)
                nums[i] = String.format("%02d", i);
            hourPicker.setDisplayedValues(nums);

            minutePicker.setMaxValue(59);
            minutePicker.setMinValue(0);
            minutePicker.setLongClickable(false);
            minutePicker.setClickable(false);
            // Sixty labels, 00 to 59, which stay long enough when the minute max later drops to 0.
            nums = new String[60];
            for(int i = 0; i < nums.length; i++)
                nums[i] = String.format("%02d", i);
            minutePicker.setDisplayedValues(nums);

            // At hour 12 the minutes are forced to 0 before their max shrinks; any other hour
            // restores the 0–59 range.
            NumberPicker.OnValueChangeListener onHourChange = new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
                    if (newValue == 12 ) {      // Only allow zeros for minutes if 12 hours
                        minutePicker.setValue(0);
                        minutePicker.setMaxValue(0);
                    }
                    else
                        minutePicker.setMaxValue(59);
                }
            };

            hourPicker.setOnValueChangedListener(onHourChange);
            minutePicker.setOnValueChangedListener(nullListener);

            // Duration is in seconds
            hourPicker.setValue(startTime / 3600);

            // Only allow zeros for minutes if 12 hours
            if (hourPicker.getValue() == 12 )
                minutePicker.setMaxValue(0);
            else
                minutePicker.setMaxValue(59);

            // Minutes are set after their max is fixed for the chosen hour. For example, 5430
            // seconds gives hour 5430/3600 = 1 and minutes (5430 % 3600)/60 = 1830/60 = 30, and
            // leftover seconds are dropped.
            minutePicker.setValue((startTime % 3600) / 60);
        } else {
            DateFormat.is24HourFormat(context);
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    @Override
    public int getGroupCount() {
        return timeData.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions and hasStableIds is false, so ids are not kept across data
        // changes.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.time_set_list_group_row, null);
        }
        // The label is formatted with the zero-based position as text, so the first group gets
        // "0", and the button below shows the stored seconds unconverted.
        String zoneSetText = ZaltaTroApplication
                .getContext()
                .getString(R.string.stationRunning, new Integer(groupPosition).toString());
        ((TextView) convertView.findViewById(R.id.zoneName)).setText(zoneSetText);
        ((Button) convertView.findViewById(R.id.buttonTime))
                .setText(
                        String.format("%s",
                                getChild(groupPosition, 0)
                        )
                );
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
