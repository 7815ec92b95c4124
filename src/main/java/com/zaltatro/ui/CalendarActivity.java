/*
 * Shows a month or week calendar of a controller's simulated watering events and lists the events
 * for the selected day. onCreate reads the controller's own date and limits the calendar to the
 * first day of the previous month through the last day of the next month. It then calls
 * loadCalendarEvents, which fills the shared events list from the controller's simulated queue and
 * leaves out snoozed days. That list feeds matches, which the span decorator uses to mark days
 * with events, and getEventsForDay, which refills the adapter on every date selection or press of
 * the today button. The week button switches the calendar between month and week display and
 * resizes it against the list.
 */
package com.zaltatro.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.CalendarMode;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.zaltatro.R;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBProgram;
import com.zaltatro.rainbirdlib.model.RBProgramBasedController;
import com.zaltatro.rainbirdlib.model.RBRZXStation;
import com.zaltatro.rainbirdlib.model.RBScheduleObject;
import com.zaltatro.rainbirdlib.model.RBStation;
import com.zaltatro.rainbirdlib.model.queueManagement.QueueEvent;
import com.zaltatro.rainbirdlib.utilities.StringUtils;
import com.zaltatro.ui.uiHelpers.BaseActivity;
import com.zaltatro.ui.uiHelpers.PredicateSpanDecorator;
import com.zaltatro.ui.uiHelpers.SelectorDrawableDecorator;
import com.zaltatro.ui.uiHelpers.SingleDayColorDecorator;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.base.AbstractDateTime;

import java.util.ArrayList;

public class CalendarActivity extends BaseActivity implements PredicateSpanDecorator.DayPredicate, OnDateSelectedListener {

    /**
     * The controller's current date, not the device's; every day offset in loadCalendarEvents
     * counts from its start of day.
     */
    protected DateTime scheduleDate;
    protected ListView eventListView;

    /**
     * All simulated events for the loaded range, shared by matches and the day lookups; a raw list
     * whose items are cast to QueueEvent when read.
     */
    protected ArrayList events;
    /**
     * Whole days from scheduleDate to the last day of the next month, used as the upper bound of
     * the load loop.
     */
    protected int dayCount;
    /**
     * The controller's date as a CalendarDay, whose month is zero-based here, unlike Joda's.
     */
    protected CalendarDay today;
    protected CalendarDay firstDay;
    protected CalendarDay lastDay;
    protected CalendarEventAdapter eventAdapter;
    protected MaterialCalendarView calendarView;
    /**
     * False while the calendar shows months; flipped at the end of each weekButtonClick.
     */
    protected boolean weekMode = false;
    protected Button modeButton;

    public void cancelButtonClick(View view) {
        finish();
    }

    /**
     * Rebuilds the simulated queue for the week before scheduleDate through dayCount days after
     * it, stores the whole result in events, and returns only today's events; on any exception it
     * prints the trace and returns an empty list.
     */
    private ArrayList loadCalendarEvents() {
        try {
            // Clears the controller's simulated queue so each call starts from no events.
            mController.clearSimulatedCalendarQueue();
            int snooze = mController.getSnooze();


            // add from remaining days
            for (int i = -7; i < dayCount + 1; i++) {
                // Because && binds tighter than ||, a day is simulated when it is in the past week
                // or at least snooze days ahead; with snooze 2, offsets -7 to -1 and 2 to dayCount
                // are added and days 0 and 1 are skipped.
                if (i < 0 || i > -1 && i > snooze - 1)
                    mController.addSimulatedQueueEventsForEntitiesWithValidSchedulesOnDate(scheduleDate.withTimeAtStartOfDay().plusDays(i));
            }
            events = mController.getSimulatedCalendarQueue();

            // remove all events from snoozed days
            if (snooze > 0) {
                // Removes events whose original start is exactly midnight of each of the first
                // snooze days, since getEventsForDate matches by exact instant.
                for (int i = 0; i < snooze; i++)
                    events.removeAll(getEventsForDate(scheduleDate.withTimeAtStartOfDay().plusDays(i)));
            }

            // Reads the field today, so onCreate must set it before calling this method.
            return getEventsForDay(today);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList();
    }

    public void weekButtonClick(View view) {
        LinearLayout.LayoutParams calParams;
        LinearLayout.LayoutParams listParams;
        // Leaving week mode: calendar and list split the height 70 to 30 by weight, and the button
        // offers week mode again.
        if (weekMode) {
            calParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.7f);
            listParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.3f);

            calendarView.state().edit().setCalendarDisplayMode(CalendarMode.MONTHS)
                    .commit();
            modeButton.setText(getString(R.string.week));

        } else {
            // Entering week mode: the calendar wraps its single week row and the list takes all
            // remaining height.
            calParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
            listParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);

