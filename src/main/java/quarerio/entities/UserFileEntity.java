/*
 * Maps one file or folder of cloud storage to the ORMLite table UserFileEntity, and each annotated
 * field becomes a column named after it. To the briefcase columns of TempFileEntity it adds the
 * share fields fileId, sessionId and originSessionId, plus loadStatus. Apart from the accessors,
 * only getFriendlyTime has logic: it formats createAt with StringUtil.getFriendlyDate.
 */
package quarerio.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.y2w.uikit.utils.StringUtil;
import java.io.Serializable;

/**
 * A file or folder (type "folder") of the owner's cloud storage. loadStatus is "loading", "failed"
 * or "" (loaded); it is never null, since queryAllFiles leaves out NULL with NOT IN.
 */
@DatabaseTable(tableName = "UserFileEntity")
public class UserFileEntity implements Serializable {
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
     * parentId is stored as given; this class does not check it against any row.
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
     * width and height are ints and size is a long; all of them stay 0 until set, and no unit is
     * applied here.
     */
    @DatabaseField
    private int width;
    @DatabaseField
    private int height;
    @DatabaseField
    private long size;
    /**
     * fileId, sessionId and originSessionId carry the same names as in ShareFileSessionEntity and
     * GalleryEntity; callers copy the values in, and nothing here derives them.
     */
    @DatabaseField
    private String fileId;
    @DatabaseField
    private String sessionId;
    @DatabaseField
    private String originSessionId;
    /**
     * loadStatus starts as "" both in Java, through the field initializer, and in the column,
     * through defaultValue, so a new object or a row inserted without it reads as the empty
     * string. setLoadStatus stores whatever it is given, without checking.
     */
    @DatabaseField(defaultValue = "")
    private String loadStatus = "";
    /**
     * isDelete only flags the row; setting it removes nothing from the table.
     */
    @DatabaseField
    private boolean isDelete;
    /**
     * createAt and updateAt are text columns, not dates, and are formatted only when read for
     * display.
     */
    @DatabaseField
    private String createAt;
    @DatabaseField
    private String updateAt;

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

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getOriginSessionId() {
        return originSessionId;
    }

    public void setOriginSessionId(String originSessionId) {
        this.originSessionId = originSessionId;
    }

    public String getLoadStatus() {
        return loadStatus;
    }

    public void setLoadStatus(String loadStatus) {
        this.loadStatus = loadStatus;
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

    /**
     * The day the file was added, which the grid uses as its section.
     */
    public String getFriendlyTime() {
        // The value comes from createAt, not updateAt, so a later change to updateAt does not move
        // the file to another section; the version in TempFileEntity uses updateAt instead.
        return StringUtil.getFriendlyDate(createAt);
    }

}
