/*
 * Callbacks for the controller card list in which the presenter reports progress through
 * showProgressDialog and setProgressDialogMessage, RPC replies and failures, and the results of
 * card actions. It is also read from: getSelectedStub hands the presenter the stub of the selected
 * card.
 */
package callbacks;

import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBControllerStub;
import com.zaltatro.rainbirdlib.model.RBOrderedModel;
import com.zaltatro.rainbirdlib.rpc.RPCCall;
import com.zaltatro.ui.ControllerAdapter;

import org.json.JSONObject;

/**
 * The screen that lists controller cards, as ShowControllerPresenterImpl sees it: the results of
 * opening, deleting, exporting and importing a controller.
 */
public interface ControllerLoadView {

    RBControllerStub getSelectedStub();

    void onCommunicationFailedToStart(String message);

    void onCommunicationFailure(RPCCall call, JSONObject response, String error);

    /**
     * Passes the controller, its card position and the ControllerAdapter.CardAction, so the screen
     * can tell which card and which action the started communication belongs to.
     */
    void onCommunicationStarted(String message, RBController controller, int position, ControllerAdapter.CardAction cardAction);

    void onControllerDeleted(RBOrderedModel deleted);

    void onImportSuccess();

    void onNeedsFirmwareUpdate(RBController controller, int bootloaderImage, int firmwareImage);

    void onPermissionDenied();

    void onRpcResponse(RPCCall call);

    void onServerTimeFailed();

    /**
     * Server time arrives as a long with the stub and card position it belongs to, while
     * onServerTimeFailed carries no detail.
     */
    void onServerTimeReceived(RBControllerStub controllerStub, long serverTime, int position);

    void onStickIdMatchesOriginal();

    void onStickIdUpdated();

    void setProgramBased(boolean programBased);

    void setProgressDialogMessage(String message);

    void showError(String title, String message);

    void showProgressDialog(String message);
}
