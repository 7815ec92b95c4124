package com.zaltatro.rainbirdlib.universal;

/**
 * Each constant carries the data id's two wire bytes and its rank, the number of index dimensions
 * (0 to 3) a request for it addresses. fromValue matches on the lower byte alone, so lower bytes
 * should stay unique across the enum.
 */
public enum CDTDataId {
    ///<summary>
    ///Non CDI definition. Used internally to indicate CDI is blank.
    ///</summary>
    CDI_NONE((byte) 0),

    ///<summary>
    ///A non-resettable but modifiable system key or identifier.
    ///</summary>
    CDI_KEY_BIRTH((byte) 1),

    ///<summary>
    ///A key or identifier that is reset at the first reading and unreadable by any interface after user or 
    ///other action on the controller.
    ///</summary>
    CDI_KEY_CONTROLLER_DATA((byte) 2),

    ///<summary>
    ///Persistent Version number of controller.  Readable only.
    ///</summary>
    CDI_VERSION((byte) 3),

    ///<summary>
    ///Contractor_has_placed_program_into_use.  Cleared whenever contractor program goes away.  A "Read-Only" - Value
    ///(should only be written by system)
    ///</summary>
    CDI_CONTRACTOR_DEFAULT_EXISTS((byte) 4),

    ///<summary>
    ///Use_contractor_defaults timer
    ///</summary>
    CDI_CONTRACTOR_DEFAULT_RECALL_DELAY((byte) 5),

    ///<summary>
    ///Contractor defaults are being restored.
    ///</summary>
    CDI_CONTRACTOR_DEFAULT_RESTORING((byte) 6),

    ///<summary>
    ///Irrigaton calendar settings for the controller - Total list of day off for by-the-calendar -  days off.
    ///</summary>
    CDI_IRRIGATION_CALENDAR_DAYS_OFF_DAY((byte) 7),

    ///<summary>
    ///Irrigaton calendar settings for the controller - Total list of months off for by-the-calendar -  days off.
    ///</summary>
    CDI_IRRIGATION_CALENDAR_DAYS_OFF_MONTH((byte) 8),

    ///<summary>
    ///Irrigaton calendar settings for the controller - Total list of years off for by-the-calendar -  days off.
    ///</summary>
    CDI_IRRIGATION_CALENDAR_DAYS_OFF_YEAR((byte) 9),

    ///<summary>
    ///Irrigaton cycle time settings for controller/ by-program.
    ///</summary>
    CDI_IRRIGATION_CYCLE_TIME((byte) 10, 1),

    ///<summary>
    ///Irrigaton soak time settings for controller/by-program.
    ///</summary>
    CDI_IRRIGATION_SOAK_TIME((byte) 11, 1),

    ///<summary>
    ///Irrigaton inter-station delay settings for controller.
    ///</summary>
    CDI_IRRIGATION_INTER_STATION_DELAY((byte) 12),

    CDI_IRRIGATION_GLOBAL_SENSOR_BYPASS((byte) 13),

    ///<summary>
    ///Settings for controller defines what sensor/switch is to be used for MaV operation.
    ///</summary>
    CDI_IRRIGATION_LOCAL_SENSOR_TYPE((byte) 14),

    ///<summary>
    ///Irrigaton cycle '(advanced) settings for controller.
    ///</summary>
    CDI_IRRIGATION_PROGRAM_CYCLE_ADVANCED_DAYS((byte) 15, 1),

    ///<summary>
    ///Irrigaton cycle '(custom days) settings for controller.
    ///</summary>
    CDI_IRRIGATION_PROGRAM_CYCLE_CUSTOM_DAYS((byte) 16, 2),

    ///<summary>
    ///The number of water cycles - for the water window.
    ///</summary>
    CDI_IRRIGATION_PROGRAM_CYCLE_WATER_CYCLE_CYCLE_COUNT((byte) 17, 1),

    ///<summary>
    ///The length of each water cycle, in days - for the water window.
    ///</summary>
    CDI_IRRIGATION_PROGRAM_CYCLE_WATER_CYCLE_CYCLE_DAYS((byte) 18, 1),

    ///<summary>
    ///The type of water window cycle to perform.
    ///</summary>
    CDI_IRRIGATION_PROGRAM_CYCLE_WATER_CYCLE_TYPE((byte) 19, 1),

    ///<summary>
    ///Irrigaton rain delay days for controller.
    ///</summary>
    CDI_IRRIGATION_RAIN_DELAY((byte) 20),

