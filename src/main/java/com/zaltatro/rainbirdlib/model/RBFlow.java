/*
 * Holds one station's flow monitoring settings: whether flow was learned, the expected flow and
 * deviation, low and high deviation limits with optional shutdown on each, a settling time, cycle
 * and soak minutes, and a flow rate. Fields are public, and most are mirrored by getters and
 * setters. isCycleSoakEnabled derives its answer from the cycle and soak minutes.
 */
package com.zaltatro.rainbirdlib.model;

import java.io.Serializable;

public class RBFlow extends RBDataModel implements Serializable {

    public int stationID = 0;
    public boolean flowLearned = false;
    public float expectedFlow = 0.0f;
    public float expectedDeviation = 0.0f;
    /**
     * Both deviation limits start at 10.0 and settlingTime at 120 until set.
     */
    public float lowFlowDeviation = 10.0f;
    public float highFlowDeviation = 10.0f;
    public int settlingTime = 120;
    public boolean lowFlowShutdown = false;
    public boolean highFlowShutdown = false;
    public int cycleMinutes;
    public int soakMinutes;
    public float flowRate;

    public int getStationID() {
        return stationID;
    }

    public void setStationID(int stationID) {
        this.stationID = stationID;
    }

    public float getExpectedFlow() {
        return expectedFlow;
    }

    public void setExpectedFlow(float expectedFlow) {
        this.expectedFlow = expectedFlow;
    }

    public float getExpectedDeviation() {
        return expectedDeviation;
    }

    public void setExpectedDeviation(float expectedDeviation) {
        this.expectedDeviation = expectedDeviation;
    }

    public float getLowFlowDeviation() {
        return lowFlowDeviation;
    }

    public void setLowFlowDeviation(float lowFlowDeviation) {
        this.lowFlowDeviation = lowFlowDeviation;
    }

    public float getHighFlowDeviation() {
        return highFlowDeviation;
    }

    public void setHighFlowDeviation(float highFlowDeviation) {
        this.highFlowDeviation = highFlowDeviation;
    }

    public int getSettlingTime() {
        return settlingTime;
    }

    public void setSettlingTime(int settlingTime) {
        this.settlingTime = settlingTime;
    }

    public boolean getLowFlowShutdown() {
        return lowFlowShutdown;
    }

    public void setLowFlowShutdown(boolean lowFlowShutdown) {
        this.lowFlowShutdown = lowFlowShutdown;
    }

    public boolean getHighFlowShutdown() {
        return highFlowShutdown;
    }

    public void setHighFlowShutdown(boolean highFlowShutdown) {
        this.highFlowShutdown = highFlowShutdown;
    }

    /**
     * Boxes the primitive field into a Boolean.
     */
    public Boolean getFlowLearned() {
        return flowLearned;
    }

    /**
     * The argument is unboxed on assignment, so passing null throws NullPointerException.
     */
    public void setFlowLearned(Boolean flowLearned) {
        this.flowLearned = flowLearned;
    }

    public boolean isCycleSoakEnabled() {
        // Both values must be positive, e.g. cycle 5 with soak 0 counts as disabled.
        return (cycleMinutes > 0 && soakMinutes > 0);
    }
}
