/*
 * Describes one gallery item as a Serializable bean of five String fields, with getters and
 * setters and no logic. index is a String too, so a reader that needs numeric order must parse it,
 * and nothing here keeps index values unique or in sequence.
 */
package quarerio.entities;

import java.io.Serializable;

/**
 * One item of the gallery list sent to a TV (CmdBuilder.showgallery).
 */
public class Showgallery implements Serializable {
    private String index;
    private String type;
    private String name;
    private String url;
    private String md5;

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

}
