/*
 * Closes the dialog that received the click, whichever button was pressed.
 */
package com.belberix.days.ui;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {

	final DaysListActivity activity;

	DismissClickListener(DaysListActivity host) {
		this.activity = host;

	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		dialog.dismiss();

	}

}
