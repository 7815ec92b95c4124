/*
 * Persists RBStationProgram links, each pairing a station with a program and carrying that link's
 * run time, in the StationProgram table. Lists by station or by program share one helper that
 * walks a base-class cursor. Single lookups by both ids exist in two forms, one through a raw SQL
 * query and one through the base class's column-value lookup. Writes build ContentValues from the
 * three data columns, and deleteStationProgramsForStationId loads a station's links and removes
 * them one at a time.
 */
package com.zaltatro.rainbirdlib.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.zaltatro.rainbirdlib.Solem.ble.Log;
import com.zaltatro.rainbirdlib.model.RBStationProgram;

import java.util.ArrayList;

public class StationProgramRBDataSource extends RBDataSource
{
    public StationProgramRBDataSource()
    {
        super( new String[]{
                        "id",
                        "stationId",
                        "programId",
                        "runTime"
                },
                "StationProgram",
                "id" );
    }

    /**
     * Reads by position, so indexes 0 to 3 must match id, stationId, programId, runTime; the raw
     * query below relies on select * returning the table's columns in that same order.
     */
    private RBStationProgram cursorToStationProgram( Cursor cursor )
    {
        RBStationProgram stationProgram = new RBStationProgram();

        stationProgram.setId( cursor.getLong( 0 ) );
        stationProgram.setStationId( cursor.getLong( 1 ) );
        stationProgram.setProgramId( cursor.getLong( 2 ) );
        stationProgram.setRunTime( cursor.getInt( 3 ) );

        return stationProgram;
    }

    /**
     * Gives an empty list, never null, when nothing matches or an SQLException is caught.
     */
    private ArrayList<RBStationProgram> getStationProgramForParent( final long parentId,
                                                                    final String parentColumn )
    {
        ArrayList<RBStationProgram> stationPrograms = new ArrayList<RBStationProgram>();

        try
        {
            final Cursor cursor = getObjectByParentId( parentId, parentColumn );

            if( cursor.getCount() == 0 )
            {
                cursor.close();
                return stationPrograms;
            }

            // Maps before advancing, so the cursor is expected to be positioned on its first row
            // already.
            do
            {
                RBStationProgram stationProgram = this.cursorToStationProgram( cursor );
                stationPrograms.add( stationProgram );
            }
            while( cursor.moveToNext() );

            cursor.close();
            return stationPrograms;
        }
        catch( SQLException e )
        {
            e.printStackTrace();
        }

        return stationPrograms;
    }

    private ContentValues populateContentValues( long stationId, long programId, int runTime )
    {
        final ContentValues stationValues = new ContentValues();
        stationValues.put( "stationId", stationId );
        stationValues.put( "programId", programId );
        stationValues.put( "runTime", runTime );

        return stationValues;
    }

    /**
     * Returns the link as read back through createObject's cursor, or null if SQLException is
     * thrown.
     */
    public RBStationProgram createStationProgram( long stationId, long programId, int runTime )
    {
        ContentValues stationProgramValues = this.populateContentValues( stationId, programId, runTime );

        RBStationProgram stationProgram = null;

        try
        {
            Cursor cursor = this.createObject( stationProgramValues );
            stationProgram = cursorToStationProgram( cursor );

            cursor.close();
        }
        catch( SQLException e )
        {
            e.printStackTrace();
        }

        return stationProgram;
    }

    public void deleteStationProgram( RBStationProgram stationProgram )
    {
        this.deleteObject( stationProgram );
    }

    /**
     * With no links for the station the loop does nothing; otherwise each link is removed by its
     * own deleteObject call.
     */
    public void deleteStationProgramsForStationId( long stationId )
    {
        ArrayList<RBStationProgram> stationPrograms = getStationProgramForStation( stationId );
        for( RBStationProgram sp : stationPrograms )
        {
            deleteStationProgram( sp );
        }
    }

    /**
     * Returns null both when no row matches and when the query throws; if several rows match, only
     * the first one is returned.
     */
    public RBStationProgram getStationProgramByStationAndProgram( long stationId, long programId )
    {
        final String query = "select * from StationProgram where stationId = ? AND programId = ?";
        try
        {
            Cursor cursor = database.rawQuery( query, new String[]{ String.valueOf( stationId ), String.valueOf( programId ) } );

            if( cursor.getCount() == 0 )
            {
                cursor.close();
                return null;
            }

            // A cursor from rawQuery starts before the first row, so this move is needed before
            // any column is read.
            cursor.moveToFirst();
            RBStationProgram stationProgram = this.cursorToStationProgram( cursor );
            cursor.close();

            return stationProgram;
        }
        catch( SQLException e )
        {
            Log.e( "StationProgDS", e.getMessage() + "" );
        }
        return null;
    }

    public RBStationProgram getStationProgramForParents( final long stationId, final long programId )
    {
        RBStationProgram stationProgram = null;
        try
        {
            // Unlike the raw query above, this cursor is read without moveToFirst, so this path
            // depends on getObjectByColumnValue returning it already positioned.
            final Cursor cursor = getObjectByColumnValue(
                    new String[]{ String.valueOf( stationId ), String.valueOf( programId ) },
                    new String[]{ "stationId", "programId" } );

            if( cursor.getCount() == 0 )
            {
                cursor.close();
                return null;
            }

            stationProgram = this.cursorToStationProgram( cursor );
            cursor.close();
        }
        catch( SQLException e )
        {
            e.printStackTrace();
        }

        return stationProgram;
    }

    public ArrayList<RBStationProgram> getStationProgramForProgram( final long programId )
    {
        return this.getStationProgramForParent( programId, "programId" );
    }

    public ArrayList<RBStationProgram> getStationProgramForStation( final long stationId )
    {
        return this.getStationProgramForParent( stationId, "stationId" );
    }

    public boolean updateStationProgram( RBStationProgram stationProgram )
    {
        ContentValues stationProgramValues = this.populateContentValues( stationProgram.getStationId(),
                stationProgram.getProgramId(), stationProgram.getRunTime() );

        // A false result is logged and passed back to the caller unchanged.
        boolean updateRes = this.updateObject( stationProgramValues, stationProgram );
        if( !updateRes )
        {
            Log.d( "StationProgRB", "Failed to update station program!" );
        }

        return updateRes;
    }
}
