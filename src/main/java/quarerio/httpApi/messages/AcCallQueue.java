/*
 * One incoming call: the sender's id, display name and avatar, the session it targets, the open
 * type and the action. It is a plain holder with accessors and no logic; every field is null until
 * set.
 */
package quarerio.httpApi.messages;

/**
 * An incoming call ("av" command): who calls, to which meeting channel, how, and what for.
 */
public class AcCallQueue {
    /**
     * Only sender identifies the caller; senderName and senderAvatar are just for display.
     */
    private String sender;
    private String senderName;
    private String senderAvatar;
    private String sessionId;
    private String openType;
    private String action;

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getSenderAvatar() {
        return senderAvatar;
    }

    public void setSenderAvatar(String senderAvatar) {
        this.senderAvatar = senderAvatar;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getOpenType() {
        return openType;
    }

    public void setOpenType(String openType) {
        this.openType = openType;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