    ///<summary>
    ///The run-times for the Controller.
    ///</summary>
    CDI_IRRIGATION_RUN_TIMES((byte) 21, 2),

    ///<summary>
    ///Irrigaton seasonal adjust (by month) setting for controller.
    ///</summary>
    CDI_IRRIGATION_SEASONAL_ADJUST_BY_MONTH((byte) 22),

    ///<summary>
    ///Seasonal Adjust enabled by month (the "type" is always "by month")
    ///</summary>
    CDI_IRRIGATION_SEASONAL_ADJUST_BY_MONTH_ENABLE((byte) 23),

    ///<summary>
    ///The % value in a SeasonalAdjustValue that represents "Day-by-day"
    ///</summary>
    CDI_IRRIGATION_SEASONAL_ADJUST_BY_PROGRAM((byte) 24, 1),

    ///<summary>
    ///Is the sensor string attached to the MV?
    ///For controllers, a decimal number (0-127). Any stations with zeroes represent no sensor attached to the Zone
    ///that the matching MV is attached to.
    ///</summary>
    CDI_IRRIGATION_SENSOR_ASSOCIATION((byte) 25),

    ///<summary>
    ///Used to support MaV automatic open/close transition on sensor failure
    ///</summary>
    CDI_IRRIGATION_SENSOR_TYPE((byte) 26),

    ///<summary>
    ///The start-times for the Controller.
    ///</summary>
    CDI_IRRIGATION_START_TIMES((byte) 29, 3),

    ///<summary>
    ///A station's priority.
    ///</summary>
    CDI_IRRIGATION_STATION_PRIORITY((byte) 30),

    ///<summary>
    ///A program's station sequence.
    ///</summary>
    CDI_IRRIGATION_STATION_SEQUENCE((byte) 31),

    ///<summary>
    ///The maximum number of Master Valves and/or solenoids available.
    ///</summary>
    CDI_IRRIGATION_SOLENOIDS_MAX((byte) 32),

    ///<summary>
    ///The maximum number of stations available.
    ///</summary>
    CDI_IRRIGATION_STATIONS_MAX((byte) 33),

    ///<summary>
    ///The time-of-day water restrictions begin.
    ///</summary>
    CDI_IRRIGATION_WATER_RESTRICTION_START_TIME((byte) 34),

    ///<summary>
    ///The time-of-day water restrictions end.
    ///</summary>
    CDI_IRRIGATION_WATER_RESTRICTION_END_TIME((byte) 35),

    ///<summary>
    ///Is Flow Budget enabled?
    ///</summary>
    CDI_FLOW_BUDGET_ENABLED((byte) 36),

    ///<summary>
    ///Should Flow Monitor be enabled?
    ///</summary>
    CDI_FLOW_MONITOR_ENABLED((byte) 37),

    CDI_FLOW_MONITOR_HIGH_FLOW_ACTION((byte) 38),

    ///<summary>
    ///The seconds that high flow must be sustained before an Alarm condtion is flagged.
    ///</summary>
    CDI_FLOW_MONITOR_HIGH_FLOW_SETTLE_TIME((byte) 39),

    ///<summary>
    ///The high flow threshold percentage.
    ///</summary>
    CDI_FLOW_MONITOR_HIGH_FLOW_THRESHOLD((byte) 40),

    CDI_FLOW_MONITOR_LOW_FLOW_ACTION((byte) 41),

    ///<summary>
    ///The seconds that low flow must be sustained before an Alarm condtion is flagged.
    ///</summary>
    CDI_FLOW_MONITOR_LOW_FLOW_SETTLE_TIME((byte) 42),

    ///<summary>
    ///The low flow threshold percentage.
    ///</summary>
    CDI_FLOW_MONITOR_LOW_FLOW_THRESHOLD((byte) 43),

    ///<summary>
    ///After a Flow Alarm occurs, flow monitoring is disabled and must be manually re-enabled WITHOUT an absolute time.
    ///</summary>
    CDI_FLOW_REENABLE_TIME((byte) 44),

    ///<summary>
    ///Was the station running during an off-RIO time when an alarm occured?
    ///</summary>
    CDI_FLOW_STATION_ALARM_IS_SEEF((byte) 45),

    ///<summary>
    ///The flow rate for for the flow-alarm condition - -1 if the station is OK.
    ///</summary>
    CDI_FLOW_STATION_ALARM_RATE((byte) 46),

