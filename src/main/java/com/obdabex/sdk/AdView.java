/*
 * Hosts an ad inside a RelativeLayout by loading a core AdView class through CoreLoader and
 * driving it only by reflection. Each construction builds a JSON parameter object, applies any
 * static blacklist to the core class, creates the core view and adds it to fill this layout.
 * Events come back through a Handler.Callback, AdViewEventHandler, which turns the event name and
 * data in a Message bundle into AdViewListener calls. The core class, blacklist and preload
 * counter are static and shared by every AdView, and setListener relies on the core class having
 * been loaded already.
 */
package com.obdabex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obdabex.sdk.util.CoreLoader;
import com.obdabex.sdk.util.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONObject;

public final class AdView extends RelativeLayout {
	/**
	 * 广告尺寸
	 */
	AdSize adSize;
	/** 广告对象 */
	private ViewGroup coreView;

	/**
	 * Static, so the class stored by any instance or preload is passed back into each later
	 * CoreLoader.load call.
	 */
	private static Class<?> coreClass;

	/**
	 * Set by the callback branch of initAdView or by setListener; notifyEvent does nothing while
	 * it is null.
	 */
	private Handler.Callback callback;

	/**
	 * Bound to the main looper, so showInterstialAd posts its runnable to the UI thread whatever
	 * thread calls it.
	 */
	Handler handler = new Handler(Looper.getMainLooper());

	public interface AdViewListener {
		void onAdReady(AdView ad);

		void onAdFailed(String reason);

		void onAdShow();

		void onAdClick();

		void onEvent(String eventParam);
	}

	/**
	 * With a null size this only shows a toast and returns, leaving adSize and coreView null.
	 * Otherwise it asks for one ad with no listener, so initAdView takes the callback branch with
	 * a null listener.
	 */
	public AdView(Context context, AdSize size, String configAdTag) {
		super(context);
		if (size == null) {
			Toast.makeText(context, "请填写adSize", Toast.LENGTH_SHORT).show();
			return;
		}
		adSize = size;
		initAdView(context, configAdTag, adSize.getValue(), 1, size, null);

	}

	/**
	 * Lets a wrapper give one type for the request (size) and another for advancedSize (sizeAds);
	 * AdvancedApi passes AdVancedApiAds with its own size here.
	 */
	protected AdView(Context context, AdSize size, String configAdTag,
			AdSize sizeAds, AdViewListener listener) {
		super(context);
		adSize = size;
		initAdView(context, configAdTag, adSize.getValue(), 1, sizeAds, listener);

	}

	private static List<String> blackList = null;

	/**
	 * On API 23 and above, asks separately for each of the three permissions not yet granted, all
	 * with request code 100; any exception is swallowed so the preload goes on.
	 */
	private static void requestPermissions(Activity context) {
		try {
			if (Build.VERSION.SDK_INT >= 23) {
				PackageManager pm = context.getPackageManager();
				String packName = context.getPackageName();
				if (pm.checkPermission("android.permission.READ_PHONE_STATE",
						packName) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(context,
							new String[] { "android.permission.READ_PHONE_STATE" },
							phoneStateRequestCode);
				}
				if (pm.checkPermission(
						"android.permission.WRITE_EXTERNAL_STORAGE", packName) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat
							.requestPermissions(
									context,
									new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
									storageRequestCode);
				}
				if (pm.checkPermission(
						"android.permission.ACCESS_COARSE_LOCATION", packName) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat
							.requestPermissions(
									context,
									new String[] { "android.permission.ACCESS_COARSE_LOCATION" },
									locationRequestCode);
				}
			}
		} catch (Exception e) {
			// this is okay
		}
	}

	private static int phoneStateRequestCode = 100;
	private static int storageRequestCode = 100;
	private static int locationRequestCode = 100;

