/*
 * Shows app-wide settings for version info, temperature and flow units, push and marketing
 * notifications, an about section, the EULA and group creation. Every control writes to the
 * default shared preferences as soon as it changes, so the save button is hidden and cancel
 * becomes a plain back button. Turning notifications on from Android 13 onwards goes through a
 * runtime permission request, and onRequestPermissionsResult either stores the setting or turns
 * the toggle back off. Staging builds also let three quick taps on the version label share the app
 * database.
 */
package com.zaltatro.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import com.zaltatro.R;
import com.zaltatro.common.AnalyticsScreens;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.common.UnitPreferences;
import com.zaltatro.rainbirdlib.common.Config;
import com.zaltatro.rainbirdlib.common.RBConstants;
import com.zaltatro.rainbirdlib.utilities.JSONResourceReadingUtility;
import com.zaltatro.ui.uiHelpers.BaseActivity;
import com.zaltatro.ui.uiHelpers.SegmentedGroup;

import java.util.Locale;

/**
 * Each preference is written with apply() as soon as its control changes; leaving the screen
 * commits nothing further.
 */
public class AppSettingsActivity extends BaseActivity
{
    protected SegmentedGroup temperatureSegment;
    protected SegmentedGroup flowUnitsSegment;

    private TextView aboutArrowLabel;
    private LinearLayout aboutLayout;

    private SharedPreferences preferences;


    /**
     * Matches the permission requests made here to their results, so onRequestPermissionsResult
     * ignores results for any other code.
     */
    private final int requestCode = 789;
    /**
     * Counts taps on the version label; it goes back to 0 when the third tap shares the database,
     * or when a reset runs one second after a counted tap.
     */
    private int tapCount = 0;

    /**
     * The version-label tap listener is attached only when this returns true.
     */
    private static boolean isStagingEnvironment() { return Config.appEnvironment == Config.AppEnvironment.STAGING; }

    private void openScheduleTemplate(View view) {
        startActivity(new Intent(this, ScheduleTemplateActivity.class));
    }

    private void openManageTemplates(View view) {
        startActivity(new Intent(this, ScheduleTemplateActivity.class));
    }

    private void resetTapCount() {
        tapCount = 0;
    }

