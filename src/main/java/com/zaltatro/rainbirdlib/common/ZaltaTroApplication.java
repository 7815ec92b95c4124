package com.zaltatro.rainbirdlib.common;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Application base of the app: gives the library its Context and Application without one being
 * passed around, and keeps the city list of the countries that have no zip codes once loaded.
 */
public class ZaltaTroApplication extends Application {

    private static ZaltaTroApplication instance;

    /**
     * Country code to its cities, filled on first use by CountryCodes.
     */
    public static HashMap<String, ArrayList<CountryCodes.CityCodePair>> cityCodes;

    @Override
    public void onCreate() {
        super.onCreate();
        // Until onCreate has run, instance is null, so getContext throws a NullPointerException
        // and getApplication returns null.
        instance = this;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    public static Application getApplication() {
        return instance;
    }
}
