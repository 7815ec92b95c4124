/*
 * Provides an EditText that warns the user, on first focus, that changing the name affects the
 * Google Home link. The dialog includes a "don't show again" checkbox. The dialog's context, the
 * open dialog, the hide choice and the controller are all static, so every instance shares them.
 * The most recently constructed instance decides the dialog's context. The hide choice is saved
 * under the controller's Google Home preference key when OK is pressed.
 */
package com.zaltatro.ui.uiHelpers;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import com.zaltatro.R;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.model.RBController;

public class GoogleHomeEditText extends AppCompatEditText {
    /**
     * Each constructor overwrites this, so dialogs always use the context of the last view
     * constructed.
     */
    private static Context context;
    protected static Dialog currentDialog;
    /**
     * Shared by all instances: once it is true, no instance shows the warning on focus.
     */
    private static boolean hideDialog;
    private static RBController controller;

    /**
     * Per instance and starting at 0, so each view warns at most once in a row for the same id.
     */
    private long lastViewId;

    public GoogleHomeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        GoogleHomeEditText.context = context;
        lastViewId = 0;
    }

    public GoogleHomeEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        GoogleHomeEditText.context = context;
        lastViewId = 0;
    }

    static RBController getController() {
        return controller;
    }

    public static void setController(RBController ctrl) {
        controller = ctrl;
    }

    static void updateHideDialog(boolean value) {
        hideDialog = value;
    }

    static boolean isHideDialog() {
        return hideDialog;
    }

    public static void setHideDialog(boolean hideDialog) {
        GoogleHomeEditText.hideDialog = hideDialog;
    }

    public void showNameChangeWarning(View view) {
        long viewId;
        // A null view maps to 0, which equals the initial lastViewId, so a first call with null
        // returns without showing anything.
        if (view == null) {
            viewId = 0;
        } else {
            viewId = view.getId();
        }

        if (lastViewId == viewId) {
            return;
        }

        lastViewId = viewId;

        // Only one warning dialog can be open at a time across all instances; a second request
        // while it shows is dropped. lastViewId is still updated before this check.
        if (currentDialog != null && currentDialog.isShowing()) {
            return;
        }

        AlertDialog.Builder builder;

        View checkBoxView;
        checkBoxView = View.inflate(ZaltaTroApplication.getContext(), R.layout.checkbox_layout, null);

        TextView checkBoxTextView = checkBoxView.findViewById(R.id.messageTextView);

        CheckBox checkBox = checkBoxView.findViewById(R.id.checkbox);

        // Toggling the checkbox changes the shared hide flag immediately, before OK is pressed, so
        // other instances stop warning at once.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateHideDialog(isChecked);
            }
        });

        checkBox.setText(ZaltaTroApplication.getContext().getString(R.string.hideMessage));
        checkBox.setChecked(hideDialog);

        checkBoxTextView.setText(ZaltaTroApplication.getContext().getString(R.string.googleNameChangeWarningText));

        builder = new AlertDialog.Builder(context);
        builder.setTitle(ZaltaTroApplication.getContext().getString(R.string.googleNameChangeWarning));
        builder.setView(checkBoxView);
        builder.setCancelable(false);
        builder.setPositiveButton(ZaltaTroApplication.getContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // OK button listener
                if (isHideDialog()) {
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ZaltaTroApplication.getContext());
                    String googleKey =  controller.googleHomePreferenceKey();
                    sharedPrefs.edit().putBoolean(googleKey, isHideDialog()).apply();
                }
            }
        });

        currentDialog = builder.create();
        currentDialog.show();
    }

    @Override
    public void onEditorAction(int actionCode) {
        // Only IME_ACTION_DONE is handled, by dropping focus. Other action codes do nothing, since
        // super is not called.
        switch(actionCode) {
            case EditorInfo.IME_ACTION_DONE:
                clearFocus();
                break;
        }
    }

    @Override
    protected void onFocusChanged(boolean focus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focus, direction, previouslyFocusedRect);
        // Gaining focus triggers the warning unless the user chose to hide it.
        if (focus && !hideDialog) {
            showNameChangeWarning(this);
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back pressed. Clear focus
        if (keyCode == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            clearFocus();
        }

        // Returning false lets the back key continue to the IME and normal handling after focus is
        // cleared.
        return false;
    }
}
