package com.belberix.days.ui.widget;

import android.view.View;
import android.widget.LinearLayout;

import com.belberix.days.ui.widget.adapter.StringAdapter;

import java.util.LinkedList;
import java.util.List;

/**
 * Keeps the row views a wheel scrolls out of sight, so the adapter can fill them again.
 */
public class WheelRecycle {

	List<View> cachedItems;
	List<View> emptyItems;
	private final WheelView wheel;

	public WheelRecycle(final WheelView wheel) {
		this.wheel = wheel;
	}

	/**
	 * Removes the children whose item index lies outside range and keeps them for reuse. The
	 * children hold the items from firstItem on; returns the index of the first child left.
	 */
	public int recycleItems(final LinearLayout layout, int firstItem, final ItemsRange range) {
		int index = firstItem;
		for (int i = 0; i < layout.getChildCount(); index++) {
			if (index < range.first || index > range.last()) {
				this.recycleView(layout.getChildAt(i), index);
				layout.removeViewAt(i);
				if (i == 0) {
					firstItem++;
				}
			} else {
				i++;
			}
		}
		return firstItem;
	}

	/**
	 * Takes the first view of the list, or null when it holds none.
	 */
	public static View getCachedView(final List<View> cache) {
		if (cache != null && cache.size() > 0) {
			return cache.remove(0);
		}
		return null;
	}

	private void recycleView(final View view, final int index) {
		StringAdapter adapter = this.wheel.adapter;
		boolean valid = adapter != null && adapter.getItemsCount() > 0 && (this.wheel.cyclic || index >= 0 && index < adapter.getItemsCount());
		if (valid) {
			if (this.cachedItems == null) {
				this.cachedItems = new LinkedList<View>();
			}
			this.cachedItems.add(view);
		} else {
			if (this.emptyItems == null) {
				this.emptyItems = new LinkedList<View>();
			}
			this.emptyItems.add(view);
		}
	}
}
