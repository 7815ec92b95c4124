package callbacks;

import com.zaltatro.rainbirdlib.model.RBController;

/**
 * The screen that enables and renames a controller's stations.
 */
public interface AddStationView {

    /**
     * Receives the controller whose stations the screen then enables and renames.
     */
    void onControllerLoaded(RBController controller);

    /** the edited stations were saved */
    void onControllerUpdated();
}
