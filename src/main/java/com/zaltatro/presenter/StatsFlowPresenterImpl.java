/*
 * Loads and shows flow statistics for one controller. loadController looks the controller up once
 * and requests its flow monitor status. That reply arrives through didUpdateDataFromRPC as a
 * tunnelled SIP response, which records whether flow monitoring is on and then requests the log
 * statistics. The statistics come in flow units when monitoring is on and flow is at least partly
 * learned, and in minutes otherwise. Every other RPC reply is parsed into flowStats and passed to
 * the view's onUControllerStats.
 */
package com.zaltatro.presenter;

import com.zaltatro.R;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.rainbirdlib.common.RBConstants;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBUControllerStats;
import com.zaltatro.rainbirdlib.rpc.RPCCall;
import com.zaltatro.rainbirdlib.rpc.RPCRequestManager;
import com.zaltatro.rainbirdlib.rpc.RPCResponse;
import com.zaltatro.rainbirdlib.sipCommands.SIPCommandKeys;
import com.zaltatro.rainbirdlib.universal.UniversalResponseProcessor;

import callbacks.StatsView;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class StatsFlowPresenterImpl extends StatsPresenterImpl {
	private final String TAG = StatsFlowPresenterImpl.class.getSimpleName();
	private final UniversalResponseProcessor universalResponse = null;

	/**
	 * Defaults to gallons, but the constructor always overwrites it. Its parameter value is sent
	 * when statistics are requested in flow units.
	 */
	private RBConstants.FlowUnits flowUnit = RBConstants.FlowUnits.GALLONS;

	public StatsFlowPresenterImpl(StatsView _view, RBConstants.FlowUnits flowUnit)
	{
		super(_view);
		this.flowUnit = flowUnit;
	}

	/**
	 * Null until the first statistics reply, and each reply replaces it with a new object.
	 */
	protected RBUControllerStats flowStats;


	@Override
	public void didUpdateDataFromRPC(RPCCall call, RPCResponse rpcResponse)
	{
		try {
			// Any call other than TUNNEL_SIP is treated as a statistics reply. Failures in either
			// branch are reported to analytics and shown as a generic error.
			switch (call) {
					case TUNNEL_SIP: {
					handleCustomSIPCommands(rpcResponse);
					break;
				}
				default: {
					handleStatsResponse(rpcResponse);
					view.onUControllerStats(flowStats);
				}
			}
		}catch (Exception e)
		{
			ZaltaTro.sendAnalyticsException(TAG, "didUpdateDataFromRPC", e);
			view.showError(ZaltaTroApplication.getContext().getString(R.string.unknownError));
		}
	}

	public RBUControllerStats getFlowStats() {
		return flowStats;
	}

	protected void handleCustomSIPCommands(RPCResponse response)
	{
		if((response != null) && (response.getResult() != null)) {
			try {
				JSONObject responseData = new JSONObject(response.getResult());
				String responseDataString = responseData.getString("data");
				// The first two characters of data are the command code. For an acknowledgement,
				// characters 2 and 3 name the acknowledged command instead.
				String responseCommandCode = responseDataString.substring(0, 2);

				SIPCommandKeys responseCommand = SIPCommandKeys.codeToCommand.get(responseCommandCode);
				if (responseCommand == SIPCommandKeys.ACKNOWLEDGE_RESPONSE) {

					String acknowledgeCode = responseData.getString("data").substring(2, 4);

					responseCommand = SIPCommandKeys.codeToCommand.get(acknowledgeCode);

				}

				// A code missing from codeToCommand leaves responseCommand null. Switching on null
				// throws, and the catch turns that into the generic error.
				switch (responseCommand) {

					case FLOW_MONITOR_STATUS_RESPONSE: {
						// Characters 2 and 3 are read as a hex byte: 01 means enabled, and any
						// other value, such as 00, means disabled.
						boolean flowMonitorEnabled = Integer.parseInt(responseDataString.substring(2,4), 16) == 1;
						getController().setFlowMonitorEnabled(flowMonitorEnabled);

						// The flag is stored first, so the statistics request can choose its unit
						// from it.
						loadFlowStatistics();
						break;
					}

					default: {

					}
				}
			} catch (Exception e)
			{
				e.printStackTrace();
				view.showError(ZaltaTroApplication.getContext().getString(R.string.unknownError));
			}
		}
	}

	@Override
	protected void handleStatsResponse(RPCResponse rpcResponse) throws JSONException
	{

		JSONObject statsJSON = new JSONObject(rpcResponse.getResult());

		flowStats = new RBUControllerStats();
		flowStats.processFlowStatsData(statsJSON);

	}

	@Override
	public void loadController(long controllerId) {

		// Only the first call loads anything. Once a controller is set, later calls do nothing.
		if(getController() == null)
		{
			RBController controller = ControllerManager.getInstance().getController(controllerId);
			if(controller != null) {
				setController(controller);
				view.onControllerLoaded(controller);

				RPCRequestManager.getInstance().getFlowMonitorStatus(this);
			}
		}
	}

	protected void loadFlowStatistics()
	{
		long currentTime_ms = getController().getControllerInfo().getDate().longValue();
		TimeZone tz = TimeZone.getDefault();
		//add offset, because we want the 'local time' for stats
		long currentTime_sec = (getController().getControllerInfo().getDate().longValue() + tz.getRawOffset()) / 1000;

		// Flow units are requested only when monitoring is enabled and flow is partly learned.
		// Otherwise the request asks for minutes.
		if ((getController().isFlowMonitorEnabled()) && (getController().partialFlowLearned()))
		{
			RPCRequestManager.getInstance().getLogStatistics(getController().getControllerInfo().getNetworkInfo().getMacAddress(), (flowUnit.getParmValue()), getController().getType().maximumStations(), currentTime_sec, this);
		}else {

			RPCRequestManager.getInstance().getLogStatistics(getController().getControllerInfo().getNetworkInfo().getMacAddress(), "minutes", getController().getType().maximumStations(), currentTime_sec, this);
		}
	}

	@Override
	public void loadStatistics()
	{
		// The request runs from the reconnect callback and shows the loading state first,
		// otherwise building the same request as loadFlowStatistics.
		this.requestOnReconnect(getController().getControllerInfo().getNetworkInfo(), new Runnable() {
			@Override
			public void run() {
				view.showLoading();
				// Like loadFlowStatistics, this sends the controller time with the local time zone
				// offset.
				long currentTime_sec = (getController().getControllerInfo().getDate().longValue() + TimeZone.getDefault().getRawOffset()) / 1000;

				if ((getController().isFlowMonitorEnabled()) && (getController().partialFlowLearned())) {
					RPCRequestManager.getInstance().getLogStatistics(getController().getControllerInfo().getNetworkInfo().getMacAddress(), (flowUnit.getParmValue()), getController().getType().maximumStations(), currentTime_sec, StatsFlowPresenterImpl.this);
				} else {
					RPCRequestManager.getInstance().getLogStatistics(getController().getControllerInfo().getNetworkInfo().getMacAddress(), "minutes", getController().getType().maximumStations(), currentTime_sec, StatsFlowPresenterImpl.this);
				}
			}
		});

	}
}
