/*
 * Names a forecast location by city and location strings and carries its list of forecast entries.
 */
package com.zaltatro.rainbirdlib.model;

import java.io.Serializable;
import java.util.ArrayList;

public class RBWeatherPlace extends RBDataModel implements Serializable {
    public String city;
    public String location;

    public ArrayList<RBWeatherData> forecast;

    public String getCity() {
        return city;
    }

    public ArrayList<RBWeatherData> getForecast() {
        // Creates and keeps an empty list on first use, so callers can add to the result without a
        // null check. After setForecast(null), the next call creates a new list.
        if (forecast == null) {
            forecast = new ArrayList<RBWeatherData>();
        }
        return forecast;
    }

    public String getLocation() {
        return location;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setForecast(ArrayList<RBWeatherData> forecast) {
        this.forecast = forecast;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
