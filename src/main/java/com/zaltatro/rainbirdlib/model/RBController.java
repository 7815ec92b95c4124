/*
 * Models one irrigation controller: its stations, flow and sensor settings, modules, notification
 * settings and a simulated calendar of watering runs. calculateSchedule rebuilds that calendar. It
 * walks ten days around the controller's stored date, gathers each day's sorted start times
 * through orderedStartTimesByDate and turns each one into a QueueEvent via addSimulatedQueueEvent.
 * The query methods (indexOfClosestSimulatedCalendarQueueEvent, lastEventForStation,
 * nextQueueEventForStation) each rebuild the calendar first and rely on it being in chronological
 * order. The same object also converts to and from SerializedRBController, putting the password
 * through RBEncryptionUtility as a hex keycode.
 */
package com.zaltatro.rainbirdlib.model;

import android.os.Build;

import com.zaltatro.rainbirdlib.R;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.controllerType.ControllerSIPProcessingInterface;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.controllerType.ESPMESIPProcessing;
import com.zaltatro.rainbirdlib.controllerType.ESPTM2SIPProcessing;
import com.zaltatro.rainbirdlib.controllerType.ST8SIPProcessing;
import com.zaltatro.rainbirdlib.database.FlowRBDataSource;
import com.zaltatro.rainbirdlib.model.queueManagement.QueueEvent;
import com.zaltatro.rainbirdlib.model.queueManagement.QueueManager;
import com.zaltatro.rainbirdlib.sipCommands.SIPCommandKeys;
import com.zaltatro.rainbirdlib.utilities.ArrayUtilities;
import com.zaltatro.rainbirdlib.utilities.RBEncryptionUtility;
import com.zaltatro.rainbirdlib.utilities.StringUtils;

import org.joda.time.DateTime;
import org.joda.time.Interval;

import org.joda.time.ReadableInstant;
import org.joda.time.ReadableInterval;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONObject;

public class RBController extends RBOrderedModel implements QueueManager
{
	/**
	 * Length threshold used by setFromSerializedController: a stick id is only applied when it is
	 * longer than this many characters.
	 */
	public static int MAC_LENGTH = 12;
	public static boolean isSwapped = false;
	
	public RBControllerInfo controllerInfo;
	public ControllerType type;
	public ArrayList<RBStation> stations;
	public String serialNumber;
	/**
	 * Snooze length in days. When above zero, nextQueueEventForStation searches from 23:59 on the
	 * last snoozed day instead of from the controller's current time.
	 */
	public int snooze;
	public ArrayList<NotificationSetting> notificationSettings;
	/**
	 * Filled by calculateSchedule and read back by the queue queries; access goes through
	 * getSimulatedCalendarQueue, which creates it when null.
	 */
	public ArrayList<QueueEvent> simulatedCalendarQueue;
	/**
	 * Created on first use by getCustomSIPProcessing from the controller type, unless a setter has
	 * supplied one.
	 */
	public ControllerSIPProcessingInterface customSIPProcessing;
	public int interStationDelay;
	/**
	 * Percentage applied by the instance getAdjustedRunTime. setSeasonalAdjust stores 0 for any
	 * value above 200.
	 */
	public int seasonalAdjust;

	public String name;
	public long scheduleTimestamp;

	public RBFlowSensor flowSensor;

	public int flowHighThreshold = 130, flowSensorType;

	public int flowHighSettleTime = 1, flowLowThreshold = 70, flowLowSettleTime = 1;

	public int flowHighAction = 0, flowLowAction = 0;

	public float flowSensorOffset = (float) 0.001, flowSensorKFactor = (float) 1.0;

	public boolean incompleteRecord;

	public boolean rainSensor;

	public boolean rainForecastEnabled;

	public int rainForecastDays;

	public float rainForecastPredicted;

	public int rainForecastProbability;

	public int flowLearnProgress;

    public boolean isLearningFlow;

    public RBWeatherData[] weatherData;

	public long expiration;

	public boolean flowMonitorEnabled = false;

	public boolean weatherCorrectionEnabled;
	
	/**Defaults to 1**/
	private int simulstationsMax = 1;

    /**
     * Empty until set; the shown code only stores and returns it.
     */
    private String moduleInfoAddress = "";

    /**
     * Stays null until addModule or setModules runs; getModules hides the null from callers.
     */
    private ArrayList<Module> modules = null;