            calendarView.state().edit().setCalendarDisplayMode(CalendarMode.WEEKS)
                    .commit();
            modeButton.setText(getString(R.string.month));
        }

        calendarView.setLayoutParams(calParams);
        eventListView.setLayoutParams(listParams);
        weekMode = !weekMode;
    }

    /**
     * Picks events whose original start falls on the given day by year, month and day of month;
     * CalendarDay months are zero-based, hence the +1. Returns an empty list when none match.
     */
    public ArrayList getEventsForDay(CalendarDay date) {
        ArrayList eventsForDay = new ArrayList();
        for (QueueEvent event : (ArrayList<QueueEvent>) events) {
            AbstractDateTime dt = event.getOriginalScheduledStartDate();
            if (dt.getYear() == date.getYear() && dt.getMonthOfYear() == date.getMonth() + 1 && dt.getDayOfMonth() == date.getDay()) {
                eventsForDay.add(event);
            }
        }
        return eventsForDay;

    }

    /**
     * Unlike getEventsForDay, keeps only events whose original start is the very same instant as
     * date, so an event starting at 06:00 does not match midnight of its day.
     */
    public ArrayList getEventsForDate(DateTime date) {
        QueueEvent event;
        ArrayList eventsForDate = new ArrayList();
        for (int i = events.size(), j = 0; j < i; ++j) {
            event = (QueueEvent) events.get(j);
            AbstractDateTime dt = event.getOriginalScheduledStartDate();
            // Compares by the `getMillis()` and `getYear()` fields only; this keeps the caller's date matching
            // in step with how `scheduleDate` is offset in `loadCalendarEvents`.
            if (dt.getMillis() == date.getMillis() && dt.getYear() == date.getYear())
                eventsForDate.add(event);
        }
        return eventsForDate;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);
        TextView toolbarTitle = ((TextView) findViewById(R.id.toolbarTitle));
        toolbarTitle.setText(getString(R.string.calendar));
        ((Button) findViewById(R.id.cancelButton)).setText(getString(R.string.back));
        ((Button) findViewById(R.id.saveButton)).setVisibility(View.INVISIBLE);

        // mController may already be set by the base class; otherwise it is looked up by the
        // ControllerID_Extra id, with saved state taking precedence over the launching intent and
        // 0 used when the id is absent.
        if (mController == null) {
            if (savedInstanceState != null) {
                mController = ControllerManager.getInstance().getController(savedInstanceState.getLong("ControllerID_Extra", 0));
            } else {
                mController = ControllerManager.getInstance().getController(getIntent().getLongExtra("ControllerID_Extra", 0));
            }
        }
        // Starts empty so that matches calls from the decorator made before loading see no events
        // rather than null.
        events = new ArrayList();
        scheduleDate = mController.getControllerInfo().getDateAsDateTime();

        // For a controller date of 15 March, startDate is 15 February and endDate is 30 April, the
        // last day of the next month.
        AbstractDateTime startDate = scheduleDate.minusMonths(1);
        DateTime endDate = scheduleDate.plusMonths(1).dayOfMonth().withMaximumValue();
        // With the example above dayCount is 46, so the load loop runs offsets -7 to 46.
        dayCount = Days.daysBetween(scheduleDate, endDate).getDays();

        // Joda months run 1 to 12, so one is subtracted for CalendarDay.
        today = CalendarDay.from(scheduleDate.getYear(), scheduleDate.getMonthOfYear() - 1, scheduleDate.getDayOfMonth());
        // The calendar starts at the first of the previous month, not on startDate's day.
        firstDay = CalendarDay.from(startDate.getYear(), startDate.getMonthOfYear() - 1, 1);
        lastDay = CalendarDay.from(endDate.getYear(), endDate.getMonthOfYear() - 1, endDate.getDayOfMonth());


        calendarView = (MaterialCalendarView) findViewById(R.id.calendarView);
        calendarView.setOnDateChangedListener(this);
        // The last decorator calls back into this activity's matches to mark days that have
        // events.
        calendarView.addDecorators(
                new SelectorDrawableDecorator(this),
                new SingleDayColorDecorator(ContextCompat.getColor(this, R.color.rbGreen), today),
                new PredicateSpanDecorator(ContextCompat.getColor(this, R.color.rbGreen), this)
        );

        // Navigation runs from firstDay to lastDay, while events are only simulated from seven
        // days before today onward.
        calendarView.state().edit()
                .setCalendarDisplayMode(CalendarMode.MONTHS)
                .setMinimumDate(firstDay)
                .setMaximumDate(lastDay)
                .commit();
        calendarView.setCurrentDate(today, true);
        calendarView.setSelectedDate(today);
        eventAdapter = new CalendarEventAdapter(this, R.layout.calendar_event_row);
        // This local shadows the field: the field keeps every loaded event, while the local holds
        // only today's events for the initial list.
        ArrayList events = loadCalendarEvents();
        eventAdapter.addAll(events);
        modeButton = (Button) findViewById(R.id.modeButton);
        eventListView = (ListView) findViewById(R.id.listView);
        eventListView.setAdapter(eventAdapter);
        eventListView.setEmptyView(findViewById(R.id.empty_events));
    }

    /**
     * Called by the predicate decorator for each day shown; returns true as soon as any loaded
     * event starts on that day, using the same year, month and day test as getEventsForDay.
     */
    @Override
    public boolean matches(CalendarDay day) {

        for (QueueEvent event : (ArrayList<QueueEvent>) events) {
            AbstractDateTime dt = event.getOriginalScheduledStartDate();
            if (dt.getYear() == day.getYear() && dt.getMonthOfYear() == day.getMonth() + 1 && dt.getDayOfMonth() == day.getDay()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the selection and the view back to the controller's date and refills the list with
     * that day's events.
     */
    public void todayButtonClick(View view) {
        calendarView.setSelectedDate(today);
        calendarView.setCurrentDate(today, true);
        eventAdapter.clear();
        eventAdapter.addAll(getEventsForDay(today));
        eventAdapter.notifyDataSetChanged();
    }

    //
    // OnDateSelectedListener override
    //
    @Override
    public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
        // Rebuilds the list from the shared events, so it reflects whatever loadCalendarEvents
        // last stored.
        eventAdapter.clear();
        eventAdapter.addAll(getEventsForDay(date));
        eventAdapter.notifyDataSetChanged();
    }

    /**
     * Raw ArrayAdapter of QueueEvent items, each drawn as a calendar_event_row with a ViewHolder
     * cached in the row's tag.
     */
    private class CalendarEventAdapter extends ArrayAdapter {

        protected Context context;

        public CalendarEventAdapter(Context context, int resource) {
            super(context, resource);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                QueueEvent event = (QueueEvent) getItem(position);
                CalendarEventAdapter.ViewHolder viewHolder;
                // A new row is inflated only when no recycled one is passed; recycled rows already
                // carry their ViewHolder tag.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.calendar_event_row, parent, false);
                    viewHolder = new ViewHolder(convertView);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (CalendarEventAdapter.ViewHolder) convertView.getTag();
                }

                if (event != null) {
                    RBStation station = mController.getStationWithId(event.getStation());
                    // An event whose station id is unknown still gets a row, named N/A.
                    if (station == null) {
                        station = new RBStation();
                        station.setName("N/A");
                    }
                    String stationName = station.getName();
                    RBScheduleObject scheduleObject;

                    // Program-based controllers show the program name then the station name and
                    // take the frequency from the program; other controllers take it from the
                    // station, which must then be an RBRZXStation.
                    if (mController.getType().isProgramBased()) {
                        RBProgram program = ((RBProgramBasedController) mController).getProgramWithId(event.getProgram());
                        scheduleObject = program;
                        String programName = program.getName();
                        if (programName == null || programName.isEmpty()) {
                            // An empty or missing program name falls back to the program's default
                            // name.
                            programName = program.getDefaultName();
                        }
                        viewHolder.nameLabel.setText(String.format("%s  %s", programName, stationName));
                    } else {
                        scheduleObject = (RBRZXStation) station;
                        viewHolder.nameLabel.setText(stationName);
                    }

                    viewHolder.startLabel.setText(event.getOriginalScheduledStartDate().toString(StringUtils.getTimeFormat()));
                    viewHolder.frequencyLabel.setText(scheduleObject.getFrequency().getFrequencyString());
                    viewHolder.durationLabel.setText(StringUtils.formatRunTimeStr((int) event.getTotalDuration()));
                }
            } catch (Exception e) {
                // Any failure while filling the row is printed, and the row is returned as far as
                // it was filled.
                e.printStackTrace();
            }
            return convertView;
        }

        /**
         * Holds the four labels of one row so recycled rows skip the findViewById lookups.
         */
        public class ViewHolder {
            TextView startLabel;
            TextView nameLabel;
            TextView frequencyLabel;
            TextView durationLabel;

            public ViewHolder(View view) {
                startLabel = (TextView) view.findViewById(R.id.startLabel);
                nameLabel = (TextView) view.findViewById(R.id.nameLabel);
                frequencyLabel = (TextView) view.findViewById(R.id.frequencyLabel);
                durationLabel = (TextView) view.findViewById(R.id.durationLabel);
            }
        }
    }


}
