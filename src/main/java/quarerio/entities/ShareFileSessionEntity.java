/*
 * Maps the link between a shared file and its comment session to the ORMLite table
 * ShareFileSessionEntity. It holds the ids, the URL and the file details as text columns; fileSize
 * is a String here, unlike the long size of UserFileEntity and GalleryEntity.
 */
package quarerio.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.io.Serializable;

/**
 * The comment session of a shared file, one row per fileId.
 */
@DatabaseTable(tableName = "ShareFileSessionEntity")
public class ShareFileSessionEntity implements Serializable {
    @DatabaseField
    private String fileId;
    @DatabaseField
    private String sessionId;
    /**
     * originSessionId is a separate column beside sessionId, and both are stored as given with no
     * check.
     */
    @DatabaseField
    private String originSessionId;
    @DatabaseField
    private String url;
    @DatabaseField
    private String fileMd5;
    @DatabaseField
    private String fileSize;
    @DatabaseField
    private String name;
    @DatabaseField
    private String ext;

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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileMd5() {
        return fileMd5;
    }

    public void setFileMd5(String fileMd5) {
        this.fileMd5 = fileMd5;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * name and ext have setters only, so they are written to the table, but no getter reads them
     * back from an instance.
     */
    public void setName(String name) {
        this.name = name;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

}
