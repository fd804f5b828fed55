/*
 * Pairs a user file entity with its UserFiles manager; both fields are fixed by the constructor
 * and exposed only through getters.
 */
package quarerio.model;

import quarerio.entities.UserFileEntity;
import quarerio.manage.UserFiles;

public class UserFileModel {
     private UserFiles userFiles;
     private UserFileEntity entity;

     public UserFileModel(UserFiles userFiles ,UserFileEntity entity){
          this.userFiles = userFiles;
          this.entity = entity;

     }

     public UserFileEntity getEntity() {
          return entity;
     }

     public UserFiles getUserFiles() {
          return userFiles;
     }
}
