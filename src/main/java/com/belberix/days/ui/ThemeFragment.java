/*
 * Shows a grid of colour themes; tapping one saves its style name as the app theme and rebuilds
 * the activity so the new style applies. The static themes list feeds ThemeAdapter, which paints
 * each swatch and ticks the entry whose style name equals PreferenceUtils.getAppTheme(). The
 * adapter's constructor and onItemClick both read the activity field, which onActivityCreated
 * sets, so nothing here works before that callback runs. A switch broadcasts SWITCH_THEME on the
 * EventBus before recreate(), and page views and switches go to MobclickAgent.
 */
package com.belberix.days.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.belberix.days.R;
import com.belberix.days.core.event.EventBus;
import com.belberix.days.core.event.EventType;
import com.belberix.days.theme.ThemeResolver;
import com.belberix.days.util.PreferenceUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class ThemeFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Host activity, assigned in onActivityCreated and null until then.
     */
    private Activity activity;
    private GridView gridView;
    private ThemeAdapter adapter;

    /**
     * One selectable theme: color is the ARGB value painted as the swatch, titleRes the label
     * string, themeName the style looked up at click time.
     */
    private final static class ThemeItem {
        public int id;
        public int color;
        public int titleRes;
        /**
         * Compared with equals() against the saved preference, so it must match the stored string
         * exactly, and also passed to getIdentifier as a style name.
         */
        public String themeName = "";   //R.style 中的主题名

        private ThemeItem(int id, int color, int titleRes, String themeName) {
            this.id = id;
            this.color = color;
            this.titleRes = titleRes;
            this.themeName = themeName;
        }
    }

    /**
     * Grid position n is themes.get(n), because getItem and onItemClick index this list directly;
     * reordering the entries reorders the grid. It is filled once by the static block and shared
     * by every instance.
     */
    private final static List<ThemeItem> themes = new ArrayList<>();

    static {
        themes.add(new ThemeItem(1, 0xff8bc34a, R.string.light_green, "Theme.Days.Light.Green"));
        themes.add(new ThemeItem(2, 0xfff44336, R.string.red, "Theme.Days.Red"));
        themes.add(new ThemeItem(3, 0xffe91e63, R.string.pink, "Theme.Days.Pink"));
        themes.add(new ThemeItem(4, 0xff9c27b0, R.string.purple, "Theme.Days.Purple"));
        themes.add(new ThemeItem(5, 0xff673ab7, R.string.deep_purple, "Theme.Days.Deep.Purple"));
        themes.add(new ThemeItem(6, 0xff3f51b5, R.string.indigo, "Theme.Days.Indigo"));
        themes.add(new ThemeItem(7, 0xff2196f3, R.string.blue, "Theme.Days.Blue"));
        themes.add(new ThemeItem(8, 0xff03a9f4, R.string.light_blue, "Theme.Days.Light.Blue"));
        themes.add(new ThemeItem(9, 0xff00bcd4, R.string.cyan, "Theme.Days.Cyan"));
        themes.add(new ThemeItem(10, 0xff009688, R.string.teal, "Theme.Days.Teal"));
        themes.add(new ThemeItem(11, 0xff4caf50, R.string.green, "Theme.Days.Green"));
        themes.add(new ThemeItem(12, 0xffcddc39, R.string.lime, "Theme.Days.Lime"));
        themes.add(new ThemeItem(13, 0xffffeb3b, R.string.yellow, "Theme.Days.Yellow"));
        themes.add(new ThemeItem(14, 0xffffc107, R.string.amber, "Theme.Days.Amber"));
        themes.add(new ThemeItem(15, 0xffff9800, R.string.orange, "Theme.Days.Orange"));
        themes.add(new ThemeItem(16, 0xffff5722, R.string.deep_orange, "Theme.Days.Deep.Orange"));
        themes.add(new ThemeItem(17, 0xff795548, R.string.brown, "Theme.Days.Brown"));
        themes.add(new ThemeItem(18, 0xff9e9e9e, R.string.grey, "Theme.Days.Grey"));
        themes.add(new ThemeItem(19, 0xff607d8b, R.string.blue_grey, "Theme.Days.Blue.Grey"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates; the grid is found later through activity.findViewById, so its id must be
        // unique in the activity's view tree.
        return inflater.inflate(R.layout.theme_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.activity = getActivity();
        gridView = (GridView) activity.findViewById(R.id.theme_gv);
        gridView.setOnItemClickListener(this);

        // Built here and not in a field initializer because its constructor needs the activity
        // assigned just above.
        adapter = new ThemeAdapter();
        gridView.setAdapter(adapter);

        // The window decor view gets whatever drawable ThemeResolver returns for this activity, so
        // the screen background follows the stored setting.
        final View rootView = activity.getWindow().getDecorView();
        Drawable drawable = ThemeResolver.getThemeDrawable(activity);
        rootView.setBackgroundDrawable(drawable);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause, so each visible stretch counts as one page view named
        // ThemeFragment.
        MobclickAgent.onPageStart("ThemeFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("ThemeFragment");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping the theme that is already saved does nothing.
        ThemeItem themeItem = themes.get(position);
        if (!themeItem.themeName.equals(PreferenceUtils.getAppTheme())) {
            int styleId = 0;
            try {
                // A result of 0 means the package has no style by that name; an exception also
                // leaves styleId at 0.
                styleId = getResources().getIdentifier(themeItem.themeName, "style", activity.getPackageName());
            } catch (Exception e) {
            }
            if (styleId == 0) {//id不存在，则为默认
                // The fallback saves the first entry's style and skips the analytics event, but
                // still notifies listeners and recreates.
                PreferenceUtils.setAppTheme("Theme.Days.Light.Green");
                // Listeners get SWITCH_THEME before recreate() starts rebuilding the activity.
                EventBus.getInstance().dispatch(EventType.SWITCH_THEME);
                activity.recreate();
                // Stops the normal path from saving the name that did not resolve.
                return;
            }
            String themeName = themeItem.themeName;
            // Saves first, then logs event1 with the style under the switchTheme key.
            PreferenceUtils.setAppTheme(themeName);
            HashMap<String, String> map = new HashMap<>();
            map.put("switchTheme", themeName);
            MobclickAgent.onEvent(activity, "event1", map);
            EventBus.getInstance().dispatch(EventType.SWITCH_THEME);
            activity.recreate();
        }
    }

    /**
     * Holds a grid cell's three child views in the cell's tag, so a recycled cell skips
     * findViewById.
     */
    private final class ThemeViewHolder {
        View backgroundView;
        View checkView;
        TextView titleView;
    }

    private final class ThemeAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        private ThemeAdapter() {
            super();
            inflater = (LayoutInflater) activity.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return themes.size();
        }

        @Override
        public Object getItem(int position) {
            return themes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // This holder is filled only when a new cell is inflated; a recycled cell swaps it for
            // the one in its tag.
            ThemeViewHolder viewHolder = new ThemeViewHolder();
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.theme_item, parent, false);
                viewHolder.backgroundView = convertView.findViewById(R.id.theme_bg_v);
                viewHolder.checkView = convertView.findViewById(R.id.theme_check_v);
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.theme_title_tv);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ThemeViewHolder) convertView.getTag();
            }
            ThemeItem themeItem = (ThemeItem) getItem(position);
            viewHolder.backgroundView.setBackgroundColor(themeItem.color);
            // The tick follows the saved theme; nothing here calls notifyDataSetChanged, so the
            // grid is redrawn when recreate() rebuilds it.
            if (themeItem.themeName.equals(PreferenceUtils.getAppTheme()))
                viewHolder.checkView.setVisibility(View.VISIBLE);
            else
                viewHolder.checkView.setVisibility(View.GONE);
            viewHolder.titleView.setText(themeItem.titleRes);

            return convertView;
        }
    }
}
