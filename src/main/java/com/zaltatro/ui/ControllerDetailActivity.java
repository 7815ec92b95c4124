/*
 * Shows one irrigation controller's stations or programs as cards in a RecyclerView and routes
 * every user action through a presenter chosen by controller type, universal or standard. The
 * presenter reports back through the ControllerDetailView callbacks, most of which hop onto the UI
 * thread to refresh the adapter, dialogs and buttons. onCreate builds views, then the adapter,
 * then the presenter, in that order, because the presenter is handed the adapter. onResume either
 * loads the controller or refreshes it and restarts a Timer that polls refreshStatus off the UI
 * thread; onPause stops it. The flags controllerLoaded, isConnecting and hasInitialized, shared
 * across callbacks, decide when progress is dismissed and whether cancelling leaves the screen.
 */
package com.zaltatro.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zaltatro.R;
import com.zaltatro.common.ControllerHelper;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.common.StatusMessages;
import com.zaltatro.rainbirdlib.common.PasswordLock;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.model.BaseProgram;
import com.zaltatro.rainbirdlib.model.BaseStation;
import com.zaltatro.rainbirdlib.model.Controller;
import com.zaltatro.rainbirdlib.model.ControllerStore;
import com.zaltatro.rainbirdlib.model.Program;
import com.zaltatro.rainbirdlib.model.ProgramController;
import com.zaltatro.rainbirdlib.model.RBConnectedHomeStatus;
import com.zaltatro.rainbirdlib.model.RBWeatherData;
import com.zaltatro.rainbirdlib.model.ScheduleItem;
import com.zaltatro.rainbirdlib.model.Station;
import com.zaltatro.ui.uiHelpers.BaseActivity;
import com.zaltatro.ui.uiHelpers.ConnectionHelp;
import com.zaltatro.ui.uiHelpers.GoogleHomeEditText;

import java.io.FileOutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import lib.core.data.comm.ConnectionManager;
import lib.core.data.comm.FailureReason;
import lib.core.data.dao.ProgramDao;
import lib.core.data.dao.StationDao;
import lib.core.data.types.ControllerType;
import lib.core.presenter.ControllerDetailPresenter;
import lib.core.presenter.StandardControllerDetailPresenter;
import lib.core.presenter.UniControllerDetailPresenter;
import lib.core.view.ControllerDetailView;

public class ControllerDetailActivity extends BaseActivity implements ControllerDetailView {

    /**
     * Tag used both for logcat output and for the analytics exception reports sent from the catch
     * blocks.
     */
    private static String TAG = ControllerDetailActivity.class.getSimpleName();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    protected ControllerDetailPresenter presenter;
    protected ControllerDetailAdapter stationAdapter;
    protected Button cancelButton;
    protected Button saveButton;
    protected AlertDialog loadingDialog = null;
    /**
     * Adapter position of the item picked for delete or photo; createDeleteDialog and
     * setPictureFromUri read it later, so handleItemClick must store it before opening the dialog
     * or the picker.
     */
    protected int selectedIndex;
    /**
     * Becomes true on the first onControllerLoaded and is never cleared here; onResume uses it to
     * choose between a full load and a status refresh.
     */
    protected boolean controllerLoaded = false;
    protected TextView toolbarTitle;
    protected String title;
    /**
     * Display width in pixels captured in onCreate and reused to stretch the action sheet dialog
     * across the screen.
     */
    protected int screenWidth;
    /**
     * Restored from saved state when present, otherwise read from the "ControllerExtra" intent
     * extra; both default to 0 when absent.
     */
    protected long controllerId;
    protected LinearLayout statsButtonLayout;
    protected LinearLayout settingsButton;
    protected LinearLayout addProgramButton;
    protected LinearLayout tapAddLayout;
    /**
     * Null means no polling is active; schedulePolling ignores calls while a timer exists, so at
     * most one timer runs, and stopPolling cancels it and sets it back to null.
     */
    protected Timer pollTimer;
    /**
     * True while the initial connection is in progress; onProgressUpdated keeps the progress
     * dialog open while it is set, and onCancelling closes the screen if it is still set before
     * initialization completes.
     */
    protected boolean isConnecting = false;
    /**
     * Set once an update arrives with isComplete; saved in onSaveInstanceState so a recreated
     * activity does not treat itself as still initializing.
     */
    protected boolean hasInitialized = false;
    /**
     * When true, onResume clears it and asks ControllerHelper for a sync, so the request runs at
     * most once per set.
     */
    protected boolean pendingSync = false;
    /**
     * Read from the "numberOfControllersExtra" extra, default 0; the field-tester check in
     * onControllerLoaded only fires when this is exactly 1.
     */
    protected int controllerCount = 0;

    /**
     * Chooses the presenter from the controller held in ControllerStore rather than from
     * controllerId, so the store must already hold the controller when onCreate runs.
     * stationAdapter must exist first, since it is both passed to the presenter and given the
     * presenter back.
     */
    protected void createPresenter() {
        Controller control = ControllerStore.getInstance().controller;
        if (control.getType().isUniversal()) {
            presenter = new UniControllerDetailPresenter(this, stationAdapter);
        } else {
            presenter = new StandardControllerDetailPresenter(this, stationAdapter);
        }

        stationAdapter.setPresenter(presenter);
    }

