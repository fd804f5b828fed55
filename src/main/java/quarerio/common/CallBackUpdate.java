package quarerio.common;

import android.os.Handler;

import com.galtavio.utils.Json;

import quarerio.model.MessageModel;

/**
 * How a screen hears of updates: it registers one under its updateType key in
 * AppData.getUpdateHashMap(), and the IM side posts to its Handler: what 1 a refresh (with the
 * object set), 2 a new-message notice (with the session id), 10 a device message (with its Json) or a
 * message to remove.
 */
public class CallBackUpdate {

    public enum updateType {
        marking, devicelist, filedevicelist, meetingroom, meetingRoom, meetingDeviceDetail,
        meetingDeviceOperate, filecomment, meetinglist, meetingmain
    }

    /** Keys of further screens that also hear of a meeting's end; none registers one yet. */
    public enum relatedUpdate {
    }

    private final Handler handler;
    private Object object;

    public CallBackUpdate(Handler handler) {
        this.handler = handler;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public void updateUI() {
        handler.obtainMessage(1, object).sendToTarget();
    }

    /** New messages in the session sessionId. */
    public void newMessage(String sessionId) {
        handler.obtainMessage(2, sessionId).sendToTarget();
    }

    public void deviceMessage(Json json) {
        handler.obtainMessage(10, json).sendToTarget();
    }

    /** A message to take off the screen's list. */
    public void deleteMessage(MessageModel model) {
        handler.obtainMessage(10, model).sendToTarget();
    }
}
