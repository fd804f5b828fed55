package quarerio.db;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;


import quarerio.base.AppContext;
import quarerio.entities.SessionEntity;

/**
 * Sessions of the owner myId, keyed by (id, myId). Exceptions never reach the caller.
 */
public class SessionDb {
    /**
     * 按照条件删除
     */
    public static void delete(String id, String myId) {
        try {
            DeleteBuilder<SessionEntity, Integer> deleteBuilder = DaoManager.getInstance(AppContext.getAppContext()).dao_session.deleteBuilder();
            deleteBuilder.where().eq("id", new SelectArg(id)).and().eq("myId", new SelectArg(myId));
            DaoManager.getInstance(AppContext.getAppContext()).dao_session.delete(deleteBuilder.prepare());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加 (replaces the row with the same id and myId)
     */
    public static void addSessionEntity(SessionEntity entity) {
        try {
            if (null != entity) {
                delete(entity.getId(), entity.getMyId());
                DaoManager.getInstance(AppContext.getAppContext()).dao_session.create(entity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 查询某个圈子; null when there is none
     */
    public static SessionEntity queryBySessionId(String myId, String sessionId) {
        try {
            return DaoManager.getInstance(AppContext.getAppContext()).dao_session.queryBuilder().where()
                    .eq("id", new SelectArg(sessionId)).and().eq("myId", new SelectArg(myId))
                    .queryForFirst();
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * 查询与某人(或设备)的会话: the session of the given type whose other side is otherSideId
     */
    public static SessionEntity queryByOtherSideId(String myId, String otherSideId, String type) {
        try {
            return DaoManager.getInstance(AppContext.getAppContext()).dao_session.queryBuilder().where()
                    .eq("otherSideId", new SelectArg(otherSideId)).and().eq("type", new SelectArg(type))
                    .and().eq("myId", new SelectArg(myId))
                    .queryForFirst();
        } catch (Exception e) {
        }
        return null;
    }
}
