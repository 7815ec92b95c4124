/*
 * Specializes the ESPME SIP processing by reporting three programs and six run-time pages. Every
 * other command and parse is inherited unchanged from the parent.
 */
package com.zaltatro.rainbirdlib.controllerType;

import com.zaltatro.rainbirdlib.model.RBProgramBasedController;

public class ESPTM2SIPProcessing extends ESPMESIPProcessing {

    private static final String TAG = ESPTM2SIPProcessing.class.getSimpleName();
    public ESPTM2SIPProcessing(RBProgramBasedController controller) {
        super(controller);
    }

    @Override
    public int getMaxPrograms() {
        return 3;
    }

    @Override
    public int getRunTimePages() {
        return 6;
    }

}
