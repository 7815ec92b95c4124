/*
 * Screen where the user picks which controller model to add. It lists ControllerType entries in a
 * RecyclerView through ControllerSelectAdapter, and the adapter's callback sends each choice to a
 * setup flow inherited from ControllerSelectionActivity. A remote-config flag read in onCreate
 * decides whether the CBOS_BT_6 entry appears. The same flag is read again when a CBOS type is
 * selected, to decide whether to show a dialog that leads to a separate app.
 */
package com.zaltatro.TBOS.ui.Integration;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zaltatro.R;
import com.zaltatro.TBOS.ui.Solem.BleSolemActivityManager;
import com.zaltatro.ui.provisioning.ControllerSelectionActivity;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;

import java.util.ArrayList;
import java.util.Arrays;

public class TBOSControllerSelectionActivity extends ControllerSelectionActivity implements
        ControllerSelectAdapter.ControllerSelectCallback {
    /**
     * Default list order, shown top to bottom. onCreate replaces it when the remote flag is
     * "true".
     */
    ControllerType[] orderedTypes =
            new ControllerType[]{
                    ControllerType.RC2,
                    ControllerType.ESP_TM2,
                    ControllerType.ESP_ME3,
                    ControllerType.ESP_2WIRE,
                    ControllerType.ARC8,
                    ControllerType.TRU,
                    ControllerType.ESP_RZXe,
                    ControllerType.TBOS_BT,
                    ControllerType.ESP_ME,
                    ControllerType.ST8X_WF
            };

    // Shared Preferences
    SharedPreferences sharedPreferences;

    boolean isIgnoreUpgrade = false;

    /**
     * TBOS BT and BT LT go to the Bluetooth flow, each passing a null view. CBOS types raise the
     * dialog only when the flag is exactly "true" and otherwise do nothing. isLnkDevice returns
     * true for every type, so every other choice goes to selectAccessoryButtonClick.
     */
    @Override
    public void onControllerSelected(ControllerType controllerType) {
        if (controllerType == ControllerType.TBOS_BT || controllerType == ControllerType.TBOS_BT_LT) {
            bluetoothButtonClick(null);
        } else {
            if (isCBOSController(controllerType)) {
                String prompt = ZaltaTro.getRemoteConfigStringValue(ZaltaTro.RB2_PROMPT_ENABLED);
                if (prompt.equals("true")) {
                    showNeedsZaltatroTwoPointOhAlert();
                }
            } else {
                if (isLnkDevice(controllerType)) {
                    selectAccessoryButtonClick(null);
                } else {
                    wifiButtonClick(null);
                }
            }
        }
    }

    /**
     * Covers the four CBOS variants, of which only CBOS_BT_6 is ever listed on this screen.
     */
    private boolean isCBOSController(ControllerType controllerType) {
        return controllerType == ControllerType.CBOS_BT_6 || controllerType == ControllerType.CBOS_BT_4 ||
                controllerType == ControllerType.CBOS_BT_2 || controllerType == ControllerType.CBOS_BT;
    }

    private boolean isLnkDevice(ControllerType controllerType) {
        return true;
    }

    /**
     * Not cancelable. The positive button deinitializes BleSolemActivityManager before opening the
     * store page with ACTION_VIEW; the negative button just closes the dialog.
     */
    private void showNeedsZaltatroTwoPointOhAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialogTitleZaltatroTwoPointOh))
                .setMessage(getString(R.string.dialogMessageZaltatroTwoPointOh))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.zaltatroTwoPointOh), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        BleSolemActivityManager.deinitialize();
                        Uri webpage = Uri.parse("https://play.google.com/store/apps/details?id=com.zaltatro.zaltatro2");
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, webpage);
                        startActivity(myIntent);
                    }
                })
                .setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tbos_controller_selection);

        TextView title = findViewById(R.id.toolbarTitle);
        title.setText(getResources().getString(R.string.addController));
        Button saveButton = findViewById(R.id.saveButton);
        // Hidden because a tap on a card acts at once, so there is nothing to save.
        saveButton.setVisibility(View.INVISIBLE);

        RecyclerView cardSelectionList = findViewById(R.id.cardSelectionList);
        cardSelectionList.setLayoutManager(new LinearLayoutManager(this));
        // Row sizes do not depend on the adapter's contents, so RecyclerView can skip relayout
        // when items change.
        cardSelectionList.setHasFixedSize(true);

        String result = ZaltaTro.getRemoteConfigStringValue(ZaltaTro.RB2_PROMPT_ENABLED);

        // The same order with CBOS_BT_6 added after TBOS_BT, so it can be selected and trigger the
        // dialog above.
        if (result.equals("true"))
            orderedTypes =
                    new ControllerType[]{
                            ControllerType.RC2,
                            ControllerType.ESP_TM2,
                            ControllerType.ESP_ME3,
                            ControllerType.ESP_2WIRE,
                            ControllerType.ARC8,
                            ControllerType.TRU,
                            ControllerType.ESP_RZXe,
                            ControllerType.TBOS_BT,
                            ControllerType.CBOS_BT_6,
                            ControllerType.ESP_ME,
                            ControllerType.ST8X_WF
                    };

        // Copies the array into a new ArrayList for the adapter.
        ControllerSelectAdapter cardSelectionAdapter = new ControllerSelectAdapter(new ArrayList<>(Arrays
                .asList(orderedTypes)), this);
        cardSelectionList.setAdapter(cardSelectionAdapter);
    }
}
