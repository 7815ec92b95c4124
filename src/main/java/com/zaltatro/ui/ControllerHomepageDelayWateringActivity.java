/*
 * Lets the user pick how many days to delay watering with a slider and sends that number through
 * the presenter. onCreate seeds the slider and label from the controller's current snooze, and the
 * slider listener keeps delayDays and the label in step with user drags. The save button shows a
 * wait dialog before handing delayDays to the presenter. Replies arrive in didUpdateDataFromRPC,
 * which decodes them and closes the screen with an OK or cancelled result, while the communication
 * and reconnect callbacks only show dialogs.
 */
package com.zaltatro.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import app.ui.binding.HomepageDelayWateringBinding;
import callbacks.ControllerDelayWateringView;

import com.zaltatro.R;
import com.zaltatro.presenter.ControllerDelayWateringPresenter;
import com.zaltatro.presenter.ControllerDelayWateringPresenterImpl;
import com.zaltatro.rainbirdlib.rpc.RPCCall;
import com.zaltatro.rainbirdlib.rpc.RPCResponse;
import com.zaltatro.rainbirdlib.rpc.SIPRPCResponse;
import com.zaltatro.rainbirdlib.sipCommands.RPCTunnelSIP;
import com.zaltatro.rainbirdlib.sipCommands.SIPCommand;
import com.zaltatro.rainbirdlib.sipCommands.SIPCommandKeys;
import com.zaltatro.rainbirdlib.sipCommands.TunnelSIPResponse;
import com.zaltatro.rainbirdlib.universal.UniversalPayloadResponse;
import com.zaltatro.rainbirdlib.universal.UniversalResponseProcessor;
import com.zaltatro.rainbirdlib.universal.dto.RBSeasonalAdjustResponse;
import com.zaltatro.ui.uiHelpers.BaseActivity;

import org.json.JSONObject;

