/*
 * Stores and reads temporary file rows through the shared dao_tempFile, with each delete and query
 * filtered by the owner value myId. Writes replace any row with the same id and myId, and reads
 * return an empty list or null when the query throws.
 */
package quarerio.db;

import com.j256.ormlite.stmt.DeleteBuilder;

import java.util.ArrayList;
import java.util.List;

import quarerio.base.AppContext;
import quarerio.entities.TempFileEntity;

public class TempFileDb {
    /**
     * 按照条件删除
     */
    public static void delete(String id,String myId) {
        try {
            // Removes every row whose id and myId both match, so duplicates left by earlier writes
            // go together.
            DeleteBuilder<TempFileEntity, Integer> deleteBuilder = DaoManager.getInstance(AppContext.getAppContext()).dao_tempFile.deleteBuilder();
            deleteBuilder.where().eq("id", id).and().eq("myId", myId);
            DaoManager.getInstance(AppContext.getAppContext()).dao_tempFile.delete(deleteBuilder.prepare());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 添加
     */
    public static void addTempFileEntity(TempFileEntity entity) {

        try {
            if(null!=entity) {
                // Delete-then-create makes this an upsert keyed on id plus myId; a null entity is
                // ignored, and if create fails after the delete the old row is already gone.
                delete(entity.getId(),entity.getMyId());
                DaoManager.getInstance(AppContext.getAppContext()).dao_tempFile.create(entity);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 添加
     */
    public static void add(List<TempFileEntity> entityList) {
        try {
            if(null!=entityList){
                // Each element goes through addTempFileEntity, which skips null elements and
                // catches its own failures, so one bad entity does not stop the rest.
                for(TempFileEntity entity:entityList){
                    addTempFileEntity(entity);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 查询某个id
     */
    public static TempFileEntity queryById(String myId,String id) {

        try {
            return DaoManager.getInstance(AppContext.getAppContext()).dao_tempFile.queryBuilder().where()
                    .eq("id", id).and().eq("myId", myId)
                    .queryForFirst();
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * 查询指定父目录下未删除的文件
     */
    public static List<TempFileEntity> query(String myId,String parentId) {
        List<TempFileEntity> entityList = null;
        try {
            // Newest updateAt first, ties broken by descending id; only rows under the given
            // parent with isDelete false are returned.
            entityList = DaoManager.getInstance(AppContext.getAppContext()).dao_tempFile.queryBuilder().distinct().orderBy("updateAt", false).orderBy("id", false).where()
                    .eq("parentId", parentId).and().eq("myId", myId).and().eq("isDelete",false)
                    .query();
        } catch (Exception e) {
            // A failed query yields an empty list rather than null, so the copy loop below and
            // callers never see null.
            entityList = new ArrayList<>();
        }
        List<TempFileEntity> list = new ArrayList<>();
        for(TempFileEntity entity:entityList){
            list.add(entity);
        }
        return list;
    }
    /**
     * 查询最后一个明细数据
     */
    public static TempFileEntity queryLastTempFileEntity(String myId) {

        try {
            // Picks the row with the greatest updateAt for this owner, or null when there is none
            // or the query throws.
            return DaoManager.getInstance(AppContext.getAppContext()).dao_tempFile.queryBuilder()
                    .orderBy("updateAt", false)
                    .where().eq("myId", myId)
                    .queryForFirst();
        } catch (Exception e) {
        }
        return null;
    }
}
