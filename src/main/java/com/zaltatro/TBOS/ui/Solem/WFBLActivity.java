/*
 * Base screen for a controller reached over Bluetooth. It builds the shared dialogs (security-key
 * entry, battery warnings, internet notice), drives the busy indicator, fades the status text in
 * and out, and reacts to link timeouts. Subclasses fill in the empty hooks updateUI and
 * fonctionRunnableStatusDetect. The three handler fields are bound to the main thread's looper,
 * and onPause drops their pending work. Key entry repeats askForKey until the typed number
 * matches; it then stores the key on the org controller and asks that controller to read its
 * configuration. Bluetooth events arrive through EventBus on the main thread and are ignored
 * unless the screen is resumed.
 */
package com.zaltatro.TBOS.ui.Solem;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.zaltatro.R;
import com.zaltatro.TBOS.SolemZaltaTro;
import com.zaltatro.TBOS.common.SoundPlayer;
import com.zaltatro.TBOS.ui.Integration.SolemBaseActivity;
import com.zaltatro.rainbirdlib.Solem.ble.BleManager;
import com.zaltatro.rainbirdlib.Solem.ble.BluetoothEvent;
import com.zaltatro.rainbirdlib.Solem.ble.Utils;
import com.zaltatro.rainbirdlib.Solem.integration.SolemControllers;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WFBLActivity extends SolemBaseActivity {
    protected TextView mActivityTitleTextView;
    protected TextView mStateTextView;
    /**
     * Set to null in onCreate. If set, onPause hides it and clears the reference, so it never
     * outlives a pause.
     */
    protected AlertDialog mRecupDialog;
    protected Animation animFadein;
    protected Animation animFadeout;
    protected Handler updateStatusStringHandler;
    protected Handler communicationHandler;
    protected Runnable updateStatusStringRunnable;
    protected Handler mStatusDetectHandler;
    protected Runnable mStatusDetectRunnable;
    /**
     * True from the first askForKey until a matching key is entered. While it is true, askForKey
     * keeps the title already in mAlertDlgTitle instead of resetting it.
     */
    protected Boolean mbluetoothKeyError = false;
    /**
     * String resource id used as the key dialog's title. It switches between the key-changed and
     * wrong-key messages.
     */
    protected int mAlertDlgTitle;
    protected boolean mWarningTold;
    protected boolean mFirstConnect;
    /**
     * Once set, nothing here clears it, so checkBattery shows at most one battery dialog per
     * activity instance.
     */
    private boolean mBatteryReported;
    protected boolean isFirstStatus;
    /**
     * Gate for checkBattery: no battery dialog appears until this is set true.
     */
    protected boolean hasBeenRead = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRecupDialog = null;
        isFirstStatus = true;
        animFadein = AnimationUtils.loadAnimation(ZaltaTroApplication.getApplication(), R.anim.fade_in);
        animFadeout = AnimationUtils.loadAnimation(ZaltaTroApplication.getApplication(), R.anim.fade_out);
        // Both handlers use the main looper, so anything posted to them can touch views. onPause
        // removes their pending callbacks.
        updateStatusStringHandler = new Handler(ZaltaTroApplication.getApplication().getMainLooper());
        communicationHandler = new Handler(ZaltaTroApplication.getApplication().getMainLooper());

        updateStatusStringRunnable = new Runnable() {
            @Override
            public void run() {
                // The status text is read when the runnable runs, not when the fade-out ends, so
                // the text shown is a snapshot from that moment.
                final String statusString = Utils.statusString(SolemControllers.getOrgController());
                if (mStateTextView != null) {
                    // Chained animation: fade out, swap the text once the fade-out finishes, then
                    // fade back in. The text never changes while it is still visible.
                    animFadeout.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationStart(Animation animation) {
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                        public void onAnimationEnd(Animation animation) {
                            mStateTextView.setText(statusString);
                            // The listener is cleared so that a later use of animFadeout does not
                            // trigger another text swap with a stale string.
                            animFadeout.setAnimationListener(null);
                            mStateTextView.startAnimation(animFadein);
                        }
                    });
                    mStateTextView.startAnimation(animFadeout);
                }
            }
        };

        // This must run in onCreate. askForKey and onPause dereference mStatusDetectHandler and
        // would fail if it were still null.
        initRunnableStatusDetect();
    }

    public void onClickTransmit(View view) {

    }

    protected void initGUID() {
        mActivityTitleTextView = (TextView) findViewById(R.id.enteteTextView);
        mActivityTitleTextView.setText(SolemControllers.getCpyController().getName());
    }

    protected void initRunnableStatusDetect() {
        // A Handler built without a looper binds to the calling thread's looper. That is the main
        // thread here, because this is called from onCreate.
        mStatusDetectHandler = new Handler();
        mStatusDetectRunnable = new Runnable() {
            @Override
            public void run() {

                // Only delegates to the hook. Nothing here posts or reposts the runnable, so any
                // repeated polling has to be scheduled by whoever posts it.
                fonctionRunnableStatusDetect();
            }
        };

    }

    protected void fonctionRunnableStatusDetect() {
    }

    public void clickInfo() {
         // INFO_ACTIVITY is the request code a subclass must match in onActivityResult.
         startActivityForResult(new Intent(this, InfoActivity.class), InfoActivity.INFO_ACTIVITY);
        // Called right after the start call so the slide animation applies to this transition.
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }


    /**
     * true shows the progress indicator on this activity; false hides whatever the info manager is
     * currently showing.
     */
    protected void showBusy(boolean isBusy) {
        if (isBusy)
            SolemZaltaTro.getInfoManager().showProgress(mThisActivity);
        else
            SolemZaltaTro.getInfoManager().hide();
    }

    /**
     * Prompts for the controller's numeric security key and compares it with mKeyCode. Cancel
     * closes the screen; a wrong or empty entry reopens the prompt with the wrong-key title. A
     * match saves the key and starts a configuration read with the busy indicator shown.
     */
    public void askForKey(final int mKeyCode) {
        if (!mbluetoothKeyError) mAlertDlgTitle = R.string.clefchangeetitre;   // a re-ask keeps "wrong key"
        mbluetoothKeyError = true;
        // Status detection is paused while the key is awaited, and the busy indicator is hidden so
        // it does not sit over the dialog.
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        showBusy(false);
        LinearLayout pskLayout = new LinearLayout(mThisActivity);
        View view = getLayoutInflater().inflate(R.layout.simple_edittext_layout, pskLayout, false);
        final EditText keyEditText = (EditText) view.findViewById(R.id.editText);

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(getString(mAlertDlgTitle));
        dialogBuilder.setMessage(getString(R.string.clefsecuritesaisir));
        keyEditText.setHint(R.string.clefsecurite);
        keyEditText.setFocusable(true);
        keyEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        dialogBuilder.setView(view);
        // The input filter comes from the base class and limits what can be typed, on top of the
        // numeric input type.
        keyEditText.setFilters(new InputFilter[]{mKeyInputFilter});

        dialogBuilder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without a key the screen cannot continue, so cancelling closes the activity.
                finish();
            }
        });
        dialogBuilder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //To hide virtual keyboard
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden explicitly because the dialog forces it visible.
                inputMethodManager.hideSoftInputFromWindow(keyEditText.getWindowToken(), 0);

                String keyStr = keyEditText.getText().toString();
                // Example: mKeyCode is 1234 and the user types 1243. The numbers differ, so the
                // title becomes wrong-key and the prompt reopens. An empty field is rejected
                // before parsing.
                if ((keyStr.length() == 0) || (mKeyCode != Integer.parseInt(keyStr))) {
                    mAlertDlgTitle = R.string.cleferronee;
                    // Posted rather than called directly, so the new dialog is built after this
                    // click callback has returned.
                    new Handler().post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    askForKey(mKeyCode);
                                }
                            });
                } else {
                    mbluetoothKeyError = false;
                    // The key is stored before readConfiguration so the read can use it. The busy
                    // indicator stays until other code hides it.
                    SolemControllers.getOrgController().setBluetoothKey(mKeyCode);
                    showBusy(true);
                    SolemControllers.getOrgController().readConfiguration();
                }
            }
        });
        final AlertDialog alertD = dialogBuilder.show();
        // Back presses and outside touches cannot dismiss the dialog, so only the two buttons end
        // it.
        alertD.setCancelable(false);

        if (alertD.getWindow() != null) {
            // Forces the soft keyboard open so the key can be typed at once. getWindow may be
            // null, hence the check.
            alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        alertD.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.apptheme_color));
        alertD.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.apptheme_color));
    }

    protected void updateUI() {
    }

    /**
     * Hook run when the product is identified. Here it only requests the security code from the
     * org controller.
     */
    protected void onProductIdentification() {
        SolemControllers.getOrgController().readSecurityCode();
    }

    protected void showInternetAlert() {
        // The busy indicator is hidden first so the alert is not left behind a progress display.
        showBusy(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.accesinternet));
        builder.setMessage(getString(R.string.accountNecessary));
        // With a null listener, the OK button simply dismisses the alert.
        builder.setPositiveButton(R.string.tbos_ok, null);
        final AlertDialog alert = builder.show();
        final Button okButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.apptheme_color));
    }

    @Override
    protected void onPause() {
        // Pending status detection and status-text updates are cancelled so they do not run while
        // paused.
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);

        updateStatusStringHandler.removeCallbacks(updateStatusStringRunnable);

        // A null token removes every callback and message on this handler, not just one runnable.
        communicationHandler.removeCallbacksAndMessages(null);

        if (mRecupDialog != null) {
            mRecupDialog.hide();
            mRecupDialog = null;
        }
        super.onPause();
    }

    @Override
    public void bleTimeoutStop() {
        // Handles a link timeout: hide busy, end the BLE connection, play the sound with false,
        // show the connection-lost message, then let updateUI refresh the subclass's views.
        showBusy(false);
        BleManager.getInstance().endConnection();
        SoundPlayer.getInstance().playSound(false);
        SolemZaltaTro.getInfoManager().showMessage(mThisActivity, R.string.connectperdue);
        updateUI();
    }

    protected void checkBattery() {
        // Returns at once if a dialog was already shown or no data has been read yet.
        if (mBatteryReported || !hasBeenRead) return;

        // The alarm flag is checked first. A controller that both raises the alarm and reports
        // level 0 gets only the alarm dialog.
        if (SolemControllers.getOrgController().isBatteryAlarm()) {
            mBatteryReported = true;
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setMessage(getString(R.string.batteriealertemessage));
            dialogBuilder.setTitle(getString(R.string.batteriealerte));
            dialogBuilder.setPositiveButton(ZaltaTroApplication.getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            final AlertDialog alertD = dialogBuilder.show();
            alertD.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.apptheme_color));
        } else if (SolemControllers.getOrgController().getBatteryLevel() == 0) {
            mBatteryReported = true;
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setMessage(R.string.batterievidemessage);
            dialogBuilder.setTitle(R.string.batterievide);
            dialogBuilder.setPositiveButton(R.string.tbos_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            final AlertDialog alertD = dialogBuilder.show();
            alertD.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.apptheme_color));
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent event) {
        // Events are dropped while the screen is not resumed, so no dialog or spinner is touched
        // in the background. Event types not listed below are ignored.
        if (!isResumed) return;
        switch (event.type) {
            // EVENT_CONNECTED closes the continue/cancel dialog and shows the busy spinner;
            // EVENT_TIMEOUT and EVENT_SECOND_TIMEOUT show the two timeout messages.
            case BleManager.EVENT_CONNECTED:
                mContinueCancelAlertDialog.hide();
                showBusy(true);
                break;
            case BleManager.EVENT_TIMEOUT:
                showMsgBleTimeout1();
                break;
            case BleManager.EVENT_SECOND_TIMEOUT:
                showMsgBleTimeout2();
                break;
        }
    }
}
