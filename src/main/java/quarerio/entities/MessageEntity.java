/*
 * Maps one chat message to the ORMLite table MessageEntity, and each annotated field becomes a
 * column named after the field. Beyond plain accessors it adds only read helpers: getBsCreateAt
 * returns createdAt unchanged, and the two friendly-time getters pass updatedAt or createdAt to
 * StringUtil.getFriendlyTime for display.
 */
package quarerio.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.y2w.uikit.utils.StringUtil;
import java.io.Serializable;

/**
 * A message of a session. mid is the id the client gives it before the server stores it; status is a MessageState name.
 */
@DatabaseTable(tableName = "MessageEntity")
public class MessageEntity implements Serializable {
    public enum MessageState {
        storing, stored, storeFailed
    }

    @DatabaseField
    private String myId;
    @DatabaseField
    private String id;
    @DatabaseField
    private String mid;
    @DatabaseField
    private String sessionId;
    @DatabaseField
    private String sender;
    @DatabaseField
    private String content;
    @DatabaseField
    private String type;
    @DatabaseField
    private String status;
    /**
     * The column is named isDelete after the field, while the accessors are isDelete and
     * setIsDelete; setting it true only flags the row and removes nothing from the table.
     */
    @DatabaseField
    private boolean isDelete;
    /**
     * createdAt and updatedAt are text columns, not dates; they are formatted only when read
     * through the friendly-time getters below.
     */
    @DatabaseField
    private String createdAt;
    @DatabaseField
    private String updatedAt;

    public String getMyId() {
        return myId;
    }

    public void setMyId(String myId) {
        this.myId = myId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isDelete() {
        return isDelete;
    }

    public void setIsDelete(boolean isDelete) {
        this.isDelete = isDelete;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * The create time in its stored form ("yyyy-MM-dd HH:mm:ss").
     */
    public String getBsCreateAt() {
        // Returns the raw createdAt with no formatting, unlike getFriendlyCreateTime.
        return createdAt;
    }

    /**
     * Uses updatedAt, so the shown time moves when the message is updated; getFriendlyCreateTime
     * below uses createdAt instead.
     */
    public String getFriendlyTime() {
        return StringUtil.getFriendlyTime(updatedAt);
    }

    public String getFriendlyCreateTime() {
        return StringUtil.getFriendlyTime(createdAt);
    }

}
