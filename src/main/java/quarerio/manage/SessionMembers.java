/*
 * Keeps one session's members as an in-memory list, filled from SessionMemberDb on first access
 * and scoped by the current user's id. Reads answer from that list when it has entries, and
 * otherwise fall back to Remote.sync. sync deletes the listed members' rows and clears the list,
 * then stores the server's members. keep is the single path that writes a member to both
 * SessionMemberDb and the list. It is shared by sync and by member adds, so a userId appears in
 * the list at most once.
 */
package quarerio.manage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import quarerio.base.ClientFactory;
import quarerio.db.SessionMemberDb;
import quarerio.entities.SessionMemberEntity;
import quarerio.model.Session;
import quarerio.model.SessionMember;
import quarerio.service.Back;

/**
 * The members of one session: a list kept in memory (read from SessionMemberDb first), brought
 * up to date by Remote.sync.
 */
public class SessionMembers implements Serializable {
    private final Session session;
    /**
     * Null until getLocmemberList first loads it. After that it is the single list that keep and
     * sync change, and that getLocmemberList hands out.
     */
    private List<SessionMember> memberList;
    private Remote remote;

    public SessionMembers(Session session) {
        this.session = session;
    }

    private String myId() {
        return session.getSessions().getUser().getEntity().getId();
    }

    /** The session's member list itself (screens add to it). */
    public List<SessionMember> getLocmemberList() {
        // Loads only once. Later changes reach the list through keep or sync, not by reading
        // SessionMemberDb again.
        if (memberList == null) {
            memberList = new ArrayList<>();
            for (SessionMemberEntity entity : SessionMemberDb.query(myId(), session.getEntity().getId())) {
                memberList.add(new SessionMember(this, entity));
            }
        }
        return memberList;
    }

    /** The members, from here when known, else from the server; a copy the caller may change. */
    public void getMembers(final Back.Result<List<SessionMember>> result) {
        // A loaded but empty list also triggers a sync. For example, a session with no stored rows
        // asks the server each time until a member is kept.
        if (getLocmemberList().size() > 0) {
            result.onSuccess(new ArrayList<>(memberList));
        } else {
            getRemote().sync(result);
        }
    }

    /** The member who is that user, from here when known, else after a sync. */
    public void getMember(final String userId, final Back.Result<SessionMember> result) {
        // Looks locally first. Only a miss costs a server round trip, after which the list is
        // searched again.
        SessionMember member = find(userId);
        if (member != null) {
            result.onSuccess(member);
            return;
        }
        getRemote().sync(new Back.Result<List<SessionMember>>() {
            @Override
            public void onSuccess(List<SessionMember> members) {
                SessionMember member = find(userId);
                if (member != null) {
                    result.onSuccess(member);
                } else {
                    // When the user is still absent after a sync, the caller gets code 404 with
                    // the message "member does not exist".
                    result.onError(404, "成员不存在");
                }
            }

            @Override
            public void onError(int code, String errorMessage) {
                result.onError(code, errorMessage);
            }
        });
    }

    private SessionMember find(String userId) {
        for (SessionMember member : getLocmemberList()) {
            // Compares with the entity's userId as the receiver, so every listed member must have
            // a non-null userId. A null argument simply matches nobody.
            if (member.getEntity().getUserId().equals(userId)) {
                return member;
            }
        }
        return null;
    }

    private SessionMember keep(SessionMemberEntity entity) {
        entity.setMyId(myId());
        // Writes to the database before touching the list. find below goes through
        // getLocmemberList, so a list that was still unloaded is read with this row already in it.
        // The old copy is then removed, which leaves no duplicate.
        SessionMemberDb.addSessionMemberEntity(entity);
        SessionMember old = find(entity.getUserId());
        if (old != null) {
            memberList.remove(old);
        }
        SessionMember member = new SessionMember(this, entity);
        // A deleted member is still stored and returned, but it is left out of the list, so it
        // drops out of getMembers and getMember.
        if (!entity.isDelete()) {
            memberList.add(member);
        }
        return member;
    }

    public Remote getRemote() {
        if (remote == null) {
            remote = new Remote();
        }
        return remote;
    }

    public class Remote implements Serializable {

        /** The server's members replace the ones known here; a copy the caller may change. */
        public void sync(final Back.Result<List<SessionMember>> result) {
            ClientFactory.getInstance().getSessionMembers(session.getSessions().getUser().getToken(), session.getEntity().getId(),
                    new Back.Result<List<SessionMemberEntity>>() {
                        @Override
                        public void onSuccess(List<SessionMemberEntity> entities) {
                            // Only the members in the list have their rows deleted. This removes
                            // members the server no longer returns before the server's set is
                            // kept.
                            for (SessionMember member : getLocmemberList()) {
                                SessionMemberDb.delete(myId(), session.getEntity().getId(), member.getEntity().getUserId());
                            }
                            // The list is cleared in place, so callers holding the list from
                            // getLocmemberList see it emptied and refilled.
                            memberList.clear();
                            for (SessionMemberEntity entity : entities) {
                                keep(entity);
                            }
                            // Hands out a copy, so changes made by the caller do not reach the
                            // shared list.
                            result.onSuccess(new ArrayList<>(memberList));
                        }

                        @Override
                        public void onError(int code, String errorMessage) {
                            result.onError(code, errorMessage);
                        }
                    });
        }

        /** Adds the current user to the session. */
        public void sessionAddOwn(String userId, String name, String role, String avatarUrl, String status, String extend,
                                  Back.Result<SessionMember> result) {
            // Passes userId through as given, so the caller supplies the current user's id.
            sessionMemberAdd(userId, name, role, avatarUrl, status, extend, result);
        }

        public void sessionMemberAdd(String userId, String name, String role, String avatarUrl, String status,
                                     Back.Result<SessionMember> result) {
            // Members added without an extend get "{}", an empty JSON object.
            sessionMemberAdd(userId, name, role, avatarUrl, status, "{}", result);
        }

        public void sessionMemberAdd(String userId, String name, String role, String avatarUrl, String status, String extend,
                                     final Back.Result<SessionMember> result) {
            ClientFactory.getInstance().sessionMemberAdd(session.getSessions().getUser().getToken(), session.getEntity().getId(),
                    userId, name, role, avatarUrl, status, extend, new Back.Result<SessionMemberEntity>() {
                        @Override
                        public void onSuccess(SessionMemberEntity entity) {
                            // Makes sure the list is loaded before keep runs, so the member being
                            // added lands in the loaded list.
                            getLocmemberList();
                            result.onSuccess(keep(entity));
                        }

                        @Override
                        public void onError(int code, String errorMessage) {
                            result.onError(code, errorMessage);
                        }
                    });
        }
    }
}
