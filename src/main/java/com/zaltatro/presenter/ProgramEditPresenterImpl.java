/*
 * Presents and edits one watering schedule, which is either a program on a program-based
 * controller or a single zone on a zone-based controller, and pushes the edits to the controller
 * over RPC. The view calls the on… handlers, which mutate the shared scheduleObject and its
 * frequency, start times and run times in memory and echo the new values back to the view. save()
 * persists the schedule locally and queues SIP or RPC requests, recording each expected reply in
 * pendingResponses. didUpdateDataFromRPC() removes replies from that list and reports progress
 * until it empties. loadController() must run first, because almost every other method reads
 * getController(), scheduleObject and, for programs, relevantStations.
 */
package com.zaltatro.presenter;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zaltatro.R;
import com.zaltatro.common.AnalyticsScreens;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.controllerType.ESPMESIPProcessing;
import com.zaltatro.rainbirdlib.controllerType.ESPTM2SIPProcessing;
import com.zaltatro.rainbirdlib.controllerType.RZXSIPProcessing;
import com.zaltatro.rainbirdlib.controllerType.ST8SIPProcessing;
import com.zaltatro.rainbirdlib.database.ProgramRBDataSource;
import com.zaltatro.rainbirdlib.database.StationProgramRBDataSource;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.NotificationSetting;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBDataModel;
import com.zaltatro.rainbirdlib.model.RBFrequency;
import com.zaltatro.rainbirdlib.model.RBProgram;
import com.zaltatro.rainbirdlib.model.RBProgramBasedController;
import com.zaltatro.rainbirdlib.model.RBRZXStation;
import com.zaltatro.rainbirdlib.model.RBScheduleObject;
import com.zaltatro.rainbirdlib.model.RBSoil;
import com.zaltatro.rainbirdlib.model.RBStartTime;
import com.zaltatro.rainbirdlib.model.RBStation;
import com.zaltatro.rainbirdlib.model.RBStationProgram;
import com.zaltatro.rainbirdlib.rpc.RPCCall;
import com.zaltatro.rainbirdlib.rpc.RPCRequestManager;
import com.zaltatro.rainbirdlib.rpc.RPCResponse;
import com.zaltatro.rainbirdlib.rpc.UpdateFromRPC;
import com.zaltatro.rainbirdlib.sipCommands.SIPCommandKeys;
import com.zaltatro.rainbirdlib.utilities.StringUtils;
import com.zaltatro.ui.uiHelpers.ControllerTimestamps;

