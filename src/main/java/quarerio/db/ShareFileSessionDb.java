/*
 * Keeps share-file session records in a local ORMLite table keyed by the fileId column. Adding
 * removes earlier rows with the same fileId before inserting, and deletion ignores empty ids.
 * Lookup returns null when no row exists and a blank entity when the query fails.
 */
package quarerio.db;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.y2w.uikit.utils.StringUtil;

import quarerio.base.AppContext;
import quarerio.entities.ShareFileSessionEntity;

public class ShareFileSessionDb {

    //==============================================================================================
    //add
    //==============================================================================================
    public static void addShareFIleSessionEntity(final ShareFileSessionEntity shareFileSessionEntity) {
        // A null entity is ignored and any database error is swallowed, so the caller gets no
        // signal that the insert failed.
        try {
            if (shareFileSessionEntity != null) {
                // Because delete skips empty ids, an entity with an empty fileId is inserted
                // without clearing earlier rows.
                delete(shareFileSessionEntity.getFileId());//防止重复
                DaoManager.getInstance(AppContext.getAppContext()).dao_shareFileSession.create(shareFileSessionEntity);
            }
        } catch (Exception e) {

        }
    }

    //==============================================================================================
    //delete
    //==============================================================================================
    public static void delete(final String fileId) {
        try {
            if (!StringUtil.isEmpty(fileId)) {
                DeleteBuilder<ShareFileSessionEntity, Integer> deleteBuilder = DaoManager.getInstance(AppContext.getAppContext()).dao_shareFileSession.deleteBuilder();
                deleteBuilder.where().eq("fileId", fileId);
                DaoManager.getInstance(AppContext.getAppContext()).dao_shareFileSession.delete(deleteBuilder.prepare());
            }
        } catch (Exception e) {

        }
    }

    //==============================================================================================
    //查
    //==============================================================================================
    public static ShareFileSessionEntity queryByFileId(final String fileId) {
        ShareFileSessionEntity entity = null;
        try {
            // Returns null when no row has this fileId.
            entity = DaoManager.getInstance(AppContext.getAppContext()).dao_shareFileSession.queryBuilder()
                    .where().eq("fileId", fileId).queryForFirst();

        } catch (Exception e) {
            // On a query error, a new unfilled entity is returned instead of null, so a failure is
            // not reported as null.
            entity = new ShareFileSessionEntity();
        }
        return entity;
    }


}