public class ControllerHomepageDelayWateringActivity
        extends BaseActivity
        implements ControllerDelayWateringView {

    /**
     * Days to delay; starts as the controller's snooze and changes only when the user drags the
     * slider.
     */
    protected int delayDays;
    private ControllerDelayWateringPresenter presenter;
    HomepageDelayWateringBinding binding;
    // The views as ControllerHomepageDelayWateringActivity_ViewBinding assigns them; the screen
    // itself reaches them through binding.
    TextView toolbarTitle, snoozeLabel;
    SeekBar snoozeSlider;
    Button cancelButton, saveButton;

    public void cancelButtonClick(View view) {
        finish();
    }

    @Override
    public void communicationFailure(RPCCall rpcCall, JSONObject jsonObject, String s) {
        showCommunicationFailureDialog(s);
    }

    @Override
    public void didUpdateDataFromRPC(RPCCall rpcCall, RPCResponse response) {
        try {
            // Any call other than a SIP tunnel counts as success straight away.
            if (rpcCall == RPCCall.TUNNEL_SIP) {
                if (response instanceof SIPRPCResponse) {
                    SIPRPCResponse rpcResponse = (SIPRPCResponse) response;
                    SIPCommand sentCommand = rpcResponse.getSentCommand();
                    TunnelSIPResponse commandResponse = RPCTunnelSIP.decodeTunnelSIPResponse(rpcResponse.getResult(), sentCommand);
                    if (commandResponse.getError() == null) {
                        SIPCommandKeys command = SIPCommandKeys.codeToCommand.get(sentCommand.getCommand());
                        // After a tunnelled SIP command succeeds, only a stop-irrigation reply
                        // keeps the screen open; any other reply closes it with success, and a
                        // decoded error closes it as cancelled.
                        switch (command) {
                            case STOP_IRRIGATION_REQUEST:
                                break;
                            default:
                                finishWithSuccess();
                                break;
                        }
                    } else {
                        cancelProgressDialog();
                        finishWithCancel();
                    }
                } else {
                    // Without a decoded SIP response, the result string is parsed as JSON whose
                    // data field starts with a two-character command code.
                    if (response != null && response.getResult() != null) {
                        JSONObject jsonCommand = new JSONObject(response.getResult());
                        String commandStr = jsonCommand.getString("data");
                        String commandKey = commandStr.substring(0, 2);
                        SIPCommandKeys command = SIPCommandKeys.codeToCommand.get(commandKey);

                        // A null key from the lookup throws here and is caught below, which ends
                        // the screen as cancelled.
                        switch (command) {
                            case UNIVERSAL_MESSAGE_TRANSPORT_RESPONSE:
                                UniversalResponseProcessor processor = new UniversalResponseProcessor(mController.getType());
                                UniversalPayloadResponse decodedResponse = processor.processResponse(commandStr);
                                // An error reply closes with finish alone, leaving the result
                                // unset; a null decodedResponse falls to the else branch, where
                                // reading it throws and the catch below cancels.
                                if (decodedResponse != null && decodedResponse.hasError) {
                                    cancelProgressDialog();
                                    finish();
                                } else {
                                    if (decodedResponse.responseObjects.isEmpty() || decodedResponse.responseObjects.get(0).getClass() != RBSeasonalAdjustResponse.class) {
                                        if (decodedResponse.hasError)
                                            finishWithCancel();
                                        else
                                            finishWithSuccess();
                                    } else
                                        finishWithSuccess();
                                }

                                break;
                            // A plain acknowledgement counts as success.
                            case ACKNOWLEDGE_RESPONSE:
                                finishWithSuccess();
                                break;
                            default:
                                // Any other recognised command closes the screen as cancelled.
                                cancelProgressDialog();
                                finishWithCancel();
                                break;
                        }
                    }
                }
            } else finishWithSuccess();
        } catch (Exception error) {
            // Any parse or decode exception ends the screen with a cancelled result.
            cancelProgressDialog();
            finishWithCancel();
        }
    }


    /**
     * Reads the label from the slider's tag, so onCreate must set the tag before any drag;
     * setProgress calls from code are ignored because fromUser is false.
     */
    protected SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                delayDays = progress;
                TextView label = (TextView) seekBar.getTag();
                label.setText(getDelayLabel());
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Does not close the progress dialog itself, so callers cancel it first; finishWithSuccess
     * does that internally.
     */
    public void finishWithCancel() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    public void finishWithSuccess() {
        cancelProgressDialog();
        setResult(Activity.RESULT_OK);
        finish();
    }

    //
    // getter
    //
    public String getDelayLabel() {
        // A count of 1 reads as today and 2 as today and tomorrow; any other count, 0 included, is
        // formatted into the days string, so 5 fills that string with 5.
        return (delayDays == 1) ? getString(R.string.todayCaps) : (delayDays == 2) ? getString(R.string.todayAndTomorrow) : getString(R.string.days, delayDays);
    }

    //
    // BaseActivity Override
    //
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = HomepageDelayWateringBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        binding.toolbar.toolbarTitle.setText(R.string.snooze);
        binding.toolbar.cancelButton.setText(getString(R.string.back));
        binding.toolbar.saveButton.setText(getString(R.string.action_save));
        binding.toolbar.cancelButton.setOnClickListener(this::cancelButtonClick);
        binding.toolbar.saveButton.setOnClickListener(this::saveButtonClick);
        // The label is stored as the slider's tag for seekBarListener to find.
        binding.delaySlider.setTag(binding.delayLabel);
        binding.delaySlider.setOnSeekBarChangeListener(seekBarListener);
        // delayDays is set directly because the setProgress call below does not pass through the
        // listener's fromUser branch.
        delayDays = mController.getSnooze();
        binding.delaySlider.setProgress(delayDays);
        binding.delayLabel.setText(getDelayLabel());

        presenter = new ControllerDelayWateringPresenterImpl(this, mController);
    }

    @Override
    public void onFailedToReconnect(String communicationFailureInfo) {
        showCommunicationFailureDialog(communicationFailureInfo);
    }

    @Override
    public void onReconnectUpdate(String communicationFailureInfo) {
        showProgressDialog(communicationFailureInfo, false);
    }

    @Override
    public void onReconnecting() {
        showProgressDialog(getString(R.string.connecting), false);
    }

    public void saveButtonClick(View view) {
        // Shows the wait dialog, then passes the current delayDays, 0 included, to the presenter.
        showProgressDialog(getString(R.string.pleaseWait), false);
        presenter.onSave(delayDays);
    }

}
