/*
 * One whiteboard page as a plain Serializable bean: its own id, the id of the whiteboard it
 * belongs to, and its size. It has no persistence annotations.
 */
package quarerio.entities;

import java.io.Serializable;

/**
 * One page of a whiteboard.
 */
public class WhiteBoadPageEntity implements Serializable {
    private String id;
    private String whiteboardId;
    /**
     * Width and height are ints that read 0 until set, so a page whose size was never given
     * reports 0 × 0.
     */
    private int width;
    private int height;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getWhiteboardId() {
        return whiteboardId;
    }

    public void setWhiteboardId(String whiteboardId) {
        this.whiteboardId = whiteboardId;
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

}
