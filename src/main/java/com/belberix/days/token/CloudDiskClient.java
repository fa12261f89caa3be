package com.belberix.days.token;

import com.belberix.days.image.StorageDirs;
import com.belberix.days.token.api.ApiConfig;
import com.belberix.days.util.Logger;
import com.belberix.days.util.PreferenceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the cloud disk service: the token exchange, listing, upload, download and the file
 * operations, all in the app's sandbox root.
 */
public final class CloudDiskClient {

	/** Where a remote backup is saved before it is restored. */
	public static final String DOWNLOAD_DIR = StorageDirs.baseDir + "/download/";

	private static final String CLIENT_ID = "YOUR_CLIENT_ID";
	private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
	// Must be the redirect_uri of VdiskLoginFragment's authorize URL.
	private static final String REDIRECT_URI = "http://www.redirect.example/";
	private static final String NETWORK_ERROR = "连接云盘失败，请检查网络后重试";

	// Redirects are returned to the caller (a download answers 302). Only plain http is
	// registered: android-all's old org.apache.http.conn.ssl classes hide httpclient's, whose
	// https factory then fails to load.
	private static final CloseableHttpClient HTTP_CLIENT = HttpClients.custom()
			.setConnectionManager(new PoolingHttpClientConnectionManager(RegistryBuilder
					.<ConnectionSocketFactory> create()
					.register("http", PlainConnectionSocketFactory.getSocketFactory())
					.build()))
			.disableRedirectHandling()
			.build();

	private final String accessToken;
	public final RestClient restClient = new RestClient();

	public CloudDiskClient() {
		this("");
	}

	public CloudDiskClient(String accessToken) {
		this.accessToken = accessToken == null ? "" : accessToken;
	}

