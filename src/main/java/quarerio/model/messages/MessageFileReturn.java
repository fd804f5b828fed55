package quarerio.model.messages;

import com.galtavio.utils.Json;

/**
 * The attachment server's reply for one stored file (upload reply and attachment info).
 * Addresses are relative to the attachment server's /v1/ root.
 */
public class MessageFileReturn {
    private String id;
    private String md5;
    private String fileName;

    public static MessageFileReturn parse(Json json) {
        MessageFileReturn fileReturn = new MessageFileReturn();
        fileReturn.id = json.getStr("id");
        fileReturn.md5 = json.getStr("md5");
        fileReturn.fileName = json.getStr("fileName");
        return fileReturn;
    }

    //the file's address by its content: attachments/{id}/{md5}
    public static String getMD5FileUrl(String id, String md5) {
        return "attachments/" + id + "/" + md5;
    }

    //the file's address by its id alone: attachments/{id}
    public static String getFileUrl(String id) {
        return "attachments/" + id;
    }

    public String getId() {
        return id;
    }

    public String getMd5() {
        return md5;
    }

    public String getFileName() {
        return fileName;
    }
}
