/*
 * RPCResponse that also carries the request's country code and zip code; ServerRequestHandler
 * builds it for weather and weather-and-status results.
 */
package com.zaltatro.rainbirdlib.rpc;

public class WeatherRPCResponse extends RPCResponse{
    private final String countrycode;
    private final String zipCode;

    /**
     * For REQUEST_WEATHER_AND_STATUS the handler holds no zip or country, so both arrive null.
     */
    public WeatherRPCResponse(String response, String countryCode, String zip) {
        super(response);
        this.countrycode = countryCode;
        this.zipCode = zip;
    }

    public String getCountrycode() {
        return countrycode;
    }

    public String getZipCode() {
        return zipCode;
    }
}
