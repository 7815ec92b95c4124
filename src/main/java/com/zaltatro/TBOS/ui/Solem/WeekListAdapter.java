/*
 * Lists one row per entry of a boolean array. Each row shows a checkbox set from that entry and a
 * day title. The title's string resource is found at runtime by the day name at the same position.
 * Rows reuse their views through a Holder kept in the view tag.
 */
package com.zaltatro.TBOS.ui.Solem;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zaltatro.R;

public class WeekListAdapter extends ArrayAdapter<int[]> {
	private final static String[] weekDays = {
			"Lundi",
			"Mardi",
			"Mercredi",
			"Jeudi",
			"Vendredi",
			"Samedi",
			"Dimanche"
	};

	private final Context mContext;
	private final int mLayoutResourceId;
	private boolean[] mSelectedDays;
	

	/**
	 * The array is stored without copying, so changes made by the caller show up on the next
	 * redraw.
	 */
	public WeekListAdapter(Context context, int layoutResourceId, boolean[] selectedDays) {
		super(context, layoutResourceId);
		this.mContext = context;
		this.mLayoutResourceId = layoutResourceId;
		this.mSelectedDays = selectedDays;
	}

	@Override
	public int getCount() {
		// The count comes from the flag array, not from ArrayAdapter's own list, which the
		// constructor leaves empty.
		return this.mSelectedDays.length;
	}

	@Override
	public View getView(final int positionIndex, View convertView, ViewGroup parent) {

		View row = convertView;
		final Holder holder;
		// A new row is inflated only when no recycled view is offered; otherwise its Holder is
		// taken from the tag.
		if (row == null) {
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
			holder = new Holder();
			row = inflater.inflate(mLayoutResourceId, parent, false);
			holder.dayCheckBox = (CheckBox) row.findViewById(R.id.daySwitch);
			holder.tvTitle = (TextView) row.findViewById(R.id.titleTextView);
			row.setTag(holder);
		} else {
			holder = (Holder) row.getTag();
		}
		holder.dayCheckBox.setChecked(mSelectedDays[positionIndex]);
		
		// The name at this position is used as a string resource name, so row 0 shows the resource
		// named Lundi. The checkbox only mirrors the flag and gets no listener here.
		int days_strId = mContext.getResources().getIdentifier(weekDays[positionIndex], "string", mContext.getPackageName());
		holder.tvTitle.setText(days_strId);
		
		return row;
	}
	
	public void setSelectedDays(boolean[] days) {
		this.mSelectedDays = days;
	}

	static class Holder {
		CheckBox dayCheckBox;
		TextView tvTitle;
	}
}
