/*
 * Acts as a single entry point for controller, station, group, weather and program storage,
 * forwarding nearly every call to a database data source. Group and controller data sources are
 * kept as fields for the life of the instance, while station, weather, program and station-program
 * sources are created fresh inside the methods that use them. Callers get the shared instance
 * through getInstance. The instance also stores a queue-active counter read and written through
 * plain accessors.
 */
package com.zaltatro.rainbirdlib.model

import com.zaltatro.rainbirdlib.controllerType.ControllerType
import com.zaltatro.rainbirdlib.database.ControllerInfoRBDataSource
import com.zaltatro.rainbirdlib.database.ControllerRBDataSource
import com.zaltatro.rainbirdlib.database.ExecuteAfterUpdate
import com.zaltatro.rainbirdlib.database.GroupRBDataSource
import com.zaltatro.rainbirdlib.database.ProgramRBDataSource
import com.zaltatro.rainbirdlib.database.StationProgramRBDataSource
import com.zaltatro.rainbirdlib.database.StationRBDataSource
import com.zaltatro.rainbirdlib.database.WeatherRBDataSource

class ControllerManager {

    private val groupDataSource = GroupRBDataSource()

    private val controllerDataSource = ControllerRBDataSource()

    private val controllerInfoRBDataSource = ControllerInfoRBDataSource()


    fun createStationForController(controller: RBController, number: Int): RBStation? {
        return controllerDataSource.createStationForController(controller, number)
    }

    fun createStationsForController(controller: RBController, stations: String?) {
        controllerDataSource.createStationsForController(controller, stations)
    }

    /**
     * Passes false, so system groups are left out; use the Boolean overload to include them.
     */
    fun getAllGroups(): ArrayList<RBGroup> {
        return groupDataSource.getAllGroups(false)
    }

    /**
     * The fourth argument comes from whether the controller's type reports isESP2WIRE(), where the
     * other overload lets the caller choose it.
     */
    fun createStationForController(controller: RBController, number: Int, name: String): RBStation? {
        return controllerDataSource.createStationForController(controller, number, name, controller.type.isESP2WIRE())

    }

    fun createStationsForController(controller: RBController?, stationMap: ArrayList<Int>) {
        controllerDataSource.createStationsForController(controller, stationMap)
    }

    fun getAllGroups(includeSystem: Boolean): ArrayList<RBGroup> {
        return groupDataSource.getAllGroups(includeSystem)
    }

    fun createStationForController(controller: RBController, number: Int, name: String, createPrograms: Boolean): RBStation? {
        return controllerDataSource.createStationForController(controller, number, name, createPrograms)

    }

    fun controllerForDupeStick(oldMacAddress: String?): RBController? {
        return controllerDataSource.controllerForDupeStick(oldMacAddress)

    }

    fun controllerForStick(macAddress: String?): RBController? {
        return controllerDataSource.controllerForStick(macAddress)
    }

    /**
     * Same delegate as createStationsForController, but it passes true as the extra third
     * argument.
     */
    fun createDefaultStationsForController(controller: RBController?, stationPositions: ArrayList<Int>) {
        return controllerDataSource.createStationsForController(controller, stationPositions, true)

    }

    fun createGroup(groupName: String): RBGroup? {
        return groupDataSource.createRBGroup(groupName)

    }

    fun createRBController(controllerType: ControllerType): RBController? {
        return controllerDataSource.createRBController(controllerType)

    }

    /**
     * A null controller is ignored, and nothing is deleted.
     */
    fun deleteController(`object`: RBController?) {
        `object`?.let { controllerDataSource.deleteRBController(it) }
    }

    fun deleteGroup(group: RBGroup?) {
        group?.let { groupDataSource.deleteGroup(it) }
    }

    /**
     * Clears the controller's in-memory station list after the stored stations are deleted, so the
     * object matches storage.
     */
    fun deleteStations(controller: RBController?) {
        controller?.let {
            controllerDataSource.deleteStations(it)
            it.stations?.clear()
        }
    }

    fun deleteWeatherForController(controller: RBController) {
        WeatherRBDataSource().deleteWeatherDataForControllerId(controller.id)

    }

