/*
 * Shows the backup files in the local backup directory and lets the user create, restore or delete
 * them. onActivityCreated wires up the list and the backup button, then fills the list. The button
 * runs LocalBackupTask. Tapping a row opens a dialog whose LocalBackupDialogListener starts
 * LocalRestoreTask or LocalDeleteTask with that row's file name. Each task shows a progress dialog
 * the user cannot cancel, does its work off the main thread through the shared SettingService,
 * then dismisses the dialog and reports by toast. A successful backup or delete calls
 * loadBackupList again, so the list matches the directory.
 */
package com.belberix.days.ui.backup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.belberix.days.R;
import com.belberix.days.core.service.ServiceManager;
import com.belberix.days.core.service.SettingService;
import com.belberix.days.util.AppHelper;
import com.belberix.days.util.BackupUtils;
import com.belberix.days.util.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 本地备份与恢复Fragment
 * */
public final class LocalBackupFragment extends Fragment implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private ListView listView;
	/**
	 * The tasks use this instance, and loadBackupList creates its inner filter and comparator from
	 * it.
	 */
	private SettingService backupManager = ServiceManager.getInstance()
			.getSettingService();
	private LocalBackupListAdapter adapter;
	private Activity activity;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Views are found through the activity, so the inflated fragment layout must already be
		// attached. The activity is kept for the dialogs and adapters built later.
		activity = getActivity();
		listView = (ListView) activity.findViewById(R.id.backup_lv);
		Button backupBtn = (Button) activity.findViewById(R.id.backup_btn);
		listView.setOnItemClickListener(this);
		backupBtn.setOnClickListener(this);
		listView.setEmptyView(activity.findViewById(R.id.backup_empty_tv));

		// The local list is read synchronously here, on the main thread.
		loadBackupList();

	}

	@Override
	public final void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("LocalBackupSettingFragment");
	}

	@Override
	public final void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("LocalBackupSettingFragment");
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.backup_setting_fragment, container,
				false);
	}

	@Override
	public final void onClick(View v) {
		switch (v.getId()) {
		case R.id.backup_btn:
			// A backup is only attempted when external storage is mounted; otherwise only a toast
			// is shown.
			if (AppHelper.isExternalStorageMounted()) {
				new LocalBackupTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				ToastUtils.showToast(getString(R.string.sd_card_not_available));
			}
			break;
		default:
			break;
		}
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view,
			int position, long rowId) {

		// The item is the file name string held by the adapter, and it becomes the task argument
		// through the dialog listener.
		String path = parent.getAdapter().getItem(position).toString();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(getString(R.string.backup));
		// The listener matches the entries of R.array.restore_delete by position: index 0 restores
		// and index 1 deletes.
		builder.setItems(R.array.restore_delete, new LocalBackupDialogListener(
				this, path));
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	private final class LocalBackupTask extends AsyncTask<Void, Void, Boolean> {

		private ProgressDialog progressDialog;

		@Override
		protected final void onPreExecute() {
			// Arguments are indeterminate false and cancelable false, so the user cannot dismiss
			// the dialog while the work runs.
			progressDialog = ProgressDialog.show(getActivity(), null,
					getString(R.string.being_backed_up_please_wait), false,
					false);
		}

		@Override
		protected final Boolean doInBackground(Void... voids) {
			String backupPath = backupManager.createBackupPath();
			// An empty or null path from createBackupPath counts as failure.
			return !TextUtils.isEmpty(backupPath);
		}

		@Override
		protected final void onPostExecute(Boolean success) {

			// Dismiss is only called on a dialog that is still showing.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			if (success) {
				// The list is rebuilt so the new backup file appears in it.
				loadBackupList();
				ToastUtils.showToast(getString(R.string.backup_successful));
			} else {
				ToastUtils.showToast(getString(R.string.backup_failed_please_try_again));
			}

		}
	}

	final class LocalRestoreTask extends
			AsyncTask<String, Void, Boolean> {

		private ProgressDialog progressDialog;

		@Override
		protected final void onPreExecute() {
			progressDialog = ProgressDialog.show(getActivity(), null,
					getString(R.string.backup_is_being_restored_please_wait),
					false, false);
		}

		@Override
		protected final Boolean doInBackground(String... params) {
			// params[0] is the file name from the tapped row.
			return backupManager.restoreBackup(params[0]);
		}

		@Override
		protected final void onPostExecute(Boolean success) {

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// A restore leaves the list as it is; only backup and delete reload it.
			if (success) {
				
				ToastUtils.showToast(getString(R.string.restore_successful));
				
			} else {
				ToastUtils.showToast(getString(R.string.restore_failed_please_try_again));
			}

		}
	}

	final class LocalDeleteTask extends
			AsyncTask<String, Void, Boolean> {

		private ProgressDialog progressDialog;

		@Override
		protected final void onPreExecute() {
			progressDialog = ProgressDialog.show(getActivity(), null,
					getString(R.string.being_deleted_backups_please_wait),
					false, false);
		}

		@Override
		protected final Boolean doInBackground(String... params) {
			return backupManager.deleteBackup(params[0]);
		}

		@Override
		protected final void onPostExecute(Boolean success) {

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			if (success) {
				// The list is rebuilt so the deleted file drops out.
				loadBackupList();
				ToastUtils.showToast(getString(R.string.delete_successful));
			} else {
				ToastUtils.showToast(getString(R.string.delete_failed_please_try_again));
			}

		}
	}

	/**
	 * Each file name is shown in the text1 view of simple_list_item_1.
	 */
	private final class LocalBackupListAdapter extends ArrayAdapter<String> {

		private LocalBackupListAdapter(Context context, List<String> backupList) {
			super(context, android.R.layout.simple_list_item_1,
					android.R.id.text1, backupList);
		}
	}

	/**
	 * Rebuilds the adapter from the backup directory. It lists only files that BackupFileFilter
	 * accepts, ordered by ReverseOrderComparator.
	 */
	private void loadBackupList() {

		File backupDir = new File(BackupUtils.BACKUP_DIR);
		List<String> backupList;
		// 备份目录不存在时先创建，列表为空
		if (!backupDir.exists()) {
			backupDir.mkdirs();
			backupList = new ArrayList<String>();
		} else {
			// list returns null if the directory cannot be read. Both later steps check for null,
			// and the list then stays empty.
			String[] fileNames = backupDir.list(backupManager.new BackupFileFilter());
			if (fileNames != null) {
				Arrays.sort(fileNames, backupManager.new ReverseOrderComparator());
			}
			backupList = new ArrayList<String>();
			if (fileNames != null) {
				for (String fileName : fileNames) {
					backupList.add(fileName);
				}
			}
		}

		// The old adapter is emptied before a new one replaces it on the ListView.
		if (adapter != null) {
			adapter.clear();
		}
		adapter = new LocalBackupListAdapter(activity, backupList);
		listView.setAdapter(adapter);
	}

}
