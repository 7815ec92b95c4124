/*
 * Shows the two-wire zone list for one controller on a Compose screen and turns the results of the
 * edit-zone and swap-address screens into changes on the shared ZonesViewModel. The controller id
 * comes from the saved state or from the launching intent, and it survives recreation through the
 * instance-state bundle. Each change from a child screen is applied with applyZoneEdit and then
 * restoreBackupZones, in that order. Save is handed to the view model, and onControllerLoaded
 * advances the status and progress before the activity closes half a second later. Most of the
 * other callback overrides only log.
 */
package com.zaltatro.ui.twowire

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.lifecycleScope
import callbacks.BaseView
import com.zaltatro.R
import com.zaltatro.presenter.LoadControllerInterface
import com.zaltatro.presenter.LoadEditControllerClass
import com.zaltatro.presenter.LoadEditUniControllerClass
import com.zaltatro.rainbirdlib.Solem.ble.Log
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication
import com.zaltatro.rainbirdlib.model.AddressedZone
import com.zaltatro.rainbirdlib.model.ControllerManager
import com.zaltatro.rainbirdlib.model.RBController
import com.zaltatro.rainbirdlib.model.RBWeatherData
import com.zaltatro.rainbirdlib.rpc.RPCCall
import com.zaltatro.rainbirdlib.rpc.RPCResponse
import com.zaltatro.rainbirdlib.rpc.UpdateFromRPC
import com.zaltatro.rainbirdlib.universal.UniversalConstants.DeviceStatusType
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import theme.AppBarColor
import theme.AppTheme
import zonelist.displayZoneList
import zones.ZonesViewModel

/**
 * reloadController passes this activity as both constructor arguments of the loader classes, so
 * their callbacks land in the overrides below.
 */
