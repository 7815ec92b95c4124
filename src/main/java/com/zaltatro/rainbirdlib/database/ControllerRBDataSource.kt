package com.zaltatro.rainbirdlib.database

import android.content.ContentValues
import android.database.Cursor
import android.database.SQLException
import android.preference.PreferenceManager
import android.util.Log
import com.zaltatro.rainbirdlib.R
import com.zaltatro.rainbirdlib.Solem.model.SolemController
import com.zaltatro.rainbirdlib.Solem.model.SolemTBOSController
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication
import com.zaltatro.rainbirdlib.controllerType.ControllerType
import com.zaltatro.rainbirdlib.controllerType.ESPMESIPProcessing
import com.zaltatro.rainbirdlib.controllerType.ESPTM2SIPProcessing
import com.zaltatro.rainbirdlib.controllerType.ST8SIPProcessing
import com.zaltatro.rainbirdlib.model.ControllerManager
import com.zaltatro.rainbirdlib.model.RBController
import com.zaltatro.rainbirdlib.model.RBControllerStub
import com.zaltatro.rainbirdlib.model.RBGroup
import com.zaltatro.rainbirdlib.model.RBOrderedModel
import com.zaltatro.rainbirdlib.model.RBProgramBasedController
import com.zaltatro.rainbirdlib.model.RBRZXStation
import com.zaltatro.rainbirdlib.model.RBStation
import com.zaltatro.rainbirdlib.model.SerializedRBController
import com.zaltatro.rainbirdlib.sipCommands.SIPCommandKeys
import com.zaltatro.rainbirdlib.utilities.BitParsingUtility
import org.joda.time.DateTime
import java.math.BigInteger
import java.util.ArrayList
import java.util.Collections
import java.util.LinkedHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

/**
 * Data source for the "Controller" table keyed on "id". The column array order is the contract for
 * cursorToController: index 0 is id, 1 is type, 17 is bluetoothKey and 19 is simulstations_max.
 * Inserting or reordering a column shifts every cursor.getXxx(n) read below.
 */
