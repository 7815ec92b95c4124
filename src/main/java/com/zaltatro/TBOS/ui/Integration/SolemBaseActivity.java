/*
 * Shared base for the controller screens. It picks a dark or light theme from the system night
 * mode, listens on the default EventBus only between onStart and onStop, and ends the BLE
 * connection in onPause unless a subclass pauses through onPauseWithoutDisconnect. A BLE timeout
 * is handled in two steps: showMsgBleTimeout1 offers Continue, which shows progress and starts a
 * second timeout in BleManager, and showMsgBleTimeout2 offers only OK and sets isSecondCancel.
 * Both dialogs send their stop buttons to bleTimeoutStop, which subclasses override. It also maps
 * controller battery, signal and alarm state to drawables, offers firmware updates through
 * BleDfuActivity, and supplies two input filters.
 */
package com.zaltatro.TBOS.ui.Integration;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.zaltatro.R;
import com.zaltatro.TBOS.SolemZaltaTro;
import com.zaltatro.TBOS.common.VersionManager;
import com.zaltatro.TBOS.ui.Solem.BleDfuActivity;
import com.zaltatro.rainbirdlib.Solem.ble.BleManager;
import com.zaltatro.rainbirdlib.Solem.ble.DefaultEvent;
import com.zaltatro.rainbirdlib.Solem.integration.SolemControllers;
import com.zaltatro.rainbirdlib.Solem.model.SolemTBOSController;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.utilities.StringUtils;
import com.zaltatro.ui.uiHelpers.BaseActivity;

