/*
 * Shows the controllers of one group as a card list and reacts to Bluetooth LE notifications about
 * them. The group id comes from saved state or the launching intent. onCreate and onResume each
 * look the group up again and call refreshControllers, which rebuilds the adapter from the group's
 * stubs and starts the BLE manager and scanner only for lists with a TBOS Bluetooth controller.
 * onStop drops the adapter and deinitializes the BLE manager, so the next onResume has to rebuild
 * both. When location is off, a dialog offers a retry or the system location settings.
 */
package com.zaltatro.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;

import com.zaltatro.R;
import com.zaltatro.TBOS.SolemZaltaTro;
import com.zaltatro.TBOS.ui.Integration.MigTBOSActivity;
import com.zaltatro.TBOS.ui.Solem.BleSolemActivityManager;
import com.zaltatro.TBOS.ui.Solem.BleSolemActivityManagerI;
import com.zaltatro.rainbirdlib.Solem.ble.CtesWFBL;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBDataModel;
import com.zaltatro.rainbirdlib.model.RBGroup;

import permissions.LocationPermissionHelper;

import java.util.ArrayList;

import app.ui.binding.GroupShowBinding;

public class GroupShowActivity extends ShowControllerActivity implements BleSolemActivityManagerI {
	private RBGroup group;
	/**
	 * Stays 0 when neither saved state nor the intent holds "GroupExtra"; if the lookup then
	 * returns null, no title or list is set up.
	 */
	long groupId = 0;

