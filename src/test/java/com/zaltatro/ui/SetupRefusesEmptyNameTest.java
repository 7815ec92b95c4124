package com.zaltatro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import com.zaltatro.R;
import com.zaltatro.presenter.ControllerSetupPresenter.SetupStep;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.rpc.RPCRequestManager;
import com.zaltatro.standin.StandIns;
import com.zaltatro.ui.provisioning.SelectAccessoryActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** An empty controller name is refused by the app's own check. */
public class SetupRefusesEmptyNameTest extends ControllerSetupSteps {

    @Test
    public void refusesAnEmptyName() {
        // The loop below makes sure no ProgressDialog from reaching the step is still over it, so
        // the typing and the next press reach the step itself.
        reachNameStep();
        // the step is free to type in: no progress left over it
        for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog instanceof android.app.ProgressDialog && dialog.isShowing());
        // the step offers the model's name: the user clears it
        type(R.id.nameText, "");
        // next is pressed with the name field empty. The refusal is read from the dialog texts
        // after idling.
        next();
        idle();
        assertTrue(dialogTexts().contains(setup.getString(R.string.controllerName)));
        // Staying on Name shows the check stopped the step from moving on.
        assertEquals(SetupStep.Name, setup.getSetupStep());
        assertEquals("", hosts.controller.zipCode);
    }
}
