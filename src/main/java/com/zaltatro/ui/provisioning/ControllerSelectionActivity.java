package com.zaltatro.ui.provisioning;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zaltatro.R;
import com.zaltatro.TBOS.SolemZaltaTro;
import com.zaltatro.TBOS.ui.Solem.HelpBlActivity;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.ui.ControllerSetupActivity;

/**
 * Entry screen for adding a controller: routes to the Bluetooth help flow, the Wi-Fi setup flow or
 * accessory selection.
 */
public class ControllerSelectionActivity extends AppCompatActivity
{
    /**
     * Does nothing on devices without Bluetooth LE hardware or when Bluetooth LE is already
     * started; the system enable prompt replies under request code 4141, which onActivityResult
     * does not handle.
     */
    protected void askBTActivation()
    {
        if(SolemZaltaTro.hasBleFeature())         // Ensure Device has Bluetooth LE hardware
        {
            if( !SolemZaltaTro.isBluetoothLEStarted()) // BT Off
            {
                //BLE is not enabled
                //create intent to request Bluetooth Enable from the user
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(this,
                        Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 4141);
                else startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 4141);
            }
        }
    }

    public void bluetoothButtonClick(View view)
    {
        if(SolemZaltaTro.hasBleFeature()) // Ensure Device has Bluetooth LE hardware
        {
            Intent intent = new Intent(this, HelpBlActivity.class);
            intent.putExtra("type", ControllerType.TBOS_BT.getModelId());
            // Request code 4846 is the one onActivityResult checks for this flow.
            startActivityForResult(intent, 4846);
        }
        else
        {
            // No Bluetooth LE hardware: show an alert
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // The dialog carries the incompatibility string and an OK button whose handler does
            // nothing.
            builder.setMessage(R.string.pascompatible);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {}
            });

            AlertDialog dialog = builder.show();
            // Not cancelable, so the user must press OK to close it.
            dialog.setCancelable(false);
            // The positive button only exists once the dialog has been shown, so this colour
            // change must come after the show call.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.apptheme_color)); // change color
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // Theme is chosen before setContentView so the inflated views pick it up.
        if (nightModeFlags != Configuration.UI_MODE_NIGHT_YES)
            setTheme(R.style.LightTheme);
        else setTheme(R.style.DarkTheme); // Night mode is active, we're using dark theme

        setContentView(R.layout.activity_controller_selection);

        // Set the toolbar title
        TextView headTitleTextView = findViewById(R.id.toolbarTitle);
        headTitleTextView.setText(getString(R.string.title_activity_controller_add));

        // Hide the save button
        findViewById(R.id.saveButton).setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Received the named activity exiting
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode==4846)
        {
            // Success send user to the previous screen
            if(resultCode == Activity.RESULT_OK) // Exit controller selection
            {
                setResult(Activity.RESULT_OK);
                finish();
            }
            else if(resultCode==Activity.RESULT_FIRST_USER && (!SolemZaltaTro.isBluetoothLEStarted()))
            {
                // If no bluetooth LE on detected offer to turn on
                Handler handler = new Handler();
                // Posted to the main looper so the enable prompt starts after this result callback
                // returns rather than from inside it.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        askBTActivation();
                    }
                });
            }
        }
    }

    public void cancelButtonClick(View view)
    {
        finish(); // Exit controller selection
    }

    public void wifiButtonClick(View view)
    {
        Intent intent = new Intent(this, ControllerSetupActivity.class);
        // Request code 100 is not handled here, and the activity finishes straight away.
        startActivityForResult(intent, 100);

        finish(); // Exit controller selection
    }

    public void selectAccessoryButtonClick(View view)
    {
        Intent intent = new Intent(this, SelectAccessoryActivity.class);
        // Unlike the Wi-Fi path, this activity stays open under the accessory screen.
        startActivityForResult(intent, 100);
    }
}
