/*
 * Vertical picker wheel that renders a window of adapter items stacked in an off-screen
 * LinearLayout and draws that layout shifted so the current item sits at the view's center.
 * Dragging accumulates pixels in scrollOffset, and doScroll turns whole item heights of it into
 * changes of currentItem. setCurrentItemInternal notifies the listeners and resets the offset.
 * Measuring and drawing refill the layout from the recycle caches and use empty items outside the
 * adapter range when the wheel is not cyclic. itemHeight is cached from the first child once one
 * exists, and the shadow and value drawables are created in calculateWidth, so onMeasure must run
 * before onDraw.
 */
package com.belberix.days.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.belberix.days.R;
import com.belberix.days.ui.widget.adapter.StringAdapter;

import java.util.LinkedList;
import java.util.List;

public class WheelView extends View {

	public interface OnWheelChangedListener {
		void onChanged(final WheelView wheel);
	}

	/**
	 * Used as the horizontal canvas shift in pixels when drawing, and in the height trim in
	 * onMeasure.
	 */
	final static int itemsOffsetPercent = 10;
	/**
	 * Pixels of the wheel's width kept out of the items layout.
	 */
	final static int padding = 20;
	/**
	 * Fades from opaque dark to transparent; used for both edge shadows, drawn in opposite
	 * directions.
	 */
	private final static int[] shadowColors = new int[] { 0xFF111111, 0x00AAAAAA, 0x00AAAAAA };
	private static final int ADDITIONAL_ITEM_HEIGHT_PERCENT = 50;

	private GradientDrawable topShadow;
	private GradientDrawable bottomShadow;
	private Drawable valueDrawable;
	StringAdapter adapter;
	private int visibleItems = 5;
	/**
	 * Zero means unknown; getItemHeight fills it from the first child when possible.
	 */
	private int itemHeight = 0;
	private int currentItem = 0;
	private WheelRecycle recycle = new WheelRecycle(this);
	private LinearLayout itemsLayout;
	/**
	 * Adapter index shown by child 0 of itemsLayout; it can be negative or past the end, where
	 * empty items fill the slot.
	 */
	private int firstItem;
	boolean cyclic = false;
	private List<WheelView.OnWheelChangedListener> changeListeners = new LinkedList<WheelView.OnWheelChangedListener>();

	List<Object> dummyItems = new LinkedList<Object>();
	private List<Object> pendingItems = new LinkedList<Object>();

	WheelScroller.WheelScrollListener scrollListener = new WheelScrollHandler(this);
	WheelScroller scroller;
	/**
	 * Pixels the content is dragged past the current item; positive means the items moved down.
	 */
	int scrollOffset;
	boolean scrolling;

	private DataSetObserver dataObserver = new WheelDataObserver(this);

	/**
	 * Scrolls the wheel by the given distance, moving the current item by whole item heights
	 * and keeping the remainder as scroll offset.
	 */
	static void doScroll(final WheelView wheel, final int delta) {
		int newItem = 0;
		wheel.scrollOffset += delta;
		int itemHeight = wheel.getItemHeight();
		// Example: itemHeight 40, currentItem 5, ten items, not cyclic, offset 0, delta 65. Then
		// count=1, pos=4, fixPos=25; 25 exceeds 20, so pos>0 && fixPos>0 picks newItem=3 and
		// count=2.
		int count = wheel.scrollOffset / itemHeight;
		int pos = wheel.currentItem - count;
		int itemCount = wheel.adapter.getItemsCount();
		int fixPos = wheel.scrollOffset % itemHeight;
		// A remainder of at most half an item is ignored, so the selection only moves once a drag
		// passes an item's midpoint.
		if (Math.abs(fixPos) <= itemHeight / 2) {
			fixPos = 0;
		}
		if (wheel.cyclic && itemCount > 0) {
			if (fixPos > 0) {
				pos--;
				count++;
			} else if (fixPos < 0) {
				pos++;
				count--;
			}
			while (pos < 0) {
				pos += itemCount;
			}
			newItem = pos % itemCount;
		} else if (pos < 0) {
			count = wheel.currentItem;
		} else if (pos >= itemCount) {
			count = wheel.currentItem - itemCount + 1;
			newItem = itemCount - 1;
		} else if (pos > 0 && fixPos > 0) {
			newItem = pos - 1;
			count++;
		} else if (pos < itemCount - 1 && fixPos < 0) {
			newItem = pos + 1;
			count--;
		} else {
			newItem = pos;
		}
		// Saved first because setCurrentItemInternal resets scrollOffset; in the example above the
		// final offset is 65-2*40=-15, so item 3 is shown shifted up 15 pixels.
		int offset = wheel.scrollOffset;
		if (newItem != wheel.currentItem) {
			wheel.setCurrentItemInternal(newItem);
		} else {
			wheel.invalidate();
		}
		wheel.scrollOffset = offset - count * itemHeight;
		if (wheel.scrollOffset > wheel.getHeight()) {
			// Folds a large positive offset down below twice the view height.
			wheel.scrollOffset = wheel.scrollOffset % wheel.getHeight() + wheel.getHeight();
		}
	}

