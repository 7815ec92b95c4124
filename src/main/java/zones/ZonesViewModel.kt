package zones

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.zaltatro.R
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication
import com.zaltatro.rainbirdlib.model.AddressedZone
import com.zaltatro.rainbirdlib.model.ControllerManager
import com.zaltatro.rainbirdlib.model.RBController
import com.zaltatro.rainbirdlib.model.TwoWireLineSurvey
import com.zaltatro.rainbirdlib.rpc.RPCCall
import com.zaltatro.rainbirdlib.rpc.RPCResponse
import com.zaltatro.rainbirdlib.rpc.UpdateFromRPC
import com.zaltatro.rainbirdlib.universal.UniversalConstants.DeviceStatusType
import com.zaltatro.rainbirdlib.universal.UniversalConstants.DiscoveryDeviceType
import com.zaltatro.rainbirdlib.universal.UniversalConstants.DiscoveryProgressStatusType
import com.zaltatro.rainbirdlib.universal.UniversalRequestManager
import com.zaltatro.rainbirdlib.universal.UniversalResponseProcessor
import com.zaltatro.ui.twowire.Esp2WireZonesActivity
import kotlin.coroutines.resume
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

/**
 * State and controller traffic of the ESP-2WIRE zone screen: the addressed zones read from the
 * controller's 2-wire field devices, their filter and sort, scan (discovery), address removal,
 * short finding and the 2-wire health readings, and the save, after which the activity reloads
 * the controller through its loader class. Every request goes through UniversalRequestManager on
 * the stick connection the dashboard opened.
 */
class ZonesViewModel(private val activity: Esp2WireZonesActivity) {

    companion object {
        const val SORT_ZONE = "Zone"
        const val SORT_NAME = "Name"
        const val SORT_ADDRESS = "Address"
        const val SORT_STATUS = "Status"
        private const val POLL_MILLIS = 500L
    }

    var controller2 by mutableStateOf<RBController?>(null)
        private set

    /** every zone as loaded and edited; the list shows the filtered, sorted copy below */
    private var backupZones: MutableList<AddressedZone> = ArrayList()
    // never equal: the zones are edited in place too, so an edited list can equal the shown one
    var visibleZones by mutableStateOf<List<AddressedZone>>(emptyList(), neverEqualPolicy())
        private set

    private var selected by mutableStateOf<AddressedZone?>(null)
    @get:JvmName("selectedZoneValue")
    val selectedZone: AddressedZone? get() = selected
    var addressOptionsOpen by mutableStateOf(false)

    /** true while the screen may be left without saving; false once a save has started */
    var zonesLoading by mutableStateOf(true)
        private set
    /** the zones have been read from the controller */
    var loaded by mutableStateOf(false)
        private set
    /** zones are loaded and no request or save is running, so they can be saved */
    val ready: Boolean get() = loaded && !busy && zonesLoading
    var busy by mutableStateOf(false)
        private set
    var scanning by mutableStateOf(false)
        private set
    private val statusMessageState = mutableStateOf("")
    val statusMessage: String get() = statusMessageState.value
    var progress by mutableStateOf(0f)
        private set

    /** device statuses shown (DeviceStatusType numeric values); all of them at the start */
    val statusFilter = mutableStateListOf<Int>().apply { DeviceStatusType.values().forEach { add(it.numericType) } }
    var sortKey by mutableStateOf(SORT_ZONE)
        private set
    var sortAscending by mutableStateOf(true)
        private set

    /** which confirmation dialog is open (ids of ui.twowire.DialogButtonTitle), -1 none */
    var dialogId by mutableStateOf(-1)
    var shortFound by mutableStateOf(false)
        private set
    private val twoWireTestOnState = mutableStateOf(false)
    val twoWireTestOn: Boolean get() = twoWireTestOnState.value
    private val testingCurrentState = mutableStateOf(false)
    val testingCurrent: Boolean get() = testingCurrentState.value
    var lineSurvey by mutableStateOf<TwoWireLineSurvey?>(null)
    private val beaconOnState = mutableStateOf(false)
    val beaconOn: Boolean get() = beaconOnState.value
    private var frontPanelKey: String? = null

    fun getSelectedZone(): AddressedZone? = selected

    fun setSelectedZone(zone: AddressedZone?) {
        selected = zone
        addressOptionsOpen = zone != null
    }

