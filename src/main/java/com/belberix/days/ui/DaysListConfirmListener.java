/*
 * Stores the app's current version code in preferences when the dialog button is pressed,
 * whichever button it is.
 */
package com.belberix.days.ui;

import android.content.DialogInterface;

import com.belberix.days.util.AppHelper;
import com.belberix.days.util.PreferenceUtils;

final class DaysListConfirmListener implements DialogInterface.OnClickListener {

	final DaysListActivity activity;

	DaysListConfirmListener(DaysListActivity host) {
		this.activity = host;

	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		PreferenceUtils.setVersionCode(AppHelper.getVersionCode());

	}

}
