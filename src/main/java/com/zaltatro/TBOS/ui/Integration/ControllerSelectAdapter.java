/*
 * Lists controller types in a RecyclerView and reports a tapped row's type through
 * ControllerSelectCallback. Each row holder stores the type bound to it, so a click passes that
 * type back to the callback. Binding picks the row's label and image from the type, with special
 * cases for ST8X_WF, the CBOS_BT variants and ARC8.
 */
package com.zaltatro.TBOS.ui.Integration;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zaltatro.R;
import com.zaltatro.rainbirdlib.controllerType.ControllerType;

import java.util.ArrayList;

public class ControllerSelectAdapter extends RecyclerView.Adapter<ControllerSelectAdapter.SelectViewHolder> {
    /**
     * Row holder; its type field is set on each bind and read when the row is tapped.
     */
    public static class SelectViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        ImageView photo;
        TextView name;
        ControllerType type;
        ControllerSelectCallback callback;

        public SelectViewHolder(View itemView, ControllerSelectCallback callback) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            photo = itemView.findViewById(R.id.photo);
            this.callback = callback;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // type is only set by onBindViewHolder, so a click relies on the holder having been
            // bound.
            Log.d("ControllerSelector", String.format("Selected controller type: %s", type.name()));
            callback.onControllerSelected(type);
        }
    }

    ArrayList<ControllerType> cList;
    ControllerSelectCallback callback;
    public ControllerSelectAdapter(ArrayList<ControllerType> c, ControllerSelectCallback callback){
        this.cList = c;
        this.callback = callback;
    }

    @Override
    public int getItemCount() {
        return cList.size();
    }

    public interface ControllerSelectCallback {
        void onControllerSelected(ControllerType type);
    }

    @Override
    public SelectViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.controller_selection_row,viewGroup, false);
        return new SelectViewHolder(itemView, callback);
    }

    @Override
    public void onBindViewHolder(SelectViewHolder holder, int i) {
        ControllerType ct = cList.get(i);
        holder.type = ct;
        // Reassigns the callback on every bind so a recycled holder always reports to this
        // adapter's callback.
        holder.callback = callback;
        // Default label: the enum name with underscores as hyphens, for example ST8X_WF becomes
        // "ST8X-WF".
        holder.name.setText(ct.toString().replace("_", "-"));
        if (ct == ControllerType.ST8X_WF) {
            // ST8X_WF is relabelled "ST8X-WiFi" and uses the image of ST8X_WF2 rather than its
            // own.
            holder.name.setText(ct.toString().replace("_", "-").replace("WF", "WiFi"));
            holder.photo.setImageResource(ControllerType.ST8X_WF2.getImageResource());
        } else if (ct == ControllerType.CBOS_BT || ct == ControllerType.CBOS_BT_2 || ct == ControllerType.CBOS_BT_4 || ct == ControllerType.CBOS_BT_6) {
            Activity activity = (Activity) callback;
            // The CBOS_BT variants are labelled by their series name, not by the enum name.
            holder.name.setText(ct.getSeries().toString().replace("_", "-"));
            holder.photo.setImageResource(ct.getImageResource());
        } else if (ct == ControllerType.ARC8) {
            // Formats the series into the R.string.series text; callback is cast to Activity to
            // read the string, so for ARC8 rows the callback must be an Activity.
            holder.name.setText(String.format(((Activity) callback).getString(R.string.series), ct.getSeries().toString().replace("_","-")));
            holder.photo.setImageResource(ct.getImageResource());
        } else {
            holder.photo.setImageResource(ct.getImageResource());
        }
    }

}
