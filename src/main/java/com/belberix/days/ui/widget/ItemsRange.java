package com.belberix.days.ui.widget;

/**
 * A run of item indices: count items starting at first.
 */
public class ItemsRange {

	public final int first;
	public final int count;

	/**
	 * An empty range, which holds no index.
	 */
	public ItemsRange() {
		this(0, 0);
	}

	public ItemsRange(final int first, final int count) {
		this.first = first;
		this.count = count;
	}

	public int last() {
		return this.first + this.count - 1;
	}
}
