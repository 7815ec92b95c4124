/*
 * Drives a remote watering screen: it loads a controller, sends SIP command requests through
 * RPCRequestManager, and turns the replies into view updates. The station the user picks, or the
 * one reported active, is kept in stationToRun, which onStart runs for that station's scheduled
 * time. Each reply is matched to the command that was sent. A stop reply clears the run times, and
 * an active-stations reply selects the first active station or shows the enabled list again.
 */
package com.zaltatro.presenter;

import com.zaltatro.R;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBStation;
import com.zaltatro.rainbirdlib.rpc.RPCCall;
import com.zaltatro.rainbirdlib.rpc.RPCRequestManager;
import com.zaltatro.rainbirdlib.rpc.RPCResponse;
import com.zaltatro.rainbirdlib.rpc.SIPRPCResponse;
import com.zaltatro.rainbirdlib.rpc.UpdateFromRPC;
import com.zaltatro.rainbirdlib.sipCommands.RPCTunnelSIP;
import com.zaltatro.rainbirdlib.sipCommands.SIPCommandKeys;
import com.zaltatro.rainbirdlib.utilities.BitParsingUtility;

import callbacks.RemoteView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class RemotePresenterImpl extends BasePresenterImpl<RemoteView> implements RemotePresenter, UpdateFromRPC
{
	private static final String TAG = RemotePresenterImpl.class.getSimpleName();
	/**
	 * Set when the user selects a station or when an active station is reported; onStop clears it.
	 */
	private RBStation stationToRun;

	public RemotePresenterImpl(RemoteView view)
	{
		this.view = view;
	}

    public void communicationFailure(RPCCall type, JSONObject data, String errorMessage)
    {
        view.onCommunicationFailure(errorMessage);
    }

	/**
	 * Handles responses from the RPC
	 *
	 * @param type     The request type.
	 * @param response The response.
	 */
	@Override
	public void didUpdateDataFromRPC(RPCCall type, RPCResponse response)
	{
		try {
			if (type == RPCCall.TUNNEL_SIP) {
				SIPRPCResponse sipResponse = (SIPRPCResponse) response;
				String commandSent = sipResponse.getSentCommand().getCommand();
				// Replies are matched by the code of the sent command, and commands with no known
				// key are ignored.
				SIPCommandKeys commandReceived = SIPCommandKeys.codeToCommand.get(commandSent);
				if (commandReceived != null) {
					switch (commandReceived) {
						case MANUALLY_RUN_STATION_REQUEST:
							view.onStationStarted();
							break;
						case STOP_IRRIGATION_REQUEST:
							// A confirmed stop resets the scheduled run time of every enabled
							// station to 0 in the local model.
							ArrayList<RBStation> stations = getController().getEnabledStations();
							for (RBStation station : stations) {
								station.setScheduledRunTime(0);
							}
							view.onStationStopped();
							break;
						case CURRENT_STATIONS_ACTIVE_REQUEST: {
							// The reply is decoded against the command that was sent, and the
							// "activeStations" bitmask is parsed into a list of station numbers.
							HashMap<String, String> values = RPCTunnelSIP.decodeTunnelSIPResponse(sipResponse.getResult(), sipResponse.getSentCommand()).getReturnedValues();
							ArrayList<Integer> activeStations = new ArrayList<>();
							if (values != null && !values.isEmpty()) {
								String activeStationsString = values.get("activeStations");
								if(activeStationsString != null)
									activeStations=BitParsingUtility.parseBitMask(activeStationsString);
							}

							// 0 means no station is active; otherwise the first entry is used, so
							// for example [3, 5] gives station 3.
							int activeStation=0;
							if(!activeStations.isEmpty()) {
								activeStation = activeStations.get(0);
							}
							RBStation station = getController().getStationWithNumber(activeStation);
							view.onUpdated(activeStation, station);
							// An active station becomes the one to run and gets 45 as its run time
							// if it had none; when no station is active, the enabled list is shown
							// again.
							if(activeStation!=0)
							{
								stationToRun = station;
								if(stationToRun.getScheduledRunTime()==0)
								{
									// default run time when none is set
									stationToRun.setScheduledRunTime(45);
								}
							}
							else
							{
								updateStations();
							}
						}
						break;

						default:
							break;
					}
				}
			}
		}
		catch(Exception ex)
		{
			view.showError(ZaltaTroApplication.getContext().getString(R.string.unknownError));
			ZaltaTro.sendAnalyticsException(TAG, "didUpdateDataFromRPC", ex);
		}
	}

	/**
	 * Returns 0 when no controller is loaded.
	 */
	public long getControllerId()
	{
		long id = 0;
		if (getController() != null)
		{
			id = getController().getId();
		}
		return id;
	}


	public void loadActiveStations()
	{
		try {
			RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.CURRENT_STATIONS_ACTIVE_REQUEST, this);
		} catch (Exception e) {

			view.showError(ZaltaTroApplication.getContext().getString(R.string.unknownError));
			ZaltaTro.sendAnalyticsException(TAG, "onSetName", e);
		}
	}

	/**
	 * An unknown id changes nothing; for a known controller, every enabled station's run time is
	 * reset to 0 before the view is told.
	 */
	public void onLoadController(long controllerId)
	{
		RBController controller = ControllerManager.getInstance().getController(controllerId);
		if (controller != null) {
			setController(controller);
			ArrayList<RBStation> stations = controller.getEnabledStations();
			for (RBStation station : stations) {
				station.setScheduledRunTime(0);
			}
			view.onControllerLoaded(controller);
		}
	}

	@Override
	public void onRefreshStations()
	{
		try {
			RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.CURRENT_STATIONS_ACTIVE_REQUEST, this);
		} catch (Exception e) {

			view.showError(ZaltaTroApplication.getContext().getString(R.string.unknownError));
			ZaltaTro.sendAnalyticsException(TAG, "onRefreshStations", e);
		}
	}

	/**
	 * Returns true only when a station with a positive run time is held, even if sending the run
	 * request throws, because the inner catch only logs the exception to analytics.
	 */
	public boolean onStart()
	{
		boolean result = false;
		try{
			if (stationToRun != null && stationToRun.getScheduledRunTime() > 0)
			{
				result = true;
				try
				{
					RPCRequestManager.getInstance().runStationForTime(stationToRun.getStationNumber(),stationToRun.getScheduledRunTime(), this);
					view.onRequestCompleted();
				} catch (Exception e) {
					ZaltaTro.sendAnalyticsException(TAG, "onStart", e);
				}
			}
		}
		catch(Exception ex) {

			view.showError(ZaltaTroApplication.getContext().getString(R.string.unknownError));
			ZaltaTro.sendAnalyticsException(TAG, "onStart", ex);
		}
		return result;
	}

	public void onStationSelected(RBStation selectedStation)
	{
		stationToRun = selectedStation;
	}

	/**
	 * The local refresh, the reset of the selection and the button are done whether or not the
	 * stop request could be sent.
	 */
	public void onStop()
	{
		try {
			RPCRequestManager.getInstance().createCommandRequest(SIPCommandKeys.STOP_IRRIGATION_REQUEST, this);
		} catch (Exception e) {

			view.showError(ZaltaTroApplication.getContext().getString(R.string.unknownError));
			ZaltaTro.sendAnalyticsException(TAG, "onSetName", e);
		}
		updateStations();
		stationToRun = null;
        view.enableStartButton();
	}

	public void updateStations()
	{
		 // Requires a loaded controller; the list given to the view is the controller's enabled
		 // stations.
		 ArrayList<RBStation> stations = getController().getEnabledStations();
		 view.onActiveStationsLoaded(stations);
	}
}