    /**
     * Positive action of the explanation dialog: asks for the permission now, and the answer
     * arrives in onRequestPermissionsResult.
     */
    private void onPermissionDialogOk(DialogInterface dialog, int which) {
        // Request the permission.
        requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                requestCode);
    }

    /**
     * Declining the explanation closes the whole settings screen; the notification preference is
     * not written.
     */
    private void onPermissionDialogCancel(DialogInterface dialog, int which) {
        // Cancel the operation.
        isCardClicked = false;
        finish();
    }

    /**
     * Each tap schedules its own reset one second later, so the count survives only if three taps
     * land within a second of the first. For example, taps at 0, 400 and 800 ms reach 3 and share
     * the database, while taps at 0 and 1200 ms leave the count at 1.
     */
    private void scheduleTapReset() {
        new android.os.Handler().postDelayed(this::resetTapCount, 1000L);
    }

    /**
     * Attached only in staging builds.
     */
    private void setupVersionTapListener() {
        TextView versionLabel = findViewById(R.id.versionLabel);
        versionLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tapCount++;
                if (tapCount >= 3)
                {
                    tapCount = 0;
                    com.zaltatro.common.DatabaseExporter.shareDatabase(AppSettingsActivity.this);
                }
                else
                {
                    scheduleTapReset();
                }
            }
        });
    }

    /**
     * Explains why the permission is needed before asking again; OK requests it and Cancel closes
     * the screen.
     */
    private void showNotificationPermissionDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(AppSettingsActivity.this);
        alertDialog.setTitle(getString(R.string.app_name));
        String dialogMsg = getString(R.string.requestNotificationPermission);
        alertDialog.setMessage(dialogMsg);
        alertDialog.setCancelable(true);
        alertDialog.setPositiveButton(getResources().getString(R.string.ok), this::onPermissionDialogOk);
        alertDialog.setNegativeButton(getResources().getString(R.string.cancel), this::onPermissionDialogCancel);
        alertDialog.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_app_settings);

        TextView title = (TextView) findViewById(R.id.toolbarTitle);
        title.setText(getResources().getString(R.string.appSettings));

        Button cancelButton = (Button) findViewById(R.id.cancelButton);
        Button saveButton = (Button) findViewById(R.id.saveButton);

        RelativeLayout scheduleLayout =  (RelativeLayout) findViewById(R.id.schedule_layout);
        ImageView template =  (ImageView) findViewById(R.id.manage_template_button);

        scheduleLayout.setOnClickListener(view -> {
            openScheduleTemplate(view);
        });
        template.setOnClickListener(view -> {
            openManageTemplates(view);
        });

        // Either way the save button is hidden; INVISIBLE keeps its space in the toolbar, while
        // GONE collapses it.
        if (getString(R.string.lang).startsWith("en"))
            saveButton.setVisibility(View.INVISIBLE);
        else
            saveButton.setVisibility(View.GONE);

        // Every change is saved at once, so the left button only leaves the screen.
        cancelButton.setText(getString(R.string.back));

        aboutArrowLabel = (TextView) findViewById(R.id.aboutButton);
        aboutLayout = (LinearLayout) findViewById(R.id.aboutLayout);

        {
            String version;

            // With showBuildNumber set, a versionName of "2.1" and versionCode 45 would show as
            // "2.1 (45)". Any lookup failure falls back to the versionNF string.
            try {
                PackageManager manager = getPackageManager();
                PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
                version = ZaltaTro.showBuildNumber ? String.format("%s (%d)", info.versionName, info.versionCode) : info.versionName;
            } catch (Exception ex) {
                version = getString(R.string.versionNF);
            }

            TextView versionLabel = findViewById(R.id.versionLabel);
            versionLabel.setText(String.format(getString(R.string.version), version));

            if (isStagingEnvironment()) {
                setupVersionTapListener();
            }
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Fahrenheit is assumed when the key has never been written.
        boolean useFahrenheit = preferences.getBoolean("fahrenheitKey", true);

        temperatureSegment = (SegmentedGroup) findViewById(R.id.temperatureSegment);
        // The initial selection is made before the listener is attached, so opening the screen
        // writes nothing back to preferences.
        temperatureSegment.check(useFahrenheit ? R.id.fahrenheitRadio : R.id.celsiusRadio);

        temperatureSegment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                saveTemperatureUnit(checkedId);
            }
        });

        flowUnitsSegment = (SegmentedGroup) findViewById(R.id.flowUnitsSegment);

        // The stored units select the radio button; a value that matches none of the three cases
        // leaves nothing checked.
        RBConstants.FlowUnits flowUnits = UnitPreferences.getFlowUnits();

        switch (flowUnits) {
            case GALLONS:
                flowUnitsSegment.check(R.id.gallonsRadio);
                break;

            case LITRES:
                flowUnitsSegment.check(R.id.litresRadio);
                break;

            case METERS_CUBED:
                flowUnitsSegment.check(R.id.metresRadio);
                break;
        }

        flowUnitsSegment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                saveFlowUnits(checkedId);
            }
        });

        // Notifications default to on until the user turns them off.
        boolean enableNotifications = preferences.getBoolean("receiveNotifications", true);

        ToggleButton pushNotificationToggle = (ToggleButton) findViewById(R.id.pushNotificationToggle);

        if (pushNotificationToggle != null) {

            // Set before the listener is attached, so showing the saved state cannot start a
            // permission request.
            pushNotificationToggle.setChecked(enableNotifications);

            pushNotificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // On Android 13 and later, turning notifications on while the permission is
                    // missing first asks for permission, and the stored value changes only once granted.
                    // Turning them off needs no permission.
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {

                        // The system reports whether an explanation should be shown first;
                        // otherwise the system prompt is requested directly. In both cases the
                        // preference is left unchanged until the request returns.
                        if (isChecked && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                            
                            if (shouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS)) {
                                // Show an explanation to the user, asynchronously.
                                // After the user sees the explanation, try again to request the permission.
                                showNotificationPermissionDialog();

                            } else {

                                requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                                        requestCode);
                            }
                        }

                        else {

                            preferences.edit().putBoolean("receiveNotifications", isChecked).apply();
                        }

                    }
                    else {
                        // no runtime notification permission before Android 13
                        preferences.edit().putBoolean("receiveNotifications", isChecked).apply();
                    }
                }
            });
        }

        // Defaults to true, but is forced to false for users outside the US when the layout is
        // present.
        boolean allowZaltatroMarketingCommunications = preferences.getBoolean("allowZaltatroMarketingCommunications", true);

        RelativeLayout marketingLayout = (RelativeLayout) findViewById(R.id.marketingNotificationLayout);

        if (marketingLayout != null)
        {
            // Uses the country of the device's default locale: only "US" shows the toggle.
            if (Locale.getDefault().getCountry().equals("US"))
            {
                ToggleButton marketingToggle = (ToggleButton) findViewById(R.id.marketingNotificationsToggle);

                if (marketingToggle != null)
                {
                    marketingToggle.setChecked(allowZaltatroMarketingCommunications);
                    marketingToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (!isChecked)
                                ZaltaTro.sendAnalyticsEvent(AnalyticsScreens.appSettingsScreen, "Marketing_OFF");

                            preferences.edit().putBoolean("allowZaltatroMarketingCommunications", isChecked).apply();
                        }
                    });
                }
            }
            else
            {
                // Outside the US the option is hidden and the preference is switched off on every
                // opening of this screen.
                marketingLayout.setVisibility(View.GONE);
                preferences.edit().putBoolean("allowZaltatroMarketingCommunications", false).apply();
            }
        }

        // The field tester section is always hidden.
        findViewById(R.id.fieldTesterLayout).setVisibility(View.GONE);
    }

    /**
     * A denial, or an empty result from an interrupted request, unchecks the toggle; that fires
     * the toggle listener with false, which writes false to preferences.
     */
    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(code, permissions, grantResults);

        if (code != requestCode)
            return;

        // Only the first result is checked, since the requests here ask for just one permission.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            preferences.edit().putBoolean("receiveNotifications", true).apply();
        }
        else
        {
            ToggleButton pushNotificationToggle = (ToggleButton) findViewById(R.id.pushNotificationToggle);

            if (pushNotificationToggle != null)
                pushNotificationToggle.setChecked(false);
        }
    }

    public void cancelButtonClick(View view)
    {
        finish();
    }

    /**
     * Toggles the about section between shown and hidden and swaps the arrow icon text to match.
     */
    public void aboutButtonClick(View view)
    {
        if (aboutLayout.getVisibility() == View.GONE)
        {
            aboutLayout.setVisibility(View.VISIBLE);
            aboutArrowLabel.setText(getResources().getString(R.string.awesome_icon_up_arrow));
        }

        else
        {
            aboutLayout.setVisibility(View.GONE);
            aboutArrowLabel.setText(getResources().getString(R.string.awesome_icon_down_arrow));
        }
    }

    /**
     * Hides the EULA overlay that showEULAClick opened.
     */
    public void acceptButtonClicked(View view)
    {
        findViewById(R.id.eulaLayout).setVisibility(View.GONE);
    }

    /**
     * Turns groups on, opens the group editor with group id 0 and the add-group title, then
     * finishes this screen with RESULT_OK.
     */
    public void addGroupButtonClick(View view)
    {
        ZaltaTro.sendAnalyticsEvent(AnalyticsScreens.appSettingsScreen, "Add_Controller_Group");
        preferences.edit().putBoolean("groups_enabled", true).apply();

        Intent intent = new Intent(this, GroupEditActivity.class);
        intent.putExtra("GroupExtra", 0L);
        intent.putExtra("ViewTitleExtra", getResources().getString(R.string.addGroup));
        startActivityForResult(intent, 100);

        setResult(RESULT_OK);
        finish();
    }

    /**
     * Reuses the EULA overlay as a read-only view: the decline button is hidden and accept is
     * relabelled to OK.
     */
    public void showEULAClick(View view)
    {
        findViewById(R.id.eulaLayout).setVisibility(View.VISIBLE);

        WebView eulaWebView = (WebView) findViewById(R.id.eulaWebView);

        findViewById(R.id.declineButton).setVisibility(View.GONE);

        Button acceptButton = (Button) findViewById(R.id.acceptButton);
        acceptButton.setText(getString(R.string.ok));

        // The HTML is read from a raw resource and loaded with no base URL.
        String eulaHTML = JSONResourceReadingUtility.stringResourceReader(getResources(), R.raw.eula);

        eulaWebView.loadDataWithBaseURL(null, eulaHTML, "text/html", "UTF-8", null);
    }

    /**
     * Opens a fixed web address in whatever app handles ACTION_VIEW.
     */
    public void signUpButtonClicked(View view)
    {
        Uri uri = Uri.parse("https://shop.example/lnkpromo-save-big-with-your-upgrade");

        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Ids other than the two temperature radios leave the stored unit unchanged.
     */
    protected void saveTemperatureUnit(int source)
    {
        if (source == R.id.fahrenheitRadio)
            preferences.edit().putBoolean("fahrenheitKey", true).apply();
        else if (source == R.id.celsiusRadio)
            preferences.edit().putBoolean("fahrenheitKey", false).apply();
    }

    /**
     * Stores the chosen unit's integer value under "flowUnitsKey"; an id that matches no radio
     * stores 0.
     */
    protected void saveFlowUnits(int source)
    {
        int value;

        if (source == R.id.gallonsRadio)
            value = RBConstants.FlowUnits.GALLONS.getValue();
        else if (source == R.id.litresRadio)
            value = RBConstants.FlowUnits.LITRES.getValue();
        else if (source == R.id.metresRadio)
            value = RBConstants.FlowUnits.METERS_CUBED.getValue();
        else
            value = 0;

        preferences.edit().putInt("flowUnitsKey", value).apply();
    }
}
