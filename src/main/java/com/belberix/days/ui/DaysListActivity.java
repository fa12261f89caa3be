/*
 * Shows the stored countdown events in a RecyclerView and keeps them current. loadEvents refills
 * the shared events list from the event service in the stored sort order and then notifies the
 * adapter. onEventChanged reruns loadEvents for each subscribed event type except a theme switch,
 * which recreates the screen instead. The options menu opens the add form or starts
 * DaysFragmentActivity with a page name in the fragment extra. onResume repaints the window
 * background from the theme.
 */
package com.belberix.days.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import com.belberix.days.R;
import com.belberix.days.core.event.EventType;
import com.belberix.days.core.modul.DaysEvent;
import com.belberix.days.core.service.ServiceManager;
import com.belberix.days.theme.ThemeResolver;
import com.belberix.days.util.AppHelper;
import com.belberix.days.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The event list over the stored wallpaper. Its menu reaches the add form and the pages of
 * DaysFragmentActivity.
 */
public class DaysListActivity extends ObserverActivity {

	/**
	 * Menu item ids; each page item carries the fragment extra DaysFragmentActivity reads.
	 */
	private static final int MENU_ADD = 1;
	/**
	 * PAGES and PAGE_TITLES run in parallel: PAGE_TITLES[i] is the title of page i, and that page
	 * gets menu id MENU_ADD + 1 + i. Both arrays must keep the same length and order.
	 */
	private static final String[] PAGES = {"settings", "theme", "wallpaper", "widget", "calendar_fragment"};
	private static final int[] PAGE_TITLES = {R.string.settings, R.string.theme, R.string.wallpaper, R.string.widget, R.string.calendar};

	/**
	 * The adapter holds this same list object, so loadEvents changes it in place rather than
	 * replacing it.
	 */
	private final List<DaysEvent> events = new ArrayList<>();
	private EventListAdapter adapter;

	@Override
	protected final int getLayoutResId() {
		return R.layout.days_list_activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.days_rv);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		adapter = new EventListAdapter(this, events);
		recyclerView.setAdapter(adapter);
		// The adapter must already be set at this point, because loadEvents calls
		// notifyDataSetChanged on it.
		loadEvents();

		// A newer version than the one last confirmed shows the version dialog once.
		if (PreferenceUtils.getVersionCode() < AppHelper.getVersionCode()) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.new_version_title)
					.setMessage(getString(R.string.new_version_message, AppHelper.getVersionName()))
					.setPositiveButton(R.string.ok, new DaysListConfirmListener(this))
					.setNegativeButton(R.string.later, new DismissClickListener(this))
					.show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The wallpaper may have been changed on another page.
		getWindow().getDecorView().setBackgroundDrawable(ThemeResolver.getThemeDrawable(this));
	}

	private void loadEvents() {
		// Clearing the list first keeps a reload from duplicating the rows already shown.
		events.clear();
		events.addAll(ServiceManager.getInstance().getDaysEventService().listEvents(-1, PreferenceUtils.getSortBy()));
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onEventChanged(EventType eventType) {
		if (eventType == EventType.SWITCH_THEME) {
			// The theme is applied in onCreate before any views exist, so a theme change recreates
			// the activity rather than refreshing the list.
			recreate();
		} else {
			loadEvents();
		}
	}

	@Override
	protected EventType[] getEventTypes() {
		return new EventType[]{EventType.ADD_EVNET, EventType.UPDATE_EVNET, EventType.DELETE_EVNET,
				EventType.SORT_UPDATE, EventType.DATA_RECOVER, EventType.SWITCH_THEME};
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_ADD, 0, getString(R.string.add)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		for (int i = 0; i < PAGES.length; i++) {
			menu.add(Menu.NONE, MENU_ADD + 1 + i, i + 1, PAGE_TITLES[i]);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Turns the item id into a page index. For example, id 4 gives 4 - 1 - 1 = 2, the
		// wallpaper page, while MENU_ADD gives -1 and is matched by the first branch.
		int page = item.getItemId() - MENU_ADD - 1;
		if (item.getItemId() == MENU_ADD) {
			openActivity(AddOrEditActivity.class);
		} else if (page >= 0 && page < PAGES.length) {
			Intent intent = new Intent(this, DaysFragmentActivity.class);
			intent.putExtra("fragment", PAGES[page]);
			startActivity(intent);
		} else {
			// Any id outside the add item and the page range goes to the base class's handling.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
