package com.zaltatro.ui;

import android.app.AlertDialog;
import android.content.Context;

import com.zaltatro.R;
import com.zaltatro.ui.uiHelpers.BaseActivity;

/**
 * Program edit screen for non-universal controllers; ProgramEditUniActivity extends it. The
 * simulstations warning is shared with the controller settings screen.
 */
public class ProgramEditActivity extends BaseActivity {

    /**
     * Tells the user that simultaneous zones cannot be turned on while a master valve is set.
     */
    public static void showSimulstationsWarning(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.simulstations));
        builder.setMessage(context.getString(R.string.simulstationsMasterWarning));
        builder.setCancelable(false);
        builder.setNegativeButton(context.getString(R.string.ok), null);
        builder.create().show();
    }
}
