/*
 * A session's meeting details, moved to and from the JSON "ext" string. parse fills every field
 * from a JSON string through the Json helper, and toString writes the same ten keys back with
 * fastjson, so a value written by toString can be read again by parse. Nothing in the class checks
 * the fields against each other.
 */
package quarerio.entities.meetingEntities;

import com.alibaba.fastjson.JSONObject;
import com.galtavio.utils.Json;
import com.y2w.uikit.utils.StringUtil;

public class SessionExtendEntity {
    private         String type;
    private         String name;
    //1 预约会议, 0 即时会议
    private         int mode;
    private         String startTime;
    private         String endTime;
    //video / audio
    private         String openType;
    /**
     * Starts as "" for a new object, but parse always calls setRemark, so after parse it holds
     * whatever json.getStr("remark") returned.
     */
    private         String remark = "";
    /**
     * Has no getter, so it can be read back only through the JSON from toString.
     */
    private         int period;
    //true: the meeting is not running
    private         boolean close;
    private         boolean first;
    //解析ext
    public void parse(String strjson) {

        // Calls each setter even when the key is absent, so parse replaces every field, including
        // the "" default of remark, with whatever Json returns for a missing key.
        Json json = new Json(strjson);
        this.setType(json.getStr("type"));
        this.setName(json.getStr("name"));
        this.setMode(json.getInt("mode"));
        this.setStartTime(json.getStr("startTime"));
        this.setEndTime(json.getStr("endTime"));
        this.setOpenType(json.getStr("openType"));
        this.setRemark(json.getStr("remark"));
        this.setPeriod(json.getInt("period"));
        this.setClose(json.getBool("close"));
        this.setFirst(json.getBool("first"));

    }
    //将ext转为json字符串
    public String toString(){
        // Overrides toString, so string concatenation or logging of this object yields the JSON.
        // By fastjson's default, toJSONString leaves null fields out, so a null name yields no
        // "name" key rather than "name":null.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", this.type);
        jsonObject.put("name", this.name);
        jsonObject.put("mode", this.mode);
        jsonObject.put("startTime", this.startTime);
        jsonObject.put("endTime", this.endTime);
        jsonObject.put("openType", this.openType);
        jsonObject.put("remark", this.remark);
        jsonObject.put("period", this.period);
        jsonObject.put("close", this.close);
        jsonObject.put("first", this.first);
        return jsonObject.toJSONString();
    }

    /**
     * Formats startTime through StringUtil; the result therefore depends on startTime being in the
     * form StringUtil expects.
     */
    public String getFriendlyTime() {
        return StringUtil.getFriendlyTime(startTime);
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

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getOpenType() {
        return openType;
    }

    public void setOpenType(String openType) {
        this.openType = openType;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public boolean isClose() {
        return close;
    }

    public void setClose(boolean close) {
        this.close = close;
    }

    public boolean isFirst() {
        return first;
    }

    public void setFirst(boolean first) {
        this.first = first;
    }
}
