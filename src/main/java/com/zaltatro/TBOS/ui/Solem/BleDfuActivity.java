package com.zaltatro.TBOS.ui.Solem;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.widget.TextView;

import com.zaltatro.R;
import com.zaltatro.TBOS.common.BLDFU;
import com.zaltatro.TBOS.ui.Integration.SolemBaseActivity;
import com.zaltatro.rainbirdlib.Solem.integration.SolemControllers;

/**
 * Software update of the TBOS controller set by launchBleDfuActivity (the original controller):
 * runs the BLDFU sequence and shows its progress. Result RESULT_OK once the sequence ends well,
 * RESULT_CANCELED on an error (request 4641).
 */
public class BleDfuActivity extends SolemBaseActivity {

    private static final int STEP_PROGRESS = 9;
    private static final int STEP_END = 11;
    private static final String STEP_RESULT = "fr.solem.ctrtblesolemwf.BLDFU.NOTIFICATION_STEP_RESULT";
    private static final String STEP_PARAM = "fr.solem.ctrtblesolemwf.BLDFU.NOTIFICATION_STEP_PARAM";

    private TextView mProgressView;
    private BLDFU mDfu;

    /**
     * Bound to the main looper, so the view can be changed here whatever thread BLDFU sends from.
     */
    private final Handler mDfuHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // A missing STEP_RESULT reads as 0, so any message other than progress that lacks it
            // ends the screen as a failure.
            int result = msg.getData().getInt(STEP_RESULT);
            if (msg.what == STEP_PROGRESS) {
                // Progress is shown whatever the result; STEP_PARAM is the percent, e.g. 42 shows
                // the text followed by "42 %".
                mProgressView.setText(String.format("%s %d %%", getString(R.string.majencours), msg.getData().getInt(STEP_PARAM)));
            } else if (msg.what == STEP_END || result != 1) {
                // the sequence reports its end (1 = success) or a step failed
                setResult(result == 1 ? RESULT_OK : RESULT_CANCELED);
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProgressView = new TextView(this);
        mProgressView.setGravity(Gravity.CENTER);
        mProgressView.setText(R.string.majencours);
        setContentView(mProgressView);
        doNotDisconnect = true;
        mDfu = new BLDFU(this, SolemControllers.getOrgController(), mDfuHandler, "");
    }

    @Override
    protected void onDestroy() {
        // mDfu is null if onCreate stopped before creating it.
        if (mDfu != null) mDfu.finish();
        super.onDestroy();
    }
}
