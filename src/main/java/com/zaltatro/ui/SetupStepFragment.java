/*
 * Base class for the controller setup wizard steps. Each subclass constructor sets setupStep. This
 * class checks location access when its view is created, and once the activity exists it either
 * fills or hides the shared wizard header. If location is reported off, a dialog offers to run the
 * check again or to open the system location settings.
 */
package com.zaltatro.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltatro.R;
import com.zaltatro.presenter.ControllerSetupPresenter;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;

import permissions.LocationPermissionHelper;

public class SetupStepFragment extends ControllerBaseFragment {
    /**
     * True by default. When false, the header's controller details are not filled, and the header
     * itself is hidden.
     */
    protected boolean showControllerInfo;
    /**
     * Gates all header handling; when false, onActivityCreated leaves the header views as the
     * layout defines them.
     */
    protected boolean headerVisible;
    /**
     * Assigned in subclass constructors; it stays null in a plain instance of this class.
     */
    public ControllerSetupPresenter.SetupStep setupStep;

    public SetupStepFragment() {
        this.showControllerInfo = true;
        this.headerVisible = true;
    }

    private void retryPermissionCheck(DialogInterface dialog, int which) {
        // Runs the check again, which shows the dialog again while location stays off, so the user
        // can repeat until it is on.
        this.checkLocationRequirement();
    }

    private void openLocationSettings(DialogInterface dialog, int which) {
        // This action string opens the system's location settings screen.
        Intent settingsIntent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
        this.startActivity(settingsIntent);
    }

    public void setShowControllerInfo(boolean showEq) {
        this.showControllerInfo = showEq;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a controller nothing below runs, so the header keeps its layout defaults.
        if (this.controller != null) {
            Resources resources = this.getResources();
            View view = this.getView();
            if (this.headerVisible) {
                if (this.showControllerInfo) {
                    // Each lookup is null-checked because a subclass layout may leave out any of
                    // these views.
                    ImageView iconTitle = (ImageView) view.findViewById(R.id.controllerImage);
                    TextView typeLabel = (TextView) view.findViewById(R.id.typeLabel);
                    TextView stationsLabel = (TextView) view.findViewById(R.id.stationsLabel);
                    if (typeLabel != null) {
                        // Fills the R.string.series format with the series value of the
                        // controller's type.
                        typeLabel.setText(this.getString(R.string.series, this.controller.getType().getSeries()));
                    }

                    if (stationsLabel != null) {
                        stationsLabel.setText(this.controller.getStationsStr());
                    }

                    if (iconTitle != null) {
                        iconTitle.setImageDrawable(resources.getDrawable(this.controller.getType().getImageResource()));
                    }
                } else {
                    // With controller details turned off, the whole header layout is hidden
                    // instead of filled.
                    RelativeLayout header = (RelativeLayout) view.findViewById(R.id.setupWizardHeader);
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                }
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The check runs before the view exists, so the dialog can appear while the step is still
        // being built; the super call supplies the view.
        this.checkLocationRequirement();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    protected void checkLocationRequirement() {
        // LOCATION_OFF signals that location access is not available
        if (LocationPermissionHelper.getStatus(this.getContext()) == LocationPermissionHelper.LOCATION_OFF) {
            // Only the LOCATION_OFF status brings up the dialog; any other status lets the step go
            // on without it.
            this.showLocationPermissionDialog();
        }

    }

    protected void showLocationPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        // The texts are read through the application context rather than this fragment's context.
        builder.setMessage(ZaltaTroApplication.getContext().getString(R.string.requestLocationPermission));
        builder.setPositiveButton(ZaltaTroApplication.getContext().getString(R.string.tryAgain), (dialog, which) -> {
            this.retryPermissionCheck(dialog, which);
        });
        // The negative button, labelled with the R.string.yes text, opens the location settings,
        // while the positive button retries the check.
        builder.setNegativeButton(ZaltaTroApplication.getContext().getString(R.string.yes), (dialog, which) -> {
            this.openLocationSettings(dialog, which);
        });
        builder.create().show();
    }
}
