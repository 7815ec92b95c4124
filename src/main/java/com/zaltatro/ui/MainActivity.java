/*
 * Drives the main screen: first use is gated behind a EULA page, then controller cards are loaded
 * through the presenter, shown in a list the user can reorder by drag, and the new order is saved
 * when the screen stops. onCreate picks the theme and shows either the EULA or the startup tasks,
 * while onResume offers promos and an upgrade prompt and reloads the controllers. Their arrival in
 * onControllersLoaded may open one card automatically or start the BLE scanner. Default shared
 * preferences hold EULA acceptance, per-promo delays and never-show flags, and a pending card id.
 * BLE notifications either restart scanning or open the migration screen for a pending device
 * address.
 */
package com.zaltatro.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.ConfigUpdate;
import com.google.firebase.remoteconfig.ConfigUpdateListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException;
import com.zaltatro.R;
import com.zaltatro.TBOS.SolemZaltaTro;
import com.zaltatro.TBOS.ui.Integration.MigTBOSActivity;
import com.zaltatro.TBOS.ui.Integration.TBOSControllerSelectionActivity;
import com.zaltatro.TBOS.ui.Solem.BleSolemActivityManager;
import com.zaltatro.TBOS.ui.Solem.BleSolemActivityManagerI;
import com.zaltatro.common.DatabaseExporter;
import com.zaltatro.common.PromoParser;
import com.zaltatro.common.RB1ControllerPromoRemoteConfig;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.presenter.MainPresenter;
import com.zaltatro.presenter.MainPresenterImpl;
import com.zaltatro.rainbirdlib.Solem.ble.CtesWFBL;
import com.zaltatro.rainbirdlib.Solem.ble.Log;
import com.zaltatro.rainbirdlib.common.RBConstants;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.model.RBGroup;
import com.zaltatro.rainbirdlib.rpc.RPCRequestManager;
import com.zaltatro.rainbirdlib.utilities.JSONResourceReadingUtility;

import callbacks.AlertHelper;

import permissions.LocationPermissionHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import app.ui.binding.ActivityMainBinding;
import notifications.FcmTokenRegistrar;

public class MainActivity extends ShowControllerActivity implements AlertHelper, BleSolemActivityManagerI {

    private final static String TAG = "MainActivity";
    /**
     * View binding inflated in onCreate; every view access in this class goes through it, so it
     * must not be touched before onCreate runs.
     */
    ActivityMainBinding binding;
    /**
     * Set by a drag move and read in onStop, where a true value makes the presenter store the
     * reordered list.
     */
    private boolean controllersChanged = false;
    boolean extraFlag = false;
    /**
     * Default shared preferences, assigned in onCreate; null until then, so any method reading it
     * needs onCreate to have run first.
     */
    private SharedPreferences preferences2;
    /**
     * Built in the constructor with this activity passed in, so it exists before any lifecycle
     * callback.
     */
    private final MainPresenter presenter2;
    /**
     * Static, so it is shared by every instance; an empty string means no newer version is known
     * and onResume skips the upgrade dialog.
     */
    public static String latestVersion = "";

