/*
 * Turns the choice made in a remote backup row's dialog into a background task. Item 0 restores
 * that remote file, item 1 deletes it, and any other index does nothing.
 */
package com.belberix.days.ui.backup;

import android.content.DialogInterface;
import android.os.AsyncTask;

final class VdiskBackupDialogListener implements DialogInterface.OnClickListener {

	VdiskBackupDialogListener(VdiskBackupFragment fragment, String path) {
		this.fragment = fragment;
		this.path = path;
	}

	final VdiskBackupFragment fragment;
	final String path;

	@Override
	public final void onClick(DialogInterface dialog, int which) {

		switch (which) {
		case 0:
			fragment.new VdiskRestoreTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, path);
			break;
		case 1:
			fragment.new VdiskDeleteTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, path);
			break;
		default:
			break;
		}
	}
}
