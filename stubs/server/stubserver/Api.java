/*
 * Answers HTTP calls from a State: handler wraps a route function, parses each exchange into a
 * Call (method, path segments, decoded query, whole body) and writes the result back. A byte array
 * is sent as raw bytes and anything else as JSON, with null giving an empty object. A State.Fault
 * becomes an error body with its own status, and any other runtime exception becomes a 500. rest
 * tries its routes in order with Call.is, where "*" matches any one segment; the routes before the
 * userOf(token) call run without a user, and those after it can use the token's user. files and
 * attachments follow the same pattern, and Multipart.store keeps the first part that has a
 * filename.
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The HTTP face of the backend replacement: the app's REST calls under /v1/ (JSON in and out,
 * the token in an "Authorization: Bearer" header) and the attachment server under
 * /v1/attachments (multipart upload, download by id). Errors answer {"code":..,"message":..}.
 */
class Api {

    private final State state;

    Api(State state) {
        this.state = state;
    }

    /** A parsed request. */
    static class Call {
        final String method;
        final String[] path;
        final Map<String, String> query = new LinkedHashMap<>();
        final HttpExchange exchange;
        byte[] body;

        Call(HttpExchange ex) throws IOException {
            exchange = ex;
            method = ex.getRequestMethod();
            String p = ex.getRequestURI().getPath();
            path = p.replaceAll("^/+|/+$", "").split("/");
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                for (String kv : q.split("&")) {
                    int i = kv.indexOf('=');
                    if (i > 0) {
                        query.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
                    }
                }
            }
            body = readAll(ex.getRequestBody());
        }

        JSONObject json() {
            String s = new String(body, StandardCharsets.UTF_8);
            return s.trim().isEmpty() ? new JSONObject() : JSON.parseObject(s);
        }

        String token() {
            String h = exchange.getRequestHeaders().getFirst("Authorization");
            if (h != null && h.startsWith("Bearer ")) {
                return h.substring(7);
            }
            return query.get("access_token");
        }

