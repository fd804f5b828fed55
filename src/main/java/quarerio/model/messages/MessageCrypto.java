/*
 * Builds the JSON strings stored as message content for text, image, file, whiteboard and mark
 * messages: each method puts its arguments under fixed keys and returns fastjson's serialized
 * text. One instance is shared through getInstance, and it holds no other state, so calls can come
 * in any order. All file content is built on fileJson; encryFileNew adds its session ids to that
 * object before serializing it.
 */
package quarerio.model.messages;

import com.alibaba.fastjson.JSONObject;

/**
 * Builds a message's content JSON, under the keys the message views read back.
 */
public class MessageCrypto {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static MessageCrypto messageCrypto;

    /**
     * Synchronized on the class, so two threads calling at once cannot each create an instance.
     */
    public static synchronized MessageCrypto getInstance() {
        if (messageCrypto == null) {
            messageCrypto = new MessageCrypto();
        }
        return messageCrypto;
    }

    /**
     * For example, encryText("hi", "42") gives an object whose "text" is "hi" and whose
     * "timestamp" is "42"; ChatActivity.text reads "text" back to label the row.
     */
    public String encryText(String text, String timestamp) {
        JSONObject json = new JSONObject();
        json.put("text", text);
        json.put("timestamp", timestamp);
        return json.toJSONString();
    }

    /**
     * Width and height go in as JSON numbers and the rest as strings; fastjson leaves a key with a
     * null value out of the text by default.
     */
    public String encryImage(String src, String localPath, String thumbnail, int width, int height, String timestamp) {
        JSONObject json = new JSONObject();
        json.put("src", src);
        json.put("localPath", localPath);
        json.put("thumbnail", thumbnail);
        json.put("width", width);
        json.put("height", height);
        json.put("timestamp", timestamp);
        return json.toJSONString();
    }

    /**
     * The size goes under "size" and "fileSize", the two keys the file views read it from.
     */
    public String encryFile(String src, String localPath, String thumbnail, int width, int height, String name, String size, String timestamp) {
        return fileJson(src, localPath, thumbnail, width, height, name, size, timestamp).toJSONString();
    }

    /**
     * Turns the long into its decimal text (2048 becomes "2048"), so both overloads store the size
     * in the same form.
     */
    public String encryFile(String src, String localPath, String thumbnail, int width, int height, String name, long size, String timestamp) {
        return encryFile(src, localPath, thumbnail, width, height, name, size + "", timestamp);
    }

    //a file shared from a session, with the ids its comments are kept under
    public String encryFileNew(String src, String localPath, String thumbnail, int width, int height, String name, long size, String timestamp,
                               String fileId, String sessionId, String originSessionId) {
        // Starting from the plain file keys lets file views read this message like any other file,
        // with the three ids added on top.
        JSONObject json = fileJson(src, localPath, thumbnail, width, height, name, size + "", timestamp);
        json.put("fileId", fileId);
        json.put("sessionId", sessionId);
        json.put("originSessionId", originSessionId);
        return json.toJSONString();
    }

    /**
     * Returns the object unserialized so encryFileNew can add keys before it is turned into text.
     */
    private JSONObject fileJson(String src, String localPath, String thumbnail, int width, int height, String name, String size, String timestamp) {
        JSONObject json = new JSONObject();
        json.put("src", src);
        json.put("localPath", localPath);
        json.put("thumbnail", thumbnail);
        json.put("width", width);
        json.put("height", height);
        json.put("name", name);
        json.put("size", size);
        json.put("fileSize", size);
        json.put("timestamp", timestamp);
        return json;
    }

    //type "normal" for a whiteboard of the files, "blank" for a new one
    public String encryWhiteBoard(String channelId, String whiteboardId, String whiteboardName, String whiteboardUrl, String type, String timestamp) {
        JSONObject json = new JSONObject();
        json.put("channelId", channelId);
        json.put("whiteboardId", whiteboardId);
        json.put("whiteboardName", whiteboardName);
        json.put("whiteboardUrl", whiteboardUrl);
        json.put("type", type);
        json.put("timestamp", timestamp);
        return json.toJSONString();
    }

    //a comment on page pageId of file fileId: type "text" (text) or "audio" (url)
    public String encryMark(String type, String fileId, int pageId, String url, String text, boolean isFile) {
        // pageId goes in as a JSON number and isFile as a JSON boolean, and url and text are both
        // put whatever the type.
        JSONObject json = new JSONObject();
        json.put("type", type);
        json.put("fileId", fileId);
        json.put("pageId", pageId);
        json.put("url", url);
        json.put("text", text);
        json.put("isFile", isFile);
        return json.toJSONString();
    }
}
