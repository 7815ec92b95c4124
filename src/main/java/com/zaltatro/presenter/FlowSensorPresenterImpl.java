/*
 * Drives a flow sensor screen for one controller. Its methods queue SIP and universal requests
 * through RPCRequestManager and UniversalRequestManager, passing this object as the callback;
 * replies come back through didUpdateDataFromRPC into handleCustomSIPCommands, which decodes the
 * hex reply, updates the controller model and calls the view. Loading is chained: the flow sensor
 * data reply triggers a station flow rates request, and that reply stores learned rates. The state
 * field tells a save acknowledgement apart from loaded data. universalResponse must be built, by
 * loadFlowSensorData or learnFlow, before any universal reply arrives. Threshold, type and alarm
 * setters change only the controller object until a save call sends them.
 */
package com.zaltatro.presenter;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zaltatro.R;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.controllerType.ESPMESIPProcessing;
import com.zaltatro.rainbirdlib.database.FlowRBDataSource;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.ControllerQueueCommand.MeQueueCommandResponse;
import com.zaltatro.rainbirdlib.model.ControllerQueueCommand.QueueCommandResponse;
import com.zaltatro.rainbirdlib.model.NotificationSetting;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBFlow;
import com.zaltatro.rainbirdlib.model.RBProgramBasedController;
import com.zaltatro.rainbirdlib.model.RBStation;
import com.zaltatro.rainbirdlib.rpc.RPCCall;
import com.zaltatro.rainbirdlib.rpc.RPCRequestManager;
import com.zaltatro.rainbirdlib.rpc.RPCResponse;
import com.zaltatro.rainbirdlib.rpc.UpdateFromRPC;
import com.zaltatro.rainbirdlib.sipCommands.SIPCommandKeys;
import com.zaltatro.rainbirdlib.universal.UniversalPayloadResponse;
import com.zaltatro.rainbirdlib.universal.UniversalRequestManager;
import com.zaltatro.rainbirdlib.universal.UniversalResponseProcessor;
import com.zaltatro.rainbirdlib.universal.dto.RBFlowSensorDataRequestResponse;
import com.zaltatro.rainbirdlib.universal.dto.RBResponse;
import com.zaltatro.rainbirdlib.universal.dto.RBStationFlowRequestResponse;
import com.zaltatro.ui.uiHelpers.ControllerTimestamps;