    ///<summary>
    ///If the alarm condition is ongoing, the time that the alarm started.
    ///</summary>
    CDI_FLOW_STATION_ALARM_TIME((byte) 47),

    ///<summary>
    ///Alarm - has it been seen.
    ///</summary>
    CDI_FLOW_STATION_ALARMS((byte) 48),

    ///<summary>
    ///Stations in the flow-managemene-hold deferred queue.
    ///</summary>
    CDI_FLOW_SHUT_DOWN_STATIONS((byte) 49),

    ///<summary>
    ///Flow Zones - in the flow-manager-hold-problem cycle.
    ///</summary>
    CDI_FLOW_SHUT_DOWN_FLOW_ZONES((byte) 50),

    ///<summary>
    ///Current month's flow totalizer.
    ///</summary>
    CDI_FLOW_TOTALIZER_CURRENT_MONTH((byte) 51),

    ///<summary>
    ///Previous month's flow totalizer.
    ///</summary>
    CDI_FLOW_TOTALIZER_PREVIOUS_MONTH((byte) 52),

    ///<summary>
    ///The month, day and year to which the totalizer history applies.
    ///</summary>
    CDI_FLOW_TOTALIZER_MONTH((byte) 53),

    ///<summary>
    ///Log value history for non-'Today' days (1-30) for the maximum & minimum flow for the day and the time that
    ///the minimum was seen.
    ///</summary>
    CDI_FLOW_TOTALIZER_DAY_LOG((byte) 54),

    ///<summary>
    ///Log value and time (for each of the 30 days) - the flow NEXT log is always write-only.
    ///</summary>
    CDI_FLOW_TOTALIZER_DAY_LOG_NEXT((byte) 55),

    ///<summary>
    ///Current totalizers and date-range and starting time (for the entire controller).
    ///</summary>
    CDI_FLOW_TOTALIZER_TODAY_LOG((byte) 56),

    ///<summary>
    ///Was the pipe running during an off-RIO time when an alarm occured?
    ///</summary>
    CDI_FLOW_ZONE_ALARM_IS_SEEF((byte) 57),

    ///<summary>
    ///The flow rate for for the flow-alarm condition - -1 if the pipe is OK.
    ///</summary>
    CDI_FLOW_ZONE_ALARM_RATE((byte) 58),

    ///<summary>
    ///If the pipe condition is ongoing, the time that the alarm started.
    ///</summary>
    CDI_FLOW_ZONE_ALARM_TIME((byte) 59),

    ///<summary>
    ///Alarm - has it been seen.
    ///</summary>
    CDI_FLOW_ZONE_ALARMS((byte) 60),

    ///<summary>
    ///The learned flow values for the stations.
    ///</summary>
    CDI_FLOW_MANAGER_STATION_FLOW((byte) 61, 1),

    ///<summary>
    ///Bits for whether a particular station's flow rate has been measured.
    ///</summary>
    CDI_FLOW_MANAGER_STATIONS_LEARNED((byte) 62, 1),

    ///<summary>
    ///A maximum flow value for the active zones
    ///</summary>
    CDI_FLOW_MANAGER_MAX_ZONE_FLOW((byte) 63),

    ///<summary>
    ///A controller's maximum learned flow value.
    ///</summary>
    CDI_FLOW_MANAGER_MAX_ZONE_FLOW_LEARNED((byte) 64),

    ///<summary>
    ///The Master Valves associated with a flow zone.
    ///</summary>
    CDI_FLOW_ZONE_MVS((byte) 65),

    ///<summary>
    ///Is the sensor string attached to the Zone?
    ///For controllers, a decimal number (0-127). Any stations with zeroes represent no sensor attached to the Zone
    ///that the matching flow zone is attached to.
    ///</summary>
    CDI_FLOW_ZONE_SENSORS_MV_ASSOCIATIONS((byte) 66),

    ///<summary>
    ///For controllers only for a flow zone, the multi-instance stations for each enabled flow zone, padded by 0's.
    ///</summary>
    CDI_FLOW_ZONE_STATIONS((byte) 67),

    ///<summary>
    ///For controllers. Are sensors used for Master Valves that aren't managing a flow zone?
    ///</summary>
    CDI_MV_NORMALLY_OPEN_MV_CYCLING_MVS((byte) 68),

    ///<summary>
    ///The time of day the cycle starts.
    ///</summary>
    CDI_MV_NORMALLY_OPEN_MV_CYCLING_START_TIME((byte) 69),

    ///<summary>
    ///MVs and Zones use items of local interest.
    ///</summary>
    CDI_MV_USE_LOCALLY((byte) 70),

