package quarerio.base;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quarerio.common.AsyncMultiPartGet;
import quarerio.common.AsyncMultiPartPost;
import quarerio.service.Androidmethods;
import quarerio.ui.activity.AVCallMeetingActivity;

/**
 * What the running app shares between its screens: the connected TV, the screens' update
 * callbacks, running uploads and downloads, and the main screen.
 */
public class AppData {

    private static AppData instance;

    // set when a meeting list changed, so that the conversations are read again
    public static boolean isRefreshConversation = false;

    private String deviceId = "";
    private final Map<String, Object> updateHashMap = Collections.synchronizedMap(new HashMap<String, Object>());
    private final Map<String, AsyncMultiPartPost> posts = Collections.synchronizedMap(new HashMap<String, AsyncMultiPartPost>());
    private final Map<String, AsyncMultiPartGet> gets = Collections.synchronizedMap(new HashMap<String, AsyncMultiPartGet>());
    private Activity mainActivity;
    private String logDate;
    // the web pages that take whiteboard pushes, and the bridge of the page opened last (held weakly: it holds its screen)
    private final List<Androidmethods> webViewAndroidMethods = Collections.synchronizedList(new ArrayList<Androidmethods>());
    private WeakReference<Androidmethods> androidmethods;
    // a call that the other side has not answered yet, by user and channel
    private final Map<String, Runnable> noticeWaitTasks = new HashMap<String, Runnable>();
    private final Handler noticeHandler = new Handler(Looper.getMainLooper());
    private static final long NOTICE_WAIT_MILLIS = 30000;

    public static synchronized AppData getInstance() {
        if (instance == null) {
            instance = new AppData();
        }
        return instance;
    }

    /** The id of the connected TV device, "" when none. */
    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId == null ? "" : deviceId;
    }

    /** Each screen's CallBackUpdate under its updateType name. */
    public Map<String, Object> getUpdateHashMap() {
        return updateHashMap;
    }

    /** The upload FileSrv.uploadMessagesFile made for the file. */
    public AsyncMultiPartPost getPost(String filePath) {
        return posts.get(filePath);
    }

    public void setPost(String filePath, AsyncMultiPartPost post) {
        posts.put(filePath, post);
    }

    /** The download of the url that is running, or null. */
    public AsyncMultiPartGet getGet(String url) {
        return gets.get(url);
    }

    public void putGet(String url, AsyncMultiPartGet get) {
        gets.put(url, get);
    }

    public void removeGet(String url) {
        gets.remove(url);
    }

    public Activity getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(Activity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /** The last message handed to a web page. */
    public void setLogDate(String logDate) {
        this.logDate = logDate;
    }

    public List<Androidmethods> getWebViewAndroidMethods() {
        return webViewAndroidMethods;
    }

    public void setAndroidmethods(Androidmethods androidmethods) {
        this.androidmethods = new WeakReference<Androidmethods>(androidmethods);
    }

    /** Unless the user joins the channel in time, the meeting screen is told that name did not answer. */
    public void addNoticeWaitTask(String userId, String channelId, final String name) {
        removeNoticeWaitTask(userId, channelId);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (AVCallMeetingActivity.avCallMeetingActivity != null) {
                    Message msg = new Message();
                    msg.what = 2;
                    msg.obj = name;
                    AVCallMeetingActivity.avCallMeetingActivity.getReceiveMessageHandler().sendMessage(msg);
                }
            }
        };
        synchronized (noticeWaitTasks) {
            noticeWaitTasks.put(userId + "_" + channelId, task);
        }
        noticeHandler.postDelayed(task, NOTICE_WAIT_MILLIS);
    }

    public void removeNoticeWaitTask(String userId, String channelId) {
        synchronized (noticeWaitTasks) {
            Runnable task = noticeWaitTasks.remove(userId + "_" + channelId);
            if (task != null) {
                noticeHandler.removeCallbacks(task);
            }
        }
    }

    public void removeAllNotice() {
        synchronized (noticeWaitTasks) {
            for (Runnable task : noticeWaitTasks.values()) {
                noticeHandler.removeCallbacks(task);
            }
            noticeWaitTasks.clear();
        }
    }
}
