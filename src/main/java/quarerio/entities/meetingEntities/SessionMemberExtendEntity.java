/*
 * Holds a session member's ext payload; parse reads only enter from a JSON string, and toString
 * writes only enter as a JSON object.
 */
package quarerio.entities.meetingEntities;

import com.alibaba.fastjson.JSONObject;
import com.galtavio.utils.Json;

public class SessionMemberExtendEntity {
    private         boolean enter;
    //独有的
    private         boolean iscountTime = false;
    /**
     * iscountTime and countTime are never written by toString or read by parse, so they live only
     * in memory, and a freshly parsed instance starts at false and 0.
     */
    private         int countTime = 0;
    //解析ext
    public void parse(String strjson) {

        Json json = new Json(strjson);
        this.setEnter(json.getBool("enter"));

    }
    //将ext转为json字符串
    public String toString(){
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("enter", this.enter);
        return jsonObject.toJSONString();
    }

    public boolean isEnter() {
        return enter;
    }

    public void setEnter(boolean enter) {
        this.enter = enter;
    }
//独有的
public boolean iscountTime() {
    return iscountTime;
}

    public void setIscountTime(boolean iscountTime) {
        this.iscountTime = iscountTime;
    }

    public int getCountTime() {
        return countTime;
    }

    public void setCountTime(int countTime) {
        this.countTime = countTime;
    }
}
