/*
 * Models a queue-status reply as a parent record with optional child entries of the same type.
 * addStation appends one child per station number and run time and creates the list on first use,
 * so stationEntries stays null until the first add.
 */
package com.zaltatro.rainbirdlib.model.ControllerQueueCommand;

import java.util.ArrayList;

public class MeQueueCommandResponse extends QueueCommandResponse {
	public int stationNum;
	public int runTime;
	
	//nested station entries, created on demand by addStation
    public ArrayList<MeQueueCommandResponse> stationEntries = null;
    public boolean isActiveIrrigation;
    
    private int program;
	
    public MeQueueCommandResponse() {
		super();
	}
	
	public MeQueueCommandResponse(int stationNum, int runTime) {
		super();
		this.stationNum = stationNum;
		this.runTime = runTime;
	}

	public void addStation(int stationNum, int runTime) {
    	if (stationEntries == null) {
    		stationEntries = new ArrayList<MeQueueCommandResponse>();
    	}
    	stationEntries.add(new MeQueueCommandResponse(stationNum, runTime));
	}

	public int getProgram() {
		return program;
	}

	public void setProgram(int program) {
		this.program = program;
	}
}