import callbacks.ProgramEditView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ProgramEditPresenterImpl extends BasePresenterImpl<ProgramEditView> implements ProgramEditPresenter, UpdateFromRPC {

	/**
	 * An RBProgram when the controller type is program-based, otherwise an RBRZXStation; every
	 * branch below casts it according to getType().isProgramBased().
	 */
	protected RBScheduleObject scheduleObject;
	/**
	 * One entry per request still awaiting a reply, so duplicates are expected; each reply removes
	 * one matching entry, and an empty list means a save has fully completed.
	 */
	protected ArrayList<RPCCall> pendingResponses = new ArrayList<>();
	/**
	 * Decides how replies are handled: SAVING counts down pendingResponses, while COPYING counts
	 * down schedulesToCopyCount on set-schedule replies.
	 */
	protected ProgramEditPresenter.UpdateType updateType = ProgramEditPresenter.UpdateType.SAVING;
	/**
	 * Number of zone copies from onCopyToZones whose set-schedule reply has not yet arrived; reset
	 * to 0 on failure.
	 */
	protected int schedulesToCopyCount = 0;
	/**
	 * Station-program rows for the edited program, keyed by station number rather than station id;
	 * save() iterates it to build the run-time pages, so a null value means that station is
	 * skipped.
	 */
	protected HashMap<Integer, RBStationProgram> relevantStations;
	private static final String TAG = "ProgramEditPresenterImpl";
	public int controllerId;
	
	/**
	 * Constructor
	 *
	 * @param view																				View
	 */
	public ProgramEditPresenterImpl(ProgramEditView view) {
		// Assigns the view field inherited from BasePresenterImpl, which the callbacks below
		// report to.
		this.view = view;
	}

	//========================================================================================																												
	//  MVP Presenter Interface
	//========================================================================================
    
    /**
     * callback when the seasonal adjust is changed
     * 
     * @param saIndex																	seasonal adjust index
     * @return																	seasonal adjust
     */				
    @Override
    public int onSeasonalChanged(int saIndex, RBScheduleObject programData) {
    	// Maps the picker index to a percentage in steps of 5, e.g. index 0 gives 5 and index 19
    	// gives 100.
    	int seasonalAdjust = (saIndex + 1) * 5;
    	ZaltaTro.sendAnalyticsEvent(getController(), AnalyticsScreens.editProgramScreen,"Manual_SA_changed");

    	// A program stores one seasonal adjust shared by all its stations, so every station row is
    	// refreshed; a zone holds its own value.
    	if (getController().getType().isProgramBased()) {
    		RBProgram program = (RBProgram) programData;
    		program.setSeasonalAdjust(seasonalAdjust);
    		ArrayList<RBStationProgram> stationsProgramData = program.getStationProgramList();
    		for (int i = 0; i < stationsProgramData.size(); i++) {
    			RBStationProgram stationProgramData = stationsProgramData.get(i);
    			view.updateStationSeasonalAdjust(stationProgramData.getStationId(), program.getSeasonalAdjust(), stationProgramData.getRunTime());
    		}
    	} else {
        	RBRZXStation stationData = ((RBRZXStation) scheduleObject);
        	stationData.setSeasonalAdjust(seasonalAdjust);
        	view.updateStationSeasonalAdjust(stationData.getId(), stationData.getSeasonalAdjust(), stationData.getRunTime());
    	}
    	return seasonalAdjust;
    }
    
    /**
     * method for plus run time
     */		
    @Override
    public void onPlusRuntime(Object tag, RBStation stationData) {
    	int seasonalAdjust;
    	int runTime;
    	int displayRunTime;
    	
    	// Program run times advance by 1 minute up to 60 and by 10 minutes up to 360, then stop;
    	// the view receives a step index instead, e.g. 59 becomes 60 (shown as 60), 60 becomes 70
    	// (shown as 61), and 350 becomes 360 (shown as 90).
    	if (getController().getType().isProgramBased()) {
    		RBProgram scheduleProgramData = (RBProgram) scheduleObject;
    		RBStationProgram stationScheduleData = (RBStationProgram) scheduleProgramData.getStationProgramForStationId(stationData.getId());
    		seasonalAdjust = scheduleProgramData.getSeasonalAdjust();
    		runTime = stationScheduleData.getRunTime();
    		if (runTime < 60) {
    			runTime += 1;
    		} else if (runTime < 360) {
    			runTime += 10;
    		}
	    	stationScheduleData.setRunTime(runTime);
	    	if (runTime > 60)
	    		displayRunTime = 60 + ((runTime - 60) / 10);
	    	else
	    		displayRunTime = runTime;	    		
    	} else {
    		// With per-zone seasonal adjust, the zone's own percentage feeds the adjusted run
    		// time; otherwise the controller-wide value does.
    		if (getController().getType().isSupportsSAByZone())
    			seasonalAdjust = stationData.getSeasonalAdjust();
    		else
    			seasonalAdjust = getController().getSeasonalAdjust();
			runTime = stationData.getRunTime();
    		// Zone run times step by single minutes and stop at 199, so 199 stays 199.
    		if (runTime < 199) {
    			runTime += 1;
    		}
	    	stationData.setRunTime(runTime);	    		
	    	// Both the run time and the scheduled run time are kept equal for zones.
	    	stationData.setScheduledRunTime(runTime);	    		
	    	displayRunTime = runTime;
        }
    	
        // The third argument shows the base and seasonally adjusted times together, and the last
        // one lets the view enable saving only when some run time is above zero.
        view.onRunTimeIncreased(tag, displayRunTime, getRunTimeStr(seasonalAdjust, runTime), validRunTime());
    }

    /**
     * Does nothing in this presenter; it exists only to satisfy the interface.
     */
    @Override
    public void loadSchedule(long controllerId, long scheduleId) {
    }

	@Override
	public void loadCycleAndSoakZone(){
	}

    /**
     * method for loading the controller and the edited program or station
     * 
     * @param controllerId															controller Id
     * @param programId															program Id
     * @param stationId															station Id
     */		
    @Override
    public void loadController(long controllerId, long programId, long stationId) {
    	// Only the first call loads data; later calls re-show the cached schedule, so edits made
    	// so far survive.
    	if (getController() == null) {
	    	RBController controllerData = ControllerManager.getInstance().getController(controllerId);
	        setController(controllerData);

	        if (getController().getType().isProgramBased()) {
	        	scheduleObject = ((RBProgramBasedController) getController()).getProgramWithId(programId);
	        	
	        	// Every station, not only the enabled ones, gets a row in the program here;
	        	// missing rows are created through the data source with a run time of 0 and
	        	// appended to the program's list.
	        	relevantStations = new HashMap<>();
	        	ArrayList<RBStation> rbStations = getController().getStations();
	        	
	        	for(int i = 0; i < rbStations.size(); i++) {
	        		RBStation rbStation = rbStations.get(i);
	        		
					RBStationProgram  rbStationProgram = ((RBProgram) scheduleObject).getStationProgramForStationId(rbStation.getId());
					if (rbStationProgram == null) {
						StationProgramRBDataSource dataSource = new StationProgramRBDataSource();
						
						rbStationProgram = dataSource.createStationProgram(rbStation.getId(),((RBProgram) scheduleObject).getId(),0);
						((RBProgram) scheduleObject).getStationProgramList().add(rbStationProgram);
					}                         
	        		// The map value is looked up again after any insertion, so it refers to the
	        		// row that the program's list now holds.
	        		relevantStations.put(rbStation.getStationNumber(), ((RBProgram) scheduleObject).getStationProgramForStationId(rbStation.getId()));
	        	}
	        } else {
            	scheduleObject = (RBRZXStation) getController().getStationWithId(stationId);
        	}
	        view.onControllerLoaded(getController());
        	// getRunTimeStr(0, 0) produces a zero placeholder, because no station is selected yet.
        	view.showSchedule(controllerData, scheduleObject, getRunTimeStr(0, 0), validRunTime());
    	} else {
    		view.showSchedule(getController(), scheduleObject, getRunTimeStr(0, 0), validRunTime());
    	}
    }
    
    @Override
    public void reloadController(long controllerId, long programId, long stationId) {
    	RBController controllerData = ControllerManager.getInstance().getController(controllerId);
        if (null != controllerData) {
        	setController(controllerData);
        	if (getController().getType().isProgramBased()) {
	        	scheduleObject = ((RBProgramBasedController) getController()).getProgramWithId(programId);
	        	relevantStations.clear(); 
	        	 // Unlike loadController, only enabled stations are mapped here, and no rows are
	        	 // created, so a station without a row maps to null and save() skips it.
	        	 ArrayList<RBStation> stationDataObjects = getController().getEnabledStations();
		            for (int i = 0; i < stationDataObjects.size(); i++) {
		                RBStation stationData = stationDataObjects.get(i);
		                relevantStations.put(stationData.getStationNumber(), ((RBProgram) scheduleObject).getStationProgramForStationId(stationData.getId()));
		            }    		            
	        	// Only the program-based branch re-shows the schedule; for zones the new station
	        	// object is just stored.
	        	view.showSchedule(controllerData, scheduleObject, getRunTimeStr(0, 0), validRunTime());
        	} else {
	        	scheduleObject = (RBRZXStation) getController().getStationWithId(stationId);
        	}

        } else {
            Log.i(TAG,"controllerId is NULL");
        }

    }

    
    /**
     * callback for when minus run time button pressed
     * 
     * @param tag, stationData
     */		
	@Override
    public void onMinusRuntime(Object tag, RBStation stationData) {
    	int seasonalAdjust;
    	int runTime;
    	int displayRunTime;

    	// Mirrors onPlusRuntime: run times from 1 to 60 drop by 1, values above 60 drop by 10, and
    	// 0 stays 0; e.g. 70 becomes 60 (shown as 60) and 60 becomes 59.
    	if (getController().getType().isProgramBased()) {
    		RBProgram scheduleProgramData = (RBProgram) scheduleObject;
    		RBStationProgram stationScheduleData = (RBStationProgram) scheduleProgramData.getStationProgramForStationId(stationData.getId());
    		seasonalAdjust = scheduleProgramData.getSeasonalAdjust();
    		runTime = stationScheduleData.getRunTime();
    		if (runTime < 61 && runTime > 0) {
    			runTime -= 1;
    		} else if (runTime > 60) { 
	    		runTime -= 10;    			
    		}
	    	stationScheduleData.setRunTime(runTime);
	    	if (runTime > 60)
	    		displayRunTime = 60 + ((runTime - 60) / 10);
	    	else
	    		displayRunTime = runTime;	    		
    	} else {
    		if (getController().getType().isSupportsSAByZone())
    			seasonalAdjust = stationData.getSeasonalAdjust();
    		else
    			seasonalAdjust = getController().getSeasonalAdjust();
    		runTime = stationData.getRunTime();
    		// Zone run times never go below 0.
    		if (runTime > 0) {
				runTime -= 1;
			}
	    	stationData.setRunTime(runTime);	    		
	    	stationData.setScheduledRunTime(runTime);	    		
	    	displayRunTime = runTime;
    	}

        view.onRunTimeDecreased(tag, displayRunTime, getRunTimeStr(seasonalAdjust, runTime), validRunTime());
    }

    /**
     * callback when the run time is changed
     * 
     * @param tag, runTime, stationData
     */		
	@Override
	public void onRunTimeChanged(Object tag, int runTime, RBStation stationData) {
    	int seasonalAdjust;
    	
    	// For programs, a run time above 60 arrives as a step index and is converted back to
    	// minutes, e.g. 61 becomes 70 and 90 becomes 360.
    	if (getController().getType().isProgramBased() && runTime > 60) {     			
    		runTime -= 60;
    		runTime = 60 + runTime * 10; 
    	}
    	
    	if (getController().getType().isProgramBased()) {
    		RBProgram scheduleProgramData = (RBProgram) scheduleObject;
    		RBStationProgram stationScheduleProgramData = (RBStationProgram) scheduleProgramData.getStationProgramForStationId(stationData.getId());
    		stationScheduleProgramData.setRunTime(runTime);
    		seasonalAdjust = scheduleProgramData.getSeasonalAdjust();
    	} else {
	    	stationData.setRunTime(runTime);
	    	stationData.setScheduledRunTime(runTime);	    		
	    	// In the zone branch, the controller-wide seasonal adjust is used for the displayed
	    	// adjusted time.
	    	seasonalAdjust = getController().getSeasonalAdjust();
    	}
        
        view.onRunTimeUpdated(tag, getRunTimeStr(seasonalAdjust, runTime), validRunTime());
	}

	@Override
	public void setRuntimeDuration(int stationNumber, int runtime) {
		RBProgram scheduleProgramData = (RBProgram) scheduleObject;
		RBDataModel stationData = (RBDataModel) ((RBProgramBasedController) getController()).getStationWithNumber(stationNumber);
		RBStationProgram stationScheduleData = (RBStationProgram) scheduleProgramData.getStationProgramForStationId(stationData.getId());

		stationScheduleData.setRunTime(runtime);
	}

	/**
	 * No-op in this presenter.
	 */
	@Override
	public void setMinSoak(int position, int duration) {

	}

	/**
	 * No-op in this presenter.
	 */
	@Override
	public void setMaxCycle(int position, int duration) {

	}

	@Override
	public long getControllerId() {
		return getController().getId();
	}

	@Override
	public long getScheduleId() {
		// scheduleObject must be loaded; the id comes from its RBDataModel base, whether it is a
		// program or a zone.
		return ((RBDataModel) scheduleObject).getId();
	}

    
    /**
     *
     * method for updating program after edit in edit view is done
     */
    @Override
    public void updateProgram() {
    	// Writes the edited program to the local database only; nothing is sent to the controller
    	// here, and a zone schedule would fail the cast.
    	ProgramRBDataSource dataSource = new ProgramRBDataSource();
    	dataSource.updateProgram((RBProgram) scheduleObject);
    }

    /**
     * One bit per station, bit (n-1) for station n, is set when weather correction is off for the
     * whole controller; e.g. stations 1 to 3 with correction off give 0b111, sent as "07", and
     * with correction on every bit is clear, giving "00".
     */
    protected void setWeatherAdjustmentMaskForStations() {

    	ArrayList<RBStation> stations = getController().getStations();
    	byte mask = 0;
    	if (!getController().isWeatherCorrectionEnabled()) {
    		for (int i = 0; i < stations.size(); i++) {
    			mask |= 1 << (stations.get(i).getStationNumber() - 1);
    		}
    	}

    	String weatherAdjustmentMask = String.format("%02X", mask);
    	// The entry is added before the request is issued, so a reply can never find the list
    	// without it.
    	pendingResponses.add(RPCCall.SET_WEATHER_ADJUSTMENT);
    	RPCRequestManager.getInstance().setWeatherAdjustmentMask(true, getController().getType().getMaximumAvailablePrograms(), weatherAdjustmentMask, this);
    }
    
    public void sendMESeasonalAdjustEnable() {
    	int mask = 0;
    	// Bit (n-1) is set for each program n whose weather correction is off and cleared
    	// otherwise; e.g. four programs with only program 2 enabled give 0b1101, formatted as
    	// "0D".
    	for (RBProgram program : ((RBProgramBasedController) getController()).getPrograms()) {
    		if(program.isWeatherCorrectionEnabled()) {
    			mask &= ~(1 << (program.getNumber() - 1));
    		} else {
    			mask |= 1 << (program.getNumber() - 1);
    		}
    	}

    	String weatherAdjustmentMask = String.format("%02X", mask);
    	pendingResponses.add(RPCCall.SET_WEATHER_ADJUSTMENT);
    	RPCRequestManager.getInstance().setWeatherAdjustmentMask(true, getController().getType().getMaximumAvailablePrograms(), weatherAdjustmentMask, this);

    	// When the mask formats as "0F", the first notification setting whose SIP command is
    	// "NSN_ETO" is disabled and the controller is persisted; a server-side removal using the
    	// stored notification token is requested only when the phone is not on the controller's
    	// access point and the internet flag is set.
    	if (weatherAdjustmentMask.equals("0F")) {
    		for (NotificationSetting notification : getController().getNotificationSettings()) {
    			if (notification.getSipCommand().equals("NSN_ETO")) {
    				SharedPreferences notifPreferences = PreferenceManager.getDefaultSharedPreferences(ZaltaTroApplication.getContext());
    				String notification_token = notifPreferences.getString("notification_token", "");
    				notification.setEnabled(false);
    				ControllerManager.getInstance().updateController(getController());

    				if (!RPCRequestManager.getInstance().isControllerOnAP() && LoadEditControllerClass.internetConnected) {
    					pendingResponses.add(RPCCall.REMOVE_NOTIFICATION);
    					RPCRequestManager.getInstance().removeNotification(getController().getControllerInfo().getNetworkInfo().getMacAddress(),
    							new ArrayList<String>(Arrays.asList(notification.getSipCommand())), notification_token, false, this);
    				}
    				break;
    			}
    		}
    	}
    }
    
    /**
     * Save the program or station schedule
     * @param programName		User-provided program name
     * @param flowRate			User or default flow rate
     * @param flowRateUnit      		User or default flow rate unit
     * @param soilType			User or default soil type
     */
    @Override
    public void save(String programName, int flowRate, int flowRateUnit, RBSoil.SoilType soilType) {
        try{
	    	// Each save starts a fresh reply count, so replies from earlier saves or copies are no
	    	// longer tracked.
	    	updateType = ProgramEditPresenter.UpdateType.SAVING;
        	pendingResponses.clear();
        	
        	// The frequency object is mutated in place, so soil type and flow settings are already
        	// applied to scheduleObject before any request is sent.
        	RBFrequency frequency = scheduleObject.getFrequency();
    		frequency.soil.Type = soilType;
    		frequency.flowRate = flowRate;
    		frequency.flowUnit = flowRateUnit;
        	
    		ZaltaTro.sendAnalyticsEvent(getController(), AnalyticsScreens.frequencyScreen, frequency.getType().name());
    		
            if (getController().getType().isProgramBased()) {
            	RBProgram program = (RBProgram)scheduleObject;
                program.setName(programName);

                // A program with weather correction switches it on for the controller, but saving
                // never switches it off.
                if (program.isWeatherCorrectionEnabled() && !getController().isWeatherCorrectionEnabled()) {
                	getController().setWeatherCorrectionEnabled(true);
                }
                
				ArrayList<String> programRequests = new ArrayList<String>();
                // The cast assumes every program-based controller's SIP processor is an
                // ESPMESIPProcessing; the TM2 variant is distinguished below with instanceof.
                ESPMESIPProcessing sipCommands = (ESPMESIPProcessing)getController().getCustomSIPProcessing();				
                // The info and start-time pages go first, then one run-time page per pair of
                // stations.
                programRequests.add(sipCommands.generateProgramInfoPage(program.getNumber()));
                programRequests.add(sipCommands.generateProgramStartTimePage(program.getNumber()));
                ArrayList<Integer> stationsList = new ArrayList<Integer>();
            	
            	for (Map.Entry<Integer, RBStationProgram> entry : relevantStations.entrySet()) {

            		if (entry.getValue() != null) {
            			Integer leftStation;            			            			
            			Integer rightStation;
            			Integer stationNumber = entry.getKey();

            			// Stations are grouped in odd/even pairs, so station 3 and station 4 both
            			// give the pair (3, 4).
            			if (stationNumber % 2 == 0 ) {
            				leftStation = stationNumber - 1;
            				rightStation = stationNumber;
            			} else {
            				leftStation = stationNumber;
            				rightStation = stationNumber + 1;
            			}
            			
                		// Both members of a pair are recorded, so the second station of a pair is
                		// skipped whatever order the HashMap returns them in, and each pair yields
                		// only one page.
                		if (!stationsList.contains(stationNumber)) {
                			int[] stationDataObjectsForRunTime = new int[2];
                			stationsList.add(leftStation);
                			stationsList.add(rightStation);
            				stationDataObjectsForRunTime[0] = leftStation;
                    		stationDataObjectsForRunTime[1] = rightStation;
                    		if (sipCommands instanceof ESPTM2SIPProcessing) {
                                programRequests.add(sipCommands.generateTM2ProgramRunTimePage(stationDataObjectsForRunTime));                    			
                    		} else {
                                programRequests.add(sipCommands.generateProgramRunTimePage(stationDataObjectsForRunTime));
                    		}
                		}
                	}
                }
				// The commands are built now but sent through sendSetScheduleCommands, which
				// defers them until the controller connection is available.
				sendSetScheduleCommands(scheduleObject, programRequests);

            	// Save the soil type to the stick, if supported and enabled
                if (getController().getType().isSupportsSoilType() && getController().getControllerInfo().isSupportingWatersense() && getController().getControllerInfo().isStickSupportsGetSettings()) {
                	pendingResponses.add(RPCCall.SET_PROGRAM_INFO);
                	RPCRequestManager.getInstance().setProgramInfo(program.getNumber(), scheduleObject.getFrequency().flowRate, scheduleObject.getFrequency().flowUnit, frequency.soil, this);
                }
                
            } else {
            	// For a zone, the edited start times and frequency are also written onto the
            	// controller's station with the same number before the schedule is sent.
            	RBRZXStation station = ((RBRZXStation)scheduleObject);
                station.setName(programName);

                ((RBRZXStation)getController().getStationWithNumber(station.getStationNumber())).setStartTimes(station.getStartTimes());
                ((RBRZXStation)getController().getStationWithNumber(station.getStationNumber())).setFrequency(station.getFrequency());
	            sendSetScheduleCommands(scheduleObject, null);

	            if (getController().getType().isSupportsSAByZone() && getController().isWeatherCorrectionEnabled()) {
	                // Per-zone seasonal adjust factors are pushed only when the controller also
	                // has weather correction enabled.
	                String payload = ((RZXSIPProcessing)getController().getCustomSIPProcessing()).createSetZonesSeasonalAdjustFactorCommand();
					RPCRequestManager.getInstance().createCustomCommandRequest(payload, this);
	            }
            	// Save the soil type to the stick, if supported and enabled
                if (getController().getType().isSupportsSoilType() && getController().getControllerInfo().isSupportingWatersense() && getController().getControllerInfo().isStickSupportsGetSettings()) {
                	pendingResponses.add(RPCCall.SET_PROGRAM_INFO);
                	RPCRequestManager.getInstance().setProgramInfo(station.getStationNumber(), scheduleObject.getFrequency().flowRate, scheduleObject.getFrequency().flowUnit, frequency.soil, this);
                }
            }
            // These two controller types also get their global info page sent after any schedule
            // change.
            if (getController().getType() == ControllerType.ST8X_WF || getController().getType() == ControllerType.ESP_RZXe) {
				ST8SIPProcessing sipCommands = (ST8SIPProcessing)getController().getCustomSIPProcessing();
                pendingResponses.add(RPCCall.TUNNEL_SIP);
				RPCRequestManager.getInstance().createCustomCommandRequest(sipCommands.generateGlobalInfoPage(), this);
            }
            ZaltaTro.sendAnalyticsEvent(AnalyticsScreens.editScheduleScreen, "Frequency " + frequency.getFrequencyString());
            // Local persistence happens right away, before any reply; a later RPC failure does not
            // roll it back.
            ControllerManager.getInstance().updateController(getController());
            ControllerManager.getInstance().updateStationsAndPrograms(getController());
            
        }catch(Exception e){
            // Any exception during save is reported to the view as a generic error and logged to
            // analytics; requests already issued are not withdrawn.
            view.onRPCcommunicationFailure(ZaltaTroApplication.getContext().getString(R.string.unknownError));
        	ZaltaTro.sendAnalyticsException(TAG, "save", e);
        }
    }

	/**
	 * Cancel editing and return to the previous screen
	 */
	@Override
    public void cancel(Runnable invalidMaxStartTimesAlert) {
		// Discards in-memory edits by swapping in the controller that ControllerManager holds for
		// the same id, when one exists, before running the caller's callback.
		RBController controllerDataObject = ControllerManager.getInstance().getController(getController().getId());
        if (controllerDataObject != null) {
            setController(controllerDataObject);
        }

        invalidMaxStartTimesAlert.run();
    }
    
    @Override
    public void communicationFailure(RPCCall call, JSONObject error, String newMessage) {
        Log.e(TAG, String.format("communication failure: %s", newMessage));
    	// A single failure abandons the whole batch: copy and reply tracking are both reset before
    	// the view is told.
    	schedulesToCopyCount = 0;
    	pendingResponses.clear();
    	view.onRPCcommunicationFailure(newMessage);
    }
    
	@Override
    public void didUpdateDataFromRPC(RPCCall call, RPCResponse response) {
		try{

			// ArrayList.remove(Object) drops only the first matching entry, so each reply cancels
			// exactly one expected request.
			pendingResponses.remove(call);
			if (call == RPCCall.TUNNEL_SIP) {
				String responseString = new JSONObject(response.getResult()).getString("data");
				// The SIP command code is read from characters 2 to 4 of the reply's "data" hex
				// string and mapped through codeToCommand.
				String command = responseString.substring(2, 4);
				SIPCommandKeys sipCommand = SIPCommandKeys.codeToCommand.get(command);
				
				// During a copy, set-schedule replies only count down the copies; the last one
				// notifies the view with 0 and persists, and every such reply returns early,
				// skipping the saving bookkeeping below.
				if(sipCommand == SIPCommandKeys.SET_SCHEDULE && updateType == ProgramEditPresenter.UpdateType.COPYING) {
		            schedulesToCopyCount--;
		            if(schedulesToCopyCount <= 0) {
		            	schedulesToCopyCount = 0;
		                view.onScheduleUpdated(updateType,0);
		        		ControllerManager.getInstance().updateStationsAndPrograms(getController());
		            }
		            return;
				}

			} else if (call == RPCCall.SET_PROGRAM_INFO) {
				Log.d(TAG, "Not doing anything on return here!");
			}
			
			if(updateType == ProgramEditPresenter.UpdateType.SAVING) {
				Log.d("ProgramEditPresenter", "Saving...pending count is: " + pendingResponses.size());

	    		// Stations and programs are persisted again only once the last expected reply has
	    		// arrived.
	    		if(pendingResponses.isEmpty()) {
					ControllerManager.getInstance().updateStationsAndPrograms(getController());
	    		}
	    		// The change timestamp is recorded on every reply of a save, not only the last
	    		// one.
	    		ControllerTimestamps.recordControllerChange(getController());
            }
            // The view gets the number of replies still outstanding; 0 tells it the update is
            // finished.
            view.onScheduleUpdated(updateType,pendingResponses.size());

		}catch(Exception e){
        	// A malformed reply is treated like a communication failure: all tracking is reset.
        	pendingResponses.clear();
			schedulesToCopyCount = 0;
            view.onRPCcommunicationFailure(ZaltaTroApplication.getContext().getString(R.string.unknownError));
        	ZaltaTro.sendAnalyticsException(TAG, "didUpdateDataFromRPC", e);
		}
	}

	/**
	 * Returns the SIP command for a reply, or null when parsing fails or the code is unknown; the
	 * code normally sits at characters 2 to 4, but when the reply starts with "8C" the first two
	 * characters are used.
	 */
	protected SIPCommandKeys getResponseCommand(RPCResponse response) {
		SIPCommandKeys sipCommand = null;
		try {
			String result = new JSONObject(response.getResult()).getString("data");
			String command = result.substring(0, 2);
			if (!command.equals("8C")) {
				command = result.substring(2, 4);
			}
			sipCommand = SIPCommandKeys.codeToCommand.get(command);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return sipCommand;
	}


	/**
     * handle a SIP response; finishes the copy when the last set schedule response arrives
     * 
     * @param sipCommand
     * @param response
     */
    protected void handleSIPResponse(SIPCommandKeys sipCommand, RPCResponse response)  {
			if (sipCommand == SIPCommandKeys.SET_SCHEDULE) {
				if(updateType == ProgramEditPresenter.UpdateType.COPYING) {
					// The pre-decrement means a count of 1 reaches 0 and finishes the copy, while
					// a count of 3 becomes 2 and waits.
					if (!(--schedulesToCopyCount > 0)) {
						schedulesToCopyCount = 0;
						view.onScheduleUpdated(updateType, 0);
						ControllerManager.getInstance().updateStationsAndPrograms(getController());
					}
					return;
				}
        	}
    }

    /**
     * Request order matters: the 0xFF water-budget call at 100 goes first, then the caller's SIP
     * pages, then one budget per program, then the weather mask; each call adds a pending entry
     * first.
     */
    protected void sendMEScheduleCommands(RBProgram scheduleProgramData, ArrayList<String> programRequests) {

    	pendingResponses.add(RPCCall.TUNNEL_SIP);
		RPCRequestManager.getInstance().setWaterBudget(0xFF, 100, this);

    	if(programRequests != null) {
        	for(String command : programRequests) {
    			pendingResponses.add(RPCCall.TUNNEL_SIP);
    			RPCRequestManager.getInstance().createCustomCommandRequest(command, this);
        	}
    	}
    	
    	RBProgramBasedController controller = (RBProgramBasedController) getController();
    	int i = 0;
    	// Program numbers run from 1 to the type's maximum, while setWaterBudget takes the
    	// zero-based index i, so program 1 is sent as 0 with its seasonal adjust.
    	while (i < controller.getType().getMaximumAvailablePrograms()) {
			RBProgram programData = controller.getProgramWithNumber(i+1);
			if (programData != null) {
				pendingResponses.add(RPCCall.TUNNEL_SIP);
				RPCRequestManager.getInstance().setWaterBudget(i, programData.getSeasonalAdjust(), this);
			}
			i++;    		
    	}

		// Same mask rule as sendMESeasonalAdjustEnable, including disabling the "NSN_ETO"
		// notification when the mask formats as "0F".
		int mask = 0;

		for (RBProgram program : ((RBProgramBasedController) getController()).getPrograms()) {
    		if(program.isWeatherCorrectionEnabled()) {
    			mask &= ~(1 << (program.getNumber() - 1));
    		} else {
    			mask |= 1 << (program.getNumber() - 1);
    		}
    	}

		String weatherAdjustmentMask = String.format("%02X", mask);
		pendingResponses.add(RPCCall.SET_WEATHER_ADJUSTMENT);
		RPCRequestManager.getInstance().setWeatherAdjustmentMask(true, getController().getType().getMaximumAvailablePrograms(), weatherAdjustmentMask, this);

		if (weatherAdjustmentMask.equals("0F")) {
			for (NotificationSetting notification: getController().getNotificationSettings()) {
				if (notification.getSipCommand().equals("NSN_ETO")) {
					SharedPreferences notifPreferences = PreferenceManager.getDefaultSharedPreferences(ZaltaTroApplication.getContext());
					String notification_token = notifPreferences.getString("notification_token", "");
					notification.setEnabled(false);
					ControllerManager.getInstance().updateController(getController());

					if (!RPCRequestManager.getInstance().isControllerOnAP() && LoadEditControllerClass.internetConnected) {
						pendingResponses.add(RPCCall.REMOVE_NOTIFICATION);
						RPCRequestManager.getInstance().removeNotification(getController().getControllerInfo().getNetworkInfo().getMacAddress(),
								new ArrayList<String>(Arrays.asList(notification.getSipCommand())), notification_token, false, this);
					}
					break;
				}
			}
		}
    }
    
    /**
     * @return True, if this presenter is controlling a program (ME/ESP-RZXe/ST8X); False, if controlling a zone (RZX) 
     */
    @Override
    public boolean isProgramBased() {
    	 return getController().getType().isProgramBased();

    }

	@Override
	public boolean addProgramZones() {
		// Only enabled stations are listed here; a missing row is created with a run time of 0,
		// and stations whose row is still null after creation are not shown.
		ArrayList<RBStation> stationData = getController().getEnabledStations();
        int n = stationData.size();
        RBProgram program = (RBProgram)scheduleObject;
        for (int i = 0; i < n; i++) {
            RBStation station = stationData.get(i);
            RBStationProgram stationProgramData = program.getStationProgramForStationId(station.getId());
            if (stationProgramData == null) {
                StationProgramRBDataSource dataSource = new StationProgramRBDataSource();            
            	
                stationProgramData = dataSource.createStationProgram(station.getId(), program.getId(), 0);
                program.getStationProgramList().add(stationProgramData);
            }
            if(stationProgramData!=null){
                view.showProgramZone(program, station, program.getSeasonalAdjust(), stationProgramData.getRunTime());               
            }
        }
        // The return value tells the view whether any station in the program has a run time above
        // zero.
        return validRunTime();
	}
	
	@Override
	public boolean onCopyToZones(boolean[] copyToZones) {
		boolean performedCopies = false;
        RBRZXStation scheduleToCopy = (RBRZXStation)scheduleObject;
		for(int i = 0; i < copyToZones.length; i++) {
			if(copyToZones[i]) {
				// COPYING is set only when at least one zone is selected, so the reply handling
				// switches mode only when copies are actually sent.
				updateType = ProgramEditPresenter.UpdateType.COPYING;
				int stationNumber = i+1;
				if(stationNumber >= scheduleToCopy.getStationNumber()) {
					stationNumber += 1;
				}
				
				RBRZXStation station = (RBRZXStation) getController().getStationWithNumber(stationNumber);
        		station.setEnabled(true);
                station.copyScheduleFrom(scheduleToCopy);
                
                // Each copy raises the counter that set-schedule replies count down in
                // didUpdateDataFromRPC.
                schedulesToCopyCount += 1;
        		ControllerManager.getInstance().updateStationsAndPrograms(getController());

        		sendSetScheduleCommands(station, null);
				
				// The flow and soil info request for each copied zone is issued without a pending
				// entry.
				RPCRequestManager.getInstance().setProgramInfo(station.getStationNumber(), station.getFrequency().flowRate, station.getFrequency().flowUnit, station.getFrequency().soil, this);
				performedCopies = true;
			} 
		}
        // Runs even when nothing was selected, so a weather-mask request is sent and tracked
        // either way.
        setWeatherAdjustmentMaskForStations();
        
        return performedCopies;
	}
	
	/**
	 * Send the set schedule commands for a program or an (RZX) station.
	 * @param programRequests		Optional list of special requests to the controller
	 */
	protected void sendSetScheduleCommands(RBScheduleObject scheduleObject, ArrayList<String> programRequests) {
		try {
			if (getController().getType().isProgramBased()) {
				final RBProgram program = (RBProgram)scheduleObject;
				// Program commands run inside requestOnReconnect from the base presenter, with the
				// controller's network info, so they are issued when that runnable executes rather
				// than immediately.
				requestOnReconnect(getController().getControllerInfo().getNetworkInfo(), new Runnable() {
					@Override
					public void run() {
						try {
							sendMEScheduleCommands(program, programRequests);
						} catch (Exception ex) {
                            view.onRPCcommunicationFailure(ZaltaTroApplication.getContext().getString(R.string.unknownError));
						}
					}
				});
			} else {
				// For per-zone seasonal adjust controllers, the weather mask request is issued
				// before the schedule.
				if (getController().getType().isSupportsSAByZone()) {
	                setWeatherAdjustmentMaskForStations();
            	}
				
				final RBStation station = (RBRZXStation)scheduleObject;
				// The set-schedule command is built now, from the station's current data, but sent
				// only inside the reconnect runnable.
				final String setScheduleCommand = ((RZXSIPProcessing)getController().getCustomSIPProcessing()).createSetScheduleCommand(station.getStationNumber());
				requestOnReconnect(getController().getControllerInfo().getNetworkInfo(), new Runnable() {
					@Override
					public void run() {
						try {
						pendingResponses.add(RPCCall.TUNNEL_SIP);
						RPCRequestManager.getInstance().createCustomCommandRequest(setScheduleCommand, ProgramEditPresenterImpl.this);
						} catch (Exception ex) {
                            view.onRPCcommunicationFailure(ZaltaTroApplication.getContext().getString(R.string.unknownError));
						}
					}
				});

				// This extra request is sent immediately, outside the reconnect runnable, and its
				// payload depends on the controller's rainSensor flag.
				if (getController().type == ControllerType.ST8X_WF || getController().type == ControllerType.ESP_RZXe) {
					try {
						pendingResponses.add(RPCCall.TUNNEL_SIP);
						RPCRequestManager.getInstance().createCustomCommandRequest(getController().rainSensor ? "21000000" : "210000980" , this);
					} catch (Exception ex) {
                        view.onRPCcommunicationFailure(ZaltaTroApplication.getContext().getString(R.string.unknownError));
					}
				}
			}
		} catch (Exception ex) {
            view.onRPCcommunicationFailure(ZaltaTroApplication.getContext().getString(R.string.unknownError));
		}
	}
	
	public boolean validRunTime() {
		boolean validRun = false;
		// A program is valid if any station row has a run time above 0; an empty row list gives
		// false.
		if (getController().getType().isProgramBased()) {
			RBProgram program = ((RBProgram)(scheduleObject));
			ArrayList<RBStationProgram> stationScheduleDatas = program.getStationProgramList();
			for (int i=0;i<stationScheduleDatas.size();i++) {
				RBStationProgram stationScheduleData = stationScheduleDatas.get(i);
				if (stationScheduleData.getRunTime() > 0) {
					validRun = true;
					break;
				}				
			}
		} else {
			if (((RBRZXStation)(scheduleObject)).getRunTime() >0) {
				validRun = true;
			}			
		}
		return validRun;
	}

	public String getRunTimeStr(int softwareSA, int runTime) {
		// The adjusted time is runTime × SA / 100, rounded up through the +0.499 bias; e.g. 10 min
		// at 55% gives 5.5 + 0.499 = 5.999, rounded to 6, and 10 min at 100% gives 10.499, rounded
		// to 10.
		int fSA = Math.round(runTime * (float)softwareSA / 100.0f + 0.499f);
		// Adjusted values of 600 minutes or more (fSA / 60 above 9) are displayed as 540; e.g. 360
		// min at 200% is 720, shown as 540.
		int range = (fSA/60) > 9 ? 540 : fSA;
		return ZaltaTroApplication.getContext().getString(R.string.seperatedRuntimes, StringUtils.formatRunTimeStr(runTime),StringUtils.formatRunTimeStr(range));
	}

	@Override
	public RBSoil getSoilType() {
		return scheduleObject.getFrequency().soil;
	}
    
    @Override
	public void onDayCycleChanged (int daysRemaining, int minValue) {
    	int maxDaysRemaining;

    	// For zones the cycle is minValue + 1 and days remaining must stay below it, so with
    	// minValue 2 the cycle is 3 and a daysRemaining of 3 resets to 2; programs use minValue +
    	// 2 and keep daysRemaining unchanged.
    	if (!getController().getType().isProgramBased()) {
            maxDaysRemaining = minValue + 1;
            if (daysRemaining >= maxDaysRemaining){
    			daysRemaining = minValue;
            }
        } else {
        	maxDaysRemaining = minValue + 2;
        }

        scheduleObject.getFrequency().setCyclicDays(maxDaysRemaining);

		view.onDayCycleChanged(daysRemaining, maxDaysRemaining);
	}
    
    @Override
	public void onDaysRemainingChanged(int maxDaysRemaining, int minValue) {
        // Reads the cycle length currently stored, so onDayCycleChanged must have set it before
        // this clamp is meaningful.
        int daysRemaining = scheduleObject.getFrequency().getCyclicDays();
        int value = maxDaysRemaining;

        if (!getController().getType().isProgramBased()){
        	// Zone days remaining are clamped below the cycle length, e.g. a cycle of 3 turns a
        	// request of 5 into 2; program values are stored unchanged.
        	if (value >= daysRemaining)
                value = daysRemaining - 1;
        }

        scheduleObject.getFrequency().setDaysRemaining(value);

        view.onDayCycleChanged(value, daysRemaining);
	}
    
    /**
     * call back when custom days pressed on custom frequency
     * 
     * @param tag, index
     * 
     */
    @Override
	public void onDaySet(Object tag, int index) {
		// Toggles the chosen weekday; index must be within the custom-days array.
		scheduleObject.getFrequency().getCustomDays()[index] = !(scheduleObject.getFrequency().getCustomDays()[index]);
        
		int dayCount = 0;
        // The count assumes the custom-days array has at least 7 entries, one per weekday.
        for(int i=0; i<7; i++)  {
            if(scheduleObject.getFrequency().getCustomDays()[i]) {
            	dayCount++;
        	}
        }

        view.onDaySelected(tag, scheduleObject.getFrequency().getCustomDays()[index], dayCount);
    }
    
	@Override
	public void onTimeSet(Object tag,int hourOfDay, int minute) {
        int remainder;
        // LCR-series controllers snap minutes to the nearest 10, rounding up from 5 (14 gives 10,
        // 15 gives 20); the others snap to 15-minute steps, rounding up from 7 (6 gives 0, 7 gives
        // 15, 52 gives 60).
        if (getController().getType().isInLCRSeries()) {
        	remainder = minute % 10;
            if (remainder >= 5) {
                minute = minute + (10 - remainder);
            } else {
                minute = minute - remainder;
            }        	
        } else {
        	remainder = minute % 15;
            if (remainder >= 7) {
                minute = minute + (15 - remainder);
            } else {
                minute = minute - remainder;
            }
        }
        
        // Rounding can produce minute 60; for most hours hour × 60 + 60 still lands on the next
        // hour (10:53 becomes 660, which is 11:00), but 23:60 would reach 1440, so it wraps to
        // midnight.
        if (hourOfDay ==23 && minute==60) {
            minute=0;
            hourOfDay = 0;
        }
        
        int startMinutes = (hourOfDay*60)+minute;

        // Zones compare against all stored start times, programs only against valid ones; a new
        // time is accepted into the first invalid slot, and a duplicate is rejected with a null
        // slot and 0.
        if (!getController().getType().isProgramBased()) {
            boolean exist = false;
            ArrayList<RBStartTime> startTimeObjects = scheduleObject.getStartTimes();
            for (RBStartTime startTime : startTimeObjects) {
            	if (startTime.getMinutesFromMidnight() == startMinutes) {
            		exist = true;
                    break;
                }
            }
            if (!exist) {
            	RBStartTime invalidStartTime = scheduleObject.getFirstInvalidStartTime();
                view.onStartTimeChecked(tag, true, invalidStartTime, startMinutes);
            } else {
                view.onStartTimeChecked(tag, false, null, 0);
            }
        } else {
        	ArrayList<RBStartTime> startTimeDatas = scheduleObject.getVaildStartTimes();
        	if (!startTimeDatas.isEmpty()) {
            	boolean exist = false;
	        	for (RBStartTime startTime : startTimeDatas) {
	            	if (startTime.getMinutesFromMidnight() == startMinutes) {
	            		exist = true;
	                    break;
	                }
	            }
	            if (!exist) {
                	RBStartTime invalidStartTime = scheduleObject.getFirstInvalidStartTime();
	                view.onStartTimeChecked(tag, true, invalidStartTime, startMinutes);
	            } else {
	                view.onStartTimeChecked(tag, false, null, 0);
	            }
	        } else {
            	RBStartTime invalidStartTime = scheduleObject.getFirstInvalidStartTime();
	            view.onStartTimeChecked(tag, true, invalidStartTime, startMinutes);
	        }
        }
	}

	@Override
	public void onSetStartTimes() {
		if (!scheduleObject.getVaildStartTimes().isEmpty()) {
	        // Sorts the stored start times, then lays the valid ones out three per row, so index i
	        // goes to row i / 3 and column i % 3; e.g. the fourth time lands in row 1, column 0.
	        Collections.sort(scheduleObject.getStartTimes());
	        for(int i = 0; i < scheduleObject.getVaildStartTimes().size(); i++){
	            RBStartTime startTime = scheduleObject.getVaildStartTimes().get(i);
	            view.showStartTime(startTime, i / 3, i % 3);            
	        }
        }       
        // Called even when there are no valid start times, so the view can still show empty slots
        // up to the type's maximum.
        view.showStartTimes(scheduleObject,getController().getType().getMaximumStartTimes());

	}
	
    /**
     * @return names of all zones except the edited one
     */
    @Override
	public String[] onShowOtherZones() {
    	// Builds labels for zone numbers 1 to n, skipping the edited zone, and so assumes zones
    	// are numbered contiguously; e.g. four zones with zone 2 being edited give the labels for
    	// 1, 3 and 4.
    	int number = getController().getStations().size();
        String[] zones = new String[number-1];
        RBStation station = (RBRZXStation)scheduleObject;
        int j = 0;
        int i = 1;
        String zoneString = ZaltaTroApplication.getContext().getString(R.string.zone);
        // LX controllers use a different label resource for the zone prefix.
        if (getController().getType().isLXController()) {
            zoneString = ZaltaTroApplication.getContext().getString(R.string.zone_number);
        }
        while (j < number - 1) {
            if (i != station.getStationNumber()) {
                zones[j] = String.format("%s %d", zoneString, i);
                j++;
            }
            i++;
        }
        
        return zones;
	}

	@Override
	public RBFrequency onFrequencyChanged(RBFrequency.FrequencyType frequencyType) {
		RBFrequency frequency;
		// Without a loaded schedule, a new frequency is returned that is not attached to any
		// schedule, so later edits to it are not saved.
		if (scheduleObject!=null) {
			frequency = scheduleObject.getFrequency();
			frequency.setType(frequencyType);
		}else {
			frequency = new RBFrequency();
			frequency.setType(frequencyType);
		}
		return frequency;
	}

	@Override
		public ArrayList<RBStation> onProgramStationsError() {
		// Returns the enabled stations for the view to use when reporting a program-stations
		// error.
		return getController().getEnabledStations();
	}
   @Override
    public void onCancel(Runnable onCancelSuccess) {
		RBController newController = ControllerManager.getInstance().getController(getController().getId());
		// Same reload as cancel(): the presenter's controller is replaced with the stored one,
		// when present, before the callback runs.
		RBController revertController = ControllerManager.getInstance().getController(getController().getId());
        if(revertController != null) {
            setController(revertController);
        }
      onCancelSuccess.run();

    }


    @Override
    public void onFlowRateUnitChanged (int flowRateUnit) {
	    // Only the in-memory frequency changes; the new unit reaches the controller on the next
	    // save().
	    scheduleObject.getFrequency().flowUnit = flowRateUnit;
    }
}
