/*
 * Builds paths under a hidden folder at the external storage root, which is computed once when the
 * class loads.
 */
package com.belberix.days.image;

import android.os.Environment;

public final class StorageDirs {
	public static final String baseDir= Environment.getExternalStorageDirectory().getAbsolutePath()+"/.comflysnowdays";

	public static String getCustomThemePath(){
		return baseDir+"/images/custom_theme.jpg";
	}
}
