/*
 * The four parts of a WeChat share link (url, title, remark and picture), each a string that is
 * null until set. It has no logic beyond the accessors.
 */
package quarerio.entities;

import java.io.Serializable;

/**
 * The WeChat share link of a group.
 */
public class WxShareEntity implements Serializable {
    private String url;
    private String title;
    private String remark;
    private String pic;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

}
