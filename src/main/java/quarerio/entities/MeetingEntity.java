/*
 * Bundles a conversation, its session and that session's members into one Serializable object. The
 * member list is never null: it starts empty, and setSessionMembers replaces null with a new empty
 * list, so getCreateSessionMember can loop without a null check.
 */
package quarerio.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import quarerio.manage.EnumManage;
import quarerio.model.Session;
import quarerio.model.SessionMember;
import quarerio.model.UserConversation;

/**
 * One meeting of the lists: its conversation, its session and the session's members.
 */
public class MeetingEntity implements Serializable {
    private UserConversation userConversation;
    private Session session;
    private List<SessionMember> sessionMembers = new ArrayList<SessionMember>();

    public UserConversation getUserConversation() {
        return userConversation;
    }

    public void setUserConversation(UserConversation userConversation) {
        this.userConversation = userConversation;
    }

    public Session getSession() {
        return session;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public void setSessionMembers(List<SessionMember> sessionMembers) {
        this.sessionMembers = sessionMembers == null ? new ArrayList<SessionMember>() : sessionMembers;
    }

    /**
     * The member whose role holds master, or null.
     */
    public SessionMember getCreateSessionMember() {
        for (SessionMember member : sessionMembers) {
            // A null role is skipped, contains also matches a joined role string that holds
            // master, and the first match in list order wins.
            String role = member.getEntity().getRole();
            if (role != null && role.contains(EnumManage.GroupRole.master.toString())) {
                return member;
            }
        }
        return null;
    }

    /**
     * Returns the held list itself, not a copy, so changes made through it change this entity's
     * members.
     */
    public List getPartSessionMembers() {
        return sessionMembers;
    }
}
