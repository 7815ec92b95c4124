/*
 * Shared base for presenters bound to a view type T and one controller. It holds the controller,
 * the cancelled flag and the firmware flags. Its main job is requestOnReconnect, which rejects an
 * unreachable permanent-AP controller and reuses an active connection. Otherwise it asks
 * RPCRequestManager to retarget the controller's local IP, runs the caller's action only once
 * connected, and reports failures to the view. Subclasses must set view and mController before
 * calling it.
 */
package com.zaltatro.presenter;

import android.app.Activity;

import com.zaltatro.R;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.rainbirdlib.Solem.ble.Log;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBNetworkInfo;
import com.zaltatro.rainbirdlib.rpc.RPCRequestManager;

import callbacks.BaseView;

import java.io.Closeable;
import java.io.IOException;

public abstract class BasePresenterImpl<T extends BaseView> implements BasePresenter {
    protected T view;
    private static final String TAG = "BasePresenterImpl";
    protected RBController mController;
    protected boolean isCancelled = false;
    /**
     * These public firmware flags are only stored here; nothing in this class reads them.
     */
    public boolean selectedNoFirmwareUpdate = false;
    public boolean needsFirmwareUpdate = false;
    public boolean isModuleUpdateAvailable = false;


    /**
     * Closes the resource and swallows IOException; null is allowed. Other exceptions still
     * propagate.
     */
    protected void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ioe) {
                // ignore
            }
        }
    }

    public RBController getController() {
        return mController;
    }

    @Override
    public void setController(RBController controller) {
        this.mController = controller;
    }

    @Override
    public void setIsCancelled(boolean isCancelled) {
        this.isCancelled = isCancelled;
    }

    /**
     * onConnected either runs on the calling thread or later from a listener callback, so callers
     * cannot assume it has run when this method returns.
     */
    protected void requestOnReconnect(RBNetworkInfo networkInfo, final Runnable onConnected) {
        // A controller in permanent AP mode can only be reached while on its access point
        if (mController.getControllerInfo().getAccessPointConfig().isPermanentAPMode() && !RPCRequestManager.getInstance().isControllerOnAP(mController.getControllerInfo().getNetworkInfo().macAddress)) {
            view.onFailedToReconnect(ZaltaTroApplication.getContext().getString(R.string.unableToConnect));
            return;
        }

        try {
            // view must be an Activity. A ClassCastException, like any other exception thrown
            // here, is caught below and shown as a communication error.
            final Activity activity = (Activity) view;
            view.onReconnecting();
            if (RPCRequestManager.getInstance().getStickClient().activeConnection()) {
                // If the controller is connected, simply execute the intended action
                onConnected.run();
            }
            else {
                // Disconnect the controller, reconnect using controller's local network info
                RPCRequestManager.getInstance().setCurrentTargetIP(activity, networkInfo.getLocalIpAddress(), mController, new RPCRequestManager.OnIPSetListener() {
                    @Override
                    public void connectionUpdate(String message) {
                        view.onReconnectUpdate(message);
                    }

                    @Override
                    public void onIPset(String error) {
                        if ((error.isEmpty())) {
                            // success
                            onConnected.run();
                        } else {
                            view.onFailedToReconnect(error);
                        }
                    }

                    @Override
                    public void onControllerMismatch(ControllerMismatchType mismatchType, String identifier) {
                        // A model id mismatch is accepted only for ST8X_WF to ST8X_WF2 and
                        // ESP_RZXe to ESP_RZXe2. In those cases the stored type is changed and
                        // saved before the action runs. Any other model mismatch, and every serial
                        // number mismatch, fails the reconnect.
                        switch (mismatchType) {
                            case MODEL_ID:
                                // Just update the controller info if the 2 models can change types
                                if (mController.getType() == ControllerType.ST8X_WF && identifier.equals(ControllerType.ST8X_WF2.getModelId())) {
                                    mController.setType(ControllerType.ST8X_WF2);
                                    ControllerManager.getInstance().updateController(mController);
                                    onConnected.run();
                                    // Each break leaves the switch, so the generic mismatch
                                    // failure is not also reported.
                                    break;
                                }
                                if (mController.getType() == ControllerType.ESP_RZXe && identifier.equals(ControllerType.ESP_RZXe2.getModelId())) {
                                    mController.setType(ControllerType.ESP_RZXe2);
                                    ControllerManager.getInstance().updateController(mController);
                                    onConnected.run();
                                    break;
                                }

                                // Otherwise we have a problem.
                                view.onFailedToReconnect(ZaltaTroApplication.getContext().getString(R.string.errMismatchDiffType));
                                break;
                            case SERIAL_NUMBER:
                                view.onFailedToReconnect(ZaltaTroApplication.getContext().getString(R.string.errMismatchSameType));
                                break;
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Only exceptions thrown synchronously are caught here; exceptions raised later inside
            // the listener callbacks are not.
            Log.i(TAG, "************ Failed to reconnect exception");
            view.onFailedToReconnect(ZaltaTroApplication.getContext().getString(R.string.communicationError));
            ZaltaTro.sendAnalyticsException(TAG, "reconnectToController", e);
        }
    }


}
