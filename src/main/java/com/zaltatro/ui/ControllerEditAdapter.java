/*
 * Feeds a RecyclerView that shows one irrigation controller. Position 0 is an info card and
 * position 1 is a tabbed status card. Each later position is a card for one enabled program on
 * program-based controllers, or for one enabled station on the others. The adapter holds display
 * state (delay days, seasonal adjust, rain sensor, active stations, irrigation mode, weather text)
 * that the presenter pushes in through the ControllerDetailAdapter setters; the view holders read
 * that state on each bind and write some of it back when the user changes a control. User actions
 * go either to the OnItemActionListener as an ActionType or straight to the presenter as
 * controller commands, and card positions map to list indices by subtracting getHeaderCount().
 */
package com.zaltatro.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zaltatro.R;
import com.zaltatro.common.AnalyticsScreens;
import com.zaltatro.common.ZaltaTro;
import com.zaltatro.common.UnitPreferences;
import com.zaltatro.presenter.ControllerDetailPresenter;
import com.zaltatro.rainbirdlib.common.CountryCodes;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;
import com.zaltatro.rainbirdlib.model.ControllerManager;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBProgram;
import com.zaltatro.rainbirdlib.model.RBProgramBasedController;
import com.zaltatro.rainbirdlib.model.RBRZXStation;
import com.zaltatro.rainbirdlib.model.RBStation;
import com.zaltatro.rainbirdlib.model.RBWeatherData;
import com.zaltatro.rainbirdlib.model.queueManagement.QueueEvent;
import com.zaltatro.rainbirdlib.sipCommands.SIPCommandKeys;
import com.zaltatro.rainbirdlib.utilities.StringUtils;

import app.ui.binding.ControllerEditInfoCardBinding;
import app.ui.binding.ControllerEditProgramCardBinding;
import app.ui.binding.ControllerEditTabCardBinding;

import callbacks.ControllerDetailAdapter;

