package callbacks;

import java.util.ArrayList;

/**
 * The stacked manual-watering screen: the controller's watering queue and the replies to queue,
 * start, advance and stop.
 */
public interface ScheduleManualWateringView extends BaseView {

    /** the queue as the controller reports it (ManualQueueEntry items) */
    void updateQueue(ArrayList entries);

    void showLoading(String message);

    void showError(String message);

    /** every stacked station was acknowledged */
    void onStackComplete();

    /** the controller confirmed the stop */
    void onStopIrrigation();

    /**
     * Takes no message, unlike showError, so the screen supplies its own text for a failed start.
     */
    void showStartFailure();
}
