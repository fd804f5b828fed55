/*
 * Builds the JSON command strings for sending a message and updating a session by plain
 * concatenation, without a JSON library.
 */
package com.galtavio.message;

import java.io.Serializable;

/**
 * 消息
 */
public class IMMessage implements Serializable {



    /**
     * mts and body go in unquoted, so they must already be valid JSON text (a number and an
     * object, for example). messageId goes between quotes with no escaping, so it must not contain
     * quotes or backslashes.
     */
    public static String buildMessage(String messageId, String mts, String body) {
        return "{" +
                "\"cmd\":\"sendMessage\"," +  //sendMessage  updateSession  createSession
                "\"y2wMessageId\":\"" + messageId + "\"," +
                "\"mts\":" + mts + "," + //时间戳
                "\"message\":" + body +
                "}";
    }


    /**
     * force is written as the literal true or false, and members is inserted raw, so it must
     * itself be JSON text such as an array.
     */
    public static String buildUpdateSession(String messageId, String mts, boolean force, String body, String members) {
        return "{" +
                "\"cmd\":\"updateSession\"," +
                "\"y2wMessageId\":\"" + messageId + "\"," +
                "\"mts\":" + mts + "," + //时间戳
                "\"force\":" + force + "," +
                "\"message\":" + body + "," +
                "\"members\":" + members +
                "}";
    }

}
