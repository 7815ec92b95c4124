/*
 * Turns a tap on a list card into the matching step. Group cards open, edit or delete directly.
 * Controller cards go through the presenter, which checks limited access, connects and calls back
 * onCommunicationStarted; loadController then either has a loader read the controller first or
 * opens the target screen at once. The tapped stub, action and position are kept in fields so
 * later callbacks (server time, the end of a firmware upload) can resume the same card action.
 * isCardClicked is raised before a connection starts and lowered on the failure, cancel and end
 * paths, so one card connects at a time. Firmware updates are offered in a dialog and run either
 * over HTTP through the universal loader or through a bound FirmwareUpdateService that is polled
 * until the transfer stops.
 */
package com.zaltatro.ui;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.zaltatro.R;
import com.zaltatro.TBOS.SolemZaltaTro;
import com.zaltatro.TBOS.ui.Solem.BleSolemActivityManager;
import com.zaltatro.TBOS.ui.Solem.BleSolemActivityManagerI;
import com.zaltatro.presenter.LoadControllerInterface;
import com.zaltatro.presenter.LoadEditControllerClass;
import com.zaltatro.presenter.LoadEditUniControllerClass;
import com.zaltatro.presenter.ShowControllerPresenter;
import com.zaltatro.presenter.ShowControllerPresenterImpl;
import com.zaltatro.rainbirdlib.Solem.integration.SolemControllers;
import com.zaltatro.rainbirdlib.Solem.model.SolemTBOSController;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBControllerStub;
import com.zaltatro.rainbirdlib.model.RBGroup;
import com.zaltatro.rainbirdlib.model.RBOrderedModel;
import com.zaltatro.rainbirdlib.model.RBWeatherData;
import com.zaltatro.rainbirdlib.common.Config;
import com.zaltatro.rainbirdlib.rpc.RPCCall;
import com.zaltatro.rainbirdlib.universal.UniversalConstants;
import com.zaltatro.service.FirmwareUpdateService;
import com.zaltatro.ui.twowire.Esp2WireZonesActivity;
import com.zaltatro.ui.uiHelpers.BaseActivity;
import com.zaltatro.ui.uiHelpers.DuplicateMacDialog;

import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;

import callbacks.BaseView;
import callbacks.ControllerLoadView;
import permissions.LocationPermissionHelper;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Base of the screens that list controller and group cards (MainActivity, GroupShowActivity): it
 * routes a card action to the screen it opens, and is the view of ShowControllerPresenterImpl,
 * which connects to the controller before a card opens it, deletes and exports controllers.
 */
public abstract class ShowControllerActivity extends BaseActivity implements ControllerLoadView, LoadControllerInterface, BaseView {

    /**
     * Progress bar step the controller loaders use; program based controllers advance one step per
     * page read, the others two.
     */
    public static int progressStep = 10;

    /**
     * Export access times offered, in seconds, in the order of the export dialog.
     */
    private static final int[] EXPORT_ACCESS_SECONDS = {0, 60 * 60 * 24, 60 * 60 * 24 * 2, 60 * 60 * 24 * 30, 60 * 60 * 24 * 30 * 3, 60 * 60 * 24 * 30 * 6};

    /**
     * Adapter of the cards on screen; while it is null, handleItemAction ignores every tap and
     * openController passes 0 as the controller count.
     */
    protected ControllerAdapter controllerList;
    /**
     * Built with this activity as its view, so the presenter's results arrive on the callback
     * methods below.
     */
    protected final ShowControllerPresenter presenter = new ShowControllerPresenterImpl(this);
    /**
     * TBOS controller whose Bluetooth advertisement is awaited before its screen opens.
     */
    protected String macAddress;
    /**
     * True only between onResume and onPause.
     */
    protected boolean isResumed = false;
    /**
     * The card last tapped: onServerTimeReceived passes the same action on, onStickIdUpdated
     * exports this stub, and followFirmwareUpload replays the tap with the stored position and
     * action.
     */
    private RBControllerStub selectedStub;
    private ControllerAdapter.CardAction selectedAction;
    private int selectedPosition;
    private boolean programBased;
    /**
     * The loader of the tapped controller until it reports the controller loaded.
     */
    private LoadEditControllerClass loader;

    /**
     * Called after a delete or an import completes, so the subclass reloads its cards.
     */
    protected abstract void refreshControllers();

