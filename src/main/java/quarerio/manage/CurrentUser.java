/*
 * Holds the logged-in user's entity, token, keys and role, set together by init. It also owns one
 * lazily built helper for each area (sessions, contacts, conversations, files, temp files,
 * whiteboard, IM), each given this object. init first calls initCurrentUser, which drops those
 * helpers so that the next getter builds them afresh for the new user. Remote.sync updates
 * contacts, conversations, user files and temp files in that fixed order, each started only after
 * the one before succeeds.
 */
package quarerio.manage;

import java.io.Serializable;
import java.util.List;

import quarerio.Bridge.ImBridges;
import quarerio.entities.UserEntity;
import quarerio.model.Contact;
import quarerio.model.UserConversation;
import quarerio.service.Back;

/**
 * The logged-in user: who they are, their token, and what they hold (sessions, contacts,
 * conversations, files, briefcase, whiteboards), each built on first use.
 */
public class CurrentUser implements Serializable {
    /**
     * Empty defaults mean the getters return a blank entity and "" strings, not null, until init
     * runs.
     */
    private UserEntity entity = new UserEntity();
    private String token = "";
    private String appKey = "";
    private String secret = "";
    private String role = "";

    private Sessions sessions;
    private Contacts contacts;
    private UserConversations userConversations;
    private UserFiles userFiles;
    private TempFiles tempFiles;
    /**
     * Transient, so they are not serialized; after deserialization both are null, and their
     * getters build new ones on next use.
     */
    private transient WhiteBoard whiteBoard;
    /**
     * initCurrentUser does not clear this one or remote. The kept ImBridges was built with this
     * same object, so it reads the new user's fields after a login.
     */
    private transient ImBridges imBridges;
    private Remote remote;

    /**
     * Clears first, so no helper built for the previous user survives into the new user's data.
     */
    void init(UserEntity entity, String token, String appKey, String secret, String role) {
        initCurrentUser();
        this.entity = entity;
        this.token = token;
        this.appKey = appKey;
        this.secret = secret;
        this.role = role;
    }

    /**
     * Forgets the user: what follows (a login) starts from an empty one.
     */
    public void initCurrentUser() {
        entity = new UserEntity();
        token = "";
        appKey = "";
        secret = "";
        role = "";
        sessions = null;
        contacts = null;
        userConversations = null;
        userFiles = null;
        tempFiles = null;
        whiteBoard = null;
    }

    public UserEntity getEntity() {
        return entity;
    }

    public String getToken() {
        return token;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getSecret() {
        return secret;
    }

    public String getRole() {
        return role;
    }

    /**
     * Unlike getImBridges, these lazy getters are not synchronized; two threads calling at once
     * could each build their own helper.
     */
    public Sessions getSessions() {
        if (sessions == null) {
            sessions = new Sessions(this);
        }
        return sessions;
    }

    public Contacts getContacts() {
        if (contacts == null) {
            contacts = new Contacts(this);
        }
        return contacts;
    }

    public UserConversations getUserConversations() {
        if (userConversations == null) {
            userConversations = new UserConversations(this);
        }
        return userConversations;
    }

    public UserFiles getUserFiles() {
        if (userFiles == null) {
            userFiles = new UserFiles(this);
        }
        return userFiles;
    }

    public TempFiles getTempFiles() {
        if (tempFiles == null) {
            tempFiles = new TempFiles(this);
        }
        return tempFiles;
    }

    public WhiteBoard getWhiteBoard() {
        if (whiteBoard == null) {
            whiteBoard = new WhiteBoard(this);
        }
        return whiteBoard;
    }

    /** The IM of whoever is the current user when it connects. */
    public synchronized ImBridges getImBridges() {
        if (imBridges == null) {
            imBridges = new ImBridges(this);
        }
        return imBridges;
    }

    public Remote getRemote() {
        if (remote == null) {
            remote = new Remote();
        }
        return remote;
    }

    public class Remote implements Serializable {

        /**
         * Brings the contacts, conversations, files and briefcase that the screens read locally up
         * to date, one after the other; the first failure ends it.
         */
        public void sync(final Back.Callback callback) {
            // Each step starts inside the previous one's onSuccess, and the lists the steps return
            // are ignored. One failure goes straight to callback and the later steps never run.
            getContacts().getRemote().sync(new Back.Result<List<Contact>>() {
                @Override
                public void onSuccess(List<Contact> result) {
                    getUserConversations().getRemote().sync(new Back.Result<List<UserConversation>>() {
                        @Override
                        public void onSuccess(List<UserConversation> result) {
                            getUserFiles().getRemote().sync(new Back.Callback() {
                                @Override
                                public void onSuccess() {
                                    // The last step gets the caller's callback itself, so its
                                    // success or failure ends the whole chain.
                                    getTempFiles().getRemote().sync(callback);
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
