/*
 * Persists RBStation rows and, for non-basic stations, assembles the related data kept in other
 * tables: start times, frequency and flow. Reading a non-basic station creates a default frequency
 * or flow row when none exists, so a load can also write to the database. Station lists come
 * either from a controller's own rows ordered by number, or from a program's StationProgram links,
 * where each station takes its run time from the link. Updates write the related rows first and
 * the station row last, and deletion removes the image file and, on controllers that are not
 * program based, the start times before the station row.
 */
package com.zaltatro.rainbirdlib.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBFlow;
import com.zaltatro.rainbirdlib.model.RBFrequency;
import com.zaltatro.rainbirdlib.model.RBRZXStation;
import com.zaltatro.rainbirdlib.model.RBSoil;
import com.zaltatro.rainbirdlib.model.RBStartTime;
import com.zaltatro.rainbirdlib.model.RBStation;
import com.zaltatro.rainbirdlib.model.RBStationProgram;

import java.io.File;
import java.util.ArrayList;

public class StationRBDataSource extends RBDataSource
{
    public StationRBDataSource()
    {
        super( new String[]{
                "id",
                "number",
                "name",
                "imageName",
                "runTime",
                "userEnabled",
                "sensorEnabled",
                "controllerId",
                "seasonalAdjust",
                "weatherCorrectionEnabled",
                "scheduledRunTime",
                "usesMasterValve" } , "Station", "id" );
    }

    /**
     * isBasic picks the type: true gives a plain RBStation with no run time and no related rows,
     * false gives an RBRZXStation filled with start times, frequency and flow. Columns are read by
     * position and must stay in the projection order given to the super constructor.
     */
    private RBStation cursorToStation( Cursor cursor, boolean isBasic )
    {
        RBStation station;
        if( isBasic )
            station = new RBStation();
        else
            station = new RBRZXStation();
        station.setId( cursor.getLong( 0 ) );
        station.setStationNumber( cursor.getInt( 1 ) );
        station.setName( cursor.getString( 2 ) );
        station.setImageName( cursor.getString( 3 ) );

        if( !isBasic )
        {
            station.setRunTime( cursor.getInt( 4 ) );
        }

        // Flags are stored as integers and only the value 1 counts as true, so 0 or any other
        // number reads as false.
        station.setEnabled( cursor.getInt( 5 ) == 1 );
        station.setSensorEnabled( cursor.getInt( 6 ) == 1 );
        station.setController( cursor.getLong( 7 ) );
        station.setSeasonalAdjust( cursor.getInt( 8 ) );
        station.setWeatherCorrectionEnabled( cursor.getInt( 9 ) == 1 );
        station.setScheduledRunTime( cursor.getInt( 10 ) );
        station.setUseMasterValve( cursor.getInt( 11 ) == 1 );

        // The id set above is needed here, since every related lookup is keyed by this station's
        // id.
        if( !isBasic )
        {
            RBRZXStation rbrzxStation = (RBRZXStation) station;
            StartTimeRBDataSource dataSource = new StartTimeRBDataSource();
            ArrayList<RBStartTime> startTimes = dataSource.getStartTimeForStation( station.getId() );
            rbrzxStation.setStartTimes( startTimes );

            FrequencyRBDataSource frequencyDataSource = new FrequencyRBDataSource();
            // The frequency's parent is identified by this station's id together with the table
            // name from getTable(), which is "Station".
            RBFrequency frequency = frequencyDataSource.getFrequencyFromParentId( station.getId(), getTable() );
            rbrzxStation.setFrequency( frequency );
            // A missing frequency is created with a CUSTOM type, an all-false seven-element day
            // array, soil type None and this station as parent.
            if( rbrzxStation.getFrequency() == null )
            {
                frequencyDataSource.createFrequency( RBFrequency.FrequencyType.CUSTOM,
                        0,
                        2,
                        new boolean[7],
                        0L,
                        station.getId(),
                        RBSoil.SoilType.None.value,
                        0,
                        0 );
            }
            // Read again unconditionally so the station holds the stored row, including one just
            // created above.
            rbrzxStation.setFrequency( frequencyDataSource.getFrequencyFromParentId( station.getId(), getTable() ) );

            initializeFlow( rbrzxStation );
        }

        return station;
    }

