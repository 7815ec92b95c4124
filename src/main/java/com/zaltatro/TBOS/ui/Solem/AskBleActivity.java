/*
 * Runs a short-lived screen that asks the user to turn Bluetooth on and finishes with RESULT_OK or
 * RESULT_CANCELED. onCreate presets the cancelled result and posts the prompt so it appears once
 * creation is done. The broadcast receiver, registered only while the activity is resumed, sets
 * the result when the adapter reports on or off. Every exit goes through endActivity, posted on a
 * Handler, which passes the stored mResultCode to setResult and finishes.
 */
package com.zaltatro.TBOS.ui.Solem;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.zaltatro.R;

public class AskBleActivity extends AppCompatActivity {

    public static final int ASKBLE_ACTIVITY = 4141;
    private int mResultCode;

    private BluetoothAdapter mBluetoothAdapter;

    /**
     * This is where the activity learns the outcome after Yes has asked the adapter to enable;
     * transitional states such as turning on fall to the default case and are ignored.
     */
    private final BroadcastReceiver mBtaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    // Finishing is posted rather than called inline, so it runs after onReceive
                    // has returned.
                    case BluetoothAdapter.STATE_OFF:
                        // Bluetooth has been turned off;
                        AskBleActivity.this.setResultCode( RESULT_CANCELED );
                        (new Handler()).post(
                                new Runnable() {   public void run() {      endActivity(); }   }
                        );
                        break;
                    case BluetoothAdapter.STATE_ON:
                        // Bluetooth is up and ready for use;
                        AskBleActivity.this.setResultCode( RESULT_OK );
                        (new Handler()).post(
                                new Runnable() {   public void run() {      endActivity(); }   }
                        );
                        break;
                    default:
                        break;
                }

            }
        }
    };

    private void setResultCode(int newCode) { mResultCode = newCode; }

    private BluetoothAdapter getBluetoothAdapter() { return mBluetoothAdapter; }

    /**
     * No ends the activity with the result still at its preset cancelled value.
     */
    private void askBle()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.activerble).setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                (new Handler()).post(
                        new Runnable() {   public void run() {      endActivity(); }   }
                );
            }
        }).setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // If Bluetooth is already on, the activity finishes at once. Otherwise it waits
                // for the receiver to report the state change, unless enabling is refused.
                if( getBluetoothAdapter().isEnabled() ){
                    setResultCode( RESULT_OK );
                    (new Handler()).post(
                            new Runnable() {   public void run() {      endActivity(); }   }
                    );
                } else {
                    // enable() returning false means the request was not started, so the activity
                    // ends with the cancelled result still set; on true it waits for the receiver.
                    if( !getBluetoothAdapter().enable() ){
                        (new Handler()).post(
                                new Runnable() {   public void run() {      endActivity(); }   }
                        );
                    }
                }
            }
        });
        AlertDialog dialog = builder.show();
        // Not cancelable, so the dialog closes only through No or Yes and each path ends the
        // activity.
        dialog.setCancelable(false);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.apptheme_color));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.apptheme_color));
    }

    /**
     * Reports whatever result the last setResultCode stored; onCreate's default makes it cancelled
     * unless Bluetooth was found or turned on.
     */
    private void endActivity()
    {
        setResult( mResultCode );
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.askble_activity);

        BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (btManager != null) {
            mBluetoothAdapter = btManager.getAdapter();
        }

        // Default result for every path that never sees Bluetooth on.
        setResultCode( RESULT_CANCELED );
        (new Handler()).post(
                new Runnable() {   public void run() {      askBle(); }   }
        );
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume, so each pause removes the receiver added by the
        // matching resume.
        unregisterReceiver(mBtaReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered here rather than in onCreate so state changes are only handled while the
        // activity is in the foreground.
        registerReceiver(mBtaReceiver, intentFilter);
    }

}
