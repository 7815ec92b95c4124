package callbacks;

/**
 * What every screen driven by a presenter shows while the presenter reconnects to its controller.
 */
public interface BaseView {

    void onReconnecting();

    /**
     * Progress text to show while the reconnect to the controller is in progress.
     */
    void onReconnectUpdate(String message);

    void onFailedToReconnect(String error);
}
