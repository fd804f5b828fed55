package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The backend replacement's whole state, in memory: accounts, sessions, members, messages, user
 * conversations, contacts, user and briefcase files, whiteboards, attachments, notices. Each
 * record is a JSON object as the API sends it. Every method is synchronized on this object.
 */
public class State {

    /** An answer the API turns into an error reply (code and message in the body). */
    public static class Fault extends RuntimeException {
        public final int status;
        public final int code;

        public Fault(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private long lastStamp;
    private long nextId = 1000;

    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, String> smsCodes = new LinkedHashMap<>();
    private final Map<String, String> tokens = new LinkedHashMap<>();
    private final Map<String, JSONObject> sessions = new LinkedHashMap<>();
    private final Map<String, Map<String, JSONObject>> members = new LinkedHashMap<>();
    private final Map<String, List<JSONObject>> messages = new LinkedHashMap<>();
    private final Map<String, Map<String, JSONObject>> conversations = new LinkedHashMap<>();
    private final Map<String, Map<String, JSONObject>> contacts = new LinkedHashMap<>();
    private final Map<String, Map<String, JSONObject>> userFiles = new LinkedHashMap<>();
    private final Map<String, Map<String, JSONObject>> tempFiles = new LinkedHashMap<>();
    private final Map<String, JSONObject> whiteboards = new LinkedHashMap<>();
    private final Map<String, JSONObject> attachments = new LinkedHashMap<>();
    private final Map<String, byte[]> attachmentBytes = new LinkedHashMap<>();
    private final Map<String, Integer> agoraMinutes = new LinkedHashMap<>();
    private final List<JSONObject> notices = new ArrayList<>();

    // ---------------------------------------------------------------------------------------------
    // clock and ids

    /** A strictly increasing time stamp, so that update cursors never skip a record. */
    synchronized String stamp() {
        long now = Math.max(System.currentTimeMillis(), lastStamp + 1);
        lastStamp = now;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        return f.format(new Date(now));
    }

    synchronized String newId() {
        return String.valueOf(++nextId);
    }

    private String secret(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    static String digest(String algorithm, byte[] data) {
        try {
            return hex(MessageDigest.getInstance(algorithm).digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // accounts

    /** Issues a new six-digit code for the phone number, replacing any earlier one. */
    public synchronized void sendSms(String phone) {
        if (phone == null || phone.isEmpty()) {
            throw new Fault(400, 101, "手机号不能为空");
        }
        smsCodes.put(phone, String.format("%06d", random.nextInt(1000000)));
    }

    /** The code last issued to the phone (what the phone would receive), or null. */
    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    private void useCode(String phone, String code) {
        String issued = smsCodes.get(phone);
        if (issued == null || !issued.equals(code)) {
            throw new Fault(400, 131, "验证码错误");
        }
        smsCodes.remove(phone);
    }

    private JSONObject userByAccount(String account) {
        for (JSONObject u : users.values()) {
            if (u.getString("account").equals(account)) {
                return u;
            }
        }
        return null;
    }

    public synchronized JSONObject register(String account, String password, String name, String code) {
        if (userByAccount(account) != null) {
            throw new Fault(400, 101, "该账号已注册");
        }
        useCode(account, code);
        return newUser(account, password, name, "user");
    }

    private JSONObject newUser(String account, String password, String name, String role) {
        JSONObject u = new JSONObject(true);
        u.put("id", newId());
        u.put("account", account);
        u.put("password", digest("SHA-256", password.getBytes(StandardCharsets.UTF_8)));
        u.put("name", name);
        u.put("avatarUrl", "");
        u.put("role", role);
        u.put("key", secret(8));
        u.put("secret", secret(16));
        u.put("createdAt", stamp());
        users.put(u.getString("id"), u);
        return u;
    }

    /** A TV device: an account of role "device" that users reach through p2p sessions. */
    public synchronized String addDevice(String name) {
        return newUser("device-" + (nextId + 1), secret(8), name, "device").getString("id");
    }

    public synchronized void resetPassword(String account, String password, String code) {
        JSONObject u = userByAccount(account);
        if (u == null) {
            throw new Fault(404, 101, "该账号未注册");
        }
        useCode(account, code);
        u.put("password", digest("SHA-256", password.getBytes(StandardCharsets.UTF_8)));
    }

    /** Checks the password and hands out a new token with the user's key and secret. */
    public synchronized JSONObject login(String account, String password) {
        JSONObject u = userByAccount(account);
        if (u == null || !u.getString("password").equals(digest("SHA-256", password.getBytes(StandardCharsets.UTF_8)))) {
            throw new Fault(401, 101, "账号或密码错误");
        }
        String token = secret(16);
        tokens.put(token, u.getString("id"));
        JSONObject r = publicUser(u);
        r.put("email", u.getString("account"));
        r.put("token", token);
        r.put("key", u.getString("key"));
        r.put("secret", u.getString("secret"));
        return r;
    }

    /** The user id a token belongs to. */
    public synchronized String userOf(String token) {
        String id = token == null ? null : tokens.get(token);
        if (id == null) {
            throw new Fault(401, 401, "请重新登录");
        }
        return id;
    }

    public synchronized JSONObject user(String id) {
        JSONObject u = users.get(id);
        if (u == null) {
            throw new Fault(404, 404, "用户不存在");
        }
        return publicUser(u);
    }

    private JSONObject ownRecord(String viewer, String id) {
        if (!viewer.equals(id)) {
            throw new Fault(403, 403, "无权修改");
        }
        return users.get(id);
    }

    /** The user's own name and avatar; a key not given stays. */
    public synchronized JSONObject updateUser(String viewer, String id, JSONObject in) {
        JSONObject u = ownRecord(viewer, id);
        for (String k : new String[]{"name", "avatarUrl"}) {
            if (in.getString(k) != null) {
                u.put(k, in.getString(k));
            }
        }
        return publicUser(u);
    }

    public synchronized void changePassword(String viewer, String id, String oldPassword, String password) {
        JSONObject u = ownRecord(viewer, id);
        if (oldPassword == null || !u.getString("password").equals(digest("SHA-256", oldPassword.getBytes(StandardCharsets.UTF_8)))) {
            throw new Fault(400, 101, "原密码错误");
        }
        u.put("password", digest("SHA-256", password.getBytes(StandardCharsets.UTF_8)));
    }

    private static JSONObject publicUser(JSONObject u) {
        JSONObject r = new JSONObject(true);
        for (String k : new String[]{"id", "account", "name", "avatarUrl", "role", "createdAt"}) {
            r.put(k, u.get(k));
        }
        return r;
    }

    // ---------------------------------------------------------------------------------------------
    // sessions and members

    private JSONObject sessionRecord(String id) {
        JSONObject s = sessions.get(id);
        if (s == null) {
            throw new Fault(404, 404, "会话不存在");
        }
        return s;
    }

    /** A copy of the session as the viewer sees it (a p2p session names the other side). */
    private JSONObject view(JSONObject s, String viewer) {
        JSONObject r = (JSONObject) s.clone();
        JSONArray pair = s.getJSONArray("pair");
        r.remove("pair");
        if (pair != null) {
            String other = pair.getString(0).equals(viewer) ? pair.getString(1) : pair.getString(0);
            r.put("otherSideId", other);
            r.put("name", users.get(other).getString("name"));
            r.put("avatarUrl", users.get(other).getString("avatarUrl"));
        } else {
            r.put("otherSideId", "");
        }
        return r;
    }

    public synchronized JSONObject session(String viewer, String id) {
        return view(sessionRecord(id), viewer);
    }

    public synchronized JSONObject createSession(String viewer, JSONObject in) {
        JSONObject s = new JSONObject(true);
        String now = stamp();
        s.put("id", newId());
        s.put("name", in.getString("name"));
        s.put("secureType", in.getString("secureType"));
        s.put("type", in.getString("type"));
        s.put("avatarUrl", in.getString("avatarUrl"));
        s.put("nameChanged", in.getString("nameChanged"));
        s.put("extend", in.getString("extend"));
        s.put("createdBy", viewer);
        s.put("createdAt", now);
        s.put("updatedAt", now);
        sessions.put(s.getString("id"), s);
        return view(s, viewer);
    }

    public synchronized JSONObject updateSession(String viewer, String id, JSONObject in) {
        JSONObject s = sessionRecord(id);
        for (String k : new String[]{"name", "avatarUrl", "extend", "secureType"}) {
            if (in.containsKey(k)) {
                s.put(k, in.getString(k));
            }
        }
        s.put("updatedAt", stamp());
        for (String userId : memberUserIds(id)) {
            JSONObject uc = conversations(userId).get(id);
            if (uc != null) {
                uc.put("name", s.getString("name"));
                uc.put("updatedAt", s.getString("updatedAt"));
            }
        }
        return view(s, viewer);
    }

    /** The p2p session of the two users, made (with both as members and contacts) on first use. */
    public synchronized JSONObject p2p(String viewer, String target) {
        user(target);
        for (JSONObject s : sessions.values()) {
            JSONArray pair = s.getJSONArray("pair");
            if (pair != null && pair.contains(viewer) && pair.contains(target)) {
                return view(s, viewer);
            }
        }
        JSONObject in = new JSONObject();
        in.put("type", "p2p");
        in.put("secureType", "private");
        JSONObject s = sessions.get(createSession(viewer, in).getString("id"));
        JSONArray pair = new JSONArray();
        pair.add(viewer);
        pair.add(target);
        s.put("pair", pair);
        for (String[] side : new String[][]{{viewer, target}, {target, viewer}}) {
            JSONObject u = users.get(side[0]);
            addMember(s.getString("id"), side[0], u.getString("name"), "user", u.getString("avatarUrl"), "active", "{}");
            addContact(side[1], u);
        }
        return view(s, viewer);
    }

    /** The user's own session of type "single", made on first use. */
    public synchronized JSONObject single(String viewer) {
        for (JSONObject s : sessions.values()) {
            if ("single".equals(s.getString("type")) && viewer.equals(s.getString("createdBy"))) {
                return view(s, viewer);
            }
        }
        JSONObject in = new JSONObject();
        in.put("type", "single");
        in.put("secureType", "private");
        in.put("name", users.get(viewer).getString("name"));
        JSONObject s = createSession(viewer, in);
        JSONObject u = users.get(viewer);
        addMember(s.getString("id"), viewer, u.getString("name"), "master", u.getString("avatarUrl"), "active", "{}");
        return s;
    }

    /** The comment session of a shared file, one per file, joined by whoever opens it. */
    public synchronized JSONObject markSession(String viewer, String fileId, String fileName) {
        JSONObject found = null;
        for (JSONObject s : sessions.values()) {
            if (fileId.equals(s.getString("markFileId"))) {
                found = s;
            }
        }
        if (found == null) {
            JSONObject in = new JSONObject();
            in.put("type", "group");
            in.put("secureType", "private");
            in.put("name", fileName);
            JSONObject extend = new JSONObject(true);
            extend.put("type", "mark");
            extend.put("fileId", fileId);
            in.put("extend", extend.toJSONString());
            found = sessions.get(createSession(viewer, in).getString("id"));
            found.put("markFileId", fileId);
        }
        String sessionId = found.getString("id");
        if (!memberUserIds(sessionId).contains(viewer)) {
            JSONObject u = users.get(viewer);
            addMember(sessionId, viewer, u.getString("name"), "user", u.getString("avatarUrl"), "active", "{}");
        }
        // a file shared in a session is the message that carries it
        String origin = "";
        for (Map.Entry<String, List<JSONObject>> e : messages.entrySet()) {
            for (JSONObject m : e.getValue()) {
                if (m.getString("id").equals(fileId)) {
                    origin = e.getKey();
                }
            }
        }
        JSONObject a = attachments.get(fileId);
        // a file no session carries is a user's own file (opened from another app): its record names it
        for (Map<String, JSONObject> own : userFiles.values()) {
            if (origin.isEmpty() && own.containsKey(fileId)) {
                a = own.get(fileId);
            }
        }
        JSONObject r = new JSONObject(true);
        r.put("sessionId", sessionId);
        r.put("originSessionId", origin);
        r.put("fileId", fileId);
        r.put("name", fileName);
        r.put("fileMd5", a == null ? "" : a.getString("md5"));
        r.put("fileSize", a == null ? 0 : a.getLongValue("size"));
        r.put("url", a == null ? "" : a.getString("url"));
        return r;
    }

    /** The user ids of the session's members, in the order they joined. */
    public synchronized List<String> memberUserIds(String sessionId) {
        List<String> ids = new ArrayList<>();
        Map<String, JSONObject> m = members.get(sessionId);
        if (m != null) {
            for (JSONObject member : m.values()) {
                if (!member.getBooleanValue("isDelete")) {
                    ids.add(member.getString("userId"));
                }
            }
        }
        return ids;
    }

    public synchronized List<JSONObject> members(String sessionId) {
        sessionRecord(sessionId);
        Map<String, JSONObject> m = members.get(sessionId);
        return m == null ? new ArrayList<JSONObject>() : new ArrayList<>(m.values());
    }

    /** Adds the user to the session (or updates the member), and gives them its conversation. */
    public synchronized JSONObject addMember(String sessionId, String userId, String name, String role,
                                             String avatarUrl, String status, String extend) {
        JSONObject s = sessionRecord(sessionId);
        user(userId);
        Map<String, JSONObject> m = members.get(sessionId);
        if (m == null) {
            m = new LinkedHashMap<>();
            members.put(sessionId, m);
        }
        JSONObject member = m.get(userId);
        String now = stamp();
        if (member == null) {
            member = new JSONObject(true);
            member.put("id", newId());
            member.put("sessionId", sessionId);
            member.put("userId", userId);
            member.put("createdAt", now);
            m.put(userId, member);
        }
        member.put("name", name);
        member.put("role", role);
        member.put("avatarUrl", avatarUrl);
        member.put("status", status);
        member.put("extend", extend);
        member.put("isDelete", false);
        member.put("updatedAt", now);
        if (!conversations(userId).containsKey(sessionId)) {
            JSONObject uc = new JSONObject(true);
            JSONObject v = view(s, userId);
            uc.put("id", newId());
            uc.put("targetId", sessionId);
            uc.put("type", s.getString("type"));
            uc.put("name", v.getString("name"));
            uc.put("avatarUrl", v.getString("avatarUrl"));
            uc.put("lastContext", "");
            uc.put("unread", 0);
            uc.put("extend", s.getString("extend"));
            uc.put("isDelete", false);
            uc.put("createdAt", now);
            uc.put("updatedAt", now);
            conversations(userId).put(sessionId, uc);
        }
        return member;
    }

    // ---------------------------------------------------------------------------------------------
    // messages and conversations

    public synchronized JSONObject storeMessage(String sender, String sessionId, String mid, String content, String type) {
        JSONObject s = sessionRecord(sessionId);
        List<JSONObject> list = messages.get(sessionId);
        if (list == null) {
            list = new ArrayList<>();
            messages.put(sessionId, list);
        }
        String now = stamp();
        JSONObject msg = new JSONObject(true);
        msg.put("id", newId());
        msg.put("mid", mid);
        msg.put("sessionId", sessionId);
        msg.put("sender", sender);
        msg.put("content", content);
        msg.put("type", type);
        msg.put("status", "stored");
        msg.put("isDelete", false);
        msg.put("createdAt", now);
        msg.put("updatedAt", now);
        list.add(msg);
        for (String userId : memberUserIds(sessionId)) {
            JSONObject uc = conversations(userId).get(sessionId);
            if (uc != null) {
                uc.put("lastContext", readable(content));
                uc.put("lastType", type);
                uc.put("isDelete", false);
                uc.put("updatedAt", now);
                if (!userId.equals(sender)) {
                    uc.put("unread", uc.getIntValue("unread") + 1);
                }
            }
        }
        s.put("updatedAt", now);
        return msg;
    }

    /** What a conversation shows of its last message: its text, else the name of its file or whiteboard. */
    private static String readable(String content) {
        if (content == null || !content.trim().startsWith("{")) {
            return content == null ? "" : content;
        }
        JSONObject json = JSON.parseObject(content);
        for (String key : new String[]{"text", "name", "whiteboardName"}) {
            if (json.getString(key) != null && !json.getString(key).isEmpty()) {
                return json.getString(key);
            }
        }
        return "";
    }

    public synchronized JSONObject updateMessage(String viewer, String sessionId, String messageId, JSONObject in) {
        JSONObject msg = message(sessionId, messageId);
        if (!viewer.equals(msg.getString("sender"))) {
            throw new Fault(403, 403, "只能修改自己的消息");
        }
        for (String k : new String[]{"content", "status", "type"}) {
            if (in.containsKey(k)) {
                msg.put(k, in.getString(k));
            }
        }
        if (in.containsKey("isDelete")) {
            msg.put("isDelete", in.getBooleanValue("isDelete"));
        }
        // moved to the end so that the update cursor of every reader passes it again
        messages.get(sessionId).remove(msg);
        messages.get(sessionId).add(msg);
        msg.put("updatedAt", stamp());
        return msg;
    }

    public synchronized JSONObject message(String sessionId, String messageId) {
        List<JSONObject> list = messages.get(sessionId);
        if (list != null) {
            for (JSONObject m : list) {
                if (m.getString("id").equals(messageId)) {
                    return m;
                }
            }
        }
        throw new Fault(404, 404, "消息不存在");
    }

    /** Messages of the session updated after the cursor (all when it is empty), oldest first. */
    public synchronized List<JSONObject> messagesAfter(String viewer, String sessionId, String after, int limit) {
        sessionRecord(sessionId);
        List<JSONObject> out = new ArrayList<>();
        List<JSONObject> list = messages.get(sessionId);
        if (list != null) {
            for (JSONObject m : list) {
                if ((after == null || after.isEmpty() || m.getString("updatedAt").compareTo(after) > 0) && out.size() < limit) {
                    out.add(m);
                }
            }
        }
        return out;
    }

    /** The viewer has read the session: their unread count of it starts again. */
    public synchronized void read(String viewer, String sessionId) {
        JSONObject uc = conversations(viewer).get(sessionId);
        if (uc != null) {
            uc.put("unread", 0);
        }
    }

    private Map<String, JSONObject> conversations(String userId) {
        Map<String, JSONObject> m = conversations.get(userId);
        if (m == null) {
            m = new LinkedHashMap<>();
            conversations.put(userId, m);
        }
        return m;
    }

    public synchronized List<JSONObject> conversationsOf(String userId) {
        return new ArrayList<>(conversations(userId).values());
    }

    public synchronized void deleteConversation(String userId, String id) {
        for (JSONObject uc : conversations(userId).values()) {
            if (uc.getString("id").equals(id)) {
                uc.put("isDelete", true);
                uc.put("updatedAt", stamp());
                return;
            }
        }
        throw new Fault(404, 404, "会话不存在");
    }

    // ---------------------------------------------------------------------------------------------
    // contacts

    private Map<String, JSONObject> contacts(String userId) {
        Map<String, JSONObject> m = contacts.get(userId);
        if (m == null) {
            m = new LinkedHashMap<>();
            contacts.put(userId, m);
        }
        return m;
    }

    private void addContact(String owner, JSONObject u) {
        for (JSONObject c : contacts(owner).values()) {
            if (c.getString("userId").equals(u.getString("id"))) {
                c.put("isDelete", false);
                c.put("updatedAt", stamp());
                return;
            }
        }
        JSONObject c = new JSONObject(true);
        c.put("id", newId());
        c.put("userId", u.getString("id"));
        c.put("name", u.getString("name"));
        c.put("email", u.getString("account"));
        c.put("avatarUrl", u.getString("avatarUrl"));
        c.put("role", u.getString("role"));
        c.put("extend", "{\"type\":\"" + ("device".equals(u.getString("role")) ? "device" : "user") + "\"}");
        c.put("isDelete", false);
        c.put("createdAt", stamp());
        c.put("updatedAt", c.getString("createdAt"));
        contacts(owner).put(c.getString("id"), c);
    }

    public synchronized List<JSONObject> contactsOf(String userId) {
        return new ArrayList<>(contacts(userId).values());
    }

    /** The owner's name for the contact. */
    public synchronized JSONObject updateContact(String owner, String contactId, String name) {
        JSONObject c = contacts(owner).get(contactId);
        if (c == null) {
            throw new Fault(404, 404, "联系人不存在");
        }
        c.put("name", name);
        c.put("updatedAt", stamp());
        return c;
    }

    public synchronized void deleteContact(String owner, String contactId) {
        JSONObject c = contacts(owner).get(contactId);
        if (c == null) {
            throw new Fault(404, 404, "联系人不存在");
        }
        c.put("isDelete", true);
        c.put("updatedAt", stamp());
    }

    // ---------------------------------------------------------------------------------------------
    // user files (cloud storage) and temp files (briefcase): the same record kind, two stores

    private Map<String, JSONObject> files(boolean temp, String owner) {
        Map<String, Map<String, JSONObject>> all = temp ? tempFiles : userFiles;
        Map<String, JSONObject> m = all.get(owner);
        if (m == null) {
            m = new LinkedHashMap<>();
            all.put(owner, m);
        }
        return m;
    }

    public synchronized JSONObject addFile(boolean temp, String owner, JSONObject in) {
        JSONObject f = new JSONObject(true);
        f.putAll(in);
        String now = stamp();
        f.put("id", newId());
        f.put("isDelete", false);
        f.put("createAt", now);
        f.put("updateAt", now);
        files(temp, owner).put(f.getString("id"), f);
        return f;
    }

    public synchronized JSONObject file(boolean temp, String owner, String id) {
        JSONObject f = files(temp, owner).get(id);
        if (f == null || f.getBooleanValue("isDelete")) {
            throw new Fault(404, 404, "文件不存在");
        }
        return f;
    }

    public synchronized JSONObject updateFile(boolean temp, String owner, String id, JSONObject in) {
        JSONObject f = file(temp, owner, id);
        for (Map.Entry<String, Object> e : in.entrySet()) {
            if (!e.getKey().equals("id") && !e.getKey().equals("createAt")) {
                f.put(e.getKey(), e.getValue());
            }
        }
        f.put("updateAt", stamp());
        return f;
    }

    /** Marks the file deleted; a deleted folder takes its content with it. */
    public synchronized void deleteFile(boolean temp, String owner, String id) {
        JSONObject f = file(temp, owner, id);
        f.put("isDelete", true);
        f.put("updateAt", stamp());
        if ("folder".equals(f.getString("type"))) {
            for (JSONObject child : new ArrayList<>(files(temp, owner).values())) {
                if (id.equals(child.getString("parentId")) && !child.getBooleanValue("isDelete")) {
                    deleteFile(temp, owner, child.getString("id"));
                }
            }
        }
    }

    public synchronized void deleteAllFiles(boolean temp, String owner) {
        for (JSONObject f : files(temp, owner).values()) {
            if (!f.getBooleanValue("isDelete")) {
                f.put("isDelete", true);
                f.put("updateAt", stamp());
            }
        }
    }

    /** Files updated after the cursor (all when it is empty), oldest update first. */
    public synchronized List<JSONObject> filesAfter(boolean temp, String owner, String after, String type, int limit) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject f : files(temp, owner).values()) {
            boolean newer = after == null || after.isEmpty() || f.getString("updateAt").compareTo(after) > 0;
            boolean ofType = type == null || type.isEmpty() || type.equals(f.getString("type"));
            if (newer && ofType) {
                out.add(f);
            }
        }
        out.sort((a, b) -> a.getString("updateAt").compareTo(b.getString("updateAt")));
        return limit > 0 && out.size() > limit ? new ArrayList<>(out.subList(0, limit)) : out;
    }

    // ---------------------------------------------------------------------------------------------
    // whiteboards

    public synchronized JSONObject addWhiteboard(String userId, JSONObject in) {
        sessionRecord(in.getString("sessionId"));
        JSONObject wb = new JSONObject(true);
        wb.putAll(in);
        wb.put("id", newId());
        // the whiteboard is drawn together in its session's channel
        wb.put("channelId", in.getString("sessionId"));
        wb.put("userId", userId);
        wb.put("pages", new JSONArray());
        wb.put("createdAt", stamp());
        whiteboards.put(wb.getString("id"), wb);
        return publicWhiteboard(wb);
    }

    private static JSONObject publicWhiteboard(JSONObject wb) {
        JSONObject r = (JSONObject) wb.clone();
        r.remove("pages");
        return r;
    }

    public synchronized JSONObject addWhiteboardPage(String whiteboardId, JSONObject in) {
        JSONObject wb = whiteboards.get(whiteboardId);
        if (wb == null) {
            throw new Fault(404, 404, "白板不存在");
        }
        JSONArray pages = wb.getJSONArray("pages");
        for (Object p : pages) {
            if (((JSONObject) p).getString("index").equals(in.getString("index"))) {
                throw new Fault(400, 400, "页面已存在");
            }
        }
        JSONObject page = new JSONObject(true);
        page.putAll(in);
        page.put("id", newId());
        page.put("whiteboardId", whiteboardId);
        page.put("width", in.getIntValue("width"));
        page.put("height", in.getIntValue("height"));
        page.put("createdAt", stamp());
        pages.add(page);
        return page;
    }

    /** The whiteboard with its pages. */
    public synchronized JSONObject whiteboard(String id) {
        JSONObject wb = whiteboards.get(id);
        return wb == null ? null : (JSONObject) wb.clone();
    }

    // ---------------------------------------------------------------------------------------------
    // attachments and what is read from them

    public synchronized JSONObject addAttachment(String name, String contentType, byte[] data) {
        JSONObject a = new JSONObject(true);
        a.put("id", newId());
        a.put("md5", digest("MD5", data));
        a.put("fileName", name);
        a.put("contentType", contentType);
        a.put("size", data.length);
        a.put("createdAt", stamp());
        attachments.put(a.getString("id"), a);
        attachmentBytes.put(a.getString("id"), data);
        return a;
    }

    public synchronized JSONObject attachment(String id) {
        JSONObject a = attachments.get(id);
        if (a == null) {
            throw new Fault(404, 404, "附件不存在");
        }
        return a;
    }

    public synchronized byte[] attachmentBytes(String id) {
        attachment(id);
        return attachmentBytes.get(id);
    }

    /** The uploaded document with that md5, as its attachment record. */
    private JSONObject document(String md5) {
        for (JSONObject a : attachments.values()) {
            if (a.getString("md5").equals(md5)) {
                return a;
            }
        }
        throw new Fault(404, 404, "文档不存在");
    }

    /** Page count of the uploaded document with that md5, converted as one unit, and where its PDF is served. */
    public synchronized JSONObject pdfInfo(String md5) {
        JSONObject a = document(md5);
        int pages = Documents.pages(attachmentBytes.get(a.getString("id")));
        JSONObject r = new JSONObject(true);
        r.put("PageCount", pages);
        r.put("UnitSize", pages);
        r.put("UnitCount", pages == 0 ? 0 : 1);
        r.put("PdfFilePath", "documents/" + md5 + "/pdfs/0");
        return r;
    }

    /** Unit n of the converted document (one unit: the whole PDF). */
    public synchronized byte[] documentPdf(String md5, String unit) {
        byte[] data = attachmentBytes.get(document(md5).getString("id"));
        if (!unit.equals("0")) {
            throw new Fault(404, 404, "文档不存在");
        }
        return Documents.pdf(data);
    }

    /** The image of page n of the converted document. */
    public synchronized byte[] documentImage(String md5, String page) {
        int n = Integer.parseInt(page);
        if (n < 0 || n >= Documents.pages(attachmentBytes.get(document(md5).getString("id")))) {
            throw new Fault(404, 404, "页面不存在");
        }
        return Documents.pageImage();
    }

    // ---------------------------------------------------------------------------------------------
    // the app version offered to the app's update check

    private JSONObject appVersion;

    /** Publishes the app version the server offers, as a release would. */
    public synchronized void publishVersion(int versionCode, String versionName, String url) {
        appVersion = new JSONObject(true);
        appVersion.put("versionCode", versionCode);
        appVersion.put("versionName", versionName);
        appVersion.put("url", url);
    }

    public synchronized JSONObject appVersion() {
        if (appVersion == null) {
            throw new Fault(404, 404, "没有发布的版本");
        }
        return appVersion;
    }

    // ---------------------------------------------------------------------------------------------
    // video channel, shares and notices

    /**
     * The channel key for the user: a hash of channel, user and master; refused for no meeting, and
     * for a closed one but to its master (who loads it closed, then opens it).
     */
    public synchronized String agoraKey(String masterId, String sessionId, String userId) {
        if (!sessions.containsKey(sessionId)) {
            throw new Fault(404, 100, "会议不存在");
        }
        String extend = sessions.get(sessionId).getString("extend");
        JSONObject member = members.containsKey(sessionId) ? members.get(sessionId).get(userId) : null;
        boolean master = member != null && String.valueOf(member.getString("role")).contains("master");
        if (!master && extend != null && extend.trim().startsWith("{") && JSON.parseObject(extend).getBooleanValue("close")) {
            throw new Fault(403, 100, "会议已结束");
        }
        String data = sessionId + ":" + userId + ":" + masterId;
        return digest("SHA-256", data.getBytes(StandardCharsets.UTF_8)).substring(0, 32);
    }

    /** Counts a minute of the channel against its master. */
    public synchronized int agoraCount(String masterId, String channelId) {
        String k = masterId + "/" + channelId;
        int n = agoraMinutes.containsKey(k) ? agoraMinutes.get(k) + 1 : 1;
        agoraMinutes.put(k, n);
        return n;
    }

    public synchronized JSONObject wxShare(String sessionId, String type) {
        JSONObject s = sessionRecord(sessionId);
        JSONObject r = new JSONObject(true);
        r.put("url", "http://share.example/" + type + "/" + sessionId);
        r.put("title", s.getString("name"));
        r.put("remark", "邀请您加入" + ("meeting".equals(type) ? "会议" : "群组") + "：" + s.getString("name"));
        r.put("pic", s.getString("avatarUrl") == null ? "" : s.getString("avatarUrl"));
        return r;
    }

    /** Records a notice for each other member of the session. */
    public synchronized void notice(String sender, JSONObject in) {
        for (String userId : memberUserIds(in.getString("sessionId"))) {
            if (!userId.equals(sender)) {
                JSONObject n = new JSONObject(true);
                n.putAll(in);
                n.put("from", sender);
                n.put("to", userId);
                n.put("createdAt", stamp());
                notices.add(n);
            }
        }
    }

    public synchronized List<JSONObject> notices(String userId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject n : notices) {
            if (n.getString("to").equals(userId)) {
                out.add(n);
            }
        }
        return out;
    }
}
