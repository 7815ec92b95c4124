/*
 * Contract for an entity that carries its own watering schedule: frequency, start times, seasonal
 * adjust and weather correction, plus queries over which start times are valid and a way to turn
 * the whole schedule off.
 */
package com.zaltatro.rainbirdlib.model;

import java.util.ArrayList;

public interface RBScheduleObject {
	public ArrayList<RBStartTime> getStartTimes();

	public RBFrequency getFrequency();


	public void setFrequency(RBFrequency frequency);

	public void setStartTimes(ArrayList<RBStartTime> startTime);

	public int getSeasonalAdjust();

	public void setSeasonalAdjust(int seasonalAdjust);

	public ArrayList<RBStartTime> getVaildStartTimes();

	public String getStartTimeString(boolean verbose);

	public boolean scheduleIsValid();

	public RBStartTime getFirstInvalidStartTime();

	public void disable();

	public void setWeatherCorrectionEnabled(boolean enabled);

	public boolean isWeatherCorrectionEnabled();
}
