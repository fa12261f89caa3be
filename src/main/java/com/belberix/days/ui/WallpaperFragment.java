/*
 * Shows a grid of background images and applies the tapped one as the window background, keeping
 * the choice through PreferenceUtils.setTheme. The first entry, custom, opens a dialog whose
 * WallpaperSourceClickListener starts a camera or gallery activity. The result returns to
 * onActivityResult, which passes the image to ThemeImageSaver and selects custom when that
 * succeeds. imageUri is shared with the listener: it holds the camera's target file and is written
 * to and read back from the instance state, so a camera result still finds it after the fragment
 * is rebuilt.
 */
package com.belberix.days.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.belberix.days.R;
import com.belberix.days.image.ThemeImageSaver;
import com.belberix.days.theme.ThemeResolver;
import com.belberix.days.util.PreferenceUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class WallpaperFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Package-visible, as is imageUri, because WallpaperSourceClickListener reads the activity and
     * writes imageUri.
     */
    Activity activity;
    private GridView gridView;
    private WallpaperAdapter adapter;
    /**
     * Camera output file; used as the chosen image when the result Intent carries no data Uri.
     */
    Uri imageUri;

    private final static class WallpaperItem {
        public int id;
        public int resId;
        public String name = "";

        private WallpaperItem(int id, int resId, String name) {
            this.id = id;
            this.resId = resId;
            this.name = name;
        }
    }

    /**
     * Grid position equals list index. name is both the preference value and the drawable name
     * passed to getIdentifier, so a tap applies only if a drawable has that exact name: bg1
     * resolves R.drawable.bg1, not wallpaper1.
     */
    private final static List<WallpaperItem> wallpapers = new ArrayList<>();

    static {
        // The add tile sits at position 0 and is recognised by its name, not its id.
        wallpapers.add(new WallpaperItem(100, R.drawable.ic_add_white_48dp, "custom"));
        wallpapers.add(new WallpaperItem(1, R.drawable.wallpaper1, "bg1"));
        wallpapers.add(new WallpaperItem(2, R.drawable.wallpaper2, "bg2"));
        wallpapers.add(new WallpaperItem(3, R.drawable.wallpaper3, "bg3"));
        wallpapers.add(new WallpaperItem(4, R.drawable.wallpaper4, "bg4"));
        wallpapers.add(new WallpaperItem(5, R.drawable.wallpaper5, "bg5"));
        wallpapers.add(new WallpaperItem(6, R.drawable.wallpaper6, "bg6"));
        wallpapers.add(new WallpaperItem(7, R.drawable.wallpaper7, "bg7"));
        wallpapers.add(new WallpaperItem(8, R.drawable.wallpaper8, "bg8"));
        wallpapers.add(new WallpaperItem(9, R.drawable.wallpaper9, "bg9"));
        wallpapers.add(new WallpaperItem(10, R.drawable.wallpaper10, "bg10"));
        wallpapers.add(new WallpaperItem(11, R.drawable.wallpaper11, "bg11"));
        wallpapers.add(new WallpaperItem(12, R.drawable.wallpaper12, "bg12"));
        wallpapers.add(new WallpaperItem(13, R.drawable.wallpaper13, "bg13"));
        wallpapers.add(new WallpaperItem(14, R.drawable.wallpaper14, "bg14"));
        wallpapers.add(new WallpaperItem(15, R.drawable.wallpaper15, "bg15"));
        wallpapers.add(new WallpaperItem(16, R.drawable.wallpaper16, "bg16"));
        wallpapers.add(new WallpaperItem(17, R.drawable.wallpaper17, "bg17"));
        wallpapers.add(new WallpaperItem(18, R.drawable.wallpaper18, "bg18"));
        wallpapers.add(new WallpaperItem(19, R.drawable.wallpaper19, "bg19"));
        wallpapers.add(new WallpaperItem(20, R.drawable.wallpaper20, "bg20"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wallpaper_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        gridView = (GridView) activity.findViewById(R.id.wallpaper_gv);
        gridView.setOnItemClickListener(this);

        adapter = new WallpaperAdapter();
        gridView.setAdapter(adapter);
        // Restores the camera target saved by onSaveInstanceState, which onActivityResult needs if
        // the fragment was recreated while the camera was open.
        if (savedInstanceState != null)
            imageUri = savedInstanceState.getParcelable("ImageUri");
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("WallpaperFragment");
        // The background is reapplied on every resume rather than once at creation.
        View rootView = activity.getWindow().getDecorView();
        Drawable drawable = ThemeResolver.getThemeDrawable(activity);
        rootView.setBackgroundDrawable(drawable);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("WallpaperFragment");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored even when null; getParcelable then gives null on restore.
        outState.putParcelable("ImageUri", imageUri);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        WallpaperItem wallpaperItem = wallpapers.get(position);
        // The custom tile never becomes the selection here; it only offers the source dialog,
        // whose indices 0 and 1 map to camera and gallery in WallpaperSourceClickListener.
        if ("custom".equals(wallpaperItem.name)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.choose_operate);
            builder.setItems(R.array.get_image, new WallpaperSourceClickListener(this));
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();
            return;
        }
        // Tapping the wallpaper already saved does nothing.
        if (!wallpaperItem.name.equals(PreferenceUtils.getTheme())) {
            int resId = getResources().getIdentifier(wallpaperItem.name, "drawable", activity.getPackageName());
            // If no drawable has this name, bg1 is saved and R.drawable.bg1 goes on the content
            // view rather than the decor view, and no analytics event is sent.
            if (resId == 0) {
                PreferenceUtils.setTheme("bg1");
                activity.findViewById(android.R.id.content).setBackgroundResource(R.drawable.bg1);
            } else {
                setWallpaper(wallpaperItem.name);
            }
            // Redraws the grid so the tick moves to the new choice.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Saves the name, repaints the decor view with ThemeResolver's drawable, then reports event1
     * under the switchWallpaper key.
     */
    private void setWallpaper(String wallpaper) {
        PreferenceUtils.setTheme(wallpaper);
        final View rootView = activity.getWindow().getDecorView();
        Drawable drawable = ThemeResolver.getThemeDrawable(activity);
        rootView.setBackgroundDrawable(drawable);
        HashMap<String, String> map = new HashMap<>();
        map.put("switchWallpaper", wallpaper);
        MobclickAgent.onEvent(activity, "event1", map);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 0 and 1 are the request codes WallpaperSourceClickListener passes to
        // startActivityForResult.
        switch (requestCode) {
            case 0: //拍照返回
            case 1: //调用图库返回
                // Cancelled or failed picks leave the wallpaper unchanged.
                if (resultCode != Activity.RESULT_OK) {
                    break;
                }
                // A gallery pick returns its Uri in the Intent; when the Intent has no data, as
                // with a camera shot written to EXTRA_OUTPUT, the imageUri chosen before launch is
                // used.
                Uri uri = null;
                if (data != null && data.getData() != null) {
                    uri = data.getData();
                } else
                    uri = imageUri;
                if (uri != null) {
                    // custom is selected only when saving succeeded; false keeps the old
                    // wallpaper.
                    boolean result = ThemeImageSaver.saveThemeImage(uri, activity);
                    if (result)
                        setWallpaper("custom");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Holds a grid cell's child views in the cell's tag for reuse.
     */
    private final class WallpaperViewHolder {
        View frameView;
        View imageView;
        View checkView;
    }

    private final class WallpaperAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        private WallpaperAdapter() {
            super();
            inflater = (LayoutInflater) activity.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return wallpapers.size();
        }

        @Override
        public Object getItem(int position) {
            return wallpapers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Filled only for a new cell; a recycled cell swaps it for the holder in its tag.
            WallpaperViewHolder viewHolder = new WallpaperViewHolder();
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.wallpaper_item, parent, false);
                viewHolder.frameView = convertView.findViewById(R.id.wallpaper_kuang_v);
                viewHolder.imageView = convertView.findViewById(R.id.wallpaper_src_v);
                viewHolder.checkView = convertView.findViewById(R.id.wallpaper_check_v);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (WallpaperViewHolder) convertView.getTag();
            }
            WallpaperItem wallpaperItem = (WallpaperItem) getItem(position);
            // The thumbnail is shown as the view's background resource.
            viewHolder.imageView.setBackgroundResource(wallpaperItem.resId);
            // The custom tile never shows a tick, even when custom is saved; every other tile is
            // ticked when its name equals the saved one.
            if ("custom".equals(wallpaperItem.name)
                    || !wallpaperItem.name.equals(PreferenceUtils.getTheme()))
                viewHolder.checkView.setVisibility(View.GONE);
            else
                viewHolder.checkView.setVisibility(View.VISIBLE);
            return convertView;
        }
    }
}
