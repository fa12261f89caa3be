/*
 * Turns the choice made in a local backup row's dialog into a background task. Item 0 restores the
 * chosen file, item 1 deletes it, and any other index does nothing.
 */
package com.belberix.days.ui.backup;

import android.content.DialogInterface;
import android.os.AsyncTask;

final class LocalBackupDialogListener implements DialogInterface.OnClickListener {

	final String path;
	final LocalBackupFragment fragment;

	LocalBackupDialogListener(LocalBackupFragment fragment, String path) {
		this.fragment = fragment;
		this.path = path;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {

		switch (which) {
		case 0:
			fragment.new LocalRestoreTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, path);
			break;
		case 1:
			fragment.new LocalDeleteTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, path);
			break;
		default:
			break;
		}
	}
}
