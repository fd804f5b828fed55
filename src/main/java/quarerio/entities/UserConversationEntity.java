/*
 * Maps one conversation of a user's list to the ORMLite table UserConversationEntity, with an
 * unread count, a last message text and a transient parsed view of extend.
 * getUserConversationExtendEntity parses extend on the first call and returns the same object
 * after that; setExtend drops it so the next call parses again. getFriendlyTime formats updatedAt
 * through StringUtil.getFriendlyTime for list display.
 */
package quarerio.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.y2w.uikit.utils.StringUtil;
import java.io.Serializable;
import quarerio.entities.meetingEntities.UserConversationExtendEntity;

/**
 * A conversation in the owner's list; targetId is the session id.
 */
@DatabaseTable(tableName = "UserConversationEntity")
public class UserConversationEntity implements Serializable {
    @DatabaseField
    private String myId;
    @DatabaseField
    private String id;
    @DatabaseField
    private String targetId;
    @DatabaseField
    private String type;
    @DatabaseField
    private String name;
    @DatabaseField
    private String avatarUrl;
    /**
     * unread is a plain int with no lower bound; this class neither increments nor clamps it, so
     * callers set the whole count.
     */
    @DatabaseField
    private int unread;
    /**
     * lastContext is stored as given, with no length limit applied here.
     */
    @DatabaseField
    private String lastContext;
    @DatabaseField
    private String extend;
    @DatabaseField
    private boolean isDelete;
    @DatabaseField
    private String createdAt;
    @DatabaseField
    private String updatedAt;
    /**
     * This field is transient and not a column: it is lost on serialization and rebuilt from
     * extend on demand. No setter writes it back, so edits made on it do not change extend.
     */
    private transient UserConversationExtendEntity userConversationExtendEntity;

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

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public int getUnread() {
        return unread;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }

    public String getLastContext() {
        return lastContext;
    }

    public void setLastContext(String lastContext) {
        this.lastContext = lastContext;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
        // Clearing the cache here makes the getter parse the new text instead of returning the
        // object built from the old one.
        this.userConversationExtendEntity = null;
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

    public UserConversationExtendEntity getUserConversationExtendEntity() {
        // parse receives extend unchanged, null included.
        if (userConversationExtendEntity == null) {
            userConversationExtendEntity = new UserConversationExtendEntity();
            userConversationExtendEntity.parse(extend);
        }
        return userConversationExtendEntity;
    }

    public String getFriendlyTime() {
        return StringUtil.getFriendlyTime(updatedAt);
    }

}
