/*
 * Ad types, each carrying the integer code sent to the core as adSize.
 */
package com.obdabex.sdk;

public enum AdSize {
	/** 广告列表 **/
	Banner(0), Initial(1), Interstitial(2), NativeAds(9), AdVancedApiAds(
			-1);

	private int value = 0;

	private AdSize(int value) {
		this.value = value;
	}

	public final int getValue() {
		return this.value;

	}

}
