/*
 * Wraps each server endpoint of the app in a typed method that builds a path and an optional JSON
 * body, then passes them with a reply parser to call. call runs http on the shared cached thread
 * pool and treats a 2xx status as success. It then posts either the parsed value or an error code
 * and message through the main-thread handler, so callbacks may touch the UI. Callback-style
 * methods reuse the generic call by parsing the body as a plain string and then dropping it.
 * Caller-supplied path and query pieces go through enc, and request bodies are built with json or
 * fileJson in key order.
 */
package quarerio.base;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galtavio.utils.Json;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import quarerio.common.Config;
import quarerio.entities.ContactEntity;
import quarerio.entities.MessageEntity;
import quarerio.entities.PdfFileEntity;
import quarerio.entities.SessionEntity;
import quarerio.entities.SessionMemberEntity;
import quarerio.entities.ShareFileSessionEntity;
import quarerio.entities.TempFileEntity;
import quarerio.entities.UserConversationEntity;
import quarerio.entities.UserEntity;
import quarerio.entities.UserFileEntity;
import quarerio.entities.WhiteBoadEntity;
import quarerio.entities.WhiteBoadPageEntity;
import quarerio.entities.WxShareEntity;
import quarerio.model.messages.MessageFileReturn;
import quarerio.service.Back;

/**
 * The app's server API (Config.API_URL). Each call runs on a background thread and reports on
 * the main thread; a failure brings the server's error code and message, or -1 when the server
 * could not be reached.
 */
public class APIClient {

    /**
     * Cached pool: each request gets an idle or new thread, so concurrent calls run in parallel
     * without queueing, and their replies may arrive in any order.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * Bound to the main looper; every onSuccess and onError is posted through it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Turns a 2xx reply body into the value handed to onSuccess; it runs on the pool thread, and
     * anything it throws is reported as error -1.
     */
    private interface Parse<T> {
        T parse(String body);
    }

    /**
     * Status code and decoded body of one exchange; body is the empty string, not null, when the
     * server sent nothing.
     */
    private static class Reply {
        int status;
        String body;
    }

    /**
     * Sends one request and reads the whole reply; the token, if any, goes in a Bearer header and
     * a non-null body is serialized as JSON. Connection, timeout and I/O failures throw, and call
     * maps them to -1.
     */
    private static Reply http(String method, String path, String token, Object body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(Config.API_URL + path).openConnection();
        conn.setRequestMethod(method);
        // 10 s to connect and 20 s for each read; exceeding either throws SocketTimeoutException.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(20000);
        if (token != null) {
            conn.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (body != null) {
            byte[] data = JSON.toJSONString(body).getBytes("UTF-8");
            // setDoOutput must come before getOutputStream; a null body skips this block and sends
            // no body.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream os = conn.getOutputStream();
            os.write(data);
            os.close();
        }
        Reply r = new Reply();
        // getResponseCode sends the request if it has not gone yet and blocks until the status
        // line arrives.
        r.status = conn.getResponseCode();
        // Error statuses (400 and up) carry their body on the error stream, which can be null when
        // there is no body; the reply body then stays empty.
        InputStream in = r.status >= 400 ? conn.getErrorStream() : conn.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at end of stream, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
        }
        conn.disconnect();
        // Decoded as UTF-8 whatever charset the server declares.
        r.body = out.toString("UTF-8");
        return r;
    }