        boolean is(String m, String... segments) {
            if (!method.equals(m) || path.length != segments.length) {
                return false;
            }
            for (int i = 0; i < segments.length; i++) {
                if (!segments[i].equals("*") && !segments[i].equals(path[i])) {
                    return false;
                }
            }
            return true;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange ex, int status, String contentType, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(data);
            os.close();
        }
        ex.close();
    }

    interface Body {
        Object answer(Call c) throws IOException;
    }

    /** Runs the route, answering its result as JSON or its fault as an error. */
    static HttpHandler handler(Body body) {
        return ex -> {
            try {
                Call c = new Call(ex);
                Object r = body.answer(c);
                if (r instanceof byte[]) {
                    send(ex, 200, "application/octet-stream", (byte[]) r);
                } else {
                    send(ex, 200, "application/json; charset=utf-8",
                            JSON.toJSONString(r == null ? new JSONObject() : r).getBytes(StandardCharsets.UTF_8));
                }
            } catch (State.Fault f) {
                JSONObject e = new JSONObject(true);
                e.put("code", f.code);
                e.put("message", f.getMessage());
                send(ex, f.status, "application/json; charset=utf-8", e.toJSONString().getBytes(StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                e.printStackTrace();
                JSONObject r = new JSONObject(true);
                r.put("code", 500);
                r.put("message", String.valueOf(e));
                send(ex, 500, "application/json; charset=utf-8", r.toJSONString().getBytes(StandardCharsets.UTF_8));
            }
        };
    }

    private static State.Fault notFound() {
        return new State.Fault(404, 404, "no such call");
    }

    private static int limit(Call c) {
        String l = c.query.get("limit");
        return l == null || l.isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(l);
    }

    /** The REST calls under /v1/ (all but /v1/attachments). */
    Object rest(Call c) {
        // calls made before login
        if (c.is("POST", "v1", "sms")) {
            state.sendSms(c.json().getString("phone"));
            return null;
        }
        if (c.is("POST", "v1", "users")) {
            JSONObject in = c.json();
            return state.user(state.register(in.getString("account"), in.getString("password"), in.getString("name"), in.getString("code")).getString("id"));
        }
        if (c.is("POST", "v1", "users", "password")) {
            JSONObject in = c.json();
            state.resetPassword(in.getString("account"), in.getString("password"), in.getString("code"));
            return null;
        }
        if (c.is("POST", "v1", "login")) {
            JSONObject in = c.json();
            return state.login(in.getString("account"), in.getString("password"));
        }
        if (c.is("GET", "v1", "version")) {
            return state.appVersion();
        }
        if (c.is("GET", "v1", "pdfs", "*")) {
            return state.pdfInfo(c.path[2]);
        }
        if (c.is("GET", "v1", "documents", "*", "pdfs", "*")) {
            return state.documentPdf(c.path[2], c.path[4]);
        }
        if (c.is("GET", "v1", "documents", "*", "images", "*")) {
            return state.documentImage(c.path[2], c.path[4]);
        }
        String me = state.userOf(c.token());
        if (c.is("GET", "v1", "users", "*")) {
            return state.user(c.path[2]);
        }
        if (c.is("PUT", "v1", "users", "*")) {
            return state.updateUser(me, c.path[2], c.json());
        }
        if (c.is("PUT", "v1", "users", "*", "password")) {
            JSONObject in = c.json();
            state.changePassword(me, c.path[2], in.getString("oldPassword"), in.getString("password"));
            return null;
        }
        if (c.is("POST", "v1", "notices")) {
            state.notice(me, c.json());
            return null;
        }
        if (c.is("GET", "v1", "agora", "key")) {
            JSONObject r = new JSONObject();
            r.put("key", state.agoraKey(c.query.get("masterId"), c.query.get("sessionId"), me));
            return r;
        }
        if (c.is("POST", "v1", "agora", "count")) {
            JSONObject in = c.json();
            JSONObject r = new JSONObject();
            r.put("minutes", state.agoraCount(in.getString("masterId"), in.getString("channelId")));
            return r;
        }
        // sessions
        if (c.is("POST", "v1", "sessions")) {
            return state.createSession(me, c.json());
        }
        if (c.is("GET", "v1", "sessions", "single")) {
            return state.single(me);
        }
        if (c.is("POST", "v1", "sessions", "p2p")) {
            return state.p2p(me, c.json().getString("targetId"));
        }
        if (c.is("POST", "v1", "sessions", "mark")) {
            JSONObject in = c.json();
            return state.markSession(me, in.getString("fileId"), in.getString("fileName"));
        }
        if (c.is("GET", "v1", "sessions", "*")) {
            return state.session(me, c.path[2]);
        }
        if (c.is("PUT", "v1", "sessions", "*")) {
            return state.updateSession(me, c.path[2], c.json());
        }
        if (c.is("GET", "v1", "sessions", "*", "wxshare")) {
            return state.wxShare(c.path[2], c.query.get("type"));
        }
        if (c.is("GET", "v1", "sessions", "*", "members")) {
            return state.members(c.path[2]);
        }
        if (c.is("POST", "v1", "sessions", "*", "members")) {
            JSONObject in = c.json();
            return state.addMember(c.path[2], in.getString("userId"), in.getString("name"), in.getString("role"),
                    in.getString("avatarUrl"), in.getString("status"), in.getString("extend"));
        }
        if (c.is("GET", "v1", "sessions", "*", "messages")) {
            // a sync that is no fetch of new messages is the user reading the session
            if ("false".equals(c.query.get("isNew"))) {
                state.read(me, c.path[2]);
            }
            return state.messagesAfter(me, c.path[2], c.query.get("after"), limit(c));
        }
        if (c.is("POST", "v1", "sessions", "*", "messages")) {
            JSONObject in = c.json();
            return state.storeMessage(me, c.path[2], in.getString("mid"), in.getString("content"), in.getString("type"));
        }
        if (c.is("GET", "v1", "sessions", "*", "messages", "*")) {
            return state.message(c.path[2], c.path[4]);
        }
        if (c.is("PUT", "v1", "sessions", "*", "messages", "*")) {
            return state.updateMessage(me, c.path[2], c.path[4], c.json());
        }
        // what the user holds
        if (c.is("GET", "v1", "userconversations")) {
            return state.conversationsOf(me);
        }
        if (c.is("DELETE", "v1", "userconversations", "*")) {
            state.deleteConversation(me, c.path[2]);
            return null;
        }
        if (c.is("GET", "v1", "contacts")) {
            return state.contactsOf(me);
        }
        if (c.is("PUT", "v1", "contacts", "*")) {
            return state.updateContact(me, c.path[2], c.json().getString("name"));
        }
        if (c.is("DELETE", "v1", "contacts", "*")) {
            state.deleteContact(me, c.path[2]);
            return null;
        }
        if (c.path.length >= 2 && (c.path[1].equals("userfiles") || c.path[1].equals("tempfiles"))) {
            return files(c, me);
        }
        // whiteboards
        if (c.is("POST", "v1", "whiteboards")) {
            return state.addWhiteboard(me, c.json());
        }
        if (c.is("POST", "v1", "whiteboards", "*", "pages")) {
            return state.addWhiteboardPage(c.path[2], c.json());
        }
        throw notFound();
    }

    /** /v1/userfiles[/{id}] and /v1/tempfiles[/{id}]: the token user's; a userId given must be theirs. */
    private Object files(Call c, String me) {
        String owner = c.query.get("userId");
        if (owner != null && !owner.equals(me)) {
            throw new State.Fault(403, 403, "无权访问");
        }
        boolean temp = c.path[1].equals("tempfiles");
        if (c.path.length == 2) {
            switch (c.method) {
                case "GET":
                    return state.filesAfter(temp, me, c.query.get("after"), c.query.get("type"), limit(c));
                case "POST":
                    return state.addFile(temp, me, c.json());
                case "DELETE":
                    String ids = c.query.get("ids");
                    if (ids == null) {
                        state.deleteAllFiles(temp, me);
                    } else {
                        for (String id : ids.split(",")) {
                            state.deleteFile(temp, me, id);
                        }
                    }
                    return null;
                default:
                    throw notFound();
            }
        }
        String id = c.path[2];
        switch (c.method) {
            case "GET":
                return state.file(temp, me, id);
            case "PUT":
                return state.updateFile(temp, me, id, c.json());
            case "DELETE":
                if (temp && "true".equals(c.query.get("isSave"))) {
                    JSONObject copy = (JSONObject) state.file(true, me, id).clone();
                    copy.put("parentId", "");
                    state.addFile(false, me, copy);
                }
                state.deleteFile(temp, me, id);
                return null;
            default:
                throw notFound();
        }
    }

    /**
     * The attachment server: POST /v1/attachments (multipart, the file part) answers the stored
     * attachment; GET /v1/attachments/{id}/info its record; GET /v1/attachments/{id}[/...] its bytes.
     */
    Object attachments(Call c) throws IOException {
        state.userOf(c.token());
        if (c.is("POST", "v1", "attachments")) {
            String type = c.exchange.getRequestHeaders().getFirst("Content-Type");
            return Multipart.store(state, type, c.body);
        }
        if (c.method.equals("GET") && c.path.length == 4 && c.path[3].equals("info")) {
            return state.attachment(c.path[2]);
        }
        if (c.method.equals("GET") && c.path.length >= 3) {
            return state.attachmentBytes(c.path[2]);
        }
        throw notFound();
    }

    /** Reads the file part of a multipart/form-data body. */
    static class Multipart {
        static JSONObject store(State state, String contentType, byte[] body) {
            int b = contentType == null ? -1 : contentType.indexOf("boundary=");
            if (b < 0) {
                throw new State.Fault(400, 400, "multipart/form-data expected");
            }
            String boundary = contentType.substring(b + 9).replace("\"", "");
            String text = new String(body, StandardCharsets.ISO_8859_1);
            String delimiter = "--" + boundary;
            int pos = text.indexOf(delimiter);
            while (pos >= 0) {
                int headerStart = pos + delimiter.length() + 2;
                int headerEnd = text.indexOf("\r\n\r\n", headerStart);
                int next = text.indexOf("\r\n" + delimiter, headerEnd);
                if (headerEnd < 0 || next < 0) {
                    break;
                }
                String headers = text.substring(headerStart, headerEnd);
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                if (m.find()) {
                    String name = new String(m.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                    java.util.regex.Matcher t = java.util.regex.Pattern.compile("(?i)Content-Type:\\s*(\\S+)").matcher(headers);
                    byte[] data = java.util.Arrays.copyOfRange(body, headerEnd + 4, next);
                    return state.addAttachment(name, t.find() ? t.group(1) : "application/octet-stream", data);
                }
                pos = next + 2;
            }
            throw new State.Fault(400, 400, "no file part");
        }
    }
}