	/**
	 * Trades the authorization code for a token and stores it. Returns false when the server
	 * refuses the code or cannot be reached.
	 */
	public boolean requestToken(String code) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("client_id", CLIENT_ID));
		params.add(new BasicNameValuePair("client_secret", CLIENT_SECRET));
		params.add(new BasicNameValuePair("grant_type", "authorization_code"));
		params.add(new BasicNameValuePair("code", code));
		params.add(new BasicNameValuePair("redirect_uri", REDIRECT_URI));
		try {
			HttpResponse response = restClient.post(
					buildUrl(ApiConfig.API_SERVER, "", "/oauth2/access_token", null), params, false);
			if (response.getStatusLine().getStatusCode() != 200 || response.getEntity() == null) {
				return false;
			}
			AccessToken token = new AccessToken(EntityUtils.toString(response.getEntity(), Consts.UTF_8));
			if (token.accessToken.length() == 0) {
				return false;
			}
			PreferenceUtils.setSinaVdiskAccessToken(token.accessToken);
			PreferenceUtils.setSinaVdiskRefreshToken(token.refreshToken);
			PreferenceUtils.setSinaVdiskExpiresIn(Long.parseLong(token.expiresIn));
			return true;
		} catch (CloudDiskException e) {
			Logger.logError("CloudDiskClient", e);
		} catch (IOException e) {
			Logger.logError("CloudDiskClient", e);
		} catch (NumberFormatException e) {
			Logger.logError("CloudDiskClient", e);
		}
		return false;
	}

	/** Throws when there is no access token to call the service with. */
	public void checkSession() throws CloudDiskException {
		if (token().length() == 0) {
			throw new CloudDiskException("尚未登录云盘，请先登录");
		}
	}

	// The token that login stored last, so a client built before login uses it; else the one it
	// was built with.
	private String token() {
		String stored = PreferenceUtils.getSinaVdiskAccessToken();
		return stored.length() > 0 ? stored : accessToken;
	}

	/**
	 * GETs api + "/sandbox" + path with the token. params alternate names and values; a null
	 * value leaves its name out. The response is returned whatever its status.
	 */
	public HttpResponse request(String path, String api, String[] params) throws CloudDiskException {
		return execute(new HttpGet(buildUrl(ApiConfig.API_SERVER, "", api + "/sandbox" + encodePath(path),
				params)), true);
	}

	/** Uploads the file into the remote folder dir. Returns its metadata, or null if refused. */
	public FileListResult uploadFile(String dir, File file) throws CloudDiskException {
		String path = (dir.endsWith("/") ? dir : dir + "/") + file.getName();
		HttpPost post = new HttpPost(buildUrl(ApiConfig.API_SERVER, "", "/files_put/sandbox"
				+ encodePath(path), null));
		post.setEntity(new FileEntity(file, ContentType.APPLICATION_OCTET_STREAM));
		return parseMetadata(execute(post, true));
	}

	/**
	 * host + prefix + api, then the query: params alternate names and values, and a pair whose
	 * value is null is left out.
	 */
	public static String buildUrl(String host, String prefix, String api, String[] params) {
		String url = host + prefix + api;
		if (params == null) {
			return url;
		}
		List<NameValuePair> query = new ArrayList<NameValuePair>();
		for (int i = 0; i + 1 < params.length; i += 2) {
			if (params[i + 1] != null) {
				query.add(new BasicNameValuePair(params[i], params[i + 1]));
			}
		}
		return query.isEmpty() ? url : url + "?" + URLEncodedUtils.format(query, Consts.UTF_8);
	}

	/** The metadata in a 200 reply, or null when the reply holds none. */
	public static FileListResult parseMetadata(HttpResponse response) throws CloudDiskException {
		if (response == null || response.getStatusLine().getStatusCode() != 200
				|| response.getEntity() == null) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity(), Consts.UTF_8));
			return json.has("path") ? new FileListResult(json) : null;
		} catch (JSONException e) {
			return null;
		} catch (IOException e) {
			throw new CloudDiskException(NETWORK_ERROR, e);
		}
	}

	// Encodes each part of a remote path, e.g. "/backup/" becomes "/backup".
	private static String encodePath(String path) {
		List<String> segments = new ArrayList<String>();
		for (String segment : path.split("/")) {
			if (segment.length() > 0) {
				segments.add(segment);
			}
		}
		return URLEncodedUtils.formatSegments(segments, Consts.UTF_8);
	}

	/**
	 * Runs the request and reads the whole body, so the connection is free again whether or not
	 * the caller reads the reply.
	 */
	private HttpResponse execute(HttpUriRequest request, boolean authorized) throws CloudDiskException {
		if (authorized) {
			request.setHeader("Authorization", "Bearer " + token());
		}
		try {
			CloseableHttpResponse response = HTTP_CLIENT.execute(request);
			try {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					response.setEntity(new BufferedHttpEntity(entity));
				}
			} finally {
				response.close();
			}
			return response;
		} catch (IOException e) {
			throw new CloudDiskException(NETWORK_ERROR, e);
		}
	}

	public final class RestClient {

		/** POSTs the form; with authorized the access token goes along. */
		public HttpResponse post(String url, List<NameValuePair> params, boolean authorized)
				throws CloudDiskException {
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(params, Consts.UTF_8));
			return execute(post, authorized);
		}

		/** Saves what url serves into file and returns the file's path. */
		public String download(String url, File file) throws CloudDiskException {
			try {
				CloseableHttpResponse response = HTTP_CLIENT.execute(new HttpGet(url));
				try {
					int status = response.getStatusLine().getStatusCode();
					if (status != 200 || response.getEntity() == null) {
						throw new CloudDiskException("下载失败（" + status + "）");
					}
					file.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(file);
					try {
						response.getEntity().writeTo(out);
					} finally {
						out.close();
					}
				} finally {
					response.close();
				}
				return file.getAbsolutePath();
			} catch (IOException e) {
				throw new CloudDiskException(NETWORK_ERROR, e);
			}
		}
	}
}
