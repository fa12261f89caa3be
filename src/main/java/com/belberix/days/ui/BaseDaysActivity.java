package com.belberix.days.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.belberix.days.theme.ThemeResolver;

/**
 * Base of the app's screens: applies the stored app theme, then shows the layout that the
 * subclass names.
 */
public abstract class BaseDaysActivity extends AppCompatActivity {

	protected ActionBar actionBar;
	protected Activity activity;

	protected abstract int getLayoutResId();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before the views are created.
		setTheme(ThemeResolver.getThemeStyle(this));
		super.onCreate(savedInstanceState);
		activity = this;
		setContentView(getLayoutResId());
		actionBar = getSupportActionBar();
	}

	public void openActivity(Class<?> activityClass) {
		startActivity(new Intent(this, activityClass));
	}
}
