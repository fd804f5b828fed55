/*
 * Fixed lowercase values for a message's type: ChatActivity stores Text on messages it sends and
 * matches File to find tappable rows.
 */
package quarerio.model.messages;

/**
 * The type column of a message.
 */
public class MessageType {
    public static final String Image = "image";
    public static final String File = "file";
    public static final String System = "system";
    public static final String Mark = "mark";
    public static final String Whiteboard = "whiteboard";
    public static final String Text = "text";
}