    /**
     * Called by openTbosController when the Bluetooth or location permission is missing or
     * location is off.
     */
    protected abstract void checkLocationPermission();

    /**
     * Empty by default, so the EDIT action on a group card does nothing unless a subclass
     * overrides this.
     */
    protected void onGroupEdit(RBGroup group) {
    }

    public void clearControllerAdapter() {
        controllerList = null;
    }

    public void showMessage(String message, String detail) {
        showCustomDialog(message, detail);
    }

    /**
     * Bluetooth scan and connect permissions from Android 12 on, location permission before.
     */
    public boolean hasBluetoothOrLocationPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return EasyPermissions.hasPermissions(this, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        }
        return EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * The card router: a group card shows, edits or deletes the group; a controller card opens one
     * of the controller's screens, deletes or exports it. A second tap is ignored until the list
     * reloads (isCardClicked).
     */
    public void handleItemAction(int position, ControllerAdapter.CardAction action) {
        // Rejects stale positions, e.g. a tap delivered after the list shrank, and taps while no
        // adapter is set.
        if (controllerList == null || position < 0 || position >= controllerList.getItemCount()) return;
        RBOrderedModel item = controllerList.getItem(position);
        if (item instanceof RBGroup) {
            RBGroup group = (RBGroup) item;
            if (action == ControllerAdapter.CardAction.SHOW_GROUP) {
                Intent intent = new Intent(this, GroupShowActivity.class);
                intent.putExtra("GroupExtra", group.getId());
                startActivity(intent);
            } else if (action == ControllerAdapter.CardAction.EDIT) {
                onGroupEdit(group);
            } else if (action == ControllerAdapter.CardAction.DELETE) {
                confirmDelete(group, group.getName());
            }
            return;
        }
        // Any item that is not a group is taken to be a controller stub.
        RBControllerStub stub = (RBControllerStub) item;
        // A delete needs no connection, so it skips the isCardClicked lock and leaves the
        // selected-card fields unchanged.
        if (action == ControllerAdapter.CardAction.DELETE) {
            confirmDelete(stub, stub.name);
            return;
        }
        // A connection for an earlier tap is still in progress.
        if (isCardClicked) return;
        // Stored before any branch, so the Bluetooth path, the export path and the server-time
        // callback all read the same card.
        selectedStub = stub;
        selectedAction = action;
        selectedPosition = position;
        // onActivityResult later uses controllerId to find the controller for a flow firmware
        // update.
        controllerId = stub.getId();
        // The two Bluetooth controller types bypass the presenter: every action except DELETE,
        // EXPORT included, starts the Bluetooth search.
        if (stub.type == ControllerType.TBOS_BT || stub.type == ControllerType.TBOS_BT_LT) {
            openTbosController(stub);
            return;
        }
        // Export neither sets the card lock nor connects here; the token request runs from the
        // access dialog.
        if (action == ControllerAdapter.CardAction.EXPORT) {
            // Limited and guest access cannot be passed on.
            if (stub.expiration != 0) {
                showMessage(getString(R.string.controllerImportExportErrorDomain), getString(R.string.notAvailableTempAccess));
            } else {
                chooseExportAccess(stub);
            }
            return;
        }
        // Raised before the dialog, so a quick second tap returns at the lock check above.
        isCardClicked = true;
        showProgressDialog(getString(R.string.connecting));
        // Example: expiration 0 goes straight to startCommunication; a positive value waits for
        // onServerTimeReceived, while the export check above refuses any non-zero value.
        if (stub.expiration > 0) {
            // Limited access is checked against the server's clock first.
            presenter.onCheckControllerExpiration(stub, position);
        } else {
            presenter.startCommunication(this, stub, position, action);
        }
    }

