/*
 * Contract for saving a watering delay given in days.
 */
package com.zaltatro.presenter;

public interface ControllerDelayWateringPresenter {
    void onSave(int numberOfDays);
}
