/*
 * Edits one schedule template that arrives as navigation arguments: its name, the ScheduleTemplate
 * object and its position in the saved list. The saved list is loaded from the activity, the
 * activity's shared cancel and save buttons are pointed at this fragment, and the programs whose
 * schedule is valid are shown in a recycler. Editing a program or adding one moves to another
 * destination and passes along the template, its index and the program names. Deleting a program
 * resets it in place. Done applies the typed name, then inserts, replaces or removes the template
 * in the loaded list and stores the whole list under "schedule_template" before returning to the
 * select screen.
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
import com.zaltatro.rainbirdlib.Solem.ble.Log;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.model.RBProgram;
import com.zaltatro.schedule.ScheduleTemplate;
import com.zaltatro.schedule.ScheduleTemplateProgramAdapter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import app.ui.binding.ScheduleTemplateBinding;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import androidx.navigation.Navigation;

/**
 * The program adapter reports edit and delete taps back through onItemClick.
 */
public class ScheduleTemplateFragment extends Fragment implements ScheduleTemplateProgramAdapter.OnRbItemClickListener {

    public static final String LOG_TAG = "ScheduleTemplateFragment";
    SharedPreferences prefs;
    ScheduleTemplateBinding binding;
    String templateName = "";
    ScheduleTemplateProgramAdapter adapter;
    ScheduleTemplate template;
    String[] programNames;
    int templateIndex;
    ArrayList<ScheduleTemplate> templates;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = ScheduleTemplateBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.d(LOG_TAG, " ScheduleTemplateFragment::onViewCreated");

        prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        this.templateName = ScheduleTemplateFragmentArgs.fromBundle(getArguments()).getTemplateName();
        this.template = ScheduleTemplateFragmentArgs.fromBundle(getArguments()).getScheduleTemplate();

        // This is a fresh copy read from preferences, so changes here stay in memory until
        // onDoneClicked writes the list back.
        templates = ((ScheduleTemplateActivity)requireActivity()).loadTemplates();
        // templateIndex is the template's slot in templates and is replaced by onDoneClicked when
        // the name already exists. The next two lines point the activity's shared cancel and save
        // buttons at this fragment, replacing whatever listeners the previous destination set.
        this.templateIndex = ScheduleTemplateFragmentArgs.fromBundle(getArguments()).getTemplatePosition();
        ((ScheduleTemplateActivity) requireActivity()).binding.cancelButton.setOnClickListener(v -> onCancelClicked(v));
        ((ScheduleTemplateActivity) requireActivity()).binding.saveButton.setOnClickListener(v -> onDoneClicked(v));

        binding.templateName.setText(templateName);

