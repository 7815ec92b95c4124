package com.zaltatro.rainbirdlib.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.zaltatro.rainbirdlib.model.RBFrequency;
import com.zaltatro.rainbirdlib.model.RBProgram;
import com.zaltatro.rainbirdlib.model.RBSoil;
import com.zaltatro.rainbirdlib.model.RBStartTime;
import com.zaltatro.rainbirdlib.model.RBStationProgram;

import java.util.ArrayList;

/**
 * Provides basic CRUD operations for RBProgram database and persistence
 */
public class ProgramRBDataSource extends RBDataSource {

    /**
     * Constructor
     */
    public ProgramRBDataSource() {
        // Column order fixes the indexes read in cursorToProgram. Programs belong to a controller
        // through controllerId.
        super(new String[]{"id", "name", "imageName", "programNumber", "seasonalAdjust", "weatherCorrection", "permanentDaysOff", "simulstationsMax", "controllerId"}, "Program", "id");
    }

    /**
     * Converts the database cursor result to a RBProgram object.
     */
    private RBProgram cursorToProgram(Cursor cursor) {
        RBProgram program = new RBProgram();
        program.setId(cursor.getLong(0));
        program.setName(cursor.getString(1));
        program.setImageName(cursor.getString(2));
        program.setNumber(cursor.getInt(3));
        program.setSeasonalAdjust(cursor.getInt(4));
        program.setWeatherCorrectionEnabled(cursor.getInt(5) == 1);
        program.setPermanentDaysOff(cursor.getInt(6));
        program.setSimulstationsMax(cursor.getInt(7));
        program.setController(cursor.getLong(8));
        // Each mapped program loads its stations, start times and frequency with further queries,
        // so mapping one row issues several more.
        program.setStations(new StationProgramRBDataSource().getStationProgramForProgram(program.getId()));
        program.setStartTimes(new StartTimeRBDataSource().getStartTimeForProgram(program.getId()));

        FrequencyRBDataSource frequencyDataSource = new FrequencyRBDataSource();
        program.setFrequency(frequencyDataSource.getFrequencyFromParentId(program.getId(), getTable()));
        // A program without a frequency gets a default CUSTOM one with cycle 2, no days set, no
        // station, no soil and zero flow, so callers always see a frequency when the insert
        // succeeds.
        if (program.getFrequency() == null) {
            frequencyDataSource.createFrequency(RBFrequency.FrequencyType.CUSTOM, 0, 2, new boolean[7], program.getId(), 0, RBSoil.SoilType.None.value, 0, 0);
        }
        // The frequency is re-read after the possible insert so that the program holds the
        // persisted row.
        program.setFrequency(frequencyDataSource.getFrequencyFromParentId(program.getId(), getTable()));
        return program;
    }

    /**
     * Populates Content Values used to interact with the database.
     *
     * @param name                The name of the program.
     * @param imageName           The image name of the program.
     * @param programNumber       The program number/index of the program.
     * @param seasonalAdjust      The seasonal adjust amount of the program.
     * @param weatherCorrection   If the program should be influenced by weather sensor data.
     * @param permanentDaysOff    The permanentDaysOff of the program.
     * @param controllerId        The controller Id of the controller the program will belong to.
     * @param programSimulstation The max # of simulstations a program can turn on at once
     * @return The Content Values used to interact with the database.
     */
    private ContentValues populateContentValues(String name, String imageName, int programNumber, int seasonalAdjust, boolean weatherCorrection, int permanentDaysOff, long controllerId, int programSimulstation) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("imageName", imageName);
        values.put("programNumber", programNumber);
        values.put("seasonalAdjust", seasonalAdjust);
        values.put("weatherCorrection", weatherCorrection ? 1 : 0);
        values.put("permanentDaysOff", permanentDaysOff);
        values.put("simulstationsMax", programSimulstation);
        values.put("controllerId", controllerId);

