package quarerio.model;

import java.io.Serializable;

import quarerio.entities.SessionMemberEntity;
import quarerio.manage.SessionMembers;

/**
 * Pairs a member entity with the SessionMembers of its session (null for a row made by a screen).
 */
public class SessionMember implements Serializable {
    private SessionMembers sessionMembers;
    private SessionMemberEntity entity;

    public SessionMember(SessionMembers sessionMembers, SessionMemberEntity entity) {
        this.sessionMembers = sessionMembers;
        this.entity = entity;
    }

    public SessionMemberEntity getEntity() {
        return entity;
    }
}
