/*
 * Saves an edited program to a controller that takes universal transport messages, and also loads
 * per-station cycle and soak minutes from it. The save sends frequency, start times, run times and
 * cycle/soak as a chain in which each reply sends the next step. The state field records which
 * reply is awaited. handleCustomSIPCommands advances it, lowers the shared command count kept by
 * UniversalRequestManager, and arms a timer task that moves on by itself if no reply comes within
 * a few seconds. SIP replies that are not universal transport messages go to the parent presenter.
 */
package com.zaltatro.presenter;

import android.content.Context;

import com.zaltatro.R;
import com.zaltatro.common.AnalyticsScreens;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.rainbirdlib.Solem.ble.Log;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBFrequency;
import com.zaltatro.rainbirdlib.model.RBProgram;
import com.zaltatro.rainbirdlib.model.RBProgramBasedController;
import com.zaltatro.rainbirdlib.model.RBSoil;
import com.zaltatro.rainbirdlib.model.RBStartTime;
import com.zaltatro.rainbirdlib.model.RBStation;
import com.zaltatro.rainbirdlib.model.RBStationProgram;
import com.zaltatro.rainbirdlib.rpc.RPCCall;
import com.zaltatro.rainbirdlib.rpc.RPCRequestManager;
import com.zaltatro.rainbirdlib.rpc.RPCResponse;
import com.zaltatro.rainbirdlib.sipCommands.SIPCommandKeys;
import com.zaltatro.rainbirdlib.universal.UniversalPayloadResponse;
import com.zaltatro.rainbirdlib.universal.UniversalRequestManager;
import com.zaltatro.rainbirdlib.universal.UniversalResponseProcessor;
import com.zaltatro.rainbirdlib.universal.dto.RBCycleSoakRequestResponse;
import com.zaltatro.rainbirdlib.universal.dto.RBFrequencyRequest;
import com.zaltatro.rainbirdlib.universal.dto.RBStartTimesRuntimesRequest;

