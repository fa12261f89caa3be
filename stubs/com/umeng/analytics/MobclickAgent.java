package com.umeng.analytics;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the analytics service's agent, which no registry serves: the static calls the app
 * makes, doing nothing. Nothing is recorded or sent.
 */
public final class MobclickAgent {

    public static void openActivityDurationTrack(boolean enabled) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onPageStart(String page) {
    }

    public static void onPageEnd(String page) {
    }

    public static void onEvent(Context context, String eventId, Map<String, String> attributes) {
    }
}
