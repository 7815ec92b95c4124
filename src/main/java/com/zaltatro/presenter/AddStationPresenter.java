/*
 * Contract for the add-station screen. It holds the controller and an optional program, and
 * buffers station renames and enable or disable choices until onSave applies them. cancel reloads
 * the stored controller before running a callback.
 */
package com.zaltatro.presenter;

import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBStation;

public interface AddStationPresenter extends BasePresenter {
    @Override
    void setController(RBController controller);
    RBController getController();
    long getControllerId();
    boolean isProgramBased();
    long getProgramId();
    void loadController(long controllerID);
    void loadProgram(long programID);
    void onChangeStationName(RBStation station, String newName);
    String getCurrentStationName(RBStation station);
    void onSave();
    void onSelectStationForActivation(RBStation station, boolean active);
    @Override
    void setIsCancelled(boolean isCancelled);
    void cancel(final Runnable onCancel);
}
