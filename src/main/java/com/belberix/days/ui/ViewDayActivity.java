package com.belberix.days.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.belberix.days.R;
import com.belberix.days.core.event.EventType;
import com.belberix.days.core.modul.DaysEvent;
import com.belberix.days.core.service.ServiceManager;
import com.belberix.days.util.DateUtils;

import java.util.Calendar;

/**
 * Shows one event. It reloads the event by id on every change of the events and closes when the
 * event is gone.
 */
public class ViewDayActivity extends ObserverActivity {

	private static final int MENU_EDIT = 1;

	private DaysEvent event;
	private TextView titleView;
	private TextView daysView;
	private TextView dateView;

	@Override
	protected final int getLayoutResId() {
		return R.layout.view_day_activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleView = (TextView) findViewById(R.id.view_title_tv);
		daysView = (TextView) findViewById(R.id.view_days_tv);
		dateView = (TextView) findViewById(R.id.view_date_tv);
		event = getIntent().getParcelableExtra("two_component_pass_data_parcelable");
		showEvent();
	}

	private void showEvent() {
		titleView.setText(event.title);
		daysView.setText("" + event.days);
		// calendar 1 is solar; a lunar event shows, in its lunar form, the date that days counts
		// to: its own date once expired, else the occurrence days from today.
		Calendar shown = Calendar.getInstance();
		shown.setTimeInMillis(event.expired ? event.date : DateUtils.getTodayMillis());
		shown.add(Calendar.DAY_OF_YEAR, event.expired ? 0 : event.days);
		dateView.setText(event.calendar == 1 ? event.dateText : DateUtils.getLunarDate(shown.getTimeInMillis()));
	}

	@Override
	protected void onEventChanged(EventType eventType) {
		DaysEvent reloaded = ServiceManager.getInstance().getDaysEventService().getEvent(event.id);
		if (reloaded == null) {
			finish();
		} else {
			event = reloaded;
			showEvent();
		}
	}

	@Override
	protected EventType[] getEventTypes() {
		return new EventType[]{EventType.UPDATE_EVNET, EventType.DELETE_EVNET, EventType.DATA_RECOVER};
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem editItem = menu.add(Menu.NONE, MENU_EDIT, 0, getString(R.string.edit));
		editItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_EDIT) {
			Intent intent = new Intent(this, AddOrEditActivity.class);
			intent.putExtra("two_component_pass_data_parcelable", event);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