    /** the address options' edit and swap open the activity's screens for the selected zone */
    fun openEditZone() {
        addressOptionsOpen = false
        activity.openEditZoneScreen()
    }

    fun openSwapAddress() {
        addressOptionsOpen = false
        activity.openSwapAddressScreen()
    }

    fun showDialog(id: Int) {
        dialogId = id
    }

    // ---- loading -------------------------------------------------------------------------------

    /** reads the controller from the database, then its 2-wire devices and its short alarm */
    fun loadZones(controllerId: Long) {
        val controller = ControllerManager.getInstance().getController(controllerId) ?: return
        controller2 = controller
        launchBusy(ZaltaTroApplication.getContext().getString(R.string.loading)) {
            loaded = readDevices(controller, true)
            val alarms = send { UniversalRequestManager.getInstance().getAlarmsBitmap(it) }
            if (alarms != null && alarms.contains("0A001430")) {
                shortFound = processor().parseGetAlarms2WireShortResponse(alarms).hasShort
                if (shortFound) dialogId = 10
            }
        }
    }

    /** reads every page of the discovery results into the zone list */
    private suspend fun readDevices(controller: RBController, hasMasterValve: Boolean): Boolean {
        val zones = ArrayList<AddressedZone>()
        var page = 0
        while (true) {
            val raw = send { UniversalRequestManager.getInstance().get2WireDiscoveryResults(page, it) } ?: return false
            val results = processor().parseDiscoveryResultsResponse(raw)
            for (device in results.devices) {
                if (device.assignment == DiscoveryDeviceType.DISCOVERY_DEVICE_MV && !hasMasterValve) continue
                // stations are numbered from their device index; the master valve is station 0
                val number = if (device.assignment == DiscoveryDeviceType.DISCOVERY_DEVICE_MV) 0 else device.deviceIndex + 1
                val name = if (number > 0) controller.getStationWithNumber(number)?.name ?: "" else ""
                zones.add(AddressedZone(device.assignment, number.toString(), name, device.address.toString(), device.status))
            }
            page++
            if (results.devices.isEmpty() || zones.size >= results.numDevices) break
        }
        backupZones = zones
        restoreBackupZones()
        return true
    }

    // ---- edits ---------------------------------------------------------------------------------

    fun findZoneByStation(station: Int): AddressedZone? =
        backupZones.firstOrNull { it.type != DiscoveryDeviceType.DISCOVERY_DEVICE_MV && it.station?.toIntOrNull() == station }

    /** puts a copy of the edited zone in place of the zone of the same type and station */
    fun applyZoneEdit(zone: AddressedZone) {
        // the list takes zone names from the controller's stations (ZoneItemContent), so a renamed
        // zone's station gets the new name too
        val number = zone.station?.toIntOrNull() ?: 0
        if (number > 0 && !zone.name.isNullOrEmpty()) controller2?.getStationWithNumber(number)?.name = zone.name
        val index = backupZones.indexOfFirst { it.type == zone.type && it.station == zone.station }
        if (index >= 0) backupZones[index] = zone.copy() else backupZones.add(zone.copy())
    }

    /** rebuilds the shown list from every zone: status filter, then the sort */
    fun restoreBackupZones() {
        val comparator: Comparator<AddressedZone> = when (sortKey) {
            SORT_NAME -> compareBy { it.name ?: "" }
            SORT_ADDRESS -> compareBy { it.address?.toIntOrNull() ?: 0 }
            SORT_STATUS -> compareBy { it.status.numericType }
            else -> compareBy { it.station?.toIntOrNull() ?: 0 }
        }
        val shown = backupZones.filter { statusFilter.contains(it.status.numericType) }.sortedWith(comparator)
        visibleZones = if (sortAscending) shown else shown.reversed()
    }

    fun sortZonesBy(key: String) {
        sortAscending = if (key == sortKey) !sortAscending else true
        sortKey = key
        restoreBackupZones()
    }

    fun addStatusFilter(status: Int) {
        if (!statusFilter.contains(status)) statusFilter.add(status)
        restoreBackupZones()
    }

    fun removeStatusFilter(status: Int) {
        statusFilter.remove(status)
        restoreBackupZones()
    }

