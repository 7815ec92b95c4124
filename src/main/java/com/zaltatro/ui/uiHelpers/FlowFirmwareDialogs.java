/*
 * Builds three non-cancelable dialogs that drive a flow firmware update choice. Each one records
 * the user's answer in two places: the "pendingFlowFwUpdate" entry in default shared preferences,
 * and the static UniversalConstants.enableFlowFirmwarePrompt flag. The update prompt either clears
 * the pending entry or stores updateTime and then opens the failure dialog. The failure dialog
 * sets the flag and ends the hosting activity. The retry prompt offers the same keep-or-clear
 * choice on its own. All three inflate the same dialog_flow_fw layout and fill its header, text
 * and two buttons.
 */
package com.zaltatro.ui.uiHelpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zaltatro.R;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.universal.UniversalConstants;

/**
 * Convenience methods for prompting the user to respond to flow firmware updates
 */
public abstract class FlowFirmwareDialogs {

    /**
     * Present the user with a dialog asking if they want to update the stick's flow firmware
     * @param context the context to show the dialog in
     * @param updateTime the value stored as the pending update
     */
    public static void showFlowFwUpdatePrompt(Context context, final long updateTime){
        final Context aContext = context;
        // Preferences come from the application context, so the answer is stored under the same
        // defaults the rest of the app reads, whatever context the dialog is shown in.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ZaltaTroApplication.getContext());
        final Dialog dialog = new Dialog(aContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // With cancel disabled, back presses and outside touches do nothing, so one of the buttons
        // must be used to close the dialog and record an answer.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_flow_fw);
        TextView titleView = (TextView)dialog.findViewById(R.id.dialog_header);
        TextView textView = (TextView)dialog.findViewById(R.id.dialog_text);
        TextView leftButton = (TextView)dialog.findViewById(R.id.left_button);
        TextView rightButton = (TextView)dialog.findViewById(R.id.right_button);

        titleView.setText(R.string.flowFwUpdateTitle);
        textView.setText(R.string.flowFwUpdateMsg1);
        leftButton.setText(R.string.flowFwUpdateButtonText1);
        // Declining removes the pending entry entirely rather than storing a zero, and turns the
        // prompt flag off.
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("pendingFlowFwUpdate");
                // commit writes synchronously, so the preference is on disk before the flag
                // changes and before any later dialog runs.
                editor.commit();
                UniversalConstants.enableFlowFirmwarePrompt = false;

            }
        });
        rightButton.setText(R.string.flowFwUpdateButtonText);
        // Accepting stores updateTime as the pending update, turns the prompt flag on, and then
        // goes straight into the failure dialog, which ends the activity.
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("pendingFlowFwUpdate",updateTime);
                editor.commit();
                UniversalConstants.enableFlowFirmwarePrompt = true;
                showFlowFwFailureDialog(aContext);

            }
        });
        dialog.show();
    }

    /**
     * Present a dialog about the flow firmware update; confirming it finishes the activity
     * @param context the activity to show the dialog in
     */
    public static void showFlowFwFailureDialog(Context context){
        final Context aContext = context;
        final Dialog dialog = new Dialog(aContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_flow_fw);
        TextView titleView = (TextView)dialog.findViewById(R.id.dialog_header);
        TextView textView = (TextView)dialog.findViewById(R.id.dialog_text);
        TextView leftButton = (TextView)dialog.findViewById(R.id.left_button);
        TextView rightButton = (TextView)dialog.findViewById(R.id.right_button);

        titleView.setText(R.string.flowFwUpdateButtonText);
        // The header and message strings are joined directly, with no separator added between
        // them.
        textView.setText(aContext.getString(R.string.flowFwUpdateHeader)+aContext.getString(R.string.flowFwUpdateMessage));
        // This dialog sets no listener on the left button and blanks its text, so the right button
        // is the only way out.
        leftButton.setText("");
        rightButton.setText(R.string.flowFwUpdateButtonText2);
        // The context is cast to Activity here, so this dialog must be shown from an Activity. The
        // caller receives result code 2000 with an empty intent when the activity finishes.
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                UniversalConstants.enableFlowFirmwarePrompt = true;
                Intent intent = new Intent();
                ((Activity)context).setResult(2000, intent);
                ((Activity)context).finish();

            }
        });
        dialog.show();

    }

    /**
     * Present a dialog letting the user keep or cancel the pending flow firmware update
     * @param context the context to show the dialog in
     * @param updateTime the value stored as the pending update
     */
    public static void showFlowFwRetryPrompt(Context context, final long updateTime){
        // The button roles are the reverse of the update prompt. The right button cancels the
        // update by clearing the pending entry and flag. The left button keeps it by storing
        // updateTime and setting the flag.
        final Context aContext = context;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ZaltaTroApplication.getContext());
        final Dialog dialog = new Dialog(aContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_flow_fw);
        TextView titleView = (TextView)dialog.findViewById(R.id.dialog_header);
        TextView textView = (TextView)dialog.findViewById(R.id.dialog_text);
        TextView leftButton = (TextView)dialog.findViewById(R.id.left_button);
        TextView rightButton = (TextView)dialog.findViewById(R.id.right_button);

        titleView.setText(R.string.flowFwUpdateHeader1);
        textView.setText(R.string.flowFwUpdateMessage);
        // This label is a literal string, not a string resource.
        rightButton.setText("Cancel Update");
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("pendingFlowFwUpdate");
                editor.commit();
                UniversalConstants.enableFlowFirmwarePrompt = false;

            }
        });
        leftButton.setText(R.string.ok);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("pendingFlowFwUpdate",updateTime);
                editor.commit();
                UniversalConstants.enableFlowFirmwarePrompt = true;

            }
        });
        dialog.show();

    }
}
