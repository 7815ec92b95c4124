/*
 * Bottom sheet that lets the user choose which of a schedule template's first three programs to
 * add. onViewCreated reads the template, its name, the editing flag and the template number from
 * the navigation arguments, then hides the option for each of those programs whose schedule is
 * already valid. Each remaining option navigates through the parent fragment's navigation
 * controller to the add-program destination with the program index 0, 1 or 2. The first text only
 * closes the sheet, and the sheet also closes whenever the fragment pauses.
 */
package com.zaltatro.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.zaltatro.rainbirdlib.model.RBProgram;
import com.zaltatro.schedule.ScheduleTemplate;

import java.util.ArrayList;

import app.ui.binding.AddProgramBottomSheetBinding;
import androidx.navigation.Navigation;

public class BottomNavFragment extends BottomSheetDialogFragment {


    /**
     * Created in onCreateView; the views it holds are used in onViewCreated.
     */
    AddProgramBottomSheetBinding binding;
    /**
     * Kept as fields so the click handlers can pass the template and its number on to the next
     * destination.
     */
    ScheduleTemplate scheduleTemplate;
    int scheduleType;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        binding = AddProgramBottomSheetBinding.inflate(inflater, container, false);
        return binding.getRoot();
        
    }
    /**
     * Closes the sheet whenever the fragment pauses, so it is gone when the user comes back.
     */
    @Override
    public void onPause() {
        super.onPause ();
        dismiss();
    }

    /**
     * The arguments are parsed with ScheduleEditTemplateFragmentArgs even though they arrive at
     * this bottom sheet.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated (view, savedInstanceState);

        String templateName= ScheduleEditTemplateFragmentArgs.fromBundle(getArguments ()).getTemplateName ();
        ScheduleEditTemplateFragmentArgs.fromBundle(getArguments ()).getControllerId ();
        scheduleTemplate= ScheduleEditTemplateFragmentArgs.fromBundle(getArguments ()).getScheduleTemplate ();
        boolean isEditing= ScheduleEditTemplateFragmentArgs.fromBundle(getArguments ()).isEditing ();
        scheduleType= ScheduleEditTemplateFragmentArgs.fromBundle(getArguments ()).getTemplateNumber ();

        // Only indexes 0 to 2 have options, so programs at index 3 or higher are ignored. For
        // example, programs [valid, not valid, valid] hide the first and third options and leave
        // only thirdText, which adds program 1.
        ArrayList<RBProgram> rbProgramArrayList = scheduleTemplate.getRbPrograms ();
        for(int i = 0; i<rbProgramArrayList.size (); i++){

            if(rbProgramArrayList.get (i).scheduleIsValid ()){

                // Index 0 maps to secondText and firstView, index 1 to thirdText and secondView,
                // and index 2 to fourthText and thirdView.
                if(i==(0)){

                    binding.secondText.setVisibility (View.GONE);
                    binding.firstView.setVisibility (View.GONE);

                }
                if(i==(1)){

                    binding.thirdText.setVisibility (View.GONE);
                    binding.secondView.setVisibility (View.GONE);

                }
                if(i==(2)){

                    binding.fourthText.setVisibility (View.GONE);
                    binding.thirdView.setVisibility (View.GONE);

                }
            }

        }


        String[] programNameArray = ScheduleEditTemplateFragmentArgs.fromBundle(getArguments ()).getProgrameNameArray ();
        
        // Each visible option passes its own fixed program index, matching the hiding order in the
        // loop above.
        binding.secondText.setOnClickListener (view1 -> openScheduleOption0 (templateName,isEditing,programNameArray, view1));
        binding.thirdText.setOnClickListener (view1 -> openScheduleOption1 (templateName,isEditing,programNameArray, view1));
        binding.fourthText.setOnClickListener (view1 -> openScheduleOption2 (templateName,isEditing,programNameArray, view1));
        // firstText is never hidden and only closes the sheet.
        binding.firstText.setOnClickListener (view1 -> dismissOnClick (view1));

    }

    /**
     * Navigation uses the controller found from the parent fragment's view, with program index 0,
     * an empty first argument and the stored template and number.
     */
    private void openScheduleOption0(String templateName, boolean isEditing, String[] programNameArray, View view) {
        Navigation.findNavController(getParentFragment().getView())
                .navigate(BottomNavFragmentDirections.toAddProgram("", templateName, 0L, scheduleTemplate, isEditing, scheduleType, programNameArray));
    }

    private void openScheduleOption1(String templateName, boolean isEditing, String[] programNameArray, View view) {
        Navigation.findNavController(getParentFragment().getView())
                .navigate(BottomNavFragmentDirections.toAddProgram("", templateName, 1L, scheduleTemplate, isEditing, scheduleType, programNameArray));
    }

    private void openScheduleOption2(String templateName, boolean isEditing, String[] programNameArray, View view) {
        Navigation.findNavController(getParentFragment().getView())
                .navigate(BottomNavFragmentDirections.toAddProgram("", templateName, 2L, scheduleTemplate, isEditing, scheduleType, programNameArray));
    }

    /**
     * Closes the sheet without navigating.
     */
    private void dismissOnClick(View view) {
        dismiss();
    }
}
