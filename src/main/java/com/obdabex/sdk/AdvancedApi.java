/*
 * Exposes one advanced ad by wrapping an AdView built with type AdVancedApiAds, whose core
 * receives the requested size as advancedSize and reports through an AdvancedApiCallback holding
 * this object. Getters read fields of the first entry in adData, and only once loaded is true;
 * before that they return empty text or -1.
 */
package com.obdabex.sdk;

import android.content.Context;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 高级接口广告
 */
public final class AdvancedApi {
	private AdView adView;

	/**
	 * 构造广告对象
	 * 
	 * @param context
	 *            上下文
	 * @param accountId
	 *            广告帐号ID
	 * @param adSize
	 *            广告尺寸
	 * @param listener
	 *            广告回调接口
	 */
	public AdvancedApi(Context context, String accountId, AdSize adSize,
			AdvancedApiListener listener) {
		// These two types are rejected with a toast and no AdView is made, so setAdClick then does
		// nothing and every getter keeps its default.
		if (adSize == AdSize.AdVancedApiAds || adSize == AdSize.NativeAds) {
			Toast.makeText(context, "请填写正确的adSize", Toast.LENGTH_SHORT).show();
		} else {
			this.adSize = adSize;
			this.listener = listener;
			AdvancedApiCallback callback = new AdvancedApiCallback(this);
			adView = new AdView(context, AdSize.AdVancedApiAds, accountId,
					adSize, callback);
		}
	}

	final AdvancedApi getSelf() {
		return this;
	}

	public static void preLoad(Context context) {
		AdView.preLoad(context);
	}

	/**
	 * Returns "" when not loaded, when adData is empty or when the key is missing.
	 */
	private String getString(String key) {
		try {
			if (loaded) {
				return adData.getJSONObject(0).getString(key);
			}

		} catch (Exception e) {
		}
		return "";
	}

	/**
	 * Same rule as getString, with -1 for not loaded, a missing key or a non-integer value.
	 */
	private int getInt(String key) {
		try {
			if (loaded) {
				return adData.getJSONObject(0).getInt(key);
			}

		} catch (Exception e) {
		}
		return -1;
	}

	/**
	 * 获取交互类型
	 * 
	 * @return 交互类型
	 */
	public final int getActionType() {
		// Gives -1 until an ad with an integer Interaction_type is loaded.
		return getInt("Interaction_type");
	}

	public final String getDesc1() {
		return getString("desc1");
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

	/** 广告尺寸 */
	private AdSize adSize;

	AdvancedApiListener listener;

	public interface AdvancedApiListener {
		void onAdReady(AdvancedApi ad);

		void onAdFailed(JSONObject reason);

		void onAdLPFinish(JSONObject reason);
	}

	boolean loaded = false;

	JSONArray adData = new JSONArray();

	/**
	 * 执行广告点击
	 */
	public final void setAdClick(Context context) {
		// adView is null when the constructor rejected the size.
		if (adView == null) {
			return;
		}
		try {
			JSONObject jo = new JSONObject();
			// The core picks the action by the name field; a JSONException here is ignored.
			jo.put("name", "setAdvancedAdClick");
			adView.invokeNonStatic(context, jo);
		} catch (JSONException e) {
		}
	}

	public final void setListener(AdvancedApiListener listener) {
		this.listener = listener;
	}
}
