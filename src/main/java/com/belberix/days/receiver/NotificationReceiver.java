/*
 * Turns a notification broadcast into one status bar notification per due event. onReceive checks
 * the action, stores the context and notification manager in fields and starts QueryEventsTask on
 * the thread pool. The task loads due events off the main thread, then on the main thread builds a
 * notification with the preferred ringtone and optional vibration and posts it for each event.
 * onPostExecute reads the fields set in onReceive, so they must be assigned before the task
 * starts.
 */
package com.belberix.days.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.belberix.days.R;
import com.belberix.days.core.modul.DaysEvent;
import com.belberix.days.core.service.ServiceManager;
import com.belberix.days.ui.DaysListActivity;
import com.belberix.days.util.PreferenceUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * 监听:Notification广播接收者
 */
public class NotificationReceiver extends BroadcastReceiver {

    private Context context;
    private NotificationManager notificationManager;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.d("NotificationReceiver", "Action:" + intent.getAction());
        MobclickAgent.onResume(context);
        // Any other action is ignored, but the analytics session is still opened and closed.
        if (intent.getAction().equals("com.belberix.days.action.NOTIFICATION")) {
            this.context = context;
            this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            new QueryEventsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        MobclickAgent.onPause(context);
    }

    /**
     * 查询事件任务
     */
    private final class QueryEventsTask extends AsyncTask<Void, Void, List<DaysEvent>> {

        @Override
        protected final List<DaysEvent> doInBackground(final Void... params) {
            // Runs on a worker thread because it queries storage; a null result is treated by
            // onPostExecute as nothing to post.
            return ServiceManager.getInstance().getDaysEventService().dao.queryDueEvents();
        }

        @Override
        protected final void onPostExecute(final List<DaysEvent> events) {
            if (events != null) {
                Uri ringtoneUri = Uri.parse(PreferenceUtils.getNotificationRingtoneUri());
                boolean vibrate = PreferenceUtils.isNotificationVibrate();
                Intent notificationIntent = new Intent(context, DaysListActivity.class);
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                        notificationIntent, 0);
                String title = context.getString(R.string.app_name);
                Notification n = new Notification();
                n.icon = R.mipmap.ic_launcher;
                // Auto-cancel removes the notification once the user taps it, and tapping opens
                // the event list through contentIntent.
                n.flags |= Notification.FLAG_AUTO_CANCEL;
                n.sound = ringtoneUri;
                if (vibrate) {
                    n.vibrate = new long[]{100, 2000, 1000, 2000, 1000, 2000, 1000, 2000, 1000, 2000};
                }
                for (DaysEvent event : events) {
                    n.tickerText = context.getString(R.string.list_item_from, event.title, event.days);
                    n.when = System.currentTimeMillis();
                    n.extras.putCharSequence(Notification.EXTRA_TITLE, title);
                    n.extras.putCharSequence(Notification.EXTRA_TEXT, n.tickerText);
                    n.contentIntent = contentIntent;
                    // The event id serves as the notification id, so a later broadcast replaces
                    // that event's earlier notification instead of adding a second one.
                    notificationManager.notify(event.id, n);
                }
            }
        }
    }

}
