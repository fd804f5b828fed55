/*
 * Keeps the owner's conversation list through the shared conversation DAO. Adding replaces any row
 * with the same id and owner; reads skip rows marked deleted, and a failed read gives an empty
 * list or null rather than an exception.
 */
package quarerio.db;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.util.ArrayList;
import java.util.List;

import quarerio.base.AppContext;
import quarerio.entities.UserConversationEntity;

/**
 * The owner's conversation list, keyed by (id, myId). Exceptions never reach the caller.
 */
public class UserConversationDb {
    /**
     * 按照条件删除
     */
    public static void delete(String id, String myId) {
        try {
            DeleteBuilder<UserConversationEntity, Integer> deleteBuilder = DaoManager.getInstance(AppContext.getAppContext()).dao_userConversation.deleteBuilder();
            // Deletes by the row id, while queryByTargetId finds rows by targetId and type; these
            // are separate columns.
            deleteBuilder.where().eq("id", new SelectArg(id)).and().eq("myId", new SelectArg(myId));
            DaoManager.getInstance(AppContext.getAppContext()).dao_userConversation.delete(deleteBuilder.prepare());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加 (replaces the row with the same id and myId)
     */
    public static void addUserConversation(UserConversationEntity entity) {
        try {
            if (null != entity) {
                // Replace is delete then insert, so a conversation re-added with a newer updatedAt
                // moves up in query's order.
                delete(entity.getId(), entity.getMyId());
                DaoManager.getInstance(AppContext.getAppContext()).dao_userConversation.create(entity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void add(List<UserConversationEntity> entityList) {
        if (null != entityList) {
            for (UserConversationEntity entity : entityList) {
                addUserConversation(entity);
            }
        }
    }

    /**
     * 查询未删除的会话, newest first
     */
    public static List<UserConversationEntity> query(String myId) {
        try {
            return DaoManager.getInstance(AppContext.getAppContext()).dao_userConversation.queryBuilder().orderBy("updatedAt", false).where()
                    .eq("myId", new SelectArg(myId)).and().eq("isDelete", false)
                    .query();
        } catch (Exception e) {
        }
        // Callers get an empty list both for an owner with no conversations and for a failed
        // query.
        return new ArrayList<>();
    }

    /**
     * 查询某个会话 by its target (the session id) and type; null when there is none
     */
    public static UserConversationEntity queryByTargetId(String myId, String targetId, String type) {
        try {
            // Type is part of the match, so the same target under another type is a different
            // conversation; a row marked deleted counts as missing.
            return DaoManager.getInstance(AppContext.getAppContext()).dao_userConversation.queryBuilder().where()
                    .eq("targetId", new SelectArg(targetId)).and().eq("type", new SelectArg(type))
                    .and().eq("myId", new SelectArg(myId)).and().eq("isDelete", false)
                    .queryForFirst();
        } catch (Exception e) {
        }
        return null;
    }
}
