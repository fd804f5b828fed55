/*
 * Keeps each owner's file and folder tree: rows point to a folder through parentId, carry a type
 * that is "folder" for directories, a loadStatus tracking transfers, and an isDelete flag that
 * every list query filters on. Writes go through addUserFileEntity, which replaces a row by id and
 * myId. List queries sort in SQL and then reverse the result by inserting each element at index 0.
 * setUserFileStatus, run once when DaoManager is first created, turns rows left in "loading" into
 * "failed".
 */
package quarerio.db;

import com.j256.ormlite.stmt.DeleteBuilder;

import java.util.ArrayList;
import java.util.List;

import quarerio.base.AppContext;
import quarerio.entities.UserFileEntity;

public class UserFileDb {
    /**
     * 按照条件删除
     */
    public static void delete(String id,String myId) {
        try {
            DeleteBuilder<UserFileEntity, Integer> deleteBuilder = DaoManager.getInstance(AppContext.getAppContext()).dao_userFile.deleteBuilder();
            deleteBuilder.where().eq("id", id).and().eq("myId", myId);
            DaoManager.getInstance(AppContext.getAppContext()).dao_userFile.delete(deleteBuilder.prepare());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 添加
     */
    public static void addUserFileEntity(UserFileEntity entity) {

        try {
            if(null!=entity) {
                // Delete-then-create acts as an upsert on id plus myId; a null entity is ignored,
                // and a failing create after the delete leaves no row.
                delete(entity.getId(),entity.getMyId());
                DaoManager.getInstance(AppContext.getAppContext()).dao_userFile.create(entity);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 添加
     */
    public static void add(List<UserFileEntity> entityList) {
        try {
            if(null!=entityList){
                for(UserFileEntity entity:entityList){
                    addUserFileEntity(entity);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 查询某个id
     */
    public static UserFileEntity queryById(String myId,String id) {

        try {
            return DaoManager.getInstance(AppContext.getAppContext()).dao_userFile.queryBuilder().where()
                    .eq("id", id).and().eq("myId", myId)
                    .queryForFirst();
        } catch (Exception e) {
        }
        return null;
    }
    /**
     * 查询实体
     */
    public static UserFileEntity queryByMd5(String myId,String md5) {

        // Returns the first row of this owner with the given md5, or null when none matches or the
        // query throws; with several matches no ordering here decides which comes first.
        try {
            return DaoManager.getInstance(AppContext.getAppContext()).dao_userFile.queryBuilder().where()
                    .eq("md5", md5).and().eq("myId", myId)
                    .queryForFirst();
        } catch (Exception e) {
        }
        return null;
    }
    /**
     * 查询指定父目录下未删除的文件
     */
    public static List<UserFileEntity> query(String myId,String parentId) {
        List<UserFileEntity> entityList = null;
        try {
            // SQL orders by name then id, both descending; the add(0) loop below reverses that, so
            // callers get ascending order. Example: the query yields b, a and the returned list is
            // a, b.
            entityList = DaoManager.getInstance(AppContext.getAppContext()).dao_userFile.queryBuilder().distinct().orderBy("name", false).orderBy("id", false).where()
                    .eq("parentId", parentId).and().eq("myId", myId).and().eq("isDelete",false)
                    .query();
        } catch (Exception e) {
            entityList = new ArrayList<>();
        }
        List<UserFileEntity> list = new ArrayList<>();
        for(UserFileEntity entity:entityList){
            list.add(0,entity);
        }
        return list;
    }
    /**
     * 查询指定父目录下的所有文件夹
     */
    public static List<UserFileEntity> queryFolders(String myId,String parentId) {
        List<UserFileEntity> entityList = null;
        try {
            // Same ordering and reversal as query, limited to rows whose type is folder.
            entityList = DaoManager.getInstance(AppContext.getAppContext()).dao_userFile.queryBuilder().distinct().orderBy("name", false).orderBy("id", false).where()
                    .eq("parentId", parentId).and().eq("myId", myId).and().eq("type","folder").and().eq("isDelete",false)
                    .query();
        } catch (Exception e) {
            entityList = new ArrayList<>();
        }
        List<UserFileEntity> list = new ArrayList<>();
        for(UserFileEntity entity:entityList){
            list.add(0,entity);
        }
        return list;
    }
    /**
     * 查询所有的文件（图片、视频、其他）
     */
    public static List<UserFileEntity> queryAllFiles(String myId) {

        List<UserFileEntity> entityList = null;
        try {
            // Excludes folders and any file in loading or failed state; createAt is ascending
            // here, so after the reversal below the newest file comes first.
            entityList = DaoManager.getInstance(AppContext.getAppContext()).dao_userFile.queryBuilder().distinct().orderBy("createAt", true).where().eq("myId", myId).and().ne("type", "folder").and().notIn("loadStatus", "loading","failed").and().eq("isDelete",false).query();
        } catch (Exception e) {
            entityList = new ArrayList<>();
        }
        List<UserFileEntity> list = new ArrayList<>();
        for(UserFileEntity entity:entityList){
            list.add(0,entity);
        }
        return list;
    }
    /**
     * 查询所有加载中和加载失败的文件
     */
    public static List<UserFileEntity> queryAllLoadFiles(String myId) {

        List<UserFileEntity> entityList = null;
        try {
            // Selects only the non-folder files in loading or failed state that queryAllFiles
            // leaves out; after the reversal below the newest createAt comes first.
            entityList = DaoManager.getInstance(AppContext.getAppContext()).dao_userFile.queryBuilder().distinct().orderBy("createAt", true).where().eq("myId", myId).and().ne("type", "folder").and().in("loadStatus", "loading","failed").and().eq("isDelete",false).query();
        } catch (Exception e) {
            entityList = new ArrayList<>();
        }
        List<UserFileEntity> list = new ArrayList<>();
        for(UserFileEntity entity:entityList){
            list.add(0,entity);
        }
        return list;
    }
    /**
     * 查询最后一个明细数据
     */
    public static UserFileEntity queryLastUserFileEntity(String myId) {

        try {
            // Row with the greatest updateAt for this owner, or null when there is none or the
            // query throws.
            return DaoManager.getInstance(AppContext.getAppContext()).dao_userFile.queryBuilder()
                    .orderBy("updateAt", false)
                    .where().eq("myId", myId)
                    .queryForFirst();
        } catch (Exception e) {
        }
        return null;
    }
    //把所有加载中的状态改成加载失败（凡是进app的都是要加载的）关闭进程后还在加载说明其已经失败不能继续加载了）
    public static void setUserFileStatus() {
        try {
            // No myId filter, so stalled transfers of every owner are reset in one pass.
            List<UserFileEntity> entityList = DaoManager.getInstance(AppContext.getAppContext()).dao_userFile.queryBuilder().distinct().orderBy("createAt", true).where().ne("type", "folder").and().eq("loadStatus","loading").and().eq("isDelete",false).query();
            if(null!=entityList&&entityList.size()>0){
                for(int i=0;i<entityList.size();i++){
                    entityList.get(i).setLoadStatus("failed");
                    // Saving goes through addUserFileEntity, which deletes and recreates the row
                    // with the failed status rather than updating it in place.
                    addUserFileEntity(entityList.get(i));
                }
            }
        } catch (Exception e) {
        }

    }
}
