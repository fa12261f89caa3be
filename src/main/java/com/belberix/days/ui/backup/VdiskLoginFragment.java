/*
 * Shows an OAuth2 authorization page in a WebView and watches the page loads for the registered
 * redirect URI. When the redirect arrives, it takes the authorization code from the URL and passes
 * it to a BindTask. That task exchanges the code for a token through CloudDiskClient on a
 * background thread. On success it swaps in the backup fragment; on failure it shows a toast and
 * backs out of the screen. The shared progress dialog is shown while the page loads and dismissed
 * by whichever callback finishes first.
 */
package com.belberix.days.ui.backup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belberix.days.R;
import com.belberix.days.token.CloudDiskClient;
import com.belberix.days.util.Logger;
import com.belberix.days.util.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public final class VdiskLoginFragment extends Fragment {
	private Activity activity;
	private ProgressDialog progressDialog;
	/**
	 * Set on the first matching redirect, so later loads of the same redirect URL go to the
	 * WebView instead of starting a second BindTask. Reset each time the page is set up.
	 */
	private boolean authorized;
	private WebView webView;
	/**
	 * Created with this fragment and only shown after a successful bind, when it replaces the
	 * content container.
	 */
	private VdiskBackupFragment backupFragment = new VdiskBackupFragment();

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.web_view, container, false);
	}

	@Override
	public final void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.activity = this.getActivity();
		// Looked up through the activity, which works because onActivityCreated runs after
		// onCreateView has attached the inflated layout holding R.id.wv.
		this.webView = (WebView) this.activity.findViewById(R.id.wv);
		WebSettings webSettings = webView.getSettings();
		webSettings.setSupportZoom(false);
		webSettings.setSupportMultipleWindows(false);
		webSettings.setJavaScriptEnabled(true);
		// Disables the cache so the login page is fetched fresh each time instead of being served
		// from an earlier session.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		this.webView.setWebViewClient(new AuthWebViewClient());
		authorized = false;
		String errorMsg = "";
		// An empty string here means URL building failed, which sends the flow into the error
		// branch instead of loading a page.
		String authorizeUrl = buildAuthUrl();
		if (TextUtils.isEmpty(authorizeUrl)) {
			errorMsg = "登录授权失败，请重试";
		} else {
			webView.loadUrl(authorizeUrl);
		}

		if (!TextUtils.isEmpty(errorMsg)) {
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				ToastUtils.showLongToast(errorMsg);
				activity.onBackPressed();
			} catch (Exception ex) {
				Logger.logError("VdiskLoginFragment", ex);
			}
		}
		// Shown indeterminate=false and cancelable=true, and later dismissed by onPageFinished or
		// by BindTask.onPostExecute.
		progressDialog = ProgressDialog.show(activity, null, "正在加载登录界面,请稍后...", false, true);
	}

	@Override
	public final void onResume() {
		super.onResume();
		// Page-start tracking here is paired with the page-end call in onPause so analytics sees
		// one visit per resume.
		MobclickAgent.onPageStart("VdiskLoginFragment");
	}

	@Override
	public final void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("VdiskLoginFragment");
	}

	private final class AuthWebViewClient extends WebViewClient {

		@Override
		public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			Uri uri = Uri.parse(url);
			// Only the first load of a URL with the redirect prefix is intercepted; returning true
			// stops the WebView from loading the redirect target itself.
			if (url.startsWith("http://www.redirect.example/") && !authorized) {
				authorized = true;
				// The authorization code is taken from the redirect URL
				final Pattern authCodePattern = Pattern.compile("code=([^&]*)");
				Matcher matcher = authCodePattern.matcher(uri.toString());
				String authCode = matcher.find() ? matcher.group(1) : "";
				if (TextUtils.isEmpty(authCode)) {
					ToastUtils.showToast("绑定失败，请重试");
					activity.onBackPressed();
				} else {
					new BindTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, authCode);
				}
				return true;
			} else {
				// Any other URL, including later redirect hits once authorized is set, is loaded
				// normally by the WebView.
				return false;
			}
		}

		@Override
		public final void onPageFinished(final WebView view, final String url) {
			try {
				// onPageFinished can fire for several pages, so dismissal is guarded by isShowing.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				Logger.logError("VdiskLoginFragment", e);
			}
		}
	}

	private final class BindTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected final Boolean doInBackground(final String... authCodes) {
			CloudDiskClient cloudDiskClient = new CloudDiskClient();
			// Only the first code is used, and the Boolean from requestToken decides which branch
			// onPostExecute takes on the main thread.
			return cloudDiskClient.requestToken(authCodes[0]);
		}

		@Override
		protected final void onPostExecute(final Boolean result) {
			super.onPostExecute(result);
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (result) {
					// Replaces whatever occupies content_fl with the backup fragment, tagged with
					// the string resource so it can be found later.
					FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
					fragmentTransaction.replace(R.id.content_fl, backupFragment, getString(R.string.sina_vdisk_backup_data));
					fragmentTransaction.commit();
					ToastUtils.showToast("绑定成功");
				} else {
					ToastUtils.showLongToast("登录授权失败，请重试");
					activity.onBackPressed();
				}
			} catch (Exception ex) {
				Logger.logError("VdiskLoginFragment", ex);
			}
		}
	}

	/**
	 * Builds the authorize URL with a code response type and a mobile display, and returns "" if
	 * encoding fails.
	 */
	private static String buildAuthUrl() {
		final List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("client_id", "YOUR_CLIENT_ID"));
		parameters.add(new BasicNameValuePair("redirect_uri", "http://www.redirect.example/"));
		parameters.add(new BasicNameValuePair("response_type", "code"));
		parameters.add(new BasicNameValuePair("display", "mobile"));
		String url = "";
		try {
			url = buildUrl("https://auth.sina.com.cn/oauth2/authorize", parameters);
		} catch (Exception ex) {
			Logger.logError("VdiskLoginFragment", ex);
		}
		return url;
	}

	private static String buildUrl(String url, final List<NameValuePair> params) throws Exception {
		try {
			// UrlEncodedFormEntity form-encodes the pairs as key=value joined by '&', so the
			// redirect URI is percent-encoded, and EntityUtils reads that body back as the query
			// string.
			return url + "?" + EntityUtils.toString(new UrlEncodedFormEntity(params, "utf8"));
		} catch (UnsupportedEncodingException ex) {
			throw new Exception("error on buildURL");
		} catch (IOException ex) {
			throw new Exception("error on buildURL");
		}
	}
}
