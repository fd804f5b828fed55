/*
 * Reads the user's conversations from UserConversationDb, wrapping each row in a new
 * UserConversation on every call, and refreshes them from the server through Remote. Every local
 * write, whether one conversation or a whole sync, ends by summing the unread counts again and
 * pushing the total to the main screen. All queries and writes use the CurrentUser's id, and
 * server calls use its token.
 */
package quarerio.manage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import quarerio.base.AppData;
import quarerio.base.ClientFactory;
import quarerio.db.UserConversationDb;
import quarerio.entities.UserConversationEntity;
import quarerio.model.UserConversation;
import quarerio.service.Back;
import quarerio.ui.activity.MainActivity;

/**
 * The user's conversations (one per session, with its last message and unread count), kept in
 * UserConversationDb.
 */
public class UserConversations implements Serializable {
    private final CurrentUser user;
    private Remote remote;

    public UserConversations(CurrentUser user) {
        this.user = user;
    }

    /** The conversations, newest first. */
    public List<UserConversation> getUserConversations() {
        List<UserConversation> list = new ArrayList<>();
        // No caching: each call queries again and returns new wrappers, so two calls give
        // different objects for the same row.
        for (UserConversationEntity entity : UserConversationDb.query(user.getEntity().getId())) {
            list.add(new UserConversation(this, entity));
        }
        return list;
    }

    /** The conversation of the session, or null. */
    public UserConversation get(String targetId, String type) {
        UserConversationEntity entity = UserConversationDb.queryByTargetId(user.getEntity().getId(), targetId, type);
        // A missing row gives null rather than an empty conversation.
        return entity == null ? null : new UserConversation(this, entity);
    }

    /** Keeps the conversation as it is now (e.g. read: unread 0). */
    public void addUserConversation(UserConversation userConversation) {
        // Tagged with the current user's id before storing, as the rows from sync are.
        userConversation.getEntity().setMyId(user.getEntity().getId());
        UserConversationDb.addUserConversation(userConversation.getEntity());
        showUnread();
    }

    // the main screen's "me" tab shows the unread total of the conversations
    private void showUnread() {
        // Sums over all stored conversations, not only the changed one: unread counts 2, 0 and 5
        // give 7.
        int unread = 0;
        for (UserConversation conversation : getUserConversations()) {
            unread += conversation.getEntity().getUnread();
        }
        // When the main activity is absent or of another type, the total is computed but not
        // shown.
        if (AppData.getInstance().getMainActivity() instanceof MainActivity) {
            ((MainActivity) AppData.getInstance().getMainActivity()).setUnread(unread);
        }
    }

    public Remote getRemote() {
        if (remote == null) {
            remote = new Remote();
        }
        return remote;
    }

    public class Remote implements Serializable {

        /** The server's conversations replace the ones known here. */
        public void sync(final Back.Result<List<UserConversation>> result) {
            ClientFactory.getInstance().getUserConversations(user.getToken(), new Back.Result<List<UserConversationEntity>>() {
                @Override
                public void onSuccess(List<UserConversationEntity> entities) {
                    for (UserConversationEntity entity : entities) {
                        entity.setMyId(user.getEntity().getId());
                    }
                    UserConversationDb.add(entities);
                    showUnread();
                    // Hands back the rows read again from UserConversationDb after storing, not
                    // the server's list itself.
                    result.onSuccess(getUserConversations());
                }

                @Override
                public void onError(int code, String errorMessage) {
                    result.onError(code, errorMessage);
                }
            });
        }

        public void deleteUserConversation(final String id, final Back.Callback callback) {
            ClientFactory.getInstance().deleteUserConversation(user.getToken(), id, new Back.Callback() {
                @Override
                public void onSuccess() {
                    // The local row goes only after the server confirms; on error it stays.
                    UserConversationDb.delete(id, user.getEntity().getId());
                    callback.onSuccess();
                }

                @Override
                public void onError(int code, String errorMessage) {
                    callback.onError(code, errorMessage);
                }
            });
        }
    }
}
