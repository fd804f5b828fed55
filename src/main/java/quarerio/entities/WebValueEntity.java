package quarerio.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.io.Serializable;

/**
 * A value kept for the web pages; nothing reads its fields yet.
 */
@DatabaseTable(tableName = "WebValueEntity")
public class WebValueEntity implements Serializable {
    @DatabaseField
    private String myId;
    @DatabaseField
    private String name;
    @DatabaseField
    private String value;

}
