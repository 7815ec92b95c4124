/*
 * Runs as a bound Android service that loads one irrigation controller's state over RPC. Each
 * request goes out through the RPCRequestManager singleton with this object as the callback, and
 * replies come back through didUpdateDataFromRPC, which dispatches on the call type. Tunnel SIP
 * replies are decoded against the command that was sent and then switched on that command to
 * update the shared controller model. Several handlers send follow-up requests, so loading moves
 * forward as a chain of asynchronous request and reply steps rather than a single call. A network
 * status reply chooses between one server bundle of schedule and settings and a set of per-command
 * SIP requests. A schedule timestamp check decides whether the cached schedule still holds, and a
 * model check followed by a serial number check reports a match or mismatch to the IP-set
 * listener.
 */
package com.zaltatro.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zaltatro.R;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.controllerType.ESPTM2SIPProcessing;
import com.zaltatro.rainbirdlib.controllerType.RZXSIPProcessing;
import com.zaltatro.rainbirdlib.model.NotificationSetting;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBControllerInfo;
import com.zaltatro.rainbirdlib.model.RBFrequency;
import com.zaltatro.rainbirdlib.model.RBProgram;
import com.zaltatro.rainbirdlib.model.RBProgramBasedController;
import com.zaltatro.rainbirdlib.model.RBRZXStation;
import com.zaltatro.rainbirdlib.model.RBStation;
import com.zaltatro.rainbirdlib.rpc.RPCCall;
import com.zaltatro.rainbirdlib.rpc.RPCRequestManager;
import com.zaltatro.rainbirdlib.rpc.RPCResponse;
import com.zaltatro.rainbirdlib.rpc.RPCResponseManager;
import com.zaltatro.rainbirdlib.rpc.SIPRPCResponse;
import com.zaltatro.rainbirdlib.rpc.UpdateFromRPC;
import com.zaltatro.rainbirdlib.sipCommands.RPCTunnelSIP;
import com.zaltatro.rainbirdlib.sipCommands.SIPCommand;
import com.zaltatro.rainbirdlib.sipCommands.SIPCommandKeys;
import com.zaltatro.rainbirdlib.sipCommands.TunnelSIPResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ControllerLoaderService extends Service implements UpdateFromRPC {

	public static final String TAG = "ControllerLoaderService";

	private final IBinder binder = new LocalBinder();

	/**
	 * Selects which water budget the non-program-based path accepts. The value -1 means the
	 * controller-wide budget, and requestControllerWaterBudget resets it to -1. In both budget
	 * handlers, a reply is stored on the controller when this is -1 or the reply's code is 255.
	 */
	protected int waterBudgetIndex = -1;
	private ControllerType controllerType;
	protected int retryCount = 0;
	protected boolean stateRequested = false;
	/**
	 * When true, a network status reply with the internet up and recent enough stick firmware
	 * fetches the server bundle. Otherwise that reply clears this flag and loads through
	 * individual SIP commands.
	 */
	protected boolean schedulePending = false;
	/**
	 * Starts true and is overwritten by each network status reply that parses. loadControllerState
	 * also checks it before requesting weather and status.
	 */
	protected boolean internetUp = true;
	/**
	 * Holds the result the response manager returns for an irrigation state reply, whether that
	 * reply comes alone or inside the combined state reply.
	 */
	protected boolean irrigationActive = true;
	/**
	 * When set, each water budget reply also checks whether any weather correction is in use, and
	 * may switch off the ETO notification.
	 */
	protected boolean shouldDisableEtoNotification = false;
	/**
	 * Indexed by zero-based program code, so index 0 holds program number 1's seasonal adjust. It
	 * must be allocated before any per-program budget is stored.
	 */
	protected int[] seasonalAdjusts;
	/**
	 * Serial number the connected controller must report. A null value never matches, so it counts
	 * as a mismatch.
	 */
	private String expectedSerialNumber;
	/**
	 * Receives onIPset("") when validation succeeds, or onControllerMismatch with the mismatch
	 * kind and the value the controller returned.
	 */
	private RPCRequestManager.OnIPSetListener ipSetListener;
	/**
	 * Used by the model-and-version handler, for the stick client and the serial request. The
	 * other methods go through RPCRequestManager.getInstance().
	 */
	private RPCRequestManager requestManager;
	/**
	 * Model that every handler reads and mutates. It must be set before any reply arrives, because
	 * the handlers dereference it without a check.
	 */
	private RBController controller;

	@Override
	public IBinder onBind(Intent intent) {
		// Returns the same binder instance for every bind, so all clients share this service's
		// loading state.
		return binder;
	}

	public class LocalBinder extends Binder  {

	}

	private void handleCombinedState(TunnelSIPResponse response) {
	}


	/**
	 * Sends one GET_WATER_BUDGET request per program, codes 0 to count minus 1. For example, 3
	 * programs give codes 0, 1 and 2. Each reply returns through handleTunnelSipResponse to
	 * applyWaterBudget. The controller must be program-based for the cast to succeed. A request
	 * that throws is skipped and the loop goes on.
	 */
	private void requestWaterBudgetForAllPrograms() {

		int len = ((RBProgramBasedController) controller).getPrograms().size();
		for (int i = 0; i < len; i++) {
			try {
				RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.GET_WATER_BUDGET, i, this);
			} catch (Exception e) {
			}
		}
	}

	private void requestControllerWaterBudget() {

		// Setting -1 before the request makes the non-program-based branch of the budget handlers
		// accept the reply as the controller-wide value.
		waterBudgetIndex = -1;

		// 255 requests the controller-wide water budget
		RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.GET_WATER_BUDGET, 255, this);
	}

	protected void handleNonSipResponse(RPCResponse response) {
	}

	/**
	 * First step of controller validation: the model reported by the controller must equal the
	 * model expected for the selected type.
	 */
	protected void handleModelAndVersionResponse(TunnelSIPResponse response) {

		// A reply has arrived, so the stick client's count of timeouts starts again from zero.
		requestManager.getStickClient().setTimeoutsSeen(0);

		String modelId = response.getReturnedValues().get("modelID");

		// A null model ID fails this equals check and is reported as a model mismatch.
		if (controllerType.getModelId().equals(modelId)) {
			// LCR-series types skip the serial number check, and validation is reported as
			// successful at once.
			if (controllerType.isInLCRSeries()) {
				ipSetListener.onIPset("");
			} else {
				try {
					// The reply to this request comes back as SERIAL_NUMBER_REQUEST and is handled
					// by handleSerialNumberResponse. That handler finishes validation.
					requestManager.createCommandRequest(SIPCommandKeys.SERIAL_NUMBER_REQUEST, this);
				} catch (Exception e) {
				}
				// The message is shown as soon as the request is sent, before the serial number
				// reply arrives.
				showValidationMessage(ZaltaTroApplication.getContext().getString(R.string.validateSerial));
			}
		} else {
			ipSetListener.onControllerMismatch(RPCRequestManager.OnIPSetListener.ControllerMismatchType.MODEL_ID, modelId);
		}
	}

	@Override
	public void communicationFailure(RPCCall requestType, JSONObject paramObject, String information) {
	}

	/**
	 * Decides how the controller details are loaded: either from a single server bundle or through
	 * individual SIP commands.
	 */
	protected void handleNetworkStatusResponse(RPCResponse response)

	{
		Log.i(TAG, "****************** handleNetworkStatusResponse ");

		try {
			// If the result is not valid JSON, the exception is reported and internetUp keeps its
			// previous value.
			JSONObject result = new JSONObject(response.getResult());
			internetUp = result.getBoolean("internetUp");
		} catch (JSONException je) {
			ZaltaTro.sendAnalyticsException(TAG, "didUpdateDataFromRPC", je);
		}

		boolean firmwareSupportsLoad = controller.getControllerInfo().stickFirmwareFloat() >= ZaltaTro.MIN_STICK_FW_FOR_SERVER_LOAD;


		// For example, if the internet is up and a schedule is pending but the stick firmware is
		// below the minimum, the else branch runs. It clears the pending flag and loads over SIP.
		if (internetUp && schedulePending && firmwareSupportsLoad) {
			RPCRequestManager.getInstance().requestScheduleAndSettings(controller.getControllerInfo().getNetworkInfo().getMacAddress(), this);
		} else {
			schedulePending = false;
			loadControllerDetails();
		}

	}

	@Override
	public void didUpdateDataFromRPC(RPCCall requestType, RPCResponse response) {
		// Exceptions thrown by any handler are caught here, so a bad reply stops only its own
		// handling. Call types not listed are ignored.
		try {
			switch (requestType) {
				case TUNNEL_SIP: {
					handleTunnelSipResponse(response);
					break;
				}
				case GET_WIFI_PARAMS: {
					handleWifiParamsResponse(response);
					break;
				}
				case GET_NETWORK_STATUS: {
					handleNetworkStatusResponse(response);
					break;
				}

				case REQUEST_SCHEDULE_AND_SETTINGS: {
					handleScheduleAndSettingsResponse(response);
					break;
				}
				default:
					break;
			}
		} catch (Exception e) {
		}
	}

	protected void handleRainSensorResponse(TunnelSIPResponse response) {

		// Both rain sensor paths come here, the standalone reply and the combined state reply.
		HashMap<String, String> returnedValues = response.getReturnedValues();

		// sensorState is hex text, so "1A" parses to 26. A missing key or non-hex text throws to
		// the caller's catch.
		int rsCode = Integer.valueOf(returnedValues.get("sensorState"), 16);
	}

	/**
	 * Unpacks the server bundle. When the status is "good", each embedded SIP reply string is
	 * decoded as if it came from the controller. Any other status falls back to
	 * loadControllerDetails. Any exception ends processing silently, and no fallback runs.
	 */
	protected void handleScheduleAndSettingsResponse(RPCResponse response) {

		try {
			JSONObject responseObject = new JSONObject(response.getResult());

			if (responseObject.getString("status").equals("good")) {

				// One command object is reused for every decode. Its code is set just before each
				// decodeStringResult call, because decoding reads the command to know the reply
				// layout.
				SIPCommand command = new SIPCommand();

				JSONObject settings = new JSONObject(responseObject.getString("settings"));

				RPCResponseManager.getInstance().handleZipCodeSettings(controller, settings);

				RPCResponseManager.getInstance().handleWeatherAdjustmentSettings(controller, settings);

				// ***** get available stations info *****

				String idStationsEncoded = responseObject.getString(SIPCommandKeys.AVAILABLE_STATIONS_REQUEST.getCode() + String.format("%02X", (byte) 0x0));
				// Bundle keys are a command code followed by its argument as two uppercase hex
				// digits. For example, String.format("%02X", (byte) 0x01) adds "01".
				command.setCommand(SIPCommandKeys.AVAILABLE_STATIONS_REQUEST.getCode());
				TunnelSIPResponse dateParsedResponse = RPCTunnelSIP.decodeStringResult(idStationsEncoded, command);
				RPCResponseManager.getInstance().handleAvailableStationsResponse(controller, dateParsedResponse);

				// ***** get schedule timestamp *******
				String responseString = responseObject.getString(SIPCommandKeys.CONTROLLER_EVENT_TIMESTAMP_REQUEST.getCode() + String.format("%02X", (byte) 0x01));
				command.setCommand(SIPCommandKeys.CONTROLLER_EVENT_TIMESTAMP_REQUEST.getCode());
				TunnelSIPResponse parsedResponse = RPCTunnelSIP.decodeStringResult(responseString, command);
				HashMap<String, String> returnedValues = parsedResponse.getReturnedValues();
				// Stored so that a later CONTROLLER_EVENT_TIMESTAMP_REQUEST reply can be compared
				// with it to tell whether the schedule changed.
				long timestamp = Long.valueOf(returnedValues.get("timestamp"), 16);
				controller.scheduleTimestamp = timestamp;

				// The combined state entry is keyed by the command code alone, with no argument
				// digits.
				String responseStringCombined = responseObject.getString(SIPCommandKeys.COMBINED_CONTROLLER_STATE_REQUEST.getCode());
				command.setCommand(SIPCommandKeys.COMBINED_CONTROLLER_STATE_REQUEST.getCode());
				TunnelSIPResponse responseCombined = RPCTunnelSIP.decodeStringResult(responseStringCombined, command);
				handleCombinedState(responseCombined);
				JSONObject schedules = new JSONObject(responseObject.getString("schedule"));

				// Each name in the schedule object labels one schedule string, and all of them are
				// interpreted for these two types.
				JSONArray programLabels = schedules.names();

				if (controller.getType() == ControllerType.ST8X_WF2 || controller.getType() == ControllerType.ESP_RZXe2) {

					// This cast holds only if the controller's custom processing is the RZX
					// implementation. The same applies to the TM2 cast further down.
					RZXSIPProcessing customProcessing = (RZXSIPProcessing) controller.getCustomSIPProcessing();

					for (int i = 0; i < programLabels.length(); i++) {

						responseString = schedules.getString(programLabels.getString(i));

						customProcessing.interpretScheduleResponseString(responseString)
								.ordinal();

					}

					// Retrieve zone seasonal adjusts
					SIPCommandKeys zoneSAkey = SIPCommandKeys.GET_ZONES_SEASONAL_ADJUST_FACTOR;

					// This key ends in "FF", the two-hex-digit form of 255, which is the code used
					// when the live path requests these factors.
					responseString = responseObject.getString(zoneSAkey.getCode() + "FF");
					command.setCommand(zoneSAkey.getCode());
					parsedResponse = RPCTunnelSIP.decodeStringResult(responseString, command);
					returnedValues = parsedResponse.getReturnedValues();
					String saString = returnedValues.get("stationsSA");
					// Always yields 8 values. The loop below reads as many as there are enabled
					// stations, in the order getEnabledStations returns them.
					int[] zoneSA = parseStationSeasonalAdjust(saString);

					// save zone seasonal adjusts
					ArrayList<RBStation> enabledStations = controller.getEnabledStations();

					for (int i = 0; i < enabledStations.size(); i++) {
						enabledStations.get(i).setSeasonalAdjust(zoneSA[i]);
					}


				} else if (controller.getType().isUpgradedTM2()) {

					SIPCommandKeys wbKey = SIPCommandKeys.GET_WATER_BUDGET;

					responseString = responseObject.getString(wbKey.getCode() + String.format("%02X", (byte) 0x0));
					command.setCommand(wbKey.getCode());
					parsedResponse = RPCTunnelSIP.decodeStringResult(responseString, command);
					returnedValues = parsedResponse.getReturnedValues();
					int wb0 = Integer.valueOf(returnedValues.get("seasonalAdjust"), 16);

					responseString = responseObject.getString(wbKey.getCode() + String.format("%02X", (byte) 0x1));
					command.setCommand(wbKey.getCode());
					parsedResponse = RPCTunnelSIP.decodeStringResult(responseString, command);
					returnedValues = parsedResponse.getReturnedValues();
					int wb1 = Integer.valueOf(returnedValues.get("seasonalAdjust"), 16);

					responseString = responseObject.getString(wbKey.getCode() + String.format("%02X", (byte) 0x02));
					command.setCommand(wbKey.getCode());
					parsedResponse = RPCTunnelSIP.decodeStringResult(responseString, command);
					returnedValues = parsedResponse.getReturnedValues();
					int wb2 = Integer.valueOf(returnedValues.get("seasonalAdjust"), 16);

					JSONArray programKeys = schedules.names();

					ESPTM2SIPProcessing customProcessing = (ESPTM2SIPProcessing) controller.getCustomSIPProcessing();

					for (int i = 0; i < programKeys.length(); i++) {

						String programKey = programKeys.getString(i);

						// Only schedule keys beginning with "20" are interpreted, and all other
						// entries in the schedule object are skipped.
						if (programKey.startsWith("20")) {
							responseString = schedules.getString(programKey);

							customProcessing.interpretScheduleResponseString(responseString)
									.ordinal();

						}
					}

					// Code 0 maps to program number 1, code 1 to 2 and code 2 to 3. A program that
					// is absent leaves both its array slot and its model unchanged.
					RBProgram program = ((RBProgramBasedController) controller).getProgramWithNumber(1);
					if (program != null) {
						seasonalAdjusts[0] = wb0;
						program.setSeasonalAdjust(wb0);
					}

					program = ((RBProgramBasedController) controller).getProgramWithNumber(2);
					if (program != null) {
						seasonalAdjusts[1] = wb1;
						program.setSeasonalAdjust(wb1);
					}

					program = ((RBProgramBasedController) controller).getProgramWithNumber(3);
					if (program != null) {
						seasonalAdjusts[2] = wb2;
						program.setSeasonalAdjust(wb2);
					}

				}
				RBControllerInfo controllerInfo = controller.getControllerInfo();
				// With the MAC check complete, the plain weather request is used. Otherwise the
				// controller fingerprint is sent with it.
				if (controllerInfo.getNetworkInfo().isMacCheckComplete()) {
					RPCRequestManager.getInstance().requestWeatherAndStatus(controllerInfo.getNetworkInfo().getMacAddress(),
							controllerInfo.getCountryCode(), controllerInfo.getZipCode(), this);
				} else {
					RPCRequestManager.getInstance().requestWeatherAndStatusWithFingerprint(controllerInfo.getNetworkInfo().getMacAddress(),
							controllerInfo.getCountryCode(), controllerInfo.getZipCode(), controller.getFingerPrint(), this);
				}

			} else {
				loadControllerDetails();
			}

		} catch (Exception e) {
			String msg = String.format("%s", e);
		}

	}