    /** two zones share one address; only reported after a scan, until the user confirms */
    fun hasDuplicates(): Boolean {
        if (!twoWireTestOn) return false
        val addresses = backupZones.mapNotNull { it.address?.toIntOrNull() }.filter { it > 0 }
        return addresses.size != addresses.toSet().size
    }

    fun hasNoZones(): Boolean = backupZones.isEmpty()

    fun setTwoWireTestOn(on: Boolean) {
        twoWireTestOnState.value = on
    }

    // ---- progress ------------------------------------------------------------------------------

    fun setStatusMessage(message: String) {
        statusMessageState.value = message
    }

    fun advanceProgress(step: Float) {
        progress = (progress + step).coerceAtMost(1f)
    }

    fun resetProgress() {
        progress = 0f
        statusMessageState.value = ""
    }

    fun clearShortFound() {
        shortFound = false
        dialogId = -1
    }

    // ---- controller commands -------------------------------------------------------------------

    /** discovery of every device on the 2-wire path, auto-addressing, then the new list */
    fun startRescanAll(hasMasterValve: Boolean) {
        val controller = controller2 ?: return
        scanning = true
        launchBusy(ZaltaTroApplication.getContext().getString(R.string.fetching)) {
            send { UniversalRequestManager.getInstance().discover2WireDevices(true, it) } ?: return@launchBusy
            var status = DiscoveryProgressStatusType.DISCOVERY_IN_PROGRESS
            while (status == DiscoveryProgressStatusType.DISCOVERY_IN_PROGRESS) {
                delay(POLL_MILLIS)
                val raw = send { UniversalRequestManager.getInstance().get2WireDiscoveryProgress(it) } ?: return@launchBusy
                val reply = processor().parseDiscoveryProgressResponse(raw)
                progress = reply.percent / 100f
                statusMessageState.value = "${reply.percent}%"
                status = DiscoveryProgressStatusType.getByInt(reply.status) ?: DiscoveryProgressStatusType.DISCOVERY_ABORTED
            }
            if (status != DiscoveryProgressStatusType.DISCOVERY_COMPLETED) {
                dialogId = 11
                return@launchBusy
            }
            send { UniversalRequestManager.getInstance().autoAssign2WireAddresses(true, it) } ?: return@launchBusy
            if (readDevices(controller, hasMasterValve)) twoWireTestOnState.value = true
        }
    }

    /** removes every address from the controller */
    fun resetZoneAddresses() {
        launchBusy(ZaltaTroApplication.getContext().getString(R.string.removingAllAddresses)) {
            send { UniversalRequestManager.getInstance().clear2WireAddress(-1, it) } ?: return@launchBusy
            backupZones.forEach { it.address = "0" }
            backupZones = backupZones.map { it.copy() }.toMutableList()
            restoreBackupZones()
        }
    }

    /** removes the selected zone's address from the controller */
    fun clearZoneAddress() {
        val zone = selected ?: return
        val address = zone.address?.toIntOrNull() ?: return
        launchBusy(ZaltaTroApplication.getContext().getString(R.string.removeAddress)) {
            send { UniversalRequestManager.getInstance().clear2WireAddress(address, it) } ?: return@launchBusy
            applyZoneEdit(zone.copy(address = "0"))
            restoreBackupZones()
        }
    }

    /** short finding: energizes the 2-wire path until the test is stopped */
    fun startCurrentTest() {
        launchBusy(ZaltaTroApplication.getContext().getString(R.string.sendingRequest)) {
            send { UniversalRequestManager.getInstance().set2WireCurrentTestOn(it) } ?: return@launchBusy
            testingCurrentState.value = true
        }
    }

    fun setTestingCurrent(on: Boolean) {
        if (testingCurrent && !on) {
            launchBusy(ZaltaTroApplication.getContext().getString(R.string.sendingRequest)) {
                send { UniversalRequestManager.getInstance().set2WireCurrentTestOff(it) }
            }
        }
        testingCurrentState.value = on
    }

    /** 2-wire health: power measure mode on, then the line survey (current and voltage) */
    fun startPowerMeasure() {
        launchBusy(ZaltaTroApplication.getContext().getString(R.string.sendingRequest)) {
            send { UniversalRequestManager.getInstance().set2WireDiagnostics(true, it) } ?: return@launchBusy
            val raw = send { UniversalRequestManager.getInstance().get2WireLineSurvey(it) } ?: return@launchBusy
            lineSurvey = processor().processResponse(raw)?.responseObjects?.firstOrNull() as? TwoWireLineSurvey
        }
    }

