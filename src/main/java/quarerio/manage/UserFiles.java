/*
 * Reads the user's cloud files and folders from UserFileDb, wrapping every row in a new
 * UserFileModel, and talks to UserFileSrv through Remote. Remote.sync pages through the server's
 * changes 500 at a time until a short page arrives. The add, update and delete calls hand the
 * server's answer straight to the caller. Every query passes the current user's id, and every
 * server call passes its token.
 */
package quarerio.manage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import quarerio.db.UserFileDb;
import quarerio.entities.UserFileEntity;
import quarerio.model.UserFileModel;
import quarerio.service.Back;
import quarerio.service.UserFileSrv;

/**
 * The user's cloud files and folders, kept in UserFileDb. Remote.sync brings every change since
 * the newest update known here (deleted files come back marked deleted); the changes this user
 * makes reach UserFileDb through the sync that follows them.
 */
public class UserFiles implements Serializable {
    private static final int PAGE = 500;
    private final CurrentUser user;
    private Remote remote;

    public UserFiles(CurrentUser user) {
        this.user = user;
    }

    /**
     * Wraps in list order, so each caller's ordering comes from the UserFileDb query it used.
     */
    private ArrayList<UserFileModel> models(List<UserFileEntity> entities) {
        ArrayList<UserFileModel> models = new ArrayList<>();
        for (UserFileEntity entity : entities) {
            models.add(new UserFileModel(this, entity));
        }
        return models;
    }

    /** Files and folders in the folder ("" for the top), by name. */
    public ArrayList<UserFileModel> getChildFiles(String parentId) {
        return models(UserFileDb.query(user.getEntity().getId(), parentId));
    }

    public ArrayList<UserFileModel> getChildFolders(String parentId) {
        return models(UserFileDb.queryFolders(user.getEntity().getId(), parentId));
    }

    /** Every loaded file (no folders), newest first. */
    public ArrayList<UserFileModel> getAllFiles() {
        return models(UserFileDb.queryAllFiles(user.getEntity().getId()));
    }

    /**
     * Both lookups return the raw entity rather than a UserFileModel and pass the current user's
     * id.
     */
    public UserFileEntity getUserFileByMd5(String md5) {
        return UserFileDb.queryByMd5(user.getEntity().getId(), md5);
    }

    public UserFileEntity getUserFileById(String id) {
        return UserFileDb.queryById(user.getEntity().getId(), id);
    }

    public Remote getRemote() {
        if (remote == null) {
            remote = new Remote();
        }
        return remote;
    }

    public class Remote implements Serializable {

        public void sync(final Back.Callback callback) {
            // The newest stored update is read again on each pass, so a follow-up call continues
            // after the page just saved; with no row or no time the empty string is sent.
            UserFileEntity last = UserFileDb.queryLastUserFileEntity(user.getEntity().getId());
            String updateAt = last == null || last.getUpdateAt() == null ? "" : last.getUpdateAt();
            UserFileSrv.getInstance().sync(user.getToken(), updateAt, "", PAGE, new Back.Result<List<UserFileEntity>>() {
                @Override
                public void onSuccess(List<UserFileEntity> entities) {
                    // Rows are tagged with the current user's id before storing, the id the
                    // queries here pass.
                    for (UserFileEntity entity : entities) {
                        entity.setMyId(user.getEntity().getId());
                    }
                    UserFileDb.add(entities);
                    // A page of exactly 500 also asks again, which may return nothing; for 1,200
                    // changes the passes bring 500, 500 and 200, and the callback runs once at the
                    // end. An error stops the loop with the earlier pages already stored.
                    if (entities.size() >= PAGE) {
                        sync(callback);
                    } else {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onError(int code, String errorMessage) {
                    callback.onError(code, errorMessage);
                }
            });
        }

        public void addUserFile(UserFileEntity entity, Back.Result<UserFileEntity> result) {
            UserFileSrv.getInstance().addUserFile(user.getToken(), user.getEntity().getId(), entity, result);
        }

        /** Saves the file's changed fields (name, folder, ...). */
        public void updateUserFile(UserFileEntity entity, Back.Result<UserFileEntity> result) {
            UserFileSrv.getInstance().updateUserFile(user.getToken(), user.getEntity().getId(), entity, result);
        }

        public void deleteUserFile(UserFileEntity entity, Back.Callback callback) {
            // Only the id is used; the entity itself is not changed.
            deleteUserFile(entity.getId(), callback);
        }

        public void deleteUserFile(String id, Back.Callback callback) {
            UserFileSrv.getInstance().deleteUserFile(user.getToken(), user.getEntity().getId(), id, callback);
        }
    }
}
