/*
 * Settings screen built from the setting_pref XML, covering sort order, reminder time, ringtone,
 * vibration, pre-reminder days and two backup entries. onActivityCreated loads stored values from
 * PreferenceUtils into the widgets and summaries, and registers this fragment as change listener
 * for the list and switch items. Backup and reminder entries are handled on click instead, opening
 * a backup fragment, a time picker or the system ringtone picker. The ringtone picker's result
 * returns through onActivityResult with request code 1. Changes are written back to
 * PreferenceUtils, a sort change is announced on the EventBus, and a new reminder time also
 * reschedules the daily alarm.
 */
package com.belberix.days.ui;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.preference.PreferenceFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import com.belberix.days.R;
import com.belberix.days.core.event.EventBus;
import com.belberix.days.core.event.EventType;
import com.belberix.days.ui.backup.LocalBackupFragment;
import com.belberix.days.ui.backup.VdiskBackupFragment;
import com.belberix.days.ui.backup.VdiskLoginFragment;
import com.belberix.days.util.AppHelper;
import com.belberix.days.util.DateUtils;
import com.belberix.days.util.PreferenceUtils;
import com.belberix.days.util.ToastUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * Shows application settings.
 * 
 */
public final class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

	// ===========================================================
	// Fields
	// ===========================================================

	private Preference reminderTimePref;
	/**
	 * Kept as fields because the time and ringtone callbacks update their summaries after the
	 * pick.
	 */
	private Preference ringtonePref;

	/**
	 * Each backup fragment is created once and reused every time its entry is opened.
	 */
	private LocalBackupFragment localBackupFragment = new LocalBackupFragment();
	private VdiskBackupFragment sinaVdiskBackupFragment = new VdiskBackupFragment();
	private VdiskLoginFragment sinaVdiskLoginFragment = new VdiskLoginFragment();

	// ===========================================================
	// Methods
	// ===========================================================

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.setting_pref);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		final Resources resources = getResources();
		final ListPreference sortPref = (ListPreference) findPreference("sort_pref_key");
		reminderTimePref = findPreference("reminder_time_pref_key");
		ringtonePref = findPreference("reminder_ring_pref_key");
		final SwitchPreference vibratePref = (SwitchPreference) findPreference("reminder_vibrate_pref_key");
		final ListPreference preReminderPref = (ListPreference) findPreference("reminder_pre_day_pref_key");

		sortPref.setOnPreferenceChangeListener(this);
		vibratePref.setOnPreferenceChangeListener(this);
		preReminderPref.setOnPreferenceChangeListener(this);

		final int sortByValue = PreferenceUtils.getSortBy();
		final int preReminderDay = PreferenceUtils.getNotificationPreReminderDay();

		sortPref.setValue(String.valueOf(sortByValue));
		// The stored sort value is used as an index into the sort_by array, so it must lie within
		// that array.
		sortPref.setSummary(resources.getStringArray(R.array.sort_by)[sortByValue]);

		reminderTimePref.setSummary(PreferenceUtils.getAlarmRingtoneTime());
		ringtonePref.setSummary(PreferenceUtils.getNotificationRingtoneName());
		vibratePref.setChecked(PreferenceUtils.isNotificationVibrate());
		preReminderPref.setValue(String.valueOf(preReminderDay));
		preReminderPref.setSummary(preReminderDay + getString(R.string.days));

	}

	@Override
	public void onResume() {

		super.onResume();
		MobclickAgent.onPageStart("SettingsFragment");

	}

	@Override
	public void onPause() {

		super.onPause();
		MobclickAgent.onPageEnd("SettingsFragment");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = super.onCreateView(inflater, container, savedInstanceState);

		// White background.
		fragmentView.setBackgroundColor(Color.WHITE);

		return fragmentView;

	}

	@Override
	public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen, final Preference preference) {

		// true marks the click as handled; keys not matched below fall back to the default
		// handling.
		boolean choose = true;

		final String key = preference.getKey();

		if ("local_backup_pref_key".equals(key)) {

			// Show local backup fragment.
			showFragment(localBackupFragment, getString(R.string.local_backup_data));

		} else if ("vdisk_backup_pref_key".equals(key)) {

			// Show sina vdisk backup fragment.
			ToastUtils.showLongToast("新浪微盘官方会在2016.06.30关闭服务，请大家迁移自己的备份数据");

			// Only when both stored tokens are non-empty does it go straight to the backup screen;
			// otherwise the login screen is shown.
			if (!TextUtils.isEmpty(PreferenceUtils.getSinaVdiskAccessToken()) && !TextUtils.isEmpty(PreferenceUtils.getSinaVdiskRefreshToken())) {
				showFragment(sinaVdiskBackupFragment, getString(R.string.sina_vdisk_backup_data));
			} else {
				showFragment(sinaVdiskLoginFragment, getString(R.string.sina_vdisk_backup_data));
			}

		} else if ("reminder_time_pref_key".equals(key)) {

			// Show time picker dialog.
			final int[] time = DateUtils.parseHourMinute(PreferenceUtils.getAlarmRingtoneTime());
			// parseHourMinute yields the hour at index 0 and the minute at index 1; the last
			// argument selects the 24-hour picker.
			new TimePickerDialog(getActivity(), new ReminderTimeListener(), time[0], time[1], true).show();

		} else if ("reminder_ring_pref_key".equals(key)) {

			final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.select_ringtone));
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
			// The picker opens with the system default ringtone selected and offers a default
			// entry; request code 1 matches the case in onActivityResult.
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
			startActivityForResult(intent, 1);

		} else {

			choose = super.onPreferenceTreeClick(preferenceScreen, preference);

		}

		return choose;
	}

	private void showFragment(final Fragment fragment, final String title) {

		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		// Replaces whatever fills content_fl, tagged by title, and the back stack entry lets back
		// return to the settings list.
		fragmentTransaction.replace(R.id.content_fl, fragment, title);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();

	}

	@Override
	public boolean onPreferenceChange(final Preference preference, final Object newValue) {

		final String key = preference.getKey();
		final Resources resources = getResources();

		if ("sort_pref_key".equals(key)) {
			// List values arrive as strings, so the index is parsed before it is used as the
			// summary index and the stored sort value.
			final int sortBy = Integer.parseInt(newValue.toString());
			preference.setSummary(resources.getStringArray(R.array.sort_by)[sortBy]);
			// 设置排序属性.
			PreferenceUtils.setSortBy(sortBy);
			// 通知列表更新.
			EventBus.getInstance().dispatch(EventType.SORT_UPDATE);
		} else if ("reminder_pre_day_pref_key".equals(key)) {
			final int preDay = Integer.parseInt(newValue.toString());
			PreferenceUtils.setNotificationPreReminderDay(preDay);
			preference.setSummary(preDay + " " + getString(R.string.days));
		} else if ("reminder_vibrate_pref_key".equals(key)) {
			// The switch delivers a Boolean, parsed back from its string form.
			PreferenceUtils.setNotificationVibrate(Boolean.parseBoolean(newValue.toString()));
		}

		// Returning true lets each preference also save the new value itself.
		return true;

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A cancelled picker changes nothing.
		if (resultCode == Activity.RESULT_OK) { // 用户进入铃声选择界面, ok.

			switch (requestCode) {

				case 1:
					String ringtoneName = "";
					String ringtoneUri = "";

					try {
						Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

						// A null pick means the user chose silence; it is stored as the silent
						// label with an empty uri.
						if (uri == null) {
							ringtoneName = getString(R.string.silent);
						} else {
							ringtoneUri = uri.toString();
							Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), uri);
							ringtoneName = ringtone.getTitle(getActivity());
						}
					} catch (Exception e) {
						// Any exception while resolving the pick falls back to the same silent
						// state.
						ringtoneUri = "";
						ringtoneName = getString(R.string.silent);
					}

					// Persist.
					PreferenceUtils.setNotificationRingtoneName(ringtoneName);
					PreferenceUtils.setNotificationRingtoneUri(ringtoneUri);

					ringtonePref.setSummary(ringtoneName);
					break;
				default:
					break;

			}

		}

	}

	private final class ReminderTimeListener implements TimePickerDialog.OnTimeSetListener {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// Pads single digits with a zero: 9 and 5 give 09:05, while 14 and 30 give 14:30.
			final String newTime = (hourOfDay >= 10 ? hourOfDay : "0" + hourOfDay) + ":" + (minute >= 10 ? minute : "0" + minute);
			reminderTimePref.setSummary(newTime);
			// 持久化提醒时间设置.
			PreferenceUtils.setAlarmRingtoneTime(newTime);
			// The alarm is rescheduled with the raw hour and minute after the text is stored.
			AppHelper.scheduleDailyAlarm(getActivity(), hourOfDay, minute);
		}
	}
}
