/*
 * Lists the stations of the controller field as RecyclerView rows showing each station's name and
 * cycle/soak minutes. Button taps and toggle changes are forwarded to listener together with the
 * row's station. controller must be set before the adapter is used, because the count, the binding
 * and every handler read controller.getStations() at call time. When listener is null, events are
 * dropped. Each view holder keeps the position it was last bound to, and its handlers look up the
 * station at that index when an event fires.
 */
package com.zaltatro.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zaltatro.R;
import com.zaltatro.rainbirdlib.common.ZaltaTroApplication;
import com.zaltatro.rainbirdlib.model.RBController;
import com.zaltatro.rainbirdlib.model.RBFlow;
import com.zaltatro.rainbirdlib.model.RBStation;

public class StationListAdapter extends RecyclerView.Adapter
{

   /**
    * Each click method receives the tapped button and the station of the row it belongs to.
    */
   public interface StationActionListener {
      void onProgrammedRateClick(Button button, RBStation station);
      void onAdjustedRateClick(Button button, RBStation station);
      void onMinSoakClick(Button button, RBStation station);
      void onMaxCycleClick(Button button, RBStation station);
      void onCycleSoakToggled(RBStation station, boolean toggleOn);
   }
   /**
    * May be null, in which case taps and toggles are ignored.
    */
   public StationActionListener listener;
   public RBController controller;
   public StationListAdapter() { }

   @Override
   public int getItemCount()
   {
      // The size is read from the controller on every call; nothing is cached in the adapter.
      return controller.getStations().size();
   }

   @Override
   public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
   {
      RBStation station = controller.getStations().get(position);
      // The cast holds because onCreateViewHolder only creates CycleSoakViewHolder instances.
      CycleSoakViewHolder h = (CycleSoakViewHolder) holder;
      // Saved so the holder's handlers can look up the station later; the value is the position at
      // bind time.
      h.position = position;

      h.zoneText.setText(station.getName());
      RBFlow flow = station.getFlow();
      // Both the title and data rows are hidden when cycle/soak is off for this station.
      h.cycleSoakTitleRow.setVisibility(flow.isCycleSoakEnabled() ? View.VISIBLE:View.GONE);
      h.cycleSoakDataRow.setVisibility(flow.isCycleSoakEnabled() ? View.VISIBLE:View.GONE);
      // The listener is detached while the stored state is shown, so binding reports nothing.
      h.cycleToggle.setOnCheckedChangeListener(null);
      h.cycleToggle.setChecked(flow.isCycleSoakEnabled());
      h.cycleToggle.setOnCheckedChangeListener(h);
      // R.string.min is a format pattern filled with the minute value: cycleMinutes for the
      // max-cycle button and soakMinutes for the min-soak button.
      h.maxCycleButton.setText(String.format(ZaltaTroApplication.getContext().getString(R.string.min),flow.cycleMinutes));
      h.minSoakButton.setText(String.format(ZaltaTroApplication.getContext().getString(R.string.min),flow.soakMinutes));
   }

   @NonNull
   @Override
   public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
   {
      // Create a new view.
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      View stationView = inflater.inflate(R.layout.cycle_soak_item, parent, false);
      return new CycleSoakViewHolder(stationView);
   }

   /**
    * The holder is the click and checked-change listener for its own widgets, so one object
    * handles every control in a row and knows the row's position.
    */
   public class CycleSoakViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
   {
      public Button programmedRateButton;
      public Button adjustedRateButton;
      public ToggleButton cycleToggle;
      public TextView zoneText;
      public Button maxCycleButton;
      public Button minSoakButton;
      public TableRow cycleSoakTitleRow;
      public TableRow cycleSoakDataRow;
      public int position;
      public CycleSoakViewHolder(View stationView)
      {
         super(stationView);
         programmedRateButton = stationView.findViewById(R.id.programmedRateButton);
         adjustedRateButton = stationView.findViewById(R.id.adjustedRateButton);
         cycleToggle = stationView.findViewById(R.id.cycleToggle);
         zoneText = stationView.findViewById(R.id.zoneTextView);
         maxCycleButton = stationView.findViewById(R.id.maxCycleButton);
         minSoakButton = stationView.findViewById(R.id.minSoakButton);
         cycleSoakTitleRow = stationView.findViewById(R.id.cycleSoakTitleRow);
         cycleSoakDataRow = stationView.findViewById(R.id.cycleSoakDataRow);
         programmedRateButton.setOnClickListener(this);
         adjustedRateButton.setOnClickListener(this);
         // Set here and then cleared and reattached on every bind.
         cycleToggle.setOnCheckedChangeListener(this);
         maxCycleButton.setOnClickListener(this);
         minSoakButton.setOnClickListener(this);

      }
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
         // The identity check ignores checked-change events from any other compound button.
         if ((listener != null) && (buttonView == cycleToggle))
            listener.onCycleSoakToggled(controller.getStations().get(position), isChecked);
      }

      @Override
      public void onClick(View view)
      {
         if (listener != null)
         {
            // The cast is made before the identity checks. Every view registered with this click
            // listener is a Button, so the cast holds.
            Button b = (Button) view;
            if (view == programmedRateButton)
               listener.onProgrammedRateClick(b, controller.getStations().get(position));
            else if (view == adjustedRateButton)
               listener.onAdjustedRateClick(b, controller.getStations().get(position));
            else if (view == minSoakButton)
               listener.onMinSoakClick(b, controller.getStations().get(position));
            else if (view == maxCycleButton)
               listener.onMaxCycleClick(b, controller.getStations().get(position));
         }
      }
   }
}
