/*
 * Wraps one session entity together with its owning Sessions manager. The constructor builds a new
 * Messages and a new SessionMembers, each given this session, and the getters return those same
 * objects for the session's whole life.
 */
package quarerio.model;

import java.io.Serializable;

import quarerio.entities.SessionEntity;
import quarerio.manage.Messages;
import quarerio.manage.SessionMembers;
import quarerio.manage.Sessions;

public class Session implements Serializable {
     private Messages messages;
     private Sessions sessions; // 所属群组
     private SessionMembers members;
     private SessionEntity entity;


     public Session(Sessions sessions, SessionEntity entity) {
          this.sessions = sessions;
          this.entity = entity;
          this.messages = new Messages(this);
          this.members = new SessionMembers(this);
     }

     public SessionMembers getMembers() {
          return members;
     }

     public Messages getMessages() {
          return messages;
     }

     public Sessions getSessions() {
          return sessions;
     }
     public SessionEntity getEntity() {
          return entity;
     }
 }
