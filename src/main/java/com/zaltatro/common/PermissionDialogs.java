/*
 * Builds the app's Bluetooth and location permission alert dialogs in two styles. The association
 * and permission dialogs cannot be cancelled and offer only OK, which sends the user to this app's
 * system settings page; their buttons are tinted green once the dialog is shown. The confirm
 * dialogs can be cancelled and hand a caller-supplied payload back through a ResultCallback. OK
 * reports onResult and Cancel reports onError.
 */
package com.zaltatro.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.zaltatro.R;

public abstract class PermissionDialogs {

    /**
     * Click handler for the Bluetooth dialog's OK button; it opens the app details settings
     * whatever button index it receives.
     */
    private static void onPermissionDialogOk(Context context, DialogInterface clickedDialog, int which) {
        openAppSettings(context);
    }

    /**
     * Runs from the dialog's OnShowListener, because AlertDialog buttons can be looked up only
     * after the dialog has built its views. Both buttons get rbGreen, resolved against the
     * context's theme.
     */
    private static void tintBluetoothDialogButtons(Context context, DialogInterface dialog) {
        AlertDialog dialog1 = (AlertDialog) dialog;

        Button negativeButton = dialog1.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setTextColor(context.getResources().getColor(R.color.rbGreen, context.getTheme()));

        Button positiveButton = dialog1.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setTextColor(context.getResources().getColor(R.color.rbGreen, context.getTheme()));
    }

    private static void onLocationDialogOk(Context context, DialogInterface clickedDialog, int which) {
        openAppSettings(context);
    }

    /**
     * Same tinting as the Bluetooth dialog, applied to the location dialog.
     */
    private static void tintLocationDialogButtons(Context context, DialogInterface dialog) {
        AlertDialog dialog1 = (AlertDialog) dialog;

        Button negativeButton = dialog1.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setTextColor(context.getResources().getColor(R.color.rbGreen, context.getTheme()));

        Button positiveButton = dialog1.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setTextColor(context.getResources().getColor(R.color.rbGreen, context.getTheme()));
    }

    /**
     * Opens the system application details screen for this app, which the data URI identifies as
     * "package:" followed by the context's package name.
     */
    public static void openAppSettings(Context context) {
        Intent settingsIntent = new Intent();
        settingsIntent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        settingsIntent.setData(Uri.parse("package:" + context.getPackageName()));
        context.startActivity(settingsIntent);
    }

    public static void showBluetoothAssociationDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.app_name));
        builder.setMessage(context.getResources().getString(R.string.bluetoothAssociationRequired));
        // Back presses and outside taps cannot dismiss it, so OK, which leads on to settings, is
        // the only way to close it.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, (clickedDialog, which) -> onPermissionDialogOk(context, clickedDialog, which));
        Dialog bluetoothDialog = builder.create();
        // The listener is set before show so the tint runs once the buttons exist.
        bluetoothDialog.setOnShowListener(dialogInterface -> tintBluetoothDialogButtons(context, dialogInterface));
        bluetoothDialog.show();
    }

    public static void showBluetoothConfirmDialog(Context context, final ResultCallback callback, final Object payload) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.app_name));
        builder.setMessage(context.getString(R.string.bluetoothAssociationRequired));
        // A back press or outside tap dismisses the dialog without calling either callback method,
        // since no cancel listener is set.
        builder.setCancelable(true);
        builder.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The same payload object is passed to both outcomes.
                callback.onResult(payload);
            }
        });

        builder.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                callback.onError(payload);
            }
        });
        builder.create().show();
    }

    /**
     * Location counterpart of showBluetoothAssociationDialog, showing the
     * requestLocationPermission message.
     */
    public static void showLocationPermissionDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.app_name));
        builder.setMessage(context.getString(R.string.requestLocationPermission));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, (clickedDialog, which) -> onLocationDialogOk(context, clickedDialog, which));
        Dialog locationDialog = builder.create();
        locationDialog.setOnShowListener(dialogInterface -> tintLocationDialogButtons(context, dialogInterface));
        locationDialog.show();
    }

    /**
     * Same flow as showBluetoothConfirmDialog, with the location message.
     */
    public static void showLocationConfirmDialog(Context context, final ResultCallback callback, final Object payload) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.app_name));
        builder.setMessage(context.getString(R.string.requestLocationPermission));
        builder.setCancelable(true);
        builder.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                callback.onResult(payload);
            }
        });

        builder.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                callback.onError(payload);
            }
        });
        builder.create().show();
    }

}