import callbacks.FlowSensorView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FlowSensorPresenterImpl  extends BasePresenterImpl<FlowSensorView> implements FlowSensorPresenter,  UpdateFromRPC {


	private static final String TAG = FlowSensorPresenterImpl.class.getSimpleName();
	/**
	 * Only SAVING is compared anywhere here. It makes the next universal transport reply count as
	 * the save acknowledgement; with any other value that reply is parsed as loaded data, and the
	 * reply handler then resets the state to NONE.
	 */
	private PresenterState state = PresenterState.NONE;
	/**
	 * Decodes universal transport payloads for the controller's type. It stays null until
	 * loadFlowSensorData or learnFlow creates it, so a universal reply handled before then fails
	 * in processResponse and ends in the generic error shown by the catch.
	 */
	private UniversalResponseProcessor universalResponse = null;

	/**
	 * Sent with each save. setFlowSensor sets it true, the two-value saveFlowSensor ORs into it,
	 * and the four-value overload recomputes it.
	 */
	private boolean isFlowSensorDirty = false;

	/**
	 * Keeps the view in the inherited field. A controller must then be supplied through
	 * setController or loadController, since most methods read getController().
	 */
	public FlowSensorPresenterImpl(FlowSensorView view) {
		this.view = view;
	}


	private void loadFlowMonitorStatus() {
		RPCRequestManager.getInstance().getFlowMonitorStatus(this);
	}

	@Override
	public void loadFlowSensorData() {
		// The work is handed to requestOnReconnect together with the controller's network info.
		// The processor and the LOADING state are set inside the runnable, so they are in place
		// before the flow sensor data request goes out.
		requestOnReconnect(getController().getControllerInfo().getNetworkInfo(), new Runnable() {
			@Override
			public void run() {
				universalResponse = new UniversalResponseProcessor(getController().getType());

				state = PresenterState.LOADING_FLOW_SENSOR_DATA;
				UniversalRequestManager.getInstance().getFlowSensorData(getController(), FlowSensorPresenterImpl.this);
				// Also asks for learn status, active stations, the current zone's flow rate and
				// station flow rates. Universal replies are told apart by their class and SIP
				// replies by command code, not by state, so they may arrive in any order relative
				// to the sensor data reply.
				refreshLearnStatus();
			}
		});
	}

	@Override
	public void saveFlowSensor() {
		requestOnReconnect(getController().getControllerInfo().getNetworkInfo(), new Runnable() {
			@Override
			public void run() {
				// SAVING makes the handler treat the next universal reply as the save
				// acknowledgement rather than as sensor data.
				state = PresenterState.SAVING;

				RBFlowSensorDataRequestResponse setData = new RBFlowSensorDataRequestResponse(getController());
				// The request is built from the controller, and the dirty flag and both thresholds
				// are then copied into it explicitly.
				setData.isFlowSensorDirty = isFlowSensorDirty;
				setData.flowHighThreshold = getController().flowHighThreshold;
				setData.flowLowThreshold = getController().flowLowThreshold;
				UniversalRequestManager.getInstance().setFlowSensorData(setData, FlowSensorPresenterImpl.this);

			}
		});
		// This sits outside the runnable, so the change is recorded on every call, whenever
		// requestOnReconnect runs the runnable.
		ControllerTimestamps.recordControllerChange(getController());
	}

	@Override
	public void onSaveFlowSensor() {
	}


	@Override
	public void saveFlowSensor(float K, float offset) {
		// Floats are compared exactly, so any change at all (for example 1.0 to 1.01) makes the
		// flag true. A true left by setFlowSensor stays true because of the leading OR.
		isFlowSensorDirty = isFlowSensorDirty || getController().flowSensorKFactor != K || getController().flowSensorOffset != offset;
		getController().flowSensorKFactor = K;
		getController().flowSensorOffset = offset;
		saveFlowSensor();
	}

	@Override
	public void saveFlowSensor(float K, float offset, int low, int high) {
		// Here the flag depends only on these four values: it is true when any of them differs
		// from the controller's current value, for example low 20 changed to 25.
		isFlowSensorDirty = getController().flowSensorKFactor != K || getController().flowSensorOffset != offset || getController().flowLowThreshold != low || getController().flowHighThreshold != high;
		getController().flowSensorKFactor = K;
		getController().flowSensorOffset = offset;
		getController().flowLowThreshold = low;
		getController().flowHighThreshold = high;
		saveFlowSensor();
	}

	@Override
	public int DecreaseHighThreshold() {
		// Steps down by 5 with a floor of 105. For example, 120 gives 115 and 110 gives 105. Any
		// value under 110 is set to 105, even one already below 105 such as 100.
		if (getController().flowHighThreshold < 110) {
			getController().flowHighThreshold = 105;
		} else {
			getController().flowHighThreshold -= 5;
		}

		return getController().flowHighThreshold;
	}


	@Override
	public int DecreaseLowThreshold() {

		// Same scheme for the low threshold with a floor of 5: 20 gives 15, and 7 or 3 becomes 5.
		if (getController().flowLowThreshold < 10) {
			getController().flowLowThreshold = 5;
		} else {
			getController().flowLowThreshold -= 5;
		}
		return getController().flowLowThreshold;
	}


	@Override
	public int IncreaseHighThreshold() {
		// Steps up by 5 with a ceiling of 200: 150 gives 155, 195 gives 200, and any value above
		// 195 becomes 200.
		if (getController().flowHighThreshold > 195) {
			getController().flowHighThreshold = 200;
		} else {
			getController().flowHighThreshold += 5;
		}

		return getController().flowHighThreshold;
	}


	@Override
	public int IncreaseLowThreshold() {
		// Ceiling of 95 for the low threshold: 90 gives 95, and 92 or anything larger becomes 95.
		if (getController().flowLowThreshold > 90) {
			getController().flowLowThreshold = 95;
		} else {
			getController().flowLowThreshold += 5;
		}

		return getController().flowLowThreshold;
	}


	/**
	 * A 10-step scheme with a floor of 105: 130 gives 120, while 110 or less gives 105.
	 */
	public int OldDecreaseHighThreshold() {

		if (getController().flowHighThreshold - 100 <= 10) {
			getController().flowHighThreshold = 105;
		} else {
			getController().flowHighThreshold -= 10;
		}
		return getController().flowHighThreshold;
	}

	public int OldDecreaseLowThreshold() {
		// val is the distance below 100. For example: 100 or more gives 99; 97 loses 1 to 96; 95
		// and 10 lose 5, giving 90 and 5; 80 loses 10, giving 70; 5 or less is left unchanged.
		int val = 100 - getController().flowLowThreshold;

		if (val < 1) {
			getController().flowLowThreshold = 99;
		} else if (val < 5) {
			getController().flowLowThreshold -= 1;
		} else if (val == 5 || val == 90) {
			getController().flowLowThreshold -= 5;
		} else if (val < 95) {
			getController().flowLowThreshold -= 10;
		}

		return getController().flowLowThreshold;
	}

	public int OldIncreaseHighThreshold() {
		// val is the distance above 100. A value of 190 or more jumps to 200, and 105 or less
		// jumps to 110; otherwise it gains 10, so 150 gives 160.
		int val = getController().flowHighThreshold - 100;

		if (val >= 90) {
			getController().flowHighThreshold = 200;
		} else if (val <= 5) {
			getController().flowHighThreshold = 110;
		} else {
			getController().flowHighThreshold += 10;
		}

		return getController().flowHighThreshold;
	}

	public int OldIncreaseLowThreshold() {

		// val is the distance below 100. A value of 5 or less gains 5 (5 gives 10), and so does 90
		// (giving 95). A value of 95 or more is left unchanged. Everything else gains 10, for
		// example 50 gives 60 and 85 gives 95.
		int val = 100 - getController().flowLowThreshold;

		if (val >= 95 || val == 10) {
			getController().flowLowThreshold += 5;
		} else if (val <= 5) {
		} else if (val > 5) {
			getController().flowLowThreshold += 10;
		}

		return getController().flowLowThreshold;
	}

	@Override
	public void learnFlow() {
		// The flag is set first because station flow rate replies store rates only while it is
		// true.
		getController().isLearningFlow = true;
		// When some stations are already learned, only the unlearned ones are relearned. Their map
		// goes into the station flow request, and learn-by-station plus the view's started
		// callback happen only if the resulting zone mask is non-zero.
		if (getController().partialFlowLearned()) {

			boolean[] unlearnedAry = getController().getUnlearnedStationsMap();
			universalResponse = new UniversalResponseProcessor(getController().getType());

			//clear out the learning by station map
			RBStationFlowRequestResponse flowSetData = new RBStationFlowRequestResponse(getController(), unlearnedAry);
			UniversalRequestManager.getInstance().setStationFlowRate(getController(), flowSetData, FlowSensorPresenterImpl.this);

			if (flowSetData.enableZoneMask() != 0) {
				UniversalRequestManager.getInstance().setFlowLearnByStation(getController(), flowSetData, FlowSensorPresenterImpl.this);
				startLearningFlowPerZone();
			}
		} else {
			universalResponse = new UniversalResponseProcessor(getController().getType());
			// Otherwise learning starts from scratch: the learn state is reset, the flow monitor
			// is switched on, and then the full sequence is started. The START reply later calls
			// onLearnFlowStarted.
			UniversalRequestManager.getInstance().resetFlowLearn(getController(), FlowSensorPresenterImpl.this);

			RPCRequestManager.getInstance().setFlowMonitorStatus(true, FlowSensorPresenterImpl.this);
			RPCRequestManager.getInstance().startLearningFlowSequence(FlowSensorPresenterImpl.this);
		}
	}


	@Override
	public void cancelLearnFlow() {
		// The view and the learning flag are updated only when the cancel reply reaches
		// handleCustomSIPCommands.
		RPCRequestManager.getInstance().cancelLearningFlowSequence(FlowSensorPresenterImpl.this);
	}

	@Override
	public void setFlowMonitorStatus(boolean turnedOn) {
		// The local flag changes at once, before the controller answers; the set reply only calls
		// onFlowMonitorStatusSet.
		getController().setFlowMonitorEnabled(turnedOn);
		RPCRequestManager.getInstance().setFlowMonitorStatus(turnedOn, FlowSensorPresenterImpl.this);
	}


	@Override
	public void didUpdateDataFromRPC(RPCCall source, RPCResponse call) {
		// Only tunnelled SIP replies are decoded; any other source is ignored.
		switch (source) {
			case TUNNEL_SIP:
				handleCustomSIPCommands(call);
			default:
				break;
		}
	}

	@Override
	public void communicationFailure(RPCCall source, JSONObject call, String message) {
		// Clearing the state and the learning flag keeps a later reply from being taken as a save
		// acknowledgement or from storing learned rates.
		state = PresenterState.NONE;
		getController().isLearningFlow = false;
		view.showError(message);
	}


	@Override
	public void enableFlowNotifications(boolean enable) {
		// This list holds both flow codes whichever value enable has; enable itself is applied to
		// the matching local settings below.
		ArrayList<String> enabledCommands = new ArrayList<>();
		enabledCommands.add("NSN_FLOW_LOW");
		enabledCommands.add("NSN_FLOW_HIGH");

		ArrayList<NotificationSetting> notifications = getController().getNotificationSettings();

		// Every setting whose SIP command is one of the two flow codes is switched and marked as
		// needing an update, duplicates included.
		for (NotificationSetting notif : notifications) {
			if (notif.getSipCommand().equals("NSN_FLOW_LOW")) {
				notif.setEnabled(enable);
				notif.setNeedsUpdate(true);
			}

			if (notif.getSipCommand().equals("NSN_FLOW_HIGH")) {
				notif.setEnabled(enable);
				notif.setNeedsUpdate(true);
			}
		}

		getController().setNotificationSettings(notifications);
		saveController();

		String macAddress = getController().getControllerInfo().getNetworkInfo().getMacAddress();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ZaltaTroApplication.getContext());
		String notifToken = prefs.getString("notification_token", "");
		RPCRequestManager.getInstance().setNotifications(macAddress, enabledCommands, notifToken, FlowSensorPresenterImpl.this);
	}


	protected void handleCustomSIPCommands(RPCResponse data) {
		// A missing response or result is ignored without notice, while any parse or cast failure
		// below is caught and shown as the generic error.
		if (data == null || data.getResult() == null) return;

		try {
			JSONObject jObjectInner = new JSONObject(data.getResult());
			String value = jObjectInner.getString("data");
			// The data string is hex. Its first two characters give the command code; for an
			// acknowledgement, the next two give the acknowledged command, which then picks the
			// case. A code missing from the table leaves key null, and switching on null throws
			// into the catch.
			String commandCode = value.substring(0, 2);
			SIPCommandKeys key = SIPCommandKeys.codeToCommand.get(commandCode);
			String responseCode;
			if (key == SIPCommandKeys.ACKNOWLEDGE_RESPONSE) {
				responseCode = jObjectInner.getString("data").substring(2, 4);
				key = SIPCommandKeys.codeToCommand.get(responseCode);
			}

			switch (key) {
				case START_LEARN_FLOW_SEQUENCE_REQUEST:
				case START_LEARN_FLOW_SEQUENCE_RESPONSE:
					getController().isLearningFlow = true;
					getController().flowLearnProgress = 0;
					view.onLearnFlowStarted(getController());
					break;
				case CANCEL_LEARN_FLOW_SEQUENCE_REQUEST:
				case CANCEL_LEARN_FLOW_SEQUENCE_RESPONSE:
					view.onLearnFlowCancelled(getController());
					getController().isLearningFlow = false;
					break;
				case LEARN_FLOW_SEQUENCE_STATUS_REQUEST:
				case LEARN_FLOW_SEQUENCE_STATUS_RESPONSE:
					// Progress is one hex byte, so "3C" is 60. A value of 0xFF marks learning as
					// finished and clears the flag.
					String progressHex = value.substring(2, 4);
					getController().flowLearnProgress = Integer.parseInt(progressHex, 16);
					getController().isLearningFlow = getController().flowLearnProgress == 0xFF ? false : true;
					view.onLearnFlowStatusUpdated(getController());
					break;
				case FLOW_MONITOR_STATUS_RESPONSE:
					String flowMonitorStatus = value.substring(2, 4);
					// A byte of 01 means enabled and any other value means disabled. Learn status
					// is refreshed after the view is told.
					int status = Integer.parseInt(flowMonitorStatus, 16);
					getController().setFlowMonitorEnabled(status == 1 ? true : false);
					view.onFlowMonitorStatusLoaded(getController().isFlowMonitorEnabled());
					refreshLearnStatus();
					break;
				case FLOW_MONITOR_STATUS_SET_REQUEST:
					view.onFlowMonitorStatusSet();
					break;
				case UNIVERSAL_MESSAGE_TRANSPORT_RESPONSE: {

					// This needs universalResponse to have been built for this controller's type.
					UniversalPayloadResponse response = universalResponse.processResponse(value);

					if (response.hasError) {
						view.showError(ZaltaTroApplication.getContext().getString(R.string.unknownError));
					} else {
						// While SAVING, the reply is taken as the save acknowledgement and its
						// contents are not read. Otherwise the exact class of the first response
						// object decides how the reply is applied, so subclasses do not match.
						if (state == PresenterState.SAVING) {
							state = PresenterState.NONE;
							view.onFlowSensorSaved();
						} else {
							ArrayList<RBResponse> responses = response.responseObjects;
							if (responses != null && responses.size() > 0) {
								if (response.responseObjects.get(0).getClass() == RBFlowSensorDataRequestResponse.class) {

									RBFlowSensorDataRequestResponse resp = (RBFlowSensorDataRequestResponse) response.responseObjects.get(0);
									getController().flowHighAction = resp.flowHighAction;
									getController().flowLowAction = resp.flowLowAction;
									getController().flowSensorType = resp.flowSensorType;
									getController().flowLowThreshold = resp.flowLowThreshold;
									getController().flowHighThreshold = resp.flowHighThreshold;
									getController().flowHighSettleTime = resp.flowHighSettle;
									getController().flowLowSettleTime = resp.flowLowSettleTime;
									getController().flowSensorKFactor = resp.flowSensorKFactor;
									getController().flowSensorOffset = resp.flowSensorOffset;

									// Entry i belongs to station i + 1; entries with no matching
									// station are skipped.
									for (int i = 0; i < resp.flowLearnedByStation.length; i++) {
										RBStation station = getController().getStationWithNumber(i + 1);
										if (station != null) {
											station.getFlow().flowLearned = resp.flowLearnedByStation[i];
										}
									}

									// Fetching station flow rates continues the load chain. That
									// reply is recognised by its class, so the state reset at the
									// end of this case does not affect it.
									state = PresenterState.LOADING_FLOW_RATES;
									UniversalRequestManager.getInstance().getStationFlowRates(getController(), this);

								} else if (response.responseObjects.get(0).getClass() == RBStationFlowRequestResponse.class) {
									RBStationFlowRequestResponse resp = (RBStationFlowRequestResponse) response.responseObjects.get(0);
									for (int i = 0; i < resp.flowRates.length; i++) {
										RBStation station = getController().getStationWithNumber(i + 1);
										if (station != null) {
											float value2 = resp.flowRates[i];
											// Only positive rates, and only while learning, are
											// stored. Each is saved as learned, with the
											// controller's thresholds and high settle time, zero
											// expected deviation, high-flow shutdown on and
											// low-flow shutdown off, and the station's own cycle
											// and soak minutes. The float rate is truncated, so
											// 12.9 becomes 12.
											if (value2 > 0 && getController().isLearningFlow) {
												updateStationFlow(station.getStationNumber(), true, (int) value2, 0, getController().flowLowThreshold, getController().flowHighThreshold, getController().flowHighSettleTime, false, true, station.getFlow().cycleMinutes, station.getFlow().soakMinutes);
											}
										}
									}
									view.onStationFlowRatesLoaded(getController());
								}
							} else {
								int k = response.responseObjects.size();
							}
						}
					}

					// Every universal reply, errors included, returns the presenter to NONE.
					state = PresenterState.NONE;
				}
				break;
				case FLOW_MONITOR_RATE_RESPONSE:

					// The characters at index 2 and 3 give the zone as a hex byte, so "03" is zone
					// 3.
					currentLearningZone = Integer.parseInt(value.substring(2, 4), 16);
					// flow value is little-endian hex in thousandths, converted with the 15.8503 factor
					int temp1 = Integer.parseInt(value.substring(6, 8) + value.substring(4, 6), 16);
					// For example, characters "E803" at index 4 to 7 are swapped to 0x03E8 = 1000,
					// giving 1000 / 1000 * 15.8503 = 15.8503.
					currentStationFlow = (temp1) / (1000f) * 15.8503f;
					view.onFlowRateUpdated(currentLearningZone, currentStationFlow);
					break;

				case CURRENT_QUEUE_RESPONSE:
					// The cast requires the controller's SIP processing to be ESPMESIPProcessing.
					// Each queue entry is reported with its station, its remaining time and the
					// flow from the last FLOW_MONITOR_RATE reply.
					ESPMESIPProcessing sip = (ESPMESIPProcessing) getController().getCustomSIPProcessing();
					ArrayList<QueueCommandResponse> responses = sip.interpretCurrentQueueResponseME2(jObjectInner);
					if (responses != null) {
						for (int i = 0; i < responses.size(); i++) {
							MeQueueCommandResponse response = (MeQueueCommandResponse) responses.get(i);
							view.onLearnProgress(getController(), response.stationNum, response.getRemainingTime(), currentStationFlow);
						}

					} else {
						// If the reply cannot be interpreted, the queue is requested again with
						// argument 1.
						RPCRequestManager.getInstance().currentQueueRequest(1, this);
					}
					break;
				default:
					break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			view.showError(ZaltaTroApplication.getContext().getString(R.string.unknownError));
		}
	}


	@Override
	public void refreshLearnStatus() {
		try {
			// Sends four separate requests, and each reply returns through
			// handleCustomSIPCommands. An exception from any of them skips the rest, is reported
			// to analytics and shows the generic error.
			RPCRequestManager.getInstance().getLearnFlowStatus(FlowSensorPresenterImpl.this);
			RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.CURRENT_STATIONS_ACTIVE_REQUEST, this);
			// Uses the zone from the last flow rate reply, which is 0 before any has arrived.
			RPCRequestManager.getInstance().getFlowRate(currentLearningZone, this);
			UniversalRequestManager.getInstance().getStationFlowRates(getController(), this);

		} catch (Exception e) {
			ZaltaTro.sendAnalyticsException(TAG, "refresh", e);
			view.showError(ZaltaTroApplication.getContext().getString(R.string.unknownError));
		}
	}

	@Override
	public int setFlowSettlingTime(int time) {
		// Both settle times take the same value, with no range check, and the return value is the
		// one just stored.
		getController().flowLowSettleTime = time;
		getController().flowHighSettleTime = time;
		return getController().flowLowSettleTime;
	}


	@Override
	public void loadController(long pumpResourceId) {
		// An unknown id leaves the current controller and the view untouched.
		RBController controller = ControllerManager.getInstance().getController(pumpResourceId);
		if (controller != null) {
			setController(controller);
			view.onControllerLoaded(controller);
		}
	}

	@Override
	public void getFlowLearningStatus() {
	}


	@Override
	public void saveAllLearnedFlow() {
		// get the enabled stations
		List<RBStation> enabledStations = getController().getEnabledStations();

		for (int i = 0; i < enabledStations.size(); i++) {
			RBStation station = enabledStations.get(i);
			// Only learned stations are rewritten. Each keeps its expected flow, truncated to int,
			// but takes the controller's current thresholds and high settle time. The controller
			// itself is saved once, after the loop.
			if (station.getFlow().flowLearned) {
				updateStationFlow(station.getStationNumber(), true, (int) station.getFlow().expectedFlow, 0, getController().flowLowThreshold, getController().flowHighThreshold, getController().flowHighSettleTime, false, true, station.getFlow().cycleMinutes, station.getFlow().soakMinutes);
			}

		}

		saveController();
	}

	@Override
	public boolean changingFlowSensorWithLearning(int type) {

		// True only when the type actually changes and flow is already learned. The cast is
		// reached only when the type differs, and it then throws unless the controller is
		// program-based.
		return getController().flowSensorType != type && ((RBProgramBasedController) getController()).isFlowLearned();
	}

	@Override
	public boolean setFlowSensor(int type) {
		// Returns whether anything changed; an equal type leaves the dirty flag as it was.
		if (getController().flowSensorType != type) {
			getController().flowSensorType = type;
			isFlowSensorDirty = true;
			return true;
		}
		return false;
	}

	@Override
	public void setHighAlarmAction(int action) {
		getController().flowHighAction = action;
	}

	@Override
	public void setLowAlarmAction(int action) {
		getController().flowLowAction = action;
	}


	@Override
	public void resetControllerFlowLearning() {
	}

	@Override
	public void saveController() {
		// The controller is written first, then its stations and programs, both through
		// ControllerManager.
		ControllerManager.getInstance().updateController(getController());
		ControllerManager.getInstance().updateStationsAndPrograms(getController());
	}

	@Override
	public void startLearningFlowPerZone() {
		// Only marks learning as active and tells the view; no request is sent here.
		getController().isLearningFlow = true;
		view.onLearnFlowStarted(getController());
	}


	@Override
	public void updateStationFlow(int stationNumber, boolean learned, int expectedFlow, int expectedDeviation, int lowFlowDeviation, int highFlowDeviation, int settlingTime, boolean lowFlowShutdown, boolean highFlowShutdown, int cycleMinutes, int soakMinutes) {
		// The station must exist, because a null lookup makes getFlow throw. A flow with an id
		// above 0 is updated in place; otherwise a new flow row is created for the station's id
		// from the same arguments.
		RBStation station = getController().getStationWithNumber(stationNumber);
		RBFlow flow = station.getFlow();
		flow.flowLearned = learned;
		flow.expectedFlow = expectedFlow;
		flow.expectedDeviation = expectedDeviation;
		flow.lowFlowDeviation = lowFlowDeviation;
		flow.highFlowDeviation = highFlowDeviation;
		flow.settlingTime = settlingTime;
		flow.lowFlowShutdown = lowFlowShutdown;
		flow.highFlowShutdown = highFlowShutdown;
		flow.cycleMinutes = cycleMinutes;
		flow.soakMinutes = soakMinutes;
		FlowRBDataSource dataSource = new FlowRBDataSource();
		if (flow.getId() > 0) {
			dataSource.updateFlow(flow);
		} else {
			dataSource.createFlow(learned, expectedFlow, expectedDeviation, lowFlowDeviation, highFlowDeviation, settlingTime, lowFlowShutdown, highFlowShutdown, station.getId(), cycleMinutes, soakMinutes);
		}
	}


	private enum PresenterState {
		NONE,
		SAVING,
		LOADING_FLOW_SENSOR_DATA,
		LOADING_FLOW_RATES,
		LEARNING_FLOW
	}

	/**
	 * Zone and converted flow from the last FLOW_MONITOR_RATE reply. refreshLearnStatus reuses the
	 * zone, and queue progress reports reuse the flow.
	 */
	int currentLearningZone = 0;
	float currentStationFlow = 0;
}
