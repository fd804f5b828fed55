/*
 * Holds one gallery item as a plain Java bean: eight private fields, each with a getter and
 * setter, no logic and no ORMLite annotations, so no table is made from it. It is Serializable,
 * and every field but size is a String; size is a long that stays 0 until it is set.
 */
package quarerio.entities;

import java.io.Serializable;

/**
 * One picture or file of an image browser's list.
 */
public class GalleryEntity implements Serializable {
    private String id;
    private String url;
    private String name;
    private String type;
    /**
     * fileId, sessionId and originSessionId share their names with fields of UserFileEntity and
     * ShareFileSessionEntity, but this class copies nothing from them itself.
     */
    private String fileId;
    private String sessionId;
    private String originSessionId;
    private long size;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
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

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

}
