package quarerio.manage;

import com.galtavio.imlib.IMClient;
import com.galtavio.imlib.IMSession;
import com.y2w.uikit.utils.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import quarerio.base.ClientFactory;
import quarerio.db.MessageDb;
import quarerio.entities.MessageEntity;
import quarerio.model.MessageModel;
import quarerio.model.Session;
import quarerio.model.SyncMessagesModel;
import quarerio.model.messages.MessageType;
import quarerio.service.Back;

/**
 * The messages of one session, kept in MessageDb. The update cursor is the newest updatedAt a
 * sync brought; a message this user stored keeps an empty updatedAt until a sync brings it, so
 * storing never moves the cursor past messages not yet synced.
 */
public class Messages implements Serializable {
    private final Session session;
    private Remote remote;

    public Messages(Session session) {
        this.session = session;
    }

    private CurrentUser user() {
        return session.getSessions().getUser();
    }

    private List<MessageModel> models(List<MessageEntity> entities) {
        List<MessageModel> models = new ArrayList<>();
        for (MessageEntity entity : entities) {
            models.add(new MessageModel(this, entity));
        }
        return models;
    }

    /** A stamp for commands sent to devices: the time in milliseconds. */
    public String getTimeStamp() {
        return String.valueOf(System.currentTimeMillis());
    }

    /** The update cursor of the session's messages, "" before the first sync. */
    public String getMessageUpdateAt() {
        MessageEntity last = MessageDb.queryLastMessageEntity(user().getEntity().getId(), session.getEntity().getId());
        return last == null || last.getUpdatedAt() == null ? "" : last.getUpdatedAt();
    }

    /** A new message of the current user, not yet stored; its mid is the timestamp its content carries. */
    public MessageModel createMessage(String content, String type, String timestamp) {
        MessageEntity entity = new MessageEntity();
        entity.setMyId(user().getEntity().getId());
        entity.setMid(timestamp);
        entity.setSessionId(session.getEntity().getId());
        entity.setSender(user().getEntity().getId());
        entity.setContent(content);
        entity.setType(type);
        entity.setStatus(MessageEntity.MessageState.storing.toString());
        entity.setCreatedAt(StringUtil.getNormTime(new Date()));
        entity.setUpdatedAt("");
        return new MessageModel(this, entity);
    }

    /**
     * The session's comments (Mark messages, not the notices of deleted ones) created after the
     * time, oldest first. One still being stored is left out: its createdAt is this device's until
     * the server's replaces it, so a list that took it then would take it again once stored.
     */
    public List<MessageModel> getMarksAfterTime(String afterTime) {
        List<MessageEntity> marks = MessageDb.queryAfterTime(user().getEntity().getId(), session.getEntity().getId(), afterTime, MessageType.Mark);
        for (Iterator<MessageEntity> it = marks.iterator(); it.hasNext(); ) {
            if (MessageEntity.MessageState.storing.toString().equals(it.next().getStatus())) {
                it.remove();
            }
        }
        return models(marks);
    }

    /** The session's file, image and whiteboard messages, after a sync (or as known, when it fails). */
    public void getMessageFileAll(final Back.Result<List<MessageModel>> result) {
        getRemote().sync(true, null, getMessageUpdateAt(), 10000, new Back.Result<SyncMessagesModel>() {
            @Override
            public void onSuccess(SyncMessagesModel model) {
                result.onSuccess(models(MessageDb.queryFiledAll(user().getEntity().getId(), session.getEntity().getId())));
            }

            @Override
            public void onError(int code, String errorMessage) {
                result.onSuccess(models(MessageDb.queryFiledAll(user().getEntity().getId(), session.getEntity().getId())));
            }
        });
    }

    public Remote getRemote() {
        if (remote == null) {
            remote = new Remote();
        }
        return remote;
    }

    public class Remote implements Serializable {

        /**
         * Brings at most limit messages updated after updateAt, stores them and hands them on
         * (oldest first). isNew is false where a screen reads the session (as it clears the
         * unread count here): the server clears this user's unread count too. messageId is null at
         * every call.
         */
        public void sync(boolean isNew, String messageId, String updateAt, int limit, final Back.Result<SyncMessagesModel> result) {
            final String myId = user().getEntity().getId();
            ClientFactory.getInstance().getMessages(user().getToken(), session.getEntity().getId(), updateAt, limit, isNew,
                    new Back.Result<List<MessageEntity>>() {
                        @Override
                        public void onSuccess(List<MessageEntity> entities) {
                            for (MessageEntity entity : entities) {
                                entity.setMyId(myId);
                            }
                            MessageDb.add(entities);
                            result.onSuccess(new SyncMessagesModel(models(entities)));
                        }

                        @Override
                        public void onError(int code, String errorMessage) {
                            result.onError(code, errorMessage);
                        }
                    });
        }

        public void sync(boolean isNew, String updateAt, int limit, Back.Result<SyncMessagesModel> result) {
            sync(isNew, null, updateAt, limit, result);
        }

        /** Stores the message on the server; here it is "storing", then "stored" or "storeFailed". */
        public void store(final MessageModel model, final Back.Result<MessageModel> result) {
            final MessageEntity entity = model.getEntity();
            entity.setStatus(MessageEntity.MessageState.storing.toString());
            MessageDb.addMessageEntity(entity);
            ClientFactory.getInstance().storeMessage(user().getToken(), entity, new Back.Result<MessageEntity>() {
                @Override
                public void onSuccess(MessageEntity stored) {
                    entity.setId(stored.getId());
                    entity.setCreatedAt(stored.getCreatedAt());
                    entity.setStatus(MessageEntity.MessageState.stored.toString());
                    MessageDb.addMessageEntity(entity);
                    result.onSuccess(model);
                }

                @Override
                public void onError(int code, String errorMessage) {
                    entity.setStatus(MessageEntity.MessageState.storeFailed.toString());
                    MessageDb.addMessageEntity(entity);
                    result.onError(code, errorMessage);
                }
            });
        }

        /**
         * Tells the session's members over IM that it has new messages, so that they sync them.
         * The first two arguments are ("", false) at every call.
         */
        public void sendMessage(String content, boolean force, IMClient.SendCallback callback) {
            user().getImBridges().sendMessagesNotice(session, callback);
        }

        /** The same notice, to the members known here as well as the session's. */
        public void sendupdateMembers() {
            user().getImBridges().updateMembersNotice(session, new IMClient.SendCallback() {
                @Override
                public void onReturnCode(int code, IMSession imSession, String messageId) {
                }
            });
        }

        /** Saves the changed content and type of a message of this user. */
        public void updateMessage(final MessageModel model, final Back.Result<MessageModel> result) {
            final MessageEntity entity = model.getEntity();
            ClientFactory.getInstance().updateMessage(user().getToken(), entity, new Back.Result<MessageEntity>() {
                @Override
                public void onSuccess(MessageEntity updated) {
                    MessageDb.addMessageEntity(entity);
                    result.onSuccess(model);
                }

                @Override
                public void onError(int code, String errorMessage) {
                    result.onError(code, errorMessage);
                }
            });
        }
    }
}
