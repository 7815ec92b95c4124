package com.zaltatro.ui;

import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.ui.uiHelpers.BaseFragment;

/**
 * A fragment that shows one controller; its host hands the controller in before the view is
 * created.
 */
public class ControllerBaseFragment extends BaseFragment {
    /**
     * Set through setController before the view is created, since subclasses read it while
     * building their views.
     */
    public RBController controller;

    public void setController(RBController controller) {
        this.controller = controller;
    }
}
