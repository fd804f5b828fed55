/*
 * Stores and queries chat messages through the shared message DAO, each row scoped to one owner by
 * myId. addMessageEntity clears rows matching the entity's server id and its client mid before
 * inserting, so a message saved first under its mid and later with its server id ends up as one
 * row. Reads give an empty list or null on failure; setMsgStatus turns pending sends into failed
 * ones.
 */
package quarerio.db;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.y2w.uikit.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

import quarerio.base.AppContext;
import quarerio.entities.MessageEntity;
import quarerio.model.messages.MessageType;

/**
 * Messages of the owner's sessions. A message is known by its server id once stored, and by the
 * client's mid before that. Exceptions never reach the caller.
 */
public class MessageDb {
    /**
     * 按照条件删除: the owner's rows with this id (when given) or this mid (when given)
     */
    public static void delete(String myId, String id, String mid) {
        try {
            // Either key may be empty; a message not yet stored has only mid, so only the second
            // delete runs for it.
            if (!StringUtil.isEmpty(id)) {
                DeleteBuilder<MessageEntity, Integer> deleteBuilder = DaoManager.getInstance(AppContext.getAppContext()).dao_message.deleteBuilder();
                deleteBuilder.where().eq("id", new SelectArg(id)).and().eq("myId", new SelectArg(myId));
                DaoManager.getInstance(AppContext.getAppContext()).dao_message.delete(deleteBuilder.prepare());
            }
            // When both keys are given, rows matching either one are removed, for example an old
            // row holding only the mid and another holding the id.
            if (!StringUtil.isEmpty(mid)) {
                DeleteBuilder<MessageEntity, Integer> deleteBuilder = DaoManager.getInstance(AppContext.getAppContext()).dao_message.deleteBuilder();
                deleteBuilder.where().eq("mid", new SelectArg(mid)).and().eq("myId", new SelectArg(myId));
                DaoManager.getInstance(AppContext.getAppContext()).dao_message.delete(deleteBuilder.prepare());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加 (replaces the row with the same id or mid)
     */
    public static void addMessageEntity(MessageEntity entity) {
        try {
            if (null != entity) {
                // Deleting by both keys before create is what merges a mid-only row with the same
                // message arriving again with its server id.
                delete(entity.getMyId(), entity.getId(), entity.getMid());
                DaoManager.getInstance(AppContext.getAppContext()).dao_message.create(entity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void add(List<MessageEntity> entityList) {
        if (null != entityList) {
            for (MessageEntity entity : entityList) {
                addMessageEntity(entity);
            }
        }
    }

    /**
     * 查询会话中在 time 之后创建的未删除消息 of the type (every type when null), oldest first
     */
    public static List<MessageEntity> queryAfterTime(String myId, String sessionId, String time, String type) {
        try {
            // gt makes the bound exclusive: a message whose createdAt equals time is not returned.
            Where<MessageEntity, Integer> where = DaoManager.getInstance(AppContext.getAppContext()).dao_message.queryBuilder().orderBy("createdAt", true).where()
                    .eq("sessionId", new SelectArg(sessionId)).and().eq("myId", new SelectArg(myId))
                    .and().gt("createdAt", new SelectArg(time)).and().eq("isDelete", false);
            // Only null skips the filter; any other value adds an exact match on type.
            if (type != null) {
                where.and().eq("type", new SelectArg(type));
            }
            return where.query();
        } catch (Exception e) {
        }
        return new ArrayList<>();
    }

    /**
     * 查询会话中的文件消息 (files, images and whiteboards), oldest first
     */
    public static List<MessageEntity> queryFiledAll(String myId, String sessionId) {
        try {
            // Unlike queryAfterTime there is no time bound, so the whole stored history of the
            // session is read.
            return DaoManager.getInstance(AppContext.getAppContext()).dao_message.queryBuilder().orderBy("createdAt", true).where()
                    .eq("sessionId", new SelectArg(sessionId)).and().eq("myId", new SelectArg(myId))
                    .and().in("type", new SelectArg(MessageType.File), new SelectArg(MessageType.Image), new SelectArg(MessageType.Whiteboard))
                    .and().eq("isDelete", false)
                    .query();
        } catch (Exception e) {
        }
        return new ArrayList<>();
    }

    /**
     * 查询最后一个明细数据 of the session (newest updatedAt, deleted rows included)
     */
    public static MessageEntity queryLastMessageEntity(String myId, String sessionId) {
        try {
            // Ordered by updatedAt descending, so an older message updated later can come back
            // ahead of a newer one.
            return DaoManager.getInstance(AppContext.getAppContext()).dao_message.queryBuilder()
                    .orderBy("updatedAt", false)
                    .where().eq("sessionId", new SelectArg(sessionId)).and().eq("myId", new SelectArg(myId))
                    .queryForFirst();
        } catch (Exception e) {
        }
        return null;
    }

    //把所有发送中的状态改成发送失败: a message still storing when the process ended was never stored
    public static void setMsgStatus() {
        try {
            UpdateBuilder<MessageEntity, Integer> updateBuilder = DaoManager.getInstance(AppContext.getAppContext()).dao_message.updateBuilder();
            // Status is stored as the enum's toString text, so the update matches storing and
            // writes storeFailed in that same text form.
            updateBuilder.updateColumnValue("status", new SelectArg(MessageEntity.MessageState.storeFailed.toString()));
            // There is no myId condition: matching rows of every owner in the table are changed.
            updateBuilder.where().eq("status", new SelectArg(MessageEntity.MessageState.storing.toString()));
            updateBuilder.update();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