class Esp2WireZonesActivity : ComponentActivity(), UpdateFromRPC, LoadControllerInterface,
    BaseView {
    /**
     * Looked up in onCreate only when controllerId is above 0. Otherwise it stays null and
     * reloadController does nothing.
     */
    private var controller: RBController? = null
    /**
     * A value of 0 means no id was supplied. No controller lookup is done for it.
     */
    private var controllerId: Long = 0
    /**
     * Built when the activity is constructed. The composables, result handlers and load callbacks
     * all share this one instance.
     */
    private val viewModel = ZonesViewModel(this)

    companion object {
        private val TAG = Esp2WireZonesActivity::class.java.toString()
    }

    /**
     * An edit result is used only with RESULT_OK, a station other than -1 and a non-empty name. A
     * null data intent makes station null, so that result is skipped as well.
     */
    private var editLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            val data = result.data
            // The -1 default marks a missing extra, which the check below rejects.
            val station = data?.getIntExtra("StationExtra", -1)
            val name = data?.getStringExtra("StationNameExtra")
            if (station != null && station != -1 && !name.isNullOrEmpty()) {
                // If no zone has this station, nothing changes.
                viewModel.findZoneByStation(station)?.let { zone ->
                    zone.name = name
                    viewModel.applyZoneEdit(zone)
                    viewModel.restoreBackupZones()
                }
            }
        }
    }

    /**
     * A swap result is used only with RESULT_OK. Missing extras default to 0, so a lost station
     * extra is passed on as station 0. Only a null data intent is filtered out here.
     */
    private var swapLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            val data = result.data
            val selectedZoneStation = data?.getIntExtra("currentStation", 0)
            val swapStation = data?.getIntExtra("swapStation", 0)
            if (selectedZoneStation != null && swapStation != null) {
                Log.d("ESP2WIRE Swap result", "Swapping $selectedZoneStation with $swapStation")
                swapStations(selectedZoneStation, swapStation)
            }
        }
    }

    /**
     * Exchanges the addresses of two visible zones found by station number and resets their status
     * flags. Nothing is applied to the view model unless both zones are found.
     */
    private fun swapStations(selectedZoneStation: Int, swapStation: Int) {

        var selectedZone: AddressedZone? = null
        var swapZone: AddressedZone? = null

        // Identify the two zones by station number
        for (zone in viewModel.visibleZones) {

            // A null station matches neither branch. If several zones share a station, the last
            // one wins. If both numbers are equal, the first branch always matches, so swapZone
            // stays null and the swap is skipped.
            when (zone.station?.toInt()) {
                selectedZoneStation -> {
                    selectedZone = zone
                }
                swapStation -> {
                    swapZone = zone
                }
            }
        }

        if (selectedZone != null && swapZone != null) {

            // Save the selected zone's address
            val selectedAddress = selectedZone.address
            // Give the selected zone the swap zone's address
            selectedZone.address = swapZone.address
            // Outcomes traced through this block and the check below: if the selected zone is
            // EXCESS, it stays EXCESS and the swap zone becomes NEW. If the selected zone is not
            // EXCESS, it becomes NEW, and the swap zone becomes NEW unless it is EXCESS.
            if (selectedZone.status.name == DeviceStatusType.DEVICE_STATUS_EXCESS.toString()) {
                swapZone.status = DeviceStatusType.DEVICE_STATUS_NEW
            } else {
                selectedZone.status = DeviceStatusType.DEVICE_STATUS_NEW
            }
            // Give the swap zone the selected zone's saved address
            swapZone.address = selectedAddress
            if (swapZone.status.name != DeviceStatusType.DEVICE_STATUS_EXCESS.toString()) {
                swapZone.status = DeviceStatusType.DEVICE_STATUS_NEW
            }
            // Both zones are applied before restoreBackupZones, matching the order used for the
            // edit result.
            viewModel.applyZoneEdit(selectedZone)
            viewModel.applyZoneEdit(swapZone)
            viewModel.restoreBackupZones()
        }
    }

    @Composable
    fun AlertDuplicatesFound(zonesViewModel: ZonesViewModel) {
        AppTheme {
            Column {

                var dialogOpen by remember { mutableStateOf(false) }
                dialogOpen = zonesViewModel.hasDuplicates()

                if (dialogOpen)  {

                    AlertDialog(
                        onDismissRequest = { dialogOpen = false },
                        confirmButton = {
                            Button (
                                onClick = {zonesViewModel.setTwoWireTestOn(false)},
                                modifier = Modifier.testTag("buttonConfirmDuplicateAssigned")
                            ) {
                                androidx.compose.material.Text("OK")
                            }
                        },
                        dismissButton = {},
                        title = {
                            androidx.compose.material.Text("Duplicates found")
                        },
                        text = {
                            androidx.compose.material.Text("Duplicate addresses were found.")
                        },
                    )
                }
            }
        }
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun DisplayZoneScreen() {
        // Stacks the app bar (Cancel and Save), the zone list and the duplicates alert in one
        // column.
        Column(
            modifier = Modifier.fillMaxWidth(),
        ) {
            // Top app bar
            CenterAlignedTopAppBar(
                title = {
                    Text(
                        getString(R.string.two_wire_settings),
                        modifier = Modifier
                            .align(Alignment.CenterHorizontally)
                            .background(AppBarColor),
                        color = Color.White,
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                navigationIcon =  {
                    Button(
                        onClick = { finish() },
                        modifier = Modifier
                            .wrapContentSize()
                            .testTag("cancel2WireSettings"),
                        enabled = viewModel.zonesLoading,
                        colors = ButtonDefaults.buttonColors(containerColor = AppBarColor)
                    ) {
                        // Cancel finishes without calling the view model. It is enabled only while
                        // viewModel.zonesLoading is true.
                        androidx.compose.material.Text("Cancel")
                    }
                 },
                actions = {
                    Button(onClick = {
                        handleBack()
                    }, modifier = Modifier
                        .testTag("buttonSave2WireSettings"),
                        enabled = viewModel.ready,
                        colors = ButtonDefaults.buttonColors(containerColor = AppBarColor)
                    ) {
                        // Save runs handleBack and is enabled only while viewModel.ready is true.
                        androidx.compose.material.Text("Save")
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = AppBarColor),
            )
            // The list reads and writes the same view model that the result handlers update.
            displayZoneList(controllerId, viewModel)

            AlertDuplicatesFound(viewModel)
        }
    }

    /**
     * With no zones, the activity closes at once. Otherwise the save starts and this method does
     * not finish; the only finish after loading is the delayed one in onControllerLoaded.
     */
    private fun handleBack() {
        if (viewModel.hasNoZones()) {
            finish()
        } else {
            viewModel.startSaveSettings()
        }
    }

    /**
     * Universal-based controllers are fetched with LoadEditUniControllerClass and all others with
     * LoadEditControllerClass. Both are fetched by the controller's id.
     */
    fun reloadController() {
        controller?.let { c ->
            if (c.type.isUniversalBased) {
                LoadEditUniControllerClass(this, this).fetchController(c.id)
            } else {
                LoadEditControllerClass(this, this).fetchController(c.id)
            }
        }
    }

    /**
     * Sends the controller id, the selected zone's station (null when none is selected) and a copy
     * of the visible zones. controller2 must be non-null, or the !! throws. The result returns
     * through swapLauncher.
     */
    fun openSwapAddressScreen() {
        val intent = Intent(this, Esp2WireZonesSwapAddressActivity::class.java)
        intent.putExtra("ControllerID_Extra", viewModel.controller2!!.id)
        intent.putExtra("StationExtra", viewModel.selectedZone?.station?.toInt())
        val zoneArrayList = ArrayList<AddressedZone>(viewModel.visibleZones)
        intent.putParcelableArrayListExtra("esp2wirezonesactivity.EXTRA_LIST_OF_ZONE_ADDRESSES", zoneArrayList)
        swapLauncher.launch(intent)
    }

    /**
     * The result returns through editLauncher, which expects "StationExtra" and "StationNameExtra"
     * back. controller2 must be non-null here too.
     */
    fun openEditZoneScreen() {
        val intent: Intent = Intent(this, Esp2WireZonesEditActivity::class.java)
        intent.putExtra(
            "ControllerID_Extra",
            viewModel.controller2!!.id
        )
        intent.putExtra("StationExtra", viewModel.selectedZone?.station?.toInt())
        editLauncher.launch(intent)
    }

    override fun communicationFailure(
        call: RPCCall?,
        `object`: JSONObject?,
        s: String?
    ) {
        // Only the failure code string is logged. No status or progress is shown.
        android.util.Log.d("Esp2WireZonesActivity", "failureCode: $s")
    }

    override fun didUpdateDataFromRPC(call: RPCCall?, response: RPCResponse?) {
        Log.d("esp2wire zones", "sent call: ${call?.value}")
    }

    override fun endFirmwareUpdateProgress() {
        Log.d(TAG, "endFirmwareUpdateProgress")
    }

    override fun endProgress() {
        Log.d(TAG, "endProgress")
    }

    override fun onControllerLoaded(
        controller: RBController,
        weatherData: Array<RBWeatherData>?
    ) {
        // Stores the freshly loaded controller in the shared ControllerManager before the screen
        // closes.
        ControllerManager.getInstance().updateController(controller)

        viewModel.setStatusMessage(ZaltaTroApplication.getContext()
                .getString(R.string.settingsRefreshed))
        // The two steps in this method add 0.04 to the progress in total.
        viewModel.advanceProgress(0.02f)

        viewModel.setStatusMessage(ZaltaTroApplication.getContext()
            .getString(R.string.saveComplete))
        viewModel.advanceProgress(0.02f)

        // The 500 ms delay leaves the save-complete message on screen before closing. Because it
        // runs in lifecycleScope, it is cancelled if the activity is destroyed first.
        lifecycleScope.launch(Dispatchers.Main) {
            delay(500)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.two_wire_settings)
        // When a bundle exists, getLong returns 0 for a missing key rather than null, so the
        // intent is read only when savedInstanceState is null.
        controllerId = savedInstanceState?.getLong("ControllerID_Extra", 0L)
            ?: intent.getLongExtra("ControllerID_Extra", 0L)
        if (controllerId > 0) {
            controller = ControllerManager.getInstance().getController(controllerId)
        }
        setContent {
            AppTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    DisplayZoneScreen()
                }
            }
        }
    }

    override fun onError() {
        Log.d(TAG, "onError")
    }

    override fun onFailedToLoadSchedule() {
        Log.d(TAG, "onFailedToLoadSchedule")
    }

    override fun onFailedToReconnect(bluetoothId: String?) {
        Log.d(TAG, "onFailedToReconnect")
    }

    override fun onGatingEnded(message: String?) {
        Log.d(TAG, "onGatingEnded")
    }

    override fun onLoadCommunicationFailure(
        call: RPCCall?,
        s: String?,
        additionalInfo: String?
    ) {
        Log.d(TAG, "onLoadCommunicationFailure")
    }

    /**
     * This, onLoadingSettings and updateProgress each advance the progress by 0.02.
     */
    override fun onLoadingSchedule() {
        viewModel.advanceProgress(0.02f)
    }

    /**
     * A null text falls back to the fixed message. Otherwise "..." is appended, so "Zones" is
     * shown as "Zones...".
     */
    override fun onLoadingSettings(s: String?) {
        if (s != null) {
            viewModel.setStatusMessage("$s...")
        } else {
            viewModel.setStatusMessage("Loading settings...")
        }
        viewModel.advanceProgress(0.02f)
    }

    override fun onNeedsFirmwareUpdate(
        controller: RBController?,
        majorVersion: Int,
        minorVersion: Int
    ) {
        Log.d(TAG, "onNeedsFirmwareUpdate")
    }

    override fun onNeedsFirmwareUpdateISK(controller: RBController?) {
        Log.d(TAG, "onNeedsFirmwareUpdateISK")
    }

    override fun onNeedsLNKUpdate(isK: Boolean) {
        Log.d(TAG, "onNeedsLNKUpdate")
    }

    override fun onReconnectUpdate(event: String?) {
        Log.d(TAG, "onReconnectUpdate")
    }

    override fun onReconnecting() {
        Log.d(TAG, "onReconnecting")
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Runs after onCreate, so the id is reset from the bundle, but the controller is not
        // looked up again here.
        this.controllerId = savedInstanceState.getLong("ControllerID_Extra")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Written under the same key that onCreate and onRestoreInstanceState read.
        outState.putLong("ControllerID_Extra", this.controllerId)
        super.onSaveInstanceState(outState)
    }

    override fun onServerLoadComplete() {
        Log.d(TAG, "onServerLoadComplete")
    }

    override fun onServerLoading() {
        Log.d(TAG, "onServerLoading")
    }

    override fun onSuccess(controller: RBController?, weatherData: Array<out RBWeatherData>?) {
        Log.d(TAG, "onSuccess")
    }

    override fun onUnknownError() {
        Log.d(TAG, "onUnknownError")
    }

    override fun showDuplicateMacDialogOnConnect() {
        Log.d(TAG, "showDuplicateMacDialogOnConnect")
    }

    override fun updateFirmwareOnHttp(f: File?, `is`: InputStream?) {
        Log.d(TAG, "updateFirmwareOnHttp")
    }

    override fun updateFirmwareUploadProgress(progressMessage: String?, progress: Int) {
        Log.d(TAG, "updateFirmwareUploadProgress")
    }

    override fun updateProgress() {
        viewModel.advanceProgress(0.02f)
    }
}
