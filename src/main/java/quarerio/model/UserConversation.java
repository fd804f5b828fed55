package quarerio.model;

import java.io.Serializable;

import quarerio.entities.UserConversationEntity;
import quarerio.manage.UserConversations;
import quarerio.manage.Users;
import quarerio.service.Back;

/**
 * Pairs a conversation entity with the UserConversations it came from.
 */
public class UserConversation implements Serializable {
    private UserConversations userConversations;
    private UserConversationEntity entity;

    public UserConversation(UserConversations userConversations, UserConversationEntity entity) {
        this.userConversations = userConversations;
        this.entity = entity;
    }

    public UserConversationEntity getEntity() {
        return entity;
    }

    /**
     * The conversation's session (its targetId), from the current user's sessions.
     */
    public void getSession(Back.Result<Session> result) {
        Users.getInstance().getCurrentUser().getSessions().getSessionBySessionId(entity.getTargetId(), result);
    }
}
