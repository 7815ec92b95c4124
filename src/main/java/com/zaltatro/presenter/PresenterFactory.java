/*
 * Lazily creates one shared factory that builds the presenter matching a requested presenter
 * interface and the controller's type, then gives that presenter the controller.
 */
package com.zaltatro.presenter;

import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBController;

public class PresenterFactory
{
    private static PresenterFactory instance;

    public static PresenterFactory getInstance()
    {
        if (instance == null)
        {
            instance = new PresenterFactory();
        }
        return instance;
    }

    /**
     * Nothing is returned, and an unknown controller id does nothing. The view and secondary view
     * are cast to the view type each presenter needs, so a view of the wrong kind throws
     * ClassCastException.
     */
    public <T extends BasePresenter> void getPresenter(Class<? extends BasePresenter> type, BaseView view, SecondaryView secondaryView, long controllerId)
    {
        RBController controller = ControllerManager.getInstance().getController(controllerId);

        if (controller != null)
        {
            BasePresenter presenter = null;

            // A detail presenter is built only for universal-based controllers. The edit and
            // add-station types choose between the universal and the plain implementation.
            if (type == ControllerDetailPresenter.class)
            {
                if (controller.getType().isUniversalBased())
                {
                    presenter = new ControllerDetailUniPresenterImpl((ControllerDetailView)view, (ControllerDetailUniView)secondaryView);
                }
            }
            else if (type == ProgramEditPresenter.class)
            {
                if (controller.getType().isUniversalBased())
                {
                    presenter = new ProgramEditUniPresenterImpl((ProgramEditUniView)view);
                }
                else
                {
                    presenter = new ProgramEditPresenterImpl((ProgramEditView)view);
                }
            }
            else if (type == AddStationPresenter.class)
            {
                if (controller.getType().isUniversalBased())
                {
                    presenter = new AddStationUniPresenterImpl((AddStationView)view);
                }
                else
                {
                    presenter = new AddStationPresenterImpl((AddStationView)view);
                }
            }

            // No presenter exists for non-universal controller details or unknown types
            if (presenter != null)
            {
                presenter.setController(controller);
            }
        }
    }
}
