/*
 * Carries one set of two-wire line readings as a response object: integer current and voltage
 * readings for each line leg, a current limit, mode and fault flags, and a timestamp. Every
 * accessor is final. Setters store values as given, with no range check or unit conversion, so any
 * scaling of the integers happens where they are produced or shown.
 */
package com.zaltatro.rainbirdlib.model;

import com.zaltatro.rainbirdlib.universal.dto.RBResponse;

public final class TwoWireLineSurvey extends RBResponse {
    /**
     * Current readings exist only for legs 1b and 2a, whereas voltage has fields for all four
     * legs.
     */
    private int current1b;
    private int current2a;
    private int currentDisplay;
    private int currentLimit;
    /**
     * The mode flags are independent booleans; nothing here stops several of them from being true
     * at once.
     */
    private boolean discoveryMode;
    private boolean overcurrentWarning;
    private boolean powerMeasureMode;
    private boolean powerOn;
    /**
     * Fault indicators are stored as reported; this class does not derive them from the numeric
     * readings.
     */
    private boolean shortDetected;
    private boolean shortFindMode;
    /**
     * The class does not define the unit or epoch of this value; it is stored and returned
     * unchanged.
     */
    private long timestamp;
    private int voltage1a;
    private int voltage1b;
    private int voltage2a;
    private int voltage2b;
    /**
     * The display values are kept separately from the per-leg readings and are not computed from
     * them here.
     */
    private int voltageDisplay;

    public final int getCurrent1b() {
        return this.current1b;
    }

    public final int getCurrent2a() {
        return this.current2a;
    }

    public final int getCurrentDisplay() {
        return this.currentDisplay;
    }

    public final int getCurrentLimit() {
        return this.currentLimit;
    }

    public final boolean getDiscoveryMode() {
        return this.discoveryMode;
    }

    public final boolean getOvercurrentWarning() {
        return this.overcurrentWarning;
    }

    public final boolean getPowerMeasureMode() {
        return this.powerMeasureMode;
    }

    public final boolean getPowerOn() {
        return this.powerOn;
    }

    public final boolean getShortDetected() {
        return this.shortDetected;
    }

    public final boolean getShortFindMode() {
        return this.shortFindMode;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    public final int getVoltage1a() {
        return this.voltage1a;
    }

    public final int getVoltage1b() {
        return this.voltage1b;
    }

    public final int getVoltage2a() {
        return this.voltage2a;
    }

    public final int getVoltage2b() {
        return this.voltage2b;
    }

    public final int getVoltageDisplay() {
        return this.voltageDisplay;
    }

    /**
     * No validation is done, so negative or out-of-range values are stored as passed.
     */
    public final void setCurrent1b(int iValue) {
        this.current1b = iValue;
    }

    public final void setCurrent2a(int iValue) {
        this.current2a = iValue;
    }

    public final void setCurrentDisplay(int iValue) {
        this.currentDisplay = iValue;
    }

    public final void setCurrentLimit(int iValue) {
        this.currentLimit = iValue;
    }

    public final void setDiscoveryMode(boolean discoveryMode) {
        this.discoveryMode = discoveryMode;
    }

    public final void setOvercurrentWarning(boolean overcurrentWarning) {
        this.overcurrentWarning = overcurrentWarning;
    }

    public final void setPowerMeasureMode(boolean powerMeasureMode) {
        this.powerMeasureMode = powerMeasureMode;
    }

    public final void setPowerOn(boolean powerOn) {
        this.powerOn = powerOn;
    }

    public final void setShortDetected(boolean shortDetected) {
        this.shortDetected = shortDetected;
    }

    public final void setShortFindMode(boolean shortFindMode) {
        this.shortFindMode = shortFindMode;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public final void setVoltage1a(int iValue) {
        this.voltage1a = iValue;
    }

    public final void setVoltage1b(int iValue) {
        this.voltage1b = iValue;
    }

    public final void setVoltage2a(int iValue) {
        this.voltage2a = iValue;
    }

    public final void setVoltage2b(int iValue) {
        this.voltage2b = iValue;
    }

    public final void setVoltageDisplay(int iValue) {
        this.voltageDisplay = iValue;
    }
}
