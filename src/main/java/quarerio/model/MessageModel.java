package quarerio.model;

import java.io.Serializable;

import quarerio.entities.MessageEntity;
import quarerio.manage.Messages;

/**
 * Pairs a message entity with the Messages of its session.
 */
public class MessageModel implements Serializable {
    private Messages messages;
    private MessageEntity entity;

    public MessageModel(Messages messages, MessageEntity entity) {
        this.messages = messages;
        this.entity = entity;
    }

    public MessageEntity getEntity() {
        return entity;
    }
}
