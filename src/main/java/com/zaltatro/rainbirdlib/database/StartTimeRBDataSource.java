/*
 * Maps rows of the StartTime table to RBStartTime objects and back, with create, delete, update
 * and lookups by program or by station. Both lookups go through one helper that walks a cursor
 * from the base class and turns each row into an object by column position. Writes build
 * ContentValues from the same three data columns and hand them to the base class.
 */
package com.zaltatro.rainbirdlib.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.zaltatro.rainbirdlib.model.RBStartTime;

import java.util.ArrayList;

public class StartTimeRBDataSource extends RBDataSource
{
    public StartTimeRBDataSource()
    {
        super( new String[]{
                "id",
                "startTimeMinutes",
                "programId",
                "stationId",
        }, "StartTime", "id");
    }

    /**
     * Columns are read by index, so positions 0 to 3 must stay in step with the projection order
     * given to the super constructor: id, startTimeMinutes, programId, stationId.
     */
    private RBStartTime cursorToStartTime(Cursor cursor)
    {
        RBStartTime startTime = new RBStartTime();

        startTime.setId(cursor.getLong(0));
        startTime.setMinutesFromMidnight(cursor.getInt(1));
        startTime.setProgramId(cursor.getLong(2));
        startTime.setStationId(cursor.getLong(3));

        return startTime;
    }

    /**
     * Returns an empty list, never null, when no row matches or an SQLException is caught;
     * parentColumn must name a StartTime column such as "programId" or "stationId".
     */
    private ArrayList<RBStartTime> getStartTimeForParent( final long parentId, final String parentColumn )
    {
        ArrayList<RBStartTime> startTimes = new ArrayList<RBStartTime>();

        try
        {
            final Cursor cursor = getObjectByParentId( parentId, parentColumn );

            if( cursor.getCount() == 0 )
            {
                cursor.close();
                return startTimes;
            }

            // The current row is mapped before moveToNext, so the cursor must already sit on its
            // first row when getObjectByParentId returns it.
            do
            {
                RBStartTime startTime = this.cursorToStartTime( cursor );
                startTimes.add( startTime );
            }
            while( cursor.moveToNext() );

            cursor.close();
            return startTimes;
        }
        catch( SQLException e )
        {
            e.printStackTrace();
        }

        return startTimes;
    }

    private ContentValues populateContentValues( final int minutesFromMidnight, long program, long stationId )
    {
        final ContentValues stationValues = new ContentValues();
        stationValues.put( "startTimeMinutes", minutesFromMidnight );
        stationValues.put( "programId", program );
        stationValues.put( "stationId", stationId );

        return stationValues;
    }

    /**
     * The result is built from the cursor createObject returns, so it carries the id read back
     * from that row; null is returned if SQLException is thrown.
     */
    public RBStartTime createStartTime( final int minutesFromMidnight, final long stationId, final long program )
    {
        // Station and program arrive here in the opposite order to populateContentValues, so the
        // arguments are swapped in this call to keep each value in its own column.
        ContentValues startTimes = this.populateContentValues( minutesFromMidnight, program, stationId );

        RBStartTime createdTime = null;
        try
        {
            Cursor cursor = this.createObject( startTimes );
            createdTime = cursorToStartTime( cursor );
            cursor.close();
        }
        catch( SQLException e )
        {
            e.printStackTrace();
        }

        return createdTime;
    }

    public void deleteStartTime( RBStartTime stationStart )
    {
        this.deleteObject( stationStart );
    }

    public ArrayList<RBStartTime> getStartTimeForProgram( final long programId )
    {
        ArrayList<RBStartTime> times = this.getStartTimeForParent( programId, "programId" );

        return times;
    }

    public ArrayList<RBStartTime> getStartTimeForStation( final long stationId )
    {
        ArrayList<RBStartTime> times = this.getStartTimeForParent( stationId, "stationId" );

        return times;
    }

    public boolean updateStartTime( RBStartTime entry )
    {
        ContentValues startTimes = this.populateContentValues( entry.getMinutesFromMidnight(), entry.getProgramId(), entry.getStationId() );

        // A zero value is only logged at debug level; the update still goes ahead with it.
        if( entry.getMinutesFromMidnight() == 0 )
        {
            Log.d( "StartTimeRBDataSource", "Start time minutes from midnight is 0!!!!!!!!" );
        }

        return this.updateObject( startTimes, entry );
    }
}
