package com.zaltatro.rainbirdlib.model;

import java.io.Serializable;

/**
 * Links a station to a program with that station's run time in the program.
 */
public class RBStationProgram extends RBDataModel implements Serializable {

	/**
	 * @return the programId
	 */
	public long getProgramId() {
		return programId;
	}

	/**
	 * @return the runTime
	 */
	public int getRunTime() {
		return runTime;
	}

	/**
	 * @param programId the programId to set
	 */
	public void setProgramId(long programId) {
		this.programId = programId;
	}

	/**
	 * @param runTime the runTime to set
	 */
	public void setRunTime(int runTime) {
		this.runTime = runTime;
	}

	public long getStationId() {
		return stationId;
	}

	public void setStationId(long stationId) {
		this.stationId = stationId;
	}

	public long programId;
	/**
	 * Run time zero means the station is skipped when queue events and flow checks are built.
	 */
	public int runTime;
	public boolean enabled;
	public long stationId;

	@Override
	public String toString() {
		return "StationId: " + this.stationId + " ProgramId: " + this.programId + " RunTime: " + this.runTime;
	}
}
