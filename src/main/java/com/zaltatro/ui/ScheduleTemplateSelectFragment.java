/*
 * Lists the saved schedule templates and lets the user delete them, store the list and close, or
 * start a new template. The list comes from the activity's loadTemplates. Deletions change only
 * that in-memory list until the save button stores the whole list under "schedule_template" and
 * finishes the activity; the cancel button finishes without writing. A new template is built with
 * default stations and programs, named from the count of stored templates, and handed to the
 * template editor without being added to the list here.
 */
package com.zaltatro.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.NavDirections;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.zaltatro.R;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.model.RBFlow;
import com.zaltatro.rainbirdlib.model.RBFrequency;
import com.zaltatro.rainbirdlib.model.RBProgram;
import com.zaltatro.rainbirdlib.model.RBSoil;
import com.zaltatro.rainbirdlib.model.RBStartTime;
import com.zaltatro.rainbirdlib.model.RBStation;
import com.zaltatro.rainbirdlib.model.RBStationProgram;
import com.zaltatro.schedule.ScheduleTemplate;
import com.zaltatro.schedule.ScheduleTemplateSelectAdapter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import app.ui.binding.ScheduleTemplateSelectBinding;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import androidx.navigation.Navigation;

public class ScheduleTemplateSelectFragment extends Fragment implements ScheduleTemplateSelectAdapter.OnTemplateItemClickListener {