	/**
	 *
	 * @param runTime    run time to adjust in seconds
	 * @param adjustment adjustment percentage (i.e. 80, 110, etc.)
	 * @return the adjusted run time in seconds.
	 */
	public static int getAdjustedRunTime(float runTime, float adjustment)
	{
		// Adding 0.499 before rounding pushes most fractions up. For example, 300 s at 110 gives
		// 330.0 + 0.499, which rounds to 330, while 307 s at 110 gives 337.7 + 0.499, which rounds
		// to 338. A result of 600 s or more gives a quotient above 9 and is replaced by 540 s.
		int adjTime =  Math.round((runTime * adjustment / 100) + (float)0.499);
        //Clamp to 9 minutes once the adjusted time reaches 10 minutes
        return (adjTime / 60 > 9 ? 9 * 60 : adjTime);
    }

    /**
	 *
	 * @param runTime the run time value in seconds.
	 * @return the adjusted run time in seconds.
	 */
	public int getAdjustedRunTime(int runTime)
	{
		// Same rounding and 540-second cap as the static version, but the percentage is this
		// controller's seasonalAdjust. For example, runTime 400 with seasonalAdjust 150 gives
		// 600.499, which rounds to 600 and is then capped to 540.
		int adjTime =  Math.round(((float)runTime * this.seasonalAdjust / 100) + (float)0.499);
		//Clamp to 9 minutes once the adjusted time reaches 10 minutes
		return (adjTime / 60 > 9 ? 9 * 60 : adjTime);
	}

