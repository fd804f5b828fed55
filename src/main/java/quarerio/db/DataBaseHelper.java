/*
 * Opens the app's SQLite file through OrmLite and hands out a DAO for each entity class. On first
 * open onCreate builds a table for each class in TABLES; when DATABASE_VERSION is raised,
 * onUpgrade drops them all and runs onCreate again, so every stored row is lost. A SQLException in
 * either step is rethrown unchecked, so opening the database fails instead of going on with
 * missing tables.
 */
package quarerio.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import quarerio.entities.ContactEntity;
import quarerio.entities.EmojiEntity;
import quarerio.entities.MessageEntity;
import quarerio.entities.PdfFileEntity;
import quarerio.entities.SessionEntity;
import quarerio.entities.SessionMemberEntity;
import quarerio.entities.ShareFileSessionEntity;
import quarerio.entities.TempFileEntity;
import quarerio.entities.TimeStampEntity;
import quarerio.entities.UserConversationEntity;
import quarerio.entities.UserEntity;
import quarerio.entities.UserFileEntity;
import quarerio.entities.UserSessionEntity;
import quarerio.entities.WebValueEntity;

/*
 * 本地数据库: one table per entity; an upgrade drops the tables and builds them again
 */
public class DataBaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String DATABASE_NAME = "quarerio.db";
    /**
     * Raising this number is what makes the platform call onUpgrade on devices that hold a file of
     * an older version.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * An entity left out of this array gets no table, and queries through its DAO fail; onCreate
     * and onUpgrade both walk it in this order.
     */
    private static final Class<?>[] TABLES = {
            ContactEntity.class, UserConversationEntity.class, SessionEntity.class,
            MessageEntity.class, SessionMemberEntity.class, UserSessionEntity.class,
            TimeStampEntity.class, UserEntity.class, EmojiEntity.class, WebValueEntity.class,
            UserFileEntity.class, TempFileEntity.class, PdfFileEntity.class,
            ShareFileSessionEntity.class};

    public DataBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class<?> table : TABLES) {
                // IfNotExists lets onCreate run after onUpgrade, or on a file where some tables
                // remain, without failing on the tables already there.
                TableUtils.createTableIfNotExists(connectionSource, table);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * oldVersion and newVersion are not read: every upgrade does the same full drop and rebuild.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            for (Class<?> table : TABLES) {
                // The true flag ignores errors, so a table that was never made does not stop the
                // rest from being dropped.
                TableUtils.dropTable(connectionSource, table, true);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // Runs after every drop so the file ends with the same tables as a fresh install.
        onCreate(database, connectionSource);
    }

    public Dao<ContactEntity, Integer> getContactsDao() throws SQLException {
        // Each getter returns OrmLite's DAO for its class, created on the first request and reused
        // by OrmLite on later calls.
        return getDao(ContactEntity.class);
    }

    public Dao<UserConversationEntity, Integer> getUserConversationDao() throws SQLException {
        return getDao(UserConversationEntity.class);
    }

    public Dao<SessionEntity, Integer> getSessionDao() throws SQLException {
        return getDao(SessionEntity.class);
    }

    public Dao<MessageEntity, Integer> getMessageDao() throws SQLException {
        return getDao(MessageEntity.class);
    }

    public Dao<SessionMemberEntity, Integer> getSessionMemberDao() throws SQLException {
        return getDao(SessionMemberEntity.class);
    }

    public Dao<UserSessionEntity, Integer> getUserSessionDao() throws SQLException {
        return getDao(UserSessionEntity.class);
    }

    public Dao<TimeStampEntity, Integer> getTimeStampDao() throws SQLException {
        return getDao(TimeStampEntity.class);
    }

    public Dao<UserEntity, Integer> getUserDao() throws SQLException {
        return getDao(UserEntity.class);
    }

    public Dao<EmojiEntity, Integer> getEmojiDao() throws SQLException {
        return getDao(EmojiEntity.class);
    }

    public Dao<WebValueEntity, Integer> getWebValueDao() throws SQLException {
        return getDao(WebValueEntity.class);
    }

    public Dao<UserFileEntity, Integer> getUserFileDao() throws SQLException {
        return getDao(UserFileEntity.class);
    }

    public Dao<TempFileEntity, Integer> getTempFileDao() throws SQLException {
        return getDao(TempFileEntity.class);
    }

    public Dao<PdfFileEntity, Integer> getPdfFileDao() throws SQLException {
        return getDao(PdfFileEntity.class);
    }

    public Dao<ShareFileSessionEntity, Integer> getShareFileSessionDao() throws SQLException {
        return getDao(ShareFileSessionEntity.class);
    }
}
