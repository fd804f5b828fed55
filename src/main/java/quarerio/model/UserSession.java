/*
 * Serializable pairing of a user-session entity with its UserSessions manager; both are set once
 * in the constructor, and the getters return them unchanged, with no null checks.
 */
package quarerio.model;

import java.io.Serializable;

import quarerio.entities.UserSessionEntity;
import quarerio.manage.UserSessions;

public class UserSession implements Serializable {
     private UserSessions userSessions;
     private UserSessionEntity entity;

     public UserSession( UserSessions userSessions ,  UserSessionEntity entity) {
          this.userSessions = userSessions;
          this.entity = entity;
     }

     public UserSessions getUserSessions() {
          return userSessions;
     }

    public UserSessionEntity getEntity() {
          return entity;
     }
}