	// Parse a UTC timestamp and convert it to local time
	public static Date uTCToLocal(String dataFormatString)
	{
		// The pattern expects an English month abbreviation, a 12-hour clock with an AM/PM marker
		// and second precision. Text that does not match makes the method throw RuntimeException
		// wrapping the ParseException.
		Date parsed = null;
		DateFormat format = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a", Locale.ENGLISH);

		format.setTimeZone(TimeZone.getTimeZone("UTC"));

		try {
			parsed = format.parse(dataFormatString);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}

		// The UTC instant is formatted as local wall-clock text and parsed back in the default
		// zone, so the returned Date comes from the local reading of that text.
		TimeZone timeZone = TimeZone.getDefault();
		format.setTimeZone(timeZone);
		String result = format.format(parsed);

		try {
			parsed = format.parse(result);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
		return parsed;
	}

	/**
	 * Creates the list lazily so that modules can stay null until the first module arrives.
	 */
	public void addModule(Module module){
		if(modules == null){
			modules = new ArrayList<>();
		}
		modules.add(module);
	}

	@Override
	public void addSimulatedQueueEvent(long startMinute, DateTime date, @SuppressWarnings("SameParameterValue") long program, long station, int runTime) {
		// startMinute counts minutes from midnight of date. The hour of day it lands on can differ
		// between days with different clock offsets, so the same minute is measured on the day
		// before, the day itself and the day after.
		int[] timeEstimates = new int[3];

		//Three estimates of the start time taken on adjacent days
		timeEstimates[0] = date.withTimeAtStartOfDay().plusDays(1).plusMinutes((int) startMinute).getHourOfDay();
		timeEstimates[1] = date.withTimeAtStartOfDay().plusMinutes((int) startMinute).getHourOfDay();
		timeEstimates[2] = date.withTimeAtStartOfDay().minusDays(1).plusMinutes((int) startMinute).getHourOfDay();

		//Find the consensus value from the 3 times estimates
		DateTime estimatedDate = date.withTimeAtStartOfDay().plusMinutes((int) startMinute);

		// Uses the mode of the three hours as the event's hour. If computing it or applying it
		// throws, hour 3 is used instead.
		try {
			estimatedDate = estimatedDate.withHourOfDay(ArrayUtilities.mode(timeEstimates));
		} catch (Exception e) {
			estimatedDate = estimatedDate.withHourOfDay(3);
		}

        DateTime controllerDate;
        try
        {
            // getTime is read as minutes since midnight, so 450 becomes 07:30. If building that
            // time throws, the catch keeps the minutes and forces hour 3.
            controllerDate = getControllerInfo().getDateAsDateTime().withTime((int) getControllerInfo().getTime()/60,(int) getControllerInfo().getTime() % 60,0,0);
        }
        catch (@SuppressWarnings("unused") Exception e)
        {
            controllerDate = getControllerInfo().getDateAsDateTime().withTime(3, (int) getControllerInfo().getTime() % 60, 0, 0);
        }

		//Create the queue event
		QueueEvent queueEvent = new QueueEvent( this.controllerInfo.controllerId, controllerDate, estimatedDate, program, station, getAdjustedRunTime(runTime));

		//Move the start of the new event past any queued event it overlaps
		if(!this.getSimulatedCalendarQueue().isEmpty())
		{
			// Scans a copy of the queue in insertion order. Whenever a queued interval contains
			// the new event's start or end, the new start moves to that event's end, so an event
			// can be pushed past several earlier ones in turn.
			ArrayList<QueueEvent> queue = new ArrayList<>( this.getSimulatedCalendarQueue() );
			for ( int i = 0, queueSize = queue.size(); i < queueSize; i++ )
			{
				QueueEvent event = queue.get( i );
				ReadableInterval eventInterval = new Interval( event.getOriginalScheduledStartDate(), event.getOriginalScheduledEndDate() );
				if( eventInterval.contains( queueEvent.getOriginalScheduledStartDate() ) || eventInterval.contains( queueEvent.getOriginalScheduledEndDate() ) )
				{
					queueEvent.setOriginalScheduledStartDate( event.getOriginalScheduledEndDate() );
				}
			}
		}
		// Duplicate detection depends on QueueEvent's equality. An equal event already in the
		// queue is not added again.
		if(!this.getSimulatedCalendarQueue().contains(queueEvent)) {
			this.getSimulatedCalendarQueue().add( queueEvent );
		}
	}

	@Override
	public void addSimulatedQueueEventsForEntitiesWithValidSchedulesOnDate(DateTime date) {
		//Get each start time on the date ordered ascending by time
		ArrayList<RBStartTime> startTimes = orderedStartTimesByDate(date);
		// Start times arrive sorted, so within one day events are appended in time order. Stations
		// whose run time is 0 or less produce no event.
		for(RBStartTime startTime : startTimes) {
			//For each start time add a queue event for each entity with valid schedules to run then
			if (this.getStationWithId(startTime.getStationId()).getRunTime() > 0) {
				this.addSimulatedQueueEvent(startTime.getMinutesFromMidnight(), date, 0, startTime.getStationId(), this.getStationWithId(startTime.getStationId()).getRunTime());
			}
		}
	}

	/**
	 * Only enabled stations count, and the loop stops at the first one that has not learned its
	 * flow. With no enabled stations the result is true. Each enabled station must have a non-null
	 * flow.
	 */
	public boolean allFlowLearned() {
		ArrayList<RBStation> stations = this.getEnabledStations();
		boolean toReturn = true;
		for(int i = 0;i < stations.size();i++) {
			toReturn &= stations.get(i).getFlow().flowLearned;
			if(!toReturn) {
				break;
			}
		}
		return toReturn;
	}

	public void calculateSchedule()
	{
		//Reset the simulated queue
		this.clearSimulatedCalendarQueue();

		//Get the controller stored date time if valid, if not return
		DateTime controllerDate = this.getControllerInfo().getDateAsDateTime();
		// Without a stored controller date the queue is left empty, and the queries then find
		// nothing.
		if(controllerDate == null) return;

		//Create the simulated queue
		this.addSimulatedQueueEventsForEntitiesWithValidSchedulesOnDate(controllerDate.withTimeAtStartOfDay().minusDays(3)); //3 days ago
		this.addSimulatedQueueEventsForEntitiesWithValidSchedulesOnDate(controllerDate.withTimeAtStartOfDay().minusDays(2)); //2 days ago
		this.addSimulatedQueueEventsForEntitiesWithValidSchedulesOnDate(controllerDate.withTimeAtStartOfDay().minusDays(1)); //1 day ago
		this.addSimulatedQueueEventsForEntitiesWithValidSchedulesOnDate(controllerDate); //today
		// The days are added oldest first: three days back, the current day, then six days
		// forward, ten days in all. This keeps the queue in chronological order, which the break
		// and first-match logic in the query methods depends on.
		for(int i=1;i<7;i++) this.addSimulatedQueueEventsForEntitiesWithValidSchedulesOnDate(controllerDate.withTimeAtStartOfDay().plusDays(i));
	}

	/**
	 * For every station, any stored flow record is deleted through FlowRBDataSource and replaced
	 * with a fresh in-memory RBFlow that is marked unlearned with an expected flow of 0.
	 */
	public void clearAllFlowLearning() {
		FlowRBDataSource flowDS = new FlowRBDataSource();
		for (RBStation station : getStations()) {
			if (station.getFlow() != null) {
				flowDS.deleteFlow(station.getFlow());
			}
			station.setFlow(new RBFlow());
			station.getFlow().setFlowLearned(false);
			station.getFlow().setExpectedFlow(0);
		}
	}

	/**
	 * Matches by station number, not id, and resets every station carrying that number the same
	 * way clearAllFlowLearning does.
	 */
	public void clearFlowLearning(int station) {
		FlowRBDataSource flowDS = new FlowRBDataSource();
		for (RBStation s : getStations()) {
			if(s.getStationNumber() == station){
				if (s.getFlow() != null) {
					flowDS.deleteFlow(s.getFlow());
				}
				s.setFlow(new RBFlow());
				s.getFlow().setFlowLearned(false);
				s.getFlow().setExpectedFlow(0);
			}
		}
	}

	/**
	 * Clears the existing list in place instead of replacing it, so references obtained from
	 * getSimulatedCalendarQueue see it empty.
	 */
	@Override
	public void clearSimulatedCalendarQueue() {
        if(simulatedCalendarQueue != null) simulatedCalendarQueue.clear();
	}

	/**
	 * The key is the MAC address prefixed with "CHANGED", which gives one preference entry per
	 * controller.
	 */
	public String controllerChangedPreferenceKey() {
		return String.format("CHANGED%s",this.getControllerInfo().getNetworkInfo().getMacAddress());
	}
	
	/**
	 * Copies this controller into a SerializedRBController. The name, station lists and network
	 * values are copied directly, while the password is stored only as an encrypted hex keycode.
	 */
	public SerializedRBController getAsSerializedController()
	{
		SerializedRBController SCont = new SerializedRBController();
		SCont.setModel(this.getType().name());
		SCont.setCustomName( this.getName() );
		SCont.setElixir( this.getControllerInfo().getNetworkInfo().getOriginalMacAddress());

		String password = this.getControllerInfo().getPassword();
		String wifistick = "KEYCODE_SECRET_PLACEHOLDER";

		// The password is encrypted with this fixed string, and setFromSerializedController
		// decrypts with the same value, so both must match.
		byte[] keycode = RBEncryptionUtility.encryptRequest(wifistick, password);
		SCont.setKeycode( StringUtils.toHex(keycode) );
		
		HashMap<String,String> customStationNames = new HashMap<>();
		ArrayList<Integer> availableStations = new ArrayList<>();
		ArrayList<Integer> enabledStations = new ArrayList<>();
		for( RBStation station : this.getStations())
		{
			// A name is exported only when it differs from the localized default zone name for
			// that station number. The map key is the station number as text.
			if(!station.getName().equals(ZaltaTroApplication.getContext().getString(R.string.zone_number, station.getStationNumber()))) {
				customStationNames.put(String.valueOf(station.getStationNumber()), station.getName());
			}
			if(station.isEnabled()) {
				enabledStations.add(station.getStationNumber());
			}

			availableStations.add(station.getStationNumber());
		}
		SCont.setCustomStationNames( customStationNames );
		SCont.setAvailableStations(availableStations);
		SCont.setEnabledStations(enabledStations);
		
		SCont.setSerialNumber( this.getSerialNumber() );
		
		// Program names are always exported as an empty map.
		SCont.setCustomProgramNames( new HashMap<>() );

		SCont.setWifiSSID( this.getControllerInfo().getAccessPointConfig().getWifiSsid() );

		SCont.setZipCode( this.getControllerInfo().getZipCode() );
		SCont.setCountryCode( this.getControllerInfo().getCountryCode() );
		SCont.setStickId( this.getControllerInfo().getNetworkInfo().getStickId());
		SCont.setAppVersion( "" );

		String version;
		try
		{
			version = ZaltaTroApplication.getContext().getPackageManager().getPackageInfo(ZaltaTroApplication.getContext().getPackageName(), 0).versionName;
		}
		catch ( Exception e )
		{
			version = ZaltaTroApplication.getContext().getString( R.string.versionNF );
		}
		// The version is stored with a leading space. If the package lookup throws, the localized
		// not-found string is used instead.
		SCont.setAppVersion( " " + version );

		return SCont;
	}

	public RBControllerInfo getControllerInfo() {
		return controllerInfo;
	}

	/**
	 * Built lazily and cached through the setter. Program-based types cast this object to
	 * RBProgramBasedController, so such controllers must be instances of that class.
	 */
	public ControllerSIPProcessingInterface getCustomSIPProcessing() {
        if(customSIPProcessing != null)
        {
            return customSIPProcessing;
        }
        // ESP_ME, ESP_ME3, ISK and 2WIRE types get ESPMESIPProcessing; every other program-based
        // type gets ESPTM2SIPProcessing.
        if(this.getType().isProgramBased())
        {
            RBProgramBasedController programBasedController = (RBProgramBasedController) this;
			programBasedController.setCustomSIPProcessing(this.getType().equals(ControllerType.ESP_ME) ||
					this.getType().equals(ControllerType.ESP_ME3) ||
					this.getType().isISKController() ||
					this.getType().isESP2WIRE() ? new ESPMESIPProcessing( programBasedController ) : new ESPTM2SIPProcessing( programBasedController ));
        }
        else if(this.getType().isInLCRSeries())
        {
            this.setCustomSIPProcessing(new ST8SIPProcessing( this ));
        }
        // Null for a type that is neither program-based nor in the LCR series.
        return customSIPProcessing;
	}

	/**
	 * Keeps station order and drops any repeat of a station that equals one already collected.
	 */
	public ArrayList<RBStation> getEnabledStations() {
		ArrayList<RBStation> toReturn = new ArrayList<>();
		for(RBStation station : this.getStations()) {
			if(station.isEnabled() && !toReturn.contains(station)) {
				toReturn.add(station);
			}
		}
		return toReturn;
	}

	public JSONObject getFingerPrint()
	{
		JSONObject fingerPrint;

		try
		{
			fingerPrint = new JSONObject();
			fingerPrint.put( "SerialNumber", serialNumber );
			// The model id is read as hexadecimal, so "1A" becomes 26. Any exception while
			// building the object, such as a null field or a non-hex id, makes the method return
			// null.
			fingerPrint.put( "Model", Integer.parseInt( type.getModelId(), 16 ) );
			fingerPrint.put( "Ssid", controllerInfo.getAccessPointConfig().getWifiSsid() );
			fingerPrint.put( "ZipCode", controllerInfo.getZipCode() );
			fingerPrint.put( "Country", controllerInfo.getCountryCode() );
		}
		catch ( Exception e )
		{
			fingerPrint = null;
		}

		return fingerPrint;
	}

	public RBFlowSensor getFlowSensor() {
		return flowSensor;
	}
	
	public int getInterStationDelay() {
		return interStationDelay;
	}

	public String getModuleInfoAddress(){
		return moduleInfoAddress;
	}

	/**
	 * Never returns null. When no list exists, a new empty one is returned without being stored,
	 * so adding to the result has no effect; addModule must be used instead.
	 */
	public ArrayList<Module> getModules(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			return Objects.requireNonNullElseGet(this.modules,ArrayList::new);
		} else {
			if(this.modules != null){
				return this.modules;
			}else{
				return new ArrayList<>();
			}
		}
	}