	public WheelView(final Context context) {
		super(context);
		this.initScroller();
	}

	public WheelView(final Context context, final AttributeSet attributeSet) {
		super(context, attributeSet);
		this.initScroller();
	}

	public WheelView(final Context context, final AttributeSet attributeSet, final int defStyle) {
		super(context, attributeSet, defStyle);
		this.initScroller();
	}

	private void initScroller() {
		this.scroller = new WheelScroller(this.getContext(), this.scrollListener);
	}

	public void setInterpolator(final Interpolator interpolator) {
		WheelScroller scroller = this.scroller;
		// The running fling is stopped before the Scroller is replaced, so no old animation keeps
		// driving the wheel.
		scroller.flinger.forceFinished(true);
		scroller.flinger = new Scroller(scroller.context, interpolator);
	}

	public int getVisibleItems() {
		return this.visibleItems;
	}

	public void setVisibleItems(final int count) {
		this.visibleItems = count;
	}

	public StringAdapter getViewAdapter() {
		return this.adapter;
	}

	public void setViewAdapter(final StringAdapter viewAdapter) {
		// Observer registration moves to the new adapter so only the adapter in use triggers
		// updates, and the rebuild drops views made by the old one.
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(this.dataObserver);
		}
		this.adapter = viewAdapter;
		if (this.adapter != null) {
			this.adapter.registerDataSetObserver(this.dataObserver);
		}

