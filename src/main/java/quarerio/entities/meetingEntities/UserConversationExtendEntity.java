/*
 * Wraps the type value of a user conversation's ext; parse reads type from a JSON string, and
 * toString returns a JSON object holding only that key.
 */
package quarerio.entities.meetingEntities;

import com.alibaba.fastjson.JSONObject;
import com.galtavio.utils.Json;

public class UserConversationExtendEntity {
    private         String type;
    //解析ext
    public void parse(String strjson) {

        Json json = new Json(strjson);
        this.setType(json.getStr("type"));

    }
    //将ext转为json字符串
    public String toString(){
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type",this.type);
        return jsonObject.toJSONString();
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
