/*
 * Minimal presenter contract: the controller to act on and a cancelled flag.
 */
package com.zaltatro.presenter;

import com.zaltatro.rainbirdlib.model.RBController;

public interface BasePresenter {
    void setController(RBController controller);
    void setIsCancelled(boolean isCancelled);
}
