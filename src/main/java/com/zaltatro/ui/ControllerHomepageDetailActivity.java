/*
 * Shows the detail screen for one controller, building on ControllerDetailActivity by overriding
 * its layout, adapter and list setup methods. When controller data arrives, onControllerLoaded
 * moves to the UI thread, fills the station adapter, and shows or hides the statistics,
 * add-program and add-station controls based on the controller's type and counts. On the first
 * load only, it enables settings and starts polling. The button handlers open the delay-watering
 * or add-station screens, passing the presenter's controller extra and request code 100.
 */
package com.zaltatro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zaltatro.R;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.rainbirdlib.model.ControllerModel;
import com.zaltatro.rainbirdlib.model.ControllerSession;
import com.zaltatro.rainbirdlib.model.ProgramController;
import com.zaltatro.rainbirdlib.model.RBWeatherData;

public class ControllerHomepageDetailActivity extends ControllerDetailActivity {
    private static String TAG2 = ControllerHomepageDetailActivity.class.getSimpleName();
    LinearLayout programAddLayout;

    @Override
    public void onControllerLoaded(final ControllerModel controller, final RBWeatherData[] weatherData) {
        // View changes are posted with runOnUiThread so they run on the main thread, whatever
        // thread calls this method.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ControllerHomepageDetailActivity.this.hideLoadingView();
                    ControllerHomepageDetailActivity.this.stationAdapter.setData(controller, weatherData);
                    ControllerHomepageDetailActivity.this.stationAdapter.setRainSensor(controller.isRainSensor());
                    ControllerHomepageDetailActivity.this.recyclerView.setAdapter(ControllerHomepageDetailActivity.this.stationAdapter);
                    // 8 is View.GONE and 0 is View.VISIBLE. This button is always hidden here, and
                    // adding a program is offered through programAddLayout instead.
                    ControllerHomepageDetailActivity.this.addProgramButton.setVisibility(8);
                    if (controller.getType().supportsStatistics()) {
                        ControllerHomepageDetailActivity.this.statsButtonLayout.setVisibility(0);
                    } else {
                        ControllerHomepageDetailActivity.this.statsButtonLayout.setVisibility(8);
                    }
                    if (controller.getType().isUniController()) {
                        // Uni controllers are cast to ProgramController to read whether flow has
                        // been learned.
                        ControllerHomepageDetailActivity.this.stationAdapter.setFlowLearned(((ProgramController) controller).isFlowLearned());
                    }
                    // onControllerLoaded can run many times, but this flag makes settings enabling
                    // and startPolling happen only on the first load.
                    if (!ControllerHomepageDetailActivity.this.controllerLoaded) {
                        ControllerHomepageDetailActivity.this.controllerLoaded = true;
                        ControllerHomepageDetailActivity.this.settingsButton.setEnabled(true);
                        ControllerHomepageDetailActivity.this.settingsButton.setClickable(true);
                        ControllerHomepageDetailActivity.this.startPolling();
                    }
                    // The && short-circuits, so the ProgramController cast runs only for types
                    // that support programs. With 3 enabled programs and a maximum of 4, 3 < 4
                    // shows the add-program layout. At 4 it is hidden.
                    boolean isCapacityAvailable = controller.getType().supportsPrograms() && ((ProgramController) controller).getEnabledPrograms().size() < controller.getType().getMaxPrograms();
                    ControllerHomepageDetailActivity.this.setProgramAddVisible(isCapacityAvailable);
                    // The add-station prompt appears only when the controller has no enabled
                    // stations.
                    ControllerHomepageDetailActivity.this.setStationAddVisible(controller.getEnabledStations().size() == 0);
                    // Applies only to a US controller when exactly one controller is counted.
                    // showFieldTesterAlert is written only if no value is stored yet, so an
                    // existing value, including false, is kept.
                    if (controller.getControllerInfo().getCountryCode().equals("US") && ControllerHomepageDetailActivity.this.controllerCount == 1) {
                        ControllerHomepageDetailActivity.this.sharedPreferences.edit().putBoolean("fieldTesterEligible", true).apply();
                        if (!ControllerHomepageDetailActivity.this.sharedPreferences.contains("showFieldTesterAlert")) {
                            ControllerHomepageDetailActivity.this.sharedPreferences.edit().putBoolean("showFieldTesterAlert", true).apply();
                        }
                    }
                } catch (Exception ex) {
                    // Any failure skips the remaining updates, dismisses the progress dialog and
                    // reports the exception with this class's tag and method name.
                    ControllerHomepageDetailActivity.this.cancelProgressDialog();
                    ZaltaTro.sendAnalyticsException(ControllerHomepageDetailActivity.TAG2, "onControllerLoaded", ex);
                }
            }
        });
    }

    @Override
    protected void setControllerLayout() {
        setContentView(R.layout.activity_homepage_controller_edit);
    }

    @Override
    protected void createAdapter() {
        this.stationAdapter = new HomepageStationAdapter(this);
    }

    @Override
    protected void setupRecyclerView() {
        this.recyclerView = (RecyclerView) findViewById(R.id.stationCards);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        // In LinearLayoutManager, orientation 1 means vertical.
        this.layoutManager.setOrientation(1);
    }

    @Override
    protected void createPresenter() {
        super.createPresenter();
    }

    public void delayButtonClick(View view) {
        Intent intent = new Intent(this, ControllerHomepageDelayWateringActivity.class);
        intent.putExtra("ControllerExtra", this.presenter.getControllerExtra());
        // Uses request code 100, the same code as the add-station screens, so results come back
        // through one request code.
        startActivityForResult(intent, 100);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.title = getString(R.string.editController);
        this.toolbarTitle.setText(this.title);
        // setProgramAddVisible reads this field, so it stays null until this lookup runs.
        this.programAddLayout = (LinearLayout) findViewById(R.id.programAddLayout);
    }

    @Override
    public void setProgramAddVisible(final boolean b) {
        try {
            // The catch only covers posting the Runnable. An exception inside run() is thrown
            // later on the UI thread, outside this try.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LinearLayout layout;
                    int i;
                    // 0 shows the layout and 8 removes it from the layout pass.
                    if (b) {
                        layout = ControllerHomepageDetailActivity.this.programAddLayout;
                        i = 0;
                    } else {
                        layout = ControllerHomepageDetailActivity.this.programAddLayout;
                        i = 8;
                    }
                    layout.setVisibility(i);
                }
            });
        } catch (Exception e) {
        }
    }

    @Override
    public void stationButtonClick(View view) {
        Intent intent;
        // The screen is chosen from the ControllerSession singleton's current controller: uni
        // controllers get the uni add-station screen, and all others get the standard one.
        if (ControllerSession.getInstance().currentController.getType().isUniController()) {
            intent = new Intent(this, AddStationUniActivity.class);
        } else {
            intent = new Intent(this, AddStationActivity.class);
        }
        intent.putExtra("ControllerExtra", this.presenter.getControllerExtra());
        // FLAG_ACTIVITY_SINGLE_TOP
        intent.setFlags(536870912);
        startActivityForResult(intent, 100);
    }

    @Override
    public void setStationAddVisible(final boolean b) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LinearLayout layout;
                    int i;
                    if (b) {
                        // tapAddLayout is inherited from the base activity. true shows it and
                        // false sets it to GONE, the same pattern as setProgramAddVisible.
                        layout = ControllerHomepageDetailActivity.this.tapAddLayout;
                        i = 0;
                    } else {
                        layout = ControllerHomepageDetailActivity.this.tapAddLayout;
                        i = 8;
                    }
                    layout.setVisibility(i);
                }
            });
        } catch (Exception e) {
        }
    }
}
