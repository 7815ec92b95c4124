/*
 * Builds or edits a schedule template made of irrigation programs and stations, inside the host
 * ScheduleTemplateActivity. onViewCreated either takes a template passed in navigation arguments
 * or builds a blank one sized by the activity's program, start-time and station limits, and shows
 * only programs whose schedule is valid. The name field is checked against the names of stored
 * templates, and the activity's save button writes the full template list to default shared
 * preferences as JSON. onViewCreated must run before onResume, which reads template and savedName;
 * the static ScheduleTemplateActivity.isActive flag and the activity's templateName field are
 * shared with the host.
 */
package com.zaltatro.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.zaltatro.R;
import com.zaltatro.rainbirdlib.Solem.ble.Log;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.model.RBFlow;
import com.zaltatro.rainbirdlib.model.RBFrequency;
import com.zaltatro.rainbirdlib.model.RBProgram;
import com.zaltatro.rainbirdlib.model.RBSoil;
import com.zaltatro.rainbirdlib.model.RBStartTime;
import com.zaltatro.rainbirdlib.model.RBStation;
import com.zaltatro.rainbirdlib.model.RBStationProgram;
import com.zaltatro.schedule.ScheduleTemplate;
import com.zaltatro.schedule.ScheduleTemplateProgramAdapter;

