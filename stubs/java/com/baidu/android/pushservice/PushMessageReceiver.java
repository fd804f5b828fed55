/*
 * Stand-in for the Baidu push SDK's PushMessageReceiver (push service, not rebuilt). A plain
 * BroadcastReceiver: a broadcast carrying a message hands it to onMessage, so a run can play the
 * push service's part by sending that broadcast. The other callbacks are what subclasses override.
 */
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    /** Intent extra holding the pushed message text. */
    public static final String EXTRA_MESSAGE = "message_string";
    /** Intent extra holding the message's custom content. */
    public static final String EXTRA_CUSTOM_CONTENT = "custom_content_string";

    @Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra(EXTRA_MESSAGE);
        if (message != null) {
            onMessage(context, message, intent.getStringExtra(EXTRA_CUSTOM_CONTENT));
        }
    }

    public abstract void onBind(Context context, int errorCode, String appid, String userId,
                                String channelId, String requestId);

    public abstract void onUnbind(Context context, int errorCode, String requestId);

    public abstract void onSetTags(Context context, int errorCode, List<String> successTags,
                                   List<String> failTags, String requestId);

    public abstract void onDelTags(Context context, int errorCode, List<String> successTags,
                                   List<String> failTags, String requestId);

    public abstract void onListTags(Context context, int errorCode, List<String> tags, String requestId);

    public abstract void onMessage(Context context, String message, String customContentString);

    public abstract void onNotificationClicked(Context context, String title, String description,
                                               String customContentString);

    public abstract void onNotificationArrived(Context context, String title, String description,
                                               String customContentString);
}
