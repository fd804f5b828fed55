package quarerio.base;

import android.app.Activity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import quarerio.common.AsyncMultiPartGet;
import quarerio.common.AsyncMultiPartPost;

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
}