        // Without a template no adapter or programNames is built, yet onDoneClicked still uses
        // template.
        if (template != null) {
            adapter = new ScheduleTemplateProgramAdapter(this);
            binding.recyclerView.setAdapter(adapter);
            // Only programs whose scheduleIsValid returns true are listed, so a program reset by
            // deleteProgram drops out of the list without being removed from the template.
            adapter.submitList(template.getRbPrograms().stream().filter(RBProgram::scheduleIsValid).collect(Collectors.toList()));
            // Unlike the adapter list, programNames covers every program in the template,
            // including invalid ones, in list order.
            programNames = template.getRbPrograms().stream().map(RBProgram::getName).toArray(i -> newStringArray(i));
        }
        // The first program id is read once when the view is created, and the click lambda
        // captures that value.
        long firstProgramId = ((ScheduleTemplateActivity)requireActivity()).firstProgramId;
        binding.programButton.setOnClickListener(v -> onAddProgramClicked(firstProgramId, v));
    }

    private static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    /**
     * Looks up position in the template's full program list, resets that program, and resubmits
     * the re-filtered list; the template keeps the same number of programs.
     */
    private void deleteProgram(int position, DialogInterface dialog, int which) {
        template.getRbPrograms().get(position).reset();
        adapter.submitList(template.getRbPrograms().stream().filter(RBProgram::scheduleIsValid).collect(Collectors.toList()));
    }

    /**
     * Returns without writing to preferences; the select screen reloads the stored list, so edits
     * made here are not kept in storage.
     */
    private void onCancelClicked(View view) {
        NavController navController = Navigation.findNavController(requireView());
        NavDirections directions = ScheduleTemplateFragmentDirections.createToScheduleTemplateSelect();
        navController.navigate(directions);
    }

    private boolean matchesTemplateName(ScheduleTemplate template) {
        // Compares against the field, which onDoneClicked has already replaced with the newly
        // typed, trimmed name before removeIf calls this method.
        return template.getTemplateName().equals(templateName);
    }

    private void onDoneClicked(View view) {
        Gson gson = new Gson();
        Type type = new TypeToken<List<ScheduleTemplate>>() {
        }.getType();

        // Holds the name from before this edit so the saved name list can be matched and renamed
        // below.
        String enteredTemplateName = this.templateName;

        //update template name
        this.templateName = binding.templateName.getText().toString().trim();
        template.setTemplateName(templateName);

        // templateNames runs parallel to templates. Renaming its entries that equal the old name
        // lets contains() treat a renamed template as existing; for example, saved ["Template 1",
        // "Template 2"] with "Template 2" renamed to "Lawn" gives ["Template 1", "Lawn"], so the
        // template is replaced at templateIndex rather than added.
        List<String> templateNames = (List<String>) templates.stream().map(ScheduleTemplate::getTemplateName).collect(Collectors.toList());
        for (int i = 0; i < templateNames.size(); i++) {
            if (templateNames.get(i).equals(enteredTemplateName)) {
                templateNames.set(i, templateName);
            }
        }
        // A template counts as having programs only when at least one program has a valid
        // schedule; reset programs alone do not count.
        boolean hasPrograms = template.getRbPrograms().size() > 0 && template.getRbPrograms().stream().anyMatch(RBProgram::scheduleIsValid);

        if (!hasPrograms) {
            // A template with no valid program is not saved, and any stored template whose name
            // equals the current name is removed from the list.
            templates.removeIf(savedTemplate -> matchesTemplateName(savedTemplate));
        } else {
            boolean prevTemplate = templateNames.contains(templateName);
            if (!prevTemplate) {
                templates.add(template);
            } else {
                // Replaces by position, so templateIndex must be a valid index into templates,
                // otherwise set throws IndexOutOfBoundsException.
                templates.set(templateIndex, template);
            }
        }

        // The whole list replaces the stored JSON; apply writes to disk in the background, while
        // the in-memory preference value changes at once.
        JsonElement jsonArray = gson.toJsonTree(templates, type).getAsJsonArray();
        prefs.edit().putString("schedule_template", jsonArray.toString()).apply();

        NavController navController = Navigation.findNavController(requireView());
        NavDirections directions = ScheduleTemplateFragmentDirections.createToScheduleTemplateSelect();
        navController.navigate(directions);
    }

    /**
     * Maps positions 0 to 3 onto four program-name strings for the delete prompt; a position of 4
     * or more throws IndexOutOfBoundsException.
     */
    String getProgramName(int position) {
        ArrayList<String> prgmArray = new ArrayList<>();
        prgmArray.add(ZaltaTroApplication.getContext().getString(R.string.pgmA));
        prgmArray.add(ZaltaTroApplication.getContext().getString(R.string.pgmB));
        prgmArray.add(ZaltaTroApplication.getContext().getString(R.string.pgmC));
        prgmArray.add(ZaltaTroApplication.getContext().getString(R.string.pgmD));
        return prgmArray.get(position);
    }

    private static String[] newStringArray(int size) {
        return new String[size];
    }

    private void onAddProgramClicked(long firstProgramId, View view) {
        // The typed name is captured before navigating, so the next screen receives the current
        // text rather than the name the screen opened with.
        this.templateName = binding.templateName.getText().toString().trim();

        NavController navController = Navigation.findNavController(view);
        NavDirections directions = ScheduleTemplateFragmentDirections.createToBottomNav(this.templateName, 6L,
                firstProgramId, this.template, true, templateIndex, programNames);
        navController.navigate(directions);
    }

    @Override
    public void onItemClick(RBProgram program, boolean isEdit, int position) {
        if (isEdit) {
            NavController navController = Navigation.findNavController(requireView());
            NavDirections directions = ScheduleTemplateFragmentDirections.createToAddProgram(program.getName(), templateName, position, template, true,templateIndex, programNames);
            navController.navigate(directions);
        } else {
            new MaterialAlertDialogBuilder(requireContext(), R.style.ThemeOverlay_App_MaterialAlertDialog_Rain)
                    .setMessage(getString(R.string.areYouSureDelete, " " + getProgramName(position)))
                    .setTitle(R.string.deleteConfirmation)
                    .setNegativeButton(getString(R.string.cancel), ScheduleTemplateFragment::dismissDialog)
                    .setPositiveButton(getString(R.string.yes), (dialog, id) -> deleteProgram(position, dialog, id))
                    .show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.template != null) {
            // Save is enabled when the template has any program, valid or not, and is greyed and
            // disabled when the list is empty; nothing changes when there is no template.
            if (this.template.getRbPrograms() != null && template.getRbPrograms().size() > 0) {
                ((ScheduleTemplateActivity) requireActivity()).binding.saveButton.setEnabled(true);
                ((ScheduleTemplateActivity) requireActivity()).binding.saveButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.white));
            } else {
                ((ScheduleTemplateActivity) requireActivity()).binding.saveButton.setEnabled(false);
                ((ScheduleTemplateActivity) requireActivity()).binding.saveButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.lightGray));
            }
        }
        // The add-program button shows while fewer than three programs are valid, for example two
        // valid gives VISIBLE and three gives GONE; with no template it is hidden.
        if (this.template != null && (int) this.template.getRbPrograms().stream().filter(RBProgram::scheduleIsValid).count() < 3)
            binding.programButton.setVisibility(View.VISIBLE);
         else
            binding.programButton.setVisibility(View.GONE);
    }
}