class ControllerRBDataSource : RBDataSource(
        arrayOf("id", "type", "name", "seasonalAdjust", "serialNumber", "rainSensor", "snooze",
                "interStationDelay", "weatherCorrection", "orderPriority", "incompleteRecord",
                "expiration", "timestamp", "forecast_predicted", "forecast_probability",
                "forecast_days", "forecast_enabled", "bluetoothKey", "flowMonitorEnabled",
                "simulstations_max"), "Controller", "id"), CoroutineScope by MainScope() {

    /**
     * Creates a station for the controller
     *
     * @param controller    the station controller this station belongs to
     * @param stationNumber the station number of the station
     * @param stationName   the name of the station, a default zone name is used if null
     * @param enabled       boolean determining if this station is enabled
     * @return the station this controller was created for
     */
    fun createStationForController(controller: RBController, stationNumber: Int, stationName: String?, enabled: Boolean = false): RBStation? {
        val stationRBDataSource = StationRBDataSource()
        // If the station doesn't exist, create it
        var station: RBStation? = controller.getStationWithNumber(stationNumber)

        if (station == null) {
            Log.i(TAG, String.format("**********************************Creating station: %d.", stationNumber))
            if (controller.id <= 0) {
                // This shouldn't happen because when a controller is created the ID needs to be set
                // and we shouldn't be working with a controller that doesn't have an id.
                return station
            }
            val name = String.format(ZaltaTroApplication.getContext().getString(R.string.zone_number), stationNumber)
            station = stationRBDataSource.createStation(stationNumber, stationName ?: name, "", 0, enabled, false, controller.id, controller.type.isProgramBased, 100, true, 0, controller.type.maximumStartTimes, false)
        } else {
            Log.i(TAG, String.format("**********************************Existing station: %d", stationNumber))
            station.isEnabled = enabled

            if (controller.stations.contains(station)) {
                // Station created and already in the controller. Return the station
                return station
            }
        }
        // Add station to controller and return the result
        controller.stations.add(station)
        return station
    }

    /**
     * Creates stations for the controller
     *
     * @param stationsToCreate the station numbers to create for this controller
     * @param controller       the station controller this station belongs to
     * @param enableStations   boolean determining if the stations are to be enabled,
     * always true for ESP-2WIRE
     */
    fun createStationsForController(controller: RBController, stationsToCreate: String?, enableStations: Boolean = false) {
        var enable = enableStations
        // Is this a ESP-2WIRE controller, set enable stations to true if so
        val controllerType = controller.type
        if (controllerType != null && controllerType.isESP2WIRE) {
            enable = true
        }

        val myStations = BitParsingUtility.parseBitMask(stationsToCreate)

        val stationRBDataSource = StationRBDataSource()
        val stations = stationRBDataSource.getStationsFromParentId(controller.id, ControllerManager.getInstance().getTable())
        controller.stations = stations
        val savedEnabled = stations.associate { it.stationNumber to it.isEnabled }

        for (i in myStations) {
            createStationForController(controller, i, enable)
        }

        // If this isn't an ESP-2WIRE controller, perform additional checks.
        val currentType = controller.type
        if (currentType != null && !currentType.isESP2WIRE) {

            // Save user override state
            if (stations.size > 0) {
                for (i in myStations) {
                    for (aStation in stations) {
                        val stationNum = aStation.stationNumber
                        // If the station doesn't match the current station number, skip station
                        if (i != stationNum) {
                            continue
                        }
                        // Update the controller station
                        createStationForController(controller, i, savedEnabled[stationNum] ?: aStation.isEnabled)
                    }
                }
            }
        }
    }

    /**
     * Creates a station for the controller
     *
     * @param controller    the station controller this station belongs to
     * @param stationNumber the station number of the station
     * @param enabled       boolean determining if this station is enabled
     * @return the station this controller was created for
     */
    fun createStationForController(controller: RBController, stationNumber: Int, enabled: Boolean = false): RBStation? {
        return createStationForController(controller, stationNumber, null, enabled);
    }

    /**
     * Creates stations for the controller
     *
     * @param stationMap     the station numbers to create for this controller
     * @param controller     the station controller this station belongs to
     * @param enableStations boolean determining if the stations are to be enabled,
     * always true for ESP-2WIRE
     */
    fun createStationsForController(controller: RBController?, stationMap: ArrayList<Int>, enableStations: Boolean = false) {
        var enable = enableStations
        // Is this a ESP-2WIRE controller, set enable stations to true if so
        if (controller != null) {
            val controllerType = controller.type
            if (controllerType != null && controllerType.isESP2WIRE) {
                enable = true
            }
        }

        val stationRBDataSource = StationRBDataSource()
        for (stationNumber in stationMap) {
            if (controller!!.getStationWithNumber(stationNumber!!) == null) {
                val stationName = String.format(ZaltaTroApplication.getContext().getString(R.string.zone_number), stationNumber)
                Log.i(TAG, String.format("**********************************Creating station: %s.", stationNumber))
                // Create the station for the controller
                val retVal = stationRBDataSource.createStation(stationNumber, stationName, "", 0, enable,
                        false, controller.id, controller.type.isProgramBased, 100, true, 0,
                        controller.type.maximumStartTimes, false)
                if (retVal == null) {
                    Log.i(TAG, String.format("**********************************Creating station: %s failed.", stationNumber))
                }
            }
        }
    }

    /**
     * This will try to return the default group. If there is no default group it will create the
     * default group.
     *
     * @return The default group, will not return null.
     */
    private fun createDefaultGroup(): RBGroup {
        val manager = ControllerManager.getInstance()
        var defaultGroup = manager.getGroup(1L)
        if (null == defaultGroup) {
            defaultGroup = manager.createGroup(ZaltaTroApplication.getContext().getString(R.string.allControllers))
        }
        return defaultGroup!!
    }

    private fun cursorToController(cursor: Cursor): RBController {
        var controller: RBController
        val tag = cursor.getString(1)
        // valueOf throws IllegalArgumentException if the stored type string no longer matches a
        // ControllerType constant, so renaming an enum entry makes existing rows unreadable.
        val type = ControllerType.valueOf(tag)

        if (type.isProgramBased) {
            controller = RBProgramBasedController()
        } else {
            controller = RBController()
        }
        // TBOS types replace the program-based or plain instance chosen above, so a TBOS type ends
        // up as a SolemTBOSController whatever its isProgramBased flag says. The bluetooth key is
        // only read for these two types, even though every row stores the column.
        if (type === ControllerType.TBOS_BT || type === ControllerType.TBOS_BT_LT) {
            val tbosController = SolemTBOSController(type)
            controller = tbosController
            tbosController.setBluetoothKey(cursor.getInt(17))
        }
        controller.id = cursor.getLong(0)
        controller.type = type
        controller.name = cursor.getString(2)
        controller.seasonalAdjust = cursor.getInt(3)
        controller.serialNumber = cursor.getString(4)
        controller.isRainSensor = cursor.getInt(5) == 1
        controller.snooze = cursor.getInt(6)
        controller.interStationDelay = cursor.getInt(7)
        controller.isWeatherCorrectionEnabled = cursor.getInt(8) == 1
        controller.orderPriority = cursor.getInt(9)
        controller.isIncompleteRecord = cursor.getInt(10) == 1
        controller.expiration = cursor.getInt(11).toLong()
        controller.scheduleTimestamp = cursor.getInt(12).toLong()
        controller.rainForecastPredicted = cursor.getFloat(13)
        // Probability is a whole percentage; the predicted amount (column 13) is the float.
        controller.rainForecastProbability = cursor.getInt(14)
        controller.rainForecastDays = cursor.getInt(15)
        controller.rainForecastEnabled = cursor.getInt(16) == 1
        controller.isFlowMonitorEnabled = cursor.getInt(18) == 1
        controller.setSimulstationsMax(cursor.getInt(19))

        val controllerInfoRBDataSource = ControllerInfoRBDataSource()
        var controllerInfo = controllerInfoRBDataSource.getZaltaTroControllerInfoByControllerId(controller.id)

        // Reading a controller with no info row creates one as a side effect. Loading is therefore
        // not read-only, and the new row gets default values (5, 15 and the current time).
        if (controllerInfo == null) {
            controllerInfo = controllerInfoRBDataSource.createControllerInfo("", "", "", DateTime.now().minuteOfDay.toLong(), BigInteger.valueOf(DateTime.now().millis), 5, 15, "", controller.id, 0, 0)
        }

        controller.controllerInfo = controllerInfo

        val stationRBDataSource = StationRBDataSource()
        val stations = stationRBDataSource.getStationsFromParentId(controller.id, table)
        if (stations != null) {
            controller.stations = stations
        }

        // This cast holds only because the instance was built as RBProgramBasedController when
        // isProgramBased is true. It is not true for the TBOS types replaced at 198 if those
        // report isProgramBased.
        if (controller.type.isProgramBased) {
            val programBasedController = controller as RBProgramBasedController
            // ESP_ME, ESP_ME3, ISK and ESP-2WIRE controllers share the ESPMESIPProcessing handler.
            // Every other program-based type falls back to ESPTM2SIPProcessing.
            if ((controller.getType() === ControllerType.ESP_ME)
                    || (controller.getType() === ControllerType.ESP_ME3)
                    || controller.getType().isISKController
                    || controller.getType().isESP2WIRE) {
                programBasedController.customSIPProcessing = (ESPMESIPProcessing(programBasedController))
            } else {
                programBasedController.customSIPProcessing = (ESPTM2SIPProcessing(programBasedController))
            }

            val programRBDataSource = ProgramRBDataSource()
            val programs = programRBDataSource.getProgramsFromParentId(programBasedController.id)
            if (programs != null) {
                programBasedController.programs = programs
                val frequencyRBDataSource = FrequencyRBDataSource()
                for (program in programs) {
                    val frequency = frequencyRBDataSource.getFrequencyFromParentId(program.getId(), "Program")
                    if (frequency != null) {
                        program.frequency = frequency
                    }
                }
            } else {
                // With no stored programs, one program per available slot is created with 1-based
                // numbers. For example, a maximum of 4 gives programs 1 to 4. They are then
                // re-read so the list carries database ids.
                val programCount = programBasedController.type.getMaximumAvailablePrograms()
                for (i in 0 until programCount) {
                    programRBDataSource.createProgram("", "", i + 1, 100, false, 0, programBasedController.id, controller.getType().maximumStartTimes, programBasedController.simulstationsMax)
                }
                programBasedController.programs = programRBDataSource.getProgramsFromParentId(programBasedController.id)

            }

        } else if (controller.type.isInLCRSeries) {
            controller.customSIPProcessing = ST8SIPProcessing(controller)
        }

        val notificationSettingRBDataSource = NotificationSettingRBDataSource()
        val autoQueueCommands = notificationSettingRBDataSource.getRBAutoQueueCommandsFromParentId(controller.id)
        if (autoQueueCommands != null) {
            controller.notificationSettings = autoQueueCommands
        } else {
            // This seeds the notification rows from the type's code map. Entries with an empty
            // value are skipped, so they never get a row. The `!!` throws if a type has no
            // notification map.
            val codes = type.notifications!!
            var count = 1
            for ((key1, value1) in codes) {
                var enabled = 0
                if (value1.length == 0) {
                    continue
                }
                // Only the "00" variants of current-stations-active and current-station-error
                // start enabled. Every other seeded command starts disabled.
                if (key1 == SIPCommandKeys.CURRENT_STATIONS_ACTIVE_REQUEST.getCode() + "00"
                        || key1 == SIPCommandKeys.CURRENT_STATION_ERROR_REQUEST.getCode() + "00") {
                    enabled = 1
                }
                notificationSettingRBDataSource.createRBAutoQueueCommand(key1, false, count, enabled, controller.id)
                // The order value steps by 2, so seeded commands get 1, 3, 5 and so on. This
                // leaves a gap between neighbours.
                count += 2
            }
            controller.notificationSettings = notificationSettingRBDataSource.getRBAutoQueueCommandsFromParentId(controller.id)
        }

        val weatherRBDataSource = WeatherRBDataSource()
        val weatherData = weatherRBDataSource.weatherForControllerId(controller.id)

        // An empty weather list leaves the controller's default weatherData in place rather than
        // an empty list.
        if (weatherData != null && weatherData.size > 0) {
            controller.weatherData = weatherData
        }

        val moduleRBDataSource = ModuleRBDataSource()
        val modules = moduleRBDataSource.getAllModules(controller.id)
        if (null != modules) {
            controller.setModules(modules)
        }

        return controller

    }

    /**
     * This will return a light weight RBControllerStub
     *
     * @param cursor The SQL table cursor
     * @return Will return the light weight controller.
     */
    private fun cursorToControllerStub(cursor: Cursor): RBControllerStub {
        val controllerStub = RBControllerStub()
        controllerStub.id = cursor.getLong(0)
        val type = cursor.getString(1)
        controllerStub.type = ControllerType.valueOf(type)
        controllerStub.name = cursor.getString(2)
        controllerStub.expiration = cursor.getLong(3)
        controllerStub.incompleteRecord = cursor.getInt(4) == 1
        controllerStub.stationCount = cursor.getInt(5)
        // MAC address and stick id become "" when the column is null. fetchControllers keys a map
        // on macAddress, so null-free values keep that map consistent.
        controllerStub.macAddress = if (cursor.getString(6) == null) "" else cursor.getString(6)
        controllerStub.stickId = if (cursor.getString(7) != null) cursor.getString(7) else ""
        controllerStub.macCheckComplete = cursor.getInt(8) == 1
        controllerStub.orderPriority = orderPriorityOf(controllerStub.id)

        return controllerStub
    }

    /**
     * The stub queries do not select the controller's list position, so it is read on its own.
     */
    private fun orderPriorityOf(id: Long): Int {
        database.rawQuery("select orderPriority from controller where id = ?", arrayOf(id.toString())).use { cursor ->
            return if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }
    }

    /**
     * A helper method who's responsibility is to populate the content value objects.
     *
     * @param type                    The type of controller to be updated or created.
     * @param name                    The name of the controller.
     * @param seasonalAdjust          The controllers seasonal adjust value.
     * @param serialNumber            The serial number of the controller.
     * @param rainSensor              If the controller has a rain sensor or not
     * @param snooze                  The controllers snooze value.
     * @param interStationDelay       The inter station delay.
     * @param weatherCorrection       If weather correction is enabled or disabled.
     * @param orderPriority           The controllers order priority.
     * @param incompleteRecord        If the controller has a complete record or not.
     * @param expiration              The controller expiration if 0 is of indefinite value.
     * @param timestamp               The timestamp of the schedule.
     * @param forecastPredicted       The forecasted predicted amount
     * @param forecastProbability     The probability of the forecast
     * @param forecastDays            The forecast days.
     * @param forecastEnabled         Is the forecast enabled or disabled.
     * @param bluetoothKey            The controllers bluetooth key.
     * @param flowMonitorEnabled      If the flow monitor is enabled or disabled.
     * @param allowedSimulStationsMax The allowed simul station values.
     * @return The populated content values.
     */
    private fun populateContentValues(type: ControllerType, name: String, seasonalAdjust: Int, serialNumber: String, rainSensor: Boolean, snooze: Int,
                                      interStationDelay: Int, weatherCorrection: Boolean, orderPriority: Int, incompleteRecord: Boolean,
                                      expiration: Long, timestamp: Long, forecastPredicted: Float, forecastProbability: Int, forecastDays: Int,
                                      forecastEnabled: Boolean, bluetoothKey: Int, flowMonitorEnabled: Boolean, allowedSimulStationsMax: Int): ContentValues {

        val values = ContentValues()
        values.put("type", type.name)
        values.put("name", name)
        values.put("seasonalAdjust", seasonalAdjust)
        values.put("serialNumber", serialNumber)
        values.put("rainSensor", if (rainSensor) 1 else 0)
        values.put("snooze", snooze)
        values.put("interStationDelay", interStationDelay)
        values.put("weatherCorrection", if (weatherCorrection) 1 else 0)
        values.put("orderPriority", orderPriority)
        values.put("incompleteRecord", if (incompleteRecord) 1 else 0)
        values.put("expiration", expiration)
        values.put("timestamp", timestamp)
        values.put("forecast_predicted", forecastPredicted)
        values.put("forecast_probability", forecastProbability)
        values.put("forecast_days", forecastDays)
        values.put("forecast_enabled", if (forecastEnabled) 1 else 0)
        values.put("bluetoothKey", bluetoothKey)
        values.put("flowMonitorEnabled", if (flowMonitorEnabled) 1 else 0)
        values.put("simulstations_max", allowedSimulStationsMax)

        return values
    }

    fun controllerForDupeStick(deviceId: String?): RBController? {
        return getRBController(ControllerInfoRBDataSource().controllerForDupeStick(deviceId))
    }

    fun controllerForStick(deviceId: String?): RBController? {
        return getRBController(ControllerInfoRBDataSource().controllerForStick(deviceId))
    }

    /**
     * Creates a controller of the given type with default values.
     *
     * @return Will return the controller that was created.
     */
    fun createRBController(type: ControllerType): RBController? {
        var name = type.series
        if (type === ControllerType.ESP_RZXe2) {
            // ESP_RZXe2 removes every "2" from its series name. This is a plain string replace,
            // not just the trailing one.
            name = name.replace("2", "")
        }
        // New controllers start with incompleteRecord true. getRBControllerStubs and
        // getRBControllersFromGroupId delete records still marked incomplete, so a caller must
        // clear the flag and update, as importController does.
        val values = populateContentValues(type, name, 100, "00", false, 0, 0, false, 0, true, 0, 0, 0.125f, 50, 1, false, 0, false, 0)
        var retVal: RBController? = null
        try {
            val cursor = createObject(values)
            // createObject returns a cursor on the inserted row, so the new controller is fully
            // loaded, with its default info, programs and notification rows created by
            // cursorToController.
            retVal = cursorToController(cursor!!)
            cursor.close()
        } catch (e: SQLException) {
            e.printStackTrace()
        }

        return retVal
    }

    /**
     * Deletes the controller along with its controller info, group links, programs, stations,
     * notification settings, flow sensor, weather data and modules.
     */
    fun deleteControllerInCurrentTask(controller: RBController?) {
        deleteObject(controller)

        val dataSource = ControllerInfoRBDataSource()
        dataSource.deleteZaltaTroStationController(controller!!.controllerInfo)

        val groupRBDataSource = GroupRBDataSource()
        val groups = groupRBDataSource.getGroupsThatContainController(controller)
        for (group in groups) {
            group?.removeController(controller)
            group?.let { groupRBDataSource.updateGroup(it) }
        }

        val controllerGroupRBDataSource = ControllerGroupRBDataSource()
        val controllerGroups = controllerGroupRBDataSource.getControllerGroupForController(controller.id)

        for (controllerGroup in controllerGroups) {
            controllerGroupRBDataSource.deleteControllerGroup(controllerGroup)
        }

        if (controller is RBProgramBasedController) {
            val programRBDataSource = ProgramRBDataSource()
            val frequencyRBDataSource = FrequencyRBDataSource()
            val programList = controller.programs
            for (program in programList) {
                // A program's frequency is deleted before the program itself, while the program
                // still holds the reference.
                frequencyRBDataSource.deleteFrequency(program.frequency)
                programRBDataSource.deleteProgram(program)
            }
        }

        val stationRBDataSource = StationRBDataSource()
        val frequencyRBDataSource = FrequencyRBDataSource()
        val stations = controller.stations
        for (station in stations) {
            val frequency = frequencyRBDataSource.getFrequencyFromParentId(station.id, "Station")
            if (frequency != null) {
                frequencyRBDataSource.deleteFrequency(frequency)
            }
            stationRBDataSource.deleteStation(station, controller)
        }

        val notificationSettingRBDataSource = NotificationSettingRBDataSource()
        val notificationSettings = controller.notificationSettings
        for (autoQueueCommand in notificationSettings) {
            notificationSettingRBDataSource.deleteRBAutoQueueCommand(autoQueueCommand)
        }

        // Only a flow sensor that was saved to the database needs deleting
        if (controller.flowSensor != null && controller.flowSensor.id > 0) {
            FlowSensorRBDataSource().deleteFlowSensor(controller.flowSensor)
        }

        val weatherData = controller.weatherData
        if (null != weatherData && weatherData.size != 0) {
            val weatherRBDataSource = WeatherRBDataSource()
            weatherRBDataSource.deleteWeatherDataForControllerId(controller.id)
        }

        // Module rows are removed only for ESP-2WIRE controllers, even though updateRBController
        // writes modules for any controller with a non-null list.
        if (controller.type.isESP2WIRE) {
            val moduleRBDataSource = ModuleRBDataSource()
            val modules = controller.modules
            for (module in modules) {
                moduleRBDataSource.deleteModule(module)
            }
        }
    }

    /**
     * Deletes the controller and its related records, printing any error that occurs.
     *
     * @param stationController The station controller you want to delete
     */
    fun deleteRBController(stationController: RBController) {
        try {
            deleteControllerInCurrentTask(stationController)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Removes all the stations from the controller, also removes the station images from the file system.
     *
     * @param controller The controller that you want to delete all the stations for.
     */
    fun deleteStations(controller: RBController) {
        val stationsDataSource = StationRBDataSource()
        for (station in controller.stations) {
            val imageName = station.imageName
            // Image files are named by station.imageName in the app's file-stream directory. An
            // empty name means there is no file.
            if (imageName.length > 0) {
                val file = ZaltaTroApplication.getContext().getFileStreamPath(station.imageName)
                if (file.exists()) {
                    file.delete()
                }
            }

            if (!controller.type.isProgramBased) {
                val startTimesDataSource = StartTimeRBDataSource()
                // Non-program-based stations are assumed to be RBRZXStation, which holds
                // per-station start times. Any other station class throws ClassCastException here.
                val rbStation = station as RBRZXStation
                for (startTime in rbStation.startTimes) {
                    startTimesDataSource.deleteStartTime(startTime)
                }
            }
        }

        // Stations are removed in one bulk statement after their images and start times, because
        // those are reached through the in-memory list. Station frequencies are not removed here.
        stationsDataSource.executeQuery("delete from Station where controllerId = " + controller.id + ";")
    }

    fun fetchControllers(): ArrayList<RBOrderedModel> {
        val displayList = ArrayList<RBOrderedModel>()
        val prefs = PreferenceManager.getDefaultSharedPreferences(ZaltaTroApplication.getContext())
        val dataSource = ControllerRBDataSource()
        var controllers: ArrayList<RBControllerStub>
        // In grouped mode, group 1 is the catch-all group. Controllers that appear in any other
        // group are removed from its set by MAC address, so each controller is shown once, either
        // inside a group or on its own.
        if (prefs.getBoolean("groups_enabled", false)) {
            val manager = ControllerManager.getInstance()
            val groups = manager.getAllGroups(true)
            val controllersHash = LinkedHashMap<String, RBControllerStub>()
            val groupsCopy = ArrayList(groups)
            for (group in groupsCopy) {
                if (group.id == 1L) {
                    controllers = group.rbControllerStubs
                    for (controller in controllers) {
                        controllersHash[controller.macAddress] = controller
                    }
                    // Group 1 is dropped from the display list. When no other groups remain,
                    // grouping is switched off and the plain list of group 1 is shown.
                    groups.remove(group)
                    break
                }
            }
            if (groups.size >= 1) {
                for (`object` in groups) {
                    val group = `object` as RBGroup
                    controllers = group.rbControllerStubs
                    for (controller in controllers) {
                        controllersHash.remove(controller.macAddress)
                    }
                }
                displayList.addAll(groups)
                displayList.addAll(controllersHash.values)
                Collections.sort(displayList)
                return displayList
            } else {
                prefs.edit().putBoolean("groups_enabled", false).apply()
                val group = createDefaultGroup()
                controllers = getRBControllerStubsFromGroupId(group.id)
            }
        } else {
            controllers = dataSource.getRBControllerStubs()
            // Expiration is compared in seconds: DateTime millis / 1000 against the stored value, where
            // 0 means the controller never expires. Expired controllers are deleted and left out
            // of the returned list.
            val currentTime = DateTime().millis / 1000
            for (controller in ArrayList(controllers)) {
                val expiration = controller.expiration
                if (expiration > 0) {
                    if (currentTime > expiration) {
                        val manager = ControllerManager.getInstance()
                        val manualController = manager.getController(controller.id)
                        manager.deleteController(manualController)
                        controllers.remove(controller)
                    }
                }
            }
        }

        displayList.addAll(controllers)
        return displayList
    }

    /**
     * This returns all the controllers in the database
     *
     * @return Will return a ArrayList of RBController. If none are found the array list will have a size of 0.
     */
    fun getAllControllers(): ArrayList<RBController> {
        val controllers = ArrayList<RBController>()
        try {
            val cursor = allObjects
            // allObjects is assumed to be positioned on the first row when count is nonzero,
            // because the loop reads before it first calls moveToNext.
            if (cursor.count == 0) {
                cursor.close()
                return controllers
            }
            do {
                val controller = cursorToController(cursor)
                controllers.add(controller)
            } while (cursor.moveToNext())
            cursor.close()
        } catch (e: SQLException) {
            e.printStackTrace()
        }
        Collections.sort(controllers)
        return controllers
    }

    fun getControllerCount(): Int {
        val cursor = allObjects
        try {
            // The count is read before the finally block closes the cursor, so the returned value
            // stays valid.
            return cursor.count
        } catch (e: SQLException) {
            e.printStackTrace()
            return 0
        } finally {
            cursor.close()
        }
    }

    fun getRBController(id: Long): RBController? {
        var controller: RBController? = null
        try {
            val cursor = getObject(id)
            if (cursor.count == 0) {
                cursor.close()
                return null
            }
            controller = cursorToController(cursor)
            cursor.close()
        } catch (e: SQLException) {
            e.printStackTrace()
        }
        return controller
    }

    /**
     * This will return a light weight controller. If there is a need for a fully constructed controller
     * then the method getRBController(controllerId) should be used.
     *
     * @param id The id of controller being fetched
     * @return If the database could not be opened null will be returned.
     */
    fun getRBControllerStub(id: Long): RBControllerStub? {
        var retVal: RBControllerStub? = null
        if (open()) {
            // The inner joins on ControllerGroup and NetworkInfo mean a controller with no group
            // link or no network info returns no row. moveToFirst then fails, reading the empty
            // cursor throws, and that surfaces as SQLException. There is no group by, but the
            // aggregate count(s.id) still yields one row.
            val cursor = database.rawQuery(
                    "select c.id,c.type,c.name,c.expiration,c.incompleteRecord, count(s.id), ni.macAddress, ni.stickId, ni.macCheckComplete from controller c left outer join Station s on s.controllerId = c.id " +
                            "inner join ControllerGroup cg on cg.controllerId = c.id  " +
                            "left outer join ControllerInfo ci on ci.controllerId = c.id " +

                            "inner join NetworkInfo ni on ni.controllerInfoId = ci.id  where c.id = ?",
                    arrayOf(id.toString()))
            try {
                cursor.moveToFirst()
                retVal = cursorToControllerStub(cursor)
                cursor.close()
            } catch (e: IllegalStateException) {
                throw SQLException()
            }
        }
        return retVal

    }

    /**
     * Returns a array list of controller stubs
     *
     * @return Will return a ArrayList of RBControllerStub. If none are found the array list will have a size of 0.
     */
    fun getRBControllerStubs(): ArrayList<RBControllerStub> {
        val stubs = ArrayList<RBControllerStub>()
        if (open()) {
            // Without a ControllerGroup join, this lists every controller that has network info,
            // including incomplete ones. Incomplete ones are removed below.
            val cursor = database.rawQuery(
                    "select c.id,c.type,c.name,c.expiration,c.incompleteRecord, count(s.id), ni.macAddress , ni.stickId, ni.macCheckComplete "
                            + " from controller c left outer join Station s on s.controllerId = c.id "
                            + "left outer join ControllerInfo ci on ci.controllerId = c.id "
                            + "inner join NetworkInfo ni on ni.controllerInfoId = ci.id group by c.id", null)

            try {
                cursor.moveToFirst()
                if (cursor.count == 0) {
                    cursor.close()
                    return stubs
                }
                do {
                    val stub = cursorToControllerStub(cursor)
                    stubs.add(stub)
                } while (cursor.moveToNext())
                cursor.close()
            } catch (e: IllegalStateException) {
                throw SQLException()
            }
        }
        /*
         Destroy incomplete controllers and leave them out of the result.
         */
        val deleteStubs = ArrayList<RBControllerStub>()
        for (stub in stubs) {
            if (stub.incompleteRecord) {
                deleteStubs.add(stub)
            }
        }
        for (stub in deleteStubs) {
            val controller = getRBController(stub.id)
            deleteControllerInCurrentTask(controller)
        }
        stubs.removeAll(deleteStubs)
        Collections.sort(stubs)
        return stubs
    }

    /**
     * This returns controller stubs for the controllers that belong to a certain groupId.
     *
     * @param groupId The group id
     * @return If no controller is found, an array list of size 0 will be returned.
     */
    fun getRBControllerStubsFromGroupId(groupId: Long): ArrayList<RBControllerStub> {
        val stubs = ArrayList<RBControllerStub>()
        if (open()) {
            // Incomplete records are filtered out in SQL, so this group listing never triggers
            // deletion.
            val cursor = database.rawQuery(
                    "select c.id,c.type,c.name,c.expiration,c.incompleteRecord, count(s.id), ni.macAddress, ni.stickId, ni.macCheckComplete " + "from controller c left outer join Station s on s.controllerId = c.id "
                            + "inner join ControllerGroup cg on cg.controllerId = c.id  "
                            + "left outer join ControllerInfo ci on ci.controllerId = c.id " +

                            "inner join NetworkInfo ni on ni.controllerInfoId = ci.id  where cg.groupId = ? and c.incompleteRecord = 0 group by c.id",
                    arrayOf(groupId.toString()))

            try {

                cursor.moveToFirst()
                if (cursor.count == 0) {
                    cursor.close()
                    return stubs
                }
                do {
                    val stub = cursorToControllerStub(cursor)
                    stubs.add(stub)
                } while (cursor.moveToNext())
                cursor.close()
            } catch (e: IllegalStateException) {
                throw SQLException()
            }
        }
        Collections.sort(stubs)
        return stubs
    }

    /**
     * Grabs all the rbcontrollers for a group id.
     *
     * @param groupId the id to search controllers from
     * @return the list of controllers
     */
    fun getRBControllersFromGroupId(groupId: Long): ArrayList<RBController> {
        val controllers = ArrayList<RBController>()
        val dataSource = ControllerGroupRBDataSource()
        val list = dataSource.getControllerGroupForGroup(groupId)
        for (controllerGroup in list) {
            val controller = getRBController(controllerGroup.controllerId)
            // A link to a controller that no longer exists is removed from ControllerGroup, and
            // one for an incomplete controller is removed along with the controller.
            if (controller == null) {
                dataSource.deleteControllerGroup(controllerGroup)
                continue
            }
            if (controller.isIncompleteRecord) {
                deleteRBController(controller)
                dataSource.deleteControllerGroup(controllerGroup)
                continue
            }
            controllers.add(controller)
        }
        Collections.sort(controllers)
        return controllers
    }

    /**
     * Takes the values from the serialized controller that is provided and maps to a controller along with
     * all its children.
     *
     * @param serializedRBController The serialized controller to import.
     * @param epoch                  The expiration to set on the imported controller.
     * @return Returns a string that tells if the operation was successful or not.
     */
    fun importController(serializedRBController: SerializedRBController?, epoch: Long): String {
        var retVal: String
        try {
            val mode = serializedRBController!!.model
            val type = ControllerType.valueOf(mode)
            // If the model string is not a ControllerType, valueOf throws. This is caught below
            // and turned into the bad-import message.
            val controller = createRBController(type)

            controller!!.expiration = epoch

            val availableStations = serializedRBController.availableStations

            // Stations are created from the serialized bitmask string, disabled unless the type is
            // ESP-2WIRE. They are then re-read so the controller holds the stored rows before the
            // serialized values are applied.
            createStationsForController(controller, availableStations, false)
            val dataSource = StationRBDataSource()
            val stations = dataSource.getStationsFromParentId(controller.id, table)
            if (stations != null) {
                controller.stations = stations
            }

            controller.setFromSerializedController(serializedRBController)
            // The incomplete flag is cleared only after all children exist. If import fails
            // earlier, the controller stays incomplete and the stub listing deletes it later.
            controller.isIncompleteRecord = false

            updateRBController(controller)

            val groupRBDataSource = GroupRBDataSource()
            var group = groupRBDataSource.getGroupWithId(1L)

            if (group == null) {
                group = groupRBDataSource.createRBGroup(ZaltaTroApplication.getContext().getString(R.string.allControllers))
            }
            // New imports always join group 1, which is created if missing, so they show up in the
            // grouped view.
            if (!group!!.containsController(controller.id)) {
                group.addController(controller)
                groupRBDataSource.updateGroup(group)
            }

            retVal = "Success"
        } catch (ex: Exception) {
            ex.printStackTrace()
            retVal = ZaltaTroApplication.getContext().getString(R.string.errBadImport)
            // On failure the message is extended with the creating app version when the import
            // carries one.
            if (serializedRBController != null && serializedRBController.appVersion != null && serializedRBController.appVersion.length > 0) {
                retVal += ZaltaTroApplication.getContext().getString(R.string.createdVersion) + serializedRBController.appVersion
            }
        }

        return retVal
    }

    /**
     * This will update the controller, it will also update all of its children records
     *
     * @param stationController The controller you want to update.
     */
    fun updateRBController(stationController: RBController?) {
        val type = stationController!!.type
        val name = stationController.name
        val seasonalAdjust = stationController.seasonalAdjust
        val serialNumber = stationController.serialNumber
        val rainSensor = stationController.isRainSensor
        val snooze = stationController.snooze
        val interStationDelay = stationController.interStationDelay
        val weatherCorrectionEnabled = stationController.isWeatherCorrectionEnabled
        val orderPriority = stationController.orderPriority
        val incompleteRecord = stationController.isIncompleteRecord
        val expiration = stationController.expiration
        val timestamp = stationController.scheduleTimestamp
        val forecastPredicted = stationController.rainForecastPredicted
        val forecastProbability = stationController.rainForecastProbability
        val forecastDays = stationController.rainForecastDays
        val forecastEnabled = stationController.rainForecastEnabled
        // Only SolemController instances carry a bluetooth key. Every other controller writes 0 to
        // that column.
        var bluetoothKey = 0
        val flowMonitorEnabled = stationController.isFlowMonitorEnabled
        val simultMax = stationController.simulstationsMax

        if (stationController is SolemController) {
            val controller = stationController as SolemController
            bluetoothKey = controller.bluetoothKey
        }

        val values = populateContentValues(type, name, seasonalAdjust, serialNumber, rainSensor, snooze, interStationDelay,
                weatherCorrectionEnabled, orderPriority, incompleteRecord, expiration, timestamp,
                forecastPredicted, forecastProbability, forecastDays, forecastEnabled, bluetoothKey, flowMonitorEnabled, simultMax)
        updateObject(values, stationController)

        /*
         Update the controller infos
         */
        val controllerInfoRBDataSource = ControllerInfoRBDataSource()
        controllerInfoRBDataSource.updateControllerInfo(stationController.controllerInfo)

        /*
         Update auto queue commands
         */
        val notificationSettingRBDataSource = NotificationSettingRBDataSource()
        val notificationSettings = stationController.notificationSettings
        for (autoQueueCommand in notificationSettings) {
            notificationSettingRBDataSource.updateRBAutoQueueCommand(autoQueueCommand)
        }

        /*
         Handle weather data if any
         */
        val weatherData = stationController.weatherData
        if (weatherData != null && weatherData.size > 0) {
            val weatherRBDataSource = WeatherRBDataSource()
            // If the first weather entry has id 0, the list is treated as freshly fetched. All
            // stored weather for the controller is cleared before the entries are written, so old
            // rows do not pile up.
            if (stationController.weatherData[0].id == 0L) {
                weatherRBDataSource.deleteWeatherDataForControllerId(stationController.id)
            }
            for (weatherDataParent in stationController.weatherData) {
                if (weatherDataParent.id > 0) {
                    weatherRBDataSource.updateRBWeatherData(weatherDataParent, stationController.controllerInfo.zipCode, stationController.controllerInfo.countryCode)
                } else {
                    weatherRBDataSource.createWeatherData(stationController.id, weatherDataParent, stationController.controllerInfo.zipCode, stationController.controllerInfo.countryCode)
                }
            }
        }
        /*
             Process modules
             */
        if (stationController.modules != null) {
            val mds = ModuleRBDataSource()
            val dbModules = mds.getAllModules(stationController.id)
            // With no stored modules, every in-memory module is inserted. Otherwise contains and
            // indexOf rely on the module's equals to match a stored row.
            if (dbModules == null || dbModules.isEmpty()) {
                stationController.modules.let {
                    it.forEach { module ->
                        // Assign the controller id if not set
                        if (module.controllerId.toInt() == 0) {
                            module.controllerId = stationController.id
                        }
                        mds.createModule(module)
                    }
                }
            } else {
                stationController.modules.let {
                    it.forEach { module ->
                        // Assign the controller id if not set
                        if (module.controllerId.toInt() == 0) {
                            module.controllerId = stationController.id
                        }
                        // Matched modules are updated through the stored instance, so its database
                        // id is kept. Only the controller id, image id, device id and firmware
                        // fields are copied across.
                        if (!dbModules.contains(module)) {
                            /*
                             It's a new module, insert it to db
                            */
                            mds.createModule(module)
                        } else {
                            // if duplicate update kv
                            dbModules[dbModules.indexOf(module)].let { newModule ->
                                newModule.controllerId = module.controllerId
                                newModule.imageId = module.imageId
                                newModule.deviceId = module.deviceId
                                newModule.firmwareVersionMajor = module.firmwareVersionMajor
                                newModule.firmwareVersionMinor = module.firmwareVersionMinor
                                mds.updateModule(newModule)
                            }
                        }
                    }
                }
            }
        }
    }

    companion object {
        private val TAG = ControllerRBDataSource::class.java.simpleName
    }
}
