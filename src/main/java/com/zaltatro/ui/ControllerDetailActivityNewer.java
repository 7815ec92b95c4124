/*
 * Shows one irrigation controller's schedule list (programs or stations) and routes every edit,
 * settings, remote, calendar and stats action to child screens or to a presenter. onCreate picks
 * one of two data-bound layouts by controller type and builds the matching presenter, which then
 * calls back through the ControllerDetailView methods. Most callbacks post their UI work with
 * runOnUiThread. Pending state left in static fields of LoadEditControllerClass is applied and
 * then reset in applyControllerData, and promo flags are written to shared preferences by
 * checkPromos and updateLnkPromoFlags. Child screens are started with request codes 101 to 105 and
 * 1000, and their results are sorted out in onActivityResult.
 */
package com.zaltatro.ui;

import android.app.Activity;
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
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;

import app.ui.binding.MainScreenBinding;
import app.ui.binding.StationsFragmentBinding;

import callbacks.ControllerDetailView;

import com.zaltatro.R;
import com.zaltatro.common.InputValidator;
import com.zaltatro.common.PromoChecker;
import com.zaltatro.common.PromoSerializer;
import com.zaltatro.common.RB1ControllerPromoRemoteConfig;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.presenter.ControllerDetailPresenter;
import com.zaltatro.presenter.ControllerDetailPresenterImpl;
import com.zaltatro.presenter.ControllerDetailUniPresenterImpl;
import com.zaltatro.presenter.LoadEditControllerClass;
import com.zaltatro.rainbirdlib.Solem.ble.Log;
import com.zaltatro.rainbirdlib.common.AuthRetryManager;
import com.zaltatro.rainbirdlib.common.RBConstants;
import com.zaltatro.rainbirdlib.database.ProgramRBDataSource;
import com.zaltatro.rainbirdlib.database.StationRBDataSource;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBConnectedHomeStatus;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBControllerInfo;
import com.zaltatro.rainbirdlib.model.RBProgram;
import com.zaltatro.rainbirdlib.model.RBProgramBasedController;
import com.zaltatro.rainbirdlib.model.RBRZXStation;
import com.zaltatro.rainbirdlib.model.RBScheduleObject;
import com.zaltatro.rainbirdlib.model.RBStation;
import com.zaltatro.rainbirdlib.model.RBWeatherData;
import com.zaltatro.rainbirdlib.rpc.RPCCall;
import com.zaltatro.rainbirdlib.rpc.RPCRequestManager;
import com.zaltatro.ui.uiHelpers.BaseActivity;
import com.zaltatro.ui.uiHelpers.ControllerTimestamps;
import com.zaltatro.ui.uiHelpers.DuplicateMacDialog;
import com.zaltatro.ui.uiHelpers.GoogleHomeEditText;

import org.joda.time.DateTime;

