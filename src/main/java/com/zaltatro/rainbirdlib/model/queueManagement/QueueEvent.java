/*
 * Represents one scheduled run of a station or program on a controller and formats it for display.
 * Setting the scheduled start, through the full constructor or setOriginalScheduledStartDate,
 * derives the end date and splits the total duration in minutes into the parts before and after
 * midnight. toString and toStringShort compare the start against controllerDate to label it today,
 * tomorrow, yesterday or a weekday, then fill localized string resources.
 */
package com.zaltatro.rainbirdlib.model.queueManagement;

import android.content.Context;

import com.zaltatro.rainbirdlib.R;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.model.RBDataModel;
import com.zaltatro.rainbirdlib.utilities.StringUtils;

import org.joda.time.DateTime;
import org.joda.time.Interval;

import org.joda.time.base.AbstractDateTime;

import java.util.Locale;

public class QueueEvent extends RBDataModel{
    private long controllerId;
    public boolean multiday;
    /**
     * lastStartDate is overwritten with the original start each time the end date is recomputed.
     */
    public DateTime controllerDate, lastStartDate, originalScheduledStartDate, originalScheduledEndDate;
    public long station = 0, program = 0, day1Runtime, day2Runtime, totalDuration; //day runtimes are total time before and after midnight respectively
    
	/**
	 * End date and day runtimes are derived at once, so originalScheduledStartDate must not be
	 * null.
	 */
	public QueueEvent(long controllerId, DateTime controllerDate, DateTime originalScheduledStartDate, long program, long station, long totalDuration) {
		super();
		this.controllerId = controllerId;
		this.controllerDate = controllerDate;
		this.originalScheduledStartDate = originalScheduledStartDate;
		this.program = program;
		this.station = station;
		this.totalDuration = totalDuration;
		this.lastStartDate = originalScheduledStartDate;
		calculateEndDateAndMultiday();

	}
	/**
	 * Leaves the start date null, which toString reports with the failedToFind text; end date and
	 * day runtimes stay unset until a start date is set.
	 */
	public QueueEvent() {
		super();
		controllerDate = null;
		lastStartDate = null;
		station = 0;
		program = 0;
	}
	//for Chinese, moves the last two characters of the time string to the front
	private String modifyIfChinese(String string){
		int languageBuffer = 2;
		String newString = "";
		if(Locale.getDefault().getLanguage().equals("zh")){
			int firstBuffer = string.length() - languageBuffer;
			newString += string.substring(firstBuffer);
			newString += string.substring(0,firstBuffer).trim();
		}
		else{
			newString = string;
		}
		return newString;
	}

	public void calculateEndDateAndMultiday(){
		lastStartDate = originalScheduledStartDate;
		originalScheduledEndDate = lastStartDate.plusMinutes((int) totalDuration);
		
		// Comparing day of year also catches a year rollover, since the last day of one year and
		// the first day of the next have different numbers.
		if(originalScheduledStartDate.getDayOfYear() != originalScheduledEndDate.getDayOfYear()){
			multiday = true;
			AbstractDateTime fiftySnowChangeMidnightInDay1 = originalScheduledStartDate.withTimeAtStartOfDay().plusDays(1);
			// Midnight has minute-of-day 0, so day2Runtime is the end's minute of day: a start at
			// 23:30 with 90 minutes ends at 01:00, giving 60 here and 30 for day1Runtime.
			day2Runtime = (originalScheduledEndDate.getMinuteOfDay() - fiftySnowChangeMidnightInDay1.getMinuteOfDay());
			day1Runtime = (int) totalDuration - this.day2Runtime;
		}
		else{
			multiday = false;
			day1Runtime = (int) totalDuration;
			day2Runtime = 0;
		}
	}
	public DateTime getControllerDate() {
		return controllerDate;
	}
	public long getControllerId() {
		return controllerId;
	}
	public long getDay1Runtime() {
		return day1Runtime;
	}
	public long getDay2Runtime() {
		return day2Runtime;
	}
	public DateTime getLastStartDate() {
		return lastStartDate;
	}
	public DateTime getOriginalScheduledEndDate() {
		return originalScheduledEndDate;
	}
	public DateTime getOriginalScheduledStartDate() {
		return originalScheduledStartDate;
	}
	public long getProgram() {
		return program;
	}
	public long getStation() {
		return station;
	}
	public long getTotalDuration() {
		return totalDuration;
	}
	public boolean isMultiday() {
		return multiday;
	}
	public void setControllerDate(DateTime controllerDate) {
		this.controllerDate = controllerDate;
	}
	public void setControllerId(long controllerId) {
		this.controllerId = controllerId;
	}
	public void setDay1Runtime(long day1Runtime) {
		this.day1Runtime = day1Runtime;
	}
	public void setDay2Runtime(long day2Runtime) {
		this.day2Runtime = day2Runtime;
	}
	public void setLastStartDate(DateTime lastStartTime) {
		this.lastStartDate = lastStartTime;
	}
	public void setMultiday(boolean multiday) {
		this.multiday = multiday;
	}
	public void setOriginalScheduledEndDate(DateTime originalScheduledEndTime) {
		this.originalScheduledEndDate = originalScheduledEndTime;
	}
	
