/*
 * Builds and posts status bar notices through one shared channel. Each public notice method picks
 * a notification id and a launch intent, then hands both to show, which builds the notice and
 * posts it under that id, so a later notice with the same id replaces the earlier one. Message
 * notices put a JSON description of the chat into the launch intent for the start screen to read.
 */
package quarerio.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.alibaba.fastjson.JSONObject;
import com.pritero.quarerio.R;

import quarerio.base.AppContext;
import quarerio.model.Session;

/**
 * Status bar notices for pushes and new messages. Tapping one opens the app; a message notice
 * asks the start screen (its "skipActivity" extra) to go on to the chat of that session.
 */
public class NoticeUtil {
    /**
     * On Android 8 and later every notice goes to this one channel; creating a channel that
     * already exists leaves the importance the user set as it was.
     */
    private static final String CHANNEL_ID = "messages";

    /** A plain notice with the pushed text. */
    public static void notice(String message) {
        Context context = AppContext.getAppContext();
        // The id is the text's hash, so pushing the same text again replaces its notice instead of
        // adding another; the count shown is 0.
        show(context, message.hashCode(), context.getString(R.string.app_name), message, 0,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /** A new-message notice for session, one per session; number is shown as the count. */
    public static void notice(String title, String content, int number, String userId, Session session, String type) {
        Context context = AppContext.getAppContext();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // getLaunchIntentForPackage may give null; the notice is then still shown, only without a
        // tap action.
        if (intent != null) {
            JSONObject chat = new JSONObject();
            chat.put("sessionid", session.getEntity().getId());
            chat.put("sessiontype", type);
            chat.put("otheruserId", userId);
            chat.put("name", title);
            JSONObject skip = new JSONObject();
            skip.put("activity", "ChatActivity");
            skip.put("result", chat);
            // The extra is a JSON string whose activity is ChatActivity and whose result carries
            // sessionid, sessiontype, otheruserId and name.
            intent.putExtra("skipActivity", skip.toJSONString());
        }
        // The session id's hash is both the notification id and the pending intent's request code,
        // so each session keeps one notice and one pending intent, refreshed on every new message.
        show(context, session.getEntity().getId().hashCode(), title, content, number, intent);
    }

    private static void show(Context context, int id, String title, String content, int number, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(content)
                .setNumber(number)
                .setAutoCancel(true);
        if (intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // UPDATE_CURRENT swaps in the new extras when a pending intent with this request code
            // already exists; IMMUTABLE is required for apps targeting Android 12 or later.
            builder.setContentIntent(PendingIntent.getActivity(context, id, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(id, builder.build());
    }
}
