/*
 * Previews the home-screen widget over the device wallpaper and lets the user pick its background
 * and text colours. onActivityCreated reads both colours from PreferenceUtils, applies them to the
 * preview and the two ColorPanelViews, and fills the preview text from the first event from
 * listEvents(-1, 1), or with sample text when there is none. Tapping a colour row opens
 * ColorPickerDialogFragment with dialog id 1 for the background or 2 for the text. onColorSelected
 * uses that id to save the colour, send the update broadcast and repaint the preview.
 */
package com.belberix.days.ui;

import afzkl.development.colorpickerview.dialog.ColorPickerDialogFragment;
import afzkl.development.colorpickerview.view.ColorPanelView;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belberix.days.R;
import com.belberix.days.core.modul.DaysEvent;
import com.belberix.days.core.service.ServiceManager;
import com.belberix.days.util.PreferenceUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public final class WidgetFragment extends Fragment implements ColorPickerDialogFragment.ColorPickerDialogListener, View.OnClickListener {
    private Activity activity;
    private RelativeLayout remindLayout;
    private TextView titleView,endDateView,daysTextView,daysView;
    private LinearLayout bgLayout;
    private ColorPanelView bgColorPanel;
    private LinearLayout textLayout;
    private ColorPanelView textColorPanel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.widget_fragment, container, false);
        ImageView imageView = (ImageView) rootView.findViewById(R.id.wallpaper_iv);
        // The system wallpaper goes behind the preview only when WallpaperManager returns a
        // drawable; otherwise the ImageView keeps its layout default.
        final WallpaperManager wallpaperManager = WallpaperManager.getInstance(rootView.getContext());
        Drawable wallpaperDrawable = wallpaperManager.getDrawable();
        if (wallpaperDrawable != null)
            imageView.setImageDrawable(wallpaperDrawable);
        // A fixed colour on the root view, unaffected by the saved widget colours.
        int backgroundColor = 0x33888888;
        rootView.setBackgroundColor(backgroundColor);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.activity = getActivity();
        // These views are found through the activity, so their ids must be unique in its view
        // tree.
        remindLayout = (RelativeLayout) activity.findViewById(R.id.widget_remind_rl);
        titleView = (TextView) activity.findViewById(R.id.widget_title_tv);
        endDateView = (TextView) activity.findViewById(R.id.widget_end_date_tv);
        daysTextView = (TextView) activity.findViewById(R.id.widget_days_text_tv);
        daysView = (TextView) activity.findViewById(R.id.widget_days_tv);
        bgLayout = (LinearLayout) activity.findViewById(R.id.widget_bg_ly);
        bgColorPanel = (ColorPanelView) activity.findViewById(R.id.widget_bg_cpl);
        textLayout = (LinearLayout) activity.findViewById(R.id.widget_text_ly);
        textColorPanel = (ColorPanelView) activity.findViewById(R.id.widget_text_cpl);
        int bgColor = PreferenceUtils.getWidgetBgColor(),
                textColor = PreferenceUtils.getWidgetTextColor();
        remindLayout.setBackgroundColor(bgColor);
        titleView.setTextColor(textColor);
        endDateView.setTextColor(textColor);
        daysTextView.setTextColor(textColor);
        daysView.setTextColor(textColor);
        // Only the first element of the returned list is used for the preview.
        List<DaysEvent> daysEventList = ServiceManager.getInstance().getDaysEventService().listEvents(-1, 1);
        // A null or empty list shows fixed sample text instead of event data.
        if (daysEventList == null || daysEventList.size() <= 0) {
            titleView.setText("距离xxx还有");
            endDateView.setText("下次日期:yyyy-MM-dd 周一");
            daysView.setText("66");
        } else {
            DaysEvent daysEvent = daysEventList.get(0);
            // Expired events use widget_item_has and start_date_text, others widget_item_from and
            // next_date_text, each formatted with the event's title or dateText.
            if (daysEvent.expired) {
                titleView.setText(activity.getString(R.string.widget_item_has, daysEvent.title));
                endDateView.setText(activity.getString(R.string.start_date_text, daysEvent.dateText));
            } else {
                titleView.setText(activity.getString(R.string.widget_item_from, daysEvent.title));
                endDateView.setText(activity.getString(R.string.next_date_text, daysEvent.dateText));

            }
            // The empty-string prefix makes this call the CharSequence overload of setText.
            daysView.setText("" + daysEvent.days);
        }
        // Both rows go to onClick, which tells them apart by view id.
        bgLayout.setOnClickListener(this);
        bgColorPanel.setColor(bgColor);
        textLayout.setOnClickListener(this);
        textColorPanel.setColor(textColor);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("WidgetFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("WidgetFragment");
    }

    @Override
    public void onColorSelected(int dialogId, int color) {
        // dialogId is the first argument onClick passes to newInstance: 1 is the background, 2 the
        // text; any other id is ignored.
        switch (dialogId) {
            case 1:
                // Each branch writes the preference before sending the broadcast, then repaints
                // the preview and the matching panel.
                PreferenceUtils.setWidgetBgColor(color);
                sendWidgetUpdate();
                remindLayout.setBackgroundColor(color);
                bgColorPanel.setColor(color);
                break;
            case 2:
                PreferenceUtils.setWidgetTextColor(color);
                sendWidgetUpdate();
                titleView.setTextColor(color);
                endDateView.setTextColor(color);
                daysTextView.setTextColor(color);
                daysView.setTextColor(color);
                textColorPanel.setColor(color);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDialogDismissed(int dialogId) {

    }

    private void sendWidgetUpdate() {
        // Sends this custom action with no extras; the home-screen widget refreshes only if a
        // receiver is registered for it.
        Intent intent = new Intent("com.belberix.days.action.APPWIDGET_UPDATE");
        activity.sendBroadcast(intent);
    }

    @Override
    public void onClick(View v) {
        ColorPickerDialogFragment fragment;
        // Each picker opens on the saved colour in a light AppCompat dialog style; the bg and text
        // tags only name the fragments.
        switch (v.getId()) {
            case R.id.widget_bg_ly:
                fragment = ColorPickerDialogFragment.newInstance(
                        1, null, null,
                        PreferenceUtils.getWidgetBgColor(), true);
                fragment.setStyle(ColorPickerDialogFragment.STYLE_NORMAL, R.style.Theme_AppCompat_Light_Dialog);
                fragment.show(getFragmentManager(), "bg");
                break;
            case R.id.widget_text_ly:
                fragment = ColorPickerDialogFragment.newInstance(
                        2, null, null,
                        PreferenceUtils.getWidgetTextColor(), true);
                fragment.setStyle(ColorPickerDialogFragment.STYLE_NORMAL, R.style.Theme_AppCompat_Light_Dialog);
                fragment.show(getFragmentManager(), "text");
                break;
        }
    }
}