    /**
     * Runs one request off the main thread and posts exactly one callback to the main thread:
     * onSuccess with the parsed value for a 2xx status, otherwise onError. Example: a 404 whose
     * body holds code and message yields onError with those two values, while a timeout yields
     * onError(-1, the fixed message).
     */
    private <T> void call(final String method, final String path, final String token, final Object body,
                          final Parse<T> parse, final Back.Result<T> result) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                int code;
                String message;
                try {
                    Reply r = http(method, path, token, body);
                    // Integer division maps 200 to 299 onto 2, so 201 and 204 count as success
                    // while 302 or 500 do not.
                    if (r.status / 100 == 2) {
                        // Parsed here on the pool thread, so a parse failure lands in the catch
                        // below rather than on the main thread.
                        final T value = parse.parse(r.body);
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                result.onSuccess(value);
                            }
                        });
                        // Returning skips the error post below, so each request reports only once.
                        return;
                    }
                    // A non-2xx body is read as JSON carrying the server's code and message; if
                    // that reading throws, the catch reports -1 instead.
                    Json json = new Json(r.body);
                    code = json.getInt("code");
                    message = json.getStr("message");
                } catch (Exception e) {
                    // Any exception from the request, the success parser or the error body ends
                    // here with code -1 and a fixed message.
                    code = -1;
                    message = "网络连接失败";
                }
                // Copied into finals so the anonymous Runnable can capture them.
                final int errorCode = code;
                final String errorMessage = message;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        result.onError(errorCode, errorMessage);
                    }
                });
            }
        });
    }

    /**
     * For endpoints whose reply is not needed: the body passes through as a string and is dropped,
     * so only the status decides between onSuccess and onError.
     */
    private void call(String method, String path, String token, Object body, final Back.Callback callback) {
        call(method, path, token, body, new Parse<Object>() {
            @Override
            public Object parse(String reply) {
                return reply;
            }
        }, new Back.Result<Object>() {
            @Override
            public void onSuccess(Object result) {
                callback.onSuccess();
            }

            @Override
            public void onError(int code, String errorMessage) {
                callback.onError(code, errorMessage);
            }
        });
    }

    /**
     * Parses the body with fastjson as one JSON object into type.
     */
    private static <T> Parse<T> one(final Class<T> type) {
        return new Parse<T>() {
            @Override
            public T parse(String body) {
                return JSON.parseObject(body, type);
            }
        };
    }

    /**
     * Parses the body as a JSON array, converting each element into type.
     */
    private static <T> Parse<List<T>> list(final Class<T> type) {
        return new Parse<List<T>>() {
            @Override
            public List<T> parse(String body) {
                return JSON.parseArray(body, type);
            }
        };
    }

    /**
     * Returns the body as a Json for callers that read fields themselves; a single instance is
     * shared because it keeps no state.
     */
    private static final Parse<Json> JSON_REPLY = new Parse<Json>() {
        @Override
        public Json parse(String body) {
            return new Json(body);
        }
    };

    /**
     * URL-encodes a path or query piece as UTF-8, and null becomes the empty string. Form encoding
     * turns a space into '+', so "a b" becomes a+b.
     */
    private static String enc(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Builds a request body from alternating key and value arguments, and the true flag keeps keys
     * in insertion order. Arguments must come in pairs with String keys: an odd count throws
     * ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException. Null values
     * are stored, and fastjson leaves null fields out when serializing by default.
     */
    private static JSONObject json(Object... keyValues) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < keyValues.length; i += 2) {
            o.put((String) keyValues[i], keyValues[i + 1]);
        }
        return o;
    }

    //==============================================================================================
    // accounts

    public void sendPhone(String phone, Back.Callback callback) {
        // Sent without a token, as are register, forgetPassword and login.
        call("POST", "sms", null, json("phone", phone), callback);
    }

    public void register(String account, String password, String name, String code, Back.Callback callback) {
        call("POST", "users", null, json("account", account, "password", password, "name", name, "code", code), callback);
    }

    public void forgetPassword(String account, String password, String code, Back.Callback callback) {
        call("POST", "users/password", null, json("account", account, "password", password, "code", code), callback);
    }

    /** The login reply: token, key, secret and the user's fields, as UserInfo.LoginInfo reads it. */
    public void login(String account, String password, Back.Result<Json> result) {
        // The reply is returned as a Json rather than parsed into an entity.
        call("POST", "login", null, json("account", account, "password", password), JSON_REPLY, result);
    }

    /** The app version the server publishes: versionCode, versionName and its download url. */
    public void getAppVersion(Back.Result<Json> result) {
        call("GET", "version", null, null, JSON_REPLY, result);
    }

    public void getUser(String token, String userId, Back.Result<UserEntity> result) {
        // userId is encoded, so a '/' in it stays inside one path segment.
        call("GET", "users/" + enc(userId), token, null, one(UserEntity.class), result);
    }

    /** Changes the user's name and avatar; a null one stays as it is. */
    public void updateUser(String token, String userId, String name, String avatarUrl, Back.Result<UserEntity> result) {
        call("PUT", "users/" + enc(userId), token, json("name", name, "avatarUrl", avatarUrl), one(UserEntity.class), result);
    }

    public void changePassword(String token, String userId, String oldPassword, String password, Back.Callback callback) {
        call("PUT", "users/" + enc(userId) + "/password", token, json("oldPassword", oldPassword, "password", password), callback);
    }

    public void noticeWx(String token, String sessionId, String originSessionId, String fileId, String sessionName,
                         String noticeType, Back.Callback callback) {
        call("POST", "notices", token, json("sessionId", sessionId, "originSessionId", originSessionId, "fileId", fileId,
                "sessionName", sessionName, "type", noticeType), callback);
    }

    public void getAgoraKey(String token, String masterId, String sessionId, Back.Result<String> result) {
        // Only the key field of the reply object is returned to the caller.
        call("GET", "agora/key?masterId=" + enc(masterId) + "&sessionId=" + enc(sessionId), token, null, new Parse<String>() {
            @Override
            public String parse(String body) {
                return new Json(body).getStr("key");
            }
        }, result);
    }

    public void getAgoraCount(String token, String masterId, String channelId, Back.Callback callback) {
        call("POST", "agora/count", token, json("masterId", masterId, "channelId", channelId), callback);
    }

    public void wxShareGroup(String token, String sessionId, String type, Back.Result<WxShareEntity> result) {
        call("GET", "sessions/" + enc(sessionId) + "/wxshare?type=" + enc(type), token, null, one(WxShareEntity.class), result);
    }

    //==============================================================================================
    // sessions, members, messages

    public void getSessionSingle(String token, Back.Result<SessionEntity> result) {
        call("GET", "sessions/single", token, null, one(SessionEntity.class), result);
    }

    public void getSession(String token, String sessionId, Back.Result<SessionEntity> result) {
        call("GET", "sessions/" + enc(sessionId), token, null, one(SessionEntity.class), result);
    }

    /** The p2p session with the user or device, made on first use. */
    public void getP2pSession(String token, String targetId, Back.Result<SessionEntity> result) {
        call("POST", "sessions/p2p", token, json("targetId", targetId), one(SessionEntity.class), result);
    }

    public void sessionCreate(String token, String name, String secureType, String type, String avatarUrl, String nameChanged,
                              String extend, Back.Result<SessionEntity> result) {
        call("POST", "sessions", token, json("name", name, "secureType", secureType, "type", type, "avatarUrl", avatarUrl,
                "nameChanged", nameChanged, "extend", extend), one(SessionEntity.class), result);
    }

    public void sessionUpdate(String token, SessionEntity entity, Back.Result<SessionEntity> result) {
        // Only name, avatar, security type and extend are sent; the id goes in the path, and other
        // fields of entity are not sent.
        call("PUT", "sessions/" + enc(entity.getId()), token, json("name", entity.getName(), "avatarUrl", entity.getAvatarUrl(),
                "secureType", entity.getSecureType(), "extend", entity.getExtend()), one(SessionEntity.class), result);
    }

    public void getMarkSession(String token, String fileId, String fileName, Back.Result<ShareFileSessionEntity> result) {
        call("POST", "sessions/mark", token, json("fileId", fileId, "fileName", fileName), one(ShareFileSessionEntity.class), result);
    }

    public void getSessionMembers(String token, String sessionId, Back.Result<List<SessionMemberEntity>> result) {
        call("GET", "sessions/" + enc(sessionId) + "/members", token, null, list(SessionMemberEntity.class), result);
    }

    public void sessionMemberAdd(String token, String sessionId, String userId, String name, String role, String avatarUrl,
                                 String status, String extend, Back.Result<SessionMemberEntity> result) {
        call("POST", "sessions/" + enc(sessionId) + "/members", token, json("userId", userId, "name", name, "role", role,
                "avatarUrl", avatarUrl, "status", status, "extend", extend), one(SessionMemberEntity.class), result);
    }

    /**
     * Messages of the session updated after updateAt ("" for all), oldest first, at most limit;
     * isNew false: the user reads the session, which clears their unread count of it.
     */
    public void getMessages(String token, String sessionId, String updateAt, int limit, boolean isNew, Back.Result<List<MessageEntity>> result) {
        // limit and isNew are appended unencoded as a decimal number and true or false. For
        // session s1 with updateAt "", limit 20 and isNew true, the path becomes
        // sessions/s1/messages?after=&limit=20&isNew=true.
        call("GET", "sessions/" + enc(sessionId) + "/messages?after=" + enc(updateAt) + "&limit=" + limit + "&isNew=" + isNew, token, null,
                list(MessageEntity.class), result);
    }

    public void getMessage(String token, String sessionId, String messageId, Back.Result<MessageEntity> result) {
        call("GET", "sessions/" + enc(sessionId) + "/messages/" + enc(messageId), token, null, one(MessageEntity.class), result);
    }

    public void storeMessage(String token, MessageEntity entity, Back.Result<MessageEntity> result) {
        // The request carries only mid, content and type, with the session taken from the path.
        call("POST", "sessions/" + enc(entity.getSessionId()) + "/messages", token, json("mid", entity.getMid(),
                "content", entity.getContent(), "type", entity.getType()), one(MessageEntity.class), result);
    }

    public void updateMessage(String token, MessageEntity entity, Back.Result<MessageEntity> result) {
        // isDelete travels with the content and type, so the deletion flag is set through this
        // same update.
        call("PUT", "sessions/" + enc(entity.getSessionId()) + "/messages/" + enc(entity.getId()), token, json("content",
                entity.getContent(), "type", entity.getType(), "isDelete", entity.isDelete()), one(MessageEntity.class), result);
    }

    //==============================================================================================
    // what the user holds

    public void getUserConversations(String token, Back.Result<List<UserConversationEntity>> result) {
        call("GET", "userconversations", token, null, list(UserConversationEntity.class), result);
    }

    public void deleteUserConversation(String token, String id, Back.Callback callback) {
        call("DELETE", "userconversations/" + enc(id), token, null, callback);
    }

    public void getContacts(String token, Back.Result<List<ContactEntity>> result) {
        call("GET", "contacts", token, null, list(ContactEntity.class), result);
    }

    /** Renames the contact (the name this user gives it). */
    public void updateContact(String token, String contactId, String name, Back.Result<ContactEntity> result) {
        call("PUT", "contacts/" + enc(contactId), token, json("name", name), one(ContactEntity.class), result);
    }

    public void deleteContact(String token, String contactId, Back.Callback callback) {
        call("DELETE", "contacts/" + enc(contactId), token, null, callback);
    }

    /**
     * Common body of a file record; width, height and size are sent as JSON numbers.
     */
    private static JSONObject fileJson(String parentId, String type, String name, String ext, String url, String md5,
                                       String key, String thumbnail, String extend, int width, int height, long size) {
        return json("parentId", parentId, "type", type, "name", name, "ext", ext, "url", url, "md5", md5, "key", key,
                "thumbnail", thumbnail, "extend", extend, "width", width, "height", height, "size", size);
    }

    /**
     * Adds the user-file fields fileId, sessionId and originSessionId to the common ones.
     */
    private static JSONObject fileJson(UserFileEntity e) {
        JSONObject o = fileJson(e.getParentId(), e.getType(), e.getName(), e.getExt(), e.getUrl(), e.getMd5(), e.getKey(),
                e.getThumbnail(), e.getExtend(), e.getWidth(), e.getHeight(), e.getSize());
        o.put("fileId", e.getFileId());
        o.put("sessionId", e.getSessionId());
        o.put("originSessionId", e.getOriginSessionId());
        return o;
    }

    /**
     * Briefcase files send only the common fields.
     */
    private static JSONObject fileJson(TempFileEntity e) {
        return fileJson(e.getParentId(), e.getType(), e.getName(), e.getExt(), e.getUrl(), e.getMd5(), e.getKey(),
                e.getThumbnail(), e.getExtend(), e.getWidth(), e.getHeight(), e.getSize());
    }

    // the user's files (kind "userfiles") and briefcase (kind "tempfiles"); userId names the owner,
    // whom the server checks against the token
    private static String files(String kind, String userId) {
        // For example, files("tempfiles", "u1") gives tempfiles?userId=u1.
        return kind + "?userId=" + enc(userId);
    }

    private static String file(String kind, String fileId, String userId) {
        // For example, file("userfiles", "f 1", "u1") gives userfiles/f+1?userId=u1, with the '+'
        // coming from form encoding.
        return kind + "/" + enc(fileId) + "?userId=" + enc(userId);
    }

    /** The user's files updated after updateAt ("" for all), oldest update first. */
    public void getUserFiles(String token, String updateAt, String fileType, int limit, Back.Result<List<UserFileEntity>> result) {
        // Unlike the other userfiles calls, this one sends no userId.
        call("GET", "userfiles?after=" + enc(updateAt) + "&type=" + enc(fileType) + "&limit=" + limit, token, null,
                list(UserFileEntity.class), result);
    }

    public void addUserFile(String token, String userId, UserFileEntity entity, Back.Result<UserFileEntity> result) {
        call("POST", files("userfiles", userId), token, fileJson(entity), one(UserFileEntity.class), result);
    }

    public void updateUserFile(String token, String userId, UserFileEntity entity, Back.Result<UserFileEntity> result) {
        call("PUT", file("userfiles", entity.getId(), userId), token, fileJson(entity), one(UserFileEntity.class), result);
    }

    public void deleteUserFile(String token, String userId, String fileId, Back.Callback callback) {
        call("DELETE", file("userfiles", fileId, userId), token, null, callback);
    }

    public void deleteUserFiles(String token, String userId, String[] fileIds, Back.Callback callback) {
        // Joins the ids with commas and encodes the whole list as one query value, so the commas
        // travel as %2C; {"a","b"} gives &ids=a%2Cb. An empty array sends ids= with no value.
        StringBuilder ids = new StringBuilder();
        for (String id : fileIds) {
            ids.append(ids.length() > 0 ? "," : "").append(id);
        }
        call("DELETE", files("userfiles", userId) + "&ids=" + enc(ids.toString()), token, null, callback);
    }

    public void getUserFile(String token, String fileId, String userId, Back.Result<UserFileEntity> result) {
        call("GET", file("userfiles", fileId, userId), token, null, one(UserFileEntity.class), result);
    }

    /** The briefcase files updated after updateAt ("" for all), oldest update first. */
    public void getTempFiles(String token, String updateAt, String fileType, int limit, Back.Result<List<TempFileEntity>> result) {
        call("GET", "tempfiles?after=" + enc(updateAt) + "&type=" + enc(fileType) + "&limit=" + limit, token, null,
                list(TempFileEntity.class), result);
    }

    public void addTempFile(String token, String userId, TempFileEntity entity, Back.Result<TempFileEntity> result) {
        call("POST", files("tempfiles", userId), token, fileJson(entity), one(TempFileEntity.class), result);
    }

    public void updateTempFile(String token, String userId, TempFileEntity entity, Back.Result<TempFileEntity> result) {
        call("PUT", file("tempfiles", entity.getId(), userId), token, fileJson(entity), one(TempFileEntity.class), result);
    }

    /** isSave "true" keeps a copy of the file in the user's files. */
    public void deleteTempFile(String token, String fileId, String isSave, Back.Callback callback) {
        // Unlike the other calls that name a single briefcase item, this one sends no userId.
        call("DELETE", "tempfiles/" + enc(fileId) + "?isSave=" + enc(isSave), token, null, callback);
    }

    public void deleteAllTempFile(String token, String userId, Back.Callback callback) {
        // DELETE on the collection path itself, with no file id.
        call("DELETE", files("tempfiles", userId), token, null, callback);
    }

    public void getTempFile(String token, String fileId, String userId, Back.Result<TempFileEntity> result) {
        call("GET", file("tempfiles", fileId, userId), token, null, one(TempFileEntity.class), result);
    }

    //==============================================================================================
    // whiteboards, documents, attachments

    public void addWhiteBoard(String token, String sessionId, String userId, String name, String type, String thumbnail,
                              String url, String key, String remark, String extend, Back.Result<WhiteBoadEntity> result) {
        call("POST", "whiteboards", token, json("sessionId", sessionId, "userId", userId, "name", name, "type", type,
                "thumbnail", thumbnail, "url", url, "key", key, "remark", remark, "extend", extend), one(WhiteBoadEntity.class), result);
    }

    public void addWhiteBoardPage(String token, String whiteboardId, String index, String width, String height, String type,
                                  String extend, Back.Result<WhiteBoadPageEntity> result) {
        // Index, width and height are sent as the strings given, not as numbers.
        call("POST", "whiteboards/" + enc(whiteboardId) + "/pages", token, json("index", index, "width", width, "height", height,
                "type", type, "extend", extend), one(WhiteBoadPageEntity.class), result);
    }

    /** The stored attachment's record (id, md5, fileName) on the attachment server. */
    public void getAttachmentInfo(String token, String attachmentId, Back.Result<MessageFileReturn> result) {
        // The reply is read into a Json and handed to MessageFileReturn.parse.
        call("GET", "attachments/" + enc(attachmentId) + "/info", token, null, new Parse<MessageFileReturn>() {
            @Override
            public MessageFileReturn parse(String body) {
                return MessageFileReturn.parse(new Json(body));
            }
        }, result);
    }

    public void getPdfFileInfo(final String md5, Back.Result<PdfFileEntity> result) {
        // Sent without a token; md5 names the document in the path and is also passed to the
        // parser with the reply.
        call("GET", "pdfs/" + enc(md5), null, null, new Parse<PdfFileEntity>() {
            @Override
            public PdfFileEntity parse(String body) {
                return PdfFileEntity.parse(new Json(body), md5);
            }
        }, result);
    }
}
