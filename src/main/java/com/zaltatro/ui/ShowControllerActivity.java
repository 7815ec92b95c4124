package com.zaltatro.ui;

import android.Manifest;
import android.content.Intent;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

import com.zaltatro.R;
import com.zaltatro.TBOS.SolemZaltaTro;
import com.zaltatro.TBOS.ui.Solem.BleSolemActivityManager;
import com.zaltatro.TBOS.ui.Solem.BleSolemActivityManagerI;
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
import com.zaltatro.rainbirdlib.rpc.RPCCall;
import com.zaltatro.ui.twowire.Esp2WireZonesActivity;
import com.zaltatro.ui.uiHelpers.BaseActivity;
import com.zaltatro.ui.uiHelpers.DuplicateMacDialog;

import org.json.JSONObject;

import callbacks.ControllerLoadView;
import permissions.LocationPermissionHelper;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Base of the screens that list controller and group cards (MainActivity, GroupShowActivity): it
 * routes a card action to the screen it opens, and is the view of ShowControllerPresenterImpl,
 * which connects to the controller before a card opens it, deletes and exports controllers.
 */
public abstract class ShowControllerActivity extends BaseActivity implements ControllerLoadView {

    /**
     * Progress bar step the controller loaders use; program based controllers advance one step per
     * page read, the others two.
     */
    public static int progressStep = 10;

    /**
     * Export access times offered, in seconds, in the order of the export dialog.
     */
    private static final int[] EXPORT_ACCESS_SECONDS = {0, 60 * 60 * 24, 60 * 60 * 24 * 2, 60 * 60 * 24 * 30, 60 * 60 * 24 * 30 * 3, 60 * 60 * 24 * 30 * 6};

    protected ControllerAdapter controllerList;
    protected final ShowControllerPresenter presenter = new ShowControllerPresenterImpl(this);
    /**
     * TBOS controller whose Bluetooth advertisement is awaited before its screen opens.
     */
    protected String macAddress;
    protected boolean isResumed = false;
    private RBControllerStub selectedStub;
    private ControllerAdapter.CardAction selectedAction;
    private boolean programBased;

    protected abstract void refreshControllers();

    protected abstract void checkLocationPermission();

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
        RBControllerStub stub = (RBControllerStub) item;
        if (action == ControllerAdapter.CardAction.DELETE) {
            confirmDelete(stub, stub.name);
            return;
        }
        if (isCardClicked) return;
        selectedStub = stub;
        selectedAction = action;
        controllerId = stub.getId();
        if (stub.type == ControllerType.TBOS_BT || stub.type == ControllerType.TBOS_BT_LT) {
            openTbosController(stub);
            return;
        }
        if (action == ControllerAdapter.CardAction.EXPORT) {
            // Limited and guest access cannot be passed on.
            if (stub.expiration != 0) {
                showMessage(getString(R.string.controllerImportExportErrorDomain), getString(R.string.notAvailableTempAccess));
            } else {
                chooseExportAccess(stub);
            }
            return;
        }
        isCardClicked = true;
        showProgressDialog(getString(R.string.connecting));
        if (stub.expiration > 0) {
            // Limited access is checked against the server's clock first.
            presenter.onCheckControllerExpiration(stub, position);
        } else {
            presenter.startCommunication(this, stub, position, action);
        }
    }

    private void confirmDelete(RBOrderedModel model, String name) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.deleteConfirmation)
                .setMessage(getString(R.string.areYouSureDelete, " " + name))
                .setPositiveButton(R.string.yes, (dialog, which) -> presenter.deleteController(model))
                .setNegativeButton(R.string.no, null)
                .create().show();
    }

    private void chooseExportAccess(RBControllerStub stub) {
        String[] choices = {getString(R.string.permanent), getString(R.string.hours24), getString(R.string.hours48),
                getString(R.string.one_month), getString(R.string.three_months), getString(R.string.six_months)};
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
        if (!hasBluetoothOrLocationPermissions() || LocationPermissionHelper.getStatus(this) == LocationPermissionHelper.LOCATION_OFF) {
            checkLocationPermission();
            return;
        }
        RBController controller = ControllerManager.getInstance().getController(stub.getId());
        if (!(controller instanceof SolemTBOSController)) return;
        SolemControllers.setOrgController((SolemTBOSController) controller);
        SolemControllers.setCpyController(new SolemTBOSController(stub.type));
        macAddress = stub.macAddress;
        SolemZaltaTro.getInfoManager().showProgress(this, getString(R.string.lookingForController));
        if (this instanceof BleSolemActivityManagerI && SolemZaltaTro.getBleScanner() == null) {
            BleSolemActivityManager.initialize((BleSolemActivityManagerI) this);
        }
        if (SolemZaltaTro.isBluetoothLEStarted()) {
            BleSolemActivityManager.startBleScanner();
        }
    }

    /**
     * The screen a connected controller's card opens.
     */
    private void openController(RBController controller, ControllerAdapter.CardAction action) {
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
        intent.putExtra("ControllerID_Extra", controller.getId());
        startActivity(intent);
    }

    @Override
    public RBControllerStub getSelectedStub() {
        return selectedStub;
    }

    @Override
    public void onCommunicationStarted(String message, RBController controller, int position, ControllerAdapter.CardAction cardAction) {
        runOnUiThread(() -> {
            cancelProgressDialog();
            if (message.isEmpty()) {
                openController(controller, cardAction);
            } else if (message.equals(getString(R.string.errMismatchSameType))) {
                // Same model with another serial number: the user may keep it as this controller.
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                            presenter.onUpdateMismatchedSerialNumber(controller);
                            openController(controller, cardAction);
                        })
                        .setNegativeButton(R.string.cancel, (dialog, which) -> isCardClicked = false)
                        .create().show();
            } else {
                isCardClicked = false;
                showMessage(getString(R.string.error), message);
            }
        });
    }

    @Override
    public void onCommunicationFailedToStart(String message) {
        isCardClicked = false;
        showCommunicationFailureDialog(message);
    }

    @Override
    public void onCommunicationFailure(RPCCall call, JSONObject response, String error) {
        isCardClicked = false;
        showCommunicationFailureDialog(error);
    }

    @Override
    public void onControllerDeleted(RBOrderedModel deleted) {
        cancelProgressDialog();
        refreshControllers();
    }

    @Override
    public void onImportSuccess() {
        cancelProgressDialog();
        refreshControllers();
    }

    @Override
    public void onNeedsFirmwareUpdate(RBController controller, int bootloaderImage, int firmwareImage) {
        cancelProgressDialog();
        isCardClicked = false;
        showMessage(getString(R.string.majrequisetitre), getString(R.string.majrequisetext));
    }

    @Override
    public void onPermissionDenied() {
        showError(getString(R.string.importController), getString(R.string.permissionDenied));
    }

    @Override
    public void onRpcResponse(RPCCall call) {
        cancelProgressDialog();
    }

    @Override
    public void onServerTimeFailed() {
        isCardClicked = false;
        showCommunicationFailureDialog(getString(R.string.networkError));
    }

    @Override
    public void onServerTimeReceived(RBControllerStub controllerStub, long serverTime, int position) {
        if (serverTime > controllerStub.expiration) {
            // The limited access is over: the controller leaves the list.
            isCardClicked = false;
            presenter.deleteController(controllerStub);
            showError(getString(R.string.expiredInvitation), getString(R.string.errBadInvitation));
        } else {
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
        presenter.onExportController(getSelectedStub());
    }

    @Override
    public void setProgramBased(boolean programBased) {
        this.programBased = programBased;
    }

    @Override
    public void showError(String title, String message) {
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
