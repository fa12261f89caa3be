package com.belberix.days.receiver;

import android.content.Context;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * 推送消息广播接收者
 */
public class DaysPushMessageReceiver extends PushMessageReceiver {
    public static final String TAG = DaysPushMessageReceiver.class.getSimpleName();

    /**
     * 绑定请求结果的回调。
     */
    @Override
    public void onBind(Context context, int errorCode, String appid,
                       String userId, String channelId, String requestId) {
        // Every callback in this receiver calls onResume and then onPause on the same context.
        // Each callback is a separate broadcast with no activity behind it, so it opens and closes
        // its own analytics session. Keep the two calls paired and in this order.
        MobclickAgent.onResume(context);
        MobclickAgent.onPause(context);
    }

    /**
     * 接收透传消息的函数。
     */
    @Override
    public void onMessage(Context context, String message,
                          String customContentString) {
        // Pass-through messages arrive here without any notification being shown;
        // customContentString may be null when the sender attached no custom content.
        MobclickAgent.onResume(context);
        MobclickAgent.onPause(context);
    }

    /**
     * 接收通知点击的函数。
     */
    @Override
    public void onNotificationClicked(Context context, String title,
                                      String description, String customContentString) {
        MobclickAgent.onResume(context);
        MobclickAgent.onPause(context);
    }

    /**
     * 接收通知到达的函数。
     */
    @Override
    public void onNotificationArrived(Context context, String title,
                                      String description, String customContentString) {
        MobclickAgent.onResume(context);
        MobclickAgent.onPause(context);
    }

    /**
     * 设置tag的回调函数。
     */
    @Override
    public void onSetTags(Context context, int errorCode,
                          List<String> sucessTags, List<String> failTags, String requestId) {
        // In the tag callbacks a nonzero errorCode reports failure. sucessTags and failTags split
        // the requested tags by outcome.
        MobclickAgent.onResume(context);
        MobclickAgent.onPause(context);
    }

    /**
     * 删除tag的回调函数。
     */
    @Override
    public void onDelTags(Context context, int errorCode,
                          List<String> sucessTags, List<String> failTags, String requestId) {
        MobclickAgent.onResume(context);
        MobclickAgent.onPause(context);
    }

    /**
     * 列举tag的回调函数。
     */
    @Override
    public void onListTags(Context context, int errorCode, List<String> tags,
                           String requestId) {
        MobclickAgent.onResume(context);
        MobclickAgent.onPause(context);
    }

    /**
     * 解绑的回调函数。
     */
    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {
        MobclickAgent.onResume(context);
        MobclickAgent.onPause(context);
    }
}