    ///<summary>
    ///Additional flow to break open a pipe on an Immediate Water Window.
    ///</summary>
    CDI_MV_WATER_WINDOW_ADDITIONAL_FLOW((byte) 71),

    ///<summary>
    ///An array of all the days in a week that a water window may be run.
    ///</summary>
    CDI_MV_WATER_WINDOW_ALLOWED_DAYS((byte) 72),

    ///<summary>
    ///The MVs to be turned on (by the Water Window command) indexed to the Logical MVs (controller only.)
    ///</summary>
    CDI_MV_WATER_WINDOW_OPEN_MVS((byte) 73),

    ///<summary>
    ///The time-of-day at which the active water window begins.
    ///</summary>
    CDI_MV_WATER_WINDOW_START((byte) 74),

    ///<summary>
    ///The time-of-day at which the active water window ends.
    ///</summary>
    CDI_MV_WATER_WINDOW_END((byte) 75),

    ///<summary>
    ///holds the configuration the panel wants to send to a FoB; this value will be cleared by FoB programming once executed by FoB
    ///</summary>
    CDI_MODULE_ACCEPTED_CONFIGURATION((byte) 76),

    CDI_MODULE_CONFIGURATION_FLOW_SENSOR_TYPE((byte) 77, 1),

    CDI_MODULE_CONFIGURATION_FLOW_PIPE_DIAMETER((byte) 78),

    CDI_MODULE_CONFIGURATION_FLOW_K_FACTOR((byte) 79, 1),

    CDI_MODULE_CONFIGURATION_FLOW_OFFSET((byte) 80, 1),

    CDI_MODULE_CONFIGURATION_FLOW_ADDRESS((byte) 81),

    CDI_MODULE_CONFIGURATION_MV_NORMALLY_CLOSED_OR_OPEN((byte) 82),

    CDI_MODULE_CONFIGURATION_MV_VALVE_TYPE((byte) 83),

    CDI_MODULE_CONFIGURATION_STATION_VALVE_TYPE((byte) 85),

    CDI_MODULE_CONFIGURATION_STATION_ADDRESS((byte) 86),

    CDI_MODULE_CONFIGURATION_VALVE_SOLENOIDS_DRIVEN((byte) 87),

    CDI_MODULE_CONFIGURATION_VALVE_TYPE((byte) 88),

    CDI_MODULE_CONFIGURATION_VALVE_CUSTOM_ID((byte) 89),

    CDI_MODULE_CONFIGURATION_WEATHER_SENSOR_TYPE((byte) 90),

    CDI_MODULE_CONFIGURATION_WEATHER_SENSOR_DELAY((byte) 91),

    CDI_MODULE_CONFIGURATION_WEATHER_SENSOR_ADDRESS((byte) 92),

    CDI_MODULE_DECODER_TYPE((byte) 93),

    CDI_MODULE_MAX_STATIONS_EXTENSION_MODULE((byte) 94),

    CDI_MODULE_TWO_WIRE_PATH_ON_OFF((byte) 95),

    ///<summary>
    ///The clock mode settings for the controller - 12 or 24 hour clock.
    ///</summary>
    CDI_UI_CLOCK_MODE((byte) 96),

    ///<summary>
    ///A controller's manufacturing status.
    ///</summary>
    CDI_UI_FACTORY_FRESH((byte) 97),

    ///<summary>
    ///The unit-of-measure (English or Metric) reported by the flow meters.
    ///</summary>
    CDI_UI_FLOW_MEASURE_UNIT((byte) 98),

    ///<summary>
    ///The flow totalizer and rate units-of-measure (like Gallons and Liters).
    ///</summary>
    CDI_UI_FLOW_UNIT((byte) 99),

    ///<summary>
    ///The currently selected language index
    ///</summary>
    CDI_UI_LANGUAGE((byte) 100),

    ///<summary>
    ///The LCD contrast value.
    ///</summary>
    CDI_UI_LCD_CONTRAST((byte) 101),

    ///<summary>
    ///The logical dial days active.
    ///</summary>
    CDI_UI_LOGICAL_DIAL_ACTIVE((byte) 102),

    ///<summary>
    ///The days currently requested by the logical dial
    ///</summary>
    CDI_UI_LOGICAL_DIAL_REQUESTED((byte) 103),

    ///<summary>
    ///The PIN-code Locked states for controllers/boosters and FOBs
    ///</summary>
    CDI_UI_PIN_CODE_LOCKED((byte) 104),

