package callbacks;

import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBControllerStats;
import com.zaltatro.rainbirdlib.model.RBUControllerStats;

/**
 * The statistics screens (water and flow), as StatsPresenterImpl and StatsFlowPresenterImpl see them.
 */
public interface StatsView extends BaseView {

    void onControllerLoaded(RBController controller);

    void showLoading();

    /**
     * cached tells whether statsArray comes from stored data rather than from a fresh read.
     */
    void onStatsLoaded(RBControllerStats[] statsArray, boolean cached);

    void onUControllerStats(RBUControllerStats stats);

    void showError(String message);
}
