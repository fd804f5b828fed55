/*
 * A row of the UserSessionEntity table through ORMLite: each @DatabaseField member becomes a
 * column named after the field, and the plain accessors let other code fill and read a row. Being
 * Serializable, a whole row can also be passed on as one object.
 */
package quarerio.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.io.Serializable;

/**
 * A session saved to the owner's list.
 */
@DatabaseTable(tableName = "UserSessionEntity")
public class UserSessionEntity implements Serializable {
    /**
     * ORMLite reads and writes these fields directly, since useGetSet is not set, so accessor
     * names such as isDelete and setIsDelete have no effect on the columns.
     */
    @DatabaseField
    private String myId;
    @DatabaseField
    private String id;
    @DatabaseField
    private String sessionId;
    @DatabaseField
    private String name;
    @DatabaseField
    private String avatarUrl;
    /**
     * Marks the row as deleted while keeping it in the table; the class itself never tests it.
     */
    @DatabaseField
    private boolean isDelete;
    /**
     * Kept as text, so ordering or comparing these values depends on the format the writer uses.
     */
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

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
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

    public boolean isDelete() {
        return isDelete;
    }

    public void setIsDelete(boolean isDelete) {
        this.isDelete = isDelete;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

}
