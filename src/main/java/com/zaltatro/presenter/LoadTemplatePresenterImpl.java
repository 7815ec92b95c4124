/*
 * Applies a schedule template stored on the device to the current controller, saving each of the
 * template's programs through a chain of RPC requests. Templates are read as a JSON list from the
 * default shared preferences. updateControllerWithTemplate keeps the template's programs in
 * rbPrograms and saves them one at a time, starting from the head of that list. Each save writes
 * the program into the local controller model and the database, then sends four requests in turn:
 * frequency, start times, run times and cycle/soak. The state field records which reply is
 * awaited. When no programs remain, a weather adjustment mask is sent, and its reply tells the
 * view the update is done.
 */
package com.zaltatro.presenter;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zaltatro.R;
import com.zaltatro.rainbirdlib.Solem.ble.Log;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.database.ProgramRBDataSource;
import com.zaltatro.rainbirdlib.database.StationProgramRBDataSource;
import com.zaltatro.rainbirdlib.database.StationRBDataSource;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.NotificationSetting;
import com.zaltatro.rainbirdlib.model.RBFrequency;
import com.zaltatro.rainbirdlib.model.RBProgram;
import com.zaltatro.rainbirdlib.model.RBProgramBasedController;
import com.zaltatro.rainbirdlib.model.RBStartTime;
import com.zaltatro.rainbirdlib.model.RBStation;
import com.zaltatro.rainbirdlib.model.RBStationProgram;
import com.zaltatro.rainbirdlib.rpc.RPCCall;
import com.zaltatro.rainbirdlib.rpc.RPCRequestManager;
import com.zaltatro.rainbirdlib.rpc.RPCResponse;
import com.zaltatro.rainbirdlib.rpc.SIPRPCResponse;
import com.zaltatro.rainbirdlib.rpc.UpdateFromRPC;
import com.zaltatro.rainbirdlib.sipCommands.RPCTunnelSIP;
import com.zaltatro.rainbirdlib.sipCommands.SIPCommand;
import com.zaltatro.rainbirdlib.sipCommands.SIPCommandKeys;
import com.zaltatro.rainbirdlib.sipCommands.TunnelSIPResponse;
import com.zaltatro.rainbirdlib.universal.UniversalPayloadResponse;
import com.zaltatro.rainbirdlib.universal.UniversalRequestManager;
import com.zaltatro.rainbirdlib.universal.UniversalResponseProcessor;
import com.zaltatro.rainbirdlib.universal.dto.RBCycleSoakRequestResponse;
import com.zaltatro.rainbirdlib.universal.dto.RBFrequencyRequest;
import com.zaltatro.rainbirdlib.universal.dto.RBStartTimesRuntimesRequest;
import com.zaltatro.schedule.ScheduleTemplate;
import com.zaltatro.ui.uiHelpers.ControllerTimestamps;