    /** leaves power measure mode and closes the readings */
    fun stopPowerMeasure() {
        lineSurvey = null
        launchBusy(ZaltaTroApplication.getContext().getString(R.string.sendingRequest)) {
            send { UniversalRequestManager.getInstance().set2WireDiagnostics(false, it) }
        }
    }

    /** locks the controller's front panel while zones are edited here (once per screen) */
    fun setFrontPanelLocked(locked: Boolean) {
        if (locked == (frontPanelKey != null)) return
        activity.lifecycleScope.launch {
            if (locked) {
                val raw = send { UniversalRequestManager.getInstance().lockControllerFrontPanel(it) } ?: return@launch
                val reply = processor().parseLockFrontPanelResponse(raw)
                if (reply != null && !reply.lockError) frontPanelKey = reply.sessionId
            } else {
                val key = frontPanelKey ?: return@launch
                frontPanelKey = null
                send { UniversalRequestManager.getInstance().unLockControllerFrontPanel(key, it) }
            }
        }
    }

    /**
     * the controller's beacon, on the front panel session: without one nothing changes. The library
     * has a request that switches it on (lockControllerBeacon) and none that switches it off.
     */
    fun setBeaconOn(on: Boolean) {
        if (beaconOn == on) return
        val key = frontPanelKey ?: return
        beaconOnState.value = on
        if (on) activity.lifecycleScope.launch { send { UniversalRequestManager.getInstance().lockControllerBeacon(key, it) } }
    }

    /**
     * Writes the addresses (master valve first, then stations 1..n by number) to the controller,
     * releases the front panel and has the activity reload the controller, which closes the screen.
     */
    fun startSaveSettings() {
        val controller = controller2 ?: return
        zonesLoading = false
        launchBusy(ZaltaTroApplication.getContext().getString(R.string.sending_to_controller)) {
            val master = backupZones.filter { it.type == DiscoveryDeviceType.DISCOVERY_DEVICE_MV }
            val stations = backupZones.filter { it.type != DiscoveryDeviceType.DISCOVERY_DEVICE_MV }
            val last = stations.maxOfOrNull { it.station?.toIntOrNull() ?: 0 } ?: 0
            val ordered = ArrayList<AddressedZone>(master)
            for (number in 1..last) {
                ordered.add(stations.firstOrNull { it.station?.toIntOrNull() == number }
                    ?: AddressedZone(DiscoveryDeviceType.DISCOVERY_DEVICE_UNASSIGNED, number.toString(), "", "0", DeviceStatusType.DEVICE_STATUS_UNKNOWN))
            }
            send { UniversalRequestManager.getInstance().save2WireAddresses(controller, ordered, it) } ?: run {
                zonesLoading = true
                return@launchBusy
            }
            frontPanelKey?.let { key ->
                frontPanelKey = null
                send { UniversalRequestManager.getInstance().unLockControllerFrontPanel(key, it) }
            }
            activity.reloadController()
        }
    }

    // ---- helpers -------------------------------------------------------------------------------

    private fun processor() = UniversalResponseProcessor(controller2!!.type)

    /** runs block on the main thread with the progress dialog up and Save disabled */
    private fun launchBusy(message: String, block: suspend () -> Unit) {
        busy = true
        statusMessageState.value = message
        activity.lifecycleScope.launch {
            try {
                block()
            } finally {
                busy = false
                scanning = false
            }
        }
    }

    /** sends one universal command and waits for the controller's "data", null on failure */
    private suspend fun send(request: (UpdateFromRPC) -> Unit): String? = suspendCancellableCoroutine { continuation ->
        request(object : UpdateFromRPC {
            override fun didUpdateDataFromRPC(call: RPCCall?, response: RPCResponse?) {
                val data = try {
                    JSONObject(response?.result ?: "").getString("data")
                } catch (e: Exception) {
                    null
                }
                if (continuation.isActive) continuation.resume(data)
            }

            override fun communicationFailure(call: RPCCall?, `object`: JSONObject?, s: String?) {
                if (continuation.isActive) continuation.resume(null)
            }
        })
    }
}
