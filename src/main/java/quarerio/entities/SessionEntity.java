/*
 * Maps a chat session to the ORMLite table SessionEntity and keeps a parsed view of its extend
 * text. extend is the stored form, and sessionExtendEntity is a transient cache built from it on
 * the first call to getSessionExtendEntity. Each setter keeps the pair in step in one direction:
 * setExtend drops the cache so the next read parses the new text, and setSessionExtendEntity
 * writes the object's toString back into extend.
 */
package quarerio.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.io.Serializable;
import quarerio.entities.meetingEntities.SessionExtendEntity;

/**
 * A group or p2p session of the owner myId. For p2p, otherSideId is the other user or device.
 */
@DatabaseTable(tableName = "SessionEntity")
public class SessionEntity implements Serializable {
    @DatabaseField
    private String myId;
    @DatabaseField
    private String id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String type;
    @DatabaseField
    private String secureType;
    @DatabaseField
    private String avatarUrl;
    @DatabaseField
    private String otherSideId;
    @DatabaseField
    private String extend;
    @DatabaseField
    private boolean isDelete;
    @DatabaseField
    private String createdAt;
    @DatabaseField
    private String updatedAt;
    /**
     * This field is not a DatabaseField and is transient, so neither ORMLite nor Java
     * serialization keeps it; after a load or deserialization it is null and is rebuilt from
     * extend on demand.
     */
    private transient SessionExtendEntity sessionExtendEntity;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSecureType() {
        return secureType;
    }

    public void setSecureType(String secureType) {
        this.secureType = secureType;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getOtherSideId() {
        return otherSideId;
    }

    public void setOtherSideId(String otherSideId) {
        this.otherSideId = otherSideId;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
        this.sessionExtendEntity = null;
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
     * Parsed from extend once and then kept, so changes made on it stay until set again.
     */
    public SessionExtendEntity getSessionExtendEntity() {
        // A null cache starts a fresh parse of extend, whether extend is null or not. Later calls
        // return the same object, so edits made on it reach the stored column only after
        // setSessionExtendEntity writes it back.
        if (sessionExtendEntity == null) {
            sessionExtendEntity = new SessionExtendEntity();
            sessionExtendEntity.parse(extend);
        }
        return sessionExtendEntity;
    }

    public void setSessionExtendEntity(SessionExtendEntity sessionExtendEntity) {
        this.sessionExtendEntity = sessionExtendEntity;
        // Passing null clears extend as well, and the next getSessionExtendEntity then builds a
        // new object from a null extend.
        this.extend = sessionExtendEntity == null ? null : sessionExtendEntity.toString();
    }

}