	/**
	 * Example: AdvancedApi with Banner gives adSize -1, shellV 2.2, adNumber 1, adid the account
	 * id and advancedSize 0. A null or empty tag leaves adid out. Any failure, reflective ones
	 * included, is only logged, so coreView may stay null.
	 */
	private void initAdView(Context context, String adTag, int adSize,
			int adNumber, AdSize nativeAdSize, AdViewListener listener) {
		try {
			JSONObject params = new JSONObject();
			params.put("adSize", adSize);
			params.put("shellV", 2.2);
			// 广告数量
			params.put("adNumber", adNumber);

			if (adTag != null && !adTag.equals("")) {
				params.put("adid", adTag);
			}
			// Compares the field this.adSize, not the int parameter of the same name.
			if (AdSize.AdVancedApiAds == this.adSize) {
				params.put("advancedSize", nativeAdSize.getValue());
			}
			coreClass = CoreLoader.load(context, coreClass,
					"com.obdabex.sdk.core.AdView");

			// The blacklist is applied through a static call on the core class, so it must be set
			// before this AdView is built to affect it.
			if (blackList != null) {
				// 设置黑名单
				Method setBlackList = coreClass.getDeclaredMethod(
						"setBlackList", List.class);
				setBlackList.setAccessible(true);
				setBlackList.invoke(null, blackList);
			}
			// The two-argument core constructor is used only when the type isn't AdVancedApiAds
			// and a listener is given; every other case, including the public constructor's null
			// listener, passes an AdViewEventHandler wrapping that listener.
			if (AdSize.AdVancedApiAds != this.adSize && listener != null) {
				Constructor<?> con = coreClass.getConstructor(Context.class,
						JSONObject.class);
				coreView = (ViewGroup) con.newInstance(context, params);
				addView(coreView, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));
				Logger.info("initAdView:" + coreClass + coreView);
			} else {
				Constructor<?> con = coreClass.getConstructor(Context.class,
						JSONObject.class, Handler.Callback.class);
				callback = new AdViewEventHandler(listener, this);
				coreView = (ViewGroup) con.newInstance(context, params,
						callback);
				addView(coreView, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));
				Logger.info("initAdView AdVancedApiAds:" + coreClass + coreView);
			}

		} catch (Exception e) {
			Logger.error(e);
		}

	}

	private static int preloadCount = 0;

	/**
	 * The cast means a non-Activity context throws ClassCastException, which the catch logs, so
	 * nothing is preloaded; loadTimes is the running count from preLoad.
	 */
	static void preloadAds(Context context, int loadTimes) {
		try {
			requestPermissions((Activity) context);
			JSONObject params = new JSONObject();
			params.put("shellV", 2.2);
			params.put("appSid", "");
			params.put("loadTimes", loadTimes);
			coreClass = CoreLoader.load(context, coreClass,
					"com.obdabex.sdk.core.AdView");

			if (blackList != null) {
				// 设置黑名单
				Method setBlackList = coreClass.getDeclaredMethod(
						"setBlackList", List.class);
				setBlackList.setAccessible(true);
				setBlackList.invoke(null, blackList);
			}

			// onPreLoad is invoked as a static method, hence the null target.
			Method onPreLoad = coreClass.getDeclaredMethod("onPreLoad",
					Context.class, JSONObject.class);
			// 使用反射执行
			onPreLoad.invoke(null, context, params);

			Logger.info(new Object[] { "shell", "AdView.onPreloaded " });
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * When CoreLoader.instance is set, preloads directly with the pre-incremented count, so the
	 * first such call sends loadTimes 1 and the next 2. Otherwise it starts a max-priority
	 * CorePreloader thread and waits at most 10 ms, so the work mostly goes on in the background.
	 */
	public static void preLoad(Context context) {
		if (CoreLoader.instance != null) {
			preloadAds(context, ++preloadCount);
		} else {
			Thread preloader = new Thread(new CorePreloader(context));
			preloader.setPriority(Thread.MAX_PRIORITY);
			preloader.start();
			try {
				preloader.join(10);
			} catch (Exception e) {
				Logger.error(e);
			}
		}
	}

	/**
	 * Only stored for later initAdView and preloadAds calls; AdViews already built are not
	 * updated.
	 */
	public static void setBlackList(List<String> list) {
		blackList = list;
	}

	/** 非静态方法的调用 */
	final void invokeNonStatic(final Context context, final JSONObject jo) {
		try {
			// Loads through CoreLoader, then calls the core's instance method on coreView with the
			// view's own context and the command object, e.g. {"name":"setAdvancedAdClick"} from
			// AdvancedApi.
			coreClass = CoreLoader.load(getContext(), coreClass,
					"com.obdabex.sdk.core.AdView");
			coreClass.getMethod("invokeNonStatic", Context.class,
					JSONObject.class).invoke(coreView, getContext(), jo);
			Logger.info("invokeNonStatic:" + jo);
		} catch (Exception e) {
			Logger.error("invokeNonStatic:", e);
		}

	}

	class AdViewEventHandler implements Handler.Callback {

		private final AdViewListener listener;
		private final AdView adView;

		public AdViewEventHandler(AdViewListener listener, AdView adView) {
			this.listener = listener;
			this.adView = adView;
		}

		/**
		 * Dispatches on the bundle's event string; data reaches only onAdFailed and onEvent, and
		 * unknown events are dropped. Any exception, such as from a null listener, is logged.
		 * Returning false reports the message as not consumed.
		 */
		@Override
		public boolean handleMessage(Message msg) {
			try {
				Bundle data = msg.getData();
				String event = data.getString("event");
				String params = data.getString("data");
				Logger.info("AdView.setListener handleMessage", event, params);
				if ("onAdReady".equals(event)) {
					listener.onAdReady(adView);
				} else if ("onAdShow".equals(event)) {
					listener.onAdShow();
				} else if ("onAdClick".equals(event)) {
					listener.onAdClick();
				} else if ("onAdFailed".equals(event)) {
					listener.onAdFailed(params);
				} else if ("onEvent".equals(event)) {
					listener.onEvent(params);
				}
			} catch (Exception e) {
				Logger.error(e);
			}
			return false;
		}

	}

	/**
	 * Delivers synchronously on the caller's thread by calling handleMessage directly, not by
	 * posting to the handler; e.g. notifyEvent("onAdFailed", null) calls onAdFailed("{}").
	 */
	public final void notifyEvent(String event, JSONObject data) {
		if (callback == null) {
			return;
		}
		try {
			if (data == null) {
				data = new JSONObject();
			}
			Logger.info("AdView.listenerAction", event, data);
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("event", event);
			bundle.putString("data", data.toString());
			msg.setData(bundle);
			callback.handleMessage(msg);
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * If coreClass is still null, getMethod throws and the error is only logged. callback is
	 * replaced before the core is told, so notifyEvent reaches the new listener even if the invoke
	 * fails.
	 */
	public final void setListener(AdViewListener listener) {
		try {
			Logger.info("AdView.setListener", listener);
			Method method = coreClass.getMethod("setListener",
					Handler.Callback.class);
			callback = new AdViewEventHandler(listener, this);
			method.invoke(coreView, callback);
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Only for Interstitial; any other type prints a message and returns.
	 */
	public final void showInterstialAd() {
		if (adSize != AdSize.Interstitial) {
			System.err.println("插屏类型才可调用该方法！");
			return;
		}
		Runnable r = new InterstitialRunnable(this);
		handler.post(r);
	}

}
