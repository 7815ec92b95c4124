/*
 * Shows a settings screen of four stacked lists whose adapters read from and write straight into
 * the controller returned by SolemControllers.getCpyController(), so edits change that object in
 * place and nothing is saved from this screen. Monthly budgets are edited with seek bars and
 * per-station master valve and sensor flags with switches. A calendar day off is picked in a date
 * dialog opened from the third list, and the fourth list only displays sensor and flow settings.
 * When the org controller reports IQ functionalities disabled, onCreate hides lists two to four
 * and the second title.
 */
package com.zaltatro.TBOS.ui.Solem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.zaltatro.R;
import com.zaltatro.TBOS.ui.Solem.uiHelpers.NonScrollableListView;
import com.zaltatro.rainbirdlib.Solem.integration.SolemControllers;
import com.zaltatro.rainbirdlib.Solem.model.SolemTBOSController;
import com.zaltatro.rainbirdlib.model.RBStation;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class AdvancedActivity extends WFBLActivity {

    /**
     * The activity itself, kept so the anonymous list and dialog listeners can build the date
     * dialog and read strings and colours.
     */
    protected Context mContext;

    protected NonScrollableListView mSection1List;
    protected NonScrollableListView mSection2List;
    protected NonScrollableListView mSection3List;
    protected NonScrollableListView mSection4List;

    protected TextView mSection1Title;
    protected TextView mSection2Title;
    protected TextView mSection3Title;

    /**
     * Held as fields so the date dialog's buttons can call notifyDataSetChanged on the section 3
     * adapter after changing the day off.
     */
    protected Section1Adapter mSection1Adapter;
    protected Section2Adapter mSection2Adapter;
    protected Section3Adapter mSection3Adapter;
    protected Section4Adapter mSection4Adapter;

    /**
     * Has the View-argument signature of a layout click handler; it only goes back and reverts
     * nothing, because the adapters have already written their changes into the controller.
     */
    public void cancelButtonClick(View view) { this.onBackPressed(); }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_advanced);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);

        // Must be assigned before any row can be tapped, since the day-off dialog below is built
        // with it.
        mContext = this;

        ((TextView) findViewById(R.id.toolbarTitle)).setText(this.getResources().getString(R.string.seasonalAdjust));
        ((Button) findViewById(R.id.cancelButton)).setText(this.getResources().getString(R.string.back));
        ((Button) findViewById(R.id.saveButton)).setVisibility(View.INVISIBLE);

        // Each section below is built the same way: find the list, give it an adapter bound to the
        // copy controller, then set the title where one exists.
        this.mSection1List = (NonScrollableListView) findViewById(R.id.section1);
        this.mSection1Adapter = new Section1Adapter(this, R.layout.seekbar_listitem, SolemControllers.getCpyController());
        this.mSection1List.setAdapter(this.mSection1Adapter);
        this.mSection1Title = (TextView) findViewById(R.id.section1title);
        this.mSection1Title.setText(R.string.seasonalAdjust);

        this.mSection2List = (NonScrollableListView) findViewById(R.id.section2);
        this.mSection2Adapter = new Section2Adapter(this, R.layout.custom_listitem, SolemControllers.getCpyController());
        this.mSection2List.setAdapter(this.mSection2Adapter);
        this.mSection2Title = (TextView) findViewById(R.id.section2title);
        this.mSection2Title.setText(R.string.outputsConfiguration);

        this.mSection3List = (NonScrollableListView) findViewById(R.id.section3);
        this.mSection3Adapter = new Section3Adapter(this, R.layout.custom_listitem, SolemControllers.getCpyController());
        this.mSection3List.setAdapter(this.mSection3Adapter);

        // Tapping the single day-off row opens a date dialog preset to today; the date is read
        // from its DatePicker only when OK is pressed, which is why onDateSet does nothing.
        this.mSection3List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DatePickerDialog dateDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        // Nothing...
                    }
                }, Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
                dateDialog.setButton(DialogInterface.BUTTON_POSITIVE, mContext.getString(R.string.tbos_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // DatePicker days run 1–31, so the cast to byte keeps the value unchanged.
                        SolemControllers.getCpyController().setCalendarDayOff_day((byte) dateDialog.getDatePicker().getDayOfMonth());
                        // DatePicker months run 0–11, so one is added: picking 5 March stores day
                        // 5 and month 3, which Section3Adapter turns back into index 2 of the
                        // month names.
                        SolemControllers.getCpyController().setCalendarDayOff_month((byte) (dateDialog.getDatePicker().getMonth()+1));
                        mSection3Adapter.notifyDataSetChanged();
                    }
                });
                dateDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(R.string.annuler), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing...
                    }
                });
                dateDialog.setButton(DialogInterface.BUTTON_NEUTRAL, mContext.getString(R.string.enlever), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // -1 marks the day off as unset; Section3Adapter reads it as 0xFF and
                        // shows the unused label instead of a date.
                        SolemControllers.getCpyController().setCalendarDayOff_day(-1);
                        SolemControllers.getCpyController().setCalendarDayOff_month(-1);
                        mSection3Adapter.notifyDataSetChanged();
                    }
                });
                // The dialog's buttons exist only after show(), so their colours are set
                // afterwards; getButton returns null before that.
                dateDialog.show();
                ((Button) dateDialog.getButton(AlertDialog.BUTTON_NEGATIVE)).setTextColor(ContextCompat.getColor(mContext, R.color.apptheme_color));
                ((Button) dateDialog.getButton(AlertDialog.BUTTON_POSITIVE)).setTextColor(ContextCompat.getColor(mContext, R.color.apptheme_color));
                ((Button) dateDialog.getButton(AlertDialog.BUTTON_NEUTRAL)).setTextColor(ContextCompat.getColor(mContext, R.color.apptheme_color));
            }
        });

        this.mSection4List = (NonScrollableListView) findViewById(R.id.section4);
        this.mSection4Adapter = new Section4Adapter(this, R.layout.custom_listitem, SolemControllers.getCpyController());
        this.mSection4List.setAdapter(this.mSection4Adapter);

        // With these hidden only the monthly budgets remain; the third list has no title field set
        // here, so only the second title is hidden.
        if (!SolemControllers.getOrgController().areIQFunctionalitiesEnabled()) {
            this.mSection2List.setVisibility(View.GONE);
            this.mSection2Title.setVisibility(View.GONE);
            this.mSection3List.setVisibility(View.GONE);
            this.mSection4List.setVisibility(View.GONE);
        }
    }


    /**
     * Twelve rows, one per month index 0–11, each a seek bar over controller.monthlyWaterBudgets
     * in steps of ten percent: progress is budget / 10 and the stored budget is progress * 10. A
     * budget of 80 starts at progress 8, and dragging to 12 shows and stores 120; integer division
     * drops the ones digit when the bar is first set, so 85 also starts at 8.
     */
    protected class Section1Adapter extends ArrayAdapter<String>
    {
        class Holder {
            TextView tvTitle;
            TextView tvInfo;
            SeekBar seekBar;
        }

        protected Context mContext;
        protected SolemTBOSController controller;

        protected Section1Adapter(Context context, int resource, SolemTBOSController cpyCtrl) {
            super(context, resource);
            this.mContext = context;
            this.controller = cpyCtrl;
        }

        @Override
        public int getCount() {
            return 12;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Holder holder;
            if (convertView == null) {
                LayoutInflater inflater = ((Activity) this.mContext).getLayoutInflater();
                holder = new Holder();
                convertView = inflater.inflate(R.layout.seekbar_listitem, parent, false);
                holder.tvTitle = ((TextView) convertView.findViewById(R.id.titleTextView));
                holder.tvInfo = ((TextView) convertView.findViewById(R.id.infoTextView));
                holder.seekBar = (SeekBar) convertView.findViewById(R.id.seekBar);
                // Set before the listener is attached, so this starting position does not trigger
                // the label update; the label is filled from the stored budget at the end of
                // getView.
                holder.seekBar.setProgress(controller.monthlyWaterBudgets[position]/10);
                holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Shows the value the row would store, e.g. progress 11 reads 110 %.
                        holder.tvInfo.setText(String.format("%d %%", progress*10));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // The budget is written only when the finger lifts, not on every progress
                        // step while dragging.
                        controller.monthlyWaterBudgets[position] = seekBar.getProgress()*10;
                    }
                });
                convertView.setTag(holder);
            } else {
                holder = (Section1Adapter.Holder) convertView.getTag();
            }
            // Month names come from the default locale, and getMonths() starts at January, so the
            // row position maps straight to its month.
            DateFormatSymbols dateFormatSymbols = new DateFormatSymbols();
            holder.tvTitle.setText(dateFormatSymbols.getMonths()[position]);
            holder.tvInfo.setText(String.format("%d %%", controller.monthlyWaterBudgets[position]));
            return convertView;
        }
    }


    /**
     * One row per controller station, with two switches that write useMasterValve and
     * sensorEnabled straight back into that station object.
     */
    protected class Section2Adapter extends ArrayAdapter<String>
    {
        class Holder {
            TextView tvTitle;
            SwitchCompat swMasterValve;
            SwitchCompat swSensor;
        }

        protected Context mContext;
        protected SolemTBOSController controller;

        protected Section2Adapter(Context context, int resource, SolemTBOSController cpyCtrl) {
            super(context, resource);
            this.mContext = context;
            this.controller = cpyCtrl;
        }

        @Override
        public int getCount() {
            return this.controller.getStations().size();
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = ((Activity) this.mContext).getLayoutInflater();
                final Holder holder = new Holder();
                convertView = inflater.inflate(R.layout.switches_listitem, parent, false);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.titleTextView);
                holder.swMasterValve = (SwitchCompat) convertView.findViewById(R.id.switchMasterValve);
                holder.swSensor = (SwitchCompat) convertView.findViewById(R.id.switchSensor);
                holder.swSensor.setKeyListener(null);

                // A null or empty station name falls back to the uppercased valve label plus a
                // 1-based number, so position 0 is shown with the number 1.
                String stuff = ((RBStation) controller.getStations().get(position)).getName();
                if (stuff == null || stuff.length() == 0)
                    stuff = AdvancedActivity.this.getString(R.string.valve).toUpperCase() + " " + (position + 1);

                holder.tvTitle.setText(stuff);

                // Checked states are set before the change listeners are attached, so loading the
                // current values does not write them back to the station.
                holder.swMasterValve.setChecked(((RBStation) controller.getStations().get(position)).useMasterValve());
                holder.swSensor.setChecked(((RBStation) controller.getStations().get(position)).isSensorEnabled());

                holder.swMasterValve.setKeyListener(null);

                holder.swMasterValve.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ((RBStation) controller.getStations().get(position)).setUseMasterValve(isChecked);
                    }
                });
                holder.swSensor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ((RBStation) controller.getStations().get(position)).setSensorEnabled(isChecked);
                    }
                });

                // With one station or none the master valve switch is disabled and the layout that
                // contains it is hidden.
                if (controller.getStations().size() <= 1) {
                    holder.swMasterValve.setEnabled(false);
                    ((LinearLayout) holder.swMasterValve.getParent()).setVisibility(View.GONE);
                }

                convertView.setTag(holder);
            } else {
                Holder holder = (Section2Adapter.Holder) convertView.getTag();
            }
            return convertView;
        }
    }


    /**
     * A single row that shows the calendar day off as day and month name, or the unused label when
     * it is unset.
     */
    protected class Section3Adapter extends ArrayAdapter<String>
    {
        class Holder {
            TextView tvTitle;
            TextView tvInfo;
        }

        protected Context mContext;
        protected SolemTBOSController controller;

        protected Section3Adapter(Context context, int resource, SolemTBOSController cpyCtrl) {
            super(context, resource);
            this.mContext = context;
            this.controller = cpyCtrl;
        }

        @Override
        public int getCount() {
            return 1;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                LayoutInflater inflater = ((Activity) this.mContext).getLayoutInflater();
                convertView = inflater.inflate(R.layout.custom_listitem, parent, false);
                holder = new Holder();
                holder.tvTitle = ((TextView) convertView.findViewById(R.id.titleTextView));
                holder.tvInfo = ((TextView) convertView.findViewById(R.id.infoTextView));
                convertView.findViewById(R.id.productImageView).setVisibility(View.GONE);
                convertView.findViewById(R.id.alertImageView).setVisibility(View.GONE);
                holder.tvTitle.setText(AdvancedActivity.this.getString(R.string.calendarDayOff));
                convertView.setTag(holder);
            } else {
                holder = (Section3Adapter.Holder) convertView.getTag();
            }
            // Both values are compared on their low 8 bits, where the -1 written by Remove reads
            // as 0xFF; a date is shown only when neither is 0xFF.
            if ((((int) controller.getCalendarDayOff_day()) & 0xFF) != 0xFF && (((int) controller.getCalendarDayOff_month()) & 0xFF) != 0xFF) {
                DateFormatSymbols dateFormatSymbols = new DateFormatSymbols();
                // The month is stored 1-based, hence the -1 to index the month names: day 5 and
                // month 3 show as "5 March" in an English locale.
                holder.tvInfo.setText(String.format("%d %s", controller.getCalendarDayOff_day(), dateFormatSymbols.getMonths()[controller.getCalendarDayOff_month()-1]));
            } else {
                holder.tvInfo.setText(AdvancedActivity.this.getString(R.string.unused));
            }
            return convertView;
        }
    }


    /**
     * Six fixed read-only rows, chosen by position: sensor type, settling time, flow offset, flow
     * caliber, low threshold and per-station high thresholds.
     */
    protected class Section4Adapter extends ArrayAdapter<String>
    {
        class Holder {
            TextView tvTitle;
            TextView tvInfo;
        }

        protected Context mContext;
        protected SolemTBOSController controller;

        protected Section4Adapter(Context context, int resource, SolemTBOSController cpyCtrl) {
            super(context, resource);
            this.mContext = context;
            this.controller = cpyCtrl;
        }

        @Override
        public int getCount() {
            return 6;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                LayoutInflater inflater = ((Activity) this.mContext).getLayoutInflater();
                convertView = inflater.inflate(R.layout.custom_listitem, parent, false);
                holder = new Holder();
                holder.tvTitle = ((TextView) convertView.findViewById(R.id.titleTextView));
                holder.tvInfo = ((TextView) convertView.findViewById(R.id.infoTextView));
                convertView.findViewById(R.id.productImageView).setVisibility(View.GONE);
                convertView.findViewById(R.id.alertImageView).setVisibility(View.GONE);
                convertView.setTag(holder);
            } else {
                holder = (Section4Adapter.Holder) convertView.getTag();
            }

            switch (position) {
                case 0:
                    holder.tvTitle.setText(AdvancedActivity.this.getString(R.string.sensorType));
                    // Sensor types 0 and 1 have their own labels; every other value is shown as
                    // flowmeter.
                    if (controller.getSensorType() == 0)
                        holder.tvInfo.setText(AdvancedActivity.this.getString(R.string.noSensor));
                    else if (controller.getSensorType() == 1)
                        holder.tvInfo.setText(AdvancedActivity.this.getString(R.string.tbos_rainSensor));
                    else
                        holder.tvInfo.setText(AdvancedActivity.this.getString(R.string.flowmeter));
                    break;
                case 1:
                    holder.tvTitle.setText(AdvancedActivity.this.getString(R.string.settlingTime));
                    holder.tvInfo.setText(controller.getSettlingTime() + " " + AdvancedActivity.this.getString(R.string.m));
                    break;
                case 2:
                    holder.tvTitle.setText(AdvancedActivity.this.getString(R.string.flowOffset));
                    holder.tvInfo.setText(controller.getFlowOffset() + " %");
                    break;
                case 3:
                    holder.tvTitle.setText(AdvancedActivity.this.getString(R.string.flowCaliber));
                    // Two decimals in the default locale, so 2.5 shows as 2.50, or 2,50 where a
                    // comma is the decimal mark, followed by the volume-per-pulse unit strings.
                    holder.tvInfo.setText(String.format("%.2f", controller.getFlowCaliber()) + " " + AdvancedActivity.this.getString(R.string.compactLiter) + "/" + AdvancedActivity.this.getString(R.string.pulse));
                    break;
                case 4:
                    holder.tvTitle.setText(AdvancedActivity.this.getString(R.string.lowThreshold));
                    // Singular label for 0 or 1, plural from 2 up.
                    holder.tvInfo.setText(controller.getLowThreshold() +  " " + (controller.getLowThreshold() <= 1 ? AdvancedActivity.this.getString(R.string.pulse) : AdvancedActivity.this.getString(R.string.pulses)));
                    break;
                case 5:
                    holder.tvTitle.setText(AdvancedActivity.this.getString(R.string.highThresholds));
                    boolean plural = false;
                    String str = "";
                    // Values are joined with a slash over no more entries than both the array
                    // length and the station count allow: thresholds {1, 3, 2} with two stations
                    // give "1/3", and the 3 makes the label plural.
                    for (int i=0; i < controller.stationsHighThreshold.length && i<controller.getStations().size(); ++i) {
                        if (!str.isEmpty())
                            str += "/";
                        str += String.valueOf(controller.stationsHighThreshold[i]);
                        if (controller.stationsHighThreshold[i] > 1)
                            plural = true;
                    }
                    // Singular only when every listed value is at most 1, which includes the case
                    // where no value is listed.
                    holder.tvInfo.setText(str + " " + (plural? AdvancedActivity.this.getString(R.string.pulses) : AdvancedActivity.this.getString(R.string.pulse)));
                    break;
            }

            return convertView;
        }
    }
}
