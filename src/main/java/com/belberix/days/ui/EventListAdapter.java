/*
 * Binds a list of DaysEvent objects to RecyclerView rows inflated from R.layout.item. Each row
 * shows the title, end date and day count, with the count colored by whether the event has
 * expired. Each bind attaches new click and long-click listeners that capture the bound event,
 * opening the detail screen or the delete dialog. Those listeners read the context field to build
 * intents and dialogs.
 */
package com.belberix.days.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belberix.days.R;
import com.belberix.days.core.modul.DaysEvent;

import java.util.List;

public final class EventListAdapter extends RecyclerView.Adapter<EventListAdapter.EventViewHolder> {

	Context context;
	List<DaysEvent> events;

	public EventListAdapter(Context context, List<DaysEvent> events) {
		super();

		this.context = context;
		this.events = events;
	}

	/**
	 * Looks up the row's text views once, so binding does not search the view tree again.
	 */
	public static final class EventViewHolder extends RecyclerView.ViewHolder {

		final TextView titleView;
		final TextView daysView;
		final TextView endDateView;
		final TextView daysTextView;

		public EventViewHolder(View itemView) {
			super(itemView);

			titleView = (TextView) itemView.findViewById(R.id.event_title_tv);
			daysView = (TextView) itemView.findViewById(R.id.event_days_tv);
			daysTextView = (TextView) itemView.findViewById(R.id.event_days_text_tv);
			endDateView = (TextView) itemView.findViewById(R.id.event_end_date_tv);
		}
	}

	@Override
	public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item, parent, false);
		return new EventViewHolder(root);
	}

	@Override
	public void onBindViewHolder(EventViewHolder holder, int position) {
		DaysEvent event = events.get(position);

		// Populate data.
		holder.titleView.setText(event.title);
		holder.endDateView.setText(event.dateText);

		// 找到距离天数.
		long days = event.days;
		// 是否过期...
		boolean isPast = event.expired;

		// 显示字体前景色.
		if (isPast) {
			// Expired events get one text color and upcoming ones another; both branches set a
			// color, so a recycled row never keeps the color of its earlier event.
			holder.daysView.setTextColor(0xFF3E3E3E);
		} else {
			holder.daysView.setTextColor(0xFF0C8039);
		}

		holder.daysView.setText("" + days);

		// Set listener.
		holder.itemView.setOnClickListener(new EventClickListener(this, event));
		holder.itemView.setOnLongClickListener(new EventLongClickListener(this, event));
	}

	@Override
	public long getItemId(int position) {
		// Ids are row positions, so they change when the list order changes.
		return position;
	}

	@Override
	public int getItemCount() {
		return events.size();
	}
}
