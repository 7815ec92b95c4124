package callbacks;

import com.zaltatro.rainbirdlib.model.RBOrderedModel;

import java.util.ArrayList;

/**
 * The controller list screen as MainPresenterImpl sees it: the loaded list, a finished order update
 * and errors. Errors may arrive on a background thread.
 */
public interface AlertHelper {

    void onControllersLoaded(ArrayList<RBOrderedModel> controllers);

    void clearControllerAdapter();

    /**
     * May be called on a background thread, so views must be touched only after switching to the
     * UI thread.
     */
    void onLoadError(String errorMessage);
}
