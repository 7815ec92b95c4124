package com.zaltatro.ui.uiHelpers;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;

import com.zaltatro.common.ZaltaTro;
import com.zaltatro.rainbirdlib.rpc.RPCCall;
import com.zaltatro.rainbirdlib.rpc.RPCRequestManager;
import com.zaltatro.rainbirdlib.rpc.RPCResponse;
import com.zaltatro.rainbirdlib.rpc.UpdateFromRPC;

import org.json.JSONObject;

/*
    Base dialog fragment that receives RPC updates and click events
 */
public class RpcDialogFragment extends DialogFragment implements UpdateFromRPC, View.OnClickListener
{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The cast requires the hosting application to be ZaltaTro; the value is not used.
        ZaltaTro application = (ZaltaTro) getActivity().getApplication();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // If you want to reload stuff, do it here
        getActivity();


    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void didUpdateDataFromRPC(RPCCall call, RPCResponse response) {

    }

    @Override
    public void communicationFailure(RPCCall call, JSONObject object, String message) {

    }

    @Override
    public void onClick(View view) {

    }

    /**
     * Listener with empty callbacks; subclasses must supply any real handling.
     */
    RPCRequestManager.OnIPSetListener ipSetListener = new RPCRequestManager.OnIPSetListener() {
        @Override
        public void onIPset(String IP) {
            // An empty IP means no connection; a null IP would throw here.
            if (!IP.isEmpty())
            {
                //did connect
            }
        }

        @Override
        public void connectionUpdate(String feedback) {

        }

        @Override
        public void onControllerMismatch(ControllerMismatchType mismatchType, String message) {

        }
    };
}
