/*
 * Builds the rows of a Bluetooth help list: two fixed instruction steps followed by one row per
 * scanned device described by a Bundle. getCount adds two to the size of mBundleArray, and getView
 * sends positions 0 and 1 to the instruction layout and every later position to the Bundle at
 * position minus two. setList swaps the device list and setBlType sets the text shown in the
 * device heading. Neither setter notifies the list, so their values show only once rows are next
 * rebuilt.
 */
package com.zaltatro.TBOS.ui.Solem;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zaltatro.R;
import com.zaltatro.rainbirdlib.Solem.ble.Utils;
import com.zaltatro.rainbirdlib.Solem.model.SolemTBOSController;
import com.zaltatro.rainbirdlib.model.ControllerManager;

import java.util.ArrayList;

public class HelpBlAdapter extends ArrayAdapter<ArrayList<Bundle>> {

	private final Context		mContext;
	private String				mBlType;
	private ArrayList<Bundle>	mBundleArray;

	public HelpBlAdapter(Context ctx, int resId, ArrayList<Bundle> objects) {
		super(ctx, resId);
		mContext = ctx;
		mBundleArray =  objects;
	}

	@Override
	public int getCount() {
		// The count comes from mBundleArray rather than the ArrayAdapter's own storage; with 3
		// devices the list has 5 rows, and an empty list still shows the 2 guide rows.
		return mBundleArray.size() + 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast means the adapter only works when built with an Activity context; any other
		// Context throws ClassCastException here.
		LayoutInflater inflater = ((Activity) mContext).getLayoutInflater(); // Activity
																				// parent
																				// must
																				// be
																				// given
																				// as
																				// param
		View rowView;
		// Only row 0 shows the guide title and the settings image; row 1 hides its title and
		// clears its background.
		if (position < 2) {
			rowView = inflater.inflate(R.layout.help_listitem, parent, false);

			// find views
			TextView titleView = (TextView) rowView.findViewById(R.id.titleTextView);
			TextView numberView = (TextView) rowView.findViewById(R.id.numberTextView);
			TextView didacView = (TextView) rowView.findViewById(R.id.didacTextView);
			ImageView didacImageView = (ImageView) rowView.findViewById(R.id.didacImageView);

			// set texts
			if (position == 0) {
				titleView.setText(R.string.guidebl);
			} else {
				titleView.setVisibility(View.GONE);
			}
			numberView.setText(position == 0 ? R.string.onedot : R.string.twodot);
			didacView.setText(position == 0 ? R.string.didacBL1 : R.string.didacBL2);

			// set images
			if (position == 0) {
				didacImageView.setBackgroundResource(R.drawable.settings_bluetooth);
			} else {
				didacImageView.setBackgroundResource(0);
			}
		} else {
			rowView = inflater.inflate(R.layout.help_listitem_bl, parent, false);

			// find views
			TextView titleView = (TextView) rowView.findViewById(R.id.titleTextView);
			TextView nameView = (TextView) rowView.findViewById(R.id.nameTextView);
			ImageView rsshiImageView = (ImageView) rowView.findViewById(R.id.rssiImageView);

			// set texts
			if (position == 2) {
				// Only the first device row carries the heading, with mBlType put into the format
				// string; if setBlType was never called, String.format prints "null" there.
				titleView.setText(String.format(mContext.getString(R.string.selectmodule), mBlType));
			} else {
				titleView.setVisibility(View.GONE);
			}

			if (position - 2 < mBundleArray.size()) {
				Bundle b = mBundleArray.get(position - 2);
				int nameColor = ContextCompat.getColor(mContext, android.R.color.black);
				// Devices flagged as in install get the theme colour instead of black.
				if (b.getBoolean("fr.solem.wfblbases.cteswfbl.ininstall")) {
					nameColor = ContextCompat.getColor(mContext, R.color.apptheme_color);
				}

				// Devices flagged indfu show their advertised name with the address in brackets
				// and keep the default text colour.
				if (b.getBoolean("fr.solem.wfblbases.cteswfbl.indfu")) {
					nameView.setText(String.format("%s (%s)", b.getString("fr.solem.wfblbases.cteswfbl.name"),
							b.getString("fr.solem.wfblbases.cteswfbl.madresse")));
				} else {
					nameView.setText(b.getString("fr.solem.wfblbases.cteswfbl.name"));
					nameView.setTextColor(nameColor);
					// If ControllerManager already has a controller for this address, its stored
					// name replaces the advertised one.
					SolemTBOSController blController = (SolemTBOSController) ControllerManager.getInstance().controllerForStick(b.getString("fr.solem.wfblbases.cteswfbl.madresse"));
					if (blController != null) {
						nameView.setText(blController.getName());
					}
				}

				// The signal level picks a drawable by name at runtime, e.g. level 3 gives
				// "rssi3", looked up in this package's drawables.
				String rssiLevelString = "rssi" + Utils.RssiRawToLevel(b.getInt("fr.solem.wfblbases.cteswfbl.rssi"));
				int resId = mContext.getResources().getIdentifier(rssiLevelString, "drawable", mContext.getPackageName());
				rsshiImageView.setImageDrawable(ContextCompat.getDrawable(mContext, resId));
			}
		}

		return rowView;
	}

	public void setList(ArrayList<Bundle> bundleArray) {
		mBundleArray = bundleArray;
	}

	public void setBlType(String blType) {
		mBlType = blType;
	}
}
