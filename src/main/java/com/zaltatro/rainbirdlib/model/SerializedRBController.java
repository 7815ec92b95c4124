/*
 * Plain data holder for a controller's stored settings: identifying and network strings, two lists
 * of station numbers and two string-to-string name maps. It has no logic. Every field starts null,
 * and each getter returns exactly what its setter last stored.
 */
package com.zaltatro.rainbirdlib.model;

import java.util.ArrayList;
import java.util.HashMap;

public class SerializedRBController {

    private String appVersion;
    /**
     * Integer station numbers. Nothing here checks them against enabledStations or against any
     * range.
     */
    private ArrayList<Integer> availableStations;
    private String countryCode;
    private String customName;
    /**
     * Keys and values are arbitrary strings. A repeated key keeps only the last value put into the
     * HashMap.
     */
    private HashMap<String, String> customProgramNames;
    private HashMap<String, String> customStationNames;
    private String elixir;
    private ArrayList<Integer> enabledStations;
    private String keycode;
    private String model;
    /**
     * Stored and returned as a plain String, with no transformation.
     */
    private String password;
    private String serialNumber;
    private String stickId;
    private String wifiSSID;
    private String zipCode;

    public String getAppVersion() {
        return appVersion;
    }

    /**
     * Returns the held list itself rather than a copy, so changes made by the caller alter this
     * object's state.
     */
    public ArrayList<Integer> getAvailableStations() {
        return availableStations;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCustomName() {
        return customName;
    }

    /**
     * As with the lists, the live map is returned rather than a copy.
     */
    public HashMap<String, String> getCustomProgramNames() {
        return customProgramNames;
    }

    public HashMap<String, String> getCustomStationNames() {
        return customStationNames;
    }

    public String getElixir() {
        return elixir;
    }

    public ArrayList<Integer> getEnabledStations() {
        return enabledStations;
    }

    public String getKeycode() {
        return keycode;
    }

    public String getModel() {
        return model;
    }

    public String getPassword() {
        return password;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getStickId() {
        return stickId;
    }

    public String getWifiSSID() {
        return wifiSSID;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * Stores the caller's list reference without copying it, so later changes to that list show
     * through here.
     */
    public void setAvailableStations(ArrayList<Integer> availableStations) {
        this.availableStations = availableStations;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public void setCustomProgramNames(HashMap<String, String> customProgramNames) {
        this.customProgramNames = customProgramNames;
    }

    public void setCustomStationNames(HashMap<String, String> customStationNames) {
        this.customStationNames = customStationNames;
    }

    public void setElixir(String elixir) {
        this.elixir = elixir;
    }

    public void setEnabledStations(ArrayList<Integer> enabledStations) {
        this.enabledStations = enabledStations;
    }

    public void setKeycode(String keycode) {
        this.keycode = keycode;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setStickId(String stickId) {
        this.stickId = stickId;
    }

    public void setWifiSSID(String wifiSSID) {
        this.wifiSSID = wifiSSID;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }
}
