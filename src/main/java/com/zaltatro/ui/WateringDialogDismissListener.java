/*
 * Click listener for the two-wire short alert's OK button; its constructor and onClick take no
 * action.
 */
package com.zaltatro.ui;

import android.content.DialogInterface;

class WateringDialogDismissListener implements DialogInterface.OnClickListener {
    WateringDialogDismissListener(ScheduleManualWateringActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
