/*
 * Extends the Nordic DFU base service; BLDFU starts it and listens for its progress and error
 * broadcasts.
 */
package com.zaltatro.TBOS.common;

import android.app.Activity;

import com.zaltatro.TBOS.ui.Solem.BleDfuActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {
	@Override
	protected Class<? extends Activity> getNotificationTarget() {
		// The library opens this activity when its DFU notification is tapped.
		return BleDfuActivity.class;
	}
}
