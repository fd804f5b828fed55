package quarerio.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import quarerio.base.AppContext;
import quarerio.entities.MessageEntity;
import quarerio.entities.PdfFileEntity;
import quarerio.entities.ShareFileSessionEntity;
import quarerio.entities.TempFileEntity;
import quarerio.entities.UserFileEntity;

@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {

    // Each test has a fresh database, so the process-wide DaoManager is dropped around it.
    @Before
    @After
    public void dropDaoManager() throws Exception {
        forgetDaoManager();
    }

    private static void forgetDaoManager() throws Exception {
        Field manager = DaoManager.class.getDeclaredField("manager");
        manager.setAccessible(true);
        if (manager.get(null) != null) {
            OpenHelperManager.releaseHelper();
            manager.set(null, null);
        }
    }

    private static DaoManager dao() {
        return DaoManager.getInstance(AppContext.getAppContext());
    }

    private static UserFileEntity userFile(String myId, String id, String parentId, String name, String type, String md5, String createAt) {
        UserFileEntity entity = new UserFileEntity();
        entity.setMyId(myId);
        entity.setId(id);
        entity.setParentId(parentId);
        entity.setName(name);
        entity.setType(type);
        entity.setMd5(md5);
        entity.setCreateAt(createAt);
        entity.setUpdateAt(createAt);
        return entity;
    }

    private static TempFileEntity tempFile(String id, String parentId, String updateAt) {
        TempFileEntity entity = new TempFileEntity();
        entity.setMyId("u1");
        entity.setId(id);
        entity.setParentId(parentId);
        entity.setUpdateAt(updateAt);
        return entity;
    }

    private static List<String> ids(List<?> entities) {
        String[] ids = new String[entities.size()];
        for (int i = 0; i < ids.length; i++) {
            Object entity = entities.get(i);
            ids[i] = entity instanceof UserFileEntity ? ((UserFileEntity) entity).getId() : ((TempFileEntity) entity).getId();
        }
        return Arrays.asList(ids);
    }

    @Test
    public void fileTablesAnswerByOwnerParentAndMd5() {
        UserFileEntity deleted = userFile("u1", "f4", "", "d.pdf", "file", "m4", "2017-01-04 00:00:00");
        deleted.setIsDelete(true);
        UserFileEntity loading = userFile("u1", "f5", "", "e.pdf", "file", "m5", "2017-01-05 00:00:00");
        loading.setLoadStatus("loading");
        UserFileDb.add(Arrays.asList(
                userFile("u1", "f1", "", "b.pdf", "file", "m1", "2017-01-01 00:00:00"),
                userFile("u1", "f2", "", "a", "folder", "", "2017-01-02 00:00:00"),
                userFile("u1", "f3", "f2", "c.png", "file", "m3", "2017-01-03 00:00:00"),
                userFile("u2", "f1", "", "other.pdf", "file", "m1", "2017-01-01 00:00:00"),
                deleted, loading));
        // adding the same (id, myId) again replaces the row
        UserFileDb.addUserFileEntity(userFile("u1", "f1", "", "b2.pdf", "file", "m1", "2017-01-01 00:00:00"));

        assertEquals(Arrays.asList("f2", "f1", "f5"), ids(UserFileDb.query("u1", "")));
        assertEquals(Arrays.asList("f2"), ids(UserFileDb.queryFolders("u1", "")));
        assertEquals(Arrays.asList("f3", "f1"), ids(UserFileDb.queryAllFiles("u1")));
        assertEquals("b2.pdf", UserFileDb.queryByMd5("u1", "m1").getName());
        assertEquals("other.pdf", UserFileDb.queryByMd5("u2", "m1").getName());
        assertNull(UserFileDb.queryById("u2", "f3"));

        TempFileDb.add(Arrays.asList(tempFile("t1", "", "2017-01-01 00:00:00"),
                tempFile("t2", "", "2017-01-03 00:00:00"), tempFile("t3", "x", "2017-01-02 00:00:00")));
        assertEquals(Arrays.asList("t2", "t1"), ids(TempFileDb.query("u1", "")));
        assertEquals("t2", TempFileDb.queryLastTempFileEntity("u1").getId());
    }

    @Test
    public void startUpMarksUnfinishedUploadsAndMessagesFailed() throws Exception {
        UserFileEntity loading = userFile("u1", "f1", "", "a.pdf", "file", "m1", "2017-01-01 00:00:00");
        loading.setLoadStatus("loading");
        UserFileDb.addUserFileEntity(loading);
        MessageEntity message = new MessageEntity();
        message.setMyId("u1");
        message.setMid("1");
        message.setSessionId("s1");
        message.setStatus(MessageEntity.MessageState.storing.toString());
        MessageDb.addMessageEntity(message);

        // the next start of the process
        forgetDaoManager();
        dao();

        assertEquals("failed", UserFileDb.queryById("u1", "f1").getLoadStatus());
        assertEquals(MessageEntity.MessageState.storeFailed.toString(), dao().dao_message.queryForAll().get(0).getStatus());
    }

    @Test
    public void shareFileSessionKeepsOneRowPerFileId() throws Exception {
        ShareFileSessionEntity first = new ShareFileSessionEntity();
        first.setFileId("file1");
        first.setSessionId("s1");
        ShareFileSessionDb.addShareFIleSessionEntity(first);
        ShareFileSessionEntity second = new ShareFileSessionEntity();
        second.setFileId("file1");
        second.setSessionId("s2");
        ShareFileSessionDb.addShareFIleSessionEntity(second);

        assertEquals(1, dao().dao_shareFileSession.queryForAll().size());
        assertEquals("s2", ShareFileSessionDb.queryByFileId("file1").getSessionId());
        assertNull(ShareFileSessionDb.queryByFileId("file2"));
    }

    @Test
    public void pdfFileKeepsOneRowPerMd5() throws Exception {
        PdfFileEntity first = new PdfFileEntity();
        first.setMd5("m1");
        first.setPageCount(3);
        PdfFileDb.addPdfFileEntity(first);
        PdfFileEntity second = new PdfFileEntity();
        second.setMd5("m1");
        second.setPageCount(5);
        PdfFileDb.addPdfFileEntity(second);

        assertEquals(1, dao().dao_pdfFile.queryForAll().size());
        assertEquals(5, PdfFileDb.getPdfFileByMd5("m1").getPageCount());
    }
}
