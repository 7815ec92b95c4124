package callbacks;

import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBStation;

import java.util.ArrayList;

/**
 * The single-station remote screen: the controller's stations, the one running, and the replies to
 * run and stop.
 */
public interface RemoteView extends BaseView {

    void onControllerLoaded(RBController controller);

    /** the enabled stations to list */
    void onActiveStationsLoaded(ArrayList stations);

    /** the station running now (number 0 and station null when none runs) */
    void onUpdated(int stationNumber, RBStation station);

    /** the run request was sent */
    void onRequestCompleted();

    /** the controller confirmed the run */
    void onStationStarted();

    /** the stop request was sent */
    void enableStartButton();

    /** the controller confirmed the stop */
    void onStationStopped();

    /**
     * showError and onCommunicationFailure both take a message; which one is called tells the
     * screen the kind of failure.
     */
    void showError(String message);

    void onCommunicationFailure(String message);
}
