/*
 * Stores forecast entries for a controller in the WeatherData table and returns them ordered by
 * dateTime. Writes copy the weather fields from an RBWeatherData and take the zip code, country
 * code and controller id as separate values. The listing method also copes with an older table
 * that has no controllerId column, adding that column when the lookup fails with that error.
 */
package com.zaltatro.rainbirdlib.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.zaltatro.rainbirdlib.model.RBWeatherData;

import java.util.ArrayList;

public class WeatherRBDataSource extends RBDataSource
{
    public WeatherRBDataSource()
    {
        super( new String[]{
                        "id",
                        "low",
                        "high",
                        "description",
                        "icon",
                        "dateTime",
                        "zipCode",
                        "countryCode",
                        "controllerId",
                },
                "WeatherData",
                "id" );
    }

    /**
     * Reads by position, so indexes 0 to 8 must follow the projection order given in the
     * constructor.
     */
    private RBWeatherData cursorToWeather( Cursor cursor )
    {
        RBWeatherData weatherData = new RBWeatherData();

        weatherData.setId( cursor.getLong( 0 ) );
        weatherData.setLow( cursor.getDouble( 1 ) );
        weatherData.setHigh( cursor.getDouble( 2 ) );
        weatherData.setDescription( cursor.getString( 3 ) );
        weatherData.setIcon( cursor.getString( 4 ) );
        weatherData.setDateTime( cursor.getLong( 5 ) );
        weatherData.setZipCode( cursor.getString( 6 ) );
        weatherData.setCountryCode( cursor.getString( 7 ) );
        weatherData.setControllerId( cursor.getLong( 8 ) );

        return weatherData;
    }

    /**
     * The id is not among these values, so inserts and updates never write it from here.
     */
    private ContentValues populateContentValues( final long controllerId,
                                                 final RBWeatherData weatherData,
                                                 final String zipCode,
                                                 final String countryCode )
    {
        final ContentValues weatherValues = new ContentValues();
        weatherValues.put( "low", weatherData.getLow() );
        weatherValues.put( "high", weatherData.getHigh() );
        weatherValues.put( "description", weatherData.getDescription() );
        weatherValues.put( "icon", weatherData.getIcon() );
        weatherValues.put( "dateTime", weatherData.getDateTime() );
        weatherValues.put( "zipCode", zipCode );
        weatherValues.put( "countryCode", countryCode );
        weatherValues.put( "controllerId", controllerId );

        return weatherValues;
    }

    /**
     * On success the passed object is replaced by the row read back through createObject's cursor;
     * if SQLException is thrown, the caller gets its own object back unchanged.
     */
    public RBWeatherData createWeatherData( long controllerId,
                                            RBWeatherData weatherData,
                                            String zipCode,
                                            String countryCode )
    {
        ContentValues weatherValues = this.populateContentValues( controllerId, weatherData, zipCode, countryCode );

        try
        {
            Cursor cursor = this.createObject( weatherValues );
            weatherData = this.cursorToWeather( cursor );

            cursor.close();
        }
        catch( SQLException e )
        {
            e.printStackTrace();
        }

        return weatherData;
    }

    public void deleteWeatherDataForControllerId( long controllerId )
    {
        // Deletes every row for the controller in one statement; controllerId is a long, so
        // concatenating it into the where clause needs no quoting.
        database.delete(
                "WeatherData",
                "controllerId = " + controllerId,
                null );
    }

    /**
     * The controller id is taken from the object itself, so it must already be set; the result of
     * updateObject is not passed on.
     */
    public void updateRBWeatherData( RBWeatherData weatherData,
                                     String zipCode,
                                     String countryCode )
    {
        final ContentValues weatherValues = this.populateContentValues(
                weatherData.getControllerId(),
                weatherData,
                zipCode,
                countryCode );

        this.updateObject( weatherValues, weatherData );
    }

    /**
     * Returns an empty array, never null, when nothing matches or an SQLException is caught.
     */
    public RBWeatherData[] weatherForControllerId( long controllerId )
    {
        ArrayList<RBWeatherData> weatherData = new ArrayList<RBWeatherData>();

        try
        {
            final Cursor cursor = getObjectByParentId(
                    controllerId,
                    "controllerId",
                    "dateTime ASC" );

            if( cursor.getCount() == 0 )
            {
                cursor.close();
                return weatherData.toArray( new RBWeatherData[0] );
            }

            // Each pass moves the cursor forward first and then maps the row it lands on.
            while( cursor.moveToNext() )
            {
                RBWeatherData rbWeatherData = this.cursorToWeather( cursor );
                weatherData.add( rbWeatherData );
            }

            cursor.close();
        }
        catch( SQLException e )
        {
            e.printStackTrace();
            // The missing column is added with default 0, so existing rows end up with
            // controllerId 0; this call still returns only the entries gathered before the
            // failure, and later calls can query the column.
            if( e.getMessage().contains( "no such column: controllerId" ) )
            {
                database.execSQL( "ALTER TABLE WeatherData ADD COLUMN controllerId INTEGER DEFAULT 0" );
            }
        }

        return weatherData.toArray( new RBWeatherData[0] );
    }
}
