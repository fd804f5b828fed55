/*
 * Wraps one YunConnection per client and forwards connect, reconnect, send, session-update and
 * disconnect calls to it, adding the kick group, app key, token and user id given at construction.
 * Call init before constructing any client, because the constructor hands the static context to
 * YunConnection right away; a client built earlier gets whatever _context held then, which is null
 * if init never ran. The nested callback and listener types are the shapes callers implement for
 * send results, status changes and incoming messages.
 */
package com.galtavio.imlib;

import android.content.Context;

import com.galtavio.push.YunConnection;

public class IMClient {
    private  String kickGroup;
    private  String appKey;
    private  String token;
    private  String userId;
    /**
     * Shared by every instance and written only by init, so the last init call decides the context
     * that later clients receive.
     */
    private static Context _context;
    private YunConnection yunConnection;

    public IMClient(String kickGroup, String appKey, String token, String userId) {
        this.kickGroup = kickGroup;
        this.appKey = appKey;
        this.token = token;
        this.userId = userId;
        yunConnection = new YunConnection(_context);
    }


    /**
     * 在使用前调用初始化，将context传入
     *
     * @param context
     */
    public static void init(Context context) {
        _context = context;
    }


    public void connect(onConnectionStatusChanged connectionStatusChanged, OnMessageReceiveListener messageReceiveListener) {
        yunConnection.connect(kickGroup, appKey, token, userId, connectionStatusChanged, messageReceiveListener);
    }

    public void reconnect(String imToken) {

            yunConnection.reConnect(imToken);

    }
    /**
     * Same as reconnect(imToken) with a null token.
     */
    public void reconnect() {
        yunConnection.reConnect(null);
    }

    public void sendMessage(IMSession session, String content, SendCallback callback) {
        yunConnection.sendMessage(session, content, callback);
    }


    /**
     * The arguments reach YunConnection in a different order: content and callback come before
     * members.
     */
    public void updateSession(IMSession session, String members, String content, SendCallback callback) {

        yunConnection.updateSession(session, content, callback, members);
    }


public void disConnect() {

        yunConnection.disConnect();
}

    public abstract static class SendCallback {
        public abstract void onReturnCode(int code, IMSession session, String messageId);

    }

    public interface onConnectionStatusChanged {
        void onChanged(int status, int reason);
    }

    public interface OnMessageReceiveListener {
        void onMessage(String who, IMSession session, String messageId, String content);
    }
}
