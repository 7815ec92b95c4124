package callbacks;

import com.zaltatro.presenter.LoadTemplatePresenter;
import com.zaltatro.schedule.ScheduleTemplate;

import java.util.ArrayList;

/**
 * A screen that applies a saved schedule template through LoadTemplatePresenterImpl (the setup
 * screen, and the controller detail presenter for the dashboard).
 */
public interface LoadTemplateView extends BaseView {

    /**
     * Despite the get prefix, the presenter delivers the template list to the view through this
     * call.
     */
    void getScheduleTemplateList(ArrayList<ScheduleTemplate> scheduleTemplateList);

    void updatedFromRPCCall(LoadTemplatePresenter.UpdateType updateType, int progress);

    void onRPCcommunicationFailure(String message);
}
