/*
 * Defines the SQLite schema for the library's local store and manages it through Android's
 * SQLiteOpenHelper. String constants name each table and column, and the private CREATE statements
 * are built from them; other classes in the package or subclasses can reuse the protected names to
 * build queries. getInstance lazily builds one shared helper. The framework then calls onCreate
 * for a new database file, which runs each CREATE statement. For an older file it calls onUpgrade,
 * which applies version-gated ALTER TABLE and CREATE steps and then clears StationProgram;
 * doesColumnExist lets those steps skip columns that are already present.
 */
package com.zaltatro.rainbirdlib.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.StrictMode;

import com.zaltatro.rainbirdlib.common.Config;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;

/**
 * Holds the schema version and every table definition in one place, so changing a column means
 * updating its constant, its CREATE statement and, for existing installs, a step in onUpgrade
 * together.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Shared helper, assigned only inside getInstance under that method's class-level lock and
     * never reset once set.
     */
    private static DatabaseHelper ourInstance;
    /**
     * Schema version handed to SQLiteOpenHelper; the framework compares it with the version stored
     * in the database file and calls onUpgrade when the stored one is lower. onUpgrade only acts
     * for stored versions below 19, so raising this needs a matching new step there. Lowering it
     * makes the default onDowngrade throw.
     */
    private static final int DATABASE_VERSION = 19;
    /**
     * File name passed to SQLiteOpenHelper; the database is kept under the app's private database
     * directory with this name.
     */
    private static final String DATABASE_NAME = "zaltatro.db";
    private static final boolean DEVELOPER_MODE = true;

    // Table and Columns

    //COLUMN Controller_Group
    protected static final String TABLE_CONTROLLER_GROUP = "ControllerGroup";
    /**
     * Columns of the ControllerGroup link table, where each row pairs one controller id with one
     * group id; no foreign keys are declared, so keeping these ids consistent with Controller and
     * GroupedControllers is left to the calling code.
     */
    protected static final String COLUMN_CONTROLLER_GROUP_CONTROLLER_ID = "controllerId";
    protected static final String COLUMN_CONTROLLER_GROUP_GROUP_ID = "groupId";
    protected static final String COLUMN_CONTROLLER_GROUP_ID = "id";

    //COLUMNS START_TIME
    protected static final String TABLE_START_TIME = "StartTime";
    /**
     * Stored as an INTEGER column; StartTime rows tie this value to a program id and a station id,
     * with no foreign keys declared.
     */
    protected static final String COLUMN_START_TIME_START = "startTimeMinutes";
    protected static final String COLUMN_START_TIME_PROGRAM = "programId";
    protected static final String COLUMN_START_TIME_ID = "id";
    protected static final String COLUMN_START_TIME_STATION = "stationId";

    //COLUMNS NETWORK_INFO
    protected static final String TABLE_NETWORK_INFO = "NetworkInfo";
    /**
     * NetworkInfo stores these address values as TEXT; each row links to a ControllerInfo row
     * through controllerInfoId, which has a foreign key to ControllerInfo.id.
     */
    protected static final String COLUMN_NETWORK_INFO_IPADDR = "ipAddress";
    protected static final String COLUMN_NETWORK_INFO_SUBNET_MASK = "subnetMask";
    protected static final String COLUMN_NETWORK_INFO_DEFAULT_GATEWAY = "defaultGateway";
    protected static final String COLUMN_NETWORK_INFO_MAC = "macAddress";
    protected static final String COLUMN_NETWORK_INFO_CONTROLLER_INFO = "controllerInfoId";
    /**
     * stickVersion is added by the version-5 upgrade step and stickId and macCheckComplete by the
     * version-12 step, macCheckComplete defaulting to 0; the version-12 step checks each column
     * first, so an existing column causes no error.
     */
    protected static final String COLUMN_NETWORK_INFO_STICK_VERSION = "stickVersion";
    protected static final String COLUMN_NETWORK_INFO_STICK_ID = "stickId";
    protected static final String COLUMN_NETWORK_INFO_MAC_CHECK_COMPLETE = "macCheckComplete";

    protected static final String COLUMN_NETWORK_INFO_ID = "id";

    //COLUMN FLOW
    protected static final String TABLE_FLOW = "Flow";
    /**
     * In the Flow table the expected flow and the three deviation columns are REAL and the rest
     * INTEGER or INT; stationId carries a foreign key to Station.id.
     */
    protected static final String COLUMN_FLOW_ID = "id";
    protected static final String COLUMN_FLOW_LEARNED = "learned";
    protected static final String COLUMN_FLOW_EXPECTED_FLOW = "expectedflow";
    protected static final String COLUMN_FLOW_EXPECTED_DEVIATION = "expecteddev";
    protected static final String COLUMN_FLOW_LOW_DEVIATION = "lowdeviation";
    protected static final String COLUMN_FLOW_HIGH_DEVIATION = "highdeviation";
    protected static final String COLUMN_FLOW_SETTLING_TIME = "settlingtime";
    protected static final String COLUMN_FLOW_LOW_SHUTDOWN = "lowshutdown";
    protected static final String COLUMN_FLOW_HIGH_SHUTDOWN = "highshutdown";
    protected static final String COLUMN_FLOW_STATION = "stationId";
    /**
     * soakMinutes and cycleMinutes also appear in CREATE_FLOW_TABLE; the version-10 step adds them
     * with default 0 only when doesColumnExist reports them missing, because that same step may
     * have just created the table with both columns.
     */
    protected static final String COLUMN_FLOW_SOAK_MINUTES = "soakMinutes";
    protected static final String COLUMN_FLOW_CYCLE_MINUTES = "cycleMinutes";

    //COLUMN FREQUENCY
    protected static final String TABLE_FREQUENCY = "Frequency";
    /**
     * Frequency rows attach to a program and a station through foreign keys to Program.id and
     * Station.id; type and customFrequency are TEXT, while wateringCycle and nextWateringDate are
     * INTEGER.
     */
    protected static final String COLUMN_FREQUENCY_TYPE = "type";
    protected static final String COLUMN_FREQUENCY_CUSTOM = "customFrequency";
    protected static final String COLUMN_FREQUENCY_CYCLE = "wateringCycle";
    protected static final String COLUMN_FREQUENCY_WATERING_DATE = "nextWateringDate";
    protected static final String COLUMN_FREQUENCY_PROGRAM = "programId";
    protected static final String COLUMN_FREQUENCY_STATION = "stationId";
    protected static final String COLUMN_FREQUENCY_ID = "id";
    /**
     * soilType, flowRate and flowUnit are added by the version-5 upgrade step, where existing rows
     * get 0 in each.
     */
    protected static final String COLUMN_FREQUENCY_SOILTYPE = "soilType";
    protected static final String COLUMN_FREQUENCY_FLOWRATE = "flowRate";
    protected static final String COLUMN_FREQUENCY_FLOWUNIT = "flowUnit";

    //COLUMN STATION_PROGRAM
    protected static final String TABLE_STATION_PROGRAM = "StationProgram";
    /**
     * StationProgram pairs a station id with a program id plus a runTime; onUpgrade deletes every
     * row of this table on any upgrade from below version 19, so after such an upgrade it starts
     * empty.
     */
    protected static final String COLUMN_STATION_PROGRAM_STATION = "stationId";
    protected static final String COLUMN_STATION_PROGRAM_PROGRAM = "programId";
    protected static final String COLUMN_STATION_PROGRAM_RUN_TIME = "runTime";
    protected static final String COLUMN_STATION_PROGRAM_ID = "id";

    //COLUMN WEATHER DATA
    protected static final String TABLE_WEATHER_DATA = "WeatherData";
    /**
     * WeatherData stores high and low as REAL and the date as INTEGER; the version-16 upgrade step
     * creates it for databases older than that.
     */
    protected static final String COLUMN_WEATHER_DATA_HIGH = "high";
    protected static final String COLUMN_WEATHER_DATA_LOW = "low";
    protected static final String COLUMN_WEATHER_DATA_DESCRIPTION = "description";
    protected static final String COLUMN_WEATHER_DATA_ICON = "icon";
    protected static final String COLUMN_WEATHER_DATA_DATE = "dateTime";
    protected static final String COLUMN_WEATHER_DATA_ZIP = "zipCode";
    protected static final String COLUMN_WEATHER_DATA_COUNTRY = "countryCode";
    /**
     * Declared INTEGER DEFAULT 0, so a row inserted without a controller id reads back 0 here
     * rather than NULL.
     */
    protected static final String COLUMN_WEATHER_DATA_CONTROLLER_ID = "controllerId";
    protected static final String COLUMN_WEATHER_DATA_ID = "id";

    //COLUMN ACCESS Point
    protected static final String TABLE_ACCESS_POINT_CONFIG = "AccessPointConfig";
    /**
     * AccessPointConfig rows hang off ControllerInfo through controllerInfoId, which has a foreign
     * key to ControllerInfo.id; the two time-outs are INTEGER, and the LAN and security fields are
     * TEXT.
     */
    protected static final String COLUMN_ACCESS_POINT_CONFIG_TIME_OUT_IDLE =  "timeOutIdle";
    protected static final String COLUMN_ACCESS_POINT_CONFIG_TIME_OUT_NO_LAN = "timeOutNoLAN";
    protected static final String COLUMN_ACCESS_POINT_CONFIG_ID =  "id";
    protected static final String COLUMN_ACCESS_POINT_CONFIG_INFO = "controllerInfoId";
    protected static final String COLUMN_ACCESS_POINT_CONFIG_LAN=  "lanSSId";
    protected static final String COLUMN_ACCESS_POINT_CONFIG_LAN_PASSWORD =  "lanPassword";
    protected static final String COLUMN_ACCESS_POINT_WIFI_SECURITY =  "wifiSecurity";
    protected static final String COLUMN_ACCESS_POINT_AP_SECURITY =  "apSecurity";

    //COLUMNS NETWORK_INFO
    protected static final String COLUMN_NETWORK_SERVER_MODE= "serverMode";
    protected static final String COLUMN_NETWORK_CHECKIN_INTERVAL = "checkInInterval";
    protected static final String COLUMN_NETWORK_MISSED_CHECKINS= "missedCheckins";
    protected static final String COLUMN_NETWORK_RSSI = "rssi";
    protected static final String COLUMN_NETWORK_SERVER_URL = "serverUrl";


    //COLUMN NOTIFICATION
    protected static final String TABLE_NOTIFICATION = "Notification";
    /**
     * Notification rows belong to a controller through a foreign key to Controller.id; sipCommand
     * is TEXT, and enabled, commandListId and pageIndex are INTEGER.
     */
    protected static final String COLUMN_NOTIFICATION_ID = "id";
    protected static final String COLUMN_NOTIFICATION_SIP_COMMAND = "sipCommand";
    protected static final String COLUMN_NOTIFICATION_ENABLED = "enabled";
    protected static final String COLUMN_NOTIFICATION_COMMAND_LIST_ID = "commandListId";
    protected static final String COLUMN_NOTIFICATION_PAGE_INDEX = "pageIndex";
    protected static final String COLUMN_NOTIFICATION_CONTROLLER = "controllerId";


    //COLUMN_CONTROLLER
    protected static final String TABLE_CONTROLLER = "Controller";
    /**
     * ControllerInfo, Notification, FlowSensor and ControllerModule declare foreign keys to
     * Controller.id, so this id is the main key that controller data hangs from.
     */
    protected static final String COLUMN_CONTROLLER_ID = "id";
    protected static final String COLUMN_CONTROLLER_TYPE = "type";
    protected static final String COLUMN_CONTROLLER_NAME = "name";
    protected static final String COLUMN_CONTROLLER_SEASONAL_ADJUST = "seasonalAdjust";
    protected static final String COLUMN_CONTROLLER_SERIAL = "serialNumber";
    protected static final String COLUMN_CONTROLLER_RAIN_SENSOR = "rainSensor";
    protected static final String COLUMN_CONTROLLER_SNOOZE = "snooze";
    protected static final String COLUMN_CONTROLLER_INTER_STATION_DELAY = "interStationDelay";
    protected static final String COLUMN_CONTROLLER_WEATHER_CORRECTION = "weatherCorrection";
    protected static final String COLUMN_CONTROLLER_ORDER_PRIORITY = "orderPriority";
    protected static final String COLUMN_CONTROLLER_INCOMPLETE = "incompleteRecord";
    /**
     * expiration is added by the version-4 step, and timestamp plus the four forecast columns by
     * the version-5 step, all with default 0; forecast_predicted is the only REAL column among
     * them.
     */
    protected static final String COLUMN_CONTROLLER_EXPIRATION = "expiration";
    protected static final String COLUMN_CONTROLLER_TIMESTAMP = "timestamp";
    protected static final String COLUMN_CONTROLLER_FORECAST_PROBABILITY = "forecast_probability";
    protected static final String COLUMN_CONTROLLER_FORECAST_PREDICTED = "forecast_predicted";
    protected static final String COLUMN_CONTROLLER_FORECAST_DAYS = "forecast_days";
    protected static final String COLUMN_CONTROLLER_FORECAST_ENABLED = "forecast_enabled";
    /**
     * bluetoothKey is added by the version-7 step without a check and by the version-10 step only
     * if missing, so a database that passes through both steps gets it once.
     */
    protected static final String COLUMN_CONTROLLER_BLUETOOTHKEY = "bluetoothKey";
    protected static final String COLUMN_CONTROLLER_FLOW_MONITOR_ENABLED = "flowMonitorEnabled";
    protected static final String COLUMN_CONTROLLER_FLOW_LOW_THRESHOLD = "flowLowThreshold";
    protected static final String COLUMN_CONTROLLER_FLOW_HIGH_THRESHOLD = "flowHighThreshold";
    /**
     * Added by the version-18 step with default 0 when missing; its snake_case name differs from
     * Program's simulstationsMax, so the two cannot share one constant.
     */
    protected static final String COLUMN_CONTROLLER_SIMULSTATIONS_MAX= "simulstations_max";
    //COLUMN FLOW SENSOR
    protected static final String TABLE_FLOW_SENSOR = "FlowSensor";
    /**
     * FlowSensor rows belong to a controller through a foreign key to Controller.id; diameter,
     * kfactor and offset are REAL, and type is INT.
     */
    protected static final String COLUMN_FLOW_SENSOR_ID = "id";
    protected static final String COLUMN_FLOW_SENSOR_TYPE = "type";
    protected static final String COLUMN_FLOW_SENSOR_DIAMETER = "diameter";
    protected static final String COLUMN_FLOW_SENSOR_KFACTOR = "kfactor";
    /**
     * OFFSET is an SQL keyword, and CREATE_FLOW_SENSOR_TABLE wraps this column name in single
     * quotes; queries that name the column directly may need the same quoting.
     */
    protected static final String COLUMN_FLOW_SENSOR_OFFSET = "offset";
    protected static final String COLUMN_FLOW_SENSOR_CONTROLLER = "controllerId";

    //COLUMN_CONTROLLER_INFO
    protected static final String TABLE_CONTROLLER_INFO = "ControllerInfo";
    /**
     * ControllerInfo has a foreign key to Controller.id through controllerId and is itself
     * referenced by NetworkInfo and AccessPointConfig through their controllerInfoId columns.
     */
    protected static final String COLUMN_CONTROLLER_INFO_ZIP_CODE = "zipCode";
    protected static final String COLUMN_CONTROLLER_INFO_COUNTRY_CODE = "countryCode";
    protected static final String COLUMN_CONTROLLER_INFO_PASSWORD = "password";
    protected static final String COLUMN_CONTROLLER_INFO_TIME = "time";
    protected static final String COLUMN_CONTROLLER_INFO_DATE = "date";
    /**
     * These two carry the COLUMN_CONTROLLER_ prefix but are columns of ControllerInfo, as
     * CREATE_CONTROLLER_INFO_TABLE shows.
     */
    protected static final String COLUMN_CONTROLLER_LOCKOUT_TRIES = "lockoutTries";
    protected static final String COLUMN_CONTROLLER_LOCKOUT_TIMEOUT = "lockoutTimeout";
    protected static final String COLUMN_CONTROLLER_INFO_CITY = "city";
    protected static final String COLUMN_CONTROLLER_INFO_CONTROLLER = "controllerId";
    protected static final String COLUMN_CONTROLLER_INFO_ID = "id";
    /**
     * The firmware version parts are INTEGER; the version-8 step adds both without a check, and
     * the version-10 step adds each only when doesColumnExist says it is missing.
     */
    protected static final String COLUMN_CONTROLLER_INFO_MAJOR_FIRMWARE_VERSION = "majorFirmwareVersion";
    protected static final String COLUMN_CONTROLLER_INFO_MINOR_FIRMWARE_VERSION = "minorFirmwareVersion";

    //COLUMN_STATION
    protected static final String TABLE_STATION = "Station";
    /**
     * Referenced by the foreign keys in Flow.stationId and Frequency.stationId; StartTime,
     * StationProgram and QueueEvent also hold station ids but declare no foreign key to this
     * table.
     */
    protected static final String COLUMN_STATION_ID = "id";
    protected static final String COLUMN_STATION_NUMBER = "number";
    protected static final String COLUMN_STATION_NAME = "name";
    protected static final String COLUMN_STATION_IMAGE_NAME = "imageName";
    protected static final String COLUMN_STATION_RUN_TIME = "runTime";
    protected static final String COLUMN_STATION_USER_ENABLED = "userEnabled";
    protected static final String COLUMN_STATION_SENSOR_ENABLED = "sensorEnabled";
    /**
     * When the version-5 step adds seasonalAdjust to an existing Station table, old rows get 100,
     * unlike the 0 default used for the other added columns.
     */
    protected static final String COLUMN_STATION_SEASONAL_ADJUST = "seasonalAdjust";
    protected static final String COLUMN_STATION_CONTROLLER = "controllerId";
    protected static final String COLUMN_STATION_WEATHER_CORRECTION = "weatherCorrectionEnabled";
    protected static final String COLUMN_STATION_SCHEDULED_RUN_TIME = "scheduledRunTime";
    /**
     * Added by the version-18 step with default 0 when doesColumnExist finds it missing.
     */
    protected static final String COLUMN_STATION_USES_MASTER_VALVE = "usesMasterValve";

    //COLUMN_PROGRAM
    protected static final String TABLE_PROGRAM = "Program";
    /**
     * Program rows belong to a controller through controllerId; programNumber has TEXT affinity,
     * so numbers written to it are stored as text and compare as strings.
     */
    protected static final String COLUMN_PROGRAM_ID = "id";
    protected static final String COLUMN_PROGRAM_NAME = "name";
    protected static final String COLUMN_PROGRAM_IMAGE = "imageName";
    protected static final String COLUMN_PROGRAM_NUMBER = "programNumber";
    protected static final String COLUMN_PROGRAM_SEASONAL_ADJUST = "seasonalAdjust";
    protected static final String COLUMN_PROGRAM_WEATHER_CORRECTION = "weatherCorrection";
    protected static final String COLUMN_PROGRAM_PERMANENT_DAYS_OFF = "permanentDaysOff";
    protected static final String COLUMN_PROGRAM_CONTROLLER = "controllerId";
    /**
     * Added by the version-18 step with default 0 when doesColumnExist finds it missing.
     */
    protected static final String COLUMN_PROGRAM_SIMULSTATIONS_MAX = "simulstationsMax";
    //COLUMN_GROUP
    protected static final String TABLE_GROUP = "GroupedControllers";
    /**
     * GroupedControllers holds named groups with an order priority; membership is kept in
     * ControllerGroup rows, which store this id in groupId.
     */
    protected static final String COLUMN_GROUP_ID = "id";
    protected static final String COLUMN_GROUP_NAME = "name";
    protected static final String COLUMN_GROUP_ORDER_PRIORITY = "orderPriority";

    //QUEUE EVENT
    protected static final String TABLE_QUEUEEVENT = "QueueEvent";
    /**
     * QueueEvent has only INTEGER columns keyed by id; the controller, station and program columns
     * hold ids without foreign keys, and the version-16 step creates the table for older
     * databases.
     */
    protected static final String COLUMN_QE_ID = "id";
    /**
     * Spelled controllerid in lowercase, unlike the controllerId used by most other tables; SQLite
     * matches column names without regard to case in SQL statements.
     */
    protected static final String COLUMN_QE_CONTROLLER_ID = "controllerid";
    protected static final String COLUMN_QE_CONTROLLER_DATE = "controllerdate";
    protected static final String COLUMN_QE_ORIG_SCHEDULED_STARTDATE = "orig_scheduled_startdate";
    protected static final String COLUMN_QE_ORIG_SCHEDULED_ENDDATE = "orig_scheduled_enddate";
    protected static final String COLUMN_QE_LAST_STARTDATE = "last_startdate";
    protected static final String COLUMN_QE_TOTALDURATION = "totalduration";
    protected static final String COLUMN_QE_STATION = "station";
    protected static final String COLUMN_QE_PROGRAM = "program";
    protected static final String COLUMN_QE_MULTIDAY = "multiday";
    protected static final String COLUMN_QE_DAY1RUNTIME = "day1Runtime";
    protected static final String COLUMN_QE_DAY2RUNTIME = "day2Runtime";

    //CONTROLLER MODULES
    protected static final String TABLE_MODULE= "ControllerModule";
    /**
     * ControllerModule rows belong to a controller through a foreign key to Controller.id;
     * deviceid and imageid are TEXT and the two version parts INT, and the version-17 step creates
     * the table for older databases.
     */
    protected static final String COLUMN_MODULE_DEVICEID = "deviceid";
    protected static final String COLUMN_MODULE_MAJOR_VERSION = "majorversion";
    protected static final String COLUMN_MODULE_MINOR_VERSION = "minorversion";
    protected static final String COLUMN_MODULE_IMAGEID = "imageid";
    protected static final String COLUMN_MODULE_CONTROLLERID = "controllerid";
    protected static final String COLUMN_MODULE_ID = "id";
    // Table Create Statements

    // COMMON
    // Controller
   private static final String CREATE_CONTROLLER_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_CONTROLLER + "("
            + COLUMN_CONTROLLER_ID + " INTEGER PRIMARY KEY," + COLUMN_CONTROLLER_TYPE + " INTEGER,"
           + COLUMN_CONTROLLER_NAME + " TEXT," + COLUMN_CONTROLLER_SEASONAL_ADJUST + " INTEGER," + COLUMN_CONTROLLER_SERIAL +
           " TEXT," + COLUMN_CONTROLLER_RAIN_SENSOR + " INTEGER," + COLUMN_CONTROLLER_SNOOZE + " INTEGER," +
           COLUMN_CONTROLLER_INTER_STATION_DELAY + " INTEGER," + COLUMN_CONTROLLER_WEATHER_CORRECTION + " INTEGER," +
           COLUMN_CONTROLLER_ORDER_PRIORITY + " INTEGER," + COLUMN_CONTROLLER_INCOMPLETE + " INTEGER," + COLUMN_CONTROLLER_EXPIRATION + " INTEGER,"
           + COLUMN_CONTROLLER_TIMESTAMP + " INTEGER," + COLUMN_CONTROLLER_FORECAST_PROBABILITY + " INTEGER," + COLUMN_CONTROLLER_FORECAST_PREDICTED + " REAL,"
           + COLUMN_CONTROLLER_FORECAST_DAYS + " INTEGER," + COLUMN_CONTROLLER_FORECAST_ENABLED + " INTEGER," + COLUMN_CONTROLLER_BLUETOOTHKEY + " INTEGER,"
           + COLUMN_CONTROLLER_FLOW_MONITOR_ENABLED + " INTEGER,"
           + COLUMN_CONTROLLER_SIMULSTATIONS_MAX + " INTEGER"
            + ");";

    //Station
    private static final String CREATE_STATION_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_STATION + "("
            + COLUMN_STATION_ID + " INTEGER PRIMARY KEY," + COLUMN_STATION_NUMBER + " INTEGER,"
            + COLUMN_STATION_NAME + " TEXT," + COLUMN_STATION_IMAGE_NAME + " TEXT," +
            COLUMN_STATION_RUN_TIME + " INTEGER," + COLUMN_STATION_USER_ENABLED +
            " INTEGER," + COLUMN_STATION_SENSOR_ENABLED + " INTEGER," + COLUMN_STATION_CONTROLLER + " INTEGER,"
            + COLUMN_STATION_SEASONAL_ADJUST + " INTEGER," + COLUMN_STATION_WEATHER_CORRECTION + " INTEGER,"
            + COLUMN_STATION_SCHEDULED_RUN_TIME + " INTEGER,"
            +COLUMN_STATION_USES_MASTER_VALVE + " INTEGER"
            + "); " +
            "FOREIGN KEY(" + COLUMN_STATION_CONTROLLER + ") REFERENCES " + TABLE_CONTROLLER + "(" + COLUMN_CONTROLLER_ID + ")" + ");";

    //Program
    private static final String CREATE_PROGRAM_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_PROGRAM + "("
            + COLUMN_PROGRAM_ID + " INTEGER PRIMARY KEY," + COLUMN_PROGRAM_NAME + " TEXT," + COLUMN_PROGRAM_IMAGE + " TEXT,"
            + COLUMN_PROGRAM_NUMBER + " TEXT,"
            + COLUMN_PROGRAM_SEASONAL_ADJUST + " INTEGER," + COLUMN_PROGRAM_WEATHER_CORRECTION + " INTEGER,"
            + COLUMN_PROGRAM_PERMANENT_DAYS_OFF + " INTEGER,"
            + COLUMN_PROGRAM_CONTROLLER + " INTEGER," +COLUMN_PROGRAM_SIMULSTATIONS_MAX +" INTEGER" + "); "
            + "FOREIGN KEY(" + COLUMN_STATION_CONTROLLER + ") REFERENCES " + TABLE_CONTROLLER + "(" + COLUMN_CONTROLLER_ID + ")" + ");";


    //Controller Info
    private static final String CREATE_CONTROLLER_INFO_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_CONTROLLER_INFO + "("
            + COLUMN_CONTROLLER_INFO_ID + " INTEGER PRIMARY KEY," + COLUMN_CONTROLLER_INFO_ZIP_CODE + " TEXT,"
            + COLUMN_CONTROLLER_INFO_COUNTRY_CODE + " TEXT," + COLUMN_CONTROLLER_INFO_PASSWORD + " TEXT,"
            + COLUMN_CONTROLLER_INFO_TIME + " INTEGER," + COLUMN_CONTROLLER_INFO_DATE + " INTEGER,"
            + COLUMN_CONTROLLER_LOCKOUT_TRIES + " INTEGER," + COLUMN_CONTROLLER_LOCKOUT_TIMEOUT + " INTEGER,"
            + COLUMN_CONTROLLER_INFO_CITY + " TEXT," + COLUMN_CONTROLLER_INFO_CONTROLLER + " INTEGER,"
            + COLUMN_CONTROLLER_INFO_MAJOR_FIRMWARE_VERSION + " INTEGER,"
            + COLUMN_CONTROLLER_INFO_MINOR_FIRMWARE_VERSION + " INTEGER,"
            + "FOREIGN KEY(" + COLUMN_CONTROLLER_INFO_CONTROLLER + ") REFERENCES " + TABLE_CONTROLLER + "(" + COLUMN_CONTROLLER_ID + ")"
            + ");";

    //Notification
    private static final String CREATE_NOTIFICATION_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NOTIFICATION + "("
            + COLUMN_NOTIFICATION_ID + " INTEGER PRIMARY KEY," + COLUMN_NOTIFICATION_SIP_COMMAND + " TEXT,"
            + COLUMN_NOTIFICATION_ENABLED + " INTEGER," + COLUMN_NOTIFICATION_COMMAND_LIST_ID + " INTEGER,"
            + COLUMN_NOTIFICATION_PAGE_INDEX + " INTEGER," + COLUMN_NOTIFICATION_CONTROLLER + " INTEGER,"
            + "FOREIGN KEY(" + COLUMN_NOTIFICATION_CONTROLLER + ") REFERENCES " + TABLE_CONTROLLER + "(" + COLUMN_CONTROLLER_ID + ")"
            + ");";

    //Group
    private static final String CREATE_GROUP_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_GROUP + "("
            + COLUMN_GROUP_ID + " INTEGER PRIMARY KEY," + COLUMN_GROUP_NAME + " TEXT,"
            + COLUMN_GROUP_ORDER_PRIORITY + " INTEGER"
            + ");";

    //NETWORK INFO
    private static final String CREATE_NETWORK_INFO_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NETWORK_INFO + "("
            + COLUMN_NETWORK_INFO_ID + " INTEGER PRIMARY KEY," + COLUMN_NETWORK_INFO_IPADDR + " TEXT,"
            + COLUMN_NETWORK_INFO_SUBNET_MASK + " TEXT," + COLUMN_NETWORK_INFO_DEFAULT_GATEWAY + " TEXT,"
            + COLUMN_NETWORK_INFO_MAC + " TEXT,"
            + COLUMN_NETWORK_RSSI + " INTEGER," + COLUMN_NETWORK_SERVER_MODE + " INTEGER," + COLUMN_NETWORK_CHECKIN_INTERVAL + " INTEGER,"
            + COLUMN_NETWORK_SERVER_URL + " TEXT," + COLUMN_NETWORK_MISSED_CHECKINS + " INTEGER," + COLUMN_NETWORK_INFO_CONTROLLER_INFO + " INTEGER,"
            + COLUMN_NETWORK_INFO_STICK_VERSION + " TEXT, "
            + COLUMN_NETWORK_INFO_STICK_ID + " TEXT, "
            + COLUMN_NETWORK_INFO_MAC_CHECK_COMPLETE + " INTEGER,"
            + "FOREIGN KEY(" + COLUMN_NETWORK_INFO_CONTROLLER_INFO + ") REFERENCES " + TABLE_CONTROLLER_INFO + "(" + COLUMN_CONTROLLER_INFO_ID + ")"
            + ");";

    //AccessPointInfo
    private static final String CREATE_ACCESS_POINT_CONFIG_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_ACCESS_POINT_CONFIG + "("
            + COLUMN_ACCESS_POINT_CONFIG_ID + " INTEGER PRIMARY KEY," + COLUMN_ACCESS_POINT_CONFIG_TIME_OUT_IDLE + " INTEGER,"
            + COLUMN_ACCESS_POINT_CONFIG_TIME_OUT_NO_LAN + " INTEGER,"
            + COLUMN_ACCESS_POINT_AP_SECURITY + " TEXT,"
            + COLUMN_ACCESS_POINT_CONFIG_LAN + " TEXT,"
            + COLUMN_ACCESS_POINT_CONFIG_LAN_PASSWORD + " TEXT,"
            + COLUMN_ACCESS_POINT_CONFIG_INFO + " INTEGER,"
            + COLUMN_ACCESS_POINT_WIFI_SECURITY + " TEXT,"
            + "FOREIGN KEY(" + COLUMN_ACCESS_POINT_CONFIG_INFO + ") REFERENCES " + TABLE_CONTROLLER_INFO + "(" + COLUMN_CONTROLLER_INFO_ID + ")"
            + ");";

    //Controller-Group
    private static final String CREATE_CONTROLLER_GROUP_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_CONTROLLER_GROUP + "("
            + COLUMN_CONTROLLER_GROUP_ID + " INTEGER PRIMARY KEY," + COLUMN_CONTROLLER_GROUP_CONTROLLER_ID + " INTEGER,"
            + COLUMN_CONTROLLER_GROUP_GROUP_ID + " INTEGER"
            + ");";


    //FREQUENCY
    private static final String CREATE_FREQUENCY_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_FREQUENCY + "("
            + COLUMN_FREQUENCY_ID + " INTEGER PRIMARY KEY," + COLUMN_FREQUENCY_TYPE + " TEXT,"
            + COLUMN_FREQUENCY_WATERING_DATE + " INTEGER," + COLUMN_FREQUENCY_CYCLE + " INTEGER,"
            + COLUMN_FREQUENCY_CUSTOM + " TEXT," + COLUMN_FREQUENCY_PROGRAM + " INTEGER," + COLUMN_FREQUENCY_STATION + " INTEGER"
            + "," + COLUMN_FREQUENCY_SOILTYPE + " INTEGER," +COLUMN_FREQUENCY_FLOWRATE + " INTEGER," + COLUMN_FREQUENCY_FLOWUNIT + " INTEGER,"
            + "FOREIGN KEY(" + COLUMN_FREQUENCY_PROGRAM + ") REFERENCES " + TABLE_PROGRAM + "(" + COLUMN_PROGRAM_ID + "),"
            + "FOREIGN KEY(" + COLUMN_FREQUENCY_STATION + ") REFERENCES " + TABLE_STATION + "(" + COLUMN_STATION_ID + ")"
            + ");";


    // STATION-PROGRAM
    private static final String CREATE_STATION_PROGRAM_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_STATION_PROGRAM + "("
            + COLUMN_STATION_PROGRAM_ID + " INTEGER PRIMARY KEY," + COLUMN_STATION_PROGRAM_STATION + " INTEGER,"
            + COLUMN_STATION_PROGRAM_PROGRAM + " INTEGER," + COLUMN_STATION_PROGRAM_RUN_TIME + " INTEGER"
            + ");";



    //Weather Data
    private static final String CREATE_WEATHER_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_WEATHER_DATA + "("
            + COLUMN_WEATHER_DATA_ID + " INTEGER PRIMARY KEY," + COLUMN_WEATHER_DATA_HIGH + " REAL,"
            + COLUMN_WEATHER_DATA_LOW + " REAL," + COLUMN_WEATHER_DATA_DESCRIPTION + " TEXT,"
            + COLUMN_WEATHER_DATA_ICON + " TEXT," + COLUMN_WEATHER_DATA_DATE + " INTEGER," + COLUMN_WEATHER_DATA_ZIP + " TEXT,"
            + COLUMN_WEATHER_DATA_COUNTRY + " TEXT," + COLUMN_WEATHER_DATA_CONTROLLER_ID + " INTEGER DEFAULT 0"
            + ");";


    //Start time
    private static final String CREATE_START_TIME_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_START_TIME + "("
            + COLUMN_START_TIME_ID + " INTEGER PRIMARY KEY," + COLUMN_START_TIME_START + " INTEGER,"
            + COLUMN_START_TIME_PROGRAM + " INTEGER," + COLUMN_START_TIME_STATION + " INTEGER"
            + ");";


    //FLOW SENSOR
    private static final String CREATE_FLOW_SENSOR_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_FLOW_SENSOR + "("
            + COLUMN_FLOW_SENSOR_ID + " INTEGER PRIMARY KEY," + COLUMN_FLOW_SENSOR_TYPE + " INT,"
            + COLUMN_FLOW_SENSOR_DIAMETER + " REAL," + COLUMN_FLOW_SENSOR_KFACTOR + "  REAL, "
            + "'" +COLUMN_FLOW_SENSOR_OFFSET + "' REAL, " + COLUMN_FLOW_SENSOR_CONTROLLER + " INTEGER,"
            + "FOREIGN KEY(" + COLUMN_FLOW_SENSOR_CONTROLLER + ") REFERENCES " + TABLE_CONTROLLER + "(" + COLUMN_CONTROLLER_ID + ")"
            + ");";

    //FLOW
    private static final String CREATE_FLOW_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_FLOW + "("
            + COLUMN_FLOW_ID + " INTEGER PRIMARY KEY," + COLUMN_FLOW_LEARNED + " INT,"
            + COLUMN_FLOW_EXPECTED_FLOW + " REAL," + COLUMN_FLOW_EXPECTED_DEVIATION + " REAL,"
            + COLUMN_FLOW_LOW_DEVIATION + " REAL," + COLUMN_FLOW_HIGH_DEVIATION + " REAL,"
            + COLUMN_FLOW_SETTLING_TIME + " INTEGER,"+ COLUMN_FLOW_LOW_SHUTDOWN + " INTEGER, "
            +  COLUMN_FLOW_HIGH_SHUTDOWN + " INTEGER, "+ COLUMN_FLOW_STATION+ " INT,"
            + COLUMN_FLOW_CYCLE_MINUTES + " INTEGER,"+ COLUMN_FLOW_SOAK_MINUTES + " INTEGER,"
            + "FOREIGN KEY(" + COLUMN_FLOW_STATION + ") REFERENCES " + TABLE_STATION + "(" + COLUMN_STATION_ID + ")"
            + ");";


    //QUEUE EVENT
    private static final String CREATE_QUEUEEVENT_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_QUEUEEVENT + "("
            + COLUMN_QE_ID + " INTEGER PRIMARY KEY," + COLUMN_QE_CONTROLLER_ID + " INTEGER,"
            + COLUMN_QE_CONTROLLER_DATE + " INTEGER," + COLUMN_QE_ORIG_SCHEDULED_STARTDATE + " INTEGER,"
            + COLUMN_QE_ORIG_SCHEDULED_ENDDATE + " INTEGER," + COLUMN_QE_LAST_STARTDATE + " INTEGER,"
            + COLUMN_QE_TOTALDURATION + " INTEGER,"+ COLUMN_QE_STATION + " INTEGER,"
            +  COLUMN_QE_PROGRAM + " INTEGER,"+ COLUMN_QE_MULTIDAY+ " INTEGER,"
            + COLUMN_QE_DAY1RUNTIME + " INTEGER,"+ COLUMN_QE_DAY2RUNTIME + " INTEGER" + ");";


    //CONTROLLER MODULE TABLE
    private static final String CREATE_MODULE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_MODULE + "("
            + COLUMN_MODULE_ID + " INTEGER PRIMARY KEY," + COLUMN_MODULE_DEVICEID + " TEXT,"
            + COLUMN_MODULE_MAJOR_VERSION + " INT," + COLUMN_MODULE_MINOR_VERSION + "  INT, "
            + COLUMN_MODULE_IMAGEID + " TEXT," + COLUMN_MODULE_CONTROLLERID + " INTEGER,"
            + "FOREIGN KEY(" + COLUMN_MODULE_CONTROLLERID + ") REFERENCES " + TABLE_CONTROLLER + "(" + COLUMN_CONTROLLER_ID + ")"
            + ");";



    /**
     * Passes a null CursorFactory, so default cursors are used; the file is not opened until
     * getReadableDatabase or getWritableDatabase is first called, and that is when onCreate or
     * onUpgrade runs.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized on the class, so two threads making the first call at the same time cannot both
     * see null and build two helpers; later calls return the same object.
     */
    public static synchronized DatabaseHelper getInstance() {
        // The helper is built on the first call only, and building it does not yet open the
        // database.
        if(ourInstance == null) {
            ourInstance = new DatabaseHelper(ZaltaTroApplication.getContext());
        }
        // The StrictMode VM policy is reapplied on every call while the environment is staging,
        // not only when the instance is first made; it logs SQLite cursors and other Closeables
        // that are garbage-collected without being closed.
        if (isStaging()) {
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .detectLeakedSqlLiteObjects()
                .detectLeakedClosableObjects()
                .penaltyLog()
                .build());
        }
        return ourInstance;
    }




    /**
     * True only when Config.appEnvironment is the STAGING constant; == on an enum compares
     * identity, which is how its constants are told apart.
     */
    private static boolean isStaging(){
        return Config.appEnvironment == Config.AppEnvironment.STAGING;
    }
    /**
     *
     * Method to check if a column exists on a table
     *
     * @param db
     * @param table
     * @param column
     * @return true if the column exists
     */
    public boolean doesColumnExist(SQLiteDatabase db, String table, String column) {
        boolean result = false;
        Cursor cursor = null;
        try {

            cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
            // Throws IllegalArgumentException if the result has no name column; the finally block
            // still closes the cursor in that case.
            int nameColumnIndex = cursor.getColumnIndexOrThrow("name");

            while (cursor.moveToNext()) {
                String name = cursor.getString(nameColumnIndex);
                // String.equals is an exact, case-sensitive match: looking for "bluetoothKey" does
                // not match a column stored as "BluetoothKey". The loop stops at the first match.
                if (name.equals(column)) {
                    result = true;
                    break;
                }
            }

        } finally {
            // cursor stays null if rawQuery itself throws, so this check keeps a
            // NullPointerException from replacing the original exception.
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;

    }


    /**
     * Runs once, when the database file is first created; the framework runs it inside a
     * transaction, so a failing statement leaves no partial schema behind.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // Each entry is a complete CREATE TABLE IF NOT EXISTS statement; a new table must be added
        // here for fresh installs and in onUpgrade for existing ones.
        String[] tables = {

                CREATE_CONTROLLER_TABLE,
                CREATE_NOTIFICATION_TABLE,
                CREATE_PROGRAM_TABLE,
                CREATE_CONTROLLER_INFO_TABLE,
                CREATE_GROUP_TABLE,
                CREATE_NETWORK_INFO_TABLE,
                CREATE_ACCESS_POINT_CONFIG_TABLE,
                CREATE_FREQUENCY_TABLE,
                CREATE_STATION_TABLE,
                CREATE_CONTROLLER_GROUP_TABLE,
                CREATE_START_TIME_TABLE,
                CREATE_STATION_PROGRAM_TABLE,
                CREATE_WEATHER_TABLE,
                CREATE_FLOW_SENSOR_TABLE,
                CREATE_FLOW_TABLE,
                CREATE_QUEUEEVENT_TABLE,
                CREATE_MODULE_TABLE

        };

        // Runs the statements in array order, starting with Controller.
        for(String table:tables){
            db.execSQL(table);
        }


    }


    /**
     * Called by the framework inside a transaction when the stored version is below
     * DATABASE_VERSION; if any statement throws, the whole upgrade rolls back and the stored
     * version stays old. Each block runs when oldVersion is below its threshold, so one upgrade
     * can run several blocks. Example: oldVersion 9 skips the blocks for 4 to 8, runs those for
     * 10, 11, 12, 16, 17 and 18, and then empties StationProgram.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Schema migrations, applied step by step from the old version
        if(oldVersion < 19) {

            // Thresholds are cumulative: a database at version 3 runs this block and then every
            // later block down to the final delete.
            if (oldVersion < 4){
                db.execSQL("ALTER TABLE "+TABLE_CONTROLLER + " ADD COLUMN " +COLUMN_CONTROLLER_EXPIRATION + " INTEGER DEFAULT 0");
            }

            // ALTER TABLE ADD COLUMN fails with a duplicate column error if the column already
            // exists, so these unchecked statements rely on oldVersion matching the columns
            // actually present.
            if (oldVersion < 5){
                db.execSQL("ALTER TABLE "+TABLE_CONTROLLER + " ADD COLUMN " +COLUMN_CONTROLLER_TIMESTAMP + " INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE "+TABLE_CONTROLLER + " ADD COLUMN " +COLUMN_CONTROLLER_FORECAST_PREDICTED + " REAL DEFAULT 0");
                db.execSQL("ALTER TABLE "+TABLE_CONTROLLER + " ADD COLUMN " +COLUMN_CONTROLLER_FORECAST_PROBABILITY + " INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE "+TABLE_CONTROLLER + " ADD COLUMN " +COLUMN_CONTROLLER_FORECAST_DAYS + " INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE "+TABLE_CONTROLLER + " ADD COLUMN " +COLUMN_CONTROLLER_FORECAST_ENABLED + " INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE "+TABLE_STATION + " ADD COLUMN " +COLUMN_STATION_WEATHER_CORRECTION + " INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE "+TABLE_STATION + " ADD COLUMN " +COLUMN_STATION_SEASONAL_ADJUST + " INTEGER DEFAULT 100");
                // stickVersion is added without a default, so existing NetworkInfo rows read NULL
                // in it.
                db.execSQL("ALTER TABLE "+TABLE_NETWORK_INFO + " ADD COLUMN " +COLUMN_NETWORK_INFO_STICK_VERSION + " TEXT");
                db.execSQL("ALTER TABLE "+TABLE_FREQUENCY + " ADD COLUMN " +COLUMN_FREQUENCY_SOILTYPE + " INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE "+TABLE_FREQUENCY + " ADD COLUMN " +COLUMN_FREQUENCY_FLOWRATE + " INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE "+TABLE_FREQUENCY + " ADD COLUMN " +COLUMN_FREQUENCY_FLOWUNIT + " INTEGER DEFAULT 0");
            }

            if (oldVersion < 6){
                db.execSQL("ALTER TABLE "+TABLE_STATION + " ADD COLUMN " +COLUMN_STATION_SCHEDULED_RUN_TIME + " INTEGER DEFAULT 0");
            }

            if (oldVersion < 7){
                db.execSQL("ALTER TABLE "+TABLE_CONTROLLER + " ADD COLUMN " +COLUMN_CONTROLLER_BLUETOOTHKEY + " INTEGER DEFAULT 0");
            }

            // With IF NOT EXISTS, these two CREATE statements do nothing if the tables are already
            // present.
            if (oldVersion < 8){
                db.execSQL(CREATE_FLOW_SENSOR_TABLE);
                db.execSQL(CREATE_FLOW_TABLE);
                db.execSQL("ALTER TABLE "+TABLE_CONTROLLER_INFO + " ADD COLUMN " +COLUMN_CONTROLLER_INFO_MAJOR_FIRMWARE_VERSION + " INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE "+TABLE_CONTROLLER_INFO + " ADD COLUMN " +COLUMN_CONTROLLER_INFO_MINOR_FIRMWARE_VERSION + " INTEGER DEFAULT 0");
            }
            // Repeats part of the version-8 work behind checks. Example: for oldVersion 7 the
            // block for 8 creates FlowSensor and Flow and adds both firmware columns; here the
            // CREATE statements do nothing and each doesColumnExist check returns true, so no
            // duplicate column error occurs.
            if (oldVersion< 10){
                db.execSQL(CREATE_FLOW_SENSOR_TABLE);
                db.execSQL(CREATE_FLOW_TABLE);
                if(!doesColumnExist(db,TABLE_CONTROLLER,COLUMN_CONTROLLER_BLUETOOTHKEY)) {
                    db.execSQL("ALTER TABLE " + TABLE_CONTROLLER + " ADD COLUMN " + COLUMN_CONTROLLER_BLUETOOTHKEY + " INTEGER DEFAULT 0");
                }
                if(!doesColumnExist(db,TABLE_CONTROLLER,COLUMN_CONTROLLER_FLOW_LOW_THRESHOLD)) {
                    db.execSQL("ALTER TABLE " + TABLE_CONTROLLER + " ADD COLUMN " + COLUMN_CONTROLLER_FLOW_LOW_THRESHOLD + " INTEGER DEFAULT 0");
                }
                if(!doesColumnExist(db,TABLE_CONTROLLER,COLUMN_CONTROLLER_FLOW_HIGH_THRESHOLD)) {
                    db.execSQL("ALTER TABLE " + TABLE_CONTROLLER + " ADD COLUMN " + COLUMN_CONTROLLER_FLOW_HIGH_THRESHOLD + " INTEGER DEFAULT 0");
                }
                if(!doesColumnExist(db,TABLE_CONTROLLER_INFO,COLUMN_CONTROLLER_INFO_MAJOR_FIRMWARE_VERSION)) {
                    db.execSQL("ALTER TABLE " + TABLE_CONTROLLER_INFO + " ADD COLUMN " + COLUMN_CONTROLLER_INFO_MAJOR_FIRMWARE_VERSION + " INTEGER DEFAULT 0");
                }

                if(!doesColumnExist(db,TABLE_CONTROLLER_INFO,COLUMN_CONTROLLER_INFO_MINOR_FIRMWARE_VERSION)) {
                    db.execSQL("ALTER TABLE " + TABLE_CONTROLLER_INFO + " ADD COLUMN " + COLUMN_CONTROLLER_INFO_MINOR_FIRMWARE_VERSION + " INTEGER DEFAULT 0");
                }

                // Flow is made to exist just above, so these checks always find the table; on a
                // Flow table built from CREATE_FLOW_TABLE both columns are already present and are
                // skipped.
                if(!doesColumnExist(db,TABLE_FLOW,COLUMN_FLOW_CYCLE_MINUTES)) {
                    db.execSQL("ALTER TABLE " + TABLE_FLOW + " ADD COLUMN " + COLUMN_FLOW_CYCLE_MINUTES + " INTEGER DEFAULT 0");
                }

                if(!doesColumnExist(db,TABLE_FLOW,COLUMN_FLOW_SOAK_MINUTES)) {
                    db.execSQL("ALTER TABLE " + TABLE_FLOW + " ADD COLUMN " + COLUMN_FLOW_SOAK_MINUTES + " INTEGER DEFAULT 0");
                }
            }

            if(oldVersion < 11){
                if(!doesColumnExist(db,TABLE_NETWORK_INFO,COLUMN_CONTROLLER_FLOW_MONITOR_ENABLED)) {
                    db.execSQL("ALTER TABLE " + TABLE_NETWORK_INFO + " ADD COLUMN " + COLUMN_CONTROLLER_FLOW_MONITOR_ENABLED + " INTEGER DEFAULT 0");
                }
            }

            // Each column is checked before it is added, so a column that is already there causes
            // no error.
            if(oldVersion < 12){
                if(!doesColumnExist(db,TABLE_NETWORK_INFO,COLUMN_NETWORK_INFO_STICK_ID)) {
                    db.execSQL("ALTER TABLE " + TABLE_NETWORK_INFO + " ADD COLUMN " + COLUMN_NETWORK_INFO_STICK_ID + " TEXT");
                }
                if(!doesColumnExist(db,TABLE_NETWORK_INFO,COLUMN_NETWORK_INFO_MAC_CHECK_COMPLETE)) {
                    db.execSQL("ALTER TABLE " + TABLE_NETWORK_INFO + " ADD COLUMN " + COLUMN_NETWORK_INFO_MAC_CHECK_COMPLETE + " INTEGER DEFAULT 0");
                }
            }

            // Creates tables only; IF NOT EXISTS leaves a database that already has them
            // unchanged.
            if(oldVersion < 16){
                db.execSQL(CREATE_WEATHER_TABLE);
                db.execSQL(CREATE_QUEUEEVENT_TABLE);            }

            if(oldVersion < 17){
                db.execSQL(CREATE_MODULE_TABLE);
            }

            // Three checked column additions, one each on Controller, Program and Station, each
            // giving existing rows 0.
            if(oldVersion < 18){
                if(!doesColumnExist(db,TABLE_CONTROLLER,COLUMN_CONTROLLER_SIMULSTATIONS_MAX)) {
                    db.execSQL("ALTER TABLE " + TABLE_CONTROLLER + " ADD COLUMN " + COLUMN_CONTROLLER_SIMULSTATIONS_MAX + " INTEGER DEFAULT 0");
                }
                if(!doesColumnExist(db,TABLE_PROGRAM,COLUMN_PROGRAM_SIMULSTATIONS_MAX)) {
                    db.execSQL("ALTER TABLE " + TABLE_PROGRAM + " ADD COLUMN " + COLUMN_PROGRAM_SIMULSTATIONS_MAX + " INTEGER DEFAULT 0");
                }
                if(!doesColumnExist(db,TABLE_STATION,COLUMN_STATION_USES_MASTER_VALVE)) {
                    db.execSQL("ALTER TABLE " + TABLE_STATION + " ADD COLUMN " + COLUMN_STATION_USES_MASTER_VALVE + " INTEGER DEFAULT 0");
                }
            }

            // Runs last and inside the outer check, so every upgrade from a version below 19
            // empties StationProgram after the schema steps, while rows in the other tables are
            // kept.
            db.execSQL("DELETE FROM " + TABLE_STATION_PROGRAM + ";");
        }

    }
}