    /**
     * Cancels any progress dialog first so the two dialogs do not stack, then builds the loading
     * dialog lazily on the UI thread and reuses the same instance until dismissLoadingDialog
     * clears it.
     */
    protected void showLoadingDialog() {

        cancelProgressDialog();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (loadingDialog == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ControllerDetailActivity.this);
                    loadingDialog = builder.create();
                    loadingDialog.setMessage(getString(R.string.loading));
                }
                loadingDialog.show();
            }
        });
    }

    /**
     * Setting the field to null after dismiss makes the next showLoadingDialog build a fresh
     * dialog instead of reshowing a dismissed one.
     */
    protected void dismissLoadingDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null) {
                    loadingDialog.hide();
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }

            }
        });
    }

    /**
     * Touches views directly, so it has to run on the UI thread; disabled buttons get light gray
     * text, enabled ones white.
     */
    private void setButtonsEnabled(final boolean enabled) {
        cancelButton.setEnabled(enabled);
        saveButton.setEnabled(enabled);
        int txtColor = enabled ? Color.WHITE: Color.LTGRAY;
        cancelButton.setTextColor(txtColor);
        saveButton.setTextColor(txtColor);
    }

    /**
     * Overridable hook that lets a subclass supply a different layout; whichever layout is set
     * must still contain every view id that onCreate looks up.
     */
    protected void setControllerLayout() {
        setContentView(R.layout.activity_controller_edit);
    }

    protected void createAdapter() {
        stationAdapter = new ControllerDetailAdapter(this);
    }

    /**
     * The layout manager is created here but attached in onCreate only after the adapter and
     * presenter exist.
     */
    protected void setupRecyclerView() {
        recyclerView = findViewById(R.id.stationCards);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    }

    /**
     * Enables the settings entry once the presenter has a usable controller and refreshes the
     * GoogleHomeEditText dialog setting from the current status.
     */
    @Override
    public void onControllerReady() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                settingsButton.setEnabled(true);
                settingsButton.setClickable(true);

                updateGoogleHomeDialogVisibility();
            }
        });
    }

    /**
     * Attaches the adapter only now, so the list stays empty until the first load. The block
     * guarded by controllerLoaded runs once per activity: it enables settings, closes progress and
     * starts polling. Any exception closes progress and is reported instead of crashing.
     */
    @Override
    public void onControllerLoaded(Controller controller, final com.zaltatro.rainbirdlib.model.RBWeatherData[] weatherData) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    updateProgress();

                    stationAdapter.setData(controller, weatherData);
                    recyclerView.setAdapter(stationAdapter);

                    if (presenter.isProgramBased()) {
                        addProgramButton.setVisibility(View.VISIBLE);
                    } else {
                        addProgramButton.setVisibility(View.GONE);
                    }

                    if (controller.getType().supportsStats()) {
                        statsButtonLayout.setVisibility(View.VISIBLE);
                    } else {
                        statsButtonLayout.setVisibility(View.GONE);
                    }

                    if (!controllerLoaded) {

                        controllerLoaded = true;

                        settingsButton.setEnabled(true);
                        settingsButton.setClickable(true);

                        cancelProgressDialog();

                        startPolling();
                    }

                    // An empty enabled-station list shows the tap-to-add prompt; one or more hides
                    // it.
                    setStationAddVisible(controller.getEnabledStations().size() == 0);

                    // The eligibility flag is written every time a US controller is loaded while
                    // exactly one controller exists, but showFieldTesterAlert is only seeded when
                    // no value is stored, so a stored false is kept.
                    if (controller.getControllerInfo().getCountryCode().equals("US") && controllerCount == 1) {
                        sharedPreferences.edit().putBoolean("fieldTesterEligible", true).apply();
                        if (!sharedPreferences.contains("showFieldTesterAlert"))
                            sharedPreferences.edit().putBoolean("showFieldTesterAlert", true).apply();
                    }
                } catch (Exception e) {
                    cancelProgressDialog();
                    ZaltaTro.sendAnalyticsException(TAG, "onControllerLoaded", e);
                }
            }
        });
    }

    /**
     * Pushes the new controller into ControllerHelper and the adapter; only the final update, with
     * isComplete true, ends the connecting phase, which lets onProgressUpdated close the progress
     * dialog afterward.
     */
    @Override
    public void onControllerUpdated(final Controller controller, final RBWeatherData[] weatherData, final boolean isComplete) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ControllerHelper.updateController(controller);
                stationAdapter.setData(controller, weatherData);
                notifyAdapterChanged();

                if (isComplete) {
                    hasInitialized = true;
                    isConnecting = false;
                }
            }
        });
    }

    /**
     * Can be called from any thread because both steps post their own UI work.
     */
    @Override
    public void onStationsChanged(Controller controller) {
        notifyAdapterChanged();
        setStationAddVisible(controller.getEnabledStations().size() == 0);
    }

    /**
     * Undoes onDisconnected by re-enabling the buttons, then redraws the list.
     */
    @Override
    public void onReconnected() {
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        setButtonsEnabled(true);
                        refreshAdapter();
                    }
                });
    }

    /**
     * isConnecting is cleared on the calling thread right away, so a later onCancelling will not
     * close the screen; the error text is queued in StatusMessages and passed to
     * onValidationError.
     */
    @Override
    public void onReconnectFailed() {
        this.isConnecting = false;

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
                Log.i(TAG, "********** Failed to reconnect - Failed to load schedule");
                StatusMessages.add(ZaltaTroApplication.getContext().getString(R.string.communicationError));
                onValidationError();


                setButtonsEnabled(true);
            }
        });
    }

    /**
     * Polling stops while a sync runs; when the sync ends, polling restarts with a 2000 ms first
     * delay and a 30000 ms period.
     */
    @Override
    public void onSyncChanged(final boolean isSyncing) {
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isSyncing) {
                            stopPolling();
                            showProgressDialog(getString(R.string.syncing));
                        } else {
                            cancelProgressDialog();
                            setButtonsEnabled(true);
                            schedulePolling(30000L, 2000L);
                        }
                    }
                });
    }

    /**
     * The adapter position refreshed is one past updateResult, so a result of 0 redraws item 1
     * after the full refresh.
     */
    @Override
    public void onProgramUpdated(final int updateResult, final int adapterIndex) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stationAdapter.setActiveIndex(adapterIndex);

                refreshAdapter();

                stationAdapter.refreshItem(updateResult + 1);
            }
        });
    }

    @Override
    public void onShowLoading() {
        showLoadingDialog();
    }

    @Override
    public void onLoadingDismissed() {
        dismissLoadingDialog();
    }

    /**
     * Controller types with a homepage open the ControllerHomepageDetailActivity screen instead of
     * this one; either way the id travels in "ControllerExtra".
     */
    public static Intent createIntent(final long controllerId, ControllerType controllerType, Context context) {
        Intent i;

        if (controllerType.hasHomepage()) {
            i = new Intent(context, ControllerHomepageDetailActivity.class);
        } else {
            i = new Intent(context, ControllerDetailActivity.class);
        }

        i.putExtra("ControllerExtra", controllerId);

        return i;
    }

    /**
     * Reads the MediaStore orientation column for the image. It returns -1 when the query gives no
     * cursor or any row count other than exactly one, and closes the cursor on every path.
     * setPictureFromUri uses the value as rotation degrees.
     */
    protected static int getImageOrientation(final Context context, final Uri photoUri) {
        final Cursor cursor = context.getContentResolver().query(photoUri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);

        if (cursor == null || cursor.getCount() != 1) {
            if (cursor != null) {
                cursor.close();
            }
            return -1;
        }

        cursor.moveToFirst();
        final int orientation = cursor.getInt(0);
        cursor.close();
        return orientation;
    }

    private void refreshAdapter() {
        notifyAdapterChanged();
    }

    /**
     * Posts to the UI thread so presenter callbacks and the polling thread can call it.
     */
    private void notifyAdapterChanged() {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stationAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * A locked key shows only the lock message and an OK button, with no input field. Otherwise a
     * correct password resets the failure count, hides the keyboard and opens settings. A wrong
     * one records a failure and reopens this dialog with the remaining-attempt count, so the loop
     * ends only on success, Cancel or lock.
     */
    private void showPasswordDialog(final String title, String message, final boolean isRetry) {

        AlertDialog.Builder builder = new AlertDialog.Builder(ControllerDetailActivity.this);

        builder.setTitle(title);

        final String passwordKey = presenter.getPasswordKey();

        if (PasswordLock.isLocked(passwordKey)) {
            builder.setPositiveButton(getString(R.string.ok), null);
            builder.setMessage(getString(R.string.errPasswordLock));
        } else {
            builder.setMessage(message);

            final EditText passwordInput = new EditText(this);
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordInput.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT)
            );
            passwordInput.requestFocus();
            builder.setView(passwordInput);

            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String password = passwordInput.getText().toString();

                    if (presenter.checkPassword(password)) {

                        PasswordLock.reset(passwordKey);
                        passwordInput.clearFocus();

                        if (passwordInput != null) {
                            ((InputMethodManager) ControllerDetailActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
                        }

                        openControllerSettings();
                    } else {

                        PasswordLock.registerFailure(passwordKey);
                        // The error text is the invalidPasswordEnterPassword format filled with
                        // the attempts PasswordLock reports as left for this key.
                        String errMsg = String.format(getString(R.string.invalidPasswordEnterPassword), PasswordLock.getRemainingAttempts(passwordKey));
                        showPasswordDialog(title, errMsg, true);
                    }
                }
            });

            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }

        builder.show();
    }

    /**
     * The title and prompt are chosen from the adapter's current irrigation state; confirming
     * shows the syncing progress and asks the presenter to toggle.
     */
    private void showIrrigationToggleDialog() {

        AlertDialog.Builder aboutBuilder = new AlertDialog.Builder(this);
        if (stationAdapter.isIrrigationOn()) {
            aboutBuilder.setMessage(getString(R.string.controllerOffPrompt));
            aboutBuilder.setTitle(getString(R.string.turnControllerOff));
        } else {
            aboutBuilder.setTitle(getString(R.string.turnControllerOn));
            aboutBuilder.setMessage(getString(R.string.controllerOnPrompt));
        }
        // Not cancelable, so the user must answer Yes or No.
        aboutBuilder.setCancelable(false);
        aboutBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showProgressDialog(getString(R.string.syncing), false);
                presenter.toggleIrrigation();
            }
        });

        aboutBuilder.setNegativeButton(getString(R.string.no), null);

        AlertDialog aboutDialog = aboutBuilder.create();
        aboutDialog.show();
    }

    /**
     * prepareSettings runs before the settings screen starts; request code 100 brings its result
     * back through onActivityResult.
     */
    private void openControllerSettings() {

        presenter.prepareSettings();

        Intent i = ControllerSettingsActivity.createIntent(presenter.getControllerId(),this);
        startActivityForResult(i, 100);
    }


    /**
     * RESULT_CANCELED is checked before any request code, so a canceled child, including a
     * canceled image picker, reloads the controller: from the presenter's copy when it has one,
     * otherwise by id if a load had already succeeded. Code 1000 is the image picker started in
     * handleItemClick. Result 2000 is passed up by finishing with the same code. The presenter is
     * told the result was handled on every path.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_CANCELED) {
            if (presenter != null && presenter.getCurrentController() != null) {
                presenter.reloadController();
            } else if (this.controllerLoaded) {
                presenter.loadController(controllerId);
            }

        } else if (requestCode == 1000 && resultCode == RESULT_OK) {
            if (data != null) {
                setPictureFromUri(data.getData());
            }
        } else if (resultCode == 2000 && data != null) {
            setResult(2000, new Intent());
            finish();
        }

        presenter.onActivityResultHandled();
    }

    /**
     * Redraws the list and closes progress in one UI-thread step.
     */
    @Override
    public void onRefreshRequested() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshAdapter();

                cancelProgressDialog();
            }
        });
    }

    /**
     * Clears earlier messages first, so onValidationError receives only the communication error
     * and the supplied message.
     */
    @Override
    public void onReconnectError(final String message) {
        cancelProgressDialog();
        StatusMessages.clear();
        Log.i(TAG, "*************** Failed to reconnect - On Failed to Reconnect");

        StatusMessages.add(ZaltaTroApplication.getContext().getString(R.string.communicationError));
        StatusMessages.add(message);
        onValidationError();


    }

    /**
     * Adds to any messages already queued rather than clearing them, then passes the queue to
     * onValidationError.
     */
    @Override
    public void onValidationFailed(final String failedValue) {
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();

                        StatusMessages.add(ZaltaTroApplication.getContext().getString(R.string.sipError));
                        StatusMessages.add(failedValue);
                        onValidationError();
                    }
                });
    }

    /**
     * A new horizontal progress dialog is built only when none is showing, so repeated connecting
     * callbacks do not stack dialogs; updateProgress then increments this bar.
     */
    @Override
    public void onConnecting() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                isConnecting = true;
                if (progressDialog == null || !progressDialog.isShowing()) {
                    progressDialog = new ProgressDialog(ControllerDetailActivity.this);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setProgressDrawable(ContextCompat.getDrawable(ControllerDetailActivity.this, R.drawable.progressbar_states));
                    showProgressDialog(getString(R.string.connecting));
                }
            }
        });

    }

    /**
     * A message equal to the internalControllerError string selects the dialog variant that exits
     * the screen; any other message uses the plain failure dialog. Exceptions here, including from
     * a null message, close progress and are reported.
     */
    @Override
    public void onCommunicationFailure(FailureReason reason, final String message, String failedValue) {
        this.isConnecting = false;

        this.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    setButtonsEnabled(true);

                    if ((message.equals(getString(R.string.internalControllerError)))) {
                        showCommunicationFailureDialogAndExitActivity(message);
                    } else {
                        showCommunicationFailureDialog(message);
                    }
                } catch (Exception ex) {
                    cancelProgressDialog();
                    ZaltaTro.sendAnalyticsException(TAG, "onCommunicationFailure", ex);
                }
            }
        });
    }

    @Override
    public void onUnknownError() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                cancelProgressDialog();
                showHelpDialog(getString(R.string.unknownError));
            }
        });
    }

    /**
     * Disables Back and Save until onReconnected or another callback enables them again.
     */
    @Override
    public void onDisconnected() {

        this.runOnUiThread(new Runnable() {
            public void run() {
                setButtonsEnabled(false);
            }
        });
    }

    @Override
    public void onSettingsEnabled() {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                settingsButton.setEnabled(true);
                settingsButton.setClickable(true);
            }
        });
    }

    /**
     * Three cases: existing settings access opens settings at once, temporary access gets an
     * explanation dialog, and anything else requires the settings password.
     */
    @Override
    public void onSettingsRequested() {

        cancelProgressDialog();

        if (ConnectionManager.getInstance().hasSettingsAccess()) {
            openControllerSettings();
        } else if (presenter.isTemporaryAccess()) {
            showCustomDialog(getString(R.string.controllerSettings), getString(R.string.notAvailableTempAccess));
        } else {
            showPasswordDialog(getString(R.string.controllerSettings), getString(R.string.settingsPasswordRequired), false);
        }
    }


    /**
     * Dispatches on the item action, loading the controller for the position first. DELETE and
     * CAMERA store the position for later use, seasonal and irrigation-off actions show help or a
     * confirmation, IRRIGATION_TOGGLE acts at once, and EDIT with a non-negative position opens
     * the editor. Any other action does nothing. Exceptions are reported under "processItemClick".
     */
    protected void handleItemClick(int position, ControllerDetailAdapter.ItemAction type) {
        try {
            final Controller controller = presenter.getControllerAt(position);

            if (type == ControllerDetailAdapter.ItemAction.DELETE) {
                selectedIndex = position;

                AlertDialog dialog = createDeleteDialog();
                dialog.show();
                return;
            } else {
                if (type == ControllerDetailAdapter.ItemAction.CAMERA) {

                    selectedIndex = position;

                    // The picker result arrives in onActivityResult under request code 1000, which
                    // calls setPictureFromUri with the position stored above.
                    Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(i, 1000);

                    cancelProgressDialog();
                    return;
                } else {

                    if (type == ControllerDetailAdapter.ItemAction.SEASONAL_BUTTON) {
                        String msg = "";
                        if (presenter.isProgramBased())
                            msg = getString(R.string.seasonalButtonME);
                        else
                            msg = getString(R.string.seasonalButtonST8);
                        showHelpDialog(msg);

                        return;
                    } else {
                        if (type == ControllerDetailAdapter.ItemAction.SEASONAL_LAYOUT) {
                            String msg = "";

                            if (presenter.isProgramBased()) {
                                showHelpDialog(getString(R.string.seasonalLayoutME));
                            } else {
                                showHelpDialog(getString(R.string.seasonalLayoutST8));
                            }

                            showHelpDialog(msg);
                            return;
                        } else {

                            if (type == ControllerDetailAdapter.ItemAction.NEXT_IRRIGATION_OFF) {
                                if (controller.getType().supportsIrrigationToggle()) {
                                    showIrrigationToggleDialog();
                                    return;
                                } else {
                                    String msg = getString(R.string.controllerOffHelp);

                                    showHelpDialog(msg);

                                    return;
                                }

                            } else {
                                if (type == ControllerDetailAdapter.ItemAction.IRRIGATION_TOGGLE) {

                                    showProgressDialog(getString(R.string.syncing), false);
                                    presenter.toggleIrrigation();
                                    return;
                                } else {

                                    // The position indexes enabled programs on program-based
                                    // controllers and enabled stations otherwise, so it must match
                                    // the adapter's ordering; for example position 2 opens the
                                    // third enabled program.
                                    if (type == ControllerDetailAdapter.ItemAction.EDIT && position >= 0) {

                                        String title = "";

                                        // Universal controllers use the Uni editor; both editors
                                        // receive the controller id plus a program or station id
                                        // and a title.
                                        Intent i = new Intent(this, (controller.getType().isUniversal()) ? ProgramEditUniActivity.class : ProgramEditActivity.class);
                                        i.putExtra("ControllerExtra", presenter.getControllerId());

                                        if (presenter.isProgramBased()) {
                                            Program p = ((ProgramController) controller).getEnabledPrograms().get(position);

                                            i.putExtra("ProgramExtra", p.getId());
                                            title = getString(R.string.editProgram);
                                        } else {
                                            BaseStation r = (BaseStation) controller.getEnabledStations().get(position);

                                            i.putExtra("StationExtra", r.getId());
                                            title = getString(R.string.editStation);
                                        }

                                        i.putExtra("ViewTitleExtra", title);

                                        startActivityForResult(i, 100);
                                    } else {
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }

                // Only the EDIT branch reaches this point, because every other branch returns
                // first.
                cancelProgressDialog();
            }

        } catch (Exception ex) {
            ZaltaTro.sendAnalyticsException(TAG, "processItemClick", ex);
        }
    }

    /**
     * Updates the adapter state only, without switching threads or notifying the list.
     */
    @Override
    public void onSeasonalToggled(boolean state) {
        stationAdapter.setSeasonalEnabled(state);
    }

    /**
     * Applies the new toggle state, redraws the list and closes the syncing progress.
     */
    @Override
    public void onStationToggled(final boolean isOn) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stationAdapter.setToggleState(isOn);
                    refreshAdapter();
                    cancelProgressDialog();
                }
            });
    }

    /**
     * Shows the progress dialog before setting its text; the null check covers the case where
     * showing did not produce a dialog.
     */
    @Override
    public void onProgressMessage(String message) {
        showProgressDialog();
        if ((progressDialog != null)) {
            progressDialog.setMessage(message);
        }
    }

    /**
     * The adapter's progress is set on the calling thread. The dialog is closed only after
     * initialization has completed and no connection is in progress, so during the first connect
     * it stays open.
     */
    @Override
    public void onProgressUpdated(final int progress) {
        stationAdapter.setProgress(progress);

        this.runOnUiThread(new Runnable() {
            public void run() {
                if (hasInitialized && !isConnecting) {
                    cancelProgressDialog();
                }

                refreshAdapter();
            }
        });
    }

    /**
     * Jumps the bar to 50 when progress starts.
     */
    @Override
    public void onProgressStarted() {
        showProgressDialog();

        if (progressDialog != null) {
            progressDialog.setProgress(50);
        }
    }

    /**
     * Re-enables the buttons and marks the presenter cancelled; if the user cancels during the
     * initial connect, before any complete update, the whole screen closes.
     */
    @Override
    public void onCancelling() {
        super.onCancelling();

        setButtonsEnabled(true);

        presenter.setCancelled(true);

        if (this.isConnecting && !this.hasInitialized) {
            this.closeScreen();
        }
    }

    /**
     * Reads the connected-home status stored under key 2 and counts it as connected only when its
     * status field equals 1. When not connected the GoogleHomeEditText dialog is always hidden;
     * when connected, a per-controller preference decides, defaulting to shown.
     */
    protected void updateGoogleHomeDialogVisibility() {
        com.zaltatro.rainbirdlib.model.RBConnectedHomeStatus dto = ZaltaTro.connectedHomeStatuses.get(2);
        boolean connected = dto != null && dto.status == 1;

        if (!connected) {
            GoogleHomeEditText.setHideDialog(true);
        } else {
            Controller control = ControllerStore.getInstance().controller;
            String googleKey = control.googleHomePreferenceKey();
            GoogleHomeEditText.setHideDialog(sharedPreferences.getBoolean(googleKey, false));
        }
    }

    /**
     * First refresh after 30 seconds, then every 30 seconds; it has no effect if a timer is
     * already running.
     */
    public void startPolling() {
        final int SECS_30 = 30 * 1000;
        schedulePolling(SECS_30, 30000);
    }

    /**
     * Views are found only after setControllerLayout, and the adapter is created before the
     * presenter. Settings stay disabled until a controller is ready or loaded. Saved state wins
     * over the intent for the controller id, but the controller count always comes from the
     * intent. isConnecting starts true so early progress updates keep the dialog open.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setControllerLayout();

        cancelButton = (Button) findViewById(R.id.cancelButton);
        saveButton = (Button) findViewById(R.id.saveButton);
        statsButtonLayout = (LinearLayout) findViewById(R.id.statsButtonLayout);
        settingsButton = (LinearLayout) findViewById(R.id.settingsButton);
        settingsButton.setEnabled(false);

        cancelButton.setText(getString(R.string.back));
        saveButton.setText(getString(R.string.action_save));

        setupRecyclerView();

        addProgramButton = (LinearLayout) findViewById(R.id.addProgramButton);
        tapAddLayout = (LinearLayout) findViewById(R.id.tapAddLayout);

        createAdapter();
        createPresenter();

        recyclerView.setLayoutManager(layoutManager);

        stationAdapter.setOnItemClickListener(new ControllerDetailAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, ControllerDetailAdapter.ItemAction type) {
                handleItemClick(position, type);
            }
        });

        if (savedInstanceState != null) {
            controllerId = savedInstanceState.getLong("ControllerExtra", 0L);
            hasInitialized = savedInstanceState.getBoolean("hasInitialized");
        } else {
            controllerId = getIntent().getLongExtra("ControllerExtra", 0);
        }

        controllerCount = getIntent().getIntExtra("numberOfControllersExtra", 0);

        //Sets the toolbar Title
        toolbarTitle = (TextView)findViewById(R.id.toolbarTitle);

        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        screenWidth = metrics.widthPixels;
        // Widens the activity window's layout attributes to the full display width measured above.
        getWindow().getAttributes().width = screenWidth;

        if( title == null ) {
            title = getString(R.string.editController);
        }

        toolbarTitle.setText( title );

        isConnecting = true;

    }

    @Override
    public void setProgramAddVisible(final boolean visible) {
    }

    /**
     * Set station add button visibility
     *
     * @param visible true if visible, false otherwise
     */
    @Override
    public void setStationAddVisible(final boolean visible) {
        // Posted to the UI thread so presenter threads can call it; any exception from posting is
        // ignored.
        try {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tapAddLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            });
        } catch (Exception ex) {

        }
    }

    /**
     * Until a load succeeds, every resume starts a full loadController; after that, a resume
     * refreshes status, restarts polling and redraws. A pending sync request is issued once either
     * way.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (this.controllerLoaded) {
            isConnecting = false;

            presenter.refreshStatus();
            startPolling();
            refreshAdapter();
        } else {
            isConnecting = true;
            presenter.loadController(this.controllerId);
        }

        if (pendingSync) {
            pendingSync = false;
            ControllerHelper.requestSync(this, true);
        }
    }

    /**
     * The id is taken from the presenter rather than the field, and onCreate reads it back under
     * the same "ControllerExtra" key.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("ControllerExtra", presenter.getControllerId());
        outState.putBoolean("hasInitialized", this.hasInitialized);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Stopping the timer here keeps refreshStatus from running while the screen is hidden;
     * onResume restarts it once a controller is loaded.
     */
    @Override
    protected void onPause() {
        super.onPause();

        stopPolling();

        cancelProgressDialog();
    }

    /**
     * Casts to ProgramController, so it is only for program-based controllers; the program is
     * looked up by its number, which comes from the action sheet entries, and the editor opens
     * with the add-program title.
     */
    protected void openProgramEditor(Controller controller, int programNumber ) {


        ProgramController pControl = (ProgramController) controller;
        BaseProgram program = pControl.getProgramWithNumber(programNumber);

        Intent intent = new Intent(this,
                controller.getType().isUniversal() ?
                        ProgramEditUniActivity.class : ProgramEditActivity.class);

        intent.putExtra("ControllerExtra", pControl.getId());
        intent.putExtra("ProgramExtra", program.getId());
        intent.putExtra("ViewTitleExtra", getString(R.string.addProgram));

        cancelProgressDialog();

        startActivityForResult(intent, 100);
    }

    /**
     * Offers programs 1 to 4 as entries A to D whose view tags carry the numbers. Entries for
     * programs that are already enabled are hidden, and D is hidden when the type supports fewer
     * than 4 programs. For example, with programs 1 and 3 enabled on a three-program type, only B
     * remains.
     */
    public void showActionSheet(View v) {
        final Dialog dialog = new Dialog(ControllerDetailActivity.this, R.style.ActionSheetTheme);
        dialog.setContentView(R.layout.actionsheet);

        final Controller controller = presenter.getController();
        View.OnClickListener programClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // Each entry's tag must be a numeric string, since it is parsed into the program
                // number passed to openProgramEditor.
                int pNum = Integer.parseInt((String)v.getTag());

                openProgramEditor( controller, pNum );
            }
        };

        TextView programAText = (TextView)dialog.findViewById(R.id.programAText);
        TextView programBText = (TextView)dialog.findViewById(R.id.programBText);
        TextView programCText = (TextView)dialog.findViewById(R.id.programCText);
        TextView programDText = (TextView)dialog.findViewById(R.id.programDText);

        programAText.setOnClickListener( programClick );
        programBText.setOnClickListener(programClick);
        programCText.setOnClickListener(programClick);
        programDText.setOnClickListener(programClick);

        ProgramController pControl = (ProgramController) controller;

        // Hide the entries for programs that already exist
        for(final Program p : pControl.getEnabledPrograms()) {
            switch (p.getNumber()) {
                case 1:
                    programAText.setVisibility(View.GONE);
                    break;
                case 2:
                    programBText.setVisibility(View.GONE);
                    break;
                case 3:
                    programCText.setVisibility(View.GONE);
                    break;
                case 4:
                    programDText.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }

        if(controller.getType().getProgramCount() < 4) {
            programDText.setVisibility(View.GONE);
        }

        TextView cancelText = (TextView)dialog.findViewById(R.id.cancelText);
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.getWindow().getAttributes().width = screenWidth;
        dialog.getWindow().getAttributes().windowAnimations = R.anim.slide_up;
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();
    }

    /**
     * The task runs on the Timer's own background thread, so refreshStatus is called off the UI
     * thread and the presenter's callbacks post back as needed; delay is the wait before the first
     * run and interval the period after that.
     */
    @Override
    public void schedulePolling(long interval, long delay) {
        if (pollTimer == null) {

            pollTimer = new Timer();
            pollTimer.schedule(new TimerTask() {
                @Override
                public void run() {

                    presenter.refreshStatus();
                }
            }, delay, interval);
        }
    }

    /**
     * Adds 5 per step for program-based controllers and 10 otherwise, only while progress is below
     * 95. With steps of 5 the bar stops at 95 (90 to 95); with steps of 10 it can reach 100 (90 to
     * 100). A failed increment closes the dialog.
     */
    @Override
    public void updateProgress() {

        this.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    if (progressDialog.getProgress() < 95) {

                        int increment = presenter.isProgramBased() ? 5 : 10;
                        try {
                            progressDialog.incrementProgressBy(increment);
                        } catch (Exception ex) {
                            cancelProgressDialog();
                        }
                    }
                }
            }
        });
    }

    /**
     * Cancelling and clearing the field lets a later schedulePolling create a new timer.
     */
    @Override
    public void stopPolling() {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    /**
     * Saves the picked image under a random UUID name in app-private storage. Scale is
     * min(500/height, 1000/width), so it fits a 1000-wide by 500-high box, for example 4000x3000
     * gives about 0.167, or 667x500, while small images are enlarged. Rotation is applied before
     * scaling. PNG ignores the quality value. The name is then stored on the item at selectedIndex
     * and saved through the matching DAO.
     */
    protected void setPictureFromUri( Uri uri ) {
        String fileName = UUID.randomUUID().toString();

        try {
            int imageOrientation = getImageOrientation(this,uri);

            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
            final float scale = Math.min( 500.0f/(float)bitmap.getHeight(),1000.0f/(float)bitmap.getWidth());

            Matrix matrix = new Matrix();
            matrix.postRotate(imageOrientation);
            matrix.postScale(scale, scale);

            Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);

            final FileOutputStream fOut = openFileOutput(fileName, MODE_PRIVATE);
            resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();

            bitmap.recycle();
            resizedBitmap.recycle();

            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        ScheduleItem target = this.presenter.getScheduleItem(this.selectedIndex);

        if (this.presenter.isProgramBased()) {
            Program program = (Program) target;
            program.setImageName(fileName);

            ProgramDao programDAO = new ProgramDao();
            programDAO.save(program);
        } else {
            BaseStation station = (Station) target;
            station.setImageName(fileName);

            StationDao stationDAO = new StationDao();
            stationDAO.save(station);
        }

        refreshAdapter();
    }

    /**
     * Uses the program's custom name when it is non-empty, otherwise its default name, and the
     * station's name for stations; the type prefix is joined directly to the name in the message.
     * Confirming shows the syncing progress and asks the presenter to delete the item.
     */
    protected AlertDialog createDeleteDialog() {

        final ScheduleItem target = this.presenter.getScheduleItem(this.selectedIndex);

        String targetName = "";
        if (this.presenter.isProgramBased()) {
            Program p = (Program) target;
            targetName = p.getDefaultName();
            if ((p.getName() != null) && (p.getName().length() > 0)) {
                targetName = p.getName();
            }
        } else {
            Station r = (Station) target;
            targetName = r.getName();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String objCode = getString(this.presenter.isProgramBased() ? R.string.programSP : R.string.stationSP);

        builder.setTitle(getString(R.string.deleteConfirmation));
        builder.setMessage(getString(R.string.areYouSureDelete, objCode + targetName));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showProgressDialog(getString(R.string.syncing), false);

                presenter.deleteScheduleItem(target);
            }
        });

        builder.setNegativeButton(getString(R.string.no), null);

        return builder.create();
    }

    /**
     * Back takes the same route as the Back button: disable buttons, stop polling, and disconnect
     * if connected before finishing.
     */
    @Override
    public void onBackPressed() {
        cancelButtonClick(null);
    }

    /**
     * Opens the remote screen for the presenter's current controller with request code 100, so a
     * canceled return reloads the controller.
     */
    public void remoteButtonClick(View v) {
        startActivityForResult(RemoteActivity.createIntent(presenter.getCurrentController(),this), 100);
        cancelProgressDialog();
    }

    /**
     * Started without expecting a result, so returning from stats does not pass through
     * onActivityResult.
     */
    public void statsButtonClick(View v) {
        Intent i = new Intent(this, StatsActivity.class);
        i.putExtra("ControllerExtra", presenter.getControllerId());
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }

    /**
     * Access is decided by the presenter; this screen only reacts through its callbacks.
     */
    public void settingsButtonClick( View v ) {
        presenter.requestSettings();
    }

    public void programButtonClick(View v) {
        showActionSheet(v);
    }

    public void stationButtonClick(View v) {
        Intent i = new Intent(this, AddStationActivity.class);
        i.putExtra("ControllerExtra", presenter.getControllerId());
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(i, 100);
    }

    public void calendarButtonClick(View v) {
        try {
            final Intent i = new Intent(this, CalendarActivity.class);
            i.putExtra("ControllerExtra", presenter.getControllerId());
            startActivityForResult(i, 100);
        } catch (final Exception ex) {
            ZaltaTro.sendAnalyticsException(TAG, "calendarButtonClick", ex);
        } finally {
            cancelProgressDialog();
        }
    }

    /**
     * When connected, the presenter is prepared first and the disconnect and finish happen 1000 ms
     * later through a Handler on the calling thread's looper; otherwise the activity finishes at
     * once.
     */
    public void closeScreen() {
        if (ConnectionManager.getInstance().isConnected()) {
            presenter.prepareDisconnect();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ConnectionManager.getInstance().disconnect();
                    finish();
                }
            }, 1000);
        } else {
            this.finish();
        }

    }

    /**
     * Cancel button clicked - close view.
     */
    public void cancelButtonClick(View v) {
        // The view is null when called from onBackPressed, so the keyboard step is skipped; 0 is
        // RESULT_CANCELED.
        try {
            if (v != null) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
            }

            setButtonsEnabled(false);

            setResult(0);

            stopPolling();

            StatusMessages.clear();

            closeScreen();

        } catch (Exception ex) {
            cancelProgressDialog();
             ZaltaTro.sendAnalyticsException(TAG, "cancelButtonClick", ex);
        }
    }

    /*
      * Save button clicked
      */
    public void saveButtonClick(View v) {
        // Messages are cleared before saving so anything reported afterward comes from this save.
        try {
            if (v != null) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            StatusMessages.clear();

            presenter.save();
        } catch (Exception ex) {
            cancelProgressDialog();
            ZaltaTro.sendAnalyticsException(TAG, "saveButtonClick", ex);
        }
    }

    /**
     * After the base dialog is shown, its negative button, when one exists, is re-enabled so the
     * user can cancel.
     */
    @Override
    public void showProgressDialog() {
        super.showProgressDialog();

        try {
            if (progressDialog != null) {
                if (progressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE) != null) {
                    progressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setEnabled(true);
                }
            }

        } catch (Exception exg) {
            ZaltaTro.sendAnalyticsException(TAG, "showProgressDialog", exg);
        }
    }

    /**
     * Shows the connection help on the UI thread, so the presenter can request it from any thread.
     */
    @Override
    public void onHelpRequested() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ConnectionHelp.show(ControllerDetailActivity.this);
            }
        });
    }
}
