/*
 * Declares void callbacks through which loading a controller reports progress, completion, errors,
 * needed firmware updates and upload progress to a listener. Every method only receives data and
 * returns nothing.
 */
package com.zaltatro.presenter;

import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBWeatherData;
import com.zaltatro.rainbirdlib.rpc.RPCCall;

import java.io.File;
import java.io.InputStream;

public interface LoadControllerInterface {
    void onLoadingSettings(String message);

    void onServerLoading();

    void onServerLoadComplete();

    void onLoadingSchedule();

    void onNeedsLNKUpdate(boolean b);

    void onGatingEnded(String messageof12hrs);

    void onUnknownError();

    void onError();

    void onNeedsFirmwareUpdateISK(RBController controller);

    void onNeedsFirmwareUpdate(RBController controller, int firmwareMajor, int firmwareMinor);

    void showDuplicateMacDialogOnConnect();

    void updateFirmwareOnHttp(File theFile, InputStream fileStream);

    void updateFirmwareUploadProgress(String fileName, int percentage);

    void endFirmwareUpdateProgress();

    void endProgress();

    void updateProgress();

    /**
     * onControllerLoaded and onSuccess take the same pair of arguments, a controller and an
     * RBWeatherData array, so an implementer can tell them apart only by which one is called.
     */
    void onControllerLoaded(RBController mController, RBWeatherData[] weakRBProgramBasedController);

    void onSuccess(RBController mController, RBWeatherData[] weakRBProgramBasedController);

    void onFailedToLoadSchedule();

    void onLoadCommunicationFailure(RPCCall source, String data, String message);

}
