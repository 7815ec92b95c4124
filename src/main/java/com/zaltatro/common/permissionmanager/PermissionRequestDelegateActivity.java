/*
 * Runs one permission request for PermissionManager. createIntent packs the permission and an
 * optional rationale. onCreate either shows that rationale in a dialog whose OK calls request(),
 * or calls it at once. onRequestPermissionsResult passes the first grant result to
 * PermissionManager.dispatchPermissionResult and finishes. The requested flag is saved with the
 * instance state, so a recreated activity waits for the pending answer instead of asking twice.
 */
package com.zaltatro.common.permissionmanager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.zaltatro.R;

/**
 * Asks the system for one permission on behalf of PermissionManager (showing the rationale first
 * when the system says it should be shown) and hands the answer back to it.
 */
public class PermissionRequestDelegateActivity extends AppCompatActivity {

    private static final String EXTRA_PERMISSION = "permission";
    private static final String EXTRA_RATIONALE = "rationale";
    private static final int REQUEST_PERMISSION = 1;
    private static final String STATE_REQUESTED = "requested";

    private String permission;
    private boolean requested;

    public static Intent createIntent(Activity activity, String permission, String rationale) {
        Intent intent = new Intent(activity, PermissionRequestDelegateActivity.class);
        intent.putExtra(EXTRA_PERMISSION, permission);
        intent.putExtra(EXTRA_RATIONALE, rationale);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permission = getIntent().getStringExtra(EXTRA_PERMISSION);
        String rationale = getIntent().getStringExtra(EXTRA_RATIONALE);
        if (savedInstanceState != null) {
            requested = savedInstanceState.getBoolean(STATE_REQUESTED);
            // The system request is already out and its result still arrives in
            // onRequestPermissionsResult, so nothing is shown or asked again.
            if (requested) return;
        }

        // Without a rationale the dialog is never shown, whatever the system says.
        if (rationale != null && ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            new AlertDialog.Builder(this)
                    .setMessage(rationale)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, (dialog, which) -> request())
                    .show();
        } else {
            request();
        }
    }

    private void request() {
        // Set before the call so that a state save during the system dialog records it.
        requested = true;
        ActivityCompat.requestPermissions(this, new String[]{permission}, REQUEST_PERMISSION);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_REQUESTED, requested);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, which the system gives when the request is interrupted, counts as
        // denied.
        int result = (grantResults.length > 0) ? grantResults[0] : PackageManager.PERMISSION_DENIED;
        // The permission comes from the launching intent, not from the permissions array, and
        // requestCode is not checked.
        PermissionManager.dispatchPermissionResult(permission, result);
        finish();
    }
}
