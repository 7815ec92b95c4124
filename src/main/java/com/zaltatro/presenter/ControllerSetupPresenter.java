/*
 * Declares the operations the controller setup screens call on their presenter: connecting to the
 * stick over Wi-Fi or BLE, sending network credentials, requesting serial number and firmware
 * version, uploading firmware, naming the controller and setting date, time and zip code. It also
 * defines the connection states a view is asked to show, and the numbered setup steps that
 * setupStepForValue maps back from their numbers.
 */
package com.zaltatro.presenter;

import android.app.Activity;

import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.database.ExecuteAfterUpdate;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.SerializedRBController;
import com.zaltatro.rainbirdlib.rpc.StickAddressInfo;
import com.zaltatro.ui.NameAndCount;

import com.thanosfisherman.wifiutils.wifiConnect.ConnectionSuccessListener;

import java.io.File;
import java.io.InputStream;
import java.util.List;

public interface ControllerSetupPresenter extends BasePresenter {

    void onSetDateTimeZip(String dateTime, String zipCode);

    void loadControllerByMacAddress(String macAddress);

    void onSetupComplete();

    void onCancel(ExecuteAfterUpdate runnable);

    void onSave();

    void onSetName(String name);

    void onStepCancelled(SetupStep step);

    void onSetupFailed(String message);

    List<NameAndCount> onGetWifiNetworks();

    void onConnectToStick();

    void onConnectAfterReset();

    void onWIFISelected();

    void onWIFINotSelected();

    void onRequestSerialNumber();

    void onFirmwareVersionRequest();

    void onSendingEmail();

    public SerializedRBController onStartingEmail(long id);

    void onRetryController(Activity activity);

    RBController getController();

    void createController(ControllerType controllerType, StickAddressInfo stickAddressInfo);

    boolean onDeleteController();

    int getStationCount();

    void requestJoinWiFi();

    void setWifiPassword(String password);

    void setSSID(String name, String password, int security);

    void setPassword(String password);

    void setBleDeviceName(String text);

    void requestReset(boolean b);

    boolean isInAPMode();

    void disconnectFromBleDevice();

    void setIsChangingFromAPToLAN(boolean isChangingFromAPToLAN);

    void setIsUpdatingFirmware(boolean isUpdating);

    boolean isCCStickVersion();

    void connectToYourWifi(boolean b);

    void completeBleSetup();

    String getBleSSID();

    String getWiFiPassword();

    void uploadFirmware(File firmwareFile, InputStream inputStream);

    ConnectionSuccessListener getConnectionSuccessListener();

    void startBleScan();

    void stopBleScan();

    boolean isConnecting();

    void setFinishingWifiSetup(boolean isFinishingWifiSetup);

    boolean getFinishingWifiSetup();

    void stopReconnectToWifiHandler();

    void clearBleList();

    boolean getIsChangingFromAPToLAN();

    void onReconnectToStick();

    boolean isUpdatingFirmware();

    void connectToBleDevice(int index);

    void connectAgain();

    /**
     * States passed to the view's showStickSetupState or showStickSetupProgress; IpSetListener
     * shows PROGRESS together with a text update, and RETRYING when a Wi-Fi retry is under way.
     */
    public enum StickSetupState {
        UNABLE_TO_CONNECT,
        RETRYING,
        PROGRESS,
        CONNECTING
    }

    public enum SetupStep {
        /**
         * Each step carries a distinct number from 1 to 16 in declaration order, so a step can be
         * stored as its number and turned back into a step.
         */
        Intro1(1), Intro2(2), Intro3(3), Intro4(4), Wifi(5), WifiFailed(6), WifiError(7), WifiYesNo(8), LedStatus(9), WifiTryAgain(10), Email(11), Complete(12), Name(13), Zip(14), Password(15), Hotspot(16);
        public int value;

        SetupStep(int value){
            this.value = value;
        }

        /**
         * Scans the steps in order and returns the first whose number matches, so 12 gives
         * Complete; a number with no step, such as 0 or 17, falls back to Intro1.
         */
        public static SetupStep setupStepForValue(int value){
            SetupStep result = Intro1;
            for (SetupStep step : SetupStep.values()){
                if(value == step.value){
                    result = step;
                    break;
                }
            }
            return result;
        }
    }

}
