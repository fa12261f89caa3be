/*
 * Opens ViewDayActivity for the event of the clicked row.
 */
package com.belberix.days.ui;

import android.content.Intent;
import android.view.View;

import com.belberix.days.core.modul.DaysEvent;

final class EventClickListener implements View.OnClickListener {

	final EventListAdapter adapter;
	final DaysEvent event;

	EventClickListener(EventListAdapter adapter, DaysEvent event) {
		this.adapter = adapter;
		this.event = event;

	}

	@Override
	public void onClick(View v) {

		// Call view day activity.
		Intent callViewDayActivity = new Intent(adapter.context, ViewDayActivity.class);
		// The event travels as an extra under this key, so the receiving activity must read the
		// same key.
		callViewDayActivity.putExtra("two_component_pass_data_parcelable", event);
		adapter.context.startActivity(callViewDayActivity);

	}

}