    ScheduleTemplateSelectAdapter adapter;
    ScheduleTemplateSelectBinding binding;
    SharedPreferences prefs;
    /**
     * The same list instance is given to the adapter, so removals here change what the adapter
     * holds.
     */
    ArrayList templates;
    /**
     * Never reassigned in this class, so every new template is sent to the editor with position 0.
     */
    int selectedTemplateIndex = 0;
    /**
     * Each start time of a new template is set to this value.
     */
    public static int unsetStartMinutes = 65535;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = ScheduleTemplateSelectBinding.inflate(getLayoutInflater(), container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adapter = new ScheduleTemplateSelectAdapter(this);
        binding.recyclerView.setAdapter(adapter); // Set the adapter

        prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        templates = ((ScheduleTemplateActivity)requireActivity()).loadTemplates();

        if (templates != null) {
            // Creating is allowed while at most three templates are loaded; with four or more the
            // button is greyed and disabled, for example three saved allows a fourth, and four
            // saved blocks a fifth.
            if (templates.size() <= 3) {
                binding.createScheduleTemplateButton.setEnabled(true);
            } else {
                binding.createScheduleTemplateButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.lightGray));
                binding.createScheduleTemplateButton.setEnabled(false);
            }
            if (templates != null) {
                adapter.submitList(templates);
            }
        }

        ((ScheduleTemplateActivity)requireActivity()).binding.cancelButton.setOnClickListener(v -> onCloseClicked(v));
        ((ScheduleTemplateActivity)requireActivity()).binding.saveButton.setOnClickListener(v -> onSaveClicked(v));
        binding.createScheduleTemplateButton.setOnClickListener(v -> onNewTemplateClicked(v));
    }

    /**
     * Counts the stored templates, not the in-memory list, so deletions that have not been saved
     * still count; with two stored, the name is the template string followed by " 3".
     */
    private String generateTemplateName() {
        ArrayList<ScheduleTemplate> scheduleTemplates = loadSavedTemplates();
        String getString = ZaltaTroApplication.getContext().getString(R.string.template);
        return getString + " " + (scheduleTemplates.size() + 1);
    }

    /**
     * prefs is set in onViewCreated, so this must not run before that.
     */
    public ArrayList loadSavedTemplates() {
        ArrayList<ScheduleTemplate> templates = new ArrayList<>();
        String templateJson = prefs.getString("schedule_template", "");
        if (!templateJson.isEmpty()) {
            Type type = new TypeToken<List<ScheduleTemplate>>() {
            }.getType();
            templates = new Gson().fromJson(templateJson, type);
        }
        return templates;
    }

    private static void closeDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    /**
     * Removes the template through its equals method and resubmits the same list object;
     * notifyDataSetChanged makes the recycler redraw anyway. The removal is not stored until
     * onSaveClicked.
     */
    private void deleteTemplate(ScheduleTemplate template, DialogInterface dialog, int which) {
        templates.remove(template);
        adapter.submitList(templates);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(ScheduleTemplate scheduleTemplate) {
        new MaterialAlertDialogBuilder(requireContext(), R.style.ThemeOverlay_App_MaterialAlertDialog_Rain)
                .setMessage(getString(R.string.areYouSureDelete, " " + scheduleTemplate.getTemplateName()))
                .setTitle(R.string.deleteConfirmation)
                .setNegativeButton(getString(R.string.cancel), ScheduleTemplateSelectFragment::closeDialog)
                .setPositiveButton(getString(R.string.yes), (dialog, id) -> {
                    deleteTemplate(scheduleTemplate, dialog, id);
                }).show();
    }

    private void onCloseClicked(View view) {
        // Finishes without writing, so deletions made on this screen are dropped.
        requireActivity().finish();
    }

    private void onSaveClicked(View view) {
        Gson gson = new Gson();
        Type type = new TypeToken<List<ScheduleTemplate>>() {
        }.getType();

        // Stores the in-memory list, with any deletions, in place of the stored JSON before
        // closing the activity.
        JsonElement jsonArray = gson.toJsonTree(templates, type).getAsJsonArray();
        prefs.edit().putString("schedule_template", jsonArray.toString()).apply();
        requireActivity().finish();
    }

    private void onNewTemplateClicked(View view) {
        String templateName = generateTemplateName();
        ScheduleTemplate scheduleTemplate = createTemplate(templateName);

        NavController navController = Navigation.findNavController(requireView());
        NavDirections directions = ScheduleTemplateSelectFragmentDirections.actionToScheduleTemplate(templateName, scheduleTemplate, selectedTemplateIndex);
        navController.navigate(directions);
    }

    /**
     * Builds numStations stations numbered 1 to numStations, each named "Zone " plus its number,
     * enabled, with seasonal adjust 100 and zero run time and flow values; for example, 8 gives
     * ids and numbers 1 to 8.
     */
    ArrayList createStations(int numStations) {
        ArrayList<RBStation> stations = new ArrayList<>();

        for (int i = 1; i <= numStations; i++) {
            RBStation station = new RBStation();
            RBFlow flow = new RBFlow();
            flow.flowRate = 0f;
            flow.cycleMinutes = 0;
            flow.soakMinutes = 0;
            station.setFlow(flow);

            station.setId(i);
            station.setStationNumber(i);
            station.setName("Zone " + i);
            station.setEnabled(true);
            station.setSeasonalAdjust(100);
            station.setRunTime(0);
            stations.add(station);
        }
        return stations;
    }

    //build a single template schedule
    public ScheduleTemplate createTemplate(String templateName) {
        // The counts 8, 3 and 4 are fixed here and are not read from the activity's maxStations,
        // maxPrograms or maxStartTimes.
        ScheduleTemplate scheduleTemplate = new ScheduleTemplate();
        ArrayList<RBProgram> programs = new ArrayList<>();

        ArrayList<RBStation> stations = createStations(8);

        for (int i = 0; i < 3; i++) {
            RBProgram program = new RBProgram();
            ArrayList<RBStartTime> startTimes = new ArrayList<>();
            for (int j = 0; j < 4; j++) {
                RBStartTime startTime = new RBStartTime();
                // All four start times of each program hold unsetStartMinutes.
                startTime.setMinutesFromMidnight(unsetStartMinutes);
                startTimes.add(startTime);
            }
            program.setStartTimes(startTimes);

            RBFrequency frequency = new RBFrequency();
            RBSoil soil = new RBSoil();
            soil.Type = RBSoil.SoilType.None;
            // The soil's programId is the 0-based loop index (0 to 2), while setNumber below gives
            // the 1-based program number (1 to 3).
            soil.programId = i;
            frequency.setType(RBFrequency.FrequencyType.CUSTOM);
            frequency.flowRate = 0;
            frequency.flowUnit = RBFrequency.RBFlowUnits.PER_HOUR.value;
            frequency.setCyclicDays(2);
            frequency.setDaysRemaining(1);
            // Custom frequency starts with all seven day flags off, with cyclic days 2 and days
            // remaining 1.
            frequency.setCustomDays(new boolean[]{false, false, false, false, false, false, false});
            frequency.soil = soil;

            program.setFrequency(frequency);
            program.setWeatherCorrectionEnabled(false);
            program.setSeasonalAdjust(100);
            program.setPermanentDaysOff(0);

            ArrayList<RBStationProgram> stationPrograms = new ArrayList<>();
            // Each program gets its own station entries, with ids 1 to 8 matching the ids
            // createStations gave the template's shared stations, each with zero run time.
            for (int x = 0; x < stations.size(); x++) {
                RBStationProgram stationProgram = new RBStationProgram();
                stationProgram.setRunTime(0);
                stationProgram.setStationId((long) (x + 1));
                stationProgram.setId((long) (x + 1));
                stationPrograms.add(stationProgram);
            }
            program.setInterOutputsDelay(0);
            program.setStations(stationPrograms);
            program.setNumber(i + 1);
            programs.add(program);
        }

        scheduleTemplate.setRbPrograms(programs);
        // Every new template gets the ARC8 controller type, whatever controller the activity was
        // opened for.
        scheduleTemplate.setControllerType(ControllerType.ARC8);
        scheduleTemplate.setTemplateName(templateName);
        scheduleTemplate.setStations(stations);

        return scheduleTemplate;
    }
}
