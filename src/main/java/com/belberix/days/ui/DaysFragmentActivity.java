/*
 * Hosts one fragment chosen by the string extra "fragment", one of settings, theme, wallpaper,
 * widget or calendar_fragment, and uses settings when the extra is missing or empty. onCreate
 * places that fragment in the content container, tagged with its localized title, and sets the
 * action bar to the same title. onBackStackChanged then restores the title from the tag of
 * whichever fragment the container holds. Color picker callbacks reach the activity and are passed
 * on to the current fragment when it implements the picker listener.
 */
package com.belberix.days.ui;

import afzkl.development.colorpickerview.dialog.ColorPickerDialogFragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.belberix.days.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 承载Fragment的界面(设置/主题/壁纸/小部件/日历)
 */
public class DaysFragmentActivity extends BaseDaysActivity implements ColorPickerDialogFragment.ColorPickerDialogListener, FragmentManager.OnBackStackChangedListener {

    @Override
    protected final int getLayoutResId() {
        return R.layout.days_fragment_activity;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String fragmentType = intent.getStringExtra("fragment");
        // A missing or empty extra falls back to settings; an unknown non-empty value matches no
        // branch, so no fragment is added.
        if (TextUtils.isEmpty(fragmentType)) {
            fragmentType = "settings";
        }

        if ("settings".equals(fragmentType)) {
            actionBar.setTitle(R.string.settings);
            SettingsFragment settingsFragment = new SettingsFragment();
            // The title is used as the fragment tag so onBackStackChanged can later read it back
            // as the action bar title.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_fl, settingsFragment, getString(R.string.settings))
                    .commit();
        } else if ("theme".equals(fragmentType)) {
            actionBar.setTitle(R.string.theme);
            ThemeFragment themeFragment = new ThemeFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_fl, themeFragment, getString(R.string.theme))
                    .commit();
        } else if ("wallpaper".equals(fragmentType)) {
            actionBar.setTitle(R.string.wallpaper);
            WallpaperFragment wallpaperFragment = new WallpaperFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_fl, wallpaperFragment, getString(R.string.wallpaper))
                    .commit();
        } else if ("widget".equals(fragmentType)) {
            actionBar.setTitle(R.string.widget);
            WidgetFragment widgetFragment = new WidgetFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_fl, widgetFragment, getString(R.string.widget))
                    .commit();
        } else if ("calendar_fragment".equals(fragmentType)) {
            actionBar.setTitle(R.string.calendar);
            CalendarFragment calendarFragment = new CalendarFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_fl, calendarFragment, getString(R.string.calendar))
                    .commit();
        }
        // Registered after the first fragment is placed so the title follows every later back
        // stack change.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The analytics session follows this activity's resume and pause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onBackStackChanged() {
        // The tag given at replace time doubles as the title, so each fragment placed in
        // content_fl needs its title as its tag.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_fl);
        actionBar.setTitle(f.getTag());
    }

    @Override
    public void onColorSelected(final int dialogId, final int color) {
        // The color picker dialog reports to the activity; this hands the color to the fragment in
        // content_fl and drops the call when that fragment is not a listener.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_fl);
        if (fragment instanceof ColorPickerDialogFragment.ColorPickerDialogListener) {
            ((ColorPickerDialogFragment.ColorPickerDialogListener) fragment).onColorSelected(dialogId, color);
        }
    }

    @Override
    public void onDialogDismissed(final int dialogId) {
        // Dismissal is forwarded the same way, so the fragment that opened the picker sees both
        // callbacks.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_fl);
        if (fragment instanceof ColorPickerDialogFragment.ColorPickerDialogListener) {
            ((ColorPickerDialogFragment.ColorPickerDialogListener) fragment).onDialogDismissed(dialogId);
        }
    }
}
