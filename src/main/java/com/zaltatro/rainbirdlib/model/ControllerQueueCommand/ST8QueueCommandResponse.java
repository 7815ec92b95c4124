/*
 * Models a queue-status reply whose child entries each carry an irrigation type, station number
 * and remaining time. addStationEntry appends one child and creates the list on first use, so
 * stationEntries stays null until the first add.
 */
package com.zaltatro.rainbirdlib.model.ControllerQueueCommand;

import java.util.ArrayList;

public class ST8QueueCommandResponse extends QueueCommandResponse {
	public int stationsQueued;
    public ArrayList<ST8QueueCommandResponse> stationEntries = null;
    public boolean isActiveIrrigation;

    private int station;
	
    public ST8QueueCommandResponse() {
		super();
	}
	
	/**
	 * The run time goes into the inherited remaining time; stationsQueued and isActiveIrrigation
	 * keep their defaults.
	 */
	public ST8QueueCommandResponse(int irrigationType, int stationNum, int runTime) {
		super();
		this.setIrrigationType(irrigationType);
		this.setStation(stationNum);
		this.setRemainingTime(runTime);
	}

	public void addStationEntry(int irrigationType, int stationNum, int runTime) {
    	if (stationEntries == null) {
    		stationEntries = new ArrayList<ST8QueueCommandResponse>();
    	}
    	ST8QueueCommandResponse entry = new ST8QueueCommandResponse();
    	entry.setRemainingTime(runTime);
    	entry.setStation(stationNum);
    	entry.setIrrigationType(irrigationType);
    	
    	stationEntries.add(entry);
	}

	public int getStation() {
		return station;
	}

	public void setStation(int station) {
		this.station = station;
	}
}
