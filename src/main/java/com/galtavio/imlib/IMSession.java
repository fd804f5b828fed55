package com.galtavio.imlib;

/**
 * A session as the IM sees it: the id and type (p2p or group) of the app's session that a
 * message is sent to or came through.
 */
public class IMSession {
    private final String id;
    private final String type;

    public IMSession(String id, String type) {
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }
}
