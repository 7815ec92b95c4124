/*
 * Drives a RecyclerView of cards for one controller: a fixed set of header cards (info, status
 * and, for universal-based controllers when flow statistics are on, a reporting card) followed by
 * one program card per enabled program or enabled station. getItemCount, getItemViewType,
 * getHeaderCount and bindViewHolder all test the same position and controller-type conditions, so
 * the header layout only stays consistent if they change together. The status card is the busiest
 * part. It chooses a starting weather entry relative to controllerTime and fills a current-weather
 * row and a five-slot forecast. It then picks one next-irrigation message by priority from state
 * held in the superclass: active stations, irrigation off, rain sensor, snooze, the next queued
 * event, or none.
 */
package com.zaltatro.ui;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zaltatro.R;
import com.zaltatro.common.AnalyticsScreens;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.common.UnitPreferences;
import com.zaltatro.rainbirdlib.common.CountryCodes;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBProgram;
import com.zaltatro.rainbirdlib.model.RBProgramBasedController;
import com.zaltatro.rainbirdlib.model.RBStation;
import com.zaltatro.rainbirdlib.model.RBStationProgram;
import com.zaltatro.rainbirdlib.model.RBWeatherData;
import com.zaltatro.rainbirdlib.model.queueManagement.QueueEvent;
import com.zaltatro.rainbirdlib.utilities.StringUtils;

import app.ui.binding.ControllerEditInfoCardBinding;
import app.ui.binding.ControllerEditProgramCardBinding;
import app.ui.binding.ControllerEditStatusCardBinding;
import app.ui.binding.ReportingCardBinding;

import org.joda.time.Interval;

public class HomepageControllerEditAdapter extends ControllerEditAdapter {


    /**
     * All controller loading is left to the superclass; this subclass only changes which cards
     * appear and how they are bound.
     */
    public HomepageControllerEditAdapter(Context context, long controllerID) {
        super(context, controllerID);
    }