    /**
     * The return type is Any, so callers must cast it to ArrayList<RBOrderedModel>. If the fetch
     * throws, the stack trace is printed and an empty list is returned instead.
     */
    fun fetchAllControllers(): Any {
        var controllers = ArrayList<RBOrderedModel>()
        try {
            controllers = controllerDataSource.fetchControllers()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return controllers
    }

    fun getAllControllers(): ArrayList<RBController>? {
        return controllerDataSource.getAllControllers()
    }

    /**
     * An id of 0 or below returns null without querying the data source.
     */
    fun getController(id: Long): RBController? {
        val controller = if (id > 0) {
            controllerDataSource.getRBController(id)
        } else {
            null
        }

        return controller
    }

    val controllerCount: Int
        get() = controllerDataSource.getControllerCount()

    /**
     * Does a two-step lookup: a positive controllerInfoId gives the stored controller info, and
     * its controllerId is passed to getController. If any step yields null, or the info id is 0 or
     * below, the result is null. A local ControllerInfoRBDataSource hides the field of the same
     * name here.
     */
    fun getControllerFromNetworkInfo(networkInfo: RBNetworkInfo): RBController? {
        networkInfo.controllerInfoId?.takeIf { it > 0 }?.let { controllerInfoId ->
            val controllerInfoRBDataSource = ControllerInfoRBDataSource()
            val controllerInfoForId = controllerInfoRBDataSource.getZaltaTroControllerInfoById(controllerInfoId)
            return controllerInfoForId?.controllerId?.let { controllerId ->
                getController(controllerId)
            }
        }

        return null
    }

    /**
     * Follows the same rule as getController: ids of 0 or below give null.
     */
    fun getControllerStub(id: Long): RBControllerStub? {
        val controllerStub = if (id > 0) {
            controllerDataSource.getRBControllerStub(id)
        } else {
            null
        }

        return controllerStub
    }

    fun getControllerStubsFromGroupId(id: Long): ArrayList<RBControllerStub>? {
        return controllerDataSource.getRBControllerStubsFromGroupId(id)
    }

    fun getControllersFromGroupId(id: Long): ArrayList<RBController>? {
        return controllerDataSource.getRBControllersFromGroupId(id)
    }

    fun getGroup(id: Long): RBGroup? {
        return groupDataSource.getGroupWithId(id)
    }

    /**
     * A null controller gives null, not an empty list. Stations are looked up by the controller's
     * id under the controller data source's table name.
     */
    fun getStationsByController(rbController: RBController?): ArrayList<RBStation>? {
        var stations: ArrayList<RBStation>? = null

            rbController?.let {
                stations = StationRBDataSource().getStationsFromParentId(it.id, controllerDataSource.getTable())
            }

          return stations
    }

    fun getTable(): String {
        return controllerDataSource.getTable()

    }

    fun importController(controller: SerializedRBController?, controllerType: Long): String {
        return controllerDataSource.importController(controller, controllerType)

    }

    fun updateController(controller: RBController?) {
        controllerDataSource.updateRBController(controller)

    }

    fun updateControllerInfo(controllerInfo: RBControllerInfo?) {
        controllerInfo?.let { controllerInfoRBDataSource.updateControllerInfo(it) }

    }

    fun updateGroup(group: RBGroup?) {
        group?.let { groupDataSource.updateGroup(it) }

    }

    /**
     * Runs the optional callback right after the stored update returns, on the same thread.
     */
    fun updateRBController(controller: RBController?, afterUpdate: ExecuteAfterUpdate?) {
        controllerDataSource.updateRBController(controller)
        afterUpdate?.afterUpdate()
    }

    /**
     * Stations are always updated. Programs and their station-program entries are written only for
     * an RBProgramBasedController, with each program saved before its own entries.
     */
    fun updateStationsAndPrograms(controller: RBController?) {
        val stationDataSource = StationRBDataSource()
        stationDataSource.updateStations(controller)

        if (controller is RBProgramBasedController) {
            val programDS = ProgramRBDataSource()
            val stationProgramDS = StationProgramRBDataSource()

            val programs = controller.programs
            for (program in programs) {
                programDS.updateProgram(program)
                for (stationProgram in program.stationProgramList) {
                    stationProgramDS.updateStationProgram(stationProgram)
                }
            }
        }
    }

    companion object {
        private var instance: ControllerManager? = ControllerManager()

        @JvmStatic
        @Synchronized
        fun getInstance(): ControllerManager {
            if (instance == null) {
                instance = ControllerManager()
            }
            return instance!!
        }
    }

    fun getCurrentQueueActive(): Int {
        return _currentQueueActive
    }

    fun setCurrentQueueActive(active: Int) {
        _currentQueueActive = active
    }

    /**
     * Starts at 0 and is read and set only through getCurrentQueueActive and
     * setCurrentQueueActive.
     */
    private var _currentQueueActive: Int = 0

}