	public String getName() {
		return name;
	}

	public ArrayList<NotificationSetting> getNotificationSettings() {
		return notificationSettings;
	}
	
	/**
	 * Leaves out settings whose command contains "NSN" and the current-stations-active request
	 * code followed by "00". notificationSettings must not be null here.
	 */
	public ArrayList<NotificationSetting> getSIPNotificationSettings() {
        ArrayList<NotificationSetting> toReturn = new ArrayList<>();
        for(NotificationSetting setting : this.notificationSettings) {
            if(!(setting.getSipCommand().contains("NSN") || setting.getSipCommand().equals(SIPCommandKeys.CURRENT_STATIONS_ACTIVE_REQUEST.getCode() + "00"))) {
                toReturn.add(setting);
            }
        }
		return toReturn;
	}
	
	public int getSeasonalAdjust() {
		return seasonalAdjust;
	}
	
	/**
	 * For example, a stored value of 110 is shown as 10 on a controller that is not program-based,
	 * and as 110 on a program-based one.
	 */
	public int getSeasonalAdjustForDisplay(){
		if( getType().isProgramBased() ){
			return getSeasonalAdjust();
		}
		//other controllers store the adjustment offset by 100
		return getSeasonalAdjust() - 100;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	/**
	 * Lazily created, so callers that go through this getter never see null.
	 */
	@Override
	public ArrayList<QueueEvent> getSimulatedCalendarQueue() {
		if(this.simulatedCalendarQueue == null) {
			this.simulatedCalendarQueue = new ArrayList<>();
		}
		return this.simulatedCalendarQueue;
	}
	
	public int getSimulstationsMax() {
		return simulstationsMax;
	}

	public int getSnooze() {
		return this.snooze;
	}

	/**
	 * Returns the first station whose id matches, or null.
	 */
	public RBStation getStationWithId(long id) {
        for(RBStation station : this.getStations()) {
            if(station.getId() == id) return station;
        }
		return null;
	}
	
	/**
	 * Returns the first station with that number, or null. setFromSerializedController uses the
	 * result without a null check.
	 */
	public RBStation getStationWithNumber(int number) {
        for(RBStation station : this.getStations()) {
            if(station.getStationNumber() == number) return station;
        }
		return null;
	}

	/**
	 * Created on first access, so the station loops in this class work on an empty list instead of
	 * null.
	 */
	public ArrayList<RBStation> getStations() {
        if(stations == null) stations = new ArrayList<>();
        return stations;
	}

	public String getStationsStr(){
		return ZaltaTroApplication.getContext().getString(R.string.stationsFS, getStations().size());
	}
	
	public ControllerType getType() {
		return type;
	}

	/**
	 * Only enabled stations are checked. Entries are indexed by station number minus one, so an
	 * unlearned station 3 sets index 2. Each enabled station needs a non-null flow and a number
	 * between 1 and maximumStations.
	 */
	public boolean[] getUnlearnedStationsMap() {
		ArrayList<RBStation> unLearned = this.getEnabledStations();
		boolean[] retVals = new boolean[this.getType().maximumStations()];
		for(RBStation station : unLearned) {
			if(!station.getFlow().flowLearned) {
				retVals[station.getStationNumber() - 1] = true;				
			}
		}
		return retVals;
	}

	public String googleHomePreferenceKey() {
		return String.format("GOOGLE%s",this.getControllerInfo().getNetworkInfo().getMacAddress());
	}

	/**
	 * True as soon as any station, enabled or not, uses the master valve.
	 */
	public boolean hasMasterValve() {
		for(RBStation station : this.getStations()) {
			if(station.useMasterValve()) return true;
		}
		return false;
	}

	/**
	 * 65000 is returned when nothing could run or when no queued event starts strictly after
	 * overDate. Otherwise the result is the index of the first such event in the rebuilt,
	 * time-ordered queue.
	 */
	@Override
	public int indexOfClosestSimulatedCalendarQueueEvent(DateTime overDate) {
		int toReturn = 65000;
		boolean valid = false;
		if(this.getType().isProgramBased()) {
			ArrayList<RBProgram> programs = ((RBProgramBasedController)this).getEnabledPrograms();
			if(!programs.isEmpty()) {
				for(RBProgram program : programs) {
					if(program.validRunTime()) {
						valid = true;
					}
				}
			}
		}
		else {
			ArrayList<RBStation> stations = this.getEnabledStations();
			if(!stations.isEmpty()) {
				for(RBStation station : stations) {
					if(station.runTime > 0) {
						valid = true;
					}
				}
			}
		}
		// Program-based controllers count as runnable when some enabled program has a valid run
		// time; other controllers when some enabled station has a run time above 0.
		if(!valid) return 65000;
		//Update the calculation schedule
		this.calculateSchedule();
		for(int i=0;i<this.getSimulatedCalendarQueue().size();i++) {
			if(this.simulatedCalendarQueue.get(i).getOriginalScheduledStartDate().getMillis() > overDate.getMillis()) {
				toReturn = i;
				break;
			}
		}
		return toReturn;
	}

	public boolean isFlowMonitorEnabled() {
		return flowMonitorEnabled;
	}

	public boolean isIncompleteRecord() {
		return incompleteRecord;
	}

	public boolean isRainSensor(){
		return rainSensor;
	}

	public boolean isSimulstationsEnabled() {
		return simulstationsMax > 1;
	}
	
	public boolean isWeatherCorrectionEnabled() {
		return weatherCorrectionEnabled;
	}

	/**
	 * Find the last "known running" QueueEvent for a given station on a given controller
	 * @param station the station id
	 * @return found QueueEvent or null if not found
	 */
	@Override
	public QueueEvent lastEventForStation(long station) {
		//Get the controller's current date and time
		ReadableInstant controllerDate;
        // Limit is the controller's current date and time, built the same way as in
        // addSimulatedQueueEvent, with hour 3 as the fallback hour.
        try
        {
            controllerDate = getControllerInfo().getDateAsDateTime().withTime((int) getControllerInfo().getTime()/60,(int) getControllerInfo().getTime() % 60,0,0);
        }
        catch (@SuppressWarnings("unused") Exception e)
        {
            controllerDate = getControllerInfo().getDateAsDateTime().withTime(3, (int) getControllerInfo().getTime() % 60, 0, 0);
        }

		this.calculateSchedule();
		QueueEvent toReturn = null;
		ArrayList<QueueEvent> queue = new ArrayList<>( this.getSimulatedCalendarQueue() );

		// The loop stops at the first event starting after the limit, which works because the
		// queue is in time order.
		for(int i=0, queueSize = queue.size();i<queueSize;i++) {
			QueueEvent event = queue.get(i);
			//Don't process any further if we have reached the limiting date
			if(event.getOriginalScheduledStartDate().getMillis() > controllerDate.getMillis()) break;
			//Keep the latest QueueEvent for the station
			if((toReturn == null && event.getStation() == station) || (toReturn != null && event.getOriginalScheduledStartDate().getMillis() > toReturn.getOriginalScheduledStartDate().getMillis() && event.getStation() == station)) {
				// Only a strictly later start replaces the current choice, so among equal start
				// times the first one found is kept.
				toReturn = event;
			}
		}

		return toReturn;
	}

	/**
	 * Find the next go runTime queue event given a controller and station
	 * @param station - The station that should be run
	 * @return The next go runTime queue for the given station based on its schedule, or null if none found
	 */
	@Override
	public QueueEvent nextQueueEventForStation(long station) {
		// The body runs only when some enabled station has a run time above 0, and the break below
		// ends the loop after that first pass whatever happens.
		ArrayList<RBStation> stations = this.getEnabledStations();
		for(RBStation rbStation : stations) {
			if(rbStation.runTime > 0) {
				ReadableInstant controllerDate;
				// Snooze days move the reference to 23:59. A snooze of 1 uses the controller date
				// itself, and a snooze of 3 uses the date two days later.
				if (this.getSnooze() > 0) {
					DateTime snoozeDate = this.getControllerInfo().getDateAsDateTime();
					if(this.getSnooze() > 1) snoozeDate = snoozeDate.plusDays(this.getSnooze()-1);
					controllerDate = snoozeDate.withTime(23,59,0,0);
				}
				else {
                    try
                    {
                        controllerDate = getControllerInfo().getDateAsDateTime().withTime((int) getControllerInfo().getTime()/60,(int) getControllerInfo().getTime() % 60,0,0);
                    }
                    catch (@SuppressWarnings("unused") Exception e)
                    {
                        controllerDate = getControllerInfo().getDateAsDateTime().withTime(3, (int) getControllerInfo().getTime() % 60, 0, 0);
                    }
				}

				// Rebuilds the calendar; if it comes back empty, it is rebuilt once more before
				// the scan.
				this.calculateSchedule();
				ArrayList<QueueEvent> queue = this.getSimulatedCalendarQueue();
				if (queue != null && queue.isEmpty()){
					calculateSchedule();
					queue = getSimulatedCalendarQueue();
				}
				for(int i=0, queueSize = queue.size();i<queueSize;i++) {
					QueueEvent event = queue.get(i);
					// Returns the first event for the station whose start and end both fall after
					// the reference time, which is the earliest one given the time-ordered queue.
					if(controllerDate.getMillis() < event.getOriginalScheduledStartDate().getMillis() && controllerDate.getMillis() < event.getOriginalScheduledEndDate().getMillis() && event.getStation() == station) {
						return event;
					}
				}
				break;
			}
		}
		return null;
	}

	@Override
	public ArrayList<RBStartTime> orderedStartTimesByDate(DateTime forDate) {
		ArrayList<RBStartTime> startTimes = new ArrayList<>();
		for(RBStation station : this.getEnabledStations()) {
			// Every enabled station is cast to RBRZXStation, so this path requires all of them to
			// be of that type.
			RBRZXStation rbrzxStation = (RBRZXStation)station;
            // The station's frequency decides whether forDate is a watering day, judged against
            // the controller's own date.
            if(rbrzxStation.getFrequency().includesDateComponents(forDate, getControllerInfo().getDateAsDateTime())) {
				startTimes.addAll(rbrzxStation.getVaildStartTimes());
            }
		}
        // Uses RBStartTime's natural ordering, which callers rely on to be ascending time.
        Collections.sort(startTimes);
		return startTimes;
	}

	/**
	 * Checks every station, enabled or not, and is true once any of them has learned flow. The
	 * result is false for an empty list, and each station must have a non-null flow.
	 */
	public boolean partialFlowLearned() {
		ArrayList<RBStation> stations = this.getStations();
		boolean toReturn = false;
		for(int i = 0;i < stations.size();i++) {
			toReturn = stations.get(i).getFlow().flowLearned;
			if(toReturn) {
				break;
			}
		}
		return toReturn;
	}
	
	public void setControllerInfo(RBControllerInfo controllerInfo) {
		this.controllerInfo = controllerInfo;
	}

	public void setCustomSIPProcessing(ControllerSIPProcessingInterface customSIPProcessing) {
		this.customSIPProcessing = customSIPProcessing;
	}

	public void setFlowMonitorEnabled(boolean flowMonitorEnabled) {
		this.flowMonitorEnabled = flowMonitorEnabled;
	}

	public void setFlowSensor(RBFlowSensor flowSensor) {
		this.flowSensor = flowSensor;
	}

	/**
	 * Applies a SerializedRBController onto this controller's existing info and stations. Only the
	 * fields handled below change.
	 */
	public void setFromSerializedController(SerializedRBController cont) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{		
		this.setName( cont.getCustomName() );
		String mac;
		// Only the first comma-separated value is used as the MAC address.
		ArrayList<String> elixirList = StringUtils.getCommaSeparatedValues( cont.getElixir() );
		mac = elixirList.get( 0 );
		
		this.getControllerInfo().getNetworkInfo().setMacAddress( mac );
		this.getControllerInfo().getAccessPointConfig().setWifiSsid( cont.getWifiSSID() );
		
		String password;
        String wifiStick = "KEYCODE_SECRET_PLACEHOLDER";

		try {
			// The keycode is decoded from hex and decrypted with the same fixed string used by
			// getAsSerializedController.
			password = RBEncryptionUtility.decryptRequest( false, wifiStick, StringUtils.hexStringToByteArray( cont.getKeycode() ) );
			// Removes control, format, private-use and unassigned Unicode characters from the
			// decrypted text.
			password = password.replaceAll("[\\p{Cc}\\p{Cf}\\p{Co}\\p{Cn}]", "");
		} catch (NullPointerException e){
			e.printStackTrace();
			// Only a NullPointerException falls back to the plain password field. The declared
			// crypto exceptions reach the caller.
			password = cont.getPassword();
		}

		this.getControllerInfo().setPassword( password );

		String zipCode = cont.getZipCode();
		// Empty or null zip and country codes leave the current values unchanged.
		if( zipCode != null && !zipCode.isEmpty() ){
			this.getControllerInfo().setZipCode( cont.getZipCode() );
		}

		String countryCode = cont.getCountryCode();
		if( countryCode != null && !countryCode.isEmpty() ){
			this.getControllerInfo().setCountryCode( cont.getCountryCode() );
		}

		String stickId = cont.getStickId();
		// A stick id is accepted only when it is longer than MAC_LENGTH (12), and accepting it
		// also marks the MAC check as complete.
		if( stickId != null && stickId.length() > RBController.MAC_LENGTH ){
			this.getControllerInfo().getNetworkInfo().setStickId( stickId );
			this.getControllerInfo().getNetworkInfo().setMacCheckComplete( true );
		}

		Map<String, String> customStationNames = cont.getCustomStationNames();
		for(Map.Entry<String, String> kvp : customStationNames.entrySet())
		{
			// Keys must parse as integers and name an existing station, otherwise this line
			// throws.
			this.getStationWithNumber( Integer.valueOf( kvp.getKey() ) ).setName( kvp.getValue() );
		}
		
		ArrayList<Integer> enabledStations = cont.getEnabledStations();
		for(int station : enabledStations)
		{
			// Stations listed here are enabled, and stations not listed keep their current state.
			this.getStationWithNumber( station ).setEnabled( true );
		}
	}
	
	public void setIncompleteRecord(boolean value) {
		this.incompleteRecord = value;
	}

	public void setInterStationDelay(int interStationDelay) {
		this.interStationDelay = interStationDelay;
	}

	public void setModuleInfoAddress(String moduleInfoAddress) {
		this.moduleInfoAddress = moduleInfoAddress;
	}

	public void setModules(ArrayList<Module> modules){
		this.modules = modules;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNotificationSettings(ArrayList<NotificationSetting> notificationSettings) {
		this.notificationSettings = notificationSettings;
	}

	public void setRainSensor(boolean rainSensor) {
		this.rainSensor = rainSensor;
	}

	public void setSeasonalAdjust(int seasonalAdjust) {
		// Values above 200 are stored as 0, so 250 becomes 0 while 200 stays 200.
		if(seasonalAdjust > 200) seasonalAdjust = 0;
		this.seasonalAdjust = seasonalAdjust;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public void setSimulatedCalendarQueue(ArrayList<QueueEvent> simulatedCalendarQueue) {
		this.simulatedCalendarQueue = simulatedCalendarQueue;
	}
	
	public void setSimulstationsMax(int simulstationsMax) {
		this.simulstationsMax = simulstationsMax;
	}

	public void setSnooze(int i) {
		this.snooze = i;
	}

	public void setStations(ArrayList<RBStation> stations) {
		this.stations = stations;
	}

	public void setType(ControllerType type) {
		this.type = type;
	}

	public void setWeatherCorrectionEnabled(boolean weatherCorrectionEnabled) {
		this.weatherCorrectionEnabled = weatherCorrectionEnabled;
	}
}
