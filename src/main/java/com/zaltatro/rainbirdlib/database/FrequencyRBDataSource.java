package com.zaltatro.rainbirdlib.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.zaltatro.rainbirdlib.model.RBFrequency;
import com.zaltatro.rainbirdlib.model.RBSoil;
import com.zaltatro.rainbirdlib.utilities.BitParsingUtility;

/**
 * Provides basic CRUD operations for RBFrequency database and persistence
 */
public class FrequencyRBDataSource extends RBDataSource {

    /**
     * Constructor
     */
    public FrequencyRBDataSource() {
        // Column order here fixes the cursor indexes read in cursorToFrequency, so a column added
        // or moved must be matched there. "Frequency" is the table and "id" the key column.
        super(new String[]{"id", "type", "nextWateringDate", "wateringCycle", "customFrequency", "programId", "stationId", "soilType", "flowRate", "flowUnit"}, "Frequency", "id");
    }

    /**
     * Converts the database cursor result to a RBFrequency object.
     */
    private RBFrequency cursorToFrequency(Cursor cursor) {
        RBFrequency frequency = new RBFrequency();
        frequency.setId(cursor.getLong(0));
        // The type is stored by enum name, so renaming a FrequencyType constant makes valueOf
        // throw on existing rows.
        frequency.setType(RBFrequency.FrequencyType.valueOf(cursor.getString(1)));
        // The nextWateringDate column holds the days-remaining count and not a date.
        frequency.setDaysRemaining(cursor.getInt(2));
        frequency.setCyclicDays(cursor.getInt(3));
        // customFrequency holds the day set as a hex string written by booleanArrayToHexString in
        // populateContentValues.
        frequency.setCustomDays(BitParsingUtility.getDaysSetBoolArrayFromHex(cursor.getString(4)));
        frequency.setProgramId(cursor.getLong(5));
        frequency.setStationId(cursor.getLong(6));
        // Soil type is stored as an int and mapped back through SoilType.valueOf(int), while the
        // write side stores SoilType.value.
        frequency.soil.Type = RBSoil.SoilType.valueOf(cursor.getInt(7));
        frequency.flowRate = cursor.getInt(8);
        frequency.flowUnit = cursor.getInt(9);
        return frequency;
    }

    /**
     * Populates Content Values used to interact with the database.
     *
     * @param type               The FrequencyType of the frequency.
     * @param daysRemaining      The days till next watering.
     * @param cyclicDays         If cyclic frequency, the number of days in frequency.
     * @param dayOfWeekSet       If dow, then which days.
     * @param programId          The RBId of the program the new frequency belongs to.
     * @param stationId          The RBId of the station the new frequency belongs to.
     * @param soilType           The soilType of zone/station/program
     * @param controlledFlowRate The controlled flow rate of zone/station
     * @param controlledFlowUnit The unit of the controlled flow rate
     * @return The Content Values used to interact with the database.
     */
    private ContentValues populateContentValues(RBFrequency.FrequencyType type, int daysRemaining, int cyclicDays, boolean[] dayOfWeekSet, long programId, long stationId, int soilType, int controlledFlowRate, int controlledFlowUnit) {

        ContentValues values = new ContentValues();
        // Stored as the enum name so that cursorToFrequency can rebuild it with
        // FrequencyType.valueOf.
        values.put("type", type.name());
        values.put("nextWateringDate", daysRemaining);
        values.put("wateringCycle", cyclicDays);
        values.put("customFrequency", BitParsingUtility.booleanArrayToHexString(dayOfWeekSet));
        values.put("programId", programId);
        values.put("stationId", stationId);
        values.put("soilType", soilType);
        values.put("flowRate", controlledFlowRate);
        values.put("flowUnit", controlledFlowUnit);
        return values;
    }

    /**
     * Performs a create operation on the database using the parameters.
     *
     * @param type               The FrequencyType of the frequency.
     * @param daysRemaining      The days till next watering.
     * @param cyclicDays         If cyclic frequency, the number of days in frequency.
     * @param dayOfWeekSet       If dow, then which days.
     * @param programId          The RBId of the program the new frequency belongs to.
     * @param stationId          The RBId of the station the new frequency belongs to.
     * @param soilType           The soilType of zone/station/program
     * @param controlledFlowRate The controlled flow rate of zone/station
     * @param controlledFlowUnit The unit of the controlled flow rate
     * @return The persisted frequency object.
     */
    public RBFrequency createFrequency(RBFrequency.FrequencyType type, int daysRemaining, int cyclicDays, boolean[] dayOfWeekSet, long programId, long stationId, int soilType, int controlledFlowRate, int controlledFlowUnit) {

        RBFrequency frequency = null;
        ContentValues values = populateContentValues(type, daysRemaining, cyclicDays, dayOfWeekSet, programId, stationId, soilType, controlledFlowRate, controlledFlowUnit);

        try {
            // createObject returns the inserted row with the cursor already on its first row, so
            // it can be mapped directly.
            Cursor cursor = createObject(values);
            frequency = cursorToFrequency(cursor);
            cursor.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Null when the insert or read-back raised an SQLException.
        return frequency;
    }

    /**
     * Performs a delete operation on the database using the frequency parameter
     *
     * @param frequency The frequency to delete.
     */
    public void deleteFrequency(RBFrequency frequency) {
        // A null frequency is ignored here, whereas the other delete methods pass their argument
        // straight on.
        if (frequency != null) deleteObject(frequency);
    }

    /**
     * Retrieves the associated frequency of the parent (program or station).
     *
     * @param parentId    The id of the parent object (program/station) that has an associated frequency.
     * @param parentTable The tableName of the parent object calling this function.
     * @return The associated frequency of the parent object (program or station).
     */
    public RBFrequency getFrequencyFromParentId(long parentId, String parentTable) {

        RBFrequency frequency = null;
        // An empty column name marks an unknown parent table, and in that case no query runs and
        // null is returned.
        String associatedColumn = "";

        if (parentTable.equals("Program")) {
            associatedColumn = "programId";
        } else if (parentTable.equals("Station")) {
            associatedColumn = "stationId";
        }

        if (associatedColumn.length() > 0) {
            try {
                Cursor cursor = getObjectByParentId(parentId, associatedColumn);
                if (cursor.getCount() == 0) {
                    cursor.close();
                    return null;
                }
                // Only the first matching row is mapped, so a parent with several frequency rows
                // yields just one.
                frequency = cursorToFrequency(cursor);
                cursor.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return frequency;
    }

    /**
     * Retrieves a frequency object with an id.
     *
     * @param id The id of the frequency to be retrieved
     * @return The frequency object with the associated id.
     */
    public RBFrequency getFrequencyWithId(long id) {
        RBFrequency frequency = null;
        try {
            // As in getFrequencyFromParentId, an unknown id yields a cursor with no row, and in
            // that case null is returned.
            Cursor cursor = getObject(id);
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            frequency = cursorToFrequency(cursor);
            cursor.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return frequency;
    }

    /**
     * Updates the database with the variables associated with passed frequency object.
     *
     * @param frequency The frequency to updated in the database.
     */
    public void updateFrequency(RBFrequency frequency) {
        ContentValues values = populateContentValues(frequency.getType(), frequency.getDaysRemaining(), frequency.getCyclicDays(), frequency.getCustomDays(), frequency.getProgramId(), frequency.getStationId(), frequency.soil.Type.value, frequency.flowRate, frequency.flowUnit);
        updateObject(values, frequency);
    }
}
