package com.zaltatro.ui.uiHelpers;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zaltatro.R;

/*
    Convenience method for displaying a duplicate MAC address warning
 */
public abstract class DuplicateMacDialog {

    /**
     * Process-wide guard, so at most one duplicate-MAC dialog is open, no matter how many callers
     * ask.
     */
    private static boolean dialogShown = false;

    static void setDialogShown(boolean shown) {
     dialogShown = shown;
    }

    public static void showDuplicateMacDialog(final Context context){
        if(dialogShown == false){
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            // Not cancelable, so OK is the only way for the user to close it. The guard is reset
            // whenever the dialog's window goes away, so further dialogs are not suppressed.
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.dialog_simple);
            TextView titleView = (TextView)dialog.findViewById(R.id.dialog_header);
            TextView textView = (TextView)dialog.findViewById(R.id.dialog_text);
            TextView okButton = (TextView)dialog.findViewById(R.id.ok_button);

            titleView.setText(R.string.dupeMacTitle);
            textView.setText(R.string.dupeMacMessage);
            okButton.setText(R.string.ok);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setDialogShown(false);
                    dialog.cancel();
                }
            });
            okButton.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    setDialogShown(false);
                }
            });

            dialogShown = true;

            dialog.show();
        }
    }
}
