/*
 * Maps a user's profile to the ORMLite table UserEntity as five String columns with plain
 * accessors and no logic. myId and id are separate columns, so the same id can appear in rows with
 * different myId values, and neither one is marked as the table's id.
 */
package quarerio.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.io.Serializable;

/**
 * A user's profile row, kept per owner (myId).
 */
@DatabaseTable(tableName = "UserEntity")
public class UserEntity implements Serializable {
    @DatabaseField
    private String myId;
    @DatabaseField
    private String id;
    /**
     * account is kept apart from id and name and is stored as given, with no format check.
     */
    @DatabaseField
    private String account;
    @DatabaseField
    private String name;
    @DatabaseField
    private String avatarUrl;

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

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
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

}