/**
 * Succeeds only when the expected serial is non-null and equal to the reported one. The listener
 * is null-checked on both outcomes.
 */
protected void handleSerialNumberResponse(TunnelSIPResponse response) {

		String serialNumber = response.getReturnedValues().get("serialNumber");

			Log.d(TAG, expectedSerialNumber + " "  + serialNumber );

		if (expectedSerialNumber != null && expectedSerialNumber.equals(serialNumber)) {
			if (ipSetListener != null) {
				ipSetListener.onIPset("");
			}
		} else {
			if (ipSetListener != null) {
				ipSetListener.onControllerMismatch(RPCRequestManager.OnIPSetListener.ControllerMismatchType.SERIAL_NUMBER, serialNumber);
			}
		}
	}
	/**
	 * Decodes a tunnelled SIP reply against the command that produced it, then applies the result
	 * to the controller model. A decoded reply with a non-null error is dropped without further
	 * handling.
	 */
	protected void handleTunnelSipResponse(RPCResponse response) {
		try {
			if (response instanceof SIPRPCResponse) {
				SIPRPCResponse sipResponse = (SIPRPCResponse) response;
				SIPCommand sentCommand = sipResponse.getSentCommand();

				TunnelSIPResponse dateParsedResponse = RPCTunnelSIP.decodeTunnelSIPResponse(sipResponse.getResult(), sentCommand);

				if (dateParsedResponse.getError() == null) {
					// A command code missing from the map yields null. The toString call then
					// throws, and the catch at the end reports it.
					SIPCommandKeys command = SIPCommandKeys.codeToCommand.get(sentCommand.getCommand());

					Log.d(TAG, String.format("didUpdateDataFromRPC -handleTunnelCommandResponse-TUNNEL_SIP: %s", command.toString()));

					switch (command) {
						// One combined reply carries the date, rain sensor, irrigation state, rain
						// delay, water budget and time, and each is handled in turn.
						case COMBINED_CONTROLLER_STATE_REQUEST: {

							RPCResponseManager.getInstance().handleDateResponse(controller, dateParsedResponse);

							handleRainSensorResponse(dateParsedResponse);

							irrigationActive = RPCResponseManager.getInstance().handleIrrigationStateResponse(controller, dateParsedResponse);

							RPCResponseManager.getInstance().handleRainDelayResponse(controller, dateParsedResponse);

							controller.getType().isSupportsSAByController();
							// Code 0 on a program-based type starts the program-by-program budget
							// chain in handleWaterBudget2. The TM2 types pass 255, which stores
							// the global budget and requests every program at once.
							if (controller.getType() == ControllerType.ST8X_WF2 || controller.getType() == ControllerType.ESP_RZXe2) {
								handleWaterBudget2(dateParsedResponse, 0);
							} else if (controller.getType() == ControllerType.ESP_TM2 || controller.getType().isUpgradedTM2()) {
								handleWaterBudget2(dateParsedResponse, 255);
							}

							HashMap<String, String> returnedValues = dateParsedResponse.getReturnedValues();
							int hour = Integer.valueOf(returnedValues.get("hour"), 16);
							int minutes = Integer.valueOf(returnedValues.get("minute"), 16);
							// Stored as minutes since midnight. For example, hour "0E" and minute
							// "1E" give 14 * 60 + 30 = 870.
							controller.getControllerInfo().setTime(hour * 60 + minutes);

							break;
						}
						case AVAILABLE_STATIONS_REQUEST:
							RPCResponseManager.getInstance().handleAvailableStationsResponse(controller, dateParsedResponse);
							break;

						case CURRENT_RAIN_SENSOR_STATE:
							handleRainSensorResponse(dateParsedResponse);
							break;

						case CURRENT_TIME_REQUEST:
							RPCResponseManager.getInstance().handleTimeResponse(controller, dateParsedResponse);
							break;
						case CURRENT_DATE_REQUEST:
							RPCResponseManager.getInstance().handleDateResponse(controller, dateParsedResponse);

							break;

						case IRRIGATION_STATE_REQUEST:
							irrigationActive = RPCResponseManager.getInstance().handleIrrigationStateResponse(controller, dateParsedResponse);

							break;
						case RAIN_DELAY_REQUEST:
							RPCResponseManager.getInstance().handleRainDelayResponse(controller, dateParsedResponse);
							controller.getType().isSupportsSAByController();
							break;

						case CURRENT_STATIONS_ACTIVE_REQUEST:
							RPCResponseManager.getInstance().handleStationsActiveResponse(dateParsedResponse);

							break;
						case MODEL_AND_VERSION_REQUEST:
							handleModelAndVersionResponse(dateParsedResponse);
							break;

						case SERIAL_NUMBER_REQUEST:
							handleSerialNumberResponse(dateParsedResponse);
							break;

						case GET_ZONES_SEASONAL_ADJUST_FACTOR: {

							// Retrieve zone seasonal adjusts
							String saString = dateParsedResponse.getReturnedValues().get("stationsSA");
							int[] zoneSA = parseStationSeasonalAdjust(saString);

							ArrayList<RBStation> enabledStations = controller.getEnabledStations();

							for (int i = 0; i < enabledStations.size(); i++) {
								enabledStations.get(i).setSeasonalAdjust(zoneSA[i]);
							}


							break;
						}

						// A nonzero timestamp equal to the stored one means the cached schedule
						// still holds. Any other value, including 0, is stored and reported as a
						// schedule change.
						case CONTROLLER_EVENT_TIMESTAMP_REQUEST: {

							long timestamp = Long.valueOf(dateParsedResponse.getReturnedValues().get("timestamp"), 16);

							Log.d(TAG, String.format("******************** timestamp: %s,  controller-timestamp: %s", timestamp, controller.scheduleTimestamp));
							if (timestamp != 0 && timestamp == controller.scheduleTimestamp) {
								boolean hasCyclicPrograms = false;
								// Program-based types check their enabled programs, and the other
								// types check enabled stations. The first cyclic frequency found
								// ends the search.
								if (controller.getType().isProgramBased()) {
									ArrayList<RBProgram> programs = ((RBProgramBasedController) controller).getEnabledPrograms();
									for (RBProgram program : programs) {
										if (program.getFrequency().getType() == RBFrequency.FrequencyType.CYCLIC) {
											hasCyclicPrograms = true;
											break;
										}
									}
								} else {
									ArrayList<RBStation> stations = controller.getEnabledStations();
									for (RBStation station : stations) {
										// For types that are not program-based, each enabled
										// station must be an RBRZXStation or this cast throws.
										RBRZXStation rzxStation = (RBRZXStation) station;
										if (rzxStation.isEnabled() && rzxStation.getFrequency().getType() == RBFrequency.FrequencyType.CYCLIC) {
											hasCyclicPrograms = true;
											break;
										}
									}
								}

								// With a cyclic schedule present, completion is reported as true.
								// Otherwise TM2 types fetch every program's budget, and then the
								// rest of the state is requested.
								if (hasCyclicPrograms) {
									onScheduleCheckComplete(true);
								} else {

									controller.getType().isInLCRSeries();
									if (controller.getType().isTM2()) {
										requestWaterBudgetForAllPrograms();
									}

									loadControllerState();

								}
							} else {
								controller.scheduleTimestamp = timestamp;
								onScheduleCheckComplete(false);
							}
							break;
						}

						case GET_WATER_BUDGET: {

							// The program code comes back as hex, and applyWaterBudget maps it to
							// a program or to the controller-wide value.
							int programIndex = Integer.valueOf(dateParsedResponse.getReturnedValues().get("programCode"), 16);
							applyWaterBudget(dateParsedResponse, programIndex);

							break;
						}

						default:
							break;
					}
				}
			} else {
				handleNonSipResponse(response);
			}
		} catch (Exception e) {
			ZaltaTro.sendAnalyticsException(TAG, "handleTunnelCommandResponse", e);
		}
	}

	protected void handleWifiParamsResponse(RPCResponse response) {
		RPCResponseManager.getInstance().handleWifiParamResponse(controller, response);
	}
	/**
	 * Loads the details by individual SIP commands. Each reply returns through
	 * handleTunnelSipResponse under its own command case.
	 */
	protected void loadControllerDetails() {
		Log.i(TAG, "****************** loadControllerDetailsViaSip ");
		try {
			RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.AVAILABLE_STATIONS_REQUEST, this);

			if (controller.getType().isReportFirmwareNonUniversal()) {
				RPCRequestManager.getInstance().firmwareVersionRequest(this);
			}

			// Types with a combined state request get date, time, rain delay and irrigation state
			// in one reply. ESP_TM2v2 also asks separately for its rain sensor.
			if (controller.getType().isSupportsCombinedStateRequest()) {
				RPCRequestManager.getInstance().getControllerState(this);
				if (controller.getType() == ControllerType.ESP_TM2v2) {
					RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.CURRENT_RAIN_SENSOR_STATE, this);
				}
			} else {
				RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.CURRENT_TIME_REQUEST, this);
				RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.CURRENT_DATE_REQUEST, this);

				RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.RAIN_DELAY_REQUEST, this);

				RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.CURRENT_RAIN_SENSOR_STATE, this);

				RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.IRRIGATION_STATE_REQUEST, this);
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Called with true when an unchanged schedule contains cyclic programs. It is called with
	 * false when the timestamp changed, or when the per-program budget chain ends on a type other
	 * than TM2.
	 */
	protected void onScheduleCheckComplete(boolean b) {
	}


	/**
	 * Requests the water budget or zone factors, the stick settings, the weather and the active
	 * stations. Any exception stops the requests that remain.
	 */
	protected void loadControllerState() {
		Log.i(TAG, "****************** loadControllerStateViaSip ");
		try {
			if (controller.getType() == ControllerType.ST8X_WF2 || controller.getType() == ControllerType.ESP_RZXe2) {
				RPCRequestManager.getInstance().getZonesSeasonalAdjustFactor(255, this);
			} else if (controller.getType().isInLCRSeries()) {
				requestControllerWaterBudget();
			}

			// Sticks that support get-settings return all settings in one call. Older sticks need
			// separate zip code and weather mask requests.
			if (controller.getControllerInfo().isStickSupportsGetSettings()) {
				RPCRequestManager.getInstance().getStickSettings(this);
			} else {
				RPCRequestManager.getInstance().getZipCode(this);
				RPCRequestManager.getInstance().getWeatherAdjustmentMask(this);
			}


			RBControllerInfo controllerInfo = controller.getControllerInfo();
			// Weather and status need a route to the server, so they are skipped when the
			// controller is on its own access point or the internet is down.
			if (!RPCRequestManager.getInstance().isControllerOnAP() && internetUp) {
				if (controllerInfo.getNetworkInfo().isMacCheckComplete()) {
					RPCRequestManager.getInstance().requestWeatherAndStatus(controllerInfo.getNetworkInfo().getMacAddress(),
							controllerInfo.getCountryCode(), controllerInfo.getZipCode(), this);
				} else {
					RPCRequestManager.getInstance().requestWeatherAndStatusWithFingerprint(controllerInfo.getNetworkInfo().getMacAddress(),
							controllerInfo.getCountryCode(), controllerInfo.getZipCode(), controller.getFingerPrint(), this);
				}
			}

			RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.CURRENT_STATIONS_ACTIVE_REQUEST, this);

		} catch (Exception e) {
		}

	}


	/**
	 * Stores one GET_WATER_BUDGET reply. For program-based types, code 255 sets the
	 * controller-wide value unless the type ignores the global budget. A code below the program
	 * count sets program code+1. For example, with 3 programs code 2 sets program 3 and code 3 is
	 * ignored.
	 */
	protected void applyWaterBudget(TunnelSIPResponse response, int programCode) {
		try {
			int seasonalAdjust = Integer.valueOf(response.getReturnedValues().get("seasonalAdjust"), 16);

			Log.d(TAG, "waterBudgetIndex " + waterBudgetIndex +
					" seasonalAdjust " + seasonalAdjust + " programCode " + programCode);

			if (controller.getType().isProgramBased()) {
				if (programCode == 255) {
					// global budget
					if (controller.getType().ignoreGlobalWaterBudget() == false) {
						controller.setSeasonalAdjust(seasonalAdjust);
					}
				} else {

					RBProgramBasedController programBasedController = (RBProgramBasedController) controller;

					if (programCode < programBasedController.getPrograms().size()) {
						RBProgram program = programBasedController.getProgramWithNumber(programCode + 1);

						if (program != null) {
							seasonalAdjusts[programCode] = seasonalAdjust;
							program.setSeasonalAdjust(seasonalAdjust);
						}
					}
				}
			} else {
				if (waterBudgetIndex == -1 || programCode == 255) {
					controller.setSeasonalAdjust(seasonalAdjust);
					controller.getType().isSupportsSAByController();
				}
			}

			// Weather correction counts as used when it is enabled on the controller and the type
			// is either not program-based or has at least one program with correction enabled.
			if (shouldDisableEtoNotification) {// disable the ETO notification when no weather correction is in use

				boolean weatherCorrectionIsUsed = false;
				if (controller.isWeatherCorrectionEnabled()) {
					if (controller.getType().isProgramBased()) {
						for (RBProgram program : (ArrayList<RBProgram>) ((RBProgramBasedController) controller).getPrograms()) {
							if (program.isWeatherCorrectionEnabled()) {
								weatherCorrectionIsUsed = true;
								break;
							}
						}
					} else {
						weatherCorrectionIsUsed = true;
					}
				}
				if (!weatherCorrectionIsUsed) {
					// Only the first enabled NSN_ETO setting is changed. It is switched off
					// locally and its removal is requested using the notification token stored in
					// the default preferences, which falls back to "" when no token is stored.
					for (NotificationSetting setting : controller.getNotificationSettings()) {
						if (setting.getSipCommand().equals("NSN_ETO") && setting.isEnabled()) {
							String regId = PreferenceManager.getDefaultSharedPreferences(ZaltaTroApplication.getContext()).getString("notification_token", "");
							setting.setEnabled(false);
							RPCRequestManager.getInstance().removeNotification(controller.getControllerInfo().getNetworkInfo().getMacAddress(),
									new ArrayList<String>(Arrays.asList(setting.getSipCommand())), regId, false, this);
							break;
						}
					}
				}
			}
		} catch (Exception exception) {
			Log.i("CONTROLLER LOADED CALL", "**************handleWaterBudget(EXCEPTION)");

			ZaltaTro.sendAnalyticsException(TAG, "reconnectToController", exception);
		}
	}

	/**
	 * Applies the same storing rules as applyWaterBudget but also sends the follow-up budget
	 * requests. The combined state reply calls it with code 0 or 255.
	 */
	protected void handleWaterBudget2(TunnelSIPResponse response, int programCode) {
		try {
			int seasonalAdjust = Integer.valueOf(response.getReturnedValues().get("seasonalAdjust"), 16);

			Log.d(TAG, "waterBudgetIndex " + waterBudgetIndex +
					" seasonalAdjust " + seasonalAdjust + " programCode " + programCode);

			if (controller.getType().isProgramBased()) {
				if (programCode == 255) {
					// global budget
					if (controller.getType().ignoreGlobalWaterBudget() == false) {
						controller.setSeasonalAdjust(seasonalAdjust);
					}

					// then request the budget of every program
					requestWaterBudgetForAllPrograms();
				} else {

					RBProgramBasedController programBasedController = (RBProgramBasedController) controller;

					if (programCode < programBasedController.getPrograms().size()) {
						RBProgram program = programBasedController.getProgramWithNumber(programCode + 1);

						if (program != null) {
							seasonalAdjusts[programCode] = seasonalAdjust;
							program.setSeasonalAdjust(seasonalAdjust);
						}
						// This walks the per-program budgets one request at a time. Each response
						// asks for the next code until the last program is reached. Code 255
						// requests every program at once instead. For example, with 3 programs the requests run 0,
						// 1, 2, and then the chain ends.
						if (programCode < programBasedController.getPrograms().size() - 1) {
							RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.GET_WATER_BUDGET, programCode + 1, this);
						} else {
							// When the chain reaches the last program, the TM2 variants do not
							// report completion here. Every other type reports a changed schedule.
							if (controller.getType() != ControllerType.ESP_TM2
									&& controller.getType() != ControllerType.ESP_TM2v2
									&& controller.getType() != ControllerType.ESP_TM2v3) {
								onScheduleCheckComplete(false);
							}
						}
					}
				}
			} else {
				if (waterBudgetIndex == -1 || programCode == 255) {
					controller.setSeasonalAdjust(seasonalAdjust);
					controller.getType().isSupportsSAByController();
				}
			}

			if (shouldDisableEtoNotification) {// disable the ETO notification when no weather correction is in use

				boolean weatherCorrectionIsUsed = false;
				if (controller.isWeatherCorrectionEnabled()) {
					if (controller.getType().isProgramBased()) {
						for (RBProgram program : (ArrayList<RBProgram>) ((RBProgramBasedController) controller).getPrograms()) {
							if (program.isWeatherCorrectionEnabled()) {
								weatherCorrectionIsUsed = true;
								break;
							}
						}
					} else {
						weatherCorrectionIsUsed = true;
					}
				}
				if (!weatherCorrectionIsUsed) {
					for (NotificationSetting setting : controller.getNotificationSettings()) {
						if (setting.getSipCommand().equals("NSN_ETO") && setting.isEnabled()) {
							String regId = PreferenceManager.getDefaultSharedPreferences(ZaltaTroApplication.getContext()).getString("notification_token", "");
							setting.setEnabled(false);
							RPCRequestManager.getInstance().removeNotification(controller.getControllerInfo().getNetworkInfo().getMacAddress(),
									new ArrayList<String>(Arrays.asList(setting.getSipCommand())), regId, false, this);
							break;
						}
					}
				}
			}
		} catch (Exception exception) {
			Log.i("CONTROLLER LOADED CALL", "**************handleWaterBudget(EXCEPTION)");

			ZaltaTro.sendAnalyticsException(TAG, "reconnectToController", exception);
		}
	}

	// each station value is four hex digits
	protected int[] parseStationSeasonalAdjust(String seasonalAdjustStr) {
		// Always reads 8 values, so the input must hold at least 32 characters or substring
		// throws. For example, a first group of "0064" gives 100.
		int[] seasonalAdjust = new int[8];
		for (int i = 0; i < seasonalAdjust.length; i++) {
			seasonalAdjust[i] =
					Integer.parseInt(seasonalAdjustStr.substring(i * 4, 4 + i * 4), 16);

		}

		return seasonalAdjust;
	}
	/**
	 * Receives the text shown while the serial number check runs.
	 */
	protected void showValidationMessage(String s) {
	}

}
