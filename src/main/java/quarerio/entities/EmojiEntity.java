package quarerio.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.io.Serializable;

/**
 * A stored emoji; nothing reads its fields yet.
 */
@DatabaseTable(tableName = "EmojiEntity")
public class EmojiEntity implements Serializable {
    @DatabaseField
    private String id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String url;

}