	/**
	 * Recomputes the end date and runtimes, while setTotalDuration does not, so a new duration
	 * takes effect only once the start date is set again.
	 */
	public void setOriginalScheduledStartDate(DateTime originalScheduledStartTime) {
		this.originalScheduledStartDate = originalScheduledStartTime;
		calculateEndDateAndMultiday();
	}

	public void setProgram(long program) {
		this.program = program;
	}
	public void setStation(long station) {
		this.station = station;
	}
	public void setTotalDuration(long totalDuration) {
		this.totalDuration = totalDuration;
	}
	@Override
	public String toString() {
		Context context = ZaltaTroApplication.getContext();
		if (this.getOriginalScheduledStartDate() == null) {
			return context.getString(R.string.failedToFind);
		}
		else{
			String day;
			// Today runs from controllerDate itself, not from midnight, so earlier times on the
			// same day fall through to the weekday label.
			Interval thisDate = new Interval(controllerDate, controllerDate.withTime(23, 59, 59, 0));
			DateTime tomorrowDate = controllerDate.plusDays(1);
			Interval tomorrowDay = new Interval(tomorrowDate.withTimeAtStartOfDay(), tomorrowDate.withTime(23, 59, 59, 0));
			if(thisDate.contains(this.getOriginalScheduledStartDate())){
				day = context.getString(R.string.today);
			}
			else if(tomorrowDay.contains(this.getOriginalScheduledStartDate())){
				day = context.getString(R.string.tomorrow);
			}
			else{
				// A start outside today and tomorrow, past or future, is shown as the localized
				// on-word followed by the weekday name.
				day = (context.getString(R.string.on)+" "+this.getOriginalScheduledStartDate().dayOfWeek().getAsText()).trim();
			}
			String time = this.getOriginalScheduledStartDate().toString(StringUtils.getTimeFormat());
			time = modifyIfChinese(time);

			return ZaltaTroApplication.getContext().getString(R.string.nextRun,
					StringUtils.formatRunTimeStr((int)this.getTotalDuration()),
					day,
					time);
		}
	}
	/**
	 * Needs a non-null start date and controllerDate. A start today or yesterday gets a
	 * capitalized label and any other start gets its weekday name, and the time is not reordered
	 * for Chinese.
	 */
	public String toStringShort() {
		Context context = ZaltaTroApplication.getContext();
		String day = this.getOriginalScheduledStartDate().dayOfWeek().getAsText();
		Interval thisDate = new Interval(controllerDate.withTimeAtStartOfDay(), controllerDate.withTime(23, 59, 59, 0));
		DateTime yesterdayDate = controllerDate.minusDays(1);
		Interval yesterdayDay = new Interval(yesterdayDate.withTimeAtStartOfDay(), yesterdayDate.withTime(23, 59, 59, 0));
		if(thisDate.contains(this.getOriginalScheduledStartDate())){
			day = context.getString(R.string.todayCaps);
		}
		else if(yesterdayDay.contains(this.getOriginalScheduledStartDate())){
			day = context.getString(R.string.yesterdayCaps);
		}
		String time = this.getOriginalScheduledStartDate().toString(StringUtils.getTimeFormat());
		
		return ZaltaTroApplication.getContext().getString(R.string.nextRunShort, day,
				StringUtils.formatRunTimeStr((int)this.getTotalDuration()),
				time);
	}
}
