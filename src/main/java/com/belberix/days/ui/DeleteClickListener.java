/*
 * Handles the item picked in the long-press dialog. Index 0, the delete entry, removes the
 * parent's event by id through the days event service; other indexes do nothing.
 */
package com.belberix.days.ui;

import android.content.DialogInterface;

import com.belberix.days.core.service.ServiceManager;

final class DeleteClickListener implements DialogInterface.OnClickListener {

	final EventLongClickListener parent;

	DeleteClickListener(EventLongClickListener parent) {

		this.parent = parent;

	}

	@Override
	public void onClick(DialogInterface dialog, final int which) {

		switch (which) {

			case 0: // delete

				ServiceManager.getInstance().getDaysEventService().deleteEvent(parent.event.id);

				break;

			default:
				break;
		}
	}

}
