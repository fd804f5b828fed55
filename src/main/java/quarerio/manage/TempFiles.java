/*
 * Lists the user's briefcase files from TempFileDb and keeps that table current from TempFileSrv.
 * Reads touch only the local table. Remote.sync pulls pages of changes newer than the newest
 * stored row, while the add, update and delete calls reach only the server and leave the table to
 * the next sync.
 */
package quarerio.manage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import quarerio.db.TempFileDb;
import quarerio.entities.TempFileEntity;
import quarerio.model.TempFileModel;
import quarerio.service.Back;
import quarerio.service.TempFileSrv;

/**
 * The user's briefcase, kept in TempFileDb, synced the way UserFiles is.
 */
public class TempFiles implements Serializable {
    /**
     * Page size asked of the server; a full page means more may follow.
     */
    private static final int PAGE = 500;
    private final CurrentUser user;
    private Remote remote;

    public TempFiles(CurrentUser user) {
        this.user = user;
    }

    /** Files in the folder ("" for the top), newest first. */
    public ArrayList<TempFileModel> getChildFiles(String parentId) {
        ArrayList<TempFileModel> models = new ArrayList<>();
        for (TempFileEntity entity : TempFileDb.query(user.getEntity().getId(), parentId)) {
            models.add(new TempFileModel(this, entity));
        }
        return models;
    }

    public Remote getRemote() {
        if (remote == null) {
            remote = new Remote();
        }
        return remote;
    }

    public class Remote implements Serializable {

        public void sync(final Back.Callback callback) {
            // Recomputed on every pass, so a repeated call starts after the page just saved; an
            // empty string goes out when no row or no time is stored.
            TempFileEntity last = TempFileDb.queryLastTempFileEntity(user.getEntity().getId());
            String updateAt = last == null || last.getUpdateAt() == null ? "" : last.getUpdateAt();
            TempFileSrv.getInstance().sync(user.getToken(), updateAt, "", PAGE, new Back.Result<List<TempFileEntity>>() {
                @Override
                public void onSuccess(List<TempFileEntity> entities) {
                    // Tags each row with the current user's id, the same id every TempFileDb query
                    // here is given.
                    for (TempFileEntity entity : entities) {
                        entity.setMyId(user.getEntity().getId());
                    }
                    TempFileDb.add(entities);
                    // Each page is saved before the next request, so an error midway keeps the
                    // earlier pages; for 500, 500 then 200 rows, sync runs three times and the
                    // callback fires once.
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

        public void addTempFile(TempFileEntity entity, Back.Result<TempFileEntity> result) {
            TempFileSrv.getInstance().addTempFile(user.getToken(), user.getEntity().getId(), entity, result);
        }

        public void updateTempFile(TempFileEntity entity, Back.Result<TempFileEntity> result) {
            TempFileSrv.getInstance().updateTempFile(user.getToken(), user.getEntity().getId(), entity, result);
        }

        public void deleteTempFile(TempFileEntity entity, Back.Callback callback) {
            TempFileSrv.getInstance().deleteTempFile(user.getToken(), entity.getId(), "false", callback);
        }

        public void deleteAllTempFile(Back.Callback callback) {
            TempFileSrv.getInstance().deleteAllTempFile(user.getToken(), user.getEntity().getId(), callback);
        }
    }
}
