package com.belberix.days.ui.widget.adapter;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Supplies a wheel's rows: a centred text for each string.
 */
public class StringAdapter {

	private static final int TEXT_COLOR = 0xFF222222;
	private static final int TEXT_SIZE_SP = 16;
	private static final int ROW_HEIGHT_DP = 40;

	private final Context context;
	private final String[] items;
	private final DataSetObservable observable = new DataSetObservable();

	public StringAdapter(final Context context, final String[] items) {
		this.context = context;
		this.items = items;
	}

	public int getItemsCount() {
		return this.items.length;
	}

	/**
	 * The row of the item at index, filled into convertView when one is given.
	 */
	public View getItem(final int index, final View convertView, final ViewGroup parent) {
		TextView view = this.getTextView(convertView);
		view.setText(this.items[index]);
		return view;
	}

	/**
	 * A blank row of the same height, shown past either end of the list.
	 */
	public View getEmptyItem(final View convertView, final ViewGroup parent) {
		TextView view = this.getTextView(convertView);
		view.setText("");
		return view;
	}

	public void registerDataSetObserver(final DataSetObserver observer) {
		this.observable.registerObserver(observer);
	}

	public void unregisterDataSetObserver(final DataSetObserver observer) {
		this.observable.unregisterObserver(observer);
	}

	private TextView getTextView(final View convertView) {
		if (convertView != null) {
			return (TextView) convertView;
		}
		TextView view = new TextView(this.context);
		view.setTextColor(TEXT_COLOR);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
		view.setGravity(Gravity.CENTER);
		// A fixed height keeps blank rows and rows of any text the same height.
		view.setHeight((int) (ROW_HEIGHT_DP * this.context.getResources().getDisplayMetrics().density));
		return view;
	}
}
