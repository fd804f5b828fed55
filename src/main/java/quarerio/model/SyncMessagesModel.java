/*
 * Holds the messages one sync returned.
 */
package quarerio.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages one sync brought.
 */
public class SyncMessagesModel {
    private List<MessageModel> messageModels;

    public SyncMessagesModel(List<MessageModel> messageModels) {
        // A null list becomes an empty one, so getMessageModels never returns null.
        this.messageModels = messageModels == null ? new ArrayList<MessageModel>() : messageModels;
    }

    public List<MessageModel> getMessageModels() {
        return messageModels;
    }
}
