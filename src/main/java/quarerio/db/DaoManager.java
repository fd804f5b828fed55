/*
 * Holds one process-wide set of ORMLite daos, one per entity table, all taken from a single
 * DataBaseHelper obtained through OpenHelperManager. getInstance builds the set lazily on its
 * first call and then runs the startup status resets of MessageDb and UserFileDb. The static Db
 * helper classes reach their tables through the public dao fields of this instance.
 */
package quarerio.db;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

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
 * 数据库联接及dao生成管理类
 */
public class DaoManager {
    /**
     * Lazily created single instance; it stays null until the first getInstance call and is then
     * reused for the rest of the process.
     */
    private static DaoManager manager                 = null;
    public Dao<ContactEntity, Integer>         dao_contact          = null;           //联系人
    public Dao<UserConversationEntity, Integer> dao_userConversation = null;           //用户会话
    public Dao<SessionEntity, Integer>         dao_session          = null;           //圈子
    public Dao<SessionMemberEntity, Integer>   dao_sessionMember    = null;           //圈子成员
    public Dao<MessageEntity, Integer>         dao_message          = null;           //消息
    public Dao<UserSessionEntity, Integer>     dao_userSession      = null;           //联系人与圈子的联系
    public Dao<TimeStampEntity, Integer>       dao_timeStamp        = null;           //时间戳
    public Dao<UserEntity, Integer>            dao_user             = null;           //个人资料
    public Dao<EmojiEntity, Integer>           dao_emoji            = null;           //智能表情
    public Dao<WebValueEntity, Integer>        dao_webValue         = null;
    public Dao<UserFileEntity, Integer>        dao_userFile         = null;
    public Dao<TempFileEntity, Integer>        dao_tempFile         = null;
    public Dao<PdfFileEntity, Integer>         dao_pdfFile          = null;
    public Dao<ShareFileSessionEntity, Integer> dao_shareFileSession = null;
    public DataBaseHelper helper;


    /**
     * Fetches the helper, then asks it for each dao in turn; if any getter throws, the trace is
     * printed and that dao and every one after it stays null, so callers reading a later field
     * would get null.
     */
    private DaoManager(Context context) {
        if (helper == null)
            helper = OpenHelperManager.getHelper(context, DataBaseHelper.class);
        try {
            dao_contact = helper.getContactsDao();
            dao_userConversation = helper.getUserConversationDao();
            dao_session = helper.getSessionDao();
            dao_message = helper.getMessageDao();
            dao_sessionMember = helper.getSessionMemberDao();
            dao_userSession = helper.getUserSessionDao();
            dao_timeStamp = helper.getTimeStampDao();
            dao_user = helper.getUserDao();
            dao_emoji = helper.getEmojiDao();
            dao_webValue = helper.getWebValueDao();
            dao_userFile = helper.getUserFileDao();
            dao_tempFile = helper.getTempFileDao();
            dao_pdfFile = helper.getPdfFileDao();
            dao_shareFileSession = helper.getShareFileSessionDao();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The field is assigned before the two status resets run because UserFileDb.setUserFileStatus
     * saves rows through getInstance again; with manager already set, that inner call returns this
     * instance instead of building another one.
     */
    public static  DaoManager getInstance(Context context) {
        if (manager == null) {
            manager = new DaoManager(context);
            MessageDb.setMsgStatus();
            UserFileDb.setUserFileStatus();
        }
        return manager;
    }





    public void close() {

    }
}
