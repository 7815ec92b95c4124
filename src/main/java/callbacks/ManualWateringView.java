package callbacks;

import com.zaltatro.rainbirdlib.model.RBController;

import java.util.ArrayList;

/**
 * The older multi-zone manual-watering screen: the zones to pick from, the controller's queue, and
 * the replies to start and stop.
 */
public interface ManualWateringView extends BaseView {

    /** the enabled stations: numbers, names (item 0 is "all zones") and run times in seconds */
    void showStations(RBController controller, int[] stationNumbers, String[] stationNames, int[] runTimes);

    /** the queue as the controller reports it (ManualQueueEntry items) */
    void showQueue(ArrayList entries);

    /** every stacked station was acknowledged */
    void onQueueComplete();

    /** the stop request was sent */
    void onStopped();

    /** the controller confirmed the stop */
    void onIrrigationStopped();

    /**
     * The message is display text for the user.
     */
    void showError(String message);
}