    ///<summary>
    ///The PIN-code Enables states for controllers/boosters and FOBs.
    ///</summary>
    CDI_UI_PIN_CODE_STATE((byte) 105),

    ///<summary>
    ///For the controller or FOBs, three PIN Code numbers - 2 bytes wide
    ///</summary>
    CDI_UI_PIN_CODES((byte) 106),

    ///<summary>
    ///The original satellite serial number of the controller.
    ///</summary>
    CDI_IQ_SATELLITE_SERIAL_NUMBER((byte) 107),

    ///<summary>
    ///The ET adjust percentage for monthly control.
    ///</summary>
    CDI_IQ_WEB_X_ADJUST_CONTROL((byte) 108),

    ///<summary>
    ///The ET adjust dailies for the last 2 weeks.
    ///</summary>
    CDI_IQ_WEB_X_ADJUST_DAILY((byte) 109),

    ///<summary>
    ///The last time we downloaded the ET Adjusts from the satellite.
    ///</summary>
    CDI_IQ_WEB_X_ADJUST_SYNCTIME((byte) 110),

    /// <summary>
    /// Reserved ID with a non-zero upper byte.
    /// </summary>
    UPT_IMAN_INITIATE_LEARNED_FLOW_MAP((byte) 0x0020, (byte) 0x002F, 0),

    /// <summary>
    /// Special DataID used with UPT Modifier codes to use the station address instead of StartIdx0 when addressing the segment.
    /// </summary>
    STATION_ADDRESS((byte) 0x0056, 1),

    /// <summary>
    /// Special DataID used with UPT Modifier codes to use the MaV address instead of StartIdx0 when addressing the segment.
    /// MV address and station address are not distinct when referencing CDI tables as they are both in the
    /// Module_configuration table. 
    /// </summary>
    MASTER_VALVE_ADDRESS((byte) 0x0054, 1),

    /// <summary>
    /// Dummy remapping of ATERUS Simulstations values
    /// </summary>
    SIMULSTATIONS_GLOBAL((byte) 0x001C, 0),

    /**
     * The program number is the one index, hence rank 1.
     */
    SIMULSTATIONS_PROGRAM((byte) 0x0021, 1), // program dependent - program number is the index

    /**
     * Every constant after this one must be followed by a comma and this one must stay last, since
     * the semicolon ends the constant list.
     */
    SAMPLE_FROM_DOC_FLOW_SENSOR_NAME((byte) 111);

  /**
   * lowerByte and upperByte are written in that order as the first two payload bytes of a set
   * request block.
   */
  public byte lowerByte;
  public byte upperByte;
  public int rank;
  /**
   * Only the constructors taking a single byte id set value; constants built with upperByte and
   * lowerByte leave it at 0.
   */
  public int value;

  /**
   * Takes the upper byte first, unlike the other constructors, which take only a lower byte and
   * fix the upper byte at 0.
   */
  CDTDataId(byte upperByte, byte lowerByte, int rank)
  {
    this.lowerByte = lowerByte;
    this.upperByte = upperByte;
    this.rank = rank;
  }

  /**
   * Rank 0 means the id is a single value with no index ranges.
   */
  CDTDataId(byte lowerByte)
  {
    this.lowerByte = lowerByte;
    this.upperByte = 0;
    // A byte widens with its sign, so a lower byte above 0x7F would give a negative value here.
    this.value = lowerByte;
    this.rank = 0;
  }

  CDTDataId(byte lowerByte, int rank)
  {
    this.lowerByte = lowerByte;
    this.upperByte = 0;
    this.value = lowerByte;
    this.rank = rank;
  }

  /**
   * Sent after each id's lower byte in info requests, in place of the upper byte.
   */
  public static byte getCDTPrefix()
  {
    return 0xb;
  }

  /**
   * Cached copy of values(), used by fromValue.
   */
  private static final CDTDataId[] enumValues = CDTDataId.values();

  /**
   * Linear scan over all constants comparing lower bytes only; the first match in declaration
   * order wins. An unknown byte gives CDI_NONE rather than null, so callers cannot tell a blank id
   * from an unrecognised one.
   */
  public static CDTDataId fromValue(byte value)
  {
    for (int x = 0; x < enumValues.length; ++x)
    {
      CDTDataId temp = enumValues[x];
      if (temp.lowerByte == value)
      {
        return temp;
      }
    }
    return CDTDataId.CDI_NONE;
  }
}
