/*
 * Holds an array of country codes and an array of country names.
 */
package com.zaltatro.rainbirdlib.model;

public class CountriesWithCodes {
    public String[] countryCodes;
    public String[] countries;
}
