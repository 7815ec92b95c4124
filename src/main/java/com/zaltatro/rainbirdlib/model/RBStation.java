package com.zaltatro.rainbirdlib.model;

import java.io.Serializable;

public class RBStation extends RBDataModel implements Serializable, Comparable<RBStation> {

	public String imageName;

	public int stationNumber;

	public boolean sensorEnabled;

	public int seasonalAdjust;

	public int scheduledRunTime;

	public int runTime;

	public String name;

	public boolean enabled;

	public boolean weatherCorrectionEnabled;

	
	public long controller;

	private boolean useMasterValve;

	public RBFlow flow = null;

	/**
	 * Copies name, run time, sensor, master valve and flow only; the flow object is shared, not
	 * duplicated.
	 */
	public void copyFieldsTo(RBStation station) {
		station.setName(getName());
		station.setRunTime(getRunTime());
		station.setSensorEnabled(isSensorEnabled());
		station.setUseMasterValve(useMasterValve());
		station.setFlow(getFlow());
	}

	/**
	 * Returns the controller.
	 * 
	 * @return the controller
	 */
	public long getController() {
		return controller;
	}

	public RBFlow getFlow() {
		return flow;
	}

	/**
	 * Returns the imageName.
	 * 
	 * @return the imageName
	 */
	public String getImageName() {
		return imageName;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the runTime.
	 * 
	 * @return the runTime
	 */
	public int getRunTime() {
		return runTime;
	}

	/**
	 * Returns the scheduledRunTime.
	 * 
	 * @return the scheduledRunTime
	 */
	public int getScheduledRunTime() {
		return scheduledRunTime;
	}

	/**
	 * Returns the seasonalAdjust.
	 * 
	 * @return the seasonalAdjust
	 */
	public int getSeasonalAdjust() {
		return seasonalAdjust;
	}

	/**
	 * Returns the stationNumber.
	 * 
	 * @return the stationNumber
	 */
	public int getStationNumber() {
		return stationNumber;
	}

	/**
	 * A null name on either side always counts as different; only name, master valve and sensor
	 * are compared.
	 */
	public boolean isDifferent(RBStation station) {
		if ((getName() == null || station.getName() == null) ? true : !station
				.getName().equals(this.getName())) {
			return true;
		}
		if (station.useMasterValve() != useMasterValve()) {
			return true;
		}

		if (station.isSensorEnabled() != isSensorEnabled()) {
			return true;
		}

		return false;
	}

	/**
	 * Returns the enabled.
	 * 
	 * @return the enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Returns the sensorEnabled.
	 * 
	 * @return the sensorEnabled
	 */
	public boolean isSensorEnabled() {
		return sensorEnabled;
	}

	public boolean isWeatherCorrectionEnabled() {
		return weatherCorrectionEnabled;
	}

	/**
	 * Clears only the run time; other fields stay as they are.
	 */
	public void reset() {
		setRunTime(0);
	}

	/**
	 * Sets the controller.
	 * 
	 * @param controller
	 *            the controller to set
	 */
	public void setController(long controller) {
		this.controller = controller;
	}

	/**
	 * Sets the enabled.
	 * 
	 * @param enabled
	 *            the enabled to set
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setFlow(RBFlow flow) {
		this.flow = flow;
	}

	/**
	 * Sets the imageName.
	 * 
	 * @param imageName
	 *            the imageName to set
	 */
	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Sets the runTime.
	 * 
	 * @param runTime
	 *            the runTime to set
	 */
	public void setRunTime(int runTime) {
		this.runTime = runTime;
	}

	/**
	 * Sets the scheduledRunTime.
	 * 
	 * @param scheduledRunTime
	 *            the scheduledRunTime to set
	 */
	public void setScheduledRunTime(int scheduledRunTime) {
		this.scheduledRunTime = scheduledRunTime;
	}

	/**
	 * Sets the seasonalAdjust.
	 * 
	 * @param seasonalAdjust
	 *            the seasonalAdjust to set
	 */
	public void setSeasonalAdjust(int seasonalAdjust) {
		this.seasonalAdjust = seasonalAdjust;
	}

	/**
	 * Sets the sensorEnabled.
	 * 
	 * @param sensorEnabled
	 *            the sensorEnabled to set
	 */
	public void setSensorEnabled(boolean sensorEnabled) {
		this.sensorEnabled = sensorEnabled;
	}

	/**
	 * Sets the stationNumber.
	 * 
	 * @param stationNumber
	 *            the stationNumber to set
	 */
	public void setStationNumber(int stationNumber) {
		this.stationNumber = stationNumber;
	}

	public void setUseMasterValve(boolean useMasterValve) {
		this.useMasterValve = useMasterValve;
	}

	public void setWeatherCorrectionEnabled(boolean weatherCorrectionEnabled) {
		this.weatherCorrectionEnabled = weatherCorrectionEnabled;
	}

	@Override
	public String toString() {
		return getName();
	}

	public boolean useMasterValve() {
		return this.useMasterValve;
	}

	/**
	 * Sorts by station number ascending.
	 */
	@Override
	public int compareTo(RBStation another) {
		return this.getStationNumber() - another.getStationNumber();
	}

	@Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RBStation rbStation = (RBStation) o;

        return !(getStationNumber() != rbStation.stationNumber);
    }
}
