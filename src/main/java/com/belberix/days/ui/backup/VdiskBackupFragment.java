/*
 * Lists the .kbf backup files in a cloud disk's remote /backup/ folder and lets the user upload a
 * new backup, restore from a remote file, or delete one. VdiskLoadTask fetches the folder listing,
 * creating the folder when it gets a 404, and rebuilds the adapter. The backup button runs
 * VdiskBackupTask. Tapping a row opens a dialog whose VdiskBackupDialogListener starts
 * VdiskRestoreTask or VdiskDeleteTask with that row's file name. Every remote call goes through
 * vdiskClient.client and calls checkSession first. A successful upload or delete runs
 * VdiskLoadTask again, so the list matches the remote folder.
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
import com.belberix.days.theme.EventHolder;
import com.belberix.days.token.CloudDiskClient;
import com.belberix.days.token.CloudDiskException;
import com.belberix.days.token.FileListResult;
import com.belberix.days.token.HttpHelper;
import com.belberix.days.token.api.ApiConfig;
import com.belberix.days.util.AppHelper;
import com.belberix.days.util.Logger;
import com.belberix.days.util.PreferenceUtils;
import com.belberix.days.util.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 新浪微盘备份与恢复Fragment
 * */
public final class VdiskBackupFragment extends Fragment implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private ListView listView;
	/**
	 * Built with the stored access token; the client uses the token that a later login stores.
	 */
	private EventHolder vdiskClient = new EventHolder(
			PreferenceUtils.getSinaVdiskAccessToken());
	/**
	 * Tag used by Logger.logError in each catch block.
	 */
	private static final String TAG = "VdiskBackupSettingFragment";
	private VdiskBackupListAdapter adapter;
	private SettingService backupManager = ServiceManager.getInstance()
			.getSettingService();
	private Activity activity;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		activity = getActivity();
		listView = (ListView) activity.findViewById(R.id.backup_lv);
		Button backupBtn = (Button) activity.findViewById(R.id.backup_btn);
		listView.setOnItemClickListener(this);
		backupBtn.setOnClickListener(this);
		listView.setEmptyView(activity.findViewById(R.id.backup_empty_tv));

		// The remote listing starts at once in the background, behind a progress dialog.
		new VdiskLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public final void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("VdiskBackupSettingFragment");
	}

	@Override
	public final void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("VdiskBackupSettingFragment");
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
			// The upload sends a file that createBackupPath first makes locally, and the button
			// only proceeds when external storage is mounted.
			if (AppHelper.isExternalStorageMounted()) {
				new VdiskBackupTask().executeOnExecutor(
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

		String path = parent.getAdapter().getItem(position).toString();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(getString(R.string.backup));
		builder.setItems(R.array.restore_delete, new VdiskBackupDialogListener(
				this, path));
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	private final class VdiskBackupTask extends AsyncTask<Void, Void, String> {

		private ProgressDialog progressDialog;

		@Override
		protected final void onPreExecute() {
			progressDialog = ProgressDialog.show(getActivity(), null,
					getString(R.string.being_backed_up_please_wait), false,
					false);
		}

		@Override
		protected final String doInBackground(Void... voids) {
			return uploadBackup();
		}

		@Override
		protected final void onPostExecute(String result) {

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// An empty result means success; anything else is an error message, shown as is.
			if (TextUtils.isEmpty(result)) {
				ToastUtils.showToast(getString(R.string.backup_successful));
				new VdiskLoadTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				ToastUtils.showToast(result);
			}

		}

		private String uploadBackup() {

			String backupPath = backupManager.createBackupPath();
			// result starts as the generic failure text. It is cleared only when uploadFile
			// returns non-null, and a CloudDiskException replaces it with the exception's
			// localized message.
			String result = getString(R.string.backup_failed_please_try_again);

			if (!TextUtils.isEmpty(backupPath)) {
				try {
					// The upload goes to /backup/, the same remote folder that listing and delete
					// use.
					if (vdiskClient.client.uploadFile("/backup/",
							new File(backupPath)) != null) {
						result = "";
					}

				} catch (CloudDiskException e) {
					result = e.getLocalizedMessage();
					Logger.logError(TAG, e);
				}
			}

			return result;
		}
	}

	final class VdiskDeleteTask extends
			AsyncTask<String, Void, Boolean> {

		private ProgressDialog progressDialog;

		@Override
		protected final void onPreExecute() {
			progressDialog = ProgressDialog.show(getActivity(), null,
					getString(R.string.being_deleted_backups_please_wait),
					false, false);
		}

		@Override
		protected final Boolean doInBackground(String... fileIdentity) {
			return deleteRemoteBackup(fileIdentity);
		}

		@Override
		protected final void onPostExecute(Boolean result) {

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			if (result) {
				ToastUtils.showToast(getString(R.string.delete_successful));
				new VdiskLoadTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				ToastUtils.showToast(getString(R.string.delete_failed_please_try_again));
			}

		}

		private Boolean deleteRemoteBackup(String... fileNameIdentity) {

			// Stays true unless the delete response parses to null metadata or a
			// CloudDiskException is thrown.
			Boolean result = true;

			try {
				CloudDiskClient client = vdiskClient.client;
				// The row holds only a file name, so the remote path is rebuilt under /backup/;
				// for example, a.kbf becomes /backup/a.kbf.
				String remotePath = "/backup/" + fileNameIdentity[0];
				client.checkSession();
				String url = CloudDiskClient.buildUrl(ApiConfig.API_SERVER, "",
						"/fileops/delete", null);
				List<NameValuePair> postParams = new ArrayList<NameValuePair>();
				// The delete is a form POST with root set to sandbox and path set to the remote
				// file.
				postParams.add(new BasicNameValuePair("root", "sandbox"));
				postParams.add(new BasicNameValuePair("path", remotePath));
				if (CloudDiskClient.parseMetadata(client.restClient.post(url,
						postParams, true)) == null) {
					result = false;
				}
			} catch (CloudDiskException e) {
				result = false;
				Logger.logError(TAG, e);
			}

			return result;
		}

	}

	final class VdiskRestoreTask extends
			AsyncTask<String, Void, String> {

		private ProgressDialog progressDialog;

		@Override
		protected final void onPreExecute() {
			progressDialog = ProgressDialog.show(getActivity(), null,
					getString(R.string.backup_is_being_restored_please_wait),
					false, false);
		}

		@Override
		protected final String doInBackground(String... params) {
			return downloadAndRestore(params);
		}

		@Override
		protected final void onPostExecute(String result) {

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// Only emptiness is checked here; the text returned by downloadAndRestore is not
			// shown.
			if (TextUtils.isEmpty(result)) {
				ToastUtils.showToast(getString(R.string.restore_successful));
			} else {
				ToastUtils.showToast(getString(R.string.restore_failed_please_try_again));
			}

		}

		private String downloadAndRestore(String... params) {

			String filePath = null;
			String result;

			try {
				// Downloads go to DOWNLOAD_DIR under the same file name, and an existing copy is
				// deleted first so the download writes a fresh file.
				final File file = new File(CloudDiskClient.DOWNLOAD_DIR,
						params[0]);
				if (file.exists()) {
					file.delete();
				}

				CloudDiskClient client = vdiskClient.client;
				String remotePath = "/backup/" + params[0];
				client.checkSession();
				// The download address is taken only from a 302 response. A null response or any
				// other status leaves location null, which ends in the failure text.
				HttpResponse response = client.request(remotePath, "/files",
						null);
				// 下载地址通过302跳转的location头返回
				String location;
				if (response != null
						&& response.getStatusLine().getStatusCode() == 302) {
					location = HttpHelper.getHeader(response, "location");
				} else {
					location = null;
				}
				if (!TextUtils.isEmpty(location)) {
					// An empty or null returned path counts as a failed download.
					filePath = client.restClient.download(location, file);
				}

				if (!TextUtils.isEmpty(filePath)) {
					// The downloaded file is deleted only after a successful restore; if the
					// restore fails, it stays in DOWNLOAD_DIR.
					if (backupManager.restoreFromPath(filePath)) {
						new File(filePath).delete();
						result = "";
					} else {
						result = getString(R.string.restore_failed_please_try_again);
					}
				} else {
					result = getString(R.string.restore_failed_please_try_again);
				}
			} catch (CloudDiskException e) {
				// This fixed message is non-empty, so onPostExecute treats it as a failure.
				result = "未知异常，请重试";
				Logger.logError(TAG, e);
			}

			return result;
		}

	}

	/**
	 * Each remote file name is shown in the text1 view of simple_list_item_1.
	 */
	private final class VdiskBackupListAdapter extends ArrayAdapter<String> {

		private VdiskBackupListAdapter(Context context, List<String> backupList) {
			super(context, android.R.layout.simple_list_item_1,
					android.R.id.text1, backupList);
		}
	}

	private final class VdiskLoadTask extends
			AsyncTask<Void, Void, List<String>> {

		private ProgressDialog progressDialog;

		@Override
		protected final void onPreExecute() {
			// Uses the activity field instead of getActivity(); onActivityCreated sets that field
			// before it starts the first load.
			progressDialog = ProgressDialog.show(activity, null,
					getString(R.string.loading_please_wait), false, false);
		}

		@Override
		protected final List<String> doInBackground(Void... params) {

			return getBackupFiles();
		}

		@Override
		protected final void onPostExecute(List<String> backupList) {

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// null means listing threw a CloudDiskException, so the current list is kept and only
			// a toast is shown. An empty list, by contrast, replaces the adapter and brings up the
			// empty view.
			if (backupList == null) {
				ToastUtils.showToast(getString(R.string.abnormal_load_backup_files_please_try_again));
			} else {

				if (adapter != null) {
					adapter.clear();
				}
				adapter = new VdiskBackupListAdapter(activity, backupList);
				listView.setAdapter(adapter);
			}
		}

		private List<String> getBackupFiles() {
			List<String> backupList;

			try {
				CloudDiskClient client = vdiskClient.client;
				client.checkSession();
				// Query pairs in name/value order: hash with no value, list true, include_deleted
				// false.
				String[] metadataParams = { "hash", null, "list", "true",
						"include_deleted", "false" };
				HttpResponse response = client.request("/backup/",
						"/metadata", metadataParams);
				FileListResult directoryMetadata;
				if (response != null) {
					// 云端父路径不存在，就自动创建
					if (response.getStatusLine().getStatusCode() == 404) {
						client.checkSession();
						String folderPath = "/backup/";
						String url = CloudDiskClient.buildUrl(
								ApiConfig.API_SERVER, "",
								"/fileops/create_folder", null);
						List<NameValuePair> postParams = new ArrayList<NameValuePair>();
						postParams.add(new BasicNameValuePair("root", "sandbox"));
						postParams.add(new BasicNameValuePair("path", folderPath));
						// The listing is requested again only if creating the folder returns
						// metadata; otherwise the original 404 response is parsed.
						if (CloudDiskClient.parseMetadata(client.restClient.post(
								url, postParams, true)) != null) {
							response = client.request("/backup/", "/metadata",
									metadataParams);
						}
					}
					directoryMetadata = CloudDiskClient.parseMetadata(response);
				} else {
					directoryMetadata = null;
				}

				// Missing metadata or contents give an empty list rather than an error.
				final List<FileListResult> list = directoryMetadata != null
						&& directoryMetadata.contents != null ? directoryMetadata.contents
						: new ArrayList<FileListResult>();

				backupList = new ArrayList<String>();

				for (FileListResult fileMetadata : list) {
					// Keeps only non-folder entries whose name ends in .kbf. For example, a.kbf,
					// notes.txt and a folder named old.kbf yield just a.kbf.
					if (!fileMetadata.isDir
							&& fileMetadata.getName() != null
							&& fileMetadata.getName().endsWith(".kbf")) {
						backupList.add(fileMetadata.getName());
					}
				}

			} catch (CloudDiskException e) {
				Logger.logError(TAG, e);
				backupList = null;
			}

			return backupList;
		}
	}
}
