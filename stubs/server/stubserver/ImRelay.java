package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Stand-in for the IM gate and relay. The gate (/gateHandler) names the relay; the relay
 * (/imrelay/connect, poll, send, close) logs users in with their token, keeps a queue per
 * connection that the client long-polls, and hands each message sent to a session to the
 * connections of the session's other members (and of the sender's other logins). A new login
 * of a user in the same kick group closes the older one. A device account without a connection
 * of its own is played by a TvDevice.
 */
public class ImRelay {
    static final String RELAY_URL = "https://imrelay1.gate.example/imrelay";
    private static final long POLL_MS = 8000;
    private static final int OK = 0;
    private static final int REFUSED = 1;
    private static final int NO_CONNECTION = 2;
    private static final int BAD_FRAME = 3;
    private static final Map<String, Object> CLOSED = new HashMap<>();

    private final Function<String, Collection<String>> sessionMembers;
    private final BiPredicate<String, String> tokenValid;
    private final Predicate<String> isDevice;
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();
    private final Map<String, TvDevice> devices = new ConcurrentHashMap<>();

    private static class Connection {
        final String id = UUID.randomUUID().toString();
        final String userId;
        final String kickGroup;
        final LinkedBlockingQueue<Map<String, Object>> queue = new LinkedBlockingQueue<>();

        Connection(String userId, String kickGroup) {
            this.userId = userId;
            this.kickGroup = kickGroup;
        }
    }

    /**
     * @param sessionMembers a session id's member user ids
     * @param tokenValid     whether (userId, token) is a login the backend issued
     * @param isDevice       whether a user id is a TV device's
     */
    ImRelay(Function<String, Collection<String>> sessionMembers, BiPredicate<String, String> tokenValid,
            Predicate<String> isDevice) {
        this.sessionMembers = sessionMembers;
        this.tokenValid = tokenValid;
        this.isDevice = isDevice;
    }

    /** The commands the device's stand-in was handed, oldest first. */
    List<String> deviceReceived(String deviceId) {
        TvDevice device = devices.get(deviceId);
        return device == null ? new ArrayList<>() : device.received();
    }

    void register(StubServer server) {
        server.route("/gateHandler", this::gate);
        server.route("/imrelay/", this::relay);
    }

    private void gate(HttpExchange ex) throws IOException {
        Map<String, String> form = form(ex);
        JSONObject reply = new JSONObject();
        if ("register".equals(form.get("oper"))) {
            reply.put("rtnval", "success");
            reply.put("data", RELAY_URL);
        } else {
            reply.put("rtnval", "fail");
            reply.put("data", "unknown oper");
        }
        answer(ex, reply);
    }