import java.nio.charset.StandardCharsets;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SolemBaseActivity extends BaseActivity {
    /**
     * Holds whichever timeout dialog was shown last. onCreate fills it with a dialog that is never
     * shown, so onPause can dismiss it without a null check, and each showMsgBleTimeout call
     * replaces it.
     */
    protected AlertDialog mContinueCancelAlertDialog;
    public BaseActivity mThisActivity;
    public boolean doNotDisconnect = false;
    public boolean isResumed = false;
    public LocationManager mLocationManager;
    public boolean isSecondCancel;
    /**
     * Limit in UTF-8 bytes, not characters, checked by mNameInputFilter. At its default of 0 the
     * filter rejects any edit that leaves text in the field, so subclasses set it before attaching
     * that filter.
     */
    public int mMaxLenghtInputFilter;

    /**
     * Dims a disabled view by setting its background alpha to 96 of 255, about 38 percent opacity,
     * and restores 255 when enabled. Text is also dimmed, but only when the runtime class name
     * exactly equals one of the four names listed.
     */
    public void enableView(View view, boolean enabled) {
        view.setEnabled(enabled);
        Drawable viewbk = view.getBackground();
        if (null != viewbk)
            viewbk.setAlpha(enabled ? 255 : 96);
        String className = view.getClass().getName();
        if (className.equals("android.widget.Button") ||
                className.equals("android.widget.RadioButton") ||
                className.equals("android.support.v7.widget.AppCompatButton") ||
                className.equals("android.support.v7.widget.AppCompatRadioButton")) {
            Button v = (Button) view;
            // withAlpha keeps the colour for every state and replaces only its alpha.
            v.setTextColor(v.getTextColors().withAlpha(enabled ? 255 : 96));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mThisActivity = this;
        // Hands this activity to the shared info manager, whose showProgress and hide calls are
        // used below.
        SolemZaltaTro.getInfoManager().setActivity(this);

        // Masks out the night-mode bits of uiMode. The theme is set before any content view, so a
        // subclass that calls setContentView after super.onCreate is inflated with the chosen
        // theme.
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES) {
            setTheme(R.style.DarkTheme);
        } else {
            setTheme(R.style.LightTheme);
        }

        mContinueCancelAlertDialog = (new AlertDialog.Builder(this)).create();
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        isSecondCancel = false;

    }

    @Override
    protected void onStart() {
        super.onStart();
        // EventBus requires a registered class to have at least one @Subscribe method, and the
        // empty onEvent below provides one. Registering here and unregistering in onStop limits
        // delivery to the visible lifetime.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Subclasses override this to react to BLE events, which are delivered on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DefaultEvent event) {
    }

    /**
     * Positive button of the first timeout dialog: it shows progress again and asks BleManager for
     * a second timeout window.
     */
    public void bleTimeoutContinue() {
        SolemZaltaTro.getInfoManager().showProgress(this);
        BleManager.getInstance().startSecondTimeout();
    }

    /**
     * Clears isResumed, hides progress, closes the BLE link and then dismisses the dialog so it
     * does not outlive the paused window.
     */
    @Override
    protected void onPause() {
        isResumed = false;

        SolemZaltaTro.getInfoManager().hide();
        BleManager.getInstance().endConnection();

        mContinueCancelAlertDialog.dismiss();

        super.onPause();
    }

    /**
     * For subclasses that keep the BLE link across a pause. It calls BaseActivity.onPause
     * directly, which skips this class's onPause and with it endConnection.
     */
    protected void onPauseWithoutDisconnect() {
        isResumed = false;

        SolemZaltaTro.getInfoManager().hide();

        mContinueCancelAlertDialog.dismiss();

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
    }

    /**
     * Empty hook that both timeout dialogs call on Cancel or OK; subclasses override it to give up
     * the connection attempt.
     */
    public void bleTimeoutStop() {
    }

    /**
     * First timeout dialog, with Cancel and Continue. It is not cancelable, so the user has to
     * press a button.
     */
    protected void showMsgBleTimeout1() {
        if (SolemZaltaTro.getInfoManager() != null) {
            SolemZaltaTro.getInfoManager().hide();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.connexionimpossible);
        // Joins the out-of-range text and the press-continue hint with one space.
        builder.setMessage(String.format("%s %s", getString(R.string.horsdeportee), getString(R.string.appuyercontinuer)));
        builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                bleTimeoutStop();
            }
        });
        builder.setPositiveButton(R.string.continuer, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                bleTimeoutContinue();
            }
        });
        builder.setCancelable(false);
        mContinueCancelAlertDialog = builder.show();
        // Dialog buttons exist only after show(), so their colour is set after the dialog is
        // shown.
        TextView btn1 = mContinueCancelAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        int mainTheme = ContextCompat.getColor(this, R.color.apptheme_color);
        btn1.setTextColor(mainTheme);
        TextView btn2 = mContinueCancelAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        mainTheme = ContextCompat.getColor(this, R.color.apptheme_color);
        btn2.setTextColor(mainTheme);

    }

    /**
     * Final timeout dialog. It offers only OK and then marks isSecondCancel so subclasses can tell
     * that the retry was already used.
     */
    protected void showMsgBleTimeout2() {
        if (SolemZaltaTro.getInfoManager() != null) {
            SolemZaltaTro.getInfoManager().hide();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.connexionimpossible);
        builder.setMessage(R.string.horsdeportee);
        builder.setPositiveButton(R.string.tbos_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                bleTimeoutStop();
            }
        });
        builder.setCancelable(false);
        mContinueCancelAlertDialog = builder.show();
        TextView btn = mContinueCancelAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        int mainTheme = ContextCompat.getColor(this, R.color.apptheme_color);
        btn.setTextColor(mainTheme);

        isSecondCancel = true;
    }

    /**
     * Stores the controller as the original controller so the DFU screen can read it. Request code
     * 4641 identifies that screen's result in onActivityResult.
     */
    public void launchBleDfuActivity(SolemTBOSController controller) {
        SolemControllers.setOrgController(controller);

        Intent t = new Intent(this, BleDfuActivity.class);
        startActivityForResult(t, 4641);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Builds a minimal controller from scan data. The board ID is zero-filled to width 4 and
     * looked up as a model id to get the type, then the name and MAC address are set.
     */
    protected void launchBleDfuActivity(String keyKeyboard, String macAddress, int boardID, BluetoothDevice mDevice) {
        ControllerType ct = ControllerType.valueFromModelId(StringUtils.zeroFill(boardID, 4));
        SolemTBOSController controller = new SolemTBOSController(ct);
        controller.setName(keyKeyboard);
        controller.getControllerInfo().getNetworkInfo().setMacAddress(macAddress);
        launchBleDfuActivity(controller);
    }

    /**
     * Counts encoded bytes rather than chars: "ABC" gives 3, while an accented letter such as "É"
     * alone gives 2.
     */
    protected int utf8Length(String value) {
        byte[] byte_array = value.getBytes(StandardCharsets.UTF_8);
        return byte_array.length;
    }

    /**
     * A zero battery level with an hour alarm shows the animated alert. Otherwise the drawable
     * name is built at runtime: level 3 becomes "battery3", and a null controller gives "battery".
     * getIdentifier returns 0 for an unknown name, and a background resource of 0 clears the
     * background.
     */
    protected void updateBatteryImage(SolemTBOSController controller, final ImageView batteryImage) {
        int resourceId;
        boolean animated = false;

        if (controller != null) {
            if (controller.getBatteryLevel() == 0 && controller.isHourAlarm()) {
                // Hidden while the animation is installed and made visible again at the end.
                batteryImage.setVisibility(View.GONE);
                resourceId = R.drawable.batteryalert_animation;
                animated = true;
            } else {
                String batteryName = "battery" + controller.getBatteryLevel();
                resourceId = getResources().getIdentifier(batteryName, "drawable",
                        getPackageName());
            }
        } else
            resourceId = getResources().getIdentifier("battery", "drawable",
                    getPackageName());

        batteryImage.setBackgroundResource(resourceId);
        if (animated) {
            // The cast works because only the alert case sets animated, and that drawable is used
            // as an AnimationDrawable.
            AnimationDrawable batteryAnimation = (AnimationDrawable) batteryImage
                    .getBackground();
            batteryAnimation.start();
        }
        batteryImage.setVisibility(View.VISIBLE);
    }

    /**
     * Resolves the drawable by name from the controller's RSSI value, so 2 becomes "rssi2". A null
     * controller leaves the view unchanged. mutate() gives this view its own drawable state, so
     * later changes do not reach other views that use the same resource.
     */
    protected void updateRssiImage(SolemTBOSController controller, ImageView rssiImage) {
        if (controller != null) {
            String rssiName = "rssi" +
                    controller.getControllerInfo().getNetworkInfo().getRssi();
            int resourceId = getResources().getIdentifier(rssiName, "drawable",
                    getPackageName());

            rssiImage.setImageResource(resourceId);
            rssiImage.getDrawable().mutate();
            rssiImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts hidden. An hour alarm takes priority; otherwise a sensor alarm with sensor type 1
     * shows the sensor animation and type 2 or 3 shows the flow animation. Any other case stays
     * invisible. The controller must not be null.
     */
    protected void updateValveSensorTimeAlert(SolemTBOSController controller, ImageView alert) {
        alert.setVisibility((View.INVISIBLE));
        if (alert.getVisibility() == View.INVISIBLE && controller.isHourAlarm()) {
            alert.setBackgroundResource(R.drawable.timealert_animation);
            alert.setVisibility(View.VISIBLE);

            AnimationDrawable animationDrawable = (AnimationDrawable) alert.getBackground();
            animationDrawable.start();
        } else if (controller.isSensorAlarm()) {
            if (controller.getSensorType() == 1) {
                alert.setBackgroundResource(R.drawable.sensoralert_animation);
                alert.setVisibility(View.VISIBLE);

                AnimationDrawable animationDrawable = (AnimationDrawable) alert.getBackground();
                animationDrawable.start();
            } else if (controller.getSensorType() == 2 || controller.getSensorType() == 3) {
                alert.setBackgroundResource(R.drawable.flowalert_animation);
                alert.setVisibility(View.VISIBLE);

                AnimationDrawable animationDrawable = (AnimationDrawable) alert.getBackground();
                animationDrawable.start();
            }
        }
    }

    /**
     * Shows the update dialog when VersionManager reports an update for this controller and does
     * nothing otherwise.
     */
    protected void checkProductUpdate(SolemTBOSController controller) {
        isUpdateAvailable(controller);
    }

    /**
     * Update opens the DFU screen for this controller. Cancel finishes the current activity, so
     * the user cannot stay on it without updating. Returns true only when the dialog was shown.
     */
    private boolean isUpdateAvailable(final SolemTBOSController controller) {
        boolean result = false;
        if (VersionManager.isUpdateAvailable(controller)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(controller.getName());
            String msgChassis = String.format("%s. \n %s", getString(R.string.majrequisetitre), getString(R.string.majrequisetext));
            builder.setMessage(msgChassis);
            builder.setPositiveButton(R.string.miseajour, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    // Posts the launch to the current looper so it runs after this click handler
                    // and the dismiss have returned.
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        public void run() {
                            launchBleDfuActivity(controller);
                        }
                    });
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    SolemBaseActivity.this.finish();
                }
            });
            builder.setCancelable(false);
            AlertDialog dialog = builder.show();
            // The message view can only be found after show(), and it may be absent, hence the
            // null check before centring it.
            TextView textView = dialog.findViewById(android.R.id.message);
            if (textView != null)
                textView.setGravity(Gravity.CENTER);
            TextView btn1 = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (btn1 != null) {
                int mainTheme = ContextCompat.getColor(this, R.color.apptheme_color);
                btn1.setTextColor(mainTheme);
            }

            TextView btn2 = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            int mainTheme = ContextCompat.getColor(this, R.color.apptheme_color);
            btn2.setTextColor(mainTheme);
            result = true;
        }
        return result;
    }

    /**
     * Caps a keyboard key name at 7 characters by cutting the overflow from the end of the
     * inserted text. For example, dest "ABCDE" plus inserted "XYZ" gives 8, a difference of 1, so
     * it returns "XY".
     */
    protected InputFilter mKeyInputFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String sourceStr = source.toString();
            String destStr = dest.toString();

            String result = destStr.substring(0, dstart) +
                    sourceStr.substring(start, end) +
                    destStr.substring(dend);

            final int MAX_SIZE_KEYBOARD_NAME = 7;
            if (result.length() > MAX_SIZE_KEYBOARD_NAME) {
                int sizeDifference = result.length() - MAX_SIZE_KEYBOARD_NAME;
                return sourceStr.substring(0, sourceStr.length() - sizeDifference);
            }
            // Returning null tells the framework to accept the edit as typed.
            return null; // keep original
        }
    };

    /**
     * Upper-cases the inserted text and rejects the whole insertion if any character is not A–Z, a
     * digit or a space: "ab" becomes "AB", while "a-" is dropped. The resulting text must then fit
     * mMaxLenghtInputFilter in UTF-8 bytes, or the insertion is dropped again.
     */
    public InputFilter mNameInputFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String charValidString = "ABCDEFGHIJKLMNOPQRSTUVWXYZ 0123456789";

            String sourceStr = source.toString().toUpperCase();
            int sourceLenght = sourceStr.length();
            for (int i = 0; i < sourceLenght; i += 1) {
                if (!charValidString.contains(String.valueOf(sourceStr.charAt(i)))) {
                    return "";
                }
            }
            String destStr = dest.toString();

            String result = destStr.substring(0, dstart) +
                    sourceStr.substring(start, end) +
                    destStr.substring(dend);
            int lenght_UTF8 = utf8Length(result);
            if (lenght_UTF8 > mMaxLenghtInputFilter)
                return "";
            // Returning the upper-cased copy makes lowercase typing appear as capitals in the
            // field.
            return sourceStr;
        }
    };

}
