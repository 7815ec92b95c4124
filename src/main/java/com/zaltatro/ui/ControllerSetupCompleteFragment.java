/*
 * Shows the end-of-setup screen. It chooses which result cards to show from the host's setup state
 * and the controller type. It enables the template buttons from the number of schedule templates
 * saved as Gson JSON under "schedule_template" in the default shared preferences. The primary
 * button opens ScheduleTemplateActivity to create a template with a free name and the controller's
 * limits. The host activity must implement SetupStateHost, and preferences must be loaded in
 * onActivityCreated before any template count is read.
 */
package com.zaltatro.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.ui.binding.SetupCompleteBinding;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zaltatro.R;
import com.zaltatro.presenter.ControllerSetupPresenter;
import com.zaltatro.rainbirdlib.Solem.ble.Log;
import com.zaltatro.rainbirdlib.model.RBProgramBasedController;
import com.zaltatro.schedule.ScheduleTemplate;

import java.util.ArrayList;
import java.util.List;

public class ControllerSetupCompleteFragment extends SetupStepFragment {
    private static final String TAG = ControllerSetupCompleteFragment.class.getSimpleName();
    /**
     * Assigned in onActivityCreated; loadTemplates reads it, so no template count can be read
     * before then.
     */
    SharedPreferences preferences;
    int templateCount = 0;
    /**
     * Set through setStickOnly; together with relayMode it decides whether card C is shown.
     */
    private boolean permanentSkipped = false;
    private boolean relayMode = false;

    SetupCompleteBinding binding;


    /**
     * Default constructor, which is needed by the Activity<br>
     * Sets the current setupStep in its inherited class
     */
    public ControllerSetupCompleteFragment() {
        // Presetting the step makes the host's addFragment move the activity to the Complete step.
        setupStep = ControllerSetupPresenter.SetupStep.Complete;
        headerVisible = false;
    }

    /**
     * @param stickOnly boolean
     */
    public void setStickOnly(boolean stickOnly) {
        this.permanentSkipped = stickOnly;
    }

    public void setRelayMode(boolean isInRelayMode) {
        this.relayMode = isInRelayMode;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Preferences are loaded first because setupButtons reads the saved templates.
        updateVisibility();
        setupButtons();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        binding = SetupCompleteBinding.inflate(inflater, container, false);

        return  binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, " resummmed");

        // The count is refreshed on resume so returning from template creation updates the
        // buttons. Example: one template enables secondary, and four disable primary.
        templateCount = getTemplateCount();
        if (templateCount > 0) {
            binding.secondaryButton.setEnabled(true);
            binding.secondaryButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.apptheme_color));
        }
        if (templateCount >= 4) {
            binding.primaryButton.setEnabled(false);
            binding.primaryButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.lightGray));
        }
    }

    private void setupButtons() {
        templateCount = getTemplateCount();
        // Up to 3 saved templates still allow another; 4 matches the four names pickTemplateName
        // can give.
        if (templateCount <= 3) {
            binding.primaryButton.setEnabled(true);
        } else {
            binding.primaryButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.lightGray));
            binding.primaryButton.setEnabled(false);
        }

        // With one or more templates, the secondary button keeps its layout state until onResume
        // enables it.
        if (templateCount == 0) {
            // No saved templates: disable and grey out the button
            binding.secondaryButton.setEnabled(false);
            binding.secondaryButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.lightGray));
        }
        binding.primaryButton.setOnClickListener((view) -> openCreateTemplate(view));
    }

    private void updateVisibility() {
        FragmentActivity a = requireActivity();
        // The cast fails with ClassCastException if the host activity does not implement
        // SetupStateHost.
        SetupStateHost setupStateHost = (SetupStateHost) a;
        // Card C appears only for an ISK controller that is neither in relay mode nor stick-only.
        if (controller.getType().isISKController() && !relayMode && !permanentSkipped) {
            binding.cardC.setVisibility(View.VISIBLE);

        } else {
            binding.cardC.setVisibility(View.GONE);
        }

        // Wi-Fi done shows the primary card. Otherwise card A is shown when setup finished and
        // card B when it did not. Cards are only made visible here, never hidden.
        if (setupStateHost.isWifiSetupDone()) {
            binding.primaryCard.setVisibility(View.VISIBLE);
        } else {
            if (setupStateHost.isSetupFinished()) {
                binding.cardA.setVisibility(View.VISIBLE);
            } else {
                binding.cardB.setVisibility(View.VISIBLE);
            }
        }
    }

    private void openCreateTemplate(View v) {
        String templateName = pickTemplateName();

        // Add Program A by default
        long firstPid = ((RBProgramBasedController) controller).getProgramWithNumber(1).getId();

        FragmentActivity activity = getActivity();
        Intent intent = new Intent(activity, ScheduleTemplateActivity.class);
        intent.putExtra("createTemplate", true);
        intent.putExtra("template_name", templateName);
        intent.putExtra("ControllerID_Extra", controller.getId());
        intent.putExtra("first_program_id", firstPid);
        intent.putExtra("maximum_stations", controller.getType().maximumStations());
        intent.putExtra("maximum_start_times", controller.getType().getMaximumStartTimes());
        intent.putExtra("maximumPrograms", controller.getType().getMaximumAvailablePrograms());
        // Started from the host activity with request code 7014, so the host activity receives the
        // result.
        activity.startActivityForResult(intent, 7014);
    }

    private int getTemplateCount() {
        ArrayList<ScheduleTemplate> templates = loadTemplates();
        int templateCount = 0;
        if (templates != null) {
            templateCount = templates.size();
        }
        return templateCount;
    }

    /**
     * Returns an empty list when nothing is stored; callers still check for null before using the
     * result.
     */
    public ArrayList loadTemplates() {
        ArrayList<ScheduleTemplate> templates = new ArrayList<ScheduleTemplate>();
        String templatesJSON = preferences.getString("schedule_template", "");
        if (!templatesJSON.isEmpty()) {
            Gson gson = new Gson();
            java.lang.reflect.Type listType = new TypeToken<List<ScheduleTemplate>>() {
            }.getType();
            templates = gson.fromJson(templatesJSON, listType);
        }
        return templates;
    }

    private String pickTemplateName() {
        ArrayList<ScheduleTemplate> templates = loadTemplates();
        ArrayList<String> types = new ArrayList<>();
        if (templates != null) {
            for (ScheduleTemplate temp : templates) {
                types.add(temp.getTemplateName());
            }
        }

        // Returns the first free name from "Template 1" to "Template 4", or "Template 1" when all
        // four are taken. Example: existing {Template 1, Template 3} gives "Template 2".
        String nameAvailable = "Template 1";
        if (types.contains(nameAvailable)) {
            nameAvailable = "Template 2";
        } else {
            return nameAvailable;
        }

        if (types.contains(nameAvailable)) {
            nameAvailable = "Template 3";
        } else {
            return nameAvailable;
        }

        if (types.contains(nameAvailable)) {
            nameAvailable = "Template 4";
        } else {
            return nameAvailable;
        }

        if (types.contains(nameAvailable)) {
            return "Template 1";
        }
        return nameAvailable;
    }

    /**
     * Implemented by the host activity so this fragment can read the Wi-Fi and setup result flags.
     */
    interface SetupStateHost {
        boolean isWifiSetupDone();

        boolean isSetupFinished();
    }
}
