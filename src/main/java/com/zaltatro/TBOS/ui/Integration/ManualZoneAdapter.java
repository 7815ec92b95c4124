/*
 * Station run list adapter that can reset every listed station's run time to zero and refresh the
 * view.
 */
package com.zaltatro.TBOS.ui.Integration;

import android.content.Context;

import com.zaltatro.rainbirdlib.model.RBStation;
import com.zaltatro.ui.StationRunAdapter;

import java.util.ArrayList;

public class ManualZoneAdapter extends StationRunAdapter {
    public ManualZoneAdapter(Context context, int resource, ArrayList<RBStation> objects) {
        super(context, resource, objects);
    }

    /**
     * Sets each station's run time to 0 in place and refreshes the list once after the loop.
     */
    public void clearAllZoneRuntimes() {
        for (int i = 0; i < getCount(); i ++) {
            RBStation s = (RBStation) getItem(i);
            s.setRunTime(0);
        }
        notifyDataSetChanged();
    }
}
