/*
 * Maps one briefcase file to the ORMLite table TempFileEntity, and each annotated field becomes a
 * column of the same name. Besides the accessors it holds a check flag that is neither a column
 * nor serialized, and getFriendlyTime, which formats updateAt with StringUtil.getFriendlyDate. Its
 * columns largely match those of UserFileEntity, including the createAt and updateAt names, which
 * differ from the createdAt and updatedAt used by the message and session tables.
 */
package quarerio.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.y2w.uikit.utils.StringUtil;
import java.io.Serializable;

/**
 * A file in the owner's briefcase; check is the list's selection, kept in memory only.
 */
@DatabaseTable(tableName = "TempFileEntity")
public class TempFileEntity implements Serializable {
    @DatabaseField
    private String myId;
    @DatabaseField
    private String id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String type;
    @DatabaseField
    private String ext;
    @DatabaseField
    private String url;
    /**
     * parentId is stored as given; nothing here checks it against any other row.
     */
    @DatabaseField
    private String parentId;
    @DatabaseField
    private String md5;
    @DatabaseField
    private String key;
    @DatabaseField
    private String thumbnail;
    @DatabaseField
    private String extend;
    /**
     * width and height are ints and size is a long; all of them stay 0 until set.
     */
    @DatabaseField
    private int width;
    @DatabaseField
    private int height;
    @DatabaseField
    private long size;
    @DatabaseField
    private boolean isDelete;
    /**
     * createAt and updateAt are text columns that are not parsed or checked here; they are only
     * passed to StringUtil when formatted.
     */
    @DatabaseField
    private String createAt;
    @DatabaseField
    private String updateAt;
    /**
     * This field is transient and has no DatabaseField, so a selection made in a list is never
     * written to the table and is false again after Java deserialization or a fresh query.
     */
    private transient boolean check;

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

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public boolean isDelete() {
        return isDelete;
    }

    public void setIsDelete(boolean isDelete) {
        this.isDelete = isDelete;
    }

    public String getCreateAt() {
        return createAt;
    }

    public void setCreateAt(String createAt) {
        this.createAt = createAt;
    }

    public String getUpdateAt() {
        return updateAt;
    }

    public void setUpdateAt(String updateAt) {
        this.updateAt = updateAt;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    /**
     * Uses updateAt with getFriendlyDate, so it shows the date of the last change; the version in
     * UserFileEntity uses createAt instead.
     */
    public String getFriendlyTime() {
        return StringUtil.getFriendlyDate(updateAt);
    }

}
