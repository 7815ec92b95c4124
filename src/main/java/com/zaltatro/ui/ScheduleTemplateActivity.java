/*
 * Hosts the schedule template screens in one navigation host and picks which screen opens first.
 * It applies a dark or light theme to match the system night mode, then inflates a layout with a
 * toolbar, a cancel button and a save button that the fragments share. When the intent's
 * "createTemplate" extra is true, it reads the template name, controller id, first program id and
 * the station, start-time and program limits from extras and opens the create screen; otherwise it
 * opens the select screen. Fragments reach this activity by casting requireActivity(): they read
 * firstProgramId and loadTemplates() and set their own listeners on the shared buttons. A
 * destination listener sets the toolbar title and the save button's label on each navigation.
 */
package com.zaltatro.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.NavGraph;
import androidx.navigation.fragment.NavHostFragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zaltatro.R;
import com.zaltatro.rainbirdlib.Solem.ble.Log;
import com.zaltatro.schedule.ScheduleTemplate;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.ui.binding.ScheduleTemplateBinding2;

public class ScheduleTemplateActivity extends AppCompatActivity {
    private static final String LOG_TAG = "ScheduleTemplateActivity";
    public static boolean isActive = false;
    SharedPreferences prefs;
    String templateName = "";
    ScheduleTemplateBinding2 binding;
    long controllerId = 0;
    long firstProgramId = 0;
    Animation fadeInAnimation;
    /**
     * These defaults are kept unless the activity is started with createTemplate set, in which
     * case the matching intent extras replace them.
     */
    public int maxStations = 8;
    public int maxStartTimes = 4;
    public int maxPrograms = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme must be chosen before the layout is inflated, because the inflated views
        // resolve their styled attributes from the theme that is active at that moment.
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
            this.setTheme(R.style.DarkTheme);
        } else {
            this.setTheme(R.style.LightTheme);
        }
        binding = ScheduleTemplateBinding2.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setSupportActionBar(binding.toolbar);
        // setSupportActionBar was just called with the toolbar, so getSupportActionBar returns
        // that toolbar's bar and the null check passes.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);

        NavHostFragment navHostFragment =
                (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.schedule_nav_host_fragment_container);
        NavController navController = navHostFragment.getNavController();
        // The graph is inflated by hand so its start destination can be chosen before setGraph; a
        // change made after setGraph would not move the screen that is already shown.
        NavGraph graph = navController.getNavInflater().inflate(R.navigation.schedule_template_graph);
        Intent intent = getIntent();
        boolean createTemplate = intent.getBooleanExtra("createTemplate",false);
        if (createTemplate) {
            // getStringExtra returns null when the extra is absent, so in that case the "" default
            // of templateName is replaced with null.
            templateName = intent.getStringExtra("template_name");
            controllerId = intent.getLongExtra("ControllerID_Extra",0);
            firstProgramId = intent.getLongExtra("first_program_id",0);
            maxStations = intent.getIntExtra("maximum_stations", 8);
            Log.d(LOG_TAG,"jay " + maxStations);
            maxStartTimes = intent.getIntExtra("maximum_start_times",4);
            maxPrograms = intent.getIntExtra("maximumPrograms",3);
            graph.setStartDestination(R.id.scheduleCreateTemplateFragment);
        } else {
            graph.setStartDestination(R.id.scheduleTemplateSelectFragment);
        }
        navController.setGraph(graph);
        // The NavController calls a newly added listener at once for the current destination, so
        // the first screen also gets its title and button setup.
        navController.addOnDestinationChangedListener(this::onDestinationChanged);
    }

    /**
     * Only the four listed destinations are handled; any other leaves the toolbar and button as
     * they were. The select and add-program screens also make the save button visible, enabled and
     * white, while the two template editors change only its label and leave enabling to the
     * fragment's onResume.
     */
    private void onDestinationChanged(NavController navController, NavDestination destination, Bundle arguments) {
        if (destination.getId() == R.id.scheduleTemplateSelectFragment) {
            showToolbarTitle(getString(R.string.schedule_template));
            binding.saveButton.setVisibility(View.VISIBLE);
            binding.saveButton.setEnabled(true);
            binding.saveButton.setText(getString(R.string.done));
            binding.saveButton.setTextColor(ContextCompat.getColor(this, R.color.white));

        } else if (destination.getId() == R.id.scheduleTemplateFragment) {
            showToolbarTitle(getString(R.string.schedule_template));
            binding.saveButton.setText(getString(R.string.action_save));

        } else if (destination.getId() == R.id.scheduleCreateTemplateFragment) {
            showToolbarTitle(getString(R.string.schedule_template));
            binding.saveButton.setText(getString(R.string.action_save));
        } else if (destination.getId() == R.id.addProgramFragment) {
            showToolbarTitle(getString(R.string.addProgram));
            binding.saveButton.setTextColor(ContextCompat.getColor(this,R.color.white));
            binding.saveButton.setText(getString(R.string.done));
            binding.saveButton.setVisibility(View.VISIBLE);
            binding.saveButton.setEnabled(true);
        }
    }

    /**
     * Reads the JSON list stored under "schedule_template". A missing or empty value gives an
     * empty list. Each call builds a new list, so callers can change it freely, and nothing is
     * stored until they write the list back themselves.
     */
    public ArrayList loadTemplates() {
        ArrayList<ScheduleTemplate> templates = new ArrayList<>();
        String templateJson = prefs.getString("schedule_template", "");
        if (!templateJson.isEmpty()) {
            Type type = new TypeToken<List<ScheduleTemplate>>() {
            }.getType();
            templates = new Gson().fromJson(templateJson, type);
        }
        return templates;
    }

    /**
     * The fade-in runs on the whole toolbar on every title change, including when the title stays
     * the same.
     */
    void showToolbarTitle(String title) {
        binding.toolbarTitle.setText(title);
        binding.toolbar.startAnimation(fadeInAnimation);
    }
}