    /**
     * One confirmation for groups and controllers; the presenter deletes either kind and
     * onControllerDeleted reloads the list. The name gets a leading space to fit the message
     * format.
     */
    private void confirmDelete(RBOrderedModel model, String name) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.deleteConfirmation)
                .setMessage(getString(R.string.areYouSureDelete, " " + name))
                .setPositiveButton(R.string.yes, (dialog, which) -> presenter.deleteController(model))
                .setNegativeButton(R.string.no, null)
                .create().show();
    }

    private void chooseExportAccess(RBControllerStub stub) {
        // These labels must stay in the order of EXPORT_ACCESS_SECONDS, since the chosen index
        // picks the seconds, e.g. the third label, 48 hours, maps to 60*60*24*2 = 172800.
        String[] choices = {getString(R.string.permanent), getString(R.string.hours24), getString(R.string.hours48),
                getString(R.string.one_month), getString(R.string.three_months), getString(R.string.six_months)};
        // Set on the presenter before the dialog shows, so onRequestExportToken in the item
        // callback acts on this controller.
        presenter.setController(presenter.loadExportController(stub));
        new AlertDialog.Builder(this)
                .setTitle(stub.name)
                .setItems(choices, (dialog, which) -> {
                    showProgressDialog(getString(R.string.requestingSecurityToken));
                    presenter.onRequestExportToken(EXPORT_ACCESS_SECONDS[which]);
                })
                .setNegativeButton(R.string.cancel, null)
                .create().show();
    }

    /**
     * A TBOS controller is reached over Bluetooth: its screen opens when the scan sees it
     * (onBleNotify of the subclass).
     */
    private void openTbosController(RBControllerStub stub) {
        // Without the permission, or with location services off, the subclass handles the request
        // and the tap ends without setting isCardClicked.
        if (!hasBluetoothOrLocationPermissions() || LocationPermissionHelper.getStatus(this) == LocationPermissionHelper.LOCATION_OFF) {
            checkLocationPermission();
            return;
        }
        RBController controller = ControllerManager.getInstance().getController(stub.getId());
        // The stored controller must be the Bluetooth model class; otherwise the tap does nothing.
        if (!(controller instanceof SolemTBOSController)) return;
        // The stored controller is registered as the original, and a new controller of the stub's
        // type, filled with its fields, as the copy.
        SolemControllers.setOrgController((SolemTBOSController) controller);
        SolemControllers.setCpyController(new SolemTBOSController(stub.type));
        ((SolemTBOSController) controller).copyFieldsTo(SolemControllers.getCpyController());
        macAddress = stub.macAddress;
        SolemZaltaTro.getInfoManager().showProgress(this, getString(R.string.lookingForController));
        // The scanner is set up only when this activity implements the Bluetooth manager interface
        // and none exists yet; later taps reuse it.
        if (this instanceof BleSolemActivityManagerI && SolemZaltaTro.getBleScanner() == null) {
            BleSolemActivityManager.initialize((BleSolemActivityManagerI) this);
        }
        // The scan starts only if Bluetooth LE is already started.
        if (SolemZaltaTro.isBluetoothLEStarted()) {
            BleSolemActivityManager.startBleScanner();
        }
    }

    /**
     * The screen a connected controller's card opens.
     */
    private void openController(RBController controller, ControllerAdapter.CardAction action) {
        // REMOTE opens manual watering for types that support stacked watering and the plain
        // remote otherwise; any action not listed, EDIT included, opens the dashboard, whose
        // layout also depends on the type.
        ControllerType type = controller.getType();
        Intent intent;
        switch (action) {
            case REMOTE:
                intent = new Intent(this, type.isSupportsStackedWatering() ? ScheduleManualWateringActivity.class : RemoteActivity.class);
                break;
            case TWOWIRE:
                intent = new Intent(this, Esp2WireZonesActivity.class);
                break;
            case CALENDAR:
                intent = new Intent(this, CalendarActivity.class);
                break;
            default:
                intent = new Intent(this, type.isUseHomepageLayout() ? ControllerHomepageDetailActivityNewer.class : ControllerDetailActivityNewer.class);
                intent.putExtra("numberOfControllersExtra", controllerList == null ? 0 : controllerList.countControllers());
                break;
        }
        // Every target receives the controller id under the same extra key.
        intent.putExtra("ControllerID_Extra", controller.getId());
        startActivityForResult(intent, 0);   // the dashboard may pass up FLOW_FW_UPDATE_RESULT (onActivityResult)
    }

    /**
     * The dashboard opens once LoadEditControllerClass (LoadEditUniControllerClass for universal
     * controllers) has read the controller's schedule, state and weather (onControllerLoaded); the
     * other screens load what they show themselves.
     */
    private void loadController(RBController controller, ControllerAdapter.CardAction action) {
        // Only EDIT needs a preload, e.g. CALENDAR opens CalendarActivity at once.
        if (action != ControllerAdapter.CardAction.EDIT) {
            openController(controller, action);
            return;
        }
        showProgressDialog(getString(R.string.loading));
        // The loader field holds this instance until onControllerLoaded, endProgress or a firmware
        // prompt clears it; only the universal loader lets updateFirmwareOnHttp upload.
        loader = controller.getType().isUniversalBased() ? new LoadEditUniControllerClass(this, this) : new LoadEditControllerClass(this, this);
        loader.fetchController(controller.getId());
    }

    @Override
    public void onControllerLoaded(RBController controller, RBWeatherData[] weatherData) {
        // The result may arrive off the UI thread; a null loader means endProgress or a firmware
        // prompt already ended this load, so a late report opens nothing.
        runOnUiThread(() -> {
            if (loader == null) return;
            // Cleared first so a second report for the same load is ignored.
            loader = null;
            cancelProgressDialog();
            // The loader's weather replaces the controller's own only when some was read.
            if (weatherData != null) controller.weatherData = weatherData;
            ControllerManager.getInstance().updateController(controller);   // the dashboard reads what was loaded (rain delay, state)
            ControllerManager.getInstance().updateStationsAndPrograms(controller);   // and its zones (their learned flow)
            openController(controller, ControllerAdapter.CardAction.EDIT);
        });
    }

    @Override
    public void onSuccess(RBController controller, RBWeatherData[] weatherData) {
        // Handled exactly as onControllerLoaded, loader check included.
        onControllerLoaded(controller, weatherData);
    }

    @Override
    public void updateProgress() {
        runOnUiThread(() -> {
            // Steps are added only while the bar is under 95 and a dialog exists; with
            // progressStep 10 from 0 the tenth call takes it from 90 to 100, and later calls
            // change nothing.
            if (progressDialog != null && progressDialog.getProgress() < 95) progressDialog.incrementProgressBy(progressStep);
        });
    }

    @Override
    public void onLoadingSettings(String message) {
        setProgressDialogMessage(message);
    }

    @Override
    public void onServerLoading() {
    }

    @Override
    public void onServerLoadComplete() {
    }

    @Override
    public void onLoadingSchedule() {
    }

    @Override
    public void onReconnecting() {
    }

    @Override
    public void onReconnectUpdate(String message) {
        setProgressDialogMessage(message);
    }

    @Override
    public void onFailedToReconnect(String error) {
        // A failed reconnect ends as a load failure does: loader, lock and progress are cleared
        // before the dialog.
        onLoadCommunicationFailure(null, null, error);
    }

    @Override
    public void onNeedsLNKUpdate(boolean internetConnected) {
        cancelProgressDialog();
        // Only a message is shown, with the card lock released so the user can tap again.
        isCardClicked = false;
        showMessage(getString(R.string.majrequisetitre), getString(R.string.majrequisetext));
    }

    /**
     * LoadEditUniControllerClass has set the upload address (FirmwareUpdateConfig.uploadUrl): the
     * ISK image is posted to the controller over HTTP, as setup does.
     */
    @Override
    public void onNeedsFirmwareUpdateISK(RBController controller) {
        // The prompt releases the card lock first; choosing update posts the image and declining
        // calls endProgress.
        promptFirmwareUpdate(() -> {
            showProgressDialog(getString(R.string.majencours));
            // Staging builds send the staging image, all others the release image.
            int image = Config.appEnvironment == Config.AppEnvironment.STAGING ? UniversalConstants.ISK_FIRMWARE_IMAGE_RESOURCE_SRG_STAGING : UniversalConstants.ISK_FIRMWARE_IMAGE_RESOURCE_SRG;
            // The raw image is passed with a file in the app's files directory; the upload runs
            // only while the universal loader is still set.
            updateFirmwareOnHttp(new File(getFilesDir(), "temp_firmware_data.enc"), getResources().openRawResource(image));
        });
    }

    @Override
    public void onGatingEnded(String message) {
        // Loader, lock and progress are cleared before the error shows.
        endProgress();
        showError(getString(R.string.error), message);
    }

    @Override
    public void onUnknownError() {
        endProgress();
        showError(getString(R.string.error), getString(R.string.unknownError));
    }

    @Override
    public void onError() {
        // Both generic failures show the same unknown-error dialog.
        onUnknownError();
    }

    @Override
    public void onFailedToLoadSchedule() {
        onUnknownError();
    }

    @Override
    public void onLoadCommunicationFailure(RPCCall source, String data, String message) {
        // endProgress runs before the dialog, so the loader, the lock and the progress dialog are
        // all cleared.
        endProgress();
        showCommunicationFailureDialog(message);
    }

    @Override
    public void showDuplicateMacDialogOnConnect() {
        // A duplicate address on connect is handled as the stick-id match, showing the duplicate
        // dialog.
        onStickIdMatchesOriginal();
    }

    @Override
    public void updateFirmwareOnHttp(File file, InputStream stream) {
        // Does nothing unless the current loader is the universal one.
        if (loader instanceof LoadEditUniControllerClass) ((LoadEditUniControllerClass) loader).uploadFirmware(file, stream);
    }

    /** the loader reports an upload that failed (after its retry) with 0 percent */
    @Override
    public void updateFirmwareUploadProgress(String message, int percentage) {
        // Any positive percentage only updates the message; 0 or below ends the upload as failed.
        if (percentage > 0) {
            setProgressDialogMessage(message);
            return;
        }
        // The failure path runs on the UI thread because it shows a dialog.
        runOnUiThread(() -> {
            endProgress();
            showMessage(getString(R.string.error), message);
        });
    }

    @Override
    public void endFirmwareUpdateProgress() {
        cancelProgressDialog();
    }

    @Override
    public void endProgress() {
        // Undoes all a card tap set up; a late onControllerLoaded then finds no loader and opens
        // nothing.
        loader = null;
        isCardClicked = false;
        cancelProgressDialog();
    }

    @Override
    public RBControllerStub getSelectedStub() {
        return selectedStub;
    }

    @Override
    public void onCommunicationStarted(String message, RBController controller, int position, ControllerAdapter.CardAction cardAction) {
        runOnUiThread(() -> {
            cancelProgressDialog();
            // An empty message means the connection succeeded.
            if (message.isEmpty()) {
                loadController(controller, cardAction);
            } else if (message.equals(getString(R.string.errMismatchSameType))) {
                // Same model with another serial number: the user may keep it as this controller.
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                            // The serial number is updated before loading; cancelling only
                            // releases the card lock.
                            presenter.onUpdateMismatchedSerialNumber(controller);
                            loadController(controller, cardAction);
                        })
                        .setNegativeButton(R.string.cancel, (dialog, which) -> isCardClicked = false)
                        .create().show();
            } else {
                // Any other message is an error and ends the tap.
                isCardClicked = false;
                showMessage(getString(R.string.error), message);
            }
        });
    }

    @Override
    public void onCommunicationFailedToStart(String message) {
        // Only the card lock is released before the dialog.
        isCardClicked = false;
        showCommunicationFailureDialog(message);
    }

    @Override
    public void onCommunicationFailure(RPCCall call, JSONObject response, String error) {
        // Only the card lock is released before the dialog.
        isCardClicked = false;
        showCommunicationFailureDialog(error);
    }

    @Override
    public void onControllerDeleted(RBOrderedModel deleted) {
        // Reached after the presenter deletes a model, from confirmDelete or from an access that
        // expired in onServerTimeReceived.
        cancelProgressDialog();
        refreshControllers();
    }

    @Override
    public void onImportSuccess() {
        cancelProgressDialog();
        refreshControllers();
    }

    /**
     * The images the app ships for the controller (0: that image is current) are sent by
     * FirmwareUpdateService; once it is done the card is opened again, which reads the version the
     * controller now runs.
     */
    @Override
    public void onNeedsFirmwareUpdate(RBController controller, int bootloaderImage, int firmwareImage) {
        // The loader is dropped so a load result arriving after this prompt cannot open the
        // screen.
        loader = null;
        promptFirmwareUpdate(() -> uploadFirmware(controller, bootloaderImage, firmwareImage));
    }

    /**
     * The flow firmware update the user chose in the controller's settings (FlowFirmwareDialogs),
     * passed up by the dashboard: the ESP-ME3 image is sent as the card's update sends it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is checked, so any request code qualifies; the controller is the
        // last tapped one, found through controllerId, and bootloader image 0 leaves the
        // bootloader alone.
        if (resultCode == FLOW_FW_UPDATE_RESULT) uploadFirmware(ControllerManager.getInstance().getController(controllerId), 0, UniversalConstants.FIRMWARE_IMAGE_RESOURCE);
    }

    /**
     * Binds the update service, creating it if needed, with the controller id as an extra, starts
     * the upload once bound and hands the connection to followFirmwareUpload, which unbinds when
     * the transfer stops.
     */
    private void uploadFirmware(RBController controller, int bootloaderImage, int firmwareImage) {
        showProgressDialog(getString(R.string.majencours));
        Intent service = new Intent(this, FirmwareUpdateService.class);
        service.putExtra("ControllerID_Extra", controller.getId());
        bindService(service, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The cast relies on the service returning its LocalBinder from an in-process
                // bind.
                FirmwareUpdateService updater = ((FirmwareUpdateService.LocalBinder) binder).getService();
                updater.startUpload(ShowControllerActivity.this, bootloaderImage, firmwareImage);
                followFirmwareUpload(updater, this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }

    private void promptFirmwareUpdate(Runnable update) {
        runOnUiThread(() -> {
            cancelProgressDialog();
            // The lock is released while the dialog is up; choosing later also clears the loader
            // and progress through endProgress.
            isCardClicked = false;
            new AlertDialog.Builder(this)
                    .setTitle(R.string.majrequisetitre)
                    .setMessage(R.string.majrequisetext)
                    .setPositiveButton(R.string.miseajour, (dialog, which) -> update.run())
                    .setNegativeButton(R.string.plustard, (dialog, which) -> endProgress())
                    .create().show();
        });
    }

    /** checks the upload each second, as UploadFirmwareActivity polls it */
    private void followFirmwareUpload(FirmwareUpdateService updater, ServiceConnection connection) {
        if (updater.isTransferring()) {
            // Re-posts itself every 1000 ms on the main looper while the transfer runs, so the
            // checks below run on the UI thread.
            new Handler(Looper.getMainLooper()).postDelayed(() -> followFirmwareUpload(updater, connection), 1000);
            return;
        }
        unbindService(connection);
        cancelProgressDialog();
        // Success needs both an empty error text and progress of at least 1; a transfer that
        // stopped below 1 without an error shows the generic firmware error.
        if (updater.getErrorMessage().isEmpty() && updater.getProgress() >= 1) {
            // On the prompt path promptFirmwareUpdate already released isCardClicked, so the
            // replayed tap passes the lock check.
            handleItemAction(selectedPosition, selectedAction);
        } else {
            showMessage(getString(R.string.error), updater.getErrorMessage().isEmpty() ? getString(R.string.firmwareReadyRequestError) : updater.getErrorMessage());
        }
    }

    @Override
    public void onPermissionDenied() {
        // Titled as an import error.
        showError(getString(R.string.importController), getString(R.string.permissionDenied));
    }

    @Override
    public void onRpcResponse(RPCCall call) {
        cancelProgressDialog();
    }

    @Override
    public void onServerTimeFailed() {
        // Expiration could not be checked, so no connection starts and the card lock is released.
        isCardClicked = false;
        showCommunicationFailureDialog(getString(R.string.networkError));
    }

    @Override
    public void onServerTimeReceived(RBControllerStub controllerStub, long serverTime, int position) {
        // Example: expiration 1000 and server time 1001 remove the controller; equal values still
        // connect.
        if (serverTime > controllerStub.expiration) {
            // The limited access is over: the controller leaves the list.
            isCardClicked = false;
            presenter.deleteController(controllerStub);
            showError(getString(R.string.expiredInvitation), getString(R.string.errBadInvitation));
        } else {
            // The callback gives only a position, so the action comes from the stored tap.
            presenter.startCommunication(this, controllerStub, position, selectedAction);
        }
    }

    @Override
    public void onStickIdMatchesOriginal() {
        cancelProgressDialog();
        DuplicateMacDialog.showDuplicateMacDialog(this);
    }

    @Override
    public void onStickIdUpdated() {
        // The presenter's export continues with the stub stored at the last tap.
        presenter.onExportController(getSelectedStub());
    }

    @Override
    public void setProgramBased(boolean programBased) {
        this.programBased = programBased;
    }

    @Override
    public void showError(String title, String message) {
        // Posted to the UI thread so callbacks from other threads can call it; any progress dialog
        // is closed first.
        runOnUiThread(() -> {
            cancelProgressDialog();
            showCustomDialog(title, message);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
    }
}
