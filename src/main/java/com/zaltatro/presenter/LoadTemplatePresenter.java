/*
 * Contract for a presenter that picks ScheduleTemplate objects, saves RBProgram values and works
 * with an RBController; it declares signatures only, so call order and shared state are left to
 * implementations.
 */
package com.zaltatro.presenter;

import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBProgram;
import com.zaltatro.schedule.ScheduleTemplate;

import java.util.ArrayList;

public interface LoadTemplatePresenter {

    /**
     * No method declared here takes or returns an UpdateType.
     */
    enum UpdateType {SAVING, COPYING, DONE}

    ScheduleTemplate getSelectedTemplate(String userChoice);

    ArrayList<ScheduleTemplate> getJsonData();

    void scheduleTemplateList();

    void save(RBProgram program);

    void updateControllerWithTemplate(ScheduleTemplate selectedTemplate);

    void setController(RBController controller);

    void setIsCancelled(boolean isCancelled);

    void setMask();

    void sendMESeasonalAdjustEnable();

    void loadCycleAndSoakZone();

}