    GroupShowBinding binding;
	// -----------------------------------------------------------------------------------------
	private static void startBleScanIfEnabled() {
		// Posted from onBleNotify once an action finishes, so scanning resumes only if the BLE
		// stack still reports itself started.
		if(SolemZaltaTro.isBluetoothLEStarted()){
			BleSolemActivityManager.startBleScanner();
		}
	}
	// -----------------------------------------------------------------------------------------
	private void onLocationRetryClick(DialogInterface dialogInterface,
									  int position) {
		// Retry runs the same check again, so the dialog reappears for as long as the status stays
		// LOCATION_OFF.
		checkLocationPermission();
	}
	// -----------------------------------------------------------------------------------------
	private void onLocationSettingsClick(DialogInterface dialogInterface,
										 int position) {
		// The status is checked again in onStart when the user comes back from the system settings
		// screen.
		startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}
	// -----------------------------------------------------------------------------------------
	private void onStubItemClick( View v, int position, ControllerAdapter.CardAction action) {
		// The clicked view is not used; only the position and card action are passed to the
		// inherited handler.
		handleItemAction( position, action);
	}
	// -----------------------------------------------------------------------------------------
	@Override
	protected void refreshControllers() {
		// The stubs are fetched again from ControllerManager on each call, so the list shows
		// changes made while the activity was in the background.
		group.setControllerStubs( ControllerManager.getInstance().getControllerStubsFromGroupId(group.getId()));
		ArrayList<RBDataModel> list = new ArrayList<>(group.getRBControllerStubs());
		// A new adapter replaces the previous one on each refresh, so the click listener must be
		// attached again on the next line.
		controllerList = new ControllerAdapter(list);
		binding.cardList.setAdapter(controllerList);
		controllerList.setListener(this::onStubItemClick);
		// Ajout d'une BLE-list
		try {
			// BLE setup is skipped for groups with no TBOS Bluetooth controller and when
			// permissions are missing; any exception it throws is rethrown unchecked.
			if (controllerList.hasTbosBtController()) {
				if (hasBluetoothOrLocationPermissions()) {
					BleSolemActivityManager.initialize(this);
					if (SolemZaltaTro.isBluetoothLEStarted()) {
						BleSolemActivityManager.startBleScanner();
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	// -----------------------------------------------------------------------------------------
	protected void checkLocationPermission() {
		// Only the result LOCATION_OFF from the checker leads to the permission dialog; every other result
		// is left alone.
		if( LocationPermissionHelper.getStatus(this) == LocationPermissionHelper.LOCATION_OFF) {
			showLocationPermissionDialog();
		}
	}
	// -----------------------------------------------------------------------------------------
	@SuppressWarnings("unused")
	public void cancelButtonClick(View v) {
		// The back button returns RESULT_OK and not RESULT_CANCELED.
		setResult(RESULT_OK);
		finish();
	}


	// ------------------------------------------------------------------------
	@SuppressWarnings("unused")
	public void saveButtonClick(View v) {

	}

	// -----------------------------------------------------------------------------------------
	protected void showLocationPermissionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder( this);
		builder.setMessage( ZaltaTroApplication.getContext().getString( R.string.requestLocationPermission));
		builder.setPositiveButton( ZaltaTroApplication.getContext().getString( R.string.tryAgain), this::onLocationRetryClick);
		// The negative button opens the location settings and the positive one retries the check.
		builder.setNegativeButton( ZaltaTroApplication.getContext().getString( R.string.yes), this::onLocationSettingsClick);
		builder.create().show();
	}

	@Override
	public void onBleNotify(Message msg) {

		// Notifications that arrive while the activity is not resumed are dropped.
		if (isResumed) {
			switch (msg.what) {

				case CtesWFBL.NOTIFIE_NEW_DEVICE:
					// Apply advertize Bundle to update the list item
					controllerList.notifyDataSetChanged();
					Bundle bundle = msg.getData();
					if (!bundle.getBoolean("fr.solem.wfblbases.cteswfbl.indfu")) {
						String mac = bundle.getString("fr.solem.wfblbases.cteswfbl.madresse");
						boolean isInstall = bundle.getBoolean("fr.solem.wfblbases.cteswfbl.ininstall");
						if(!isInstall){
							// Clearing macAddress after the match makes the migration screen open
							// only once for the stored address, when both the indfu and ininstall
							// flags are false.
							if( macAddress != null && mac.equals(macAddress) ) {
								macAddress = null;
								SolemZaltaTro.getInfoManager().hide();
								startActivity(new Intent(this, MigTBOSActivity.class));
							}
						}
					}
					break;
				case CtesWFBL.NOTIFIE_FIN_SSACTION:
					// Posting to a new Handler defers the scanner restart until the current
					// message has been handled on this thread's looper.
					new Handler().post(GroupShowActivity::startBleScanIfEnabled);
					break;
			}
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        binding = GroupShowBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

		// Saved state takes precedence over the intent extra, and both use the key "GroupExtra".
		if( savedInstanceState != null)
			groupId = savedInstanceState.getLong("GroupExtra");
		else
			groupId = getIntent().getLongExtra("GroupExtra", 0);

		binding.toolbar.cancelButton.setText(getString(R.string.back));
		binding.toolbar.saveButton.setVisibility(View.INVISIBLE);

		binding.cardList.setHasFixedSize(true);
		group = ControllerManager.getInstance().getGroup( groupId);
		if( group != null ){
			binding.toolbar.toolbarTitle.setText(group.getName());
			refreshControllers();
		}
	}

	// -----------------------------------------------------------------------------------------
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restored here as well, so onResume, which runs after this method, reads the saved id.
		groupId = savedInstanceState.getLong("GroupExtra");
	}

	//--------------------------------------------------------------------------------------------------------------------
	@Override
	protected void onResume() {
		super.onResume();
		// On a fresh launch the lookup and refresh run twice, once in onCreate and once here.
		group = ControllerManager.getInstance().getGroup( groupId);
		if( group != null )
			refreshControllers();
	}
	//--------------------------------------------------------------------------------------------------------------------
	@Override
	protected void onSaveInstanceState( Bundle savedState) {
		// If no group was found the key is not written. A recreated activity then reads getLong's
		// default of 0.
		if( group != null )
			savedState.putLong("GroupExtra", group.getId());
		super.onSaveInstanceState(savedState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The dialog is shown only when the permissions are present and the location status is
		// LOCATION_OFF.
		if( hasBluetoothOrLocationPermissions() &&
			LocationPermissionHelper.getStatus(this) == LocationPermissionHelper.LOCATION_OFF) {
			showLocationPermissionDialog();
		}
	}
	// -----------------------------------------------------------------------------------------
	@Override
	protected void onStop() {
		super.onStop();
		isCardClicked = false;
		// Arrêt de la BLE-Scan à la sortie de l'activity
		controllerList = null;
		// The BLE manager is torn down on every stop, and refreshControllers initializes it again
		// on the next resume.
		BleSolemActivityManager.deinitialize();
	}
	// -----------------------------------------------------------------------------------------
}
