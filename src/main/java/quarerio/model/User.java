/*
 * Wraps a user entity; getEntity never returns null, creating and keeping an empty UserEntity when
 * none was set.
 */
package quarerio.model;

import java.io.Serializable;

import quarerio.entities.UserEntity;

public class User implements Serializable {

    
    private UserEntity entity;
    
    public User() {
    	
    }
    public User(UserEntity entity) {
        this.entity = entity;
    }
    public UserEntity getEntity() {
    	if(entity == null) {
    		entity = new UserEntity();
    	}
        return entity;
    }
}