import callbacks.ProgramEditView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ProgramEditUniPresenterImpl extends ProgramEditPresenterImpl {
    /**
     * Rebuilt on every reply from the controller's current type before the payload is parsed.
     */
    private UniversalResponseProcessor universalResponse;
	private static final String TAG = ProgramEditUniPresenterImpl.class.getSimpleName();
	/**
	 * One timer serves every fallback task, so the state field is written from the timer's thread
	 * as well as from the reply path.
	 */
	private final Timer commandTimer = new Timer();
	private  PresenterState state;
	/**
	 * Built by save and reused by the start-time and run-time steps, so the chain depends on save
	 * having run first.
	 */
	private RBStartTimesRuntimesRequest runtimeStartTimeRequest;
	private RBCycleSoakRequestResponse cycleSoakRequest;
	/**
	 * The fallback for the step in flight; each later reply cancels it before it sends the next
	 * step.
	 */
	private TimerTask commandTask = null;

	/**
	 * Save steps follow in the order FrequencySave, StartTimes, RunTimes, CycleSoakSave;
	 * LoadingCycleSoakData is used only when cycle and soak values are read.
	 */
	private enum PresenterState {
		NONE,
		FrequencySave,
		StartTimes,
		RunTimes,
		CycleSoakSave,
		LoadingCycleSoakData;
	}


	public ProgramEditUniPresenterImpl(ProgramEditView view) {
		super(view);
	}

	/**
	 * Writes the payload into an app-private file, replacing any earlier content; a null payload
	 * leaves an empty file, and an IOException yields false.
	 */
	private boolean createScheduleJson(Context context, String payloadJsonString, String fileName) {
		boolean scheduleJsonCreated;
		try {
			FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			if(payloadJsonString != null)
				fos.write(payloadJsonString.getBytes());
			fos.close();
			scheduleJsonCreated = true;
		}
		catch (IOException ioException) {
			scheduleJsonCreated = false;
		}
		return scheduleJsonCreated;
	}

	private void handleCustomSIPCommands(RPCResponse response) {
		try {
			// The RPC result is JSON whose "data" string holds the universal payload; if that
			// field is missing, JSONException is caught below and reported as an unknown error.
			JSONObject data = new JSONObject(response.getResult());
			String dataField = data.getString("data");

			universalResponse = new UniversalResponseProcessor(getController().getType());

			Log.d(TAG, "ProgramEditUnitPresenterImpl::handleCustomSIPCommands dataString " + dataField);
			UniversalPayloadResponse uniPayload = universalResponse.processResponse(dataField);

			// An error payload ends the chain here, so no later step is sent from this reply.
			if(uniPayload != null && uniPayload.hasError) {
				view.onRPCcommunicationFailure(ZaltaTroApplication.getContext().getString(R.string.unknownError));
				return;
			}

			// Each reply uses up one command from the shared count; for example, a count of 3
			// drops to 2 before the step is chosen.
			int commands =  UniversalRequestManager.getInstance().getCommandCount();
			UniversalRequestManager.getInstance().setCommandCount(commands-1);

			switch(state) {
				case FrequencySave: {
					Log.d(TAG, "handleCustomSIPCommands::FrequencySave");
					state = PresenterState.StartTimes;
					UniversalRequestManager.getInstance().setStartTimes(getController(), runtimeStartTimeRequest, this);
					// If the start-times reply has not come within 4000 ms, this task keeps the
					// state at StartTimes and sends the run times itself.
					commandTask = new TimerTask() {
						@Override
						public void run() {
							state = PresenterState.StartTimes;

							Log.d("ProgramEditTimer", "Running next command due to no response:StartTimes");

							UniversalRequestManager.getInstance().setRuntimes(getController(), runtimeStartTimeRequest, ProgramEditUniPresenterImpl.this);
						}
					};

					commandTimer.schedule(commandTask, 4000);
					break;
				}
				case StartTimes: {
					Log.d(TAG, "handleCustomSIPCommands::StartTimesSave");
					// Cancelling and then purging removes the pending fallback from the timer
					// queue so that it cannot send a duplicate step.
					commandTask.cancel();
					commandTimer.purge();
					state = PresenterState.RunTimes;
					UniversalRequestManager.getInstance().setRuntimes(getController(), runtimeStartTimeRequest, this);
					// If the run-times reply has not come within 4000 ms, this fallback moves to
					// CycleSoakSave and sends the cycle/soak request.
					commandTask = new TimerTask() {
						@Override
						public void run() {
							state = PresenterState.CycleSoakSave;
							Log.d("ProgramEditTimer", "Running next command due to no response:RunTimesSave");
							UniversalRequestManager.getInstance().setCycleSoak(getController(), cycleSoakRequest, ProgramEditUniPresenterImpl.this);
						}
					};
					commandTimer.schedule(commandTask, 4000);
					break;
				}
				case RunTimes: {
					Log.d(TAG, "handleCustomSIPCommands::RunTimesSave");
					commandTask.cancel();
					commandTimer.purge();
					state = PresenterState.CycleSoakSave;
					UniversalRequestManager.getInstance().setCycleSoak(getController(), cycleSoakRequest, this);
					// The last fallback sends nothing more; after 6000 ms it only reports SAVING
					// with whatever command count remains.
					commandTask = new TimerTask() {
						@Override
						public void run() {
							Log.d("ProgramEditTimer", "Running next command due to no response:SAVING");
							view.onScheduleUpdated(UpdateType.SAVING, UniversalRequestManager.getInstance().getCommandCount());
						}
					};
					commandTimer.schedule(commandTask, 6000);
					break;
				}
				case CycleSoakSave: {
					Log.d(TAG, "handleCustomSIPCommands::CycleSoakSave");
					commandTask.cancel();
					commandTimer.purge();
					// This reply has already been subtracted, so a remaining count of 0 or 1
					// reports the save as finished with 0; a larger count reports nothing here.
					if(UniversalRequestManager.getInstance().getCommandCount() <= 1){
						view.onScheduleUpdated(UpdateType.SAVING, 0);
					}
					break;
				}
				case LoadingCycleSoakData: {
					Log.d(TAG, "handleCustomSIPCommands::LoadingCycleSoakData");

					// Entry i of the arrays belongs to station number i+1, and station numbers
					// with no station are skipped; onCycleSoakLoaded is called even when the
					// payload holds no values.
					if(uniPayload != null && uniPayload.responseObjects != null && uniPayload.responseObjects.size() > 0) {
						RBCycleSoakRequestResponse cycleSoakRequestResponse = (RBCycleSoakRequestResponse) (uniPayload.responseObjects.get(0));

						for(int i=0; i<cycleSoakRequestResponse.cycleMinutes.length; i++) {
							RBStation currentStation = getController().getStationWithNumber(i+1);
							if(currentStation != null) {
								currentStation.getFlow().cycleMinutes = cycleSoakRequestResponse.cycleMinutes[i];
								currentStation.getFlow().soakMinutes = cycleSoakRequestResponse.soakMinutes[i];
							}
						}
					}
					((ProgramEditView) view).onCycleSoakLoaded();
					break;
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			view.onRPCcommunicationFailure(ZaltaTroApplication.getContext().getString(R.string.unknownError));
		}
	}

	@Override
	public void didUpdateDataFromRPC(RPCCall type, RPCResponse response) {
		// The call is removed from the pending set before dispatch, whatever the reply type.
		pendingResponses.remove(type);
		if (type == RPCCall.TUNNEL_SIP) {
			SIPCommandKeys responseCommand = getResponseCommand(response);
			handleSIPResponse(responseCommand, response);
		}
	}

	@Override
	protected void handleSIPResponse(SIPCommandKeys command, RPCResponse response) {
		// Only universal transport replies enter the save/load chain.
		if(command == SIPCommandKeys.UNIVERSAL_MESSAGE_TRANSPORT_RESPONSE) {
			handleCustomSIPCommands(response);
		}
		else
			super.handleSIPResponse(command, response);
	}


	@Override
	public void loadCycleAndSoakZone() {
		// The state is set inside the runnable, so it changes only when the request is sent after
		// the reconnect.
		requestOnReconnect(getController().getControllerInfo().getNetworkInfo(), new Runnable() {
			@Override
			public void run() {
				state = PresenterState.LoadingCycleSoakData;
				UniversalRequestManager.getInstance().getCycleSoak(getController(), ProgramEditUniPresenterImpl.this);
			}
		});

	}

	@Override
	public void reloadController( long id, long programId, long stationId) {
		super.reloadController(id, programId, stationId);
	}

	@Override
	public void save(String name, int flow, int flowUnit, RBSoil.SoilType soilType) {
		try {
			// updateType is set first so the parent's reply handling treats later replies as part
			// of a save.
			updateType = UpdateType.SAVING;
			final RBProgram schedule = (RBProgram) scheduleObject;
			RBFrequency frequency = scheduleObject.getFrequency();

			frequency.soil.Type = soilType;
			frequency.flowRate = flow;
			frequency.flowUnit = flowUnit;

			//save to the controller
			if (getController().getControllerInfo().isSupportingWatersense()) {
				if (!getController().getType().isESP2WIRE())
				{
					pendingResponses.add(RPCCall.SET_PROGRAM_INFO);
					RPCRequestManager.getInstance().setProgramInfo(schedule.getNumber(), scheduleObject.getFrequency().flowRate, frequency.flowUnit, frequency.soil, this);
				}
			}

			// The pending set is emptied here, so it only holds what this save adds from this
			// point on.
			pendingResponses.clear();

			if (getController().getControllerInfo().isSupportingWatersense()) {
				pendingResponses.add(RPCCall.SET_PROGRAM_INFO);
				RPCRequestManager.getInstance().setProgramInfo(schedule.getNumber(), scheduleObject.getFrequency().flowRate, frequency.flowUnit, frequency.soil, this);
			}

			// fill in the start and end times
			runtimeStartTimeRequest = new RBStartTimesRuntimesRequest(getController().getType());
			// The request uses a zero-based program index, and start equals end, so it covers one
			// program; for example, program 2 gives 1 to 1.
			runtimeStartTimeRequest.programStart = schedule.getNumber()-1;
			runtimeStartTimeRequest.programEnd = schedule.getNumber()-1;
			cycleSoakRequest = new RBCycleSoakRequestResponse(getController());

			schedule.setName(name);
			ArrayList<RBStartTime> startTimes = schedule.getStartTimes();
			int startCount = startTimes.size();
			runtimeStartTimeRequest.startTimesCount = startCount;
			for(int i = 0; i < startCount; ++i ){
				RBStartTime startTime = startTimes.get(i);
				// Each start time goes into the row for this program as minutes from midnight; for
				// example, 06:30 becomes 390.
				runtimeStartTimeRequest.startTimes[schedule.getNumber() - 1][i] = startTime.getMinutesFromMidnight();
			}

			// set the station run times
			runtimeStartTimeRequest.stationStart = 0;
			runtimeStartTimeRequest.stationEnd = 0;
			ArrayList<RBStationProgram> stationProgramList = schedule.getStationProgramList();
			int count = stationProgramList.size();
			for(int i = 0; i < count; ++i ){
				RBStationProgram stationProgram = stationProgramList.get(i);
				RBStation station = getController().getStationWithId(stationProgram.getStationId());
				if(station != null) {
					// The run-time slot is indexed by station number minus one and holds the run
					// time multiplied by 60; for example, station 3 with 10 gives runTimes[2] =
					// 600.
					runtimeStartTimeRequest.runTimes[station.getStationNumber() - 1] = stationProgram.getRunTime() * 60;
					// stationEnd ends as the zero-based index of the highest station in the
					// program; for example, stations 2 and 5 give 1 and then 4.
					if(station.getStationNumber() > runtimeStartTimeRequest.stationEnd){
						runtimeStartTimeRequest.stationEnd = station.getStationNumber() - 1;
					}
				}
			}

			// The state must be FrequencySave before the first send, so that the frequency reply
			// moves the chain on to start times.
			state = PresenterState.FrequencySave;
			// The shared count starts from this chain, so commands other screens sent earlier do
			// not keep the save from finishing.
			UniversalRequestManager.getInstance().setCommandCount(0);

			// The number of stations the request covers; for example, stationEnd 4 and
			// stationStart 0 give 5.
			int count2 = runtimeStartTimeRequest.stationEnd+1 - runtimeStartTimeRequest.stationStart;
			UniversalRequestManager.getInstance().setScheduleFrequency(RBFrequencyRequest.frequencyToFrequencyRequest(getController().getType(), count2, scheduleObject), this);

			sendMESeasonalAdjustEnable();


			// The controller's own copy of the program with the same number is replaced; if no
			// program matches, the list is left as it is.
			int index = -1;
			ArrayList<RBProgram> programs = ((RBProgramBasedController) getController()).getPrograms();
			for (int i = 0; i < programs.size(); i++) {
				if (programs.get(i).getNumber() == schedule.getNumber()) {
					index = i;
					break;
				}
			}

			if (index > -1) {
				programs.set(index, schedule);
				((RBProgramBasedController) getController()).setPrograms(programs);
			}

			// The edited programs and stations are handed to the controller manager once the
			// requests have been queued.
			ControllerManager.getInstance().updateStationsAndPrograms(this.getController());

			ZaltaTro.sendAnalyticsEvent(AnalyticsScreens.editScheduleScreen, "Frequency " + frequency.getFrequencyString());
		}
		catch(Exception e) {
			view.onRPCcommunicationFailure(ZaltaTroApplication.getContext().getString(R.string.unknownError));
		}
	}

	/**
	 * Only the in-memory station's flow data changes; nothing is sent to the controller here.
	 */
	@Override
	public void setMaxCycle(int stationNumber, int maxCycleTime) {
		RBStation station = getController().getStationWithNumber(stationNumber);
		station.getFlow().cycleMinutes = maxCycleTime;
	}

	@Override
	public void setMinSoak(int stationNumber, int minSoakTime) {
		RBStation station = getController().getStationWithNumber(stationNumber);
		station.getFlow().soakMinutes = minSoakTime;
	}

	/**
	 * After the parent stores the run time, the view is told whether the program's run times are
	 * now valid.
	 */
	@Override
	public void setRuntimeDuration(int stationNumber, int runtime) {
		super.setRuntimeDuration(stationNumber, runtime);
		((ProgramEditView)view).setRunTimeValid(validRunTime());
	}
}
