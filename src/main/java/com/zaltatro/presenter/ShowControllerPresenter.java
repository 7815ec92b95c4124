package com.zaltatro.presenter;

import android.app.Activity;
import android.net.Uri;

import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBControllerStub;
import com.zaltatro.rainbirdlib.model.RBOrderedModel;
import com.zaltatro.rainbirdlib.rpc.UpdateFromRPC;
import com.zaltatro.ui.ControllerAdapter;

import java.io.IOException;
import java.io.InputStream;

/**
 * Presenter for the controller list; RPC results arrive through UpdateFromRPC.
 */
public interface ShowControllerPresenter extends UpdateFromRPC{

    //the name of this function should be changed to reflect the fact that it checks the action
    // taken at the CardView/ControllerAdapter level and calls the appropriate task as needed to
    // take place afterwords.
    void startCommunication(Activity activity, RBControllerStub selectedController, int selectedItemPosition, ControllerAdapter.CardAction cardAction);

    void setController(RBController selectedController);

    void deleteController(RBOrderedModel selectedItem);

    void onChangePassword(RBController selectedController, String newPassword);

    void onChangePassword(RBControllerStub selectedController, String newPassword);

    ControllerAdapter.CardAction getCurrentClickType();

    int getCurrentItemPosition();

    boolean isProgramBased();


    RBController loadExportController(RBControllerStub controller);

    void onCheckControllerExpiration(RBControllerStub rbControllerStub, int resultCode);

    void onExportController(RBControllerStub exportingController);

    void onFinishFirmwareUpdate();

    /**
     * Reads exported controller data from the stream; read failures surface as IOException.
     */
    void onImportController(InputStream exportData) throws IOException;

    void onImportController(String jsonData, Uri fileUri);

    /**
     * Asks for a token used to export the selected program.
     */
    void onRequestExportToken(int selectedProgram);

    /**
     * Called when the loaded controller's serial number differs from the stored one.
     */
    void onUpdateMismatchedSerialNumber(RBController loadingController);


}