    /**
     * Cards are reordered by dragging them; the new order is saved in onStop.
     */
    private final ItemTouchHelper cardDragHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
        // Drag flags are UP and DOWN with swipe flags 0, so cards only move vertically and
        // onSwiped below is never needed.
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
            // Each call swaps only the two positions it is given, in both the backing list and the
            // adapter, so the list order always matches what is on screen.
            Collections.swap(controllerList.getItems(), from.getAdapterPosition(), to.getAdapterPosition());
            controllerList.notifyItemMoved(from.getAdapterPosition(), to.getAdapterPosition());
            controllersChanged = true;
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            // Rebinds the cards so their buttons report their new positions.
            controllerList.notifyDataSetChanged();
        }
    });

    public MainActivity() {
        presenter2 = new MainPresenterImpl(this);
    }

    /**
     * Static accessor used by the anonymous dialog listeners to reach the preferences of the
     * owning activity.
     */
    static SharedPreferences getAppPreferences(MainActivity mainActivity) {
        return mainActivity.preferences2;
    }

    static String getLogTag() {
        return TAG;
    }

    /**
     * Avoids repeating the maker when the model already begins with it: manufacturer "Foo" and
     * model "Foo X1" give "Foo X1", while model "X1" gives "Foo X1" by joining the two with a
     * space.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    /**
     * Static with no arguments so it can be posted as a method reference; it restarts scanning
     * only while Bluetooth LE is still reported as started.
     */
    private static void restartBleScanner() {
        if (SolemZaltaTro.isBluetoothLEStarted()) {
            BleSolemActivityManager.startBleScanner();
        }
    }

    /**
     * Dismisses the progress dialog first so the error message is not hidden behind it.
     */
    private void showError(String message) {
        cancelProgressDialog();
        showMessage(message, "");
    }

    /**
     * Adapter callback that drops the view and passes the position and action to the inherited
     * handler.
     */
    private void onCardAction(View view, int position, ControllerAdapter.CardAction action) {
        handleItemAction(position, action);
    }

    /**
     * Runs the check again, so the prompt comes back for as long as location stays off.
     */
    private void onRetryPermission(DialogInterface dialog, int which) {
        checkLocationPermission();
    }

    private void onOpenLocationSettings(DialogInterface dialog, int which) {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * onControllersLoaded and onLoadError both end this load, and each dismisses the progress
     * dialog shown here.
     */
    private void loadControllers() {
        isCardClicked = false;
        showProgressDialog(getString(R.string.fetching), false);
        presenter2.loadControllers();
    }

    private void onRemindLater(DialogInterface dialog, int id) {
        dialog.dismiss();
        // Snoozes the upgrade prompt for 30 days, keyed by the version it announced.
        setPromoDelay(30, latestVersion);
    }

    private void onUpgradeClicked(DialogInterface dialog, int arg1) {
        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.zaltatro.zaltatro2");
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
        // Starts the view intent only when some app can handle it; otherwise the tap does nothing.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * Only logs the message; the dialog and button index are ignored.
     */
    private static void logPromoClick(String msg, DialogInterface dialog, int arg1) {
        Log.i("previously_apprating", "received msg: " + msg);
    }

    private void setPromoDelay(int delayInDays, String promoId) {
        SharedPreferences.Editor edit = preferences2.edit();
        // Stores an absolute expiry time: 30 days is 30 × 86,400,000 = 2,592,000,000 ms added to
        // the current time. The long literal keeps the product from overflowing int.
        edit.putLong("Zaltatro2_Alert_Promo_Delay_" + promoId, System.currentTimeMillis() + delayInDays * 86400000L);
        edit.apply();
    }

    /**
     * A stored value of 0, the default when no key exists, counts as expired. A stored time in the
     * past also counts as expired, while a future or negative value does not; isPromoDelayExpired
     * is the reverse check to setPromoDelay.
     */
    private boolean isPromoDelayExpired(String promoId) {
        long delay = preferences2.getLong("Zaltatro2_Alert_Promo_Delay_" + promoId, 0);
        if (delay == 0) {
            return true;
        } else return delay > 0 && delay < System.currentTimeMillis();
    }

    private void showLnkUpgradePromo() {
        View checkBox = View.inflate(this, R.layout.dialog_promo_checkbox, null);
        final CheckBox neverShowCheckBox = (CheckBox) checkBox.findViewById(R.id.checkNeverShow);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.lnkUpgradePromoTitle));
        builder.setMessage(Html.fromHtml("Upgrade your original Acme LNK WiFi Module to the new LNK2 WiFi Module.<br><br>Faster, more reliable and supports more future feature upgrades.<br><br>Get the new LNK2 WiFi Module for only $80!<br><br>Act now by selecting the \u2018Yes\u2019 button below and use coupon code <b>LNKPROMO</b> at checkout.",
                Html.FROM_HTML_MODE_LEGACY));
        builder.setView(checkBox);
        // Not cancelable, so the dialog closes only through Yes or No and the never-show checkbox
        // is always read.
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // A checked box both sets the never-show flag and clears showFieldTesterAlert, so
                // onResume will not raise this promo again.
                if (neverShowCheckBox.isChecked()) {
                    getAppPreferences(MainActivity.this).edit().putBoolean("doNotShowLNKUpgradePromoAgain", true).apply();
                    getAppPreferences(MainActivity.this).edit().putBoolean("showFieldTesterAlert", false).apply();
                }

                Uri uri = Uri.parse("https://store.acme.example/lnkpromo-save-big-with-your-upgrade");
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (neverShowCheckBox.isChecked()) {
                    getAppPreferences(MainActivity.this).edit().putBoolean("doNotShowLNKUpgradePromoAgain", true).apply();
                    getAppPreferences(MainActivity.this).edit().putBoolean("showFieldTesterAlert", false).apply();

                }
                dialog.cancel();
            }
        });

        androidx.appcompat.app.AlertDialog dialog = builder.show();
    }

    private void initBleScanner() {
        try {
            // Any failure is rethrown unchecked; when this runs from onControllersLoaded, that
            // method's catch reports it to analytics.
            BleSolemActivityManager.initialize(this);

            if (SolemZaltaTro.isBluetoothLEStarted()) {
                BleSolemActivityManager.startBleScanner();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void runStartupTasks() {
        try {
            // Swaps the EULA page for the normal screen; this runs at creation when the EULA was
            // already accepted, or right after acceptance.
            binding.eulaLayout.eulaContainer.setVisibility(View.GONE);
            binding.topToolbarIcons.toolbar.setVisibility(View.VISIBLE);
            binding.buttonLayout.setVisibility(View.VISIBLE);
            binding.cardList.setVisibility(View.VISIBLE);
            binding.cardList.setHasFixedSize(true);

            // if phone on AP, ignore
            if (!RPCRequestManager.getInstance().isControllerOnAP()) {
                FcmTokenRegistrar fcmTokenRegistrar = new FcmTokenRegistrar();
                fcmTokenRegistrar.fetchToken();
            }
            Intent intent = getIntent();
            intent.getAction();
            String modelName = getDeviceName();
            Log.d(TAG, "modelName: " + modelName);

            // A non-empty message extra on the launch intent is shown once in a dialog whose OK
            // button only logs it.
            String notificationMessage = intent.getStringExtra("notification_message");

            if(!((notificationMessage == null) || (notificationMessage.isEmpty()))) {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.notification));
                builder.setMessage(notificationMessage);
                builder.setCancelable(true);
                builder.setPositiveButton(getResources().getString(R.string.ok), (dialog, id) -> {
                    MainActivity.logPromoClick(notificationMessage, dialog, id);
                });

                androidx.appcompat.app.AlertDialog dialog = builder.create();
                dialog.show();
            }
        } catch (Exception e) {
            ZaltaTro.sendAnalyticsException(TAG, "startUpTasks", e);
        }
    }

    @Override
    protected void refreshControllers() {
        // Routes the load onto the UI thread because it shows a dialog; if the caller is already
        // on that thread, it runs at once.
        runOnUiThread(this::loadControllers);
    }

    @Override
    public void clearControllerAdapter() {
        // With the adapter cleared, onStop skips saving the card order.
        controllerList = null;
    }

    public void acceptButtonClicked(View view) {
        SharedPreferences.Editor editor = preferences2.edit();
        // Saved before the startup tasks run, so the next onCreate skips the EULA.
        editor.putBoolean("eulaAccepted", true);
        editor.apply();
        runStartupTasks();
    }

    public void addControllerButtonClick(View v) {
        Log.d(TAG, " addControllerButtonClick Clicked");

            // Leaves the controller's access point, if the phone is on one, before the selection
            // screen opens.
            RPCRequestManager.getInstance().disconnectWifiIfOnAP();

        Intent intent = new Intent(this, TBOSControllerSelectionActivity.class);
        // Request code 111 is also used by toolbarLeftButtonClick.
        startActivityForResult(intent, 111);
    }



    @Override
    public void onLoadError(String errorMessage) {
        // Posted to the UI thread because showError touches dialogs.
        runOnUiThread(() -> showError(errorMessage));
    }

    public void declineButtonClicked(View view) {
        finish();
    }

    protected void checkLocationPermission() {
        // A location prompt is shown only when LocationPermissionHelper returns LOCATION_OFF.
        if (LocationPermissionHelper.getStatus(this) == LocationPermissionHelper.LOCATION_OFF) {
            requestLocationPermission();
        }
    }

    @Override
    public void onControllersLoaded(ArrayList controllers) {
        try {
            // Each load builds a fresh adapter and attaches the drag helper to the list again.
            controllerList = new ControllerAdapter(controllers);
            binding.cardList.setAdapter(controllerList);
            controllerList.setListener(this::onCardAction);
            cardDragHelper.attachToRecyclerView(binding.cardList);

            // An empty list shows the "tap to add" hint in place of cards.
            if (controllerList.getItemCount() == 0) {
                binding.tapAddLayout.setVisibility(View.VISIBLE);
            } else {
                binding.tapAddLayout.setVisibility(View.GONE);
            }
            // A positive stored id opens that controller's card with the EDIT action. The key is
            // reset to 0 whether or not the card is found, so this is one-shot: id 42 at index 3
            // calls handleItemAction(3, EDIT), while an id that is not present gives index -1,
            // opens nothing and is still cleared.
            long swipeControllerId = preferences2.getLong("automatically_tap_card", 0);
            if (swipeControllerId > 0) {
                int index = controllerList.indexOfControllerId(swipeControllerId);
                if (index > -1) {
                    handleItemAction(index, ControllerAdapter.CardAction.EDIT);
                }
                preferences2.edit().putLong("automatically_tap_card", 0).apply();
            } else if (controllerList.hasTbosBtController() && hasBluetoothOrLocationPermissions()) {
                   initBleScanner();
            }
        } catch (Exception e) {
            ZaltaTro.sendAnalyticsException(TAG, "onControllersLoaded", e);
        } finally {
            // Runs even after an exception, so the progress dialog from loadControllers never
            // stays on screen.
            cancelProgressDialog();
        }
    }

    public void helpButtonClick(View v) {
        Intent intent = new Intent(this, HelpActivity.class);
        startActivityForResult(intent, 112);
    }

    @Override
    public void onBleNotify(Message msg) {
        // Notifications that arrive while the screen is not resumed are dropped.
        if (isResumed) {
            switch (msg.what) {
                case CtesWFBL.NOTIFIE_FIN_SSACTION:
                    final Handler h = new Handler();
                    // Waits 10,000 ms (10 s) after the action ends, then restarts scanning only if
                    // BLE is still started at that moment.
                    h.postDelayed(MainActivity::restartBleScanner, 10000);

                    break;
                case CtesWFBL.NOTIFIE_NEW_DEVICE:
                    controllerList.notifyDataSetChanged();
                    BaseBundle bundle = msg.getData();
                    // Continues only when both boolean flags in the bundle are false and the
                    // reported address equals the pending macAddress.
                    if (!bundle.getBoolean("fr.solem.wfblbases.cteswfbl.indfu")) {
                        String address = bundle.getString("fr.solem.wfblbases.cteswfbl.madresse");

                        if (!bundle.getBoolean("fr.solem.wfblbases.cteswfbl.ininstall")) {
                            if (macAddress != null && address.equals(macAddress)) {
                                // Clearing the pending address first means later notifications for
                                // the same device do not open the migration screen again.
                                macAddress = null;
                                SolemZaltaTro.getInfoManager().hide();
                                Intent intent = new Intent(this, MigTBOSActivity.class);
                                startActivity(intent);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // The theme follows the system night-mode bit and must be set before the layout is
            // inflated to take effect.
            int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            if( nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
                setTheme(R.style.DarkTheme);
            } else {
                setTheme(R.style.LightTheme);
            }

            binding = ActivityMainBinding.inflate(getLayoutInflater());
            View view = binding.getRoot();
            setContentView(view);

            preferences2 = PreferenceManager.getDefaultSharedPreferences(this);
            boolean isEulaAccepted = preferences2.getBoolean("eulaAccepted", false);

            // Until the EULA is accepted, only the EULA page is shown; acceptButtonClicked stores
            // acceptance and then shows the main views.
            if (isEulaAccepted) {
                runStartupTasks();
            } else {
                binding.eulaLayout.eulaContainer.setVisibility(View.VISIBLE);
                binding.eulaLayout.eulaWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                String htmlString;
                htmlString = JSONResourceReadingUtility.stringResourceReader(getResources(), R.raw.eula);
                binding.eulaLayout.eulaWebView.loadDataWithBaseURL(null, htmlString, "text/html", "UTF-8", null);
            }

            // Both remote-config listeners only log what they receive and change no state.
            ZaltaTro.addRemoteConfigListener(this, new OnCompleteListener() {
                @Override
                public void onComplete(Task task) {
                    if (task.isSuccessful()) {
                        boolean updated = (Boolean) task.getResult();
                        android.util.Log.d(getLogTag(), "RemoteConfig params updated: " + updated);
                    } else {
                        android.util.Log.d(getLogTag(), "RemoteConfig params failed.");
                    }
                }
            });

            ZaltaTro.addOnConfigUpdateListener(new ConfigUpdateListener() {
                @Override
                public void onUpdate(ConfigUpdate configUpdate) {
                    Log.d(getLogTag(), "RemoteConfig Updated keys: " + configUpdate.getUpdatedKeys());
                    for (String key: configUpdate.getUpdatedKeys()) {
                        Log.d(getLogTag(), "new value for " + key + " is: " + ZaltaTro.getRemoteConfigStringValue(key));
                    }
                }

                @Override
                public void onError(FirebaseRemoteConfigException error) {
                    Log.d(getLogTag(), error.getMessage());
                }
            });

            // testing out remote config
            Log.d(TAG, "Testing RemoteConfig by retrieving RB2_PROMPT_ENABLED value: " +
                ZaltaTro.getRemoteConfigStringValue(ZaltaTro.RB2_PROMPT_ENABLED));

        } catch (Exception e) {
            ZaltaTro.sendAnalyticsException(TAG, "onCreate", e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            cancelProgressDialog();
            // The database is exported every time the screen pauses; a failure is reported to
            // analytics instead of interrupting the pause.
            DatabaseExporter.exportDatabaseToShared(this);
        }
        catch (Exception e) {
            ZaltaTro.sendAnalyticsException(TAG, "onPause", e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs before the controller reload, so a remote promo or upgrade prompt can appear while
        // the list is loading.
        loadRemotePromos();

        if( !latestVersion.isEmpty() ) {
            showUpgradeDialog();
        }

        refreshControllers();

        // The LNK promo needs three settings: marketing allowed (default true), the alert flag set
        // (default false), and the alert type equal to the LNK2 promo ordinal. The flag is cleared
        // after showing, so it appears once per time it is set.
        if(preferences2.getBoolean("allowZaltatroMarketingCommunications", true)) {
            if (preferences2.getBoolean("showFieldTesterAlert", false)) {
                if (preferences2.getInt("whichFieldTesterAlert", 0) == RBConstants.PROMO_TYPES.LNK2_PROMO.ordinal()) {
                    showLnkUpgradePromo();
                    preferences2.edit().putBoolean("showFieldTesterAlert", false).apply();
                }
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Prompts only when the permissions are already held but location services report off.
        if (hasBluetoothOrLocationPermissions() && LocationPermissionHelper.getStatus(this) == LocationPermissionHelper.LOCATION_OFF) {
            requestLocationPermission();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        isCardClicked = false;
        try {
            // The order is saved only if a drag happened and the adapter still exists.
            if (controllerList != null && controllersChanged) {
                presenter2.updateControllers(controllerList.getItems());
            }
            // Pairs with initBleScanner, which a later controller load may call again.
            BleSolemActivityManager.deinitialize();
        }
        catch (Exception e) {
            ZaltaTro.sendAnalyticsException(TAG, "onStop", e);
        }
    }

    protected void requestLocationPermission() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage(ZaltaTroApplication.getContext().getString(R.string.requestLocationPermission));
        b.setPositiveButton(ZaltaTroApplication.getContext().getString(R.string.tryAgain), this::onRetryPermission);
        b.setNegativeButton(ZaltaTroApplication.getContext().getString(R.string.yes), this::onOpenLocationSettings);
        b.create().show();
    }

    public void toolbarLeftButtonClick(View view) {
        Intent intent = new Intent(this, AppSettingsActivity.class);
        // Passes the inherited controllerId along to the settings screen.
        intent.putExtra("ControllerID_Extra", controllerId);
        startActivityForResult(intent, 111);
    }

    public void toolbarRightButtonClick(View v) {
        Intent intent = new Intent(this, ControllerSetupActivity.class);
        startActivityForResult(intent, 108);
    }

    public void showUpgradeDialog() {
        // The delay is keyed by the announced version, so snoozing one version does not hide the
        // prompt for a newer one.
        if (!isPromoDelayExpired(latestVersion))
            return;

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.app_upgrade_avalable);
        // Formats the version into the text and turns each literal two-character backslash-n into
        // a real line break.
        builder.setMessage(String.format(getResources().getString(R.string.rain_bird_2_app_is_now_available), latestVersion).replace("\\n", "\n"));
        builder.setNegativeButton(R.string.remind_me_later, this::onRemindLater);
        builder.setPositiveButton(R.string.upgrade, this::onUpgradeClicked);

        androidx.appcompat.app.AlertDialog dialog = builder.show();
        // Made non-cancelable after it is shown, so it closes only through one of its two buttons.
        dialog.setCancelable(false);
    }

    public void loadRemotePromos() {
        String remotePromos = preferences2.getString(ZaltaTro.RB1_REMOTE_CONFIG_PROMOS, "");

        // Nothing is stored yet, so there is nothing to parse.
        if (remotePromos.isEmpty()) return;

        Iterator iterator = new PromoParser(remotePromos).getPromos().iterator();
        // One promo at a time: the first that is neither switched off nor put off for later.
        while (iterator.hasNext()) {
            RB1ControllerPromoRemoteConfig promo = (RB1ControllerPromoRemoteConfig) iterator.next();
            // Skips promos flagged never-show or still snoozed: with A flagged, B snoozed until
            // tomorrow and C clear, only C is shown.
            if (!preferences2.getBoolean(promo.neverShowKey(), false) && isPromoDelayExpired(promo.id)) {
                showRemotePromo(promo);
                return;
            }
        }
    }

    private void showRemotePromo(RB1ControllerPromoRemoteConfig promo) {
        View checkBox = View.inflate(this, R.layout.dialog_promo_checkbox, null);
        final CheckBox neverShowCheckBox = (CheckBox) checkBox.findViewById(R.id.checkNeverShow);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(promo.title);
        // A null message is shown as empty text, not passed to the HTML parser.
        builder.setMessage(promo.message == null ? "" : Html.fromHtml(promo.message, Html.FROM_HTML_MODE_LEGACY));
        builder.setView(checkBox);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.yes), (dialog, id) -> {
            if (neverShowCheckBox.isChecked()) {
                preferences2.edit().putBoolean(promo.neverShowKey(), true).apply();
            }
            // Yes sets no delay; when the box is unchecked, the same promo can be offered again on
            // the next resume.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(promo.link)));
        });
        builder.setNegativeButton(getString(R.string.no), (dialog, id) -> {
            if (neverShowCheckBox.isChecked()) {
                preferences2.edit().putBoolean(promo.neverShowKey(), true).apply();
            } else {
                // No without the checkbox snoozes this promo for 30 days, keyed by its id.
                setPromoDelay(30, promo.id);
            }
            dialog.cancel();
        });
        builder.show();
    }

    @Override
    protected void onGroupEdit(RBGroup group) {
        Intent intent = new Intent(MainActivity.this, GroupEditActivity.class);
        // Only the group id is passed, along with the title for the edit screen.
        intent.putExtra("GroupExtra", group.getId());
        intent.putExtra("ViewTitleExtra", getString(R.string.editGroup));
        startActivityForResult(intent, 116);
    }
}
