package quarerio.Bridge;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

import quarerio.entities.Showgallery;
import quarerio.entities.UserEntity;
import quarerio.manage.Users;

/**
 * Builds the IM commands sent with ImBridges.avCallMessage: {"av":{...}} for calls to meeting
 * members, {"tv":{"action":...}} for a TV device. The receiving side reads them as
 * PushBaiduReceiver.messageDeal does.
 */
public class CmdBuilder {

    /**
     * A call about the meeting channelId from the current user: "call", "connected", "refuse",
     * "agree"... The receiver reads who calls from it.
     */
    public static String AvCallMeeting(String channelId, String openType, String action) {
        UserEntity me = Users.getInstance().getCurrentUser().getEntity();
        JSONObject av = new JSONObject();
        av.put("sender", me.getId());
        av.put("senderName", me.getName());
        av.put("senderAvatar", me.getAvatarUrl());
        av.put("sessionId", channelId);
        av.put("openType", openType);
        av.put("action", action);
        return wrap("av", av);
    }

    /** Asks a device whether it is busy; it answers "isbusycallback". */
    public static String ChannelStatu(String timestamp) {
        JSONObject tv = tv("isbusy");
        tv.put("timestamp", timestamp);
        return wrap("tv", tv);
    }

    /** Connects a device to the channel; it answers "connectcallback". */
    public static String ChannelConnect(String channelId, String timestamp) {
        return channel("connect", channelId, timestamp);
    }

    /** Releases a device; it answers "disconnectcallback". */
    public static String ChannelClose(String channelId, String timestamp) {
        return channel("disconnect", channelId, timestamp);
    }

    /** Ends the meeting on the channel. */
    public static String ChannelFinish(String channelId, String timestamp) {
        return channel("endMeeting", channelId, timestamp);
    }

    /** Hands the channel over to another device. */
    public static String ChannelSwitch(String channelId, String timestamp, String deviceId) {
        JSONObject tv = channelTv("switch", channelId, timestamp);
        tv.put("deviceId", deviceId);
        return wrap("tv", tv);
    }

    public static String WhiteboardOpen(String channelId, String timestamp, String url) {
        JSONObject tv = channelTv("openWhiteboard", channelId, timestamp);
        tv.put("url", url);
        return wrap("tv", tv);
    }

    public static String WhiteBoardClose(String channelId, String timestamp) {
        return channel("closeWhiteboard", channelId, timestamp);
    }

    /** Shows the images of a session, read with the sender's token; current, if given, first. */
    public static String openImages(String sessionId, String token, String current) {
        JSONObject tv = tv("openImages");
        tv.put("sessionId", sessionId);
        tv.put("token", token);
        if (current != null) {
            tv.put("current", current);
        }
        return wrap("tv", tv);
    }

    public static String playImage(String url) {
        JSONObject tv = tv("playImage");
        tv.put("url", url);
        return wrap("tv", tv);
    }

    public static String playVideo(String url, String timestamp) {
        JSONObject tv = tv("playVideo");
        tv.put("url", url);
        tv.put("timestamp", timestamp);
        return wrap("tv", tv);
    }

    /** The part of the page shown, as proportions of the page. */
    public static String sendFileSizeToTV(float x, float y, float width, float height) {
        JSONObject tv = tv("fileSize");
        tv.put("x", x);
        tv.put("y", y);
        tv.put("width", width);
        tv.put("height", height);
        return wrap("tv", tv);
    }

    /** Shows a strip of pages or files, position being the one in front. */
    public static String showgallery(String position, ArrayList<Showgallery> showgalleries) {
        JSONObject tv = tv("showgallery");
        tv.put("position", position);
        tv.put("gallery", JSON.toJSON(showgalleries));
        return wrap("tv", tv);
    }

    private static String channel(String action, String channelId, String timestamp) {
        return wrap("tv", channelTv(action, channelId, timestamp));
    }

    private static JSONObject channelTv(String action, String channelId, String timestamp) {
        JSONObject tv = tv(action);
        tv.put("channelId", channelId);
        tv.put("timestamp", timestamp);
        return tv;
    }

    private static JSONObject tv(String action) {
        JSONObject tv = new JSONObject();
        tv.put("action", action);
        return tv;
    }

    private static String wrap(String key, Object value) {
        JSONObject cmd = new JSONObject();
        cmd.put(key, value);
        return JSON.toJSONString(cmd);
    }
}