import org.joda.time.DateTime;
import org.joda.time.Interval;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class ControllerEditAdapter extends RecyclerView.Adapter
        implements ControllerDetailAdapter {

    /**
     * Binds the first card: the editable controller name, series label, station count and
     * controller image. On ISK controllers it also binds an auto/off switch whose state is
     * mirrored in the adapter's autoSwitchOn flag.
     */
    public class ControllerInfoViewHolder extends BaseViewHolder {
        private final ControllerEditInfoCardBinding binding;

        public ControllerInfoViewHolder(ControllerEditInfoCardBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        /**
         * The displayed values come from a fresh lookup in ControllerManager by the passed
         * controller's id, not from the passed instance itself; the position argument is not used.
         */
        public void bind(RBController controller, int position) {
            // Name edits flow back to the adapter's controller through NameTextWatcher. The
            // setText call further down also fires the watcher, but the text then equals the
            // stored name, so the watcher's equality check skips the write.
            this.binding.nameText.addTextChangedListener(new NameTextWatcher());
            if (getController().getType().isISKController()) {
                binding.controlMain.setVisibility(View.VISIBLE);

                // Only the on state is restored here; when autoSwitchOn is false the switch keeps
                // the checked state the view already had.
                if(autoSwitchOn){
                    binding.controllerSwitch.setChecked(true);
                    binding.switchText.setText(R.string.auto_on);
                }

                // The position argument of onAction carries the requested state: 0 asks for auto
                // on and 1 asks for off. In the on branch the adapter flag is set before
                // notifying; in the off branch it is set before the label changes and the listener
                // runs.
                binding.controllerSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {

                    if(isChecked){
                        autoSwitchOn = true;
                        listener.onAction(buttonView, 0, ActionType.CONTROLLER_SWITCH);
                        binding.switchText.setText(R.string.auto_on);
                    }
                    else{
                        autoSwitchOn = false;
                        binding.switchText.setText(R.string.off);
                        listener.onAction(buttonView, 1, ActionType.CONTROLLER_SWITCH);
                    }
                });
            }

            // With a null controller the name, labels and image keep whatever the view showed from
            // an earlier bind.
            if (controller != null) {
                RBController newController = ControllerManager.getInstance().getController(controller.getId());

                this.binding.nameText.setText(newController.getName());


                // Only ARC8 formats its series into the R.string.series template; every other type
                // shows the series text as it is.
                if (newController.getType() == ControllerType.ARC8) {
                    this.binding.typeLabel.setText(String.format(context.getString(R.string.series), newController.getType().getSeries()));
                } else {
                    this.binding.typeLabel.setText(newController.getType().getSeries());
                }
                this.binding.stationsLabel.setText(newController.getStationsStr());

                // The image resource comes from the controller type, so all controllers of one
                // type share the same picture.
                this.binding.controllerImage.setImageResource(newController.getType().getImageResource());

            }
            // Applies the binding at once, so the row is measured with its final content before
            // RecyclerView lays it out.
            this.binding.executePendingBindings();

        }

        /**
         * Maps the RSSI in dBm to a background: 0 means no signal, -65 and above is strong, -70 to
         * -66 is medium and -71 and below is weak. For example, -68 fails the first test, passes
         * the greater-than -71 test and gets the medium drawable. The test order matters because
         * the 0 check must come before the strong range.
         */
        public void bindSignal(RBController controller){
            int rssi = controller.getControllerInfo().getNetworkInfo().getRssi();

            if(rssi == 0){
                this.binding.rssiButton.setBackground(androidx.core.content.ContextCompat.getDrawable(ZaltaTroApplication.getContext(), R.drawable.rssi_no_red));
            }
            else if(rssi >= -65){
                this.binding.rssiButton.setBackground(androidx.core.content.ContextCompat.getDrawable(ZaltaTroApplication.getContext(), R.drawable.rssi_strong_green));
            }
            else if(rssi > -71){
                this.binding.rssiButton.setBackground(androidx.core.content.ContextCompat.getDrawable(ZaltaTroApplication.getContext(), R.drawable.rssi_medium_green));
            }
            else if(rssi <= -71){
                this.binding.rssiButton.setBackground(androidx.core.content.ContextCompat.getDrawable(ZaltaTroApplication.getContext(), R.drawable.rssi_weak_red));
            }

            this.binding.rssiButton.setVisibility(View.VISIBLE);
            // The lambda captures the reading taken at bind time, so the dialog shows that value
            // until bindSignal runs again.
            this.binding.rssiButton.setOnClickListener(view -> {
                showSignalStrength(rssi);
            });
        }
    }

    /**
     * Card for one program or one station below the two header cards. It shows the schedule, run
     * times, seasonal bar and image, and has an expandable panel with run, stop and advance
     * buttons. Taps on several child views go through onClick to the adapter's listener.
     */
    public class ProgramViewHolder extends BaseViewHolder implements OnClickListener {

        private final ControllerEditProgramCardBinding binding;

        public ProgramViewHolder(ControllerEditProgramCardBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        /**
         * absPos is the adapter position. The list index is absPos minus getHeaderCount(), so
         * position 3 shows the enabled program or station at index 1.
         */
        public void bind(RBController controller, int absPos) {
            // The listener is this holder itself, so a single registration stays valid when the
            // holder is recycled and the guards avoid setting it again.
            if(!binding.iconImage.hasOnClickListeners())
                binding.iconImage.setOnClickListener(this);
            if(!binding.statusIcon.hasOnClickListeners())
                binding.statusIcon.setOnClickListener(this);
            if(!binding.programRow.seasonalButton.hasOnClickListeners())
                binding.programRow.seasonalButton.setOnClickListener(this);
            if(!binding.menuIcon.hasOnClickListeners())
                binding.menuIcon.setOnClickListener(this);
            if(!binding.programRow.seasonalGraph.hasOnClickListeners())
                binding.programRow.seasonalGraph.setOnClickListener(this);
            if(!itemView.hasOnClickListeners())
                itemView.setOnClickListener(this);



            // Set by whichever branch runs below, then used after the branch to load the card
            // image.
            String pictureFileName = null;

            // setOnSeekBarChangeListener keeps only one listener, so each bind replaces the
            // previous one. Every progress change shows the value as a run time in the title and
            // restyles the run button: grey at 0, bordered ripple otherwise.
            binding.progressBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    binding.titleLabel.setText(StringUtils.formatRunTimeStr(progress));
                    setButtonStyle(ControllerEditAdapter.this, binding.deleteButton, progress);

                }
            });


            // Program-based controllers need the cast to reach getEnabledPrograms; their cards
            // index the enabled-program list with the same header offset.
            if (controller.getType().isProgramBased()){

                final RBProgramBasedController programBasedController = (RBProgramBasedController) controller;
                List<RBProgram> programs = programBasedController.getEnabledPrograms();
                // The index stays in range as long as getItemCount used the same enabled-program
                // list when the positions were laid out.
                RBProgram program = programs.get(absPos - getHeaderCount());

                binding.cardView.setTag(program.getId());
                String title = program.getName();

                // Only program numbers 1 to 4 have a lettered label resource; any other number
                // leaves resourceId at 0.
                int resourceId = 0;
                switch (program.getNumber()){
                    case 1:
                        resourceId = R.string.pgmA;
                        break;
                    case 2:
                        resourceId = R.string.pgmB;
                        break;
                    case 3:
                        resourceId = R.string.pgmC;
                        break;
                    case 4:
                        resourceId = R.string.pgmD;
                        break;
                }

                // An empty program name shows the letter label alone; otherwise the label and the
                // name are joined with " - ".
                if(title.isEmpty()) {
                    title = context.getString(resourceId);
                }
                else {
                    title = context.getString(resourceId) + " - " + title;
                }

                binding.valueLabelA.setText(title);

                // When the program has a queued event, its total duration is set to the program's
                // adjusted total before toString, so the subtitle shows the adjusted length.
                QueueEvent event = programBasedController.nextQueueEventForProgram(program.getId());
                if(event == null) {
                    binding.valueLabelB.setText(R.string.not_scheduled);
                } else {
                    event.setTotalDuration(program.getAdjustedTotalTime());
                    binding.valueLabelB.setText(event.toString());
                }

                String totalAdjustedRunTime = StringUtils.formatRunTimeStr(program.getAdjustedTotalTime());
                String totalActualRunTime = StringUtils.formatRunTimeStr(program.getActualTotalTime());

                if (StringUtils.isLargeFontSizeEnabled(context)) {
                    binding.programRow.adjustedTotalLabel.setText(context.getString(R.string.adjustedTotalShort));
                }
                binding.programRow.adjustedTotalLabel.setText(totalAdjustedRunTime);
                binding.programRow.programmedTotalLabel.setText(totalActualRunTime);

                binding.durationLabel.setText(program.getFrequency().getFrequencyString());


                // The seasonal bar splits the row by weight: percent is the adjust value over 200.
                // For example, 100 gives 0.5 for the fill and 0.5 for the empty view, and 150
                // gives 0.75 and 0.25.
                int sAdjust = program.getSeasonalAdjust();
                binding.programRow.seasonalLabel.setText(StringUtils.formatSeasonalAdjust(language, sAdjust, false));
                float percent = sAdjust / 200.0f;
                binding.programRow.seasonalFillView.setLayoutParams(new TableRow.LayoutParams(0, MATCH_PARENT, percent));
                binding.programRow.seasonalEmptyView.setLayoutParams(new TableRow.LayoutParams(0, MATCH_PARENT, 1.0f - percent));

                binding.hintLabelB.setText(program.getStationLabelsString(controller));

                binding.dateLabel.setText(program.getActualRunTimesString());
                binding.typeLabel.setText(program.getAdjustedRunTimesString());
                binding.stateLabel.setText(program.getStartTimeString(true));

                // Program cards take their picture name from the program; station cards take it
                // from the station further down.
                pictureFileName = program.getImageName();

                // The advance button is live only when this program is the active one, or when no
                // program is reported (0), and some stations are running. For example, with
                // activeProgram 2 and stations running, only program 2's card gets an enabled
                // button.
                if(program.getNumber() == activeProgram || activeProgram == 0){
                    if(activeStationIds == null){
                        binding.editButton.setEnabled(false);
                        binding.editButton.setBackgroundColor(androidx.core.content.ContextCompat.getColor(ZaltaTroApplication.getContext(), R.color.text_gray_disabled));

                    } else {
                        binding.editButton.setEnabled(true);
                        binding.editButton.setBackground(androidx.core.content.ContextCompat.getDrawable(ZaltaTroApplication.getContext(), R.drawable.custom_bordered_ripple));
                    }
                } else {
                    binding.editButton.setEnabled(false);
                    binding.editButton.setBackgroundColor(androidx.core.content.ContextCompat.getColor(ZaltaTroApplication.getContext(), R.color.text_gray_disabled));

                }

            }
            else { //rzx style controller

                // Station branch: the cast to RBRZXStation assumes that controllers that are not
                // program-based hold that station type. The index uses the same header offset
                // against the enabled stations.
                final RBRZXStation station = (RBRZXStation)controller.getEnabledStations().get(absPos - getHeaderCount());

                binding.cardView.setTag(station.getId());

                binding.valueLabelA.setText(station.getName());

                QueueEvent event = controller.nextQueueEventForStation(station.getId());

                if(event == null) {
                    binding.valueLabelB.setText(R.string.not_scheduled);
                } else {
                    binding.valueLabelB.setText(event.toString());
                }

                binding.durationLabel.setText(station.getFrequency().getFrequencyString());

                binding.stateLabel.setText(station.getStartTimeString(true));
                String seasonalAdjust;

                // The label uses the controller's display value and the bar uses its raw
                // getSeasonalAdjust. Neither reads the adapter's own seasonalAdjust field.
                int n = controller.getSeasonalAdjustForDisplay();
                seasonalAdjust = StringUtils.formatSeasonalAdjust(language, n, true);

                binding.programRow.seasonalLabel.setText(seasonalAdjust);
                float percent = controller.getSeasonalAdjust() / 200.0f;
                binding.programRow.seasonalFillView.setLayoutParams(new TableRow.LayoutParams(0, MATCH_PARENT, percent));
                binding.programRow.seasonalEmptyView.setLayoutParams(new TableRow.LayoutParams(0, MATCH_PARENT, 1.0f - percent));


                binding.hintLabelB.setText(station.getName());

                // The programmed run time comes from the station, and the adjusted one is derived
                // from it by the controller, so both labels stay consistent with the controller's
                // seasonal setting.
                int actualRunTime = station.getRunTime();
                int adjustedRunTime = controller.getAdjustedRunTime(actualRunTime);
                String actualRunTimeStr = StringUtils.formatRunTimeStr(actualRunTime);
                String adjustedRunTimeStr = StringUtils.formatRunTimeStr(adjustedRunTime);
                binding.programRow.adjustedTotalLabel.setText(adjustedRunTimeStr);
                binding.typeLabel.setText(adjustedRunTimeStr);
                binding.programRow.programmedTotalLabel.setText(actualRunTimeStr);
                binding.dateLabel.setText(actualRunTimeStr);

                // While the station runs, the slider is pinned at a nonzero value (30 if it was 0)
                // and locked. This matters because runStation acts only when progress is above 0,
                // so the button's next tap is treated as Stop.
                if(isStationActive(station.getStationNumber())){
                    if(binding.progressBar.getProgress() == 0){
                        binding.progressBar.setProgress(30);
                    }

                    binding.progressBar.setEnabled(false);
                    binding.titleLabel.setText(context.getString(R.string.running));
                    binding.deleteButton.setText(context.getString(R.string.stop));
                } else {
                    // When idle, the slider returns to 0, so the Run button does nothing until the
                    // user drags it above 0.
                    binding.progressBar.setProgress(0);
                    binding.progressBar.setEnabled(true);
                    binding.titleLabel.setText(StringUtils.formatRunTimeStr(0));
                    binding.deleteButton.setText(context.getString(R.string.run));
                    setButtonStyle(ControllerEditAdapter.this, binding.deleteButton, 0);

                }

                pictureFileName = station.getImageName();
            }

            // The picture is a file in the app's private files directory, looked up by name. A
            // missing file or any exception while reading it falls back to the default program
            // image.
            if(pictureFileName != null && pictureFileName.length() > 0) {

                try {

                    File filePath = context.getFileStreamPath(pictureFileName);
                    if(filePath.exists()) {
                        FileInputStream fi = context.openFileInput(pictureFileName);

                        // Decodes the whole file into a full-size bitmap on the bind path.
                        Bitmap bitmap = BitmapFactory.decodeStream(fi);
                        binding.actionIcon.setImageBitmap(bitmap);
                    } else {
                        Log.d(TAG, "program image file " + filePath + " does not exist");
                        binding.actionIcon.setImageResource(R.drawable.default_program_image);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    binding.actionIcon.setImageResource(R.drawable.default_program_image);
                }

            } else {
                binding.actionIcon.setImageResource(R.drawable.default_program_image);
            }

            // awesomeLabel opens the action panel and statusLabel closes it; these listeners are
            // reassigned on every bind so they capture the current controller and position.
            binding.awesomeLabel.setOnClickListener(view -> {

                showEditPanel(controller, view);

            });

            binding.statusLabel.setOnClickListener(view -> {

                hideEditPanel(view);
            });

            // Save runs the whole program, the run/stop button starts or stops this card's
            // station, and the edit button advances to the next station.
            binding.saveButton.setOnClickListener(view -> {
                runProgram(controller, absPos, view);
            });

            binding.deleteButton.setOnClickListener(view -> {
                runStation(controller, absPos, view);
            });

            binding.editButton.setOnClickListener(view -> {

                advanceStation(view);
            });
            binding.executePendingBindings();

        }

        /**
         * Swaps the opener label for the footer and shows the inner layout that fits the
         * controller: the action layout for programs, the content layout for stations.
         */
        private void showEditPanel(RBController controller, View view){
            binding.awesomeLabel.setVisibility(View.GONE);
            binding.footerLayout.setVisibility(View.VISIBLE);
            if(controller.getType().isProgramBased()) {
                binding.actionLayout.setVisibility(View.VISIBLE);
            }
            else{
                binding.contentLayout.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Only the footer is hidden, so the inner layout shown earlier stays visible inside it the
         * next time the panel opens.
         */
        private void hideEditPanel(View view){
            binding.awesomeLabel.setVisibility(View.VISIBLE);
            binding.footerLayout.setVisibility(View.GONE);
        }

        /**
         * The program is looked up again by position at tap time, so the command targets whatever
         * program now sits at that index. The command argument is the zero-based program number:
         * program 1 is sent as 0.
         */
        private void runProgram(RBController controller, int absPos, View view){
            RBProgramBasedController programBasedController = (RBProgramBasedController) controller;
            List<RBProgram> programs = programBasedController.getEnabledPrograms();
            RBProgram program = programs.get(absPos - getHeaderCount());

            presenter.requestCommand((Activity) context, SIPCommandKeys.MANUALLY_RUN_PROGRAM_REQUEST, program.getNumber() -1);
        }

        /**
         * Does nothing while the slider is at 0. If any stations are marked active, whether or not
         * they include this card's station, it clears them, resets the slider and sends a stop
         * command. Otherwise it locks the slider, records this station as the only active one
         * before the controller reports back, and asks the presenter to run it for the slider
         * value. For example, with progress 15 and nothing active, activeStationIds becomes one
         * entry holding the station number, and 15 is passed on.
         */
        private void runStation(RBController controller, int absPos, View view){
            if(binding.progressBar.getProgress() > 0){
                if(activeStationIds != null){
                    activeStationIds = null;
                    binding.progressBar.setEnabled(true);
                    binding.progressBar.setProgress(0);
                    binding.deleteButton.setText(context.getString(R.string.run));
                    presenter.requestCommand((Activity) context, SIPCommandKeys.STOP_IRRIGATION_REQUEST);
                }
                else if(binding.progressBar.getProgress() > 0){
                    binding.progressBar.setEnabled(false);
                    binding.titleLabel.setText(context.getString(R.string.running));
                    final RBRZXStation station = (RBRZXStation)controller.getEnabledStations().get(absPos - getHeaderCount());

                    this.getAdapter().activeStationIds = new int[1];
                    this.getAdapter().activeStationIds[0] = station.getStationNumber();
                    presenter.runStationForTime((Activity) context, station.getStationNumber(), binding.progressBar.getProgress());
                    binding.deleteButton.setText(context.getString(R.string.stop));
                }
            }
        }

        /**
         * Sends ADVANCE_STATION with a fixed argument of 0; the card's own program is not passed.
         */
        private void advanceStation(View view){
            presenter.requestCommand((Activity) context, SIPCommandKeys.ADVANCE_STATION, 0);

        }

        /**
         * The menu icon is excluded from all actions, and a click without a listener is ignored.
         * Each remaining view maps to one ActionType, with EDIT as the default for the card itself
         * and any other view.
         */
        @Override
        public void onClick(View v) {
            if (listener != null && !v.equals(binding.menuIcon)) {

                final ActionType actionType;

                if (v.equals(binding.iconImage)) {
                    actionType = ActionType.CAMERA;
                }
                else if(v.equals(binding.statusIcon)){
                    actionType = ActionType.DELETE;
                }
                else if (v.equals(binding.programRow.seasonalButton)) {
                    actionType = ActionType.SEASONAL_BUTTON;

                } else  if (v.equals(binding.programRow.seasonalGraph)) {
                    actionType = ActionType.SEASONAL_LAYOUT;

                } else {
                    actionType = ActionType.EDIT;
                }

                // A view that carries a tag passes it as the id; the card view is tagged with its
                // program or station id in bind. Untagged views pass the list index, which is the
                // adapter position minus the header count.
                if (v.getTag() != null) {
                    long stationOrProgramId = (long)v.getTag();
                    listener.onAction(v, (int) stationOrProgramId, actionType);
                } else {
                    listener.onAction(v, getAdapterPosition() - getHeaderCount(), actionType);
                }
            }
        }

        /**
         * Gives the listener code a plain reference to the outer adapter, so it can write shared
         * fields such as activeStationIds.
         */
        final ControllerEditAdapter getAdapter() {
            return ControllerEditAdapter.this;
        }

    }

    /**
     * Second card: a row of tabs, each showing one content panel. Besides the panel that opens
     * first, the panels cover WiFi signal, weather forecast, rain sensor and, depending on
     * controller type, delay watering and seasonal adjust. Its seek bars and toggles write back
     * into the adapter's seasonalAdjust, snooze, rainSensor and weatherCorrection fields, which
     * the presenter can then read.
     */
    public class TabViewHolder extends BaseViewHolder {

        public ControllerEditTabCardBinding binding;

        /**
         * Turns slider progress into a seasonal value. Program-based controllers use (p+1)*5,
         * which gives 5 to 200 over the max of 39; p 19 gives 100. Other controllers use
         * (p+1)*10-100, which gives -90 to 100 over the max of 19; p 9 gives 0. Only user drags
         * change the value, so the setProgress call in bind leaves it untouched. The slider's tag
         * is the label TextView to update.
         */
        protected OnSeekBarChangeListener seasonalListener = new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser){
                    if(controller.getType().isProgramBased()){
                        seasonalAdjust = (progress + 1) * 5;
                    }
                    else {
                        seasonalAdjust = ((progress + 1) * 10) - 100;
                    }

                    TextView adjustText = (TextView)(seekBar.getTag());
                    adjustText.setText(StringUtils.formatSeasonalAdjust(language, seasonalAdjust, true));
                }
            }
        };

        /**
         * Stores the slider progress directly as the delay in days (0 to 14 with the max set in
         * bind) and refreshes the tagged label. Programmatic progress changes are ignored.
         */
        protected OnSeekBarChangeListener runTimeListener = new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    snooze = progress;
                    TextView runTime = (TextView)(seekBar.getTag());
                    runTime.setText(getSnoozeText());
                }
            }
        };

        /**
         * Writes the switch state into the adapter's rain sensor flag and bolds the matching
         * label: textView8 when on, textView9 when off. The setChecked call in bind also runs this
         * when the state changes.
         */
        CompoundButton.OnCheckedChangeListener sensorListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                setSensorOn(isChecked);

                if(isChecked){
                    binding.textView8.setTextAppearance(R.style.boldText);
                    binding.textView9.setTextAppearance(R.style.normalText);
                }
                else{
                    binding.textView8.setTextAppearance(R.style.normalText);
                    binding.textView9.setTextAppearance(R.style.boldText);
                }
            }
        };

        /**
         * Stores weather correction in the adapter; while it is on, the manual seasonal slider is
         * disabled.
         */
        CompoundButton.OnCheckedChangeListener weatherListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                getAdapter().weatherCorrection = isChecked;
                binding.seekBar1.setEnabled(!isChecked);
            }
        };

        /**
         * Parallel lists rebuilt on each bind: the tab at index i shows the content at index i,
         * and each tab's tag holds i.
         */
        protected ArrayList tabViews;
        protected ArrayList tabContents;

        /**
         * Shows the content at the tapped tab's index and hides all others. The selected tab gets
         * its icon from a theme attribute. The others get a fixed green icon and the theme's tab
         * background, and the selected tab's background is left as it was.
         */
        protected class TabClickListener implements OnClickListener {

            @Override
            public void onClick(View v) {
                // The tag is the Integer index set in bind, which is also the position of the
                // matching content in tabContents.
                int notificationType = (int) v.getTag();

                onTabDisplayed(v);
                TypedValue resourceId = new TypedValue();

                // The loop runs over tabViews.size(), so only contents that have a tab at the same
                // index are ever shown or hidden here.
                for(int i=0; i<tabViews.size(); i++){
                    View tab = (View)tabViews.get(i);
                    ViewGroup tabContent = (ViewGroup) tabContents.get(i);
                    if(notificationType == i){
                        tabContent.setVisibility(View.VISIBLE);

                        //update tab icon (selected)

                        if(tab == binding.linearLayout1){
                            getAdapter().context.getTheme().resolveAttribute(R.attr.homeIconSelected, resourceId, true);
                            binding.imageView2.setImageResource(resourceId.resourceId);
                        } else if(tab == binding.linearLayout8){
                            getAdapter().context.getTheme().resolveAttribute(R.attr.wifiIconSelected, resourceId, true);
                            binding.imageView8.setImageResource(resourceId.resourceId);
                        } else if(tab == binding.linearLayout5){
                            getAdapter().context.getTheme().resolveAttribute(R.attr.seasonalAdjustIconSelected, resourceId, true);
                            binding.imageView4.setImageResource(resourceId.resourceId);
                        } else if(tab == binding.linearLayout7){
                            getAdapter().context.getTheme().resolveAttribute(R.attr.weatherIconSelected, resourceId, true);
                            binding.imageView7.setImageResource(resourceId.resourceId);
                        } else if(tab == binding.linearLayout3){
                            getAdapter().context.getTheme().resolveAttribute(R.attr.rainSensorIconSelected, resourceId, true);
                            binding.imageView3.setImageResource(resourceId.resourceId);
                        } else if(tab == binding.linearLayout6){
                            getAdapter().context.getTheme().resolveAttribute(R.attr.rainDelayIconSelected, resourceId, true);
                            binding.imageView6.setImageResource(resourceId.resourceId);
                        }

                    }
                    else{
                        context.getTheme().resolveAttribute(R.attr.tabBackgroundDrawable, resourceId, true);
                        tab.setBackground(androidx.core.content.ContextCompat.getDrawable(context, resourceId.resourceId));
                        tabContent.setVisibility(View.GONE);

                        if(tab == binding.linearLayout1){
                            binding.imageView2.setImageResource(R.drawable.home_green);
                        } else if(tab == binding.linearLayout8){
                            binding.imageView8.setImageResource(R.drawable.wifi_green);
                        } else if(tab == binding.linearLayout5){
                            binding.imageView4.setImageResource(R.drawable.seasonal_adjust_green);
                        } else if(tab == binding.linearLayout7){
                            binding.imageView7.setImageResource(R.drawable.weather_icon_green);
                        } else if(tab == binding.linearLayout3){
                            binding.imageView3.setImageResource(R.drawable.rain_sensor_icon_green);
                        } else if(tab == binding.linearLayout6){
                            binding.imageView6.setImageResource(R.drawable.rain_delay_green);
                        }

                    }
                }
            }
        }

        /**
         * Reacts only to taps on textView4. Bind leaves that view clickable only in the
         * irrigation-off state, so the action is reached only from that state.
         */
        protected class IrrigationToggleListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {

                if((getAdapter().listener != null) && (v.equals(binding.textView4)))
                {
                    listener.onAction(v, 0, ActionType.NEXT_IRRIGATION_OFF);
                    return;
                }
            }
        }

        public TabViewHolder(ControllerEditTabCardBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        /**
         * Rebuilds the tab and content lists and wires the listeners. It then fills each panel
         * from adapter fields and the controller: current weather, next irrigation, rain sensor,
         * delay, seasonal adjust, signal, location and a five-day forecast.
         */
        public void bind(RBController controller, int absPos) {

            tabViews = new ArrayList();
            tabContents = new ArrayList();

            // The order here must match tabContents below, which lists wifi before weather, so
            // index 1 is the wifi tab and index 2 is the weather tab.
            tabViews.add(binding.linearLayout1);
            tabViews.add(binding.linearLayout8);
            tabViews.add(binding.linearLayout7);
            tabViews.add(binding.linearLayout3);
            // The power button is shown for only two controller types; INVISIBLE keeps its space
            // in the layout.
            binding.tabButton.setOnClickListener(view -> onIrrigationToggle(view));

            if (controller.getType() == ControllerType.ST8X_WF2 || controller.getType() == ControllerType.ESP_RZXe2) {
                binding.tabButton.setVisibility(View.VISIBLE);
            } else {
                binding.tabButton.setVisibility(android.view.View.INVISIBLE);
            }

            // Program-based controllers get five tabs, adding the one that opens relativeLayout3,
            // and hide the seasonal tab with its divider. LCR controllers get six tabs. All other
            // controllers keep the four shared tabs.
            if(controller.getType().isProgramBased()){
                tabViews.add(binding.linearLayout6);
                binding.linearLayout5.setVisibility(View.GONE); // programs controllers show SA inside the programs
                binding.view2.setVisibility(View.GONE);
            }else if(controller.getType().isInLCRSeries()){ // LCR series controllers have two additional tabs
                tabViews.add(binding.linearLayout6);
                tabViews.add(binding.linearLayout5);
            }

            //set tab listeners
            View.OnClickListener tabClickListener = new TabClickListener();
            for(int i=0; i<tabViews.size(); i++){
                View tab = (View)tabViews.get(i);
                tab.setOnClickListener(tabClickListener);
                tab.setTag(i);
            }

            // Contents follow the tab order: four shared panels, then relativeLayout3 for
            // program-based and LCR controllers, then relativeLayout1 for every controller that is
            // not program-based.
            tabContents.add(binding.linearLayout2);
            tabContents.add(binding.relativeLayout5);
            tabContents.add(binding.relativeLayout4);
            tabContents.add(binding.linearLayout4);
            if(controller.getType().isProgramBased()){
                tabContents.add(binding.relativeLayout3);
            }else if(controller.getType().isInLCRSeries()){
                tabContents.add(binding.relativeLayout3);
            }
            if(!controller.getType().isProgramBased()){
                tabContents.add(binding.relativeLayout1);
            }

            // Each seek bar carries its label TextView as its tag, so the shared listeners update
            // the right label without holding a binding reference.
            binding.seekBar1.setTag(binding.textView7);
            binding.seekBar1.setOnSeekBarChangeListener(seasonalListener);


            binding.seekBar2.setTag(binding.textView13);
            binding.seekBar2.setOnSeekBarChangeListener(runTimeListener);

            binding.toggleButton1.setOnCheckedChangeListener(sensorListener);
            binding.toggleButton2.setOnCheckedChangeListener(weatherListener);

            // change irrigation on button
            View.OnClickListener irrigationToggleListener = new IrrigationToggleListener();
            binding.textView4.setOnClickListener(irrigationToggleListener);

            // Refreshed from UnitPreferences on every bind and passed to every high/low forecast
            // string below.
            metricUnits = UnitPreferences.isFahrenheit();

            RBWeatherData [] weatherData = controller.weatherData;
            RBWeatherData wwd;

            // The first loop skips entries without a timestamp (zero or less). The second loop
            // then moves forward while an entry's date is before the controller's time, stopping
            // at the last entry. For example, with seven entries where entry 0 has no timestamp
            // and entries 1 and 2 are in the past, firstItem ends at 3.
            int firstItem = 0;

            if(weatherData != null && weatherData.length > 0) {
                while (weatherData.length > firstItem && weatherData[firstItem].getDateTime() <= 0)
                    firstItem++;

                // find today's weather forecast
                while (weatherData.length-1 > firstItem && weatherData[firstItem].getDateTimeAsDate().getMillis() < controllerTime.getMillis())
                    firstItem++;

                if(weatherData.length > firstItem) {
                    wwd = weatherData[firstItem];

                    binding.imageView1.setVisibility(View.VISIBLE);
                    binding.imageView1.setImageResource((wwd.getIconAsImageRef()));
                    binding.textView1.setText((wwd.getFormattedHighLow(metricUnits)));
                }
            } else {
                binding.imageView1.setVisibility(View.GONE);
                binding.textView1.setText(weatherError != null ? weatherError : context.getString(R.string.notAvailable));
            }
            // determine next irrigation
            String nextIrrigationText;
            Log.d(TAG, "ControllerEditAdapter::nextIrrigationText now " + controllerTime);
            // The index into the simulated calendar queue is computed before the branches, but it
            // is only used when every earlier state check fails.
            int index = controller.indexOfClosestSimulatedCalendarQueueEvent(controllerTime);
            Log.d(TAG, "ControllerEditAdapter::nextIrrigationText index  " + index);

            // Irrigation counts as suspended by rain only when the sensor is both enabled and
            // tripped.
            boolean rainSensorTripped = rainSensor && sensorTripped;

            // The next-irrigation text follows a fixed priority, and only the first matching state
            // sets it: running stations, irrigation off, rain suspension, an active delay, then
            // the next queued event, and finally no events.
            if(activeStationIds != null){

                // In night mode the title turns white; otherwise it is forced to black after the
                // text is set.
                if((ZaltaTroApplication.getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                    binding.textView3.setTextColor(context.getColor(R.color.white));
                }

                binding.textView3.setText(context.getString(R.string.activeIrrigation));

                // One running station shows its name cut to 15 characters, or a numbered fallback
                // if the station is unknown, plus the remaining time when that is nonzero. Several
                // stations show their numbers joined by commas with zeros skipped, so {3, 0, 5}
                // gives "3,5".
                if (activeStationIds.length == 1) {
                    int currentStation = activeStationIds[0];

                    RBStation _station = controller.getStationWithNumber(currentStation);
                    if(_station != null) {
                        nextIrrigationText = StringUtils.truncate(_station.getName(), 15, true);
                    } else {
                        nextIrrigationText = context.getString(R.string.stationRunning, "" + currentStation);
                    }

                    if (remainingTime != 0) {
                        nextIrrigationText += "\n";
                        nextIrrigationText += StringUtils.formatRemainingTimeHoursMinutesSecondsText(remainingTime);
                        nextIrrigationText += " ";
                        nextIrrigationText += "\n";
                        nextIrrigationText += context.getString(R.string.remaining);
                    }
                }
                else {

                    String stationList = "";
                    for (int stationNum : activeStationIds) {
                        if (stationNum > 0) {
                            if(!stationList.isEmpty())
                                stationList += ",";
                            stationList += String.format("%d", stationNum);
                        }
                    }
                    nextIrrigationText = context.getString(R.string.zones) + " " + stationList + " " + context.getString(R.string.active);
                }

                binding.textView4.setText(nextIrrigationText);
                if((ZaltaTroApplication.getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES) {
                    binding.textView3.setTextColor(Color.BLACK);
                }
                binding.textView4.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.lightGray));
                binding.textView4.setClickable(false);
            }
            else if(!irrigationAuto)
            {
                binding.textView3.setText(context.getString(R.string.irrigationOff));
                binding.textView4.setText(context.getString(R.string.controllerOffPanel));
                binding.textView4.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.rbGreen));
                binding.textView4.setClickable(true);
            }
            else if(rainSensorTripped){
                binding.textView3.setText(context.getString(R.string.irrigationSuspended));
                binding.textView4.setText(context.getString(R.string.localRain));
                binding.textView3.setTextColor(Color.RED);
                binding.textView4.setTextColor(Color.RED);
                binding.textView4.setClickable(false);
            }
            else if(controller.getSnooze() > 0){

                binding.textView3.setText(context.getString(R.string.nextIrrigation));
                StringBuilder delayText = new StringBuilder(context.getString(R.string.delayTime));
                delayText.append("\n");
                delayText.append(getSnoozeText());
                if(snooze > 2){
                    delayText.append(context.getString(R.string.remaining));
                }

                binding.textView4.setText(delayText);
                binding.textView4.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.lightGray));
                binding.textView4.setClickable(false);
            }
            else if(index != 65000) { // 65000 means there is no upcoming event
                QueueEvent event = controller.getSimulatedCalendarQueue().get(index);
                // Today runs from the controller's current time to 23:59:59 on the same date. An
                // event starting any later than that shows the no-more-events text.
                Interval todayRange = new Interval(controllerTime, controllerTime.withTime(23, 59, 59, 0));

                binding.textView3.setText(context.getString(R.string.nextIrrigation));

                if (todayRange.contains(event.getOriginalScheduledStartDate())) {

                    // The run time shown depends on the controller type. Program-based controllers
                    // use the program-adjusted time of this station's entry in the event's
                    // program. Others use the station's own seasonal adjust when the type supports
                    // one per schedule, and otherwise the event's total duration.
                    RBStation station = controller.getStationWithId(event.getStation());

                    nextIrrigationText = StringUtils.truncate(station.getName(), 15, true) + "\n";
                    nextIrrigationText += event.getOriginalScheduledStartDate().toString(StringUtils.getTimeFormat()) + "\n";


                    if(controller.getType().isProgramBased()){
                        RBProgram program = ((RBProgramBasedController)controller).getProgramWithId(event.getProgram());
                        nextIrrigationText += StringUtils.formatRunTimeStrLong(program.getAdjustedRunTime(program.getStationProgramForStationId(event.getStation()).getRunTime()));
                    }
                    else{
                        if (controller.getType().isSupportsSeasonalAdjustPerSchedule())
                            nextIrrigationText += StringUtils.formatRunTimeStrLong(RBController.getAdjustedRunTime(station.getRunTime(), station.getSeasonalAdjust()));
                        else
                            nextIrrigationText += StringUtils.formatRunTimeStrLong(event.getTotalDuration());
                    }

                    binding.textView4.setText(nextIrrigationText);

                } else {
                    binding.textView4.setText(context.getString(R.string.no_more_events));
                }
                binding.textView4.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.lightGray));
                binding.textView4.setClickable(false);
            } else {
                binding.textView3.setText(context.getString(R.string.nextIrrigation));
                binding.textView4.setText(context.getString(R.string.no_more_events));
                binding.textView4.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.lightGray));
                binding.textView4.setClickable(false);
            }

            // Setting the switch can fire sensorListener, which writes the same value back into
            // rainSensor.
            binding.toggleButton1.setChecked(rainSensor);

            if(rainSensor){
                binding.textView8.setTextAppearance(R.style.boldText);
                binding.textView9.setTextAppearance(R.style.normalText);

                // The red icon and warning text appear only when the sensor is tripped and no
                // station is running.
                if(sensorTripped && activeStationIds == null){
                    binding.imageView3.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(context, R.drawable.rain_sensor_icon_red));

                    binding.textView2.setVisibility(View.VISIBLE);
                }
            }
            else{
                binding.textView8.setTextAppearance(R.style.normalText);
                binding.textView9.setTextAppearance(R.style.boldText);
                binding.imageView3.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(context, R.drawable.rain_sensor_icon_green));
                binding.textView2.setVisibility(View.INVISIBLE);
            }

            // The delay slider covers 0 to 14 days and shows the adapter's current snooze value.
            binding.textView13.setText(getSnoozeText());
            binding.seekBar2.setMax(14);
            binding.seekBar2.setProgress(snooze);

            binding.tabButton.setText(context.getString(irrigationAuto? R.string.turnControllerOff : R.string.turnControllerOn));
            binding.toggleButton2.setChecked(weatherCorrection);

            // The inverse of seasonalListener's mapping. For program-based controllers, progress
            // is sa/5-1, so 100 gives 19. For others, progress is ((sa+90)*19)/190, so -90 gives
            // 0, 0 gives 9 and 100 gives 19. Integer division rounds values between steps down.
            if(controller.getType().isProgramBased()){
                binding.seekBar1.setMax(39);
                binding.seekBar1.setProgress(seasonalAdjust / 5 - 1);
            }
            else{
                binding.seekBar1.setMax(19);
                binding.seekBar1.setProgress(((seasonalAdjust + 90) * 19) / 190);
            }

            binding.textView7.setText(StringUtils.formatSeasonalAdjust(language, seasonalAdjust, true));

            // While weather correction is on, the manual seasonal slider is locked.
            if(weatherCorrection){
                binding.seekBar1.setEnabled(false);
            }

            // Uses the same RSSI thresholds as bindSignal, but with the panel's own icons and a
            // two-line label.
            int rssi = controller.getControllerInfo().getNetworkInfo().getRssi();
            binding.textView5.setText("RSSI\n" + rssi + " dBm");

            if(rssi == 0){
                binding.imageView5.setImageResource(R.drawable.rssi_no);
                String signal = String.format("%s\n%s", context.getString(R.string.controller_signal_strength), context.getString(R.string.no_signal));
                binding.textView11.setText(signal);
            }
            else if(rssi >= -65){
                binding.imageView5.setImageResource(R.drawable.rssi_strong);
                String signal = String.format("%s\n%s", context.getString(R.string.controller_signal_strength), context.getString(R.string.strong_signal));
                binding.textView11.setText(signal);
            }
            else if(rssi > -71){
                binding.imageView5.setImageResource(R.drawable.rssi_medium);
                String signal = String.format("%s\n%s", context.getString(R.string.controller_signal_strength), context.getString(R.string.medium_signal));
                binding.textView11.setText(signal);
            }
            else if(rssi <= -71){
                binding.imageView5.setImageResource(R.drawable.rssi_weak);
                String signal = String.format("%s\n%s", context.getString(R.string.controller_signal_strength), context.getString(R.string.weak_signal));
                binding.textView11.setText(signal);
            }

            // A zip code pushed in through setZipCode wins over the controller's stored one. The
            // stored one is formatted together with its country code.
            if(this.getAdapter().zipCode != null) {

                binding.includedLayout.textView1.setText(this.getAdapter().zipCode);
            } else {
                if(controller.getControllerInfo().getZipCode()!=null)
                    binding.includedLayout.textView1.setText(CountryCodes.formatZipCodeForDisplay(controller.getControllerInfo().getCountryCode(), controller.getControllerInfo().getZipCode()));
            }


            // Each of the five forecast slots takes the next entry from firstItem onward, if that
            // entry exists and has a timestamp. Slots left unfilled get "not available", no image
            // (resource 0) and an empty range, so a slot never keeps a forecast from an earlier
            // bind.
            boolean day1 = false;
            boolean day2 = false;
            boolean day3 = false;
            boolean day4 = false;
            boolean day5 = false;

            if(weatherData != null) {
                if(weatherData.length > firstItem) {
                    wwd = weatherData[firstItem];
                    if (wwd.getDateTime() > 0) {
                        day1 = true;
                        binding.includedLayout.textView2.setText(wwd.getDateTimeString());
                        binding.includedLayout.imageView1.setImageResource((wwd.getIconAsImageRef()));
                        binding.includedLayout.textView3.setText(wwd.getFormattedHighLow(metricUnits));
                    }
                }
                if(weatherData.length > firstItem + 1) {
                    wwd = weatherData[firstItem + 1];
                    if (wwd.getDateTime() > 0) {
                        day2 = true;
                        binding.includedLayout.textView4.setText(wwd.getDateTimeString());
                        binding.includedLayout.imageView2.setImageResource((wwd.getIconAsImageRef()));
                        binding.includedLayout.textView5.setText(wwd.getFormattedHighLow(metricUnits));
                    }
                }
                if(weatherData.length > firstItem + 2) {
                    wwd = weatherData[firstItem + 2];
                    if (wwd.getDateTime() > 0) {
                        day3 = true;
                        binding.includedLayout.textView6.setText(wwd.getDateTimeString());
                        binding.includedLayout.imageView3.setImageResource((wwd.getIconAsImageRef()));
                        binding.includedLayout.textView7.setText(wwd.getFormattedHighLow(metricUnits));
                    }
                }
                if(weatherData.length > firstItem + 3) {
                    wwd = weatherData[firstItem + 3];
                    if (wwd.getDateTime() > 0) {
                        day4 = true;
                        binding.includedLayout.textView8.setText(wwd.getDateTimeString());
                        binding.includedLayout.imageView4.setImageResource((wwd.getIconAsImageRef()));
                        binding.includedLayout.textView9.setText(wwd.getFormattedHighLow(metricUnits));
                    }
                }
                if(weatherData.length > firstItem + 4) {
                    wwd = weatherData[firstItem + 4];
                    if (wwd.getDateTime() > 0) {
                        day5 = true;
                        binding.includedLayout.textView10.setText(wwd.getDateTimeString());
                        binding.includedLayout.imageView5.setImageResource((wwd.getIconAsImageRef()));
                        binding.includedLayout.textView11.setText(wwd.getFormattedHighLow(metricUnits));
                    }
                }

            }


            if(!day1) {
                binding.includedLayout.textView2.setText(context.getString(R.string.notAvailable));
                binding.includedLayout.imageView1.setImageResource(0);
                binding.includedLayout.textView3.setText("");
            }

            if(!day2) {
                binding.includedLayout.textView4.setText(context.getString(R.string.notAvailable));
                binding.includedLayout.imageView2.setImageResource(0);
                binding.includedLayout.textView5.setText("");
            }

            if(!day3) {
                binding.includedLayout.textView6.setText(context.getString(R.string.notAvailable));
                binding.includedLayout.imageView3.setImageResource(0);
                binding.includedLayout.textView7.setText("");
            }

            if(!day4) {
                binding.includedLayout.textView8.setText(context.getString(R.string.notAvailable));
                binding.includedLayout.imageView4.setImageResource(0);
                binding.includedLayout.textView9.setText("");
            }

            if(!day5) {
                binding.includedLayout.textView10.setText(context.getString(R.string.notAvailable));
                binding.includedLayout.imageView5.setImageResource(0);
                binding.includedLayout.textView11.setText("");
            }
            this.binding.executePendingBindings();

        }



        /**
         * Forwards the power-button tap with position 0; the listener decides what turning
         * irrigation on or off means.
         */
        private void onIrrigationToggle(View v) {
            listener.onAction(v, 0, ActionType.IRRIGATION_TOGGLE);
        }

        /**
         * Sends one analytics event per tab shown; the first tab (linearLayout1) sends none.
         */
        private void onTabDisplayed(View v){

            if(v == binding.linearLayout8){
                ZaltaTro.sendAnalyticsEvent(AnalyticsScreens.displayScreen, "WiFi Tab displayed");
            } else if(v == binding.linearLayout5){
                ZaltaTro.sendAnalyticsEvent(AnalyticsScreens.displayScreen, "Seasonal Adjust Tab displayed");
            } else if(v == binding.linearLayout7){
                ZaltaTro.sendAnalyticsEvent(AnalyticsScreens.displayScreen, "Weather Forecast Tab displayed");
            } else if(v == binding.linearLayout3){
                ZaltaTro.sendAnalyticsEvent(AnalyticsScreens.displayScreen, "Rain Sensor Tab displayed");
            } else if(v == binding.linearLayout6){
                ZaltaTro.sendAnalyticsEvent(AnalyticsScreens.displayScreen, "Delay Watering Tab displayed");
            }
        }

        /**
         * Gives the listeners a plain reference to the outer adapter for writing its shared
         * fields.
         */
        final ControllerEditAdapter getAdapter() {
            return ControllerEditAdapter.this;
        }
    }

    /**
     * Writes name edits into the adapter's controller and persists them through
     * ControllerManager.updateController, but only when the text differs from the stored name.
     * Setting the field to the current name therefore causes no write.
     */
    protected class NameTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String name = s.toString();
            if ((controller != null) && (!name.equals(controller.getName()))) {
                controller.setName(s.toString());
                controller.setName(controller.getName());
                ControllerManager.getInstance().updateController(controller);
            }
        }

    }

    /**
     * The meaning of position depends on the action: a program or station id, a list index after
     * the headers, or 0/1 for the requested switch state.
     */
    public interface OnItemActionListener {
        void onAction(View v, int position, ActionType actionType);
    }

    /**
     * Common base class, so onCreateViewHolder and bindViewHolder can handle all three card
     * holders through one type.
     */
    public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

        public BaseViewHolder(View view) {
            super(view);
        }

    }

    /**
     * Looked up once by id in the constructor and replaced only through setController.
     */
    protected RBController controller;
    protected Context context;
    /**
     * Number of the program the controller reports as active; 0 is treated as no specific program
     * when program cards enable their advance button.
     */
    protected int activeProgram;
    /**
     * Numbers of the running stations; null means none are running. Filled by setActiveStations,
     * or locally by runStation when the user starts or stops a station.
     */
    protected int[] activeStationIds;
    /**
     * Delay in days, taken from the controller at load and changed by the delay slider or
     * setSnooze.
     */
    protected int snooze;
    /**
     * For program-based controllers this holds the percentage itself (5 to 200 on the slider). For
     * others it holds an offset (-90 to 100), and getSeasonalAdjust adds 100 back.
     */
    protected int seasonalAdjust;
    protected String language;
    protected boolean irrigationAuto = true;
    protected boolean metricUnits = true;
    protected boolean weatherCorrection;
    protected boolean rainSensor;
    protected boolean sensorTripped;
    protected boolean learningFlow = false;
    protected boolean flowLearned = false;
    protected boolean autoSwitchOn = true;
    /**
     * The controller's own clock, used to pick the current forecast and the next irrigation event
     * instead of the phone's time.
     */
    protected DateTime controllerTime;
    protected ControllerDetailPresenter presenter;
    protected String zipCode = null;
    protected String weatherError = null;

    /**
     * Shown under a single running station's name only when it is nonzero.
     */
    protected int remainingTime;

    protected ControllerEditAdapter.OnItemActionListener listener;

    private static final String TAG = "ControllerEditAdapter";

    /**
     * The context also serves as the Activity passed to presenter commands, since the card holders
     * cast it to Activity. The language string feeds every seasonal-adjust label.
     */
    public ControllerEditAdapter(final Context context, long controllerId) {

        this.context = context;
        this.language = context.getString(R.string.lang);

        loadController(controllerId);

    }

    @Override
    public void setAutoSwitch(boolean autoSwitchOn){
        this.autoSwitchOn = autoSwitchOn;
    }

    /**
     * Copies the controller's sensor, seasonal, delay and weather settings into the adapter
     * fields; later changes arrive through the setters. With a null controller the fields keep
     * their defaults and getItemCount returns 0.
     */
    private void loadController(long controllerId) {

        controller = ControllerManager.getInstance().getController(controllerId);

        if(controller != null) {
            this.rainSensor = controller.isRainSensor();
            this.seasonalAdjust = controller.getSeasonalAdjustForDisplay();
            this.snooze = controller.getSnooze();
            this.weatherCorrection = controller.isWeatherCorrectionEnabled();

            try {
                // The controller time is minutes past midnight, so 615 gives 10:15. An hour that
                // withTime rejects, such as 24 from a value of 1440 or more, throws and sends
                // control to the fallback below.
                controllerTime = controller.getControllerInfo().getDateAsDateTime().withTime((int) controller.getControllerInfo().getTime() / 60, (int) controller.getControllerInfo().getTime() % 60, 0, 0);
                Log.d(TAG, "(Adapter) Controller time set to: " + controllerTime);

            } catch(Exception ex) {
                // fall back to hour 3 when the controller time cannot be applied
                controllerTime = controller.getControllerInfo().getDateAsDateTime().withTime(3, (int) controller.getControllerInfo().getTime() % 60, 0, 0);
            }
        }

    }

    @Override
    public void setWeatherCorrection(boolean weatherCorrection){
        this.weatherCorrection = weatherCorrection;
    }

    /**
     * The reason no weather is shown (no weather on AP, weather server timeout ...); it stands in
     * for "not available" on the weather lines.
     */
    @Override
    public void setWeatherError(String message) {
        this.weatherError = message;
    }

    @Override
    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    /**
     * Layout resource ids double as view types: position 0 is the info card, 1 is the tab card and
     * every later position is a program card.
     */
    @Override
    public int getItemViewType(int pos) {
        if (pos == 0) {
            return R.layout.controller_edit_info_card;
        }
        if(pos == 1){
            return R.layout.controller_edit_tab_card;
        }
        return R.layout.controller_edit_program_card;
    }

    /**
     * Inflates the binding that matches the view type from getItemViewType, without attaching it
     * to the parent, as RecyclerView requires.
     */
    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == R.layout.controller_edit_info_card) {
            return new ControllerInfoViewHolder(ControllerEditInfoCardBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
        }

        if (viewType == R.layout.controller_edit_tab_card) {
            return new TabViewHolder(ControllerEditTabCardBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
        }

        return new ControllerEditAdapter.ProgramViewHolder(ControllerEditProgramCardBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
    }

    /**
     * Delegates to bindViewHolder, which picks the holder type by position rather than by view
     * type.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        this.bindViewHolder((BaseViewHolder) holder, pos);
    }

    @Override
    public boolean isWeatherCorrection() {
        return weatherCorrection;
    }

    /**
     * Two header cards plus one card per enabled program, or per enabled station on other
     * controllers. For example, four enabled programs give 6 items.
     */
    @Override
    public int getItemCount() {
        if(controller != null){
            return controller.getType().isProgramBased() ? getHeaderCount() + ((RBProgramBasedController)controller).getEnabledPrograms().size() :
                    getHeaderCount() + controller.getEnabledStations().size();
        }

        return 0;
    }

    public void setListener(ControllerEditAdapter.OnItemActionListener listener) {
        this.listener = listener;
    }

    public RBController getController() {
        return controller;
    }

    /**
     * Every position-to-index conversion subtracts this value, so it must match the two fixed
     * header positions in getItemViewType and bindViewHolder.
     */
    public int getHeaderCount() {
        return 2;
    }

    /**
     * 1 and 2 days have their own strings; any other value, including 0, goes through the days
     * format with the count.
     */
    public String getSnoozeText(){

        String labelText;
        if(snooze == 1){
            labelText = context.getString(R.string.todayCaps);
        }
        else if(snooze == 2){
            labelText = context.getString(R.string.todayAndTomorrow);
        }
        else{
            labelText = context.getString(R.string.days, snooze);
        }

        return labelText;
    }

    @Override
    public void setPresenter(ControllerDetailPresenter presenter) {
        this.presenter = presenter;
    }
    @Override
    public void setActiveStations(int[] stationIds) {
        activeStationIds = stationIds;

    }

    @Override
    public boolean getIrrigationStateAuto(){
        return irrigationAuto;
    }

    @Override
    public void setIrrigationStateAuto(boolean state){

        irrigationAuto = state;
    }

    @Override
    public boolean isRainSensor() {
        return rainSensor;
    }

    @Override
    public void setSensorOn(boolean sensorOn) {
        this.rainSensor = sensorOn;
    }

    @Override
    public void setSensorTripped(boolean showRainSensorAlarm) {

        this.sensorTripped = showRainSensorAlarm;
    }

    /**
     * Converts the stored value back to the controller's scale: program-based values pass through
     * unchanged, and others add 100, so a stored -20 becomes 80.
     */
    @Override
    public int getSeasonalAdjust() {
        if(controller.getType().isProgramBased()){
            return seasonalAdjust;
        }
        else{
            return seasonalAdjust + 100;
        }
    }

    /**
     * Stored as given, without the +100 shift that getSeasonalAdjust applies, so callers pass the
     * value on the same scale as the field.
     */
    @Override
    public void setSeasonalAdjust(int seasonalAdjust) {

        this.seasonalAdjust = seasonalAdjust;

    }

    /**
     * Replaces the reference only; the fields copied in loadController are not refreshed from the
     * new controller.
     */
    @Override
    public void setController(RBController controller) {
        this.controller = controller;

    }

    @Override
    public void setSnooze(int snooze) {
        this.snooze = snooze;
    }

    @Override
    public void setActiveProgram(int activeProgram) {
        this.activeProgram = activeProgram;

    }

    @Override
    public void setLearningFlow(boolean learningFlow) {
        this.learningFlow = learningFlow;
    }

    public boolean isLearningFlow(){
        return learningFlow;
    }

    @Override
    public void setFlowLearned(boolean flowLearned) {
        this.flowLearned = flowLearned;

    }

    public boolean isAutoOn() {
        return autoSwitchOn;
    }

    @Override
    public int getSnooze() {
        return snooze;
    }

    /**
     * Returns the live array, so a null result means no stations are marked running.
     */
    @Override
    public int[] getActiveStations(){ return activeStationIds;}

    @Override
    public void setRemainingTime(int remainingTime) {
        this.remainingTime = remainingTime;
    }

    /**
     * Kinds of card interaction reported through OnItemActionListener.
     */
    protected enum ActionType {
        EDIT, DELETE, CAMERA, SEASONAL_BUTTON, SEASONAL_LAYOUT, NEXT_IRRIGATION_OFF, IRRIGATION_TOGGLE, CONTROLLER_SWITCH;
    }

    /**
     * Casts by position, so the holder type must match what getItemViewType gave for that same
     * position.
     */
    public void bindViewHolder(ControllerEditAdapter.BaseViewHolder holder, int position) {

        if (position == 0) {
            ((ControllerInfoViewHolder) holder).bind(controller, position);
        } else if( position == 1){
            ((TabViewHolder)holder).bind(controller, position);
        } else {

            ((ProgramViewHolder) holder).bind(controller, position);
        }
    }



    /**
     * Linear scan of the running station numbers; a null array means no station is active.
     */
    protected boolean isStationActive(int stationNumber){

        if(activeStationIds != null){
            for(int stnNum : activeStationIds){
                if(stnNum == stationNumber){
                    return true;
                }
            }
        }

        return false;

    }

    /**
     * Uses the same thresholds as bindSignal and shows them in a dialog that cannot be cancelled,
     * for example the signal word followed by "RSSI -68 dBm". The initial no-signal text is
     * replaced in every branch.
     */
    public void showSignalStrength(int rssi){
        String signal = context.getString(R.string.no_signal);

        if (rssi == 0) {
            signal = context.getString(R.string.no_signal);
        } else if (rssi >= -65){
            signal = context.getString(R.string.strong_signal);
        } else if (rssi > -71) {
            signal = context.getString(R.string.medium_signal);
        } else if (rssi <= -71) {
            signal = context.getString(R.string.weak_signal);
        }

        String message = String.format("%s \nRSSI %d dBm", signal, rssi);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.controller_signal_strength));
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("OK", (dialog, which) -> {
            ignoreDialogClick(dialog, which);
        });
        // Tapping OK dismisses the dialog through the AlertDialog's default button handling; the
        // callback itself does nothing.
        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Empty handler, so the positive button only closes the dialog.
     */
    private static void ignoreDialogClick(final DialogInterface dialog, final int which) {

    }

    /**
     * Static, so it takes the adapter to reach its context. A value of 0 gives a flat grey
     * background, and any other value gives the bordered ripple drawable.
     */
    private static void setButtonStyle(final ControllerEditAdapter adapter, final Button button, int value) {
        if (value == 0) {
            button.setBackgroundColor(androidx.core.content.ContextCompat.getColor(adapter.context, R.color.lightGray));
        } else {
            button.setBackground(androidx.core.content.ContextCompat.getDrawable(ZaltaTroApplication.getContext(), R.drawable.custom_bordered_ripple));
        }
    }
}
