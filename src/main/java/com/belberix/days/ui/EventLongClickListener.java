/*
 * Opens a dialog offering a single delete item for the long-pressed event, handled by
 * DeleteClickListener.
 */
package com.belberix.days.ui;

import android.support.v7.app.AlertDialog;
import android.view.View;

import com.belberix.days.R;
import com.belberix.days.core.modul.DaysEvent;

final class EventLongClickListener implements View.OnLongClickListener {

	final EventListAdapter adapter;
	final DaysEvent event;

	EventLongClickListener(EventListAdapter adapter, DaysEvent event) {
		this.adapter = adapter;
		this.event = event;

	}

	@Override
	public boolean onLongClick(View v) {

		// 初始化对话框.
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(adapter.context);
		dialogBuilder.setTitle(R.string.choose_operate);
		// The delete item sits at index 0, the value DeleteClickListener checks.
		dialogBuilder.setItems(new String[] { adapter.context.getString(R.string.delete) }, new DeleteClickListener(this));
		dialogBuilder.setNegativeButton(android.R.string.cancel, null);

		// 显示选择对话框.
		dialogBuilder.show();

		// Returning true consumes the long press, so the row's click listener does not also fire.
		return true;

	}

}
