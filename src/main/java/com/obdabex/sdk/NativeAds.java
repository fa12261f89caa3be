package com.obdabex.sdk;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every instance is registered in a static list under its own id so getNativeAds can find it. The
 * list holds it weakly, so an instance and its Context go once the app lets go of it.
 */
public final class NativeAds {
	JSONArray adData = new JSONArray();

	boolean loaded = false;

	NativeAdsListener listener;

	AdView adView;

	public interface NativeAdsListener {
		void onAdReady(JSONObject nativeAds);

		void onAdFailed(JSONObject reason);
	}

	private String id;
	private Context context;

	public NativeAds(Context context, String accountId) {
		this.context = context;
		// Ids run "ntv_0", "ntv_1", and so on from a static counter.
		this.id = "ntv_" + idCounter++;
		// Registered before the view is built, so the instance is found by id even if init fails.
		instances.add(new WeakReference<NativeAds>(this));
		adView = new AdView(context, AdSize.NativeAds, accountId);
		NativeAdsCallback callback = new NativeAdsCallback(this);
		// Replaces the null-listener callback the public AdView constructor already installed.
		adView.setListener(callback);
	}

	private String getString(String key) {
		try {
			if (loaded) {
				return adData.getJSONObject(0).getString(key);
			}

		} catch (Exception e) {
		}
		return "";
	}

	public static void preLoad(Context context) {
		AdView.preLoad(context);
	}

	public final String getAccount() {
		return getString("account");
	}

	public final String getDesc1() {
		return getString("desc1");
	}

	/**
	 * "h" is read as a string and parsed; 0 when not loaded, missing or not an integer.
	 */
	public final int getHeight() {
		try {
			return Integer.parseInt(getString("h"));
		} catch (Exception e) {
			return 0;
		}
	}

	public final String getId() {
		return id;
	}

	public final String getImgUrl() {
		return getString("imgurl");
	}

	public final String getLogoUrl() {
		return getString("logour");
	}

	public final String getTitle() {
		return getString("title");
	}

	public final int getWidth() {
		try {
			return Integer.parseInt(getString("w"));
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 回传点击统计
	 */
	public final void setAdClick() {
		try {
			JSONObject jo = new JSONObject();
			jo.put("name", "setNativeAdClick");
			// The first ad's seqid, or "" before load.
			jo.put("seqid", getString("seqid"));
			adView.invokeNonStatic(context, jo);
		} catch (JSONException e) {
		}
	}

	private static List<WeakReference<NativeAds>> instances = new ArrayList<WeakReference<NativeAds>>();

	private static int idCounter = 0;

	/**
	 * Linear search returning the first match, or null when no id matches or its instance is gone.
	 */
	public static NativeAds getNativeAds(String id) {
		for (int i = 0; i < instances.size(); i++) {
			NativeAds ads = instances.get(i).get();
			if (ads != null && ads.getId().equals(id)) {
				return ads;
			}
		}
		return null;
	}

	public final void setListener(NativeAdsListener listener) {
		this.listener = listener;
	}
}
