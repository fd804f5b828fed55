/*
 * Stores and lists session members through the shared member DAO. Adding deletes the row for the
 * same owner, session and user and then inserts, so re-adding a member replaces it; query lists a
 * session's members not marked deleted, ordered by createdAt, and falls back to an empty list on
 * failure.
 */
package quarerio.db;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.util.ArrayList;
import java.util.List;

import quarerio.base.AppContext;
import quarerio.entities.SessionMemberEntity;

/**
 * Members of the owner's sessions, keyed by (sessionId, userId, myId). Exceptions never reach the
 * caller.
 */
public class SessionMemberDb {
    /**
     * 按照条件删除
     */
    public static void delete(String myId, String sessionId, String userId) {
        try {
            DeleteBuilder<SessionMemberEntity, Integer> deleteBuilder = DaoManager.getInstance(AppContext.getAppContext()).dao_sessionMember.deleteBuilder();
            // All three columns must match, so the same user in another session, or under another
            // owner, is left alone.
            deleteBuilder.where().eq("sessionId", new SelectArg(sessionId)).and().eq("userId", new SelectArg(userId))
                    .and().eq("myId", new SelectArg(myId));
            DaoManager.getInstance(AppContext.getAppContext()).dao_sessionMember.delete(deleteBuilder.prepare());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加 (replaces the same member of the same session)
     */
    public static void addSessionMemberEntity(SessionMemberEntity entity) {
        try {
            if (null != entity) {
                delete(entity.getMyId(), entity.getSessionId(), entity.getUserId());
                DaoManager.getInstance(AppContext.getAppContext()).dao_sessionMember.create(entity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 查询圈子的未删除成员
     */
    public static List<SessionMemberEntity> query(String myId, String sessionId) {
        try {
            // Ascending createdAt, so the earliest-created member rows come first.
            return DaoManager.getInstance(AppContext.getAppContext()).dao_sessionMember.queryBuilder().orderBy("createdAt", true).where()
                    .eq("sessionId", new SelectArg(sessionId)).and().eq("myId", new SelectArg(myId)).and().eq("isDelete", false)
                    .query();
        } catch (Exception e) {
        }
        // An empty list also comes back when the query throws, so callers cannot tell a failure
        // from a session with no members.
        return new ArrayList<>();
    }
}
