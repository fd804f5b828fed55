package stubserver;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the TV app on a device account (a device, not rebuilt): the relay hands it the
 * "tv" commands sent to a device that has no IM connection of its own, and it answers as the
 * screens expect. isbusy: isbusycallback, state "0" free or "1" held (with its connector);
 * connect: connectcallback, state "0" when the sender now holds it, else "1"; disconnect:
 * disconnectcallback, freed when the sender held it; endMeeting frees it. It shows nothing, but
 * keeps every command it is handed (received()).
 */
class TvDevice {
    private final String id;
    private String connector;
    private final List<String> received = new ArrayList<>();

    TvDevice(String id) {
        this.id = id;
    }

    /** The reply to the command content from user `from`, or null. */
    synchronized String answer(String from, String content) {
        received.add(content);
        JSONObject command;
        try {
            command = JSONObject.parseObject(content);
        } catch (RuntimeException e) {
            return null;
        }
        JSONObject tv = command == null ? null : command.getJSONObject("tv");
        if (tv == null) {
            return null;
        }
        JSONObject reply = new JSONObject();
        reply.put("from", id);
        switch (String.valueOf(tv.getString("action"))) {
            case "isbusy":
                reply.put("action", "isbusycallback");
                reply.put("state", connector == null ? "0" : "1");
                break;
            case "connect":
                if (connector == null) {
                    connector = from;
                }
                reply.put("action", "connectcallback");
                reply.put("state", from.equals(connector) ? "0" : "1");
                break;
            case "disconnect":
                if (from.equals(connector)) {
                    connector = null;
                }
                reply.put("action", "disconnectcallback");
                reply.put("state", "0");
                break;
            case "endMeeting":
                if (from.equals(connector)) {
                    connector = null;
                }
                return null;
            default:
                return null;
        }
        if (connector != null) {
            reply.put("connector", connector);
        }
        JSONObject answer = new JSONObject();
        answer.put("tv", reply);
        return answer.toJSONString();
    }

    synchronized List<String> received() {
        return new ArrayList<>(received);
    }
}