import callbacks.LoadTemplateView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadTemplatePresenterImpl extends BasePresenterImpl<LoadTemplateView> implements LoadTemplatePresenter, UpdateFromRPC {
    private static final String TAG = "LoadTemplatePresenterImpl";
    /**
     * Set back to SAVING at the start of every save.
     */
    protected UpdateType updateType = UpdateType.SAVING;
    /**
     * Calls still awaiting a reply. didUpdateDataFromRPC removes each answered call, while a
     * failure, a new save or setMask clears the whole list. Its size is reported to the view after
     * a cycle/soak load.
     */
    protected ArrayList<RPCCall> pendingResponses = new ArrayList<>();
    /**
     * Rebuilt from the controller on every save and sent as the last step of that program's chain.
     */
    private RBCycleSoakRequestResponse cycleSoakRequest;
    /**
     * Programs still to save. Index 0 is the program in progress and is removed once its
     * cycle/soak reply succeeds. Null until updateControllerWithTemplate sets it.
     */
    private ArrayList<RBProgram> rbPrograms = null;
    /**
     * Built in save and sent twice, first by the start times step and then by the run times step.
     */
    private RBStartTimesRuntimesRequest runtimeStartTimeRequest;

    /**
     * Names the universal reply being awaited. Each successful reply moves a save from
     * FrequencySave to StartTimesSave, then RunTimesSave, then CycleSoakSave, and the next program
     * starts again at FrequencySave. LoadingCycleSoakData marks a read that saves nothing.
     */
    private enum PresenterState {
        NONE,
        FrequencySave,
        StartTimesSave,
        RunTimesSave,
        CycleSoakSave,
        LoadingCycleSoakData,
    }

    private UniversalResponseProcessor universalResponse;
    /**
     * Null until save or loadCycleAndSoakZone sets it.
     */
    private PresenterState state;

    /**
     * Universal transport replies drive the save chain. Every other key, including a null one,
     * goes to the tunnel decoder below.
     */
    protected void handleSIPResponse(SIPCommandKeys commandKey, RPCResponse response) {
        if (commandKey == SIPCommandKeys.UNIVERSAL_MESSAGE_TRANSPORT_RESPONSE) {
            handleCustomSIPCommands(response);
        }
        else {
            handleSIPResponse(response);
        }
    }

    /**
     * Decodes a tunnelled reply against the command that was sent. Only the controller event
     * timestamp reply is acted on: its value is stored as the controller's scheduleTimestamp.
     * Replies that carry an error, or that are not SIPRPCResponse, are ignored.
     */
    private void handleSIPResponse(RPCResponse response) {
        if (response instanceof SIPRPCResponse) {
            SIPRPCResponse sipRPCResponse = (SIPRPCResponse) response;
            SIPCommand sipCommand = sipRPCResponse.getSentCommand();
            TunnelSIPResponse tunnelSIPResponse = RPCTunnelSIP.decodeTunnelSIPResponse(sipRPCResponse.getResult(), sipCommand);

            if (tunnelSIPResponse.getError() == null) {
                SIPCommandKeys sipCommandKey = SIPCommandKeys.codeToCommand.get(sipCommand.getCommand());

                switch (sipCommandKey) {
                    case CONTROLLER_EVENT_TIMESTAMP_REQUEST: {
                        String timestampStr = (String) tunnelSIPResponse.getReturnedValues().get("timestamp");
                        // The timestamp arrives as a hex string and is parsed with
                        // Long.parseLong, so a value above 7FFFFFFF still becomes a long.
                        long controllerTimestamp = Long.parseLong(timestampStr, 16);
                        getController().scheduleTimestamp = controllerTimestamp;
                        break;
                    }
                }
            }
        }
    }

    public LoadTemplatePresenterImpl(LoadTemplateView view) {
        this.view = view;
    }

    /**
     * Parses the "data" field of the JSON result with a processor built for the controller type.
     * On success the reply completes the step named by state, and the next step's request is sent
     * with this presenter as listener, so each reply triggers the next call. An error payload, bad
     * JSON or any exception reports an unknown error to the view, and no further request is sent.
     */
    private void handleCustomSIPCommands(RPCResponse response) {
        try {
            JSONObject jsonObject = new JSONObject(response.getResult());
            String dataString = jsonObject.getString("data");
            Log.d(TAG, "5Nerds handleCustomSIPCommands dataString " + dataString);
            universalResponse = new UniversalResponseProcessor(getController().getType());
            UniversalPayloadResponse universalPayloadResponse = universalResponse.processResponse(dataString);
            // A null payload is not treated as an error and falls through to the state switch.
            if (universalPayloadResponse != null && universalPayloadResponse.hasError) {
                Log.d(TAG, "5Nerds handleCustomSIPCommands");
                view.onRPCcommunicationFailure(ZaltaTroApplication.getContext().getString(R.string.unknownError));
            }
            else {
                switch (state) {
                    case FrequencySave: {
                        state = PresenterState.StartTimesSave;
                        UniversalRequestManager.getInstance().setStartTimes(getController(), runtimeStartTimeRequest, this);
                    }
                    break;

                    case StartTimesSave: {
                        state = PresenterState.RunTimesSave;
                        UniversalRequestManager.getInstance().setRuntimes(getController(), runtimeStartTimeRequest, this);
                    }
                    break;

                    case RunTimesSave: {
                        state = PresenterState.CycleSoakSave;
                        UniversalRequestManager.getInstance().setISKCycleSoak(cycleSoakRequest, getController().getType(), this);
                    }
                    break;

                    // Drops the finished program and saves the next one. If the list is already
                    // empty, nothing further is sent from here.
                    case CycleSoakSave: {
                        if (!rbPrograms.isEmpty()) {
                            rbPrograms.remove(0);
                            saveNextProgram();
                        }
                    }
                    break;

                    // The cycle/soak data was only read, so the view just receives the count of
                    // calls still pending.
                    case LoadingCycleSoakData: {
                        view.updatedFromRPCCall(UpdateType.SAVING, pendingResponses.size());
                    }
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            view.onRPCcommunicationFailure(ZaltaTroApplication.getContext().getString(R.string.unknownError));
        }
    }

    /**
     * Saves the head of rbPrograms. Once every program has been removed, it sends the weather
     * adjustment mask that ends the sequence. rbPrograms must be non-null.
     */
    private void saveNextProgram() {
        if (rbPrograms.size() > 0) {
            save(rbPrograms.get(0));
        }
        else {
            sendMESeasonalAdjustEnable();
        }
    }

    /**
     * Sets state on the given presenter. It is called from the Runnable in loadCycleAndSoakZone.
     */
    static void setState(LoadTemplatePresenterImpl presenter, PresenterState state) {
        presenter.state = state;
    }

    /**
     * Copies minutes-from-midnight position by position from the new start times onto the current
     * ones. Nothing changes if the current list is empty or the two lists differ in length.
     * programId is not read.
     */
    private void updateProgramStartTimes(ArrayList<RBStartTime> currentStartTimes, ArrayList<RBStartTime> newStartTimes, long programId) {
        if (currentStartTimes.isEmpty()) {
            return;
        }
        if (currentStartTimes.size() == newStartTimes.size()) {
            int startTimesCount = currentStartTimes.size();
            for (int i = 0; i < startTimesCount; i++) {
                RBStartTime startTime = currentStartTimes.get(i);
                RBStartTime newStartTme = newStartTimes.get(i);
                startTime.setMinutesFromMidnight(newStartTme.getMinutesFromMidnight());
            }
        }
    }

    public void clearPendingResponses() {
        pendingResponses.clear();
    }

    /**
     * A single failed call abandons every pending call and passes its error text to the view.
     */
    @Override
    public void communicationFailure(RPCCall call, JSONObject requestParams, String error) {
        Log.e(TAG, String.format("communication failure: %s", error));

        pendingResponses.clear();
        Log.d(TAG, "5Nerds communicationFailure");
        view.onRPCcommunicationFailure(error);
    }

    @Override
    public void didUpdateDataFromRPC(RPCCall rpcCall, RPCResponse response) {
        // Removed first, so pendingResponses lists only what is still outstanding.
        pendingResponses.remove(rpcCall);

        // Tunnel replies are routed by the command code read from their data. The weather
        // adjustment reply records the controller timestamp and reports DONE. Other calls, such as
        // SET_PROGRAM_INFO, only leave the pending list.
        if (rpcCall == RPCCall.TUNNEL_SIP) {
            SIPCommandKeys commandKey = getResponseCommand(response);
            handleSIPResponse(commandKey, response);
        }
        else if (rpcCall == RPCCall.SET_WEATHER_ADJUSTMENT) {
            ControllerTimestamps.recordControllerTimestamp(getController());
            view.updatedFromRPCCall(UpdateType.DONE, 0);
        }
    }


    /**
     * Linear search that returns the station itself, not its id. The first match wins, and null
     * comes back when no station has that number.
     */
    RBStation findStationIdByStationNumber(ArrayList<RBStation> stations, int stationNumber) {
        for (RBStation station : stations) {
            if (station.stationNumber == stationNumber) {
                return station;
            }
        }
        return null;
    }

    /**
     * Reads the "schedule_template" preference and turns it into a list of ScheduleTemplate with
     * Gson. An absent or empty value yields an empty list. The list is parsed anew on every call,
     * so edits to the returned templates are not written back.
     */
    @Override
    public ArrayList<ScheduleTemplate> getJsonData() {
        ArrayList<ScheduleTemplate> scheduleTemplates = new ArrayList<>();
        SharedPreferences perferances = PreferenceManager.getDefaultSharedPreferences(ZaltaTroApplication.getContext());
        String gsonString = perferances.getString("schedule_template", "");

        if (!gsonString.isEmpty()) {
            Gson gson = new Gson();
            scheduleTemplates = gson.fromJson(gsonString, new TypeToken<List<ScheduleTemplate>>() {
            }.getType());
        }
        return scheduleTemplates;
    }

    /**
     * Takes the command code from the hex "data" string. If the first two characters are "8C" they
     * are the code; otherwise characters 2 to 4 are used, so "018C..." also yields "8C". Returns
     * null when the code is not in the map, the JSON cannot be read, or the data is too short.
     */
    protected SIPCommandKeys getResponseCommand(RPCResponse response) {
        SIPCommandKeys sipCommandKey = null;
        try {
            JSONObject jsonObject = new JSONObject(response.getResult());
            String dataString = jsonObject.getString("data");

            String command = dataString.substring(0, 2);

            if (!command.equals("8C")) {
                command = dataString.substring(2, 4);
            }

            sipCommandKey = SIPCommandKeys.codeToCommand.get(command);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return sipCommandKey;
    }


    /**
     * Maps each template name to its position and returns the template with the selected name. If
     * names repeat, the last one wins. A name that is not present gets null from the map, and
     * unboxing it to int throws NullPointerException.
     */
    @Override
    public ScheduleTemplate getSelectedTemplate(String templateSelected) {
        ArrayList<ScheduleTemplate> jsonData = getJsonData();
        Map<String, Integer> templateNameWithIndex = new HashMap<>();

        for (int i = 0; i < jsonData.size(); i++) {
            templateNameWithIndex.put(jsonData.get(i).getTemplateName(), i);
        }

        android.util.Log.d("templateSelect", templateSelected);

        int templateIndex = templateNameWithIndex.get(templateSelected);

        android.util.Log.d("templateSelect", String.format("templateIndex is: %d",templateIndex));

        ScheduleTemplate templateForUpdate = jsonData.get(templateIndex);

        return templateForUpdate;
    }

    /**
     * The Runnable given to requestOnReconnect sets state before sending, so the cycle/soak reply
     * is handled as a read rather than a save step.
     */
    @Override
    public void loadCycleAndSoakZone() {
        requestOnReconnect(getController().getControllerInfo().getNetworkInfo(), new Runnable() {
            @Override
            public void run() {
                LoadTemplatePresenterImpl.setState(LoadTemplatePresenterImpl.this, PresenterState.LoadingCycleSoakData);
                UniversalRequestManager.getInstance().getCycleSoak(getController(), LoadTemplatePresenterImpl.this);
            }
        });
    }

    /**
     * Copies the template program's settings onto the controller's program with the same number
     * and sends SET_PROGRAM_INFO. It then builds the cycle/soak and start time/run time requests,
     * writes stations and station/program links to the database, reloads the controller and starts
     * the chain with the frequency request. If the controller is not program based, or any step
     * throws, the view gets an unknown error and the chain does not start.
     */
    @Override
    public void save(RBProgram program) {
      try {
          updateType = UpdateType.SAVING;
          // update old program
          RBProgram updatedProgram = null;
          if (getController() instanceof RBProgramBasedController) {
              RBProgramBasedController controller = (RBProgramBasedController) getController();
              // Program numbers are 1-based, so program 2 is read from index 1. A number past the
              // end throws, and the catch below reports it.
              updatedProgram = controller.getPrograms().get(program.getNumber() - 1);
          }

          if (updatedProgram != null) {
              // A null or empty template name keeps the current name.
              if (program.getName() != null && !program.getName().isEmpty()) {
                  updatedProgram.setName(program.getName());
              }
              updatedProgram.setWeatherCorrectionEnabled(program.isWeatherCorrectionEnabled());
              updatedProgram.setSeasonalAdjust(program.getSeasonalAdjust());
              updatedProgram.getFrequency().type = program.getFrequency().type;
              updatedProgram.getFrequency().soil = program.getFrequency().soil;
              // Day lists are copied only for the frequency type that uses them; the other list
              // keeps its old value.
              if (program.getFrequency().type == RBFrequency.FrequencyType.CYCLIC)
                  updatedProgram.getFrequency().cyclicDays = program.getFrequency().cyclicDays;
              if (program.getFrequency().type == RBFrequency.FrequencyType.CUSTOM)
                  updatedProgram.getFrequency().customDays = program.getFrequency().customDays;
              updatedProgram.getFrequency().flowRate = program.getFrequency().flowRate;
              updatedProgram.getFrequency().flowUnit = program.getFrequency().flowUnit;

              // Clears leftover calls so that the pending list tracks only this save.
              pendingResponses.clear();
              pendingResponses.add(RPCCall.SET_PROGRAM_INFO);
              RPCRequestManager.getInstance().setProgramInfo(program.getNumber(), program.getFrequency().flowRate, program.getFrequency().flowUnit, program.getFrequency().soil, this);
              cycleSoakRequest = new RBCycleSoakRequestResponse(getController());

              runtimeStartTimeRequest = new RBStartTimesRuntimesRequest(getController().getType());
              // The range covers one zero-based program; program 3 gives start and end 2.
              runtimeStartTimeRequest.programStart = (program.getNumber() - 1);
              runtimeStartTimeRequest.programEnd = (program.getNumber() - 1);

              ArrayList<RBStartTime> startTimes  = program.getStartTimes();
              runtimeStartTimeRequest .startTimesCount = startTimes .size();

              for (int i = 0; i < runtimeStartTimeRequest .startTimesCount; ++i) {
                  RBStartTime startTime  = startTimes .get(i);
                  // Indexed first by zero-based program, then by start time slot.
                  runtimeStartTimeRequest .startTimes[program.getNumber() - 1][i] = startTime .getMinutesFromMidnight();
              }

              // stationEnd is raised below to the highest zero-based station with a link. Links to
              // stations 2 and 5 leave it at 4, and the frequency request then receives 5.
              runtimeStartTimeRequest .stationStart = 0;
              runtimeStartTimeRequest .stationEnd = 0;
              ProgramRBDataSource programRBDataSource = new ProgramRBDataSource();
              StationRBDataSource stationRBDataSource = new StationRBDataSource();
              StationProgramRBDataSource stationProgramRBDataSource = new StationProgramRBDataSource();
              ArrayList<RBStationProgram> stationPrograms = program.getStationProgramList();
              for (RBStationProgram stationProgram : stationPrograms) {
                  // Until the setters below replace them with database ids, the link's programId
                  // is used as an index into the controller's programs and its stationId as a
                  // station number.
                  int programIndex = (int)stationProgram.programId;
                  int stationNumber = (int)stationProgram.stationId;
                  long parentId = getController().id;
                  String type = ControllerManager.getInstance().getTable();
                  // A null table name throws here, and the catch below reports an unknown error.
                  Objects.requireNonNull(type);
                  RBStation station = findStationIdByStationNumber(stationRBDataSource.getStationsFromParentId(parentId, type), stationNumber);

                  if (station != null) {
                      long stationId = station.id;
                      // Every station linked in the template is enabled and saved, whatever its
                      // run time.
                      station.setEnabled(true);
                      stationRBDataSource.updateStation(station);
                      // The run time is multiplied by 60, so 5 is sent as 300, at the zero-based
                      // station index.
                      runtimeStartTimeRequest.runTimes[stationNumber - 1] = stationProgram.getRunTime() * 60;
                      if (stationNumber > runtimeStartTimeRequest.stationEnd) {
                          runtimeStartTimeRequest.stationEnd = stationNumber - 1;
                      }

                      // A link with zero run time enables its station but creates or updates no
                      // station/program row.
                      if (stationProgram.runTime > 0) {
                          RBProgram updateProgram = (RBProgram) ((RBProgramBasedController) getController()).getPrograms().get(programIndex);
                          if (updateProgram != null) {
                              long programId = updateProgram.getId();
                              ArrayList<RBStartTime> currentStartTimes = updateProgram.getStartTimes();
                              ArrayList<RBStartTime> newStartTimes = program.getStartTimes();
                              updateProgramStartTimes(currentStartTimes, newStartTimes, programId);
                              programRBDataSource.updateProgram(updateProgram);
                              stationProgram.setProgramId(programId);
                              stationProgram.setStationId(stationId);
                              // An existing row only gets the new run time. Otherwise a row is
                              // created with the database ids just set. A failed update is logged,
                              // and the save continues.
                              RBStationProgram existingStationProgram = stationProgramRBDataSource.getStationProgramByStationAndProgram(stationId, programId);
                              if (existingStationProgram != null) {
                                  // update existing station/program
                                  existingStationProgram.setRunTime(stationProgram.runTime);
                                  if (!stationProgramRBDataSource.updateStationProgram(existingStationProgram)) {
                                      Log.e("LoadTemplate", "Failed to update existing station/program");
                                  }
                              } else {
                                  //create a new station/program
                                  stationProgramRBDataSource.createStationProgram(stationProgram.stationId, stationProgram.programId, stationProgram.runTime);
                              }
                          }
                      }
                  }
              }
              // Reloads the controller from the manager, so the frequency request is built from
              // the stored data.
              setController(ControllerManager.getInstance().getController(getController().getId() ));
              state = PresenterState.FrequencySave;
              // Frequency is the first universal step; its reply moves state to StartTimesSave.
              // The station count passed is stationEnd + 1.
              UniversalRequestManager.getInstance().setISScheduleFrequency(RBFrequencyRequest.frequencyToFrequencyRequestTemplate(getController().getType(), runtimeStartTimeRequest.stationEnd + 1, program), this);
              return;
          }
          // Reached only when the controller is not program based.
          view.onRPCcommunicationFailure(ZaltaTroApplication.getContext().getString(R.string.unknownError));
      }
      catch (Exception exception) {
          view.onRPCcommunicationFailure(ZaltaTroApplication.getContext().getString(R.string.unknownError));
      }
    }

    @Override
    public void scheduleTemplateList() {
        view.getScheduleTemplateList(getJsonData());
    }

    /**
     * Builds a mask with one bit per program, at bit number minus one. The bit is set when weather
     * correction is off and left clear when it is on. With four programs all off the mask is 0x0F,
     * formatted "0F"; with only program 2 on it is "0D". In the "0F" case, the notification
     * setting whose SIP command is "NSN_ETO" is disabled and saved. When isControllerOnAP is
     * false, a request to remove that notification is also sent.
     */
    @Override
    public void sendMESeasonalAdjustEnable() {

        int programMask = 0;
        RBProgramBasedController controller = (RBProgramBasedController) getController();
        for (RBProgram program : controller.getPrograms()) {
            if (program.isWeatherCorrectionEnabled()) {
                // ME way works: 0 - WSC enabled, 1 - disabled
                programMask = programMask & ~(1 << (program.getNumber() - 1));
            }
            else {
                programMask = programMask | (1 << (program.getNumber() - 1));
            }
        }
        String enabledProgramMask = String.format("%02X", programMask);
        // Its reply, handled in didUpdateDataFromRPC, reports DONE to the view.
        pendingResponses.add(RPCCall.SET_WEATHER_ADJUSTMENT);
        RPCRequestManager.getInstance().setWeatherAdjustmentMask(true, getController().getType().getMaximumAvailablePrograms(), enabledProgramMask, this);
        if (enabledProgramMask.equals("0F")) {
            ArrayList<NotificationSetting> notificationSettings = getController().getNotificationSettings();
            for (NotificationSetting setting : notificationSettings) {
                if (setting.getSipCommand().equals("NSN_ETO")) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ZaltaTroApplication.getContext());
                    String currentNetworkToken = sharedPreferences.getString("notification_token", "");
                    setting.setEnabled(false);
                    ControllerManager.getInstance().updateController(getController());
                    if (!RPCRequestManager.getInstance().isControllerOnAP()) {
                        pendingResponses.add(RPCCall.REMOVE_NOTIFICATION);
                        RPCRequestManager.getInstance().removeNotification(getController().getControllerInfo().getNetworkInfo().getMacAddress(), new ArrayList<>(Arrays.asList(setting.getSipCommand())), currentNetworkToken, false, this);
                    }
                    // Only the first matching setting is handled.
                    break;
                }
            }
        }
    }

    @Override
    public void setMask() {
        // Sends the mask on its own after dropping all pending calls.
        pendingResponses.clear();
        sendMESeasonalAdjustEnable();
    }

    /**
     * Replaces the controller's stations with the template's and requests the schedule timestamp,
     * which handleSIPResponse stores. It then starts saving the first template program without
     * waiting for that reply. Without a controller, only rbPrograms is set.
     */
    @Override
    public void updateControllerWithTemplate(ScheduleTemplate templateForUpdate) {
        rbPrograms  = templateForUpdate.getRbPrograms ();
        ArrayList<RBStation> stations = templateForUpdate.getStations();

        if (getController() != null) {
            getController().setStations(stations);
            try {
                if (false) {
                    throw (JSONException) null;
                }
                RPCRequestManager.getInstance().getScheduleTimestamp((byte) 0x01, this);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            saveNextProgram();
        }
    }

}