		this.rebuildItems(true);
	}

	public final void addChangingListener(final OnWheelChangedListener listener) {
		this.changeListeners.add(listener);
	}

	public int getCurrentItem() {
		return this.currentItem;
	}

	final void setCurrentItemInternal(int index) {
		if (this.adapter == null || this.adapter.getItemsCount() == 0) {
			return;
		}
		int itemCount = this.adapter.getItemsCount();
		// In cyclic mode an out-of-range index wraps, e.g. -1 with ten items becomes 9; otherwise
		// it is ignored.
		if (index < 0 || index >= itemCount) {
			if (this.cyclic) {
				while (index < 0) {
					index += itemCount;
				}
				index %= itemCount;
			} else {
				return;
			}
		}
		// Listeners fire only on a real change, and the offset is cleared so the new item is drawn
		// centered.
		if (index != this.currentItem) {
			this.scrollOffset = 0;
			this.currentItem = index;
			for (final WheelView.OnWheelChangedListener listener : this.changeListeners) {
				listener.onChanged(this);
			}
			this.invalidate();
		}
	}

	public void setCurrentItem(final int currentItem) {
		this.setCurrentItemInternal(currentItem);
	}

	public void setCyclic(final boolean cyclic) {
		this.cyclic = cyclic;
		this.rebuildItems(false);
	}

	public final void rebuildItems(final boolean useCache) {
		// A full rebuild clears both view caches, the laid-out children and the offset; otherwise
		// the current children are only recycled against a new ItemsRange.
		if (useCache) {
			WheelRecycle recycler = this.recycle;
			if (recycler.cachedItems != null) {
				recycler.cachedItems.clear();
			}
			if (recycler.emptyItems != null) {
				recycler.emptyItems.clear();
			}
			if (this.itemsLayout != null) {
				this.itemsLayout.removeAllViews();
			}
			this.scrollOffset = 0;
		} else {
			if (this.itemsLayout != null) {
				this.recycle.recycleItems(this.itemsLayout, this.firstItem, new ItemsRange());
			}
		}
		this.invalidate();
	}

	final int getItemHeight() {
		if (this.itemHeight != 0) {
			return this.itemHeight;
		} else {
			if (this.itemsLayout != null && this.itemsLayout.getChildAt(0) != null) {
				this.itemHeight = this.itemsLayout.getChildAt(0).getHeight();
				return this.itemHeight;
			}
			// Fallback before any child exists, e.g. 200/5=40; it is not cached and is 0 before
			// the view has a height.
			return this.getHeight() / this.visibleItems;
		}
	}

	private int calculateWidth(int widthSize, final int mode) {
		if (this.valueDrawable == null) {
			this.valueDrawable = this.getContext().getResources().getDrawable(R.drawable.wheel_val);
		}

		if (this.topShadow == null) {
			this.topShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, shadowColors);
		}

		if (this.bottomShadow == null) {
			this.bottomShadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, shadowColors);
		}
		this.setBackgroundResource(R.drawable.wheel_bg);

		this.itemsLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// First pass measures the items unconstrained to learn their natural width.
		this.itemsLayout.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int width = this.itemsLayout.getMeasuredWidth();

		if (mode != MeasureSpec.EXACTLY) {
			width += padding;
			int result = Math.max(width, this.getSuggestedMinimumWidth());

			// Under AT_MOST the parent's limit wins when the natural width plus padding exceeds
			// it, e.g. natural 100 gives 120, and a limit of 90 stays 90.
			if (mode != MeasureSpec.AT_MOST || widthSize >= result) {
				widthSize = result;
			}
		}
		// Second pass fixes the items layout to the final width minus padding, e.g. 90-20=70.
		this.itemsLayout.measure(MeasureSpec.makeMeasureSpec(widthSize - padding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		return widthSize;
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		if (this.itemsLayout != null) {
			this.recycle.recycleItems(this.itemsLayout, this.firstItem, new ItemsRange());
		} else {
			this.createItemsLayout();
		}

		int halfVisibleItems = this.visibleItems / 2;

		// Walks from the bottom visible index up, inserting each at the top, so with visibleItems
		// 5 and currentItem 7 it adds 9 down to 5 and firstItem ends at 5.
		for (int i = this.currentItem + halfVisibleItems; i >= this.currentItem - halfVisibleItems; i--) {
			if (this.addItem(i, true)) {
				this.firstItem = i;
			}
		}
		int width = this.calculateWidth(widthSize, widthMode);

		int height;
		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightSize;
		} else {
			if (this.itemsLayout != null && this.itemsLayout.getChildAt(0) != null) {
				this.itemHeight = this.itemsLayout.getChildAt(0).getMeasuredHeight();
			}

			// With itemHeight 40 and five visible items this gives 40*5-40*10/50=192.
			height = Math.max(this.itemHeight * this.visibleItems - (this.itemHeight * itemsOffsetPercent / ADDITIONAL_ITEM_HEIGHT_PERCENT), this.getSuggestedMinimumHeight());
			if (heightMode == MeasureSpec.AT_MOST) {
				height = Math.min(height, heightSize);
			}
		}
		this.setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
		this.layoutItems(right - left, bottom - top);
	}

	private void layoutItems(final int width, final int height) {
		this.itemsLayout.layout(0, 0, width - padding, height);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		boolean updated = false;
		if (this.adapter != null && this.adapter.getItemsCount() > 0) {
			ItemsRange itemsRange = this.getItemsRange();
			if (this.itemsLayout != null) {
				int first = this.recycle.recycleItems(this.itemsLayout, this.firstItem, itemsRange);
				updated = this.firstItem != first;
				this.firstItem = first;
			} else {
				this.createItemsLayout();
				updated = true;
			}
			if (!updated) {
				// A relayout is also needed when the children no longer match the range's first
				// index or count.
				updated = this.firstItem != itemsRange.first || this.itemsLayout.getChildCount() != itemsRange.count;
			}
			// Missing items above the current first child are prepended while they can be built; a
			// first child outside the range restarts from the range's first index.
			if (this.firstItem > itemsRange.first && this.firstItem <= itemsRange.last()) {
				for (int i = this.firstItem - 1; i >= itemsRange.first && addItem(i, true); i--) {
					this.firstItem = i;
				}
			} else {
				this.firstItem = itemsRange.first;
			}

			int first = this.firstItem;
			for (int i = this.itemsLayout.getChildCount(); i < itemsRange.count; i++) {
				if (!addItem(this.firstItem + i, false) && this.itemsLayout.getChildCount() == 0) {
					first++;
				}
			}
			this.firstItem = first;
			if (updated) {
				this.calculateWidth(this.getWidth(), MeasureSpec.EXACTLY);
				this.layoutItems(this.getWidth(), this.getHeight());
			}

			canvas.save();
			// Example: currentItem 7, firstItem 4, itemHeight 40, height 200 gives
			// top=-(120+(-80))=-40, putting item 7 at 80..120, centered in the view.
			int top = -((this.currentItem - this.firstItem) * this.getItemHeight() + (this.getItemHeight() - this.getHeight()) / 2);
			canvas.translate(itemsOffsetPercent, top + this.scrollOffset);
			this.itemsLayout.draw(canvas);
			canvas.restore();

			int center = this.getHeight() / 2;
			// Selection band is 1.2 times half an item on each side of center, e.g. 24 pixels for
			// 40-pixel items.
			int offset = (int) (this.getItemHeight() / 2 * 1.2);
			this.valueDrawable.setBounds(0, center - offset, this.getWidth(), center + offset);
			this.valueDrawable.draw(canvas);
		}
		// Shadows cover one and a half items at each edge and are drawn even when there are no
		// items.
		int height = (int) (1.5 * this.getItemHeight());
		this.topShadow.setBounds(0, 0, this.getWidth(), height);
		this.topShadow.draw(canvas);
		this.bottomShadow.setBounds(0, this.getHeight() - height, this.getWidth(), this.getHeight());
		this.bottomShadow.draw(canvas);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// Events are still consumed when disabled or without an adapter, so they never reach views
		// below.
		if (!this.isEnabled() || this.getViewAdapter() == null) {
			return true;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			if (!this.scrolling) {
				int offset = (int) event.getY() - this.getHeight() / 2;
				if (offset > 0) {
					offset += this.getItemHeight() / 2;
				} else {
					offset -= this.getItemHeight() / 2;
				}
				int itemsToScroll = offset / this.getItemHeight();
				if (itemsToScroll != 0 && this.isItemValid(this.currentItem + itemsToScroll)) {
					for (Object item : this.pendingItems) {
					}
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (this.getParent() != null) {
				// Stops a scrolling parent from taking over the vertical drag.
				this.getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		}

		WheelScroller scroller = this.scroller;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			scroller.startY = event.getY();
			scroller.flinger.forceFinished(true);
			scroller.startTouch();
			break;
		case MotionEvent.ACTION_MOVE:
			int distance = (int) (event.getY() - scroller.startY);
			if (distance != 0) {
				scroller.beginMove();
				scroller.scrollHandler.scrollBy(distance);
				// Reset after each move so the next distance is only the new motion since this
				// event.
				scroller.startY = event.getY();
			}
			break;
		}

		// An UP that the gesture detector does not consume ends the touch through the scroller.
		if (!scroller.gestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP) {
			scroller.endTouch();
		}

		return true;
	}

	private ItemsRange getItemsRange() {
		ItemsRange result;
		if (this.getItemHeight() == 0) {
			result = null;
		} else {
			int first = this.currentItem;
			int count = 1;

			// Grows the range by one item on each side until it covers the height; for height 200
			// and itemHeight 40 the count goes 1, 3, 5 and first is currentItem-2.
			while (count * this.getItemHeight() < this.getHeight()) {
				first--;
				count += 2;
			}

			if (this.scrollOffset != 0) {
				if (this.scrollOffset > 0) {
					first--;
				}
				count++;

				// Whole items dragged past add more rows, e.g. offset 90 moves first back by 3 in
				// total and makes the count 8.
				int emptyItems = this.scrollOffset / this.getItemHeight();
				first -= emptyItems;
				count = Math.abs(emptyItems) + count;
			}
			result = new ItemsRange(first, count);
		}
		return result;
	}

	private void createItemsLayout() {
		if (this.itemsLayout == null) {
			this.itemsLayout = new LinearLayout(this.getContext());
			this.itemsLayout.setOrientation(LinearLayout.VERTICAL);
		}
	}

	private boolean addItem(int index, final boolean first) {
		View view = null;

		if (this.adapter != null && this.adapter.getItemsCount() != 0) {
			int count = this.adapter.getItemsCount();
			if (!this.isItemValid(index)) {
				// Out-of-range slots get an empty placeholder so the non-cyclic ends still fill
				// the window.
				view = this.adapter.getEmptyItem(WheelRecycle.getCachedView(this.recycle.emptyItems), this.itemsLayout);
			} else {
				while (index < 0) {
					index = count + index;
				}
				// Wraps cyclic indices into the adapter range, e.g. -2 with ten items becomes 8.
				index %= count;
				view = this.adapter.getItem(index, WheelRecycle.getCachedView(this.recycle.cachedItems), this.itemsLayout);
			}
		}

		if (view != null) {
			if (first) {
				this.itemsLayout.addView(view, 0);
			} else {
				this.itemsLayout.addView(view);
			}
			return true;
		} else {
			// Returns false when there are no items or the adapter gave no view, so callers stop
			// extending the range.
			return false;
		}
	}

	private boolean isItemValid(final int index) {
		// A cyclic wheel accepts any index once it has items.
		return this.adapter != null && this.adapter.getItemsCount() > 0 && (this.cyclic || index >= 0 && index < this.adapter.getItemsCount());
	}
}