import java.io.FileOutputStream;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ControllerDetailActivityNewer extends BaseActivity implements ControllerDetailView {

	private static final String TAG = "ControllerDetailActivityNewer";


	/**
	 * Display width in pixels, read once in onCreate and used as the width of the program action
	 * sheet.
	 */
	protected int screenWidth;
	/**
	 * Toolbar title. onCreate fills it with the edit-controller string only when it is still null,
	 * so a value set before that point is kept.
	 */
	protected String editTitle;
	protected ControllerDetailPresenter presenter;
	protected TextView titleView;
	protected Button backButton;
	protected Button saveButton;
	/**
	 * Set true at the end of onCreate and in showScheduleLoading, and cleared on communication or
	 * schedule-load failure. Together with hasInitialized it decides whether cancelling leaves the
	 * screen and whether a station update closes the progress dialog.
	 */
	protected boolean loadingInProgress = false;
	/**
	 * Kept across activity recreation through onSaveInstanceState and onRestoreInstanceState.
	 */
	protected boolean hasInitialized = false;
	/**
	 * Cleared whenever a child activity returns a result.
	 */
	protected boolean canRefreshOnResume = true;
	/**
	 * Static, so every instance of this activity shares it. It is set by onPause,
	 * cancelButtonClick and the back callback, and cleared by onResume and onDestroy. onCreate
	 * finishes when it is set.
	 */
	private static boolean activityPaused;
	/**
	 * Taken from the "numberOfControllersExtra" intent extra, which defaults to 0.
	 */
	protected int numberOfControllers = 0;
	/**
	 * Adapter position remembered when a delete or camera action starts. The confirm button and
	 * the image-pick result finish later and read it back from here.
	 */
	protected int selectedIndex;
	/**
	 * Filled in onCreate only when the controller is not on an access point. Otherwise it stays
	 * null, and applyControllerData then shows a weather error.
	 */
	protected RBWeatherData[] weatherData;
	/**
	 * Created lazily by showLoadingDialog and reused until dismissLoadingDialog sets it back to
	 * null.
	 */
	protected AlertDialog loadingDialog = null;

	// these contain all of the views for the activity
	StationsFragmentBinding controllerEditBinding;
	/**
	 * onCreate inflates only one of these two bindings, chosen by isUseHomepageLayout. The other
	 * stays null.
	 */
	MainScreenBinding homepageEditBinding;

	/**
	 * Updates the progress dialog owned by the base activity, and does nothing when none exists.
	 * onLoadingSettings posts this to the UI thread.
	 */
	private void setProgressMessage(String message) {
		if (progressDialog != null) {
			progressDialog.setMessage(message);
		}
	}

	private void finishSettingsSync() {
		notifyAdapterOnUi(false);
		cancelProgressDialog();
	}

	/**
	 * Makes sure a progress dialog exists before writing the reconnect message into it.
	 */
	private void showReconnectProgress(String message) {
		showProgressDialog();
		if (progressDialog != null) {
			progressDialog.setMessage(message);
		}
	}

	/**
	 * When syncing starts, a syncing dialog is shown. When it ends, the dialog is closed, the
	 * buttons come back and the presenter's polling restarts with the arguments 30000 and 2000.
	 */
	private void toggleSyncProgress(boolean isSyncing) {
		if (isSyncing) {
			showProgressDialog(getString(R.string.syncing));
		} else {

			cancelProgressDialog();
			setButtonsEnabled(true);
			if (presenter != null) {
				presenter.restartPollController(30000, 2000);
			}
		}
	}

	private void disableActionButtons() {
		setButtonsEnabled(false);
	}

	/**
	 * Closes any progress dialog first so that the help dialog is not hidden behind it.
	 */
	private void showUnknownError() {
		cancelProgressDialog();
		showHelpDialog(getString(R.string.unknownError));
	}

	/**
	 * Runs on the UI thread from updateController. It pushes the controller and the pending values
	 * held in LoadEditControllerClass into the presenter. Any exception closes the progress dialog
	 * and is sent to analytics, so a partial update never leaves the dialog open.
	 */
	private void applyControllerData(RBController controller, RBWeatherData[] weather) {
		try {
			onProgressIncremented();

			presenter.refreshController(controller, true);
			// Active program, stations and remaining time are applied only when stations are
			// pending. They are then reset to 0 or null so that a later call does not apply them
			// twice.
			if (LoadEditControllerClass.mActiveStations != null) {
				presenter.setActiveProgram(LoadEditControllerClass.setActiveProgram);
				presenter.setActiveStations(LoadEditControllerClass.mActiveStations);
				presenter.setRemainingTime(LoadEditControllerClass.remainingTime);

				LoadEditControllerClass.setActiveProgram = 0;
				LoadEditControllerClass.mActiveStations = null;
				LoadEditControllerClass.remainingTime = 0;
			}

			presenter.setIrrigationStateAuto(LoadEditControllerClass.setIrrigationStateAuto);

			if (LoadEditControllerClass.onFailedToLoadWeather) {
				onSettingsEnabled();
			}

			presenter.setSensorTripped(LoadEditControllerClass.setSensorTripped);
			presenter.setSnooze(controller.getSnooze());
			// The snooze value is copied back into the shared delayed-days field so that other
			// screens read the same value.
			LoadEditControllerClass.mDelayedDays = controller.getSnooze();

			if (LoadEditControllerClass.isSetSeasonalAdjust) {
				// The stored value is offset by 100, so 120 becomes 20 and 100 becomes 0.
				presenter.setSeasonalAdjust(LoadEditControllerClass.seasonalAdjustValue - 100);
			}

			// When no weather was passed in, the stored error is shown. If the controller is not
			// on an access point but the error is the "no weather in AP" text, the delay message
			// is shown in its place.
			if (weather == null) {
				String weatherError = LoadEditControllerClass.weatherErrorMessage;
				if (!RPCRequestManager.getInstance().isControllerOnAP() && getString(R.string.noWeatherInAP).equals(weatherError)) {
					weatherError = getString(R.string.weatherDataDelay);
				}
				presenter.setWeatherError(weatherError);
			}

			// The progress dialog is closed before the adapter is refreshed.
			cancelProgressDialog();
			notifyAdapterOnUi(false);

		} catch (Exception e) {
			cancelProgressDialog();
			ZaltaTro.sendAnalyticsException(TAG, "setData", e);
		}
	}

	/**
	 * Both item handlers go to processItemClick. The position passed in becomes the action
	 * argument there.
	 */
	private void onItemAction(View v, int actionType, ControllerEditAdapter.ActionType arg) {
		processItemClick(actionType, arg);
	}

	private void onUniItemAction(View v, int actionType, ControllerEditAdapter.ActionType arg) {
		processItemClick(actionType, arg);
	}

	/**
	 * The tapped row's tag holds the program number as a string. For example, "2" parses to 2 and
	 * opens program 2. The sheet is dismissed first.
	 */
	private void onProgramSelected(Dialog dialog, View btn) {
			dialog.dismiss();
			int programNumber = Integer.parseInt((String) btn.getTag());
			openProgramByNumber(programNumber);
	}

	private static void dismissDialog(Dialog dialog, View btn) {
			dialog.dismiss();
	}

	/**
	 * Shows the duplicate MAC dialog. onUiHelpDismissed calls it on the UI thread.
	 */
	private void hideFloatingUi() {
		DuplicateMacDialog.showDuplicateMacDialog(this);
	}

	/**
	 * Reuses the dialog built on the first call. dismissLoadingDialog clears it so that the next
	 * call builds a new one.
	 */
	private void showLoadingDialog() {
		if (loadingDialog == null) {
			loadingDialog = new AlertDialog.Builder(this).create();
			loadingDialog.setMessage(getString(R.string.loading));
		}
		loadingDialog.show();
	}

	/**
	 * On a match, the retry count for authKey is reset, the keyboard is hidden and settings open.
	 * On a mismatch, a failure is recorded and the password dialog reopens with the remaining
	 * retries in its message. That dialog shows only the lock-out text once AuthRetryManager
	 * reports a lock-out.
	 */
	private void validatePasswordInput(EditText editText, String authKey, String title, DialogInterface dialogInterface, int whichButton) {
		String value = editText.getText().toString();
		if (presenter.onPasswordValidated(value)) {
			AuthRetryManager.resetRetries(authKey);
			editText.clearFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			openSettings();
		} else {
			AuthRetryManager.invalidPasswordEntered(authKey);
			showPasswordDialog(title, String.format(getString(R.string.invalidPasswordEnterPassword), AuthRetryManager.getRetriesOnAuthFailed(authKey)), true);
		}
	}

	/**
	 * Package-private writer for the shared static flag. The back-press callback uses it.
	 */
	static void setPausedFlag(boolean value) {
		activityPaused = value;
	}

	private void onPasswordCancelled(EditText editText, DialogInterface dialogInterface, int i) {
		if (editText != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}

	private void refreshAdapter() {
		presenter.notifyDataSetChanged();
	}

	/**
	 * Shows the syncing progress before asking the presenter to switch the controller on or off.
	 * The result comes back through onIrrigationStateUpdated or onSyncProgressToggled.
	 */
	private void onTurnOnConfirmed(DialogInterface dialog, int which) {
		showProgressDialog(getString(R.string.syncing), false);
		presenter.onTurnOnOffController();
	}

	/**
	 * The remote-config string goes through Boolean.parseBoolean, so any value other than "true"
	 * (in any case) returns false at once. Otherwise the result is true when at least one status
	 * has status 1 and a companyId other than 3. An empty status list gives false.
	 */
	private boolean isConnectedHomeEnabled() {
		String isISKChecked = ZaltaTro.getRemoteConfigStringValue(ZaltaTro.RB2_ISK_CHECK_FOR_CONNECTED_HOME);
		boolean flagForConnectedHome = Boolean.parseBoolean(isISKChecked);

		if (!flagForConnectedHome) {
			return false;
		}

		boolean enabledStatus = false;

		for (int i = 0; i < ZaltaTro.connectedHomeStatuses.size(); i++) {
			RBConnectedHomeStatus status = ZaltaTro.connectedHomeStatuses.get(i);
			if (status.status == 1) {
				if (status.companyId != 3) {
					enabledStatus = true;
				}
			}
		}

		return enabledStatus;
	}

	/**
	 * True only for the exact country code "US" (case-sensitive) together with a controller type
	 * listed under the RB2_ISK_CHECK_FOR_US remote-config key. The result is a boxed Boolean.
	 */
	private Boolean isUsControllerEligible(RBController controller) {
		String isKCountryCode = controller.controllerInfo.getCountryCode();
		int controllerNumber = ControllerManager.getInstance().getControllerCount();

		if (isKCountryCode.equals("US") && isControllerInRemoteList(controller, ZaltaTro.RB2_ISK_CHECK_FOR_US)) {
			return true;
		}
		return false;
	}

	/**
	 * True for ISK controller types, or when the stick version contains "LNK2" anywhere.
	 * isNotLnk2OrIsk returns the exact negation.
	 */
	private boolean isIskOrLnk2(RBController controller) {

		String stickVersion = controller.getControllerInfo().getNetworkInfo().getStickVersion();
		return controller.getType().isISKController() || stickVersion.contains("LNK2");
	}

	/**
	 * Keeps only the promos that ControllerDetailPredicate, built on this activity, accepts, and
	 * returns them as a new list.
	 */
	private List<RB1ControllerPromoRemoteConfig> filterPromos(List<RB1ControllerPromoRemoteConfig> promoRemoteConfigList) {
		List<RB1ControllerPromoRemoteConfig> rbControllerPromoList = promoRemoteConfigList.stream()
				.filter(new ControllerDetailPredicate(this))
				.collect(Collectors.toList());

		return rbControllerPromoList;
	}

	/**
	 * Acts only on US accounts with fewer than 3 controllers (a count of 0 to 2) whose controller
	 * is TM2 or universal-based and has neither LNK2 nor ISK. If the user opted out of the LNK
	 * upgrade promo, a pending flume alert is switched to the LNK2 alert and anything else is
	 * turned off. Without the opt-out, the LNK2 alert is always turned on.
	 */
	private void updateLnkPromoFlags(RBController controller) {
		String isKCountryCode = controller.controllerInfo.getCountryCode();
		int controllerNumber = ControllerManager.getInstance().getControllerCount();

		if (isKCountryCode.equals("US") && controllerNumber < 3 && isTm2OrUniversal(controller) && isNotLnk2OrIsk(controller)) {

			if (sharedPreferences.getBoolean("doNotShowLNKUpgradePromoAgain", false)) {
				// The stored alert type defaults to 1 and is compared with the ordinal of
				// FLUME_PROMO.
				if (sharedPreferences.getInt("whichFieldTesterAlert", 1) == RBConstants.PROMO_TYPES.FLUME_PROMO.ordinal()) {
					sharedPreferences.edit().putBoolean("showFieldTesterAlert", true).apply();
					sharedPreferences.edit().putInt("whichFieldTesterAlert", RBConstants.PROMO_TYPES.LNK2_PROMO.ordinal()).apply();
				} else {
					sharedPreferences.edit().putBoolean("showFieldTesterAlert", false).apply();
				}
			} else {
				sharedPreferences.edit().putBoolean("showFieldTesterAlert", true).apply();
				sharedPreferences.edit().putInt("whichFieldTesterAlert", RBConstants.PROMO_TYPES.LNK2_PROMO.ordinal()).apply();
			}
		}
	}

	/**
	 * Runs in two independent parts. The first sets MainActivity.latestVersion to the controller
	 * series when an eligible ISK or LNK2 controller is not yet linked to connected home. The
	 * second stores the RB1 promos that match this controller as JSON in preferences. onCreate
	 * calls it, and so does every activity result.
	 */
	private void checkPromos() {
		RBController controller = mController;

		// Connected home (ISK) promo
		if (isIskOrLnk2(controller)) {
			if (!isConnectedHomeEnabled()) {
				Boolean isKEligible = isUsControllerEligible(controller);

				if (isKEligible && isControllerInRemoteList(controller, ZaltaTro.RB2_PROMPT_FOR_ISK)) {
					String version = controller.getType().getSeries().toString();

					// The series is published only while its dismissal delay has expired.
					// Otherwise latestVersion is blanked.
					if (isPromoDelayExpired(version)) {
						MainActivity.latestVersion = version;
					} else MainActivity.latestVersion = "";
				}
			}
		}
		// RB1 controller promos
		String remoteConfigPromotions = ZaltaTro.getRemoteConfigStringValue(ZaltaTro.RB1_REMOTE_CONFIG_PROMOS);
		// An empty remote-config value skips the RB1 part, so whatever was stored earlier stays.
		if (!remoteConfigPromotions.isEmpty()) {
			PromoChecker promoChecker = new PromoChecker(remoteConfigPromotions);
			String controllerName = controller.getType().toString();
			RBControllerInfo controllerInfo = controller.controllerInfo;
			String countryCode = controllerInfo.countryCode;

			String stickVersion = controllerInfo.networkInfo.stickVersion;
			// The raw stick version is reduced to a tag such as "LNK", an LNK2 variant or "",
			// which is the form PromoChecker matches on.
			stickVersion = getStickVersionTag(stickVersion);

			// The filter runs once to test for emptiness and again to get the list. A match is
			// then narrowed by filterPromos, while no match stores an empty string.
			if (!promoChecker.filterPromos(controllerName, countryCode, stickVersion).isEmpty()) {
				List<RB1ControllerPromoRemoteConfig> promoList = promoChecker.filterPromos(controllerName, countryCode, stickVersion);
				promoList = filterPromos(promoList);
				sharedPreferences.edit().putString(ZaltaTro.RB1_REMOTE_CONFIG_PROMOS, PromoSerializer.toJson(promoList)).apply();
			} else {
				sharedPreferences.edit().putString(ZaltaTro.RB1_REMOTE_CONFIG_PROMOS, "").apply();
			}
		}
	}

	/**
	 * The key is per series, "Zaltatro2_Alert_Promo_Delay_" + version. A stored 0 means no delay
	 * was ever set; any other value is a point in time in epoch milliseconds after which the promo
	 * may show again.
	 */
	private boolean isPromoDelayExpired(String versionNumber) {
		String sharedPrefKey = "Zaltatro2_Alert_Promo_Delay_" + versionNumber;
		long delayTime = sharedPreferences.getLong(sharedPrefKey, 0);
		if (delayTime == 0) {
			// If no promo delay has been stored, then promo has not been dismissed or nothing has been put on the delayed list.
			return true;
		} else if (delayTime > 0 && delayTime < System.currentTimeMillis()) {
			// The promo has been dismissed and the delay has passed.
			return true;
		} else {
			// Reached for a delay still in the future, and for any negative stored value.
			return false;
		}
	}

	/**
	 * Reads the MediaStore orientation column for the picked image. It returns -1 when the query
	 * gives no cursor or does not give exactly one row, and closes the cursor on each path that
	 * opened one.
	 */
	protected static int getImageOrientation(Context context, Uri photoUri) {
		Cursor cursor = context.getContentResolver().query(photoUri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);

		if (cursor != null) {
			if (cursor.getCount() != 1) {
				cursor.close();
				return -1;
			}

			cursor.moveToFirst();
			int orientation = cursor.getInt(0);
			cursor.close();
			return orientation;
		} else {
			return -1;
		}
	}

	/**
	 * authKey comes from the presenter and keys the retry and lock-out counts. When locked out,
	 * the dialog shows only the lock message and OK, with no input field. The useState argument is
	 * not read here.
	 */
	private void showPasswordDialog(String title, String message, boolean useState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		final String authKey = presenter.onAuthenticating();
		if(AuthRetryManager.isLockedOut(authKey)){
			builder.setPositiveButton(getString(R.string.ok), null);
			builder.setMessage(getString(R.string.errPasswordLock));
		}
		else {
			builder.setMessage(message);

			final EditText editText = new EditText(this);
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			// -1 for both sides is MATCH_PARENT.
			editText.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
			editText.requestFocus();
			builder.setView(editText);

			builder.setPositiveButton(getString(R.string.ok), (dialog, whichButton) -> validatePasswordInput(editText, authKey, title, dialog, whichButton));

			builder.setNegativeButton(getString(R.string.cancel), (dialog, whichButton) -> onPasswordCancelled(editText, dialog, whichButton));
		}
		Dialog dialog = builder.create();
		// Forces the soft keyboard to appear together with the dialog, so the password field can
		// be typed into at once.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		dialog.show();
	}

	/**
	 * "LNK2" is checked before "LNK" because any string containing "LNK2" also contains "LNK".
	 */
	private String getStickVersionTag(String version) {
		if(version.contains("LNK2")) {
			return getLnkVersionTag(version);
		} else if(version.contains("LNK")) {
			return "LNK";
		} else {
			return "";
		}
	}
	
	/**
	 * The remote-config value under the given key must be a JSON object with a "controller_types"
	 * array. A type string matches ignoring case, so "abc" in the array matches a type of "ABC".
	 * Missing keys and bad JSON are logged and give false.
	 */
	public static boolean isControllerInRemoteList(RBController controller, String isK) {
		try {
			String iSKCheckForUs = ZaltaTro.getRemoteConfigStringValue(isK);
			JSONObject jObject = new JSONObject(iSKCheckForUs);
			JSONArray jArray = jObject.getJSONArray("controller_types");
			for (int i = 0; i < jArray.length(); i++) {
				if (controller.getType().toString().equalsIgnoreCase(jArray.get(i).toString())) {
					return true;
				}

			}
		} catch (Exception exception) {
			Log.e(TAG, "caught: " + exception);
		}
		return false;
	}

	/**
	 * The title and text follow the current auto state. The dialog cannot be dismissed by tapping
	 * outside it. Yes goes to onTurnOnConfirmed, while No only closes it.
	 */
	private void showIrrigationToggleDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		if (presenter.getIrrigationStateAuto() == true) {
			builder.setMessage(getString(R.string.controllerOffPrompt));
			builder.setTitle(getString(R.string.turnControllerOff));
		} else {
			builder.setTitle(getString(R.string.turnControllerOn));
			builder.setMessage(getString(R.string.controllerOnPrompt));
		}
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> onTurnOnConfirmed(dialog, which));
		builder.setNegativeButton(getString(R.string.no), null);
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * A null date never matches. The month is the month of year (1-12) on both sides.
	 */
	private boolean isSameDate(DateTime calendarDate, int day, int month, int year) {
		if (calendarDate == null)
			return false;
		
		return calendarDate.getYear() == year && calendarDate.getMonthOfYear() == month && calendarDate.getDayOfMonth() == day;
	}
	
	/**
	 * A RESULT_OK for request 103 is treated in onActivityResult as a local controller change.
	 */
	private void openAddStation() {
		Intent intent = new Intent(this, AddStationActivity.class);
		intent.putExtra("ControllerID_Extra", controllerId);
		startActivityForResult(intent, 103);
	}

	private boolean isNotLnk2OrIsk(RBController controller) {

		String stickVersion = controller.getControllerInfo().getNetworkInfo().getStickVersion();

		return !(stickVersion.contains("LNK2") || controller.getType().isISKController());
	}

	private void openCalendar() {
		Intent intent = new Intent(this, CalendarActivity.class);
		intent.putExtra("ControllerID_Extra", controllerId);
		startActivityForResult(intent, 105);
	}

	/**
	 * True for TM2 or upgraded TM2 types, or for universal-based types that are not ISK.
	 */
	private boolean isTm2OrUniversal(RBController controller) {
		boolean tm2;
		boolean universal;
		if (controller.getType().isTM2() || controller.getType().isUpgradedTM2()) {
			tm2 = true;
		} else tm2 = false;

		if (!controller.getType().isISKController() && controller.getType().isUniversalBased()) {
			universal = true;
		} else universal = false;

		if (tm2 || universal) {
			return true;
		}

		return false;
	}

	/**
	 * Request 1000. Only a RESULT_OK with data leads on to saveSelectedImage.
	 */
	private void pickImage() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, 1000);
	}

	/**
	 * Weather counts as fresh only when entry 0 or entry 1 (when there is one) is dated today.
	 */
	private boolean isWeatherStale(RBWeatherData[] weatherData) {
		// Null or empty data counts as stale. Dates are compared with the current local date from
		// Joda's default time zone, so entries for yesterday and today make the data fresh because
		// entry 1 matches.
		if (weatherData == null) {
			return true;
		}

		if (weatherData.length > 0) {
			DateTime date = new DateTime();

			int currentMonth = date.getMonthOfYear();
			int currentDay = date.getDayOfMonth();
			int currentYear = date.getYear();

			DateTime weatherDate0 = weatherData[0].getDateTimeAsDate();
			DateTime weatherDate1 = weatherData.length > 1 ? weatherData[1].getDateTimeAsDate() : null;

			if (isSameDate(weatherDate0, currentDay, currentMonth, currentYear) || isSameDate(weatherDate1, currentDay, currentMonth, currentYear)) {
				return false;
			}
		}

		return true;

	}
	
	/**
	 * The presenter is prepared before launch. When request 104 returns OK, onActivityResult
	 * reloads the controller and requests weather and status again.
	 */
	private void openSettings() {

		presenter.prepareForSettingsLoad();

		Intent intent = new Intent(this, ControllerSettingsActivity.class);
			intent.putExtra("ControllerID_Extra", controllerId);
			startActivityForResult(intent, 104);
	}

	/**
	 * Setting the field to null makes the next showLoadingDialog build a new dialog.
	 */
	private void dismissLoadingDialog() {
		if (loadingDialog != null) {
			loadingDialog.hide();
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	/**
	 * Program-based controllers receive the number as ProgramExtra, and others as StationExtra
	 * with a fixed English title. Universal-based types open the Uni editor. Results come back as
	 * request 101.
	 */
	private void openProgramEditor(int programNumber) {
		Intent intent = new Intent(this, mController.getType().isUniversalBased() ? ProgramEditUniActivity.class : ProgramEditActivity.class);
		if (mController.getType().isProgramBased()) {
			intent.putExtra("ProgramExtra", programNumber);
			intent.putExtra("ViewTitleExtra", getString(R.string.editProgram));
		} else {
			intent.putExtra("StationExtra", programNumber);
			intent.putExtra("ViewTitleExtra", "Edit Station");
		}
		intent.putExtra("ControllerID_Extra", controllerId);
		startActivityForResult(intent, 101);
	}

	/**
	 * True when the user asked never to see this promo again (preference "NEVER_SHOW_" + its id).
	 */
	private boolean shouldNeverShow(RB1ControllerPromoRemoteConfig promo) {
		return sharedPreferences.getBoolean(new StringBuilder().append("NEVER_SHOW_").append(promo.id).toString(), false);
	}

	/**
	 * The extra carries the program id cast to int, not its number. openProgramByNumber looks the
	 * program up by number first.
	 */
	private void openAddProgram(RBProgram program) {
		Intent intent = new Intent(this, mController.getType().isUniversalBased() ? ProgramEditUniActivity.class : ProgramEditActivity.class);
		intent.putExtra("ControllerID_Extra", controllerId);
		intent.putExtra("ProgramExtra", (int) program.getId());
		intent.putExtra("ViewTitleExtra", getString(R.string.addProgram));
		startActivityForResult(intent, 101);
	}

	private void closeConnection() {
		RPCRequestManager.getInstance().close();

		finish();
	}

	/**
	 * Controllers that support stacked watering open the manual-watering schedule screen, and
	 * others open the remote screen. hasActiveStations is true only for a non-null, non-empty
	 * array.
	 */
	private void openRemoteOrWatering() {

		Intent intent = new Intent(this, mController.getType().isSupportsStackedWatering() ? ScheduleManualWateringActivity.class : RemoteActivity.class);
		intent.putExtra("ControllerID_Extra", controllerId);
		int[] activeStations = presenter.getActiveStations();
		if (activeStations != null) {
			intent.putExtra("hasActiveStations", activeStations.length > 0);
		} else {
			intent.putExtra("hasActiveStations", false);
		}
		startActivityForResult(intent, 102);
	}

	/**
	 * Order matters. The presenter deletes, the manager's stations and programs are refreshed from
	 * the presenter's controller, mController is reloaded, and only then is the UI rebuilt, using
	 * that controller's own weather data.
	 */
	private void deleteSchedule(RBScheduleObject schedule, DialogInterface dialogInterface, int i) {
		showProgressDialog(getString(R.string.syncing), false);
		presenter.deleteProgram(schedule);
		ControllerManager.getInstance().updateStationsAndPrograms(presenter.getController());
		refreshController();
		updateController(mController, mController.weatherData);
	}
	
	private void openStats() {
		Intent intent = new Intent(this, StatsActivity.class);
		intent.putExtra("ControllerID_Extra", controllerId);
		startActivity(intent);
	}
	
	
	/**
	 * Steps only while progress is below 95, and the check comes before the increment, so the bar
	 * can pass 95. With a step of 5, a program-based controller adds 5 and others add 10, so from
	 * 90 the bar reaches 100. An exception while incrementing closes the dialog.
	 */
	private void incrementProgress() {
		if (progressDialog != null && progressDialog.getProgress() < 95) {
			
			int incrementValue = (presenter.isProgramBased() ? ShowControllerActivity.progressStep : ShowControllerActivity.progressStep *2);
			
			try {
				progressDialog.incrementProgressBy(incrementValue);
			}catch(Exception ex){
				cancelProgressDialog();
			}
		}
	}

	/**
	 * Does nothing without a presenter. Otherwise it refreshes either through the queue-only path
	 * or fully, and in both cases closes the loading dialog.
	 */
	private void notifyAdapterChanged(boolean queueOnly) {
		if (presenter != null) {
			if (queueOnly) {
				Log.d(TAG, "ControllerDetailActivityNewer::notifyAdapterDataChangedQueueOnly");
				presenter.notifyDataSetChangedQueueOnly();
			} else {
				Log.d(TAG, "ControllerDetailActivityNewer::notifyAdapterDataChanged");
				presenter.notifyDataSetChanged();
			}
			dismissLoadingDialogOnUi();
		}
	}

	/**
	 * Buttons are re-enabled first. An internal controller error shows a dialog and leaves the
	 * screen, a network error is only logged, "reconnect" is skipped silently, and any other text
	 * gets a dialog. A null message throws, and the catch closes the progress dialog.
	 */
	private void handleCommunicationFailure(String errorMessage) {
		try {
			setButtonsEnabled(true);

			if (errorMessage.equals(getString(R.string.internalControllerError))) {
				showCommunicationFailureDialogAndExitActivity(errorMessage);
			} else if (errorMessage.equals(getString(R.string.networkError))) {
				Log.d(TAG, "onCommunicationFailure Network Error Ignored on ControllerDetail Activity");
			} else if (!errorMessage.equals("reconnect")) {
				Log.d(TAG, "onCommunicationFailure  onCommunicationFailure 1");
				showCommunicationFailureDialog(errorMessage);
			}
		} catch (Exception ex) {
			cancelProgressDialog();
			ZaltaTro.sendAnalyticsException(TAG, "onCommunicationFailure", ex);
		}
	}

	/**
	 * Static access to the private never-show check, so code outside the instance can test a promo
	 * against this activity's preferences.
	 */
	public static boolean checkNeverShow(ControllerDetailActivityNewer controllerDetailActivityNewer, RB1ControllerPromoRemoteConfig promo) {
		return controllerDetailActivityNewer.shouldNeverShow(promo);
	}

	private void requestGoogleHome() {
		setupGoogleHome();
	}

	/**
	 * The cases are tested in order: a successful image pick, then any result code 2000, then
	 * requests 101, 103, 104 and 106, then the ESP2WIRE swap check. checkPromos runs for every
	 * result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		canRefreshOnResume = false;
		Log.d(TAG, "::onActivityResult");
		super.onActivityResult(requestCode, resultCode, intent);
		
		if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
			if (intent != null) {
				saveSelectedImage(intent.getData());
			}
		}
		else if(resultCode == 2000) {
			if (intent != null) {
				Log.d(TAG, "onActivityResult 6 ");
				setResult(2000, new Intent());
				finish();
			}
		}
		else if(requestCode == 106
				|| requestCode == 104
				|| requestCode == 101
				|| requestCode == 103){

			// Only RESULT_OK records a change. A cancelled 101, for example, matches this branch
			// but does nothing, and never reaches the swap check.
			if( resultCode == Activity.RESULT_OK){
				Log.d("onActivityResult", "***Local Controller Refresh needed***");
				ControllerTimestamps.recordControllerChange(mController);
				// back from the settings: take up a new password and zip (prepareForSettingsLoad)
				if (requestCode == 104) { refreshController(); presenter.setController(mController); presenter.requestWeatherAndStatus(); }
			}
		}else if(presenter.getController().getType().isESP2WIRE()){

			if (RBController.isSwapped){
				RBController.isSwapped = false;
				Log.d("onActivityResult", "***Controller Refresh needed after 2wire swap***");
			}
		}
		checkPromos();
	}

	/**
	 * Cancelling exits the screen only when it happens during the first load, before the screen
	 * has initialized.
	 */
	@Override
	public void onCancelling() {
		super.onCancelling();
		setButtonsEnabled(true);
		presenter.setIsCancelled(true);
		if (loadingInProgress && ! hasInitialized) {
			exitScreen();
		}
	}

	/**
	 * May be called off the UI thread. The loading flag is cleared at once, and the dialog work is
	 * posted.
	 */
	@Override
	public void onCommunicationFailure(RPCCall call, String errorMessage, String errorDetail) {
		loadingInProgress = false;
		runOnUiThread(() -> handleCommunicationFailure(errorMessage));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// finish() only asks for the activity to close, so setup below still runs in this case.
		if (activityPaused) {
			Log.w(TAG, "activity paused, cancelling create");
			finish();
		}

		// mController comes from BaseActivity; when it is null the activity is finished here.
		if (mController == null) {
			finish();
			return;
		}
		// The homepage layout and the classic layout expose the same three toolbar views under
		// different binding paths. Each path builds its presenter on the binding it inflated.
		if (mController != null && mController.getType().isUseHomepageLayout()) {
			// using the homepage design
			homepageEditBinding = DataBindingUtil.setContentView(this, R.layout.activity_homepage_controller_edit);

			backButton = homepageEditBinding.toolbar.cancelButton;
			saveButton = homepageEditBinding.toolbar.saveButton;
			titleView = homepageEditBinding.toolbar.toolbarTitle;

			initHomepagePresenter(controllerId, homepageEditBinding);
		} else {
			// this will not load for the homepage design
			controllerEditBinding = DataBindingUtil.setContentView(this, R.layout.activity_controller_edit);

			backButton = controllerEditBinding.topToolbarText.cancelButton;
			saveButton = controllerEditBinding.topToolbarText.saveButton;
			titleView = controllerEditBinding.topToolbarText.toolbarTitle;

			initPresenter(controllerId, controllerEditBinding);
		}

		backButton.setText(getString(R.string.back));
		saveButton.setText(getString(R.string.action_save));


		if (mController != null) {
			String macAddress = mController.getControllerInfo().getNetworkInfo().getMacAddress();
			// Weather is taken from the controller only when the controller is not reached through
			// its access point.
			if (!RPCRequestManager.getInstance().isControllerOnAP(macAddress)) {
				weatherData = mController.weatherData;
			}
		} else {
			finish();
		}

		numberOfControllers = getIntent().getIntExtra("numberOfControllersExtra", 0);


		/** Screen width, used to size the action sheet */
		DisplayMetrics metrics = new DisplayMetrics();
		ControllerDetailActivityNewer.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;

		if (editTitle == null) {
			editTitle = getString(R.string.editController);
		}

		titleView.setText(editTitle);

		loadingInProgress = true;

		// The back gesture calls cancelButtonClick with null, which skips hiding the keyboard, and
		// then marks the activity as paused.
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				ControllerDetailActivityNewer.this.cancelButtonClick(null);
				setPausedFlag(true);
			}
		});

		checkPromos();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		activityPaused = false;
	}

	@Override
	public void onFailedToLoadSchedule() {
		loadingInProgress = false;
		runOnUiThread(this::onScheduleLoadFailed);
	}

	@Override
	public void onFailedToReconnect(String errorMessage) {
		runOnUiThread(() -> onReconnectFailed(errorMessage));
	}

	@Override
	public void onGatingEnded(String gateError) {
		runOnUiThread(() -> onGatingFailed(gateError));
	}

	@Override
	public void onLearningFlowResponse(boolean learningFlow) {
		presenter.setLearningFlow(learningFlow);
	}

	@Override
	public void onLoadingSchedule() {
		runOnUiThread(this::showScheduleLoading);
	}

	@Override
	public void onLoadingSettings(String message) {
		runOnUiThread(() -> setProgressMessage(message));
	}

	/**
	 * Stops the presenter's timer and closes the progress dialog before the activity leaves the
	 * foreground. onResume restarts the polling.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (presenter != null) {
			presenter.cancelRunningTimer();
		}
		activityPaused = true;
		cancelProgressDialog();
	}

	@Override
	public void onReconnectUpdate(String message) {
		runOnUiThread(() -> showReconnectProgress(message));
	}

	@Override
	public void onReconnecting() {
		// Unlike most callbacks here, this one touches the dialog directly rather than posting to
		// the UI thread. The bar is set to 50.
		showProgressDialog();
		if (progressDialog != null) {
			progressDialog.setProgress(50);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		hasInitialized = savedInstanceState.getBoolean("hasInitialized");
		// Restores the controller id into the base field with the same key used for the intent
		// extra and in onSaveInstanceState.
		controllerId = savedInstanceState.getLong("ControllerID_Extra");
	}

	@Override
	protected void onResume() {
		super.onResume();

		activityPaused = false;

		// The controller is reloaded before weather freshness is checked.
		refreshController();

		if (mController != null) {
			RBWeatherData[] controllerWeather = mController.weatherData;
			// A full weather and status request is forced when the weather is missing or not dated
			// today, or when no connected-home statuses have been loaded.
			if (controllerWeather == null || isWeatherStale(controllerWeather) || ZaltaTro.connectedHomeStatuses.isEmpty()) {
				presenter.setController(mController);
				presenter.forceRequestWeatherAndStatus();
			}
			// The UI is updated with the weatherData field from onCreate, not with the
			// controller's current weather.
			updateController(mController, weatherData);
		}

		if (presenter != null) {
			// Restarts the polling that onPause stopped through cancelRunningTimer.
			presenter.restartPollController();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("hasInitialized", hasInitialized);
		outState.putLong("ControllerID_Extra", controllerId);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onServerLoadComplete() {
		dismissLoadingDialogOnUi();
	}

	@Override
	public void onServerLoading() {
		showServerLoading();
	}

	@Override
	public void onUnknownError() {
		runOnUiThread(this::showUnknownError);
	}

	public void programButtonClick(View view) {
		showActionSheet(view);
	}

	public void remoteButtonClick(View view) {
		openRemoteOrWatering();
		cancelProgressDialog();
	}

	/**
	 * Hides the keyboard only when called from a view, and clears old validation errors before the
	 * presenter saves. Any exception closes the progress dialog.
	 */
	public void saveButtonClick(View v) {
		try {

			if (v != null) {
				InputMethodManager
						imm =
						(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}

			InputValidator.clearErrors();
			presenter.save();
		} catch (Exception ex) {
			cancelProgressDialog();
			ZaltaTro.sendAnalyticsException(TAG, "saveButtonClick", ex);
		}
	}

	public void settingsButtonClick(View view) {
		// An expiration of -1 marks guest access, which gets a fixed information dialog and no
		// settings.
		if (mController.expiration != -1) {
			presenter.loadNetworkSettings();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(getString(R.string.informations));
			builder.setMessage("Controller settings not available in Guest mode.");
			builder.setCancelable(false);
			builder.setNeutralButton(getString(R.string.ok), null);

			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Offers only the program slots A to D that are not already enabled. For example, with
	 * programs 1 and 3 enabled, B and D remain, and D is also hidden when the type allows fewer
	 * than 4 programs. The cast requires a program-based controller.
	 */
	public void showActionSheet(View view) {
		final Dialog dialog = new Dialog(this, R.style.ActionSheetTheme);
		dialog.setContentView(R.layout.actionsheet);

		View.OnClickListener programListener = btn -> onProgramSelected(dialog, btn);

		TextView programA = dialog.findViewById(R.id.programAText);
		TextView programB = dialog.findViewById(R.id.programBText);
		TextView programC = dialog.findViewById(R.id.programCText);
		TextView programD = dialog.findViewById(R.id.programDText);

		programA.setOnClickListener(programListener);
		programB.setOnClickListener(programListener);
		programC.setOnClickListener(programListener);
		programD.setOnClickListener(programListener);

		List<RBProgram> programs = ((RBProgramBasedController) mController).getEnabledPrograms();

		for (RBProgram program : programs) {
			switch (program.getNumber()) {
				case 1:
					programA.setVisibility(View.GONE);
					break;
				case 2:
					programB.setVisibility(View.GONE);
					break;
				case 3:
					programC.setVisibility(View.GONE);
					break;
				case 4:
					programD.setVisibility(View.GONE);
					break;
			}
		}

		if(mController.getType().getMaximumAvailablePrograms() < 4) {
			programD.setVisibility(View.GONE);
		}

		TextView cancelButton = dialog.findViewById(R.id.cancelText);

		cancelButton.setOnClickListener(btn -> dismissDialog(dialog, btn));

		// The sheet fills the screen width, slides up and sits at the bottom.
		Objects.requireNonNull(dialog.getWindow()).getAttributes().width = screenWidth;
		Objects.requireNonNull(dialog.getWindow()).getAttributes().windowAnimations = R.anim.slide_up;
		Objects.requireNonNull(dialog.getWindow()).setGravity(Gravity.BOTTOM);

		dialog.show();
	}

	@Override
	public void showProgressDialog() {
		super.showProgressDialog();
		try {
			// After the base shows the dialog, its negative button, if it has one, is forced back
			// on so that the user can cancel.
			if (progressDialog != null && progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE) != null) {
				progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
			}
		}catch(Exception ex){
			ZaltaTro.sendAnalyticsException(TAG, "showProgressDialog", ex);
		}
	}

	public void stationButtonClick(View view) {
		openAddStation();
	}

	public void statsButtonClick(View view) {
		openStats();
	}

	/**
	 * The progress dialog is closed whether or not opening the calendar threw.
	 */
	public void calendarButtonClick(View view) {
		try {
			openCalendar();
		} catch (Exception ex) {
			ZaltaTro.sendAnalyticsException(TAG, "calendarButtonClick", ex);
		} finally {
			cancelProgressDialog();
		}
	}

	/**
	 * Order: hide the keyboard, disable the buttons, report a cancelled result, clear errors, then
	 * exitScreen. The paused flag is set last.
	 */
	public void cancelButtonClick(View view) {
		try {
			if (view != null) {
				InputMethodManager
						imm =
						(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}

			setButtonsEnabled(false);

			setResult(Activity.RESULT_CANCELED);
			InputValidator.clearErrors();

			exitScreen();

			activityPaused = true;

		} catch (Exception ex) {
			cancelProgressDialog();
			Log.e(TAG, "caught while cancelling: " + ex);
			ZaltaTro.sendAnalyticsException(TAG, "cancelButtonClick", ex);
		}
	}

	public void cancelLoad(View v) {
		presenter.cancelTemplateLoad();
	}

	@Override
	public void refreshDisplay() {
		notifyAdapterOnUi(false);
	}

	@Override
	public void showOnApMode() {
		notifyAdapterOnUi(false);
	}

	@Override
	public void showToast(String message) {
		runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show());
	}

	@Override
	public void onSyncCompleted() {
		runOnUiThread(this::onSyncFinished);
	}

	@Override
	public void onRefreshRequested() {
		runOnUiThread(this::requestGoogleHome);
	}

	@Override
	public void onStationsChanged(int[] activeStations) {
		runOnUiThread(() -> onActiveStationsChanged(activeStations));
	}

	/**
	 * Returns "" for an empty string, a string without ".", or a number that will not parse. The
	 * part after the first "/" is used, or the whole string when there is none. Its first dotted
	 * field is the major version: "LNK2/4.1" gives "LNK2CC", "LNK2/3.9" gives "LNK2IDF5", and
	 * "LNK2/2.0" gives "LNK2".
	 */
	public String getLnkVersionTag(String version) {
		if(version.isEmpty())
			return "";
		String ccVersion = "";
		String versionNumber = "";
		if(version.contains(".")){
			try{
				int indexAppVersion = version.indexOf("/");
				versionNumber = version.substring(indexAppVersion + 1);
				String[] brokenVersionNumber = versionNumber.split("\\.");
				if(brokenVersionNumber.length > 0) {
					int majorVersion = Integer.parseInt(brokenVersionNumber[0]);
					if(majorVersion >= 4){
						ccVersion = "LNK2CC";
					} else if (majorVersion >= 3){
						ccVersion = "LNK2IDF5";
					} else {
						ccVersion = "LNK2";
					}
				}
			} catch (Exception ex) {
				Log.e("isCCStickVersion", ex.getMessage());
			}
		}
		return ccVersion;
	}

	public void loadTemplate1(View view) {
		presenter.loadTemplate1(view);
	}

	public void loadTemplate2(View view) {
		presenter.loadTemplate2(view);
	}

	public void loadTemplate3(View view) {
		presenter.loadTemplate3(view);
	}

	public void loadTemplate4(View view) {
		presenter.loadTemplate4(view);
	}

	@Override
	public void onCommunicationError(String errorMessage) {
		// The message is not used; only the adapter is refreshed.
		refreshAdapterOnUi(errorMessage);
	}

	@Override
	public void onButtonsDisabled() {
		runOnUiThread(this::disableActionButtons);
	}

	@Override
	public void onSettingsSyncFinished() {
		runOnUiThread(this::finishSettingsSync);
	}

	/**
	 * Uses the schedule at selectedIndex. A program's custom name is used when non-empty and its
	 * default name otherwise, while stations use their name. The station or program prefix is
	 * joined to the title for the confirmation text, and Yes leads to deleteSchedule.
	 */
	protected AlertDialog buildDeleteDialog() {
		
		RBScheduleObject schedule = presenter.onScheduleSelected(selectedIndex);
		String deleteTitle;
		if (presenter.isProgramBased()) {
			RBProgram program = (RBProgram) schedule;
			deleteTitle = program.getDefaultName();
			if (program.getName() != null && program.getName().length() > 0) {
				deleteTitle = program.getName();
			}
		} else {
			RBRZXStation station = (RBRZXStation) schedule;
			deleteTitle = station.getName();
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		String addedMessage = !presenter.isProgramBased() ? getString(R.string.stationSP) : getString(R.string.programSP);
		
		builder.setTitle(getString(R.string.deleteConfirmation));
		builder.setMessage(getString(R.string.areYouSureDelete, addedMessage + deleteTitle));
		builder.setCancelable(false);
		
		builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> deleteSchedule(schedule, dialog, which));
		
		builder.setNegativeButton(getString(R.string.no), null);
		return builder.create();
	}

	/**
	 * Universal-based types get the Uni presenter. Item clicks are sent to processItemClick
	 * through onItemAction.
	 */
	protected void initPresenter(long controllerId, StationsFragmentBinding binding) {
		if (mController.getType().isUniversalBased()) {
			presenter = new ControllerDetailUniPresenterImpl(this, controllerId, binding);
		} else {
			presenter = new ControllerDetailPresenterImpl(this, controllerId, binding);
		}
		presenter.SetOnItemClickListener((View v, int position, ControllerEditAdapter.ActionType arg2) -> onItemAction(v, position, arg2));
	}

	/**
	 * Same choice as initPresenter, built on the homepage binding, with clicks sent through
	 * onUniItemAction.
	 */
	protected void initHomepagePresenter(long controllerId, MainScreenBinding binding) {
		if (mController.getType().isUniversalBased()) {
			presenter = new ControllerDetailUniPresenterImpl(this, controllerId, binding);
		} else {
			presenter = new ControllerDetailPresenterImpl(this, controllerId, binding);
		}
		presenter.SetOnItemClickListener((View v, int position, ControllerEditAdapter.ActionType arg2) -> onUniItemAction(v, position, arg2));
	}

	/**
	 * On a relay connection, the relay is closed first, and the connection is closed and the
	 * activity finished 1000 ms later on the current thread's looper. Otherwise both happen at
	 * once.
	 */
	public void exitScreen() {
		if (RPCRequestManager.getInstance().isControllerOnRelay()) {
			presenter.closeRelay();

			new Handler().postDelayed(() -> closeConnection(), 1000);

		} else {
			RPCRequestManager.getInstance().close();
			finish();
		}
	}

	/**
	 * Disabled buttons are also greyed out so that the state is visible.
	 */
	public void setButtonsEnabled(boolean enable) {
		backButton.setEnabled(enable);
		saveButton.setEnabled(enable);

		if (enable) {
			backButton.setTextColor(Color.WHITE);
			saveButton.setTextColor(Color.WHITE);
		} else {
			backButton.setTextColor(Color.LTGRAY);
			saveButton.setTextColor(Color.LTGRAY);
		}
	}

	protected void openProgramByNumber(int programNumber) {
		cancelProgressDialog();
		openAddProgram(((RBProgramBasedController) mController).getProgramWithNumber(programNumber));
	}

	/**
	 * Closes the progress dialog before posting the loading dialog, so the two are not shown
	 * together.
	 */
	protected void showServerLoading() {
		cancelProgressDialog();
		runOnUiThread(this::showLoadingDialog);
	}

	@Override
	public void onIrrigationStateUpdated(boolean isAuto) {
		runOnUiThread(() -> onIrrigationStateChanged(isAuto));
	}

	/**
	 * Re-enables the toolbar buttons on the UI thread.
	 */
	@Override
	public void onButtonsEnabled() {
		runOnUiThread(this::onSyncStarted);
	}
	public void dismissLoadingDialogOnUi() {
		runOnUiThread(this::dismissLoadingDialog);
	}

	public void notifyAdapterOnUi(boolean queueOnly) {
		runOnUiThread(() -> notifyAdapterChanged(queueOnly));
	}

	@Override
	public void onSyncProgressToggled(boolean isSyncing) {
		runOnUiThread(() -> toggleSyncProgress(isSyncing));
	}

	protected void refreshAdapterOnUi(String errorMessage) {
		runOnUiThread(this::refreshAdapter);
	}

	/**
	 * The image is stored under a random UUID name in app-private storage as PNG. It is scaled so
	 * that it fits 1000 by 500 with its aspect kept: a 4000 by 3000 photo gets min(500/3000,
	 * 1000/4000), about 0.167, which gives about 667 by 500.
	 */
	protected void saveSelectedImage(Uri uri) {
		String filename = UUID.randomUUID().toString();
		try {

			// Get the image orientation from the media store
			int orientation = getImageOrientation(this, uri);

			// Get the source image data
			Bitmap sourceBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);

			// Target bitmap size
			int targetBitmapHeight = 500;
			int targetBitmapWidth = 1000;

			// Get the minimum scale
			float scale = Math.min(((float) targetBitmapHeight / sourceBitmap.getHeight()), ((float) targetBitmapWidth / sourceBitmap.getWidth()));

			// Create a matrix for the manipulation
			Matrix matrix = new Matrix();

			// Rotate and resize the bitmap
			matrix.postRotate(orientation);
			// Rotation is applied before scaling, while the scale was computed from the unrotated
			// size.
			matrix.postScale(scale, scale);

			// Create the transformed bitmap
			Bitmap bitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);

			FileOutputStream stream = openFileOutput(filename, Context.MODE_PRIVATE);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			stream.flush();
			stream.close();

			sourceBitmap.recycle();
			bitmap.recycle();

			System.gc();

		} catch (Exception e) {
			e.printStackTrace();
		}

		// The schedule update comes after the try block, so it runs whether or not the file write
		// succeeded. selectedIndex was set when the camera action started.
		RBScheduleObject schedule = presenter.onScheduleSelected(selectedIndex);

		if (presenter.isProgramBased()) {
			RBProgram program = (RBProgram) schedule;
			program.setImageName(filename);
			(new ProgramRBDataSource()).updateProgram(program);
		} else {
			RBStation station = (RBRZXStation) schedule;
			station.setImageName(filename);
			(new StationRBDataSource()).updateStation(station);
		}

		notifyAdapterOnUi(false);
	}

	/**
	 * The presenter is told about the click first, and its returned controller is used for the
	 * irrigation-off check below. action is the adapter position, or the switch value for
	 * CONTROLLER_SWITCH. Exceptions are only reported to analytics.
	 */
	protected void processItemClick(int action, ControllerEditAdapter.ActionType id) {
		try {
			RBController mController = presenter.onItemClick(action);
			if (id == ControllerEditAdapter.ActionType.DELETE) {
				selectedIndex = action;
				buildDeleteDialog().show();
			} else if (id == ControllerEditAdapter.ActionType.CAMERA) {
				selectedIndex = action;
				pickImage();
				cancelProgressDialog();
			} else if (id == ControllerEditAdapter.ActionType.SEASONAL_BUTTON) {
				if (presenter.isProgramBased()) {
					showHelpDialog(getString(R.string.seasonalButtonME));
				} else {
					showHelpDialog(getString(R.string.seasonalButtonST8));
				}
			} else if (id == ControllerEditAdapter.ActionType.SEASONAL_LAYOUT) {

				if (presenter.isProgramBased()) {
					showHelpDialog(getString(R.string.seasonalLayoutME));
				} else {
					showHelpDialog(getString(R.string.seasonalLayoutST8));
				}
				showHelpDialog("");
			} else if (id == ControllerEditAdapter.ActionType.NEXT_IRRIGATION_OFF) {
				if (mController.getType().isSupportsConfigureAutoIrrigation()) {
					showIrrigationToggleDialog();
				} else {
					showHelpDialog(getString(R.string.controllerOffHelp));
				}
			} else if (id == ControllerEditAdapter.ActionType.IRRIGATION_TOGGLE) {
				Log.d(TAG, "IRRIGATION_TOGGLE ");
				showProgressDialog(getString(R.string.syncing), false);
				presenter.onTurnOnOffController();
			} else if (id == ControllerEditAdapter.ActionType.EDIT) {
				// Negative positions are skipped.
				if (action >= 0) {
					cancelProgressDialog();
					openProgramEditor(action);
				}
			} else if (id == ControllerEditAdapter.ActionType.CONTROLLER_SWITCH) {

				// 0 switches on, and any other value switches off.
				if(action == 0) {
					Log.d(TAG, "Swtch is sclicked isSwitchOn A");
					presenter.onControllerSwitched(true);
				} else   {
					Log.d(TAG, "Swtch is sclicked isSwitchOn B");
					presenter.onControllerSwitched(false);
				}
			}

		} catch (Exception ex) {
			ZaltaTro.sendAnalyticsException(TAG, "processItemClick", ex);
		}
	}

	/**
	 * The UI update is posted, while promo flags are written on the calling thread straight away,
	 * so the preference writes can happen before the UI applies the data.
	 */
	void updateController(RBController controller, RBWeatherData[] weather) {

		runOnUiThread(() -> applyControllerData(controller, weather));

		updateLnkPromoFlags(controller);
	}

	protected void setupGoogleHome() {

		// Reads the status at index 2. A missing status or any status other than 1 hides the
		// dialog. For status 1, the per-controller preference decides, with a default of showing
		// it.
		RBConnectedHomeStatus status = ZaltaTro.connectedHomeStatuses.get(2);

		if (status == null) {
			GoogleHomeEditText.setController(mController);
			GoogleHomeEditText.setHideDialog(true);
			return;
		}

		if (status.status == 1) {
			String key = mController.googleHomePreferenceKey();
			boolean hideDialog = sharedPreferences.getBoolean(key, false);
			GoogleHomeEditText.setController(mController);
			GoogleHomeEditText.setHideDialog(hideDialog);
		} else {
			GoogleHomeEditText.setController(mController);
			GoogleHomeEditText.setHideDialog(true);
		}
	}

	/**
	 * On an access point, settings open without a password. A temporary-access user gets an
	 * information dialog, and anyone else must enter the password first.
	 */
	@Override
	public void onSettingsRequested() {

		cancelProgressDialog();

		if (RPCRequestManager.getInstance().isControllerOnAP()) {
			openSettings();
		} else {
			if (presenter.isTemporaryAccess()) {
				showCustomDialog(getString(R.string.controllerSettings), getString(R.string.notAvailableTempAccess));
			} else {
				showPasswordDialog(getString(R.string.controllerSettings), getString(R.string.settingsPasswordRequired), false);
			}
		}
	}

	@Override
	public void onStationsUpdated(int[] activeStations) {
		// The presenter is updated on the calling thread, before the UI refresh is posted.
		presenter.setActiveStations(activeStations);

		runOnUiThread(() -> onStationsLoaded(activeStations));
	}

	public void LoadScheduleTemplates(View view) {
		if (presenter != null) {
			presenter.scheduleTemplateList();
		}
	}

	@Override
	public void onProgramStepChanged(int programNumber, int stepNumber) {
		// The callback arguments arrive in the other order. Program 0 at step 5 sets a remaining
		// time of 5 and active program 1.
		runOnUiThread(() -> onActiveProgramChanged(stepNumber, programNumber));
	}

	@Override
	public void onUiHelpDismissed() {
		runOnUiThread(this::hideFloatingUi);
	}

	@Override
	public void onProgressIncremented() {
		runOnUiThread(this::incrementProgress);
	}

	@Override
	public void onSettingsEnabled() {
		runOnUiThread(this::enableSettingsButton);
	}

	private void onStationsLoaded(int[] stations) {
		// The progress dialog closes only once the screen has initialized and no load is running.
		if (hasInitialized && !loadingInProgress) {
			cancelProgressDialog();
		}

		// A non-null station array triggers a queue-only refresh, and null a full one.
		notifyAdapterOnUi(stations != null);
	}

	private void onSyncStarted() {
		setButtonsEnabled(true);
	}

	private void onSyncFinished() {
		cancelProgressDialog();
		setButtonsEnabled(true);
		notifyAdapterOnUi(false);
	}

	private void onIrrigationStateChanged(boolean isAuto) {
		presenter.setIrrigationStateAuto(isAuto);
		notifyAdapterOnUi(false);
		cancelProgressDialog();
	}

	private void onActiveProgramChanged(int activeStep, int activeProgram) {
		presenter.setRemainingTime(activeStep);
		presenter.setActiveProgram(activeProgram + 1);
		notifyAdapterOnUi(true);
	}

	private void onActiveStationsChanged(int[] activeStations) {
		presenter.setActiveStations(activeStations);
		notifyAdapterOnUi(false);
	}

	private void onScheduleLoadFailed() {
		Log.d(TAG, "5Nerds ********** Failed to reconnect - Failed to load schedule");

		cancelProgressDialog();
		Log.i(TAG, "********** Failed to reconnect - Failed to load schedule");
		// The communication error goes through the validation path, so it is shown like any other
		// input error.
		InputValidator.addError(getString(R.string.communicationError));
		onValidationError();
		setButtonsEnabled(true);
	}

	private void enableSettingsButton() {
		presenter.enableSettingsButton();
	}

	private void onReconnectFailed(String errorMessage) {
		Log.d(TAG, "5Nerds *************** Failed to reconnect - On Failed to Reconnect");
		cancelProgressDialog();
		InputValidator.clearErrors();

		Log.i(TAG, "5Nerds *************** Failed to reconnect - On Failed to Reconnect");

		showCommunicationFailureDialog(errorMessage);
	}

	private void onGatingFailed(String errorMessage) {
		cancelProgressDialog();
		// Both the gating error header and the specific message are queued before the validation
		// error shows.
		InputValidator.addError(getString(R.string.sipError));
		InputValidator.addError(errorMessage);
		onValidationError();
	}

	private void showScheduleLoading() {
		loadingInProgress = true;

		// A new horizontal dialog is built only when none is showing, so a load already in
		// progress keeps its bar.
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = new ProgressDialog(ControllerDetailActivityNewer.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setProgressDrawable(ContextCompat.getDrawable(this, R.drawable.progressbar_states));
			showProgressDialog(getString(R.string.connecting));
		}
	}

}