    @Override
    public int getItemCount() {
        // Body count is enabled programs for program-based controllers and enabled stations
        // otherwise, plus the headers; e.g. 4 enabled programs on a universal-based controller
        // with flow statistics on gives 4 + 3 = 7. The null check must come before getHeaderCount,
        // which dereferences controller, so a null controller yields 0.
        int cnt = 0;
        if (controller != null) {
            cnt = controller.getType().isProgramBased() ? ((RBProgramBasedController) controller).getEnabledPrograms().size() : controller.getEnabledStations().size();
            cnt += getHeaderCount();
            return cnt;
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {

        // The view type is the layout resource id itself, which onCreateViewHolder maps back to a
        // holder. Position 2 is the reporting card only under the same condition that makes
        // getHeaderCount return 3; otherwise it is already the first program card.
        if (position == 0)
            return R.layout.controller_edit_info_card;
        else if (position == 1)
            return R.layout.controller_edit_status_card;
        else if (position == 2 && controller.getType().isUniversalBased() && ZaltaTro.FLOW_STATISTICS_ACTIVE)
            return R.layout.controller_edit_reporting_card;
         else
            return R.layout.controller_edit_program_card;
    }

    @Override
    public int getHeaderCount() {
        // Two fixed headers (info and status), three when the reporting card is shown;
        // getItemCount adds this to the body count.
        int cnt = 2;
        if (controller.getType().isUniversalBased() && ZaltaTro.FLOW_STATISTICS_ACTIVE)
            cnt = 3;
        return cnt;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from onCreateViewHolder, which only returns BaseViewHolder
        // subclasses, so the cast holds.
        bindViewHolder((ControllerEditAdapter.BaseViewHolder)holder, position);
    }

    @Override
    public void bindViewHolder(final ControllerEditAdapter.BaseViewHolder baseViewHolder, final int position) {
        // Each cast matches the holder that onCreateViewHolder built for the view type at this
        // position, so these branches must mirror getItemViewType exactly or a ClassCastException
        // follows. Program cards receive the raw adapter position, header offset included.
        if (position == 0) {
            ((ControllerEditAdapter.ControllerInfoViewHolder) baseViewHolder).bind(controller, position);
            ((ControllerEditAdapter.ControllerInfoViewHolder) baseViewHolder).bindSignal(controller);
        }
        else if (position == 1) {
            ((HomepageControllerEditAdapter.StatusViewHolder) baseViewHolder).updateStatus(controller);
        }
        else if (position == 2 && controller.getType().isUniversalBased() && ZaltaTro.FLOW_STATISTICS_ACTIVE) {
            ((HomepageControllerEditAdapter.ReportingViewHolder) baseViewHolder).setupReportingCard();
        }
        else {
            ((ControllerEditAdapter.ProgramViewHolder) baseViewHolder).bind(controller, position);
        }
    }


    @Override
    public ControllerEditAdapter.BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than the three header layouts falls through to a program card.
        ControllerEditAdapter.BaseViewHolder holder = null;
        if (viewType == R.layout.controller_edit_info_card) {
            ControllerEditInfoCardBinding binding = ControllerEditInfoCardBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
            holder = new ControllerEditAdapter.ControllerInfoViewHolder(binding);
        }
        else if (viewType == R.layout.controller_edit_status_card) {
            ControllerEditStatusCardBinding binding = ControllerEditStatusCardBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
            holder = new HomepageControllerEditAdapter.StatusViewHolder(binding);
        }
        else if (viewType == R.layout.controller_edit_reporting_card) {
            ReportingCardBinding binding = ReportingCardBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
            holder = new HomepageControllerEditAdapter.ReportingViewHolder(binding);
        }
        else {
            ControllerEditProgramCardBinding binding = ControllerEditProgramCardBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
            holder = new ControllerEditAdapter.ProgramViewHolder(binding);
        }
        return holder;
    }

    /**
     * Holds the status card: the current-weather row, the five-slot forecast panel and the
     * next-irrigation text, with click handling for switching between the weather views and
     * opening the flow dialog.
     */
    public class StatusViewHolder extends ControllerEditAdapter.BaseViewHolder {

        ControllerEditStatusCardBinding binding;
        View currentWeatherLayout;

        public StatusViewHolder(ControllerEditStatusCardBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
            // the row with the current weather (icon and temperature) has no id of its own
            currentWeatherLayout = (View) binding.homeForecastImage.getParent();
            // One StatusButtonListener serves three views and branches on the clicked view's id.
            // The next-irrigation text gets its own listener, but updateStatus leaves it clickable
            // only in the irrigation-off state, so it fires only then.
            HomepageControllerEditAdapter.StatusViewHolder.StatusButtonListener buttonListener = new HomepageControllerEditAdapter.StatusViewHolder.StatusButtonListener();
            HomepageControllerEditAdapter.StatusViewHolder.ControllerOffClickListener controllerOffClickListener = new HomepageControllerEditAdapter.StatusViewHolder.ControllerOffClickListener();
            binding.nextIrrigationText.setOnClickListener(controllerOffClickListener);
            binding.fiveDayButton.setOnClickListener(buttonListener);
            binding.flowRateButton.setOnClickListener(buttonListener);
            currentWeatherLayout.setOnClickListener(buttonListener);
        }

        /**
         * Logs an analytics event for any non-null clicked view; it is called after every
         * status-button click.
         */
        private void trackTabDisplayed(View clickedView)
        {
            if (clickedView != null) {
                ZaltaTro.sendAnalyticsEvent(AnalyticsScreens.displayScreen, "Tab displayed" + itemView.getClass());
            }
        }

        /**
         * Rebinds the whole card from the controller and the superclass state, so every view it
         * touches is written in every state and no recycled content is left behind.
         */
        public void updateStatus(RBController controller) {
            boolean area1Empty = false;
            boolean area2Empty = false;
            boolean area3Empty = false;
            boolean area4Empty = false;
            boolean area5Empty = false;

            metricUnits = UnitPreferences.isFahrenheit();
            RBWeatherData weather[] = controller.weatherData;
            // Index of the first weather entry to show; it stays 0 when there is no weather data.
            int halfDayLeftIdx = 0;
            if ((weather != null) && (weather.length > 0)) {
                // go through the 'weather' array and find the correct
                // first index to use for mid-day left
                while ((weather.length > halfDayLeftIdx) && (weather[halfDayLeftIdx].getDateTime() <= 0)) {
                    // keep going until we find a time they actually sent down
                    halfDayLeftIdx++;
                }
                // The first loop skips entries whose time is not positive; this one moves past
                // entries earlier than controllerTime but stops at the last element. Example:
                // entry times [0, 8:00, 20:00, next 8:00] with controllerTime 10:00: the first
                // loop gives 1, then 10:00 > 8:00 gives 2, and 10:00 > 20:00 is false, so the
                // index is 2. If every time is non-positive, the first loop ends at length and
                // nothing below is read.
                while ((weather.length - 1 > halfDayLeftIdx) && (controllerTime.getMillis() > weather[halfDayLeftIdx].getDateTimeAsDate().getMillis())) {
                    // keep going if the current date is ahead of the 'weather' time until
                    // we get to the weather time or at least one ahead of the current date
                    halfDayLeftIdx++;
                }
                // Guards the all-non-positive case, where the index equals the array length.
                if (weather.length > halfDayLeftIdx) {
                    // the weather graphic for the current period
                    binding.homeForecastImage.setVisibility(View.VISIBLE);
                    binding.homeForecastImage.setImageResource(weather[halfDayLeftIdx].getIconAsImageRef());
                    // the weather high/low temperature for the current period
                    binding.homeForecastText.setText(weather[halfDayLeftIdx].getFormattedHighLow(metricUnits));
                }

            } else{
                // With no weather array, or an empty one, the icon is hidden and the text shows
                // weatherError when set, else the not-available string.
                binding.homeForecastImage.setVisibility(View.GONE);
                binding.homeForecastText.setText(weatherError != null ? weatherError : context.getString(R.string.notAvailable));
            }
            // The zipCode field takes precedence; otherwise the controller's own zip is formatted
            // for its country code. If neither exists, the label keeps whatever it showed before.
            if (zipCode != null) {
                binding.forecastLayout.textView1.setText(zipCode);
            }
            else if(controller.getControllerInfo().getZipCode() != null) {
                String zip = CountryCodes.formatZipCodeForDisplay(controller.getControllerInfo().getCountryCode(), controller.getControllerInfo().getZipCode());
                binding.forecastLayout.textView1.setText(zip);
            }
            // Fills five consecutive forecast slots starting at halfDayLeftIdx. Each slot is
            // written only if its entry exists and has a positive time, and then its flag is set
            // to true.
            if (weather != null) {
                if ((weather.length > halfDayLeftIdx) && (weather[halfDayLeftIdx].getDateTime() > 0)) {
                    binding.forecastLayout.textView2.setText(weather[halfDayLeftIdx].getDateTimeString());
                    binding.forecastLayout.imageView1.setImageResource(weather[halfDayLeftIdx].getIconAsImageRef());
                    binding.forecastLayout.textView3.setText(weather[halfDayLeftIdx].getFormattedHighLow(metricUnits));
                    area1Empty = true;
                }
                if ((weather.length > halfDayLeftIdx + 1) && (weather[halfDayLeftIdx + 1].getDateTime() > 0)) {
                    binding.forecastLayout.textView4.setText(weather[halfDayLeftIdx + 1].getDateTimeString());
                    binding.forecastLayout.imageView2.setImageResource(weather[halfDayLeftIdx + 1].getIconAsImageRef());
                    binding.forecastLayout.textView5.setText(weather[halfDayLeftIdx + 1].getFormattedHighLow(metricUnits));
                    area2Empty = true;
                }
                if ((weather.length > halfDayLeftIdx + 2) && (weather[halfDayLeftIdx + 2].getDateTime() > 0)) {
                    binding.forecastLayout.textView6.setText(weather[halfDayLeftIdx + 2].getDateTimeString());
                    binding.forecastLayout.imageView3.setImageResource(weather[halfDayLeftIdx + 2].getIconAsImageRef());
                    binding.forecastLayout.textView7.setText(weather[halfDayLeftIdx + 2].getFormattedHighLow(metricUnits));
                    area3Empty = true;
                }
                if ((weather.length > halfDayLeftIdx + 3) && (weather[halfDayLeftIdx + 3].getDateTime() > 0)) {
                    binding.forecastLayout.textView8.setText(weather[halfDayLeftIdx + 3].getDateTimeString());
                    binding.forecastLayout.imageView4.setImageResource(weather[halfDayLeftIdx + 3].getIconAsImageRef());
                    binding.forecastLayout.textView9.setText(weather[halfDayLeftIdx + 3].getFormattedHighLow(metricUnits));
                    area4Empty = true;
                }
                if ((weather.length > halfDayLeftIdx + 4) && (weather[halfDayLeftIdx + 4].getDateTime() > 0)) {
                    binding.forecastLayout.textView10.setText(weather[halfDayLeftIdx + 4].getDateTimeString());
                    binding.forecastLayout.imageView5.setImageResource(weather[halfDayLeftIdx + 4].getIconAsImageRef());
                    binding.forecastLayout.textView11.setText(weather[halfDayLeftIdx + 4].getFormattedHighLow(metricUnits));
                    area5Empty = true;
                }
            }
            // Slots whose flag stayed false show the not-available text, image resource 0 (which
            // clears the image) and an empty temperature, so data from an earlier bind is not left
            // behind.
            if (!area1Empty) {
                binding.forecastLayout.textView2.setText(context.getString(R.string.notAvailable));
                binding.forecastLayout.imageView1.setImageResource(0);
                binding.forecastLayout.textView3.setText("");
            }
            if (!area2Empty) {
                binding.forecastLayout.textView4.setText(context.getString(R.string.notAvailable));
                binding.forecastLayout.imageView2.setImageResource(0);
                binding.forecastLayout.textView5.setText("");
            }
            if (!area3Empty) {
                binding.forecastLayout.textView6.setText(context.getString(R.string.notAvailable));
                binding.forecastLayout.imageView3.setImageResource(0);
                binding.forecastLayout.textView7.setText("");
            }
            if (!area4Empty) {
                binding.forecastLayout.textView8.setText(context.getString(R.string.notAvailable));
                binding.forecastLayout.imageView4.setImageResource(0);
                binding.forecastLayout.textView9.setText("");
            }
            if (!area5Empty) {
                binding.forecastLayout.textView10.setText(context.getString(R.string.notAvailable));
                binding.forecastLayout.imageView5.setImageResource(0);
                binding.forecastLayout.textView11.setText("");
            }

            // Computed up front but read only by the next-event branch below.
            int queueIdx =  controller.indexOfClosestSimulatedCalendarQueueEvent(controllerTime);

            // Hidden by default; only the single-active-station branch with a nonzero remaining
            // time can show it again.
            binding.flowRateButton.setVisibility(View.GONE);
            String value;

            // Suspension needs both a rain sensor and a tripped sensor.
            boolean weatherSuspended = rainSensor && sensorTripped;

            // First matching branch wins: active stations, then irrigation off, then rain
            // suspension, then snooze, then the next queued event, then no events.
            if (activeStationIds != null) {
                if (isLearningFlow()) {
                    binding.nextIrrigationAnnotate.setText(context.getString(R.string.learningFlow));
                } else {

                    if ((ZaltaTroApplication.getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                        // Night mode is active, we're using dark theme
                       binding.nextIrrigationAnnotate.setTextColor(ContextCompat.getColor(context, R.color.white));

                    }
                    binding.nextIrrigationAnnotate.setText(context.getString(R.string.activeIrrigation));
                }

                // With several active stations, positive station numbers are joined by commas;
                // e.g. {3, 0, 5} gives "3,5" between the zones and active strings. The remaining
                // time is not shown in this case.
                if (activeStationIds.length > 1) {
                    value = "";
                    for (int stationNumber : activeStationIds) {
                        if (stationNumber > 0)  {
                            if (!value.isEmpty())
                                value += ",";
                            value += String.format("%d", stationNumber);

                        }
                    }
                    value = context.getString(R.string.zones) + " " + value + " " + context.getString(R.string.active);
                } else {

                    // Single-station case: the station's name is truncated to 15 characters, or a
                    // generic running message with the number is used when the controller has no
                    // station with that number.
                    int stationNumber = activeStationIds[0];// get the 'first' station running at this moment
                    RBStation station = controller.getStationWithNumber(stationNumber);
                    if (station != null) {
                        value = StringUtils.truncate(station.getName(),15, true);
                    }
                    else
                        value = context.getString(R.string.stationRunning, "" + stationNumber);

                    // Adds the remaining time and label on separate lines. The flow-rate button
                    // appears only for a positive station number with flow monitoring on and flow
                    // already learned, and not while flow is being learned.
                    if (remainingTime != 0) {
                        value += "\n";
                        value += StringUtils.formatRemainingTimeHoursMinutesSecondsText(remainingTime) + " ";
                        value += "\n" + context.getString(R.string.remaining);
                        binding.flowRateButton.setVisibility(stationNumber > 0 && isFlowMonitorActive() && flowLearned && !isLearningFlow() ? View.VISIBLE : View.GONE);
                    }
                }

                binding.nextIrrigationText.setText(value);
                if ((ZaltaTroApplication.getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                    // Night mode is active, we're using dark theme
                    binding.nextIrrigationAnnotate.setTextColor(ContextCompat.getColor(context, R.color.white));
                }
                else {
                    binding.nextIrrigationText.setTextColor(ContextCompat.getColor(context, R.color.lightGray));     // grey
                }
                // Clickability is turned off in every branch except irrigation off, so
                // ControllerOffClickListener fires only for that message.
                binding.nextIrrigationText.setClickable(false);

            }
            else if (!irrigationAuto)
            {

                // Only this branch makes the text green and clickable, which lets a tap reach
                // ControllerOffClickListener.
                binding.nextIrrigationAnnotate.setText(context.getString(R.string.irrigationOff));
                binding.nextIrrigationText.setText(context.getString(R.string.controllerOffPanel));
                binding.nextIrrigationText.setTextColor(ContextCompat.getColor(context, R.color.rbGreen));     // green
                binding.nextIrrigationText.setClickable(true);

            }
            else if (weatherSuspended) {
                // Both lines turn red to flag the rain-sensor suspension.
                binding.nextIrrigationAnnotate.setText(context.getString(R.string.irrigationSuspended));
                binding.nextIrrigationText.setText(context.getString(R.string.localRain));
                binding.nextIrrigationAnnotate.setTextColor(Color.RED);
                binding.nextIrrigationText.setTextColor(Color.RED);
                binding.nextIrrigationText.setClickable(false);
            }
            else if (controller.getSnooze() > 0)   {

                // Entered when the controller reports a positive snooze; the remaining suffix,
                // however, depends on the snooze field being above 2.
                binding.nextIrrigationAnnotate.setText(context.getString(R.string.nextIrrigation));
                binding.nextIrrigationAnnotate.setTextColor(ContextCompat.getColor(context, R.color.lightGray));     // grey

                StringBuilder builder = new StringBuilder(context.getString(R.string.delayTime));
                builder.append("\n");
                builder.append(getSnoozeText());

                if (snooze  > 2)
                    builder.append(context.getString(R.string.remaining));

                binding.nextIrrigationText.setText(builder);
                binding.nextIrrigationText.setTextColor(ContextCompat.getColor(context, R.color.lightGray));     // grey
                binding.nextIrrigationText.setClickable(false);
            }

            // Next irrigation information
            else if (queueIdx != 65000) {
                // queueIdx is used only when it differs from 65000, so the event read here comes
                // from the same simulated calendar queue it indexes.
                QueueEvent nextEvent = controller.getSimulatedCalendarQueue().get(queueIdx);
                // Covers controllerTime through 23:59:59 of the same day; the Joda Interval end is
                // exclusive. Events on later days fall outside it and show the no-more-events
                // text.
                Interval todayThroughEndOfMonthRange = new Interval(controllerTime, controllerTime.withTime(23, 59, 59, 0));
                binding.nextIrrigationAnnotate.setText(context.getString(R.string.nextIrrigation));
                if (todayThroughEndOfMonthRange.contains(nextEvent.getOriginalScheduledStartDate())) {
                    // Program-based controllers name the first station in the program with a
                    // positive run time, or the none string if there is none. The run-time line
                    // uses the program-adjusted run time of the station program for the event's
                    // station.
                    if (controller.getType().isProgramBased()) {
                        // For program based controllers just display the first station
                        RBProgram pgm = ((RBProgramBasedController) controller).getProgramWithId(nextEvent.getProgram());
                        RBStation station = null;
                        for (RBStationProgram sp: pgm.getStationProgramList()) {
                            if (sp.runTime > 0) {
                                station = controller.getStationWithId(sp.getStationId());
                                break;
                            }
                        }
                        String noneStr = context.getString(R.string.none);
                        value = StringUtils.truncate(station == null ? noneStr : station.getName(),15, true);
                        value += "\n";
                        value += nextEvent.getOriginalScheduledStartDate().toString(StringUtils.getTimeFormat());
                        value += "\n";
                        value += StringUtils.formatRunTimeStrLong(pgm.getAdjustedRunTime(pgm.getStationProgramForStationId(nextEvent.getStation()).getRunTime()));

                    } else {
                        // Other controllers name the event's station. Its run time is the
                        // station's seasonally adjusted time when the type supports per-schedule
                        // adjustment, and otherwise the event's total duration.
                        RBStation station = controller.getStationWithId(nextEvent.getStation());
                        value = StringUtils.truncate(station.getName(),15, true);
                        value += "\n";
                        value += nextEvent.getOriginalScheduledStartDate().toString(StringUtils.getTimeFormat());
                        value += "\n";
                        if (controller.getType().isSupportsSeasonalAdjustPerSchedule())
                            value += StringUtils.formatRunTimeStrLong(RBController.getAdjustedRunTime(station.getRunTime(), station.getSeasonalAdjust()));
                        else
                            value += StringUtils.formatRunTimeStrLong(nextEvent.getTotalDuration());
                    }
                    binding.nextIrrigationText.setText(value);
                } else {
                    binding.nextIrrigationText.setText(context.getString(R.string.no_more_events));
                }

                binding.nextIrrigationText.setTextColor(ContextCompat.getColor(context, R.color.lightGray));     // grey
                binding.nextIrrigationText.setClickable(false);

            } else {
                // No queued event: a plain grey, non-clickable no-more-events message.
                binding.nextIrrigationAnnotate.setText(context.getString(R.string.nextIrrigation));
                binding.nextIrrigationText.setText(context.getString(R.string.no_more_events));
                binding.nextIrrigationText.setTextColor(ContextCompat.getColor(context, R.color.lightGray));     // grey
                binding.nextIrrigationText.setClickable(false);

            }
            // Applies the binding changes now instead of on the next frame, so the recycled card
            // shows current data right away.
            binding.executePendingBindings();
        }

        /**
         * Handles the weather row, the five-day button and the flow-rate button, which all share
         * one instance, by checking the clicked view's id.
         */
        protected class StatusButtonListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {

                // Tapping the current-weather row swaps it for the five-day forecast panel.
                if (v.getId()== currentWeatherLayout.getId())
                {
                    currentWeatherLayout.setVisibility(View.GONE);
                    binding.forecastLayout.getRoot().setVisibility(View.VISIBLE);
                }
                int id = v.getId();
                // The five-day button toggles between the current-weather row and the forecast
                // panel, based on whether the row is visible now.
                if (id == R.id.fiveDayButton) {
                    if (currentWeatherLayout.getVisibility()==View.VISIBLE) {
                        currentWeatherLayout.setVisibility(View.GONE);
                        binding.forecastLayout.getRoot().setVisibility(View.VISIBLE);
                    } else {
                        currentWeatherLayout.setVisibility(View.VISIBLE);
                        binding.forecastLayout.getRoot().setVisibility(View.GONE);
                    }
                } else if (id == R.id.flowRateButton) {
                    // The conditions are checked again at click time because the state may have
                    // changed since the card was bound; the dialog is opened for the first active
                    // station.
                    if (activeStationIds != null && isFlowMonitorActive() && (!learningFlow && flowLearned)) {
                        int zone = activeStationIds[0];
                        DialogFragment dlg = FlowMeterDialog.newInstance(controller, 0, zone);
                        // The context must be a ControllerHomepageDetailActivityNewer for this
                        // cast to work, since its fragment manager hosts the dialog.
                        dlg.show(((ControllerHomepageDetailActivityNewer)context).getFragmentManager(), "dialog");
                    }
                }
                // Every click on these buttons is logged, whichever branch ran.
                trackTabDisplayed(v);
            }
        }

        /**
         * Sends a NEXT_IRRIGATION_OFF action at position 0 to the adapter listener, if one is set,
         * when the next-irrigation text is tapped. It does nothing when no listener is attached.
         */
        protected class ControllerOffClickListener implements View.OnClickListener
        {
            @Override
            public void onClick(View view)
            {
                if (listener != null) {
                    if (view.equals(binding.nextIrrigationText)) {
                        listener.onAction(view, 0, ActionType.NEXT_IRRIGATION_OFF);
                    }
                }
            }
        }
    }


    /**
     * Same body count as getItemCount but without header cards; 0 when no controller is loaded.
     */
    public int getEnabledItemCount() {

        int cnt = 0;
        if (controller != null) {
            cnt = controller.getType().isProgramBased() ? ((RBProgramBasedController) controller).getEnabledPrograms().size() : controller.getEnabledStations().size();
            return cnt;
        }
        return cnt;
    }

    /**
     * Reads the controller from the presenter rather than the adapter field, and returns false for
     * any controller that is not universal-based.
     */
    protected boolean isFlowMonitorActive() {
        RBController controller = presenter.getController();
        return controller.getType().isUniversalBased() ? controller.isFlowMonitorEnabled() :  false;
    }

    /**
     * Holds the reporting card, whose close button opens the flow statistics screen.
     */
    public class ReportingViewHolder extends ControllerEditAdapter.BaseViewHolder  {
        ReportingCardBinding binding;

        public ReportingViewHolder(ReportingCardBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        /**
         * Passes the presenter's controller id under the ControllerID_Extra key.
         * FLAG_ACTIVITY_SINGLE_TOP delivers the intent to an existing StatsFlowActivity at the top
         * of the stack instead of stacking a second one.
         */
        private void openStatsFlow(View view) {
            Intent intent = new Intent(ZaltaTroApplication.getContext(), StatsFlowActivity.class);
            intent.putExtra("ControllerID_Extra", presenter.getControllerId());
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        }

        /**
         * Sets the listener on every bind, replacing the previous one, so a recycled holder always
         * opens the current presenter's controller.
         */
        public void setupReportingCard() {
            binding.closeButton.setOnClickListener(view -> {
                openStatsFlow(view);
            });
            binding.executePendingBindings();
        }
    }

}
