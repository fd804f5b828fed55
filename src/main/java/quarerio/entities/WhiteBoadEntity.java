/*
 * A whiteboard's id and name, plus channelId, the session it is drawn in. It is a plain
 * Serializable bean with accessors and, unlike the ORMLite entities, carries no table annotations.
 */
package quarerio.entities;

import java.io.Serializable;

/**
 * A whiteboard; channelId is the session it is drawn in.
 */
public class WhiteBoadEntity implements Serializable {
    private String id;
    private String name;
    private String channelId;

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

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

}
