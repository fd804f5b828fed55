/*
 * Holds three String columns, myId, type and time, in the ORMLite table TimeStampEntity, with
 * plain accessors. time is text, not a date, and since no field is marked as id, nothing here
 * stops two rows from sharing the same myId and type.
 */
package quarerio.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.io.Serializable;

/**
 * The last sync time of one kind of data for the owner myId.
 */
@DatabaseTable(tableName = "TimeStampEntity")
public class TimeStampEntity implements Serializable {
    @DatabaseField
    private String myId;
    @DatabaseField
    private String type;
    @DatabaseField
    private String time;

    public String getMyId() {
        return myId;
    }

    public void setMyId(String myId) {
        this.myId = myId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

}