    private void relay(HttpExchange ex) throws IOException {
        Map<String, String> form = form(ex);
        String path = ex.getRequestURI().getPath();
        String op = path.substring(path.lastIndexOf('/') + 1);
        JSONObject reply = new JSONObject();
        try {
            switch (op) {
                case "connect":
                    connect(form, reply);
                    break;
                case "poll":
                    poll(connections.get(String.valueOf(form.get("connectionId"))), reply);
                    break;
                case "send":
                    send(connections.get(String.valueOf(form.get("connectionId"))), form.get("data"), reply);
                    break;
                case "close":
                    close(connections.remove(String.valueOf(form.get("connectionId"))));
                    reply.put("code", OK);
                    break;
                default:
                    ex.sendResponseHeaders(404, -1);
                    ex.close();
                    return;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            reply.put("code", NO_CONNECTION);
        }
        answer(ex, reply);
    }

    private void connect(Map<String, String> form, JSONObject reply) {
        String userId = form.get("userId");
        if (userId == null || userId.isEmpty() || !tokenValid.test(userId, form.get("token"))) {
            reply.put("code", REFUSED);
            reply.put("error", "invalid token");
            return;
        }
        String group = form.getOrDefault("kickGroup", "");
        for (Connection c : connections.values()) {
            if (c.userId.equals(userId) && c.kickGroup.equals(group)) {
                close(connections.remove(c.id));
            }
        }
        Connection c = new Connection(userId, group);
        connections.put(c.id, c);
        reply.put("code", OK);
        reply.put("connectionId", c.id);
    }

    private void poll(Connection c, JSONObject reply) throws InterruptedException {
        if (c == null) {
            reply.put("code", NO_CONNECTION);
            return;
        }
        List<Map<String, Object>> messages = new ArrayList<>();
        Map<String, Object> first = c.queue.poll(POLL_MS, TimeUnit.MILLISECONDS);
        if (first != null) {
            messages.add(first);
            c.queue.drainTo(messages);
        }
        if (messages.removeIf(m -> m == CLOSED)) {
            reply.put("code", NO_CONNECTION);
            return;
        }
        reply.put("code", OK);
        reply.put("messages", messages);
    }

    private void send(Connection from, String data, JSONObject reply) {
        if (from == null) {
            reply.put("code", NO_CONNECTION);
            return;
        }
        JSONObject frame;
        try {
            frame = JSON.parseObject(data);
        } catch (RuntimeException e) {
            frame = null;
        }
        JSONObject message = frame == null ? null : frame.getJSONObject("message");
        String cmd = frame == null ? null : frame.getString("cmd");
        if (message == null || message.getString("sessionId") == null
                || !("sendMessage".equals(cmd) || "updateSession".equals(cmd))) {
            reply.put("code", BAD_FRAME);
            reply.put("error", "bad frame");
            return;
        }
        String sessionId = message.getString("sessionId");
        Set<String> to = new HashSet<>(sessionMembers.apply(sessionId));
        if ("updateSession".equals(cmd)) {
            JSONArray named = frame.getJSONArray("members");
            if (named != null) {
                for (Object m : named) {
                    to.add(String.valueOf(m));
                }
            }
        }
        String content = message.getString("content");
        deliver(from, to, sessionId, message.getString("sessionType"), frame.getString("y2wMessageId"), content);
        for (String member : to) {
            if (!member.equals(from.userId) && !online(member) && isDevice.test(member)) {
                String answer = devices.computeIfAbsent(member, TvDevice::new).answer(from.userId, content);
                if (answer != null) {
                    Set<String> back = new HashSet<>();
                    back.add(from.userId);
                    deliver(new Connection(member, ""), back, sessionId, message.getString("sessionType"),
                            UUID.randomUUID().toString(), answer);
                }
            }
        }
        reply.put("code", OK);
        reply.put("messageId", frame.getString("y2wMessageId"));
    }

    /** Queues the message for each connection of the users `to` and of the sender, but the sender's. */
    private void deliver(Connection from, Set<String> to, String sessionId, String sessionType, String messageId,
                         String content) {
        Map<String, Object> delivery = new HashMap<>();
        delivery.put("from", from.userId);
        delivery.put("sessionId", sessionId);
        delivery.put("sessionType", sessionType);
        delivery.put("messageId", messageId);
        delivery.put("content", content);
        for (Connection c : connections.values()) {
            if (c != from && (to.contains(c.userId) || c.userId.equals(from.userId))) {
                c.queue.add(delivery);
            }
        }
    }

    private boolean online(String userId) {
        for (Connection c : connections.values()) {
            if (c.userId.equals(userId)) {
                return true;
            }
        }
        return false;
    }

    private static void close(Connection c) {
        if (c != null) {
            c.queue.add(CLOSED);
        }
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            in.transferTo(body);
        }
        String text = body.toString(StandardCharsets.UTF_8);
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            text = query + "&" + text;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** One line of JSON, non-ASCII escaped, as IMHttpUtil.post reads the first line only. */
    private static void answer(HttpExchange ex, JSONObject reply) throws IOException {
        byte[] bytes = JSON.toJSONString(reply, SerializerFeature.BrowserCompatible).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
