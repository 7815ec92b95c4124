package callbacks;

import com.zaltatro.rainbirdlib.model.RBController;

/**
 * What the per-zone flow rates screens show for FlowRatesPerZonePresenterImpl.
 */
public interface FlowRatesView extends BaseView {

    void showController(RBController controller);

    /**
     * Shows the per-zone rates held by the controller passed in.
     */
    void showFlowRates(RBController controller);

    void onSaved();

    void showError(String message);
}
