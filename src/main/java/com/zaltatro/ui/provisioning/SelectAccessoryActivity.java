/*
 * Lets the user pick how an accessory is provisioned and gathers the runtime permissions this
 * needs. On each start, onStart asks for location and, on Android 12 and later, for Bluetooth
 * connect and scan once location is held. EasyPermissions routes the system's answers to
 * onPermissionsGranted or onPermissionsDenied. Those either chain to the next request or show
 * PermissionDialogs that explain the need or lead to app settings. The flashing-blue choice needs
 * an enabled Bluetooth adapter and opens ControllerSetupActivity with BLE provisioning on; the
 * red-green choice opens it with BLE provisioning off. Request codes 876 (Bluetooth) and 987
 * (location) tie each request to its callbacks.
 */
package com.zaltatro.ui.provisioning;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.zaltatro.R;
import com.zaltatro.common.PermissionDialogs;
import com.zaltatro.common.ResultCallback;
import com.zaltatro.ui.ControllerSetupActivity;

import java.util.List;

import app.ui.binding.SelectAccessoryBinding;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the EasyPermissions callbacks so that each permission answer forwarded from
 * onRequestPermissionsResult lands in this activity.
 */
public class SelectAccessoryActivity extends AppCompatActivity
        implements EasyPermissions.PermissionCallbacks
{
    /**
     * Inflated in onCreate; its topToolbar supplies the title, cancel and save views configured
     * there.
     */
    SelectAccessoryBinding  bindings;
    /**
     * Set once in onCreate from the system BluetoothManager; while it is null,
     * flashingBlueButtonClick ignores taps.
     */
    BluetoothAdapter        bluetoothAdapter; // May be null

    /**
     * Requests both Bluetooth permissions together under code 876, with the association string as
     * the rationale. When both are already held nothing is shown, so repeat calls after a grant
     * produce no prompt.
     */
    private void requestBluetoothPermissions()
    {
        String[] permission = new String[] {
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN };

        if (!EasyPermissions.hasPermissions(this, permission))
        {
            EasyPermissions.requestPermissions(
                    this,
                    getString(R.string.bluetoothAssociationRequired),
                    876,
                    permission);
        }
    }

    /**
     * Requests both location permissions together under code 987, with the location string as the
     * rationale; it shows nothing once both are held.
     */
    private void requestLocationPermissions()
    {
        String[] permission = new String[] {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION };

        if (!EasyPermissions.hasPermissions(this, permission))
        {
            EasyPermissions.requestPermissions(
                    this,
                    getString(R.string.locationPermissionDenied),
                    987,
                    permission);
        }
    }

    /**
     * Each branch first rechecks the whole permission pair, because one of the two may have been
     * granted while the other was refused. If the pair turns out to be held, nothing is shown.
     */
    @Override
    public void onPermissionsDenied(int requestCode,
                                    @NonNull List<String> perms)
    {
        if (requestCode == 876)
        {
            if( !EasyPermissions.hasPermissions(
                    this,
                    Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN) )
            {
                // After a permanent denial the system no longer shows its own prompt. So
                // confirming this dialog opens app settings, and declining it shows the
                // association explanation instead.
                if (EasyPermissions.somePermissionPermanentlyDenied(this, perms))
                {
                    // Permission can only be changed in the app settings now
                    PermissionDialogs.showBluetoothConfirmDialog(this,
                            new ResultCallback()
                            {
                                @Override
                                public void onResult(Object o) { PermissionDialogs.openAppSettings(SelectAccessoryActivity.this); }

                                @Override
                                public void onError(Object o) { PermissionDialogs.showBluetoothAssociationDialog(SelectAccessoryActivity.this); }
                            },
                            null);

                    // Returning here keeps the ask-again dialog below from opening on top of the
                    // settings dialog.
                    return;
                }

                // Bluetooth permission denied, ask again
                PermissionDialogs.showBluetoothConfirmDialog(this,
                        new ResultCallback()
                        {
                            // These permissions exist only from Android 12, so on older releases
                            // confirming does nothing. Re-requesting under 876 sends the outcome
                            // back through this same callback pair.
                            public void onResult(Object o)
                            {
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                                    ActivityCompat.requestPermissions(SelectAccessoryActivity.this,
                                        new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN},
                                        876);
                            }

                            // Declining the retry leaves the permissions unrequested and shows the
                            // association dialog.
                            public void onError(Object o)
                            {
                                PermissionDialogs.showBluetoothAssociationDialog(SelectAccessoryActivity.this);
                            }
                        },
                        null);
            }
        }
        else if (requestCode == 987)
        {
            if( !EasyPermissions.hasPermissions(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION) )
            {
                // Unlike the Bluetooth branch, a permanent location denial opens app settings
                // directly, with no confirm dialog first.
                if (EasyPermissions.somePermissionPermanentlyDenied(this, perms))
                {
                    // Need to go to settings to change permissions
                    PermissionDialogs.openAppSettings(this);
                    return;
                }

                // Location
                PermissionDialogs.showLocationConfirmDialog(this,
                        new ResultCallback()
                        {
                            // Confirming asks again for both location permissions under 987, which
                            // re-enters onPermissionsGranted or onPermissionsDenied.
                            public void onResult(Object o)
                            {
                                ActivityCompat.requestPermissions (
                                        SelectAccessoryActivity.this,
                                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                                        987);
                            }

                            @Override
                            public void onError(Object error)
                            {
                                // Declining the retry shows the location permission explanation
                                // instead of asking again.
                                PermissionDialogs.showLocationPermissionDialog(SelectAccessoryActivity.this);
                            }
                        },
                        null);

            }
        }
    }

    /**
     * Also wired to the toolbar cancel button in onCreate, so the back label leaves this screen.
     */
    public void cancelButtonClick(View view)
    {
        finish();                   // Exit controller selection
    }

    /**
     * When Bluetooth is off on Android 12 or later without BLUETOOTH_CONNECT, the permissions are
     * requested first. Otherwise the system enable prompt runs under 1500, and onActivityResult
     * handles only its refusal. An accepted prompt just returns here, so the user taps again to
     * reach setup.
     */
    public void flashingBlueButtonClick(View view)
    {
        if(bluetoothAdapter !=null)
        {
            // If Bluetooth is off offer to turn it on
            if(!bluetoothAdapter.isEnabled())
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        && !EasyPermissions.hasPermissions(this, Manifest.permission.BLUETOOTH_CONNECT))
                    requestBluetoothPermissions();
                else startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1500);
            }
            else openControllerSetup(); // Bluetooth enabled
        }
    }

    public void flashingRedGreenButtonClick(View view)
    {
        // A false extra starts setup without BLE provisioning; request code 100 gets no handling
        // in onActivityResult.
        Intent controllerSetupIntent = new Intent(this, ControllerSetupActivity.class);
        controllerSetupIntent.putExtra(ControllerSetupActivity.bleProvisioningExtra, false);
        startActivityForResult(controllerSetupIntent, 100);
    }

    /**
     * Reached only when the adapter exists and is enabled; the true extra selects BLE
     * provisioning, and the result for code 108 is not acted on here.
     */
    private void openControllerSetup()
    {
        Intent controllerSetupIntent = new Intent(this, ControllerSetupActivity.class);
        controllerSetupIntent.putExtra(ControllerSetupActivity.bleProvisioningExtra, true);
        startActivityForResult(controllerSetupIntent, 108);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Received the named activity exiting
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_CANCELED is handled for each code. 1500 is the Bluetooth enable prompt,
        // while 876 and 987 are the same codes the permission requests use.
        if(requestCode==1500)
        {
            // User declined to enable Bluetooth
            if(resultCode==Activity.RESULT_CANCELED)
                PermissionDialogs.showBluetoothAssociationDialog(this);
        }
        else if (requestCode==876)
        {
            if(resultCode == Activity.RESULT_CANCELED)
                PermissionDialogs.showBluetoothConfirmDialog(this, null, null);
        }
        else if (requestCode==987 && resultCode == Activity.RESULT_CANCELED)
        {
            PermissionDialogs.showLocationConfirmDialog(this, null, null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The theme is picked before the binding is inflated so the views take the night or day
        // style.
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES)
            setTheme(R.style.DarkTheme); // Night mode is active, we're using dark theme
        else setTheme(R.style.LightTheme);

        bindings = SelectAccessoryBinding.inflate(getLayoutInflater());
        setContentView(bindings.getRoot());

        // Set the toolbar title
        bindings.topToolbar.toolbarTitle.setText(getString(R.string.select_accessory));

        // Show the back label and hide the other toolbar link
        bindings.topToolbar.cancelButton.setText(R.string.back);
        // Reuses cancelButtonClick so the back label closes this screen like the cancel button
        // does.
        bindings.topToolbar.cancelButton.setOnClickListener(this::cancelButtonClick);
        bindings.topToolbar.saveButton.setVisibility(View.INVISIBLE);

        // The adapter stays null when no Bluetooth manager is available
        BluetoothManager bluetoothManager;
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) bluetoothAdapter = bluetoothManager.getAdapter();
    }

    @Override
    protected void onStart()
    {
        // Running on every start means that, after a trip to app settings, whatever is still
        // missing is asked for again on return.
        super.onStart();

        // Location is asked for first on every start and Bluetooth once location is held; each
        // only skips itself when the permissions are already held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            if (EasyPermissions.hasPermissions(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION))
                this.requestBluetoothPermissions();
            else this.requestLocationPermissions();
        }
        else
        {
            // Before Android 12 only the location permission is requested
            requestLocationPermissions();
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the system's answer to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied on this activity; without this line neither callback runs.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Repeating the request for a granted group shows nothing, because each request method returns
     * early when both permissions are held. After a location grant on Android 12 or later, the
     * Bluetooth pair is asked for next, matching the location-then-Bluetooth order in onStart.
     */
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms)
    {
        if (requestCode == 876) // Bluetooth permissions were granted
            requestBluetoothPermissions();
        else if(requestCode == 987) // Location permissions granted
        {
            requestLocationPermissions();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && EasyPermissions.hasPermissions(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION))
                requestBluetoothPermissions();
        }
    }
}
