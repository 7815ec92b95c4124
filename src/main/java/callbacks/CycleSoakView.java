package callbacks;

import com.zaltatro.rainbirdlib.model.RBController;

/**
 * The cycle and soak screen (CycleSoakActivity) as CycleSoakPresenterImpl drives it.
 */
public interface CycleSoakView extends BaseView {

    void showController(RBController controller);

    void showCycleSoak();

    /**
     * Called once the cycle and soak settings are saved.
     */
    void onSaved();

    void showError(String error);
}
