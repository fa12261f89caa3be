/*
 * Shows short or long toasts through the shared application context, so callers need no Activity;
 * showToastFromResource looks up the string resource id first. Toasts must be shown from a thread
 * with a Looper, usually the main thread.
 */
package com.belberix.days.util;

import android.widget.Toast;

import com.belberix.days.DaysApplication;

public final class ToastUtils {

    public static void showToast(String text) {
        Toast.makeText(DaysApplication.appContext, text, Toast.LENGTH_SHORT).show();
    }
    public static void showToastFromResource(int strRes) {
        Toast.makeText(DaysApplication.appContext, DaysApplication.appContext.getString(strRes),
                Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(String text) {
        Toast.makeText(DaysApplication.appContext, text, Toast.LENGTH_LONG).show();
    }

}
