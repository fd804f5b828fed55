/*
 * Maps one session member to the ORMLite table SessionMemberEntity and keeps a transient parsed
 * view of its extend text. getSessionMemberExtendEntity parses extend into a
 * SessionMemberExtendEntity on the first call and returns that same object afterwards; setExtend
 * clears it so the next call parses again. Unlike SessionEntity, there is no setter for the parsed
 * object, so nothing here writes its state back into extend.
 */
package quarerio.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.io.Serializable;
import quarerio.entities.meetingEntities.SessionMemberExtendEntity;

/**
 * A member of a session; role may join several roles with ";".
 */
@DatabaseTable(tableName = "SessionMemberEntity")
public class SessionMemberEntity implements Serializable {
    @DatabaseField
    private String myId;
    @DatabaseField
    private String id;
    @DatabaseField
    private String sessionId;
    @DatabaseField
    private String userId;
    @DatabaseField
    private String name;
    /**
     * role is a single String column. MeetingEntity.getCreateSessionMember matches it with
     * contains, so a value that holds master among other roles counts as the creator.
     */
    @DatabaseField
    private String role;
    @DatabaseField
    private String avatarUrl;
    @DatabaseField
    private String status;
    @DatabaseField
    private String extend;
    @DatabaseField
    private boolean isDelete;
    @DatabaseField
    private String createdAt;
    @DatabaseField
    private String updatedAt;
    /**
     * This field is transient and not a DatabaseField: it is lost on Java serialization and never
     * stored, so anything held only here is gone once the entity is reloaded or deserialized.
     */
    private transient SessionMemberExtendEntity sessionMemberExtendEntity;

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

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
        // Dropping the cache ties it to the new text; without this, the getter would keep
        // returning the object parsed from the old extend.
        this.sessionMemberExtendEntity = null;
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
     * Parsed from extend once and then kept, so its in-memory count-down survives.
     */
    public SessionMemberExtendEntity getSessionMemberExtendEntity() {
        // extend may be null here and is handed to parse unchanged.
        if (sessionMemberExtendEntity == null) {
            sessionMemberExtendEntity = new SessionMemberExtendEntity();
            sessionMemberExtendEntity.parse(extend);
        }
        return sessionMemberExtendEntity;
    }

}
