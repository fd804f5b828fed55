package quarerio.manage;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quarerio.base.ClientFactory;
import quarerio.db.SessionDb;
import quarerio.entities.SessionEntity;
import quarerio.entities.ShareFileSessionEntity;
import quarerio.model.Session;
import quarerio.model.SessionMember;
import quarerio.model.SyncMessagesModel;
import quarerio.service.Back;

/**
 * The sessions (groups, meetings, p2p chats with users and TV devices) of a user: kept in
 * SessionDb, each Session object reused while the app runs.
 */
public class Sessions implements Serializable {
    private final CurrentUser user;
    private final Map<String, Session> sessions = new HashMap<>();
    private Remote remote;

    public Sessions(CurrentUser user) {
        this.user = user;
    }

    public CurrentUser getUser() {
        return user;
    }

    /**
     * Keeps the server's entity in SessionDb and in the Session of that id (the same object stays,
     * with its members and messages), and hands the Session back.
     */
    Session store(SessionEntity entity) {
        entity.setMyId(user.getEntity().getId());
        SessionDb.addSessionEntity(entity);
        Session session = sessions.get(entity.getId());
        if (session == null) {
            session = new Session(this, entity);
            sessions.put(entity.getId(), session);
        } else if (session.getEntity() != entity) {
            SessionEntity known = session.getEntity();
            known.setName(entity.getName());
            known.setType(entity.getType());
            known.setSecureType(entity.getSecureType());
            known.setAvatarUrl(entity.getAvatarUrl());
            known.setOtherSideId(entity.getOtherSideId());
            known.setExtend(entity.getExtend());
            known.setIsDelete(entity.isDelete());
            known.setCreatedAt(entity.getCreatedAt());
            known.setUpdatedAt(entity.getUpdatedAt());
        }
        return session;
    }

    private Session local(SessionEntity entity) {
        Session session = sessions.get(entity.getId());
        if (session == null) {
            session = new Session(this, entity);
            sessions.put(entity.getId(), session);
        }
        return session;
    }

    /** The session with that id: the one known here, else the server's. */
    public void getSessionBySessionId(String sessionId, Back.Result<Session> result) {
        Session session = sessions.get(sessionId);
        if (session == null) {
            SessionEntity entity = SessionDb.queryBySessionId(user.getEntity().getId(), sessionId);
            if (entity != null) {
                session = local(entity);
            }
        }
        if (session != null) {
            result.onSuccess(session);
        } else {
            getRemote().getSession(sessionId, result);
        }
    }

    /** The p2p session with the user or device (the one known here, else found or made by the server), or the group of that id. */
    public void getSessionByTargetId(String targetId, String type, Back.Result<Session> result) {
        // a group conversation's target is the group session itself
        if (EnumManage.SessionType.group.toString().equals(type)) {
            getSessionBySessionId(targetId, result);
            return;
        }
        SessionEntity entity = SessionDb.queryByOtherSideId(user.getEntity().getId(), targetId, type);
        if (entity != null) {
            result.onSuccess(local(entity));
        } else {
            getRemote().getP2pSession(targetId, result);
        }
    }

    // the third argument is "" at every call
    public void getSessionByTargetId(String targetId, String type, String name, Back.Result<Session> result) {
        getSessionByTargetId(targetId, type, result);
    }

    public Remote getRemote() {
        if (remote == null) {
            remote = new Remote();
        }
        return remote;
    }

    public class Remote implements Serializable {

        private Back.Result<SessionEntity> storing(final Back.Result<Session> result) {
            return new Back.Result<SessionEntity>() {
                @Override
                public void onSuccess(SessionEntity entity) {
                    result.onSuccess(store(entity));
                }

                @Override
                public void onError(int code, String errorMessage) {
                    result.onError(code, errorMessage);
                }
            };
        }

        public void getSession(String sessionId, Back.Result<Session> result) {
            ClientFactory.getInstance().getSession(user.getToken(), sessionId, storing(result));
        }

        // the third argument is "" at every call
        public void getSession(String sessionId, String type, String name, Back.Result<Session> result) {
            getSession(sessionId, result);
        }

        void getP2pSession(String targetId, Back.Result<Session> result) {
            ClientFactory.getInstance().getP2pSession(user.getToken(), targetId, storing(result));
        }

        /** Makes a session; its members are added after. */
        public void sessionCreate(String name, String secureType, String type, String avatarUrl, String nameChanged,
                                  String extend, Back.Result<Session> result) {
            ClientFactory.getInstance().sessionCreate(user.getToken(), name, secureType, type, avatarUrl, nameChanged, extend,
                    storing(result));
        }

        /**
         * Saves the session's name and its extend (with the changes made on its SessionExtendEntity).
         * All callers pass isNotice false.
         */
        public void sessionUpdate(final Session session, boolean isNotice, final Back.Result<Session> result) {
            SessionEntity entity = session.getEntity();
            entity.setSessionExtendEntity(entity.getSessionExtendEntity());
            ClientFactory.getInstance().sessionUpdate(user.getToken(), entity, storing(result));
        }

        /** The comment session of a shared file, joined on the server. */
        public void getMarkSession(String fileId, String fileName, Back.Result<ShareFileSessionEntity> result) {
            ClientFactory.getInstance().getMarkSession(user.getToken(), fileId, fileName, result);
        }

        /** Brings the session, its members and its messages here. */
        public void syncSissionAll(String sessionId, final Back.Callback callback) {
            getSession(sessionId, new Back.Result<Session>() {
                @Override
                public void onSuccess(final Session session) {
                    session.getMembers().getRemote().sync(new Back.Result<List<SessionMember>>() {
                        @Override
                        public void onSuccess(List<SessionMember> members) {
                            session.getMessages().getRemote().sync(true, null, session.getMessages().getMessageUpdateAt(), 10000,
                                    new Back.Result<SyncMessagesModel>() {
                                        @Override
                                        public void onSuccess(SyncMessagesModel model) {
                                            callback.onSuccess();
                                        }

                                        @Override
                                        public void onError(int code, String errorMessage) {
                                            callback.onError(code, errorMessage);
                                        }
                                    });
                        }

                        @Override
                        public void onError(int code, String errorMessage) {
                            callback.onError(code, errorMessage);
                        }
                    });
                }

                @Override
                public void onError(int code, String errorMessage) {
                    callback.onError(code, errorMessage);
                }
            });
        }
    }
}
