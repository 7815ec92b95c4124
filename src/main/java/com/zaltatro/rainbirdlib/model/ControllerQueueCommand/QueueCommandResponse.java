/*
 * Base for queue-status replies, holding the page, irrigation type, count of running stations and
 * remaining time as plain fields with getters and setters; subclasses add their own station data.
 */
package com.zaltatro.rainbirdlib.model.ControllerQueueCommand;

public abstract class QueueCommandResponse {
	/**
	 * Expected values of irrigationType; setIrrigationType stores any int without checking it
	 * against these.
	 */
	public static final int IRRIGATION_TYPE_CANCELLED = 0;
	public static final int IRRIGATION_TYPE_AUTOMATIC = 1;
	public static final int IRRIGATION_TYPE_MANUAL = 2;
	public static final int IRRIGATION_TYPE_NO_EVENT = 3;
	
	private int page;
	private int irrigationType;
	private int stationsRunning;

	private int remainingTime;
	
	public int getIrrigationType() {
		return irrigationType;
	}
	public int getPage() {
		return page;
	}
	public int getRemainingTime() {
		return remainingTime;
	}
	public int getStationsRunning() {
		return stationsRunning;
	}
	public void setIrrigationType(int irrigationType) {
		this.irrigationType = irrigationType;
	}
	public void setPage(int page) {
		this.page = page;
	}

	public void setRemainingTime(int remainingTime) {
		this.remainingTime = remainingTime;
	}
	public void setStationsRunning(int stationsRunning) {
		this.stationsRunning = stationsRunning;
	}
}