    /**
     * Stations are loaded as basic objects, then take the run time stored on the link;
     * scheduledRunTime is copied from it, so a link with runTime 15 gives a station with both
     * values at 15.
     */
    private ArrayList<RBStation> getRBStationFromProgramId( long programId )
    {
        ArrayList<RBStation> stations = new ArrayList<RBStation>();
        StationProgramRBDataSource dataSource = new StationProgramRBDataSource();
        ArrayList<RBStationProgram> stationPrograms = dataSource.getStationProgramForProgram( programId );

        for( RBStationProgram station : stationPrograms )
        {
            // getStationWithId can return null for a link whose station row is gone; such links
            // are skipped.
            RBStation currentStation = this.getStationWithId( station.getStationId(), true );
            if( currentStation == null )
            {
                continue;
            }
            currentStation.setRunTime( station.getRunTime() );
            currentStation.setScheduledRunTime( currentStation.getRunTime() );

            stations.add( currentStation );
        }

        return stations;
    }

    /**
     * If no flow row exists for the station, one is created with false flags, zero values and this
     * station's id, then read back; whatever the final lookup returns is set on the station.
     */
    private void initializeFlow( RBRZXStation station )
    {
        FlowRBDataSource dataSource = new FlowRBDataSource();
        RBFlow flow = dataSource.getFlowFromStationId( station.getId() );

        if( flow == null )
        {
            dataSource.createFlow( false,
                    0.0F,
                    0.0F,
                    0.0F,
                    0.0F,
                    0,
                    false,
                    false,
                    station.getId(),
                    0,
                    0 );
            flow = dataSource.getFlowFromStationId( station.getId() );
        }

        station.setFlow( flow );
    }

    private ContentValues populateContentValues(
            final int number,
            final String name,
            final String imageName,
            final int runTime,
            final boolean userEnabled,
            final boolean sensorEnabled,
            final long controllerId,
            final int seasonalAdjust,
            final boolean weatherEnabled,
            final int scheduleRunTime,
            final boolean usesMasterValve )
    {
        ContentValues stationValues = new ContentValues();
        stationValues.put( "number", number );
        stationValues.put( "name", name );
        stationValues.put( "imageName", imageName );
        stationValues.put( "runTime", runTime );
        // Booleans are written as 1 or 0, matching how cursorToStation reads them back.
        stationValues.put( "userEnabled", userEnabled ? 1 : 0 );
        stationValues.put( "sensorEnabled", sensorEnabled ? 1 : 0 );
        stationValues.put( "controllerId", controllerId );
        stationValues.put( "seasonalAdjust", seasonalAdjust );
        stationValues.put( "weatherCorrectionEnabled", weatherEnabled ? 1 : 0 );
        stationValues.put( "scheduledRunTime", scheduleRunTime );
        stationValues.put( "usesMasterValve", usesMasterValve ? 1 : 0 );

        return stationValues;
    }

    /**
     * Returns null if the insert throws SQLException, and then no start times are created. For a
     * non-basic station, numberOfStartTimes rows are added, each set to RBRZXStation.START_OFF
     * with program id 0; for example, 4 adds four such rows.
     */
    public RBStation createStation(
            final int number,
            final String name,
            final String imageName,
            final int runTime,
            final boolean userEnabled,
            final boolean sensorEnabled,
            final long controllerId,
            final boolean isBasic,
            final int seasonalAdjust,
            final boolean weatherEnabled,
            final int scheduleRunTime,
            final int numberOfStartTimes,
            final boolean usesMasterValve )
    {
        ContentValues stationValues = this.populateContentValues(
                number,
                name,
                imageName,
                runTime,
                userEnabled,
                sensorEnabled,
                controllerId,
                seasonalAdjust,
                weatherEnabled,
                scheduleRunTime,
                usesMasterValve );

        RBStation station = null;

        try
        {
            Cursor cursor = createObject( stationValues );
            // Built as loaded stations are (with frequency and flow); isBasic only skips start times.
            station = cursorToStation( cursor, false );
            Log.d( "StationRBDataSource", "Created station " + name );

            cursor.close();
        }
        catch( SQLException e )
        {
            e.printStackTrace();
        }

        if( !isBasic && ( station != null ) )
        {
            RBRZXStation rbrzxStation = (RBRZXStation) station;
            StartTimeRBDataSource dataSource = new StartTimeRBDataSource();

            for( int i = 0; i < numberOfStartTimes; i++ )
            {
                dataSource.createStartTime( RBRZXStation.START_OFF, rbrzxStation.getId(), 0 );
            }

            // cursorToStation loaded start times before the inserts above, so the list is read
            // again to pick up the new rows and their ids.
            ArrayList<RBStartTime> startTimes = dataSource.getStartTimeForStation( station.getId() );
            rbrzxStation.setStartTimes( startTimes );
        }

        return station;
    }