import app.ui.binding.ScheduleTemplateBinding;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import androidx.navigation.Navigation;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class ScheduleCreateTemplateFragment extends Fragment implements ScheduleTemplateProgramAdapter.OnRbItemClickListener {
    
    /**
     * Negative-button handler for the delete confirmation; its signature matches
     * DialogInterface.OnClickListener so it can be passed as a method reference.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
    
    /**
     * position indexes the template's full program list, and the adapter is then refilled with the
     * schedule-valid programs so the list reflects the program's state after reset.
     */
    private void resetProgram(final int position, DialogInterface dialog, int which) {
        template.getRbPrograms().get(position).reset();
        programAdapter.submitList(template.getRbPrograms().stream().filter(RBProgram::scheduleIsValid).collect(Collectors.toList()));
    }
    
    /**
     * Clears the static flag that onViewCreated sets when a blank template is built, then closes
     * the activity without saving.
     */
    private void cancelTemplate(View view) {
        ScheduleTemplateActivity.isActive = false;
        requireActivity().finish();
    }
    
    /**
     * Does nothing while the text watcher reports a duplicate name. Otherwise the template is
     * stored only if at least one program has a valid schedule, but the activity finishes with
     * RESULT_OK and "templateCreated" either way.
     */
    private void saveTemplate(View view) {
        if (!nameInUse) {
            ScheduleTemplateActivity.isActive = false;

            boolean goodSaveSchedule = false;
            for (RBProgram program : template.getRbPrograms()) {
                if (program.scheduleIsValid()) {
                    goodSaveSchedule = true;
                }
            }
            if (goodSaveSchedule) {
                Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the generic List<ScheduleTemplate> type
                // so Gson serializes each element as a ScheduleTemplate.
                Type collection = new TypeToken<List<ScheduleTemplate>>() {
                }.getType();

                String oldName = templateName;
                // The name is re-read from the field rather than taken from templateName, and
                // trimmed, so surrounding spaces are never stored.
                templateName = Objects.requireNonNull(binding.templateName.getText()).toString().trim();
                template.setTemplateName(templateName);
                List<String> names = templates.stream().map(ScheduleTemplate::getTemplateName).collect(Collectors.toList());
                for (int i = 0; i < names.size(); i++) {
                    if (names.get(i).equals(oldName)) {
                        names.set(i, templateName);
                    }
                }
                // The template is appended to the list loaded in onViewCreated, and the whole list
                // replaces the stored "schedule_template" value as one JSON array string.
                templates.add(template);
                JsonElement jsonArray = gson.toJsonTree(templates, collection).getAsJsonArray();
                preferences.edit().putString("schedule_template", jsonArray.toString()).apply();
                // Two separate editors, each applied asynchronously; "templateToLoad" records the
                // name just saved.
                preferences.edit().putString("templateToLoad", templateName).apply();
            }
            Intent result = new Intent();
            result.putExtra("templateCreated", "true");
            requireActivity().setResult(Activity.RESULT_OK, result);
            requireActivity().finish();
        }
        
    }
    
    /**
     * Copies the current field text into the template first so the destination receives the
     * up-to-date name along with the full template and program names.
     */
    private void addProgram(final long nextProgramId, View view) {
        templateName = Objects.requireNonNull(binding.templateName.getText()).toString().trim();
        template.setTemplateName(templateName);
        Navigation.findNavController(view).navigate(ScheduleCreateTemplateFragmentDirections.createToBottomNav(templateName, 6L, nextProgramId, template, false, selectedIndex, programNames));
    }
    
    /**
     * Written into every start-time slot of a new program by createTemplate to mark it as unset.
     */
    public static int UNSET_MINUTES = 65535;
    
    ScheduleTemplateProgramAdapter programAdapter;
    public static final String TAG = ScheduleCreateTemplateFragment.class.getSimpleName();
    ScheduleTemplateBinding binding;
    /**
     * Names of every program in the template, valid or not, passed to both navigation
     * destinations.
     */
    String[] programNames;
    /**
     * Set by the name field's text watcher; while true, saveTemplate returns without saving or
     * finishing.
     */
    private boolean nameInUse;
    String templateName = "";
    ScheduleTemplate template;
    SharedPreferences preferences;
    /**
     * Loaded from the activity in onViewCreated; saveTemplate appends to it before writing.
     */
    ArrayList<ScheduleTemplate> templates;
    int programCount;
    int startTimesPerProgram;
    int stationCount;
    /**
     * The activity's templateName captured in onViewCreated; when empty, onResume hides the
     * add-program button.
     */
    String savedName;
    int selectedIndex;
    
    /**
     * Builds programCount programs, each with startTimesPerProgram unset start times, a CUSTOM
     * frequency with no days selected, 100 seasonal adjust and one zero run-time entry per
     * station. For example, 3 programs and 8 stations give 3 programs numbered 1 to 3, each with
     * station entries whose ids run 1 to 8.
     */
    public ScheduleTemplate createTemplate() {
        ScheduleTemplate scheduleTemplate = new ScheduleTemplate();
        final ArrayList<RBProgram> programs = new ArrayList<>();
        final ArrayList<RBStation> stations = createStations(stationCount);
        // Replaces each station's flow from createStations with a new RBFlow tagged with that
        // station's id.
        for (RBStation stationModel : stations) {
            RBFlow levelListEntity = new RBFlow();
            levelListEntity.setStationID((int) stationModel.getId());
            stationModel.setFlow(levelListEntity);
            stationModel.setEnabled(true);
        }
        for (int i = 0; i < programCount; i++) {
            RBProgram program = new RBProgram();
            ArrayList<RBStartTime> startTimes = new ArrayList<>();
            for (int j = 0; j < startTimesPerProgram; j++) {
                RBStartTime startTime = new RBStartTime();
                startTime.setMinutesFromMidnight(UNSET_MINUTES);
                startTimes.add(startTime);
            }
            program.setStartTimes(startTimes);
            RBFrequency frequency = new RBFrequency();
            RBSoil soil = new RBSoil();
            soil.Type = RBSoil.SoilType.None;
            // The soil's programId is zero-based while the program number set below is i + 1.
            soil.programId = i;
            frequency.setType(RBFrequency.FrequencyType.CUSTOM);
            frequency.flowRate = 0;
            frequency.flowUnit = RBFrequency.RBFlowUnits.PER_HOUR.value;
            frequency.setCyclicDays(2);
            frequency.setDaysRemaining(1);
            frequency.setCustomDays(new boolean[] {false, false, false, false, false, false, false});
            frequency.soil = soil;
            
            program.setFrequency(frequency);
            program.setWeatherCorrectionEnabled(false);
            program.setSeasonalAdjust(100);
            program.setPermanentDaysOff(0);
            ArrayList<RBStationProgram> stationPrograms = new ArrayList<>();
            for (int k = 0; k < stations.size(); k++) {
                RBStationProgram stationProgram = new RBStationProgram();
                stationProgram.setRunTime(0);
                // Station and entry ids are 1-based to match the ids createStations assigns.
                stationProgram.setStationId(k + 1);
                stationProgram.setId(k + 1);
                stationPrograms.add(stationProgram);
            }
            program.setInterOutputsDelay(0);
            program.setStations(stationPrograms);
            program.setNumber(i + 1);
            programs.add(program);
        }
        scheduleTemplate.setRbPrograms(programs);
        scheduleTemplate.setControllerType(ControllerType.ARC8);
        scheduleTemplate.setTemplateName(templateName);
        scheduleTemplate.setStations(stations);
        return scheduleTemplate;
    }
    
    /**
     * Returns stations numbered 1 to amount and named "Zone 1", "Zone 2" and so on; an amount of
     * zero or less gives an empty list.
     */
    ArrayList createStations(int amount) {
        ArrayList<RBStation> list = new ArrayList<>();
        for (int i = 1; i <= amount; i++) {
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
            list.add(station);
        }
        return list;
    }
    
    /**
     * Maps positions 0 to 3 onto "PGM A" to "PGM D"; any other position throws
     * IndexOutOfBoundsException.
     */
    String getProgramName(int position) {
        ArrayList<String> names = new ArrayList<>();
        names.add("PGM A");
        names.add("PGM B");
        names.add("PGM C");
        names.add("PGM D");
        return names.get(position);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "jay  ScheduleCreateTemplateFragment");
        binding = ScheduleTemplateBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }
    
    @Override
    public void onItemClick(RBProgram item, boolean itemIsDeletable, int programToDelete) {
        // When itemIsDeletable is true the program opens for editing; otherwise a confirmation
        // dialog offers to reset the program at programToDelete.
        if (itemIsDeletable) {
            Navigation.findNavController(requireView()).navigate(ScheduleCreateTemplateFragmentDirections.createToAddProgram(item.getName(), templateName, programToDelete, template, false, selectedIndex, programNames));
        } else {
            new MaterialAlertDialogBuilder(requireContext(), R.style.ThemeOverlay_App_MaterialAlertDialog_Rain)
                    .setMessage(getString(R.string.areYouSureDelete, " " + getProgramName(programToDelete)))
                    .setTitle(R.string.deleteConfirmation)
                    .setNegativeButton(getString(R.string.cancel), ScheduleCreateTemplateFragment::dismissDialog)
                    .setPositiveButton(getString(R.string.yes), (dialog, which1) -> resetProgram(programToDelete, dialog, which1)).show();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Save is enabled when the template has any programs at all, counting invalid ones too.
        if (template != null) {
            if (template.getRbPrograms() != null && template.getRbPrograms().size() > 0) {
                ((ScheduleTemplateActivity) requireActivity()).binding.saveButton.setEnabled(true);
                ((ScheduleTemplateActivity) requireActivity()).binding.saveButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.white));
            }
            else {
                ((ScheduleTemplateActivity) requireActivity()).binding.saveButton.setEnabled(false);
                ((ScheduleTemplateActivity) requireActivity()).binding.saveButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.lightGray));
            }
        }
        // The add-program button stays visible while fewer than three programs are valid: two
        // valid shows it, three hides it.
        if (template.getRbPrograms().stream().filter(RBProgram::scheduleIsValid).count() < 3) {
            binding.programButton.setVisibility(View.VISIBLE);
        }
        else {
            binding.programButton.setVisibility(View.GONE);
        }
        // Runs last so an empty saved name hides the button whatever the count above decided.
        if (savedName.length() < 1) binding.programButton.setVisibility(View.GONE);

    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
        savedName = ((ScheduleTemplateActivity) requireActivity()).templateName;
        long nextProgramId = ((ScheduleTemplateActivity) requireActivity()).firstProgramId;
        stationCount = ((ScheduleTemplateActivity) requireActivity()).maxStations;
        startTimesPerProgram = ((ScheduleTemplateActivity) requireActivity()).maxStartTimes;
        programCount = ((ScheduleTemplateActivity) requireActivity()).maxPrograms;
        // The activity's name wins when it is longer than one character or there are no arguments;
        // a one-character saved name such as "A" with arguments present falls back to the
        // argument's name.
        if (savedName.length() > 1 || getArguments() == null) {
            templateName = savedName;
        }
        else {
            templateName = ScheduleCreateTemplateFragmentArgs.fromBundle(getArguments()).getTemplateName();
        }
        // Non-empty arguments mean an existing template is being edited; the adapter is created
        // only in this branch, and only the blank-template branch sets isActive.
        if (getArguments() != null && getArguments().size() > 0) {
            template = ScheduleCreateTemplateFragmentArgs.fromBundle(getArguments()).getScheduleTemplate();
            programAdapter = new ScheduleTemplateProgramAdapter(this);
            binding.recyclerView.setAdapter(programAdapter);
            programAdapter.submitList(template.getRbPrograms().stream().filter(RBProgram::scheduleIsValid).collect(Collectors.toList()));
        }
        else {
            template = createTemplate();
            ScheduleTemplateActivity.isActive = true; // Template fragment was created
            List<ScheduleTemplate> scheduleTemplates = new ArrayList<>();
            scheduleTemplates.add(template); // adding the first empty template
        }
        ((ScheduleTemplateActivity) requireActivity()).binding.cancelButton.setOnClickListener(this::cancelTemplate);
        
        // Loaded before the name snapshot below and before any save can run, since both read
        // templates.
        templates = ((ScheduleTemplateActivity) requireActivity()).loadTemplates();
        ((ScheduleTemplateActivity) requireActivity()).binding.saveButton.setOnClickListener(this::saveTemplate);
        binding.templateName.setText(templateName);
        // newStringArray serves as the array generator so toArray returns String[] rather than
        // Object[].
        programNames = template.getRbPrograms().stream().map(RBProgram::getName).toArray(ScheduleCreateTemplateFragment::newStringArray);
        binding.programButton.setOnClickListener(v -> addProgram(nextProgramId, v));
        
        // Snapshot taken once here, so names saved after this point are not checked.
        List<String> names = templates.stream().map(ScheduleTemplate::getTemplateName).collect(Collectors.toList());
        binding.templateName.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {}
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The comparison is trimmed and case-sensitive. On a duplicate, templateName keeps
                // its last accepted value; otherwise both the fragment's and the activity's
                // templateName are updated, so a recreated view reads it back as savedName.
                if (names.contains(s.toString().trim())) {
                    nameInUse = true;
                    binding.templateNameLayout.setErrorEnabled(true);
                    binding.templateNameLayout.setError(getString(R.string.name_already_exist));
                } else {
                    ScheduleCreateTemplateFragment.this.templateName = s.toString().trim();
                    ((ScheduleTemplateActivity) requireActivity()).templateName = templateName;
                    nameInUse = false;
                    binding.templateNameLayout.setErrorEnabled(false);
                }
            }
        });
    }
    
    /**
     * Array generator used by toArray when collecting program names.
     */
    private static String[] newStringArray(int length) {
        return new String[length];
    }
    
    
}
