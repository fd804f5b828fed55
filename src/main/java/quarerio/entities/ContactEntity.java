/*
 * Maps one contact to the ContactEntity table through OrmLite field annotations and builds one
 * from a server JSON object. The extend string is stored as is; getContactExtendEntity parses it
 * on first use into a ContactExtendEntity and keeps that until setExtend replaces the string.
 */
package quarerio.entities;

import com.galtavio.utils.Json;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.io.Serializable;
import quarerio.entities.meetingEntities.ContactExtendEntity;

/**
 * A contact (a person or a TV device) of the owner myId; extend holds the contact's ext JSON.
 */
@DatabaseTable(tableName = "ContactEntity")
public class ContactEntity implements Serializable {
    @DatabaseField
    private String myId;
    @DatabaseField
    private String id;
    @DatabaseField
    private String userId;
    @DatabaseField
    private String name;
    @DatabaseField
    private String email;
    @DatabaseField
    private String avatarUrl;
    @DatabaseField
    private String role;
    /**
     * Raw JSON text of the contact's ext data; read it parsed through getContactExtendEntity.
     */
    @DatabaseField
    private String extend;
    /**
     * Stored deletion flag: ContactDb.query lists only rows where it is false, while queryByUserId
     * ignores it.
     */
    @DatabaseField
    private boolean isDelete;
    @DatabaseField
    private String createdAt;
    @DatabaseField
    private String updatedAt;
    /**
     * Parsed cache of extend; not a column and, being transient, not serialized, so after
     * deserialization it is rebuilt from extend on the next call.
     */
    private transient ContactExtendEntity contactExtendEntity;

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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
        // Clearing the cache makes the next getContactExtendEntity parse the new string instead of
        // returning the old result.
        this.contactExtendEntity = null;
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
     * Reads the fields under their own names; the login reply carries them beside the token.
     */
    public static ContactEntity parse(Json json) {
        // myId is not read from json, so it stays null until setMyId; ContactDb keys rows on id
        // and myId.
        ContactEntity entity = new ContactEntity();
        entity.setId(json.getStr("id"));
        entity.setUserId(json.getStr("userId"));
        entity.setName(json.getStr("name"));
        entity.setEmail(json.getStr("email"));
        entity.setAvatarUrl(json.getStr("avatarUrl"));
        entity.setRole(json.getStr("role"));
        entity.setExtend(json.getStr("extend"));
        // isDelete is read through getBool, the only field here that is not a string.
        entity.setIsDelete(json.getBool("isDelete"));
        entity.setCreatedAt(json.getStr("createdAt"));
        entity.setUpdatedAt(json.getStr("updatedAt"));
        return entity;
    }

    public ContactExtendEntity getContactExtendEntity() {
        // Callers get the cached object itself, so changes they make to it last until extend is
        // set again but are never written back to extend.
        if (contactExtendEntity == null) {
            contactExtendEntity = new ContactExtendEntity();
            contactExtendEntity.parse(extend);
        }
        return contactExtendEntity;
    }

}