    public void deleteStation( RBStation station, RBController controller )
    {
        // cleanup file if it exists
        String imageName = station.getImageName();
        // A null or empty image name skips the file step; the name is resolved in the app's
        // private file directory through getFileStreamPath.
        if( ( imageName != null ) && ( imageName.length() > 0 ) )
        {
            File filePath = ZaltaTroApplication.getContext().getFileStreamPath( station.getImageName() );
            if( filePath.exists() )
            {
                filePath.delete();
            }
        }

        // On controllers that are not program based the station must be an RBRZXStation, since it
        // is cast without a check; the start times deleted are the ones held in memory, not a
        // fresh database query.
        if( !controller.getType().isProgramBased() )
        {
            StartTimeRBDataSource dataSource = new StartTimeRBDataSource();
            ArrayList<RBStartTime> startTimes = ( (RBRZXStation) station ).getStartTimes();
            for( RBStartTime startTime : startTimes )
            {
                dataSource.deleteStartTime( startTime );
            }
        }

        // The station row is removed last, after its image file and start times.
        this.deleteObject( station );
    }

    /**
     * Returns null when no row has this id or SQLException is thrown; isBasic is passed on to
     * cursorToStation and decides whether related rows are loaded or created.
     */
    public RBStation getStationWithId( final long id, boolean isBasic )
    {
        RBStation station = null;

        try
        {
            final Cursor cursor = getObject( id );

            if( cursor.getCount() == 0 )
            {
                cursor.close();
                return null;
            }

            station = this.cursorToStation( cursor, isBasic );
            cursor.close();
        }
        catch( SQLException e )
        {
            e.printStackTrace();
        }

        return station;
    }

    /**
     * Any parentType other than "Program" or "Controller" yields an empty list. Controller
     * children are loaded as full RBRZXStation objects in ascending station number order.
     */
    public ArrayList<RBStation> getStationsFromParentId( long parentId, String parentType )
    {
        ArrayList<RBStation> stations = new ArrayList<RBStation>();

        if( parentType.equals( "Program" ) )
        {
            stations = this.getRBStationFromProgramId( parentId );
        }
        else if( parentType.equals( "Controller" ) )
        {
            try
            {
                final Cursor cursor = this.getObjectByParentId( parentId, "controllerId", "number ASC" );

                // A missing cursor from the base class is treated the same as no rows.
                if( cursor == null )
                {
                    return new ArrayList<RBStation>();
                }

                if( cursor.getCount() == 0 )
                {
                    cursor.close();
                    return new ArrayList<RBStation>();
                }

                // The first row is mapped before moveToNext, so the cursor is expected to arrive
                // on its first row.
                do
                {
                    RBStation station = this.cursorToStation( cursor, false );
                    stations.add( station );
                }
                while( cursor.moveToNext() );

                cursor.close();
            }
            catch( SQLException e )
            {
                Log.e( "StationRBDS", e.getMessage() + "" );
            }
        }

        return stations;
    }

    /**
     * For an RBRZXStation, start times, frequency and flow are written before the station row
     * itself; a plain RBStation only has its own row updated. A failed row update is logged, not
     * reported to the caller.
     */
    public void updateStation( RBStation station )
    {
        if( station instanceof RBRZXStation )
        {
            RBRZXStation rbrzxStation = (RBRZXStation) station;

            StartTimeRBDataSource dataSource = new StartTimeRBDataSource();

            for( RBStartTime startTime : rbrzxStation.getStartTimes() )
            {
                dataSource.updateStartTime( startTime );
            }

            FrequencyRBDataSource frequencyRBDataSource = new FrequencyRBDataSource();
            frequencyRBDataSource.updateFrequency( rbrzxStation.getFrequency() );

            // Create a flow record if the station has none yet
            if( station.getFlow() == null )
            {
                initializeFlow( rbrzxStation );
            }

            // If the flow was missing, initializeFlow has set it by this point, so updateFlow
            // receives the record read from the database.
            FlowRBDataSource flowRBDataSource = new FlowRBDataSource();
            flowRBDataSource.updateFlow( station.getFlow() );
        }

        final ContentValues stationValues = this.populateContentValues(
                station.getStationNumber(),
                station.getName(),
                station.getImageName(),
                station.getRunTime(),
                station.isEnabled(),
                station.isSensorEnabled(),
                station.getController(),
                station.getSeasonalAdjust(),
                station.isWeatherCorrectionEnabled(),
                station.getScheduledRunTime(),
                station.useMasterValve() );

        boolean updateRes = this.updateObject( stationValues, station );
        if( !updateRes )
        {
            Log.w( "updateStation", "Failed to update stations!" );
        }
    }

    /**
     * Stations whose controller id is 0 are attached to this controller before being saved, while
     * others keep their existing id; a null controller does nothing.
     */
    public void updateStations( RBController controller )
    {
        if( controller != null )
        {
            for( RBStation station : controller.getStations() )
            {
                if( station.getController() == 0 )
                {
                    station.setController( controller.getId() );
                }
                updateStation( station );
            }
        }
    }
}