        return values;
    }

    /**
     * Database create function
     *
     * @param name                The name of the program.
     * @param imageName           The image name of the program.
     * @param programNumber       The program number/index of the program.
     * @param seasonalAdjust      The seasonal adjust amount of the program.
     * @param weatherCorrection   If the program should be influenced by weather sensor data.
     * @param permanentDaysOff    The permanentDaysOff of the program.
     * @param controllerId        The controller Id of the controller the program will belong to.
     * @param startTimeCount      The number of start times objects to be associated with the program.
     * @param programSimulstation The max # of simulstations a program can turn on
     * @return The created object
     */
    public RBProgram createProgram(String name, String imageName, int programNumber, int seasonalAdjust, boolean weatherCorrection, int permanentDaysOff, long controllerId, int startTimeCount, int programSimulstation) {
        RBProgram program = null;
        ContentValues values = populateContentValues(name, imageName, programNumber, seasonalAdjust, weatherCorrection, permanentDaysOff, controllerId, programSimulstation);

        try {
            Cursor cursor = createObject(values);
            // cursorToProgram also creates the default frequency row, so a new program gets one
            // here.
            program = cursorToProgram(cursor);
            cursor.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (program != null) {

            StartTimeRBDataSource startTimeDataSource = new StartTimeRBDataSource();
            // populate program with the number of start times specified
            for (int i = 0; i < startTimeCount; i++) {
                // Each start time is created as RBProgram.START_OFF and bound to the new program
                // id.
                startTimeDataSource.createStartTime(RBProgram.START_OFF, 0, program.getId());
            }

            // The start times are reloaded because cursorToProgram read them before any existed.
            program.setStartTimes(startTimeDataSource.getStartTimeForProgram(program.getId()));

        }

        return program;
    }

    /**
     * Database delete function
     *
     * @param program The program being deleted.
     */
    public void deleteProgram(RBProgram program) {
        // The program row is deleted first, then its start times and station links, all taken from
        // the in-memory object. Its frequency row is not deleted here.
        deleteObject(program);
        StartTimeRBDataSource startTimeRBDataSource = new StartTimeRBDataSource();
        for (RBStartTime startTime : program.getStartTimes()) {
            startTimeRBDataSource.deleteStartTime(startTime);
        }
        removeAllStationsForProgram(program);
    }

    /**
     * Database select function
     *
     * @param id Id associated with the database entry.
     * @return The found database entry.
     */
    public RBProgram getProgramWithId(long id) {
        RBProgram program = null;
        try {
            Cursor cursor = getObject(id);
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            program = cursorToProgram(cursor);
            cursor.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return program;
    }

    /**
     * Database select function
     *
     * @param controllerId The parent's id
     * @return The found database entries, or null if none found.
     */
    public ArrayList<RBProgram> getProgramsFromParentId(long controllerId) {
        ArrayList<RBProgram> programs = new ArrayList<RBProgram>();

        try {
            Cursor cursor = getObjectByParentId(controllerId, "controllerId");
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            do {
                programs.add(cursorToProgram(cursor));
            } while (cursor.moveToNext());
            cursor.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return programs;
    }

    /**
     * Database delete function
     *
     * @param program The program who's stations are being deleted.
     */
    public void removeAllStationsForProgram(RBProgram program) {
        StationProgramRBDataSource dataSource = new StationProgramRBDataSource();
        for (RBStationProgram station : program.getStationProgramList()) {
            dataSource.deleteStationProgram(station);
        }
    }

    /**
     * Database update function
     *
     * @param program The program to be updated.
     */
    public void updateProgram(RBProgram program) {
        ContentValues values = populateContentValues(program.getName(), program.getImageName(), program.getNumber(), program.getSeasonalAdjust(), program.isWeatherCorrectionEnabled(), program.getPermanentDaysOff(), program.getController(), program.getSimulstationsMax());

        StartTimeRBDataSource startTimeDataSource = new StartTimeRBDataSource();
        for (RBStartTime startTime : program.getStartTimes()) {
            // Child rows are written before the program row, and the frequency must be non-null
            // because updateFrequency dereferences it.
            startTimeDataSource.updateStartTime(startTime);
        }

        new FrequencyRBDataSource().updateFrequency(program.getFrequency());

        updateObject(values, program);
    }
}
