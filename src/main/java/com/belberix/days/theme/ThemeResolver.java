/*
 * Maps stored theme preferences to resources. The background drawable comes either from a custom
 * image file or from a drawable named by the preference. The app style comes from a style name.
 * Each falls back to a bundled default.
 */
package com.belberix.days.theme;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.belberix.days.R;
import com.belberix.days.image.StorageDirs;
import com.belberix.days.util.PreferenceUtils;

import java.io.File;

public final class ThemeResolver {
	public static Drawable getThemeDrawable(Context context){
		Drawable ret;
		Resources res=context.getResources();
		try{
			String t= PreferenceUtils.getTheme();
			if("custom".equals(t)){
				File file=new File(StorageDirs.getCustomThemePath());
				if(file.exists()){
					ret = Drawable.createFromPath(file.getAbsolutePath());
				}else{
					ret=res.getDrawable(R.drawable.bg1);
					// Clearing the preference makes getTheme report the default "bg1" next time,
					// so the missing file is not looked for again.
					PreferenceUtils.setTheme("");
				}
			}else{
				int id=res.getIdentifier(t, "drawable", context.getPackageName());
				ret=res.getDrawable(id!=0 ? id : R.drawable.bg1);
			}
		}catch (Exception e) {
			ret=res.getDrawable(R.drawable.bg1);
		}
		return ret;
	}
	public static int getThemeStyle(Context context){
		Resources res=context.getResources();
		int id=0;
		try{
			id=res.getIdentifier(PreferenceUtils.getAppTheme(), "style", context.getPackageName());
		}catch (Exception e) {
		}
		return id!=0 ? id : R.style.Theme_Days_Light_Green;
	}
}
