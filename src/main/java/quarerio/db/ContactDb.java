/*
 * Stores and reads contact rows through the shared contact DAO, each scoped to one owner by myId.
 * Adding first deletes any row with the same id and owner and then inserts, so repeated adds leave
 * one row per pair; the list add repeats this for each entry.
 */
package quarerio.db;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.util.ArrayList;
import java.util.List;

import quarerio.base.AppContext;
import quarerio.entities.ContactEntity;

/**
 * Contacts of the owner myId, keyed by (id, myId). Exceptions never reach the caller.
 */
public class ContactDb {
    /**
     * 按照条件删除
     */
    public static void delete(String id, String myId) {
        try {
            DeleteBuilder<ContactEntity, Integer> deleteBuilder = DaoManager.getInstance(AppContext.getAppContext()).dao_contact.deleteBuilder();
            // SelectArg passes id and myId as bound parameters rather than as text inside the SQL.
            deleteBuilder.where().eq("id", new SelectArg(id)).and().eq("myId", new SelectArg(myId));
            DaoManager.getInstance(AppContext.getAppContext()).dao_contact.delete(deleteBuilder.prepare());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加 (replaces the row with the same id and myId)
     */
    public static void addContactEntity(ContactEntity entity) {
        try {
            if (null != entity) {
                // Deleting before create is what turns this add into a replace; the two are
                // separate statements.
                delete(entity.getId(), entity.getMyId());
                DaoManager.getInstance(AppContext.getAppContext()).dao_contact.create(entity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void add(List<ContactEntity> entityList) {
        if (null != entityList) {
            for (ContactEntity entity : entityList) {
                addContactEntity(entity);
            }
        }
    }

    /**
     * 查询某个联系人; null when there is none
     */
    public static ContactEntity queryByUserId(String myId, String userId) {
        try {
            // Matches on userId, not on the row id that delete uses; when several rows share a
            // user, queryForFirst gives whichever the database returns first.
            return DaoManager.getInstance(AppContext.getAppContext()).dao_contact.queryBuilder().where()
                    .eq("userId", new SelectArg(userId)).and().eq("myId", new SelectArg(myId))
                    .queryForFirst();
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * 查询未删除的联系人
     */
    public static List<ContactEntity> query(String myId) {
        try {
            // Sorted by name ascending; a failed query gives an empty list, never null.
            return DaoManager.getInstance(AppContext.getAppContext()).dao_contact.queryBuilder().orderBy("name", true).where()
                    .eq("myId", new SelectArg(myId)).and().eq("isDelete", false)
                    .query();
        } catch (Exception e) {
        }
        return new ArrayList<>();
    }
}
