/*
 * Exercises the client's remote-call layer against the in-process server that ServerTestBase
 * provides. Most tests call through the Remote object of a manager: users, sessions, members,
 * messages, user files, briefcase files and whiteboards. Each then checks both the value handed to
 * the callback and what the server state now holds. Results are collected in Got objects, read
 * with ok() where the call must succeed and with failed() where it must report a code. newUser and
 * login decide whose token later calls carry, so the order of those calls matters. createGroup and
 * addMember are the shared setup steps for the group tests.
 */
package quarerio.manage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galtavio.utils.Json;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import quarerio.ServerTestBase;
import quarerio.base.AppContext;
import quarerio.base.AppData;
import quarerio.common.AsyncMultiPartGet;
import quarerio.common.AsyncMultiPartPost;
import quarerio.common.Config;
import quarerio.common.UserInfo;
import quarerio.entities.TempFileEntity;
import quarerio.entities.UserFileEntity;
import quarerio.entities.WhiteBoadEntity;
import quarerio.model.MessageModel;
import quarerio.model.Session;
import quarerio.model.SessionMember;
import quarerio.model.SyncMessagesModel;
import quarerio.model.UserFileModel;
import quarerio.model.messages.MessageFileReturn;
import quarerio.model.messages.MessageType;
import quarerio.service.FileSrv;

public class RemoteCallsTest extends ServerTestBase {

    /**
     * Covers the whole account path: an SMS code is requested, registration is refused with any
     * other code and accepted with the issued one, and login works only with the registered
     * password.
     */
    @Test
    public void registersWithTheIssuedCodeThenLogsIn() {
        Got<Object> sms = new Got<>();
        Users.getInstance().getRemote().sendPhone("13900000001", sms.callback());
        sms.ok();
        // The server state records the code it sent, so the test can register with the right code
        // without a phone.
        String code = server.state().smsCode("13900000001");
        Got<Object> wrong = new Got<>();
        // The wrong code is whichever of two fixed strings differs from the issued one, so the
        // refusal is certain whatever the server sent: an issued 000000 makes the wrong code
        // 000001.
        Users.getInstance().getRemote().register("13900000001", "secret1", "Ann", code.equals("000000") ? "000001" : "000000", wrong.callback());
        assertEquals(131, wrong.failed());
        Got<Object> reg = new Got<>();
        Users.getInstance().getRemote().register("13900000001", "secret1", "Ann", code, reg.callback());
        reg.ok();

        // After login, the server's token table must map this token back to the same user id, so
        // the token is the real session key and not a local value.
        CurrentUser user = login("13900000001");
        assertEquals("Ann", user.getEntity().getName());
        assertEquals(user.getEntity().getId(), server.state().userOf(user.getToken()));
        // the login is stored for the next start
        assertEquals(user.getToken(), UserInfo.getCurrentInfo().getToken());
        Got<CurrentUser> bad = new Got<>();
        // Here the Got itself is the callback, as it is for calls with a typed result; calls
        // without one take callback() instead.
        Users.getInstance().getRemote().login("13900000001", "wrong", bad);
        assertEquals(101, bad.failed());
    }

    /**
     * Creates a group session through the owner's Sessions remote and returns the Session the
     * callback delivered. The tests then add the owner as a member themselves with addMember.
     */
    private Session createGroup(CurrentUser owner, String name) {
        Got<Session> created = new Got<>();
        owner.getSessions().getRemote().sessionCreate(name, "private", EnumManage.SessionType.group.toString(), "", "true", "{}", created);
        return created.ok();
    }

    /**
     * Adds the user as an active member with the given role, acting through the session's own
     * Members remote. The test fails if the server refuses.
     */
    private void addMember(Session session, CurrentUser member, String role) {
        Got<SessionMember> added = new Got<>();
        session.getMembers().getRemote().sessionMemberAdd(member.getEntity().getId(), member.getEntity().getName(), role,
                "", EnumManage.UserStatus.active.toString(), "{}", added);
        added.ok();
    }

    /**
     * The owner builds a group of two, and the second user, logged in afterwards, reads the
     * session and its member list back from the server.
     */
    @Test
    public void groupCreatedWithMembersIsReadBackByTheOtherUser() {
        String bob = newUser("Bob").getEntity().getId();
        CurrentUser ann = newUser("Ann");
        Session session = createGroup(ann, "Weekly");
        addMember(session, ann, EnumManage.GroupRole.master.toString());
        Got<SessionMember> added = new Got<>();
        session.getMembers().getRemote().sessionMemberAdd(bob, "Bob", "user", "", "active", "{}", added);
        added.ok();

        // The second user's account name is looked up in the server state, so the read below goes
        // through that user's own Sessions and not the owner's objects.
        CurrentUser asBob = login(server.state().user(bob).getString("account"));
        Got<Session> read = new Got<>();
        asBob.getSessions().getSessionBySessionId(session.getEntity().getId(), read);
        assertEquals("Weekly", read.ok().getEntity().getName());
        Got<List<SessionMember>> members = new Got<>();
        read.value.getMembers().getMembers(members);
        List<String> names = new ArrayList<>();
        for (SessionMember m : members.ok()) {
            names.add(m.getEntity().getName());
        }
        // The members must come back in the order they were added: the owner first, then the
        // second user.
        assertEquals("[Ann, Bob]", names.toString());
        // the caller's copy is its own
        members.value.clear();
        assertEquals(2, read.value.getMembers().getLocmemberList().size());
    }

    /**
     * Messages stored by one member reach the other through sync, and the sync cursor
     * (getMessageUpdateAt) only moves forward.
     */
    @Test
    public void messageStoredByOneIsSyncedByTheOtherWithTheCursorMovingOn() {
        CurrentUser bobUser = newUser("Bob");
        String bob = bobUser.getEntity().getId();
        CurrentUser ann = newUser("Ann");
        Session session = createGroup(ann, "Chat");
        addMember(session, ann, "master");
        Got<SessionMember> added = new Got<>();
        session.getMembers().getRemote().sessionMemberAdd(bob, "Bob", "user", "", "active", "{}", added);
        added.ok();
        Got<MessageModel> stored = new Got<>();
        // The owner stores a Mark message; the model returned by the server must carry the status
        // stored.
        session.getMessages().getRemote().store(session.getMessages().createMessage("{\"text\":\"hi\"}", MessageType.Mark, "1"), stored);
        assertEquals("stored", stored.ok().getEntity().getStatus());

        login(server.state().user(bob).getString("account"));
        Got<Session> read = new Got<>();
        Users.getInstance().getCurrentUser().getSessions().getRemote().getSession(session.getEntity().getId(), read);
        Messages messages = read.ok().getMessages();
        // A session just fetched by the second user has an empty cursor, and that empty cursor is
        // what the first sync is given.
        assertEquals("", messages.getMessageUpdateAt());
        Got<SyncMessagesModel> first = new Got<>();
        messages.getRemote().sync(true, null, messages.getMessageUpdateAt(), 50, first);
        assertEquals("{\"text\":\"hi\"}", first.ok().getMessageModels().get(0).getEntity().getContent());
        // After the sync the cursor equals the updatedAt of the single message received, so the
        // next sync starts after it.
        String cursor = messages.getMessageUpdateAt();
        assertEquals(first.value.getMessageModels().get(0).getEntity().getUpdatedAt(), cursor);

        Got<MessageModel> reply = new Got<>();
        // The second user replies through the same Messages object, so the cursor kept there is
        // the one the next sync uses.
        messages.getRemote().store(messages.createMessage("{\"text\":\"yes\"}", MessageType.Mark, "2"), reply);
        reply.ok();
        Got<SyncMessagesModel> second = new Got<>();
        messages.getRemote().sync(true, null, messages.getMessageUpdateAt(), 50, second);
        // Only the reply comes back, not the first message again, and its sender is the second
        // user's id.
        assertEquals(1, second.ok().getMessageModels().size());
        assertEquals(bob, second.value.getMessageModels().get(0).getEntity().getSender());
        // The cursor is compared as a string and must now sort after the previous one.
        assertTrue(messages.getMessageUpdateAt().compareTo(cursor) > 0);
        // Both Mark messages are kept locally, so asking for marks after a date long before the
        // test yields two.
        assertEquals(2, messages.getMarksAfterTime("1990-01-01 00:00:00").size());
    }

    /**
     * Builds an entity with only type, name and parent id set. The parent id is the id of the
     * folder the item belongs in, and the same id is later passed to getChildFiles to list it.
     */
    private static UserFileEntity file(String type, String name, String parentId) {
        UserFileEntity entity = new UserFileEntity();
        entity.setType(type);
        entity.setName(name);
        entity.setParentId(parentId);
        return entity;
    }

    /**
     * Keeps list order, so the assertions that compare toString() check order as well as content.
     */
    private static List<String> names(List<UserFileModel> models) {
        List<String> names = new ArrayList<>();
        for (UserFileModel m : models) {
            names.add(m.getEntity().getName());
        }
        return names;
    }

    /**
     * Pulls the server's user-file list into the UserFiles object. The getChild* and
     * getUserFileById calls that follow are only checked after such a sync.
     */
    private void syncFiles(UserFiles files) {
        Got<Object> synced = new Got<>();
        files.getRemote().sync(synced.callback());
        synced.ok();
    }

    /**
     * A folder and a file inside it are added, then the file is renamed and moved to the top level
     * in one update, then deleted, with a sync before each check.
     */
    @Test
    public void userFilesFollowAddRenameMoveAndDelete() {
        UserFiles files = newUser("Ann").getUserFiles();
        Got<UserFileEntity> folder = new Got<>();
        // The folder must exist first, because its id from the callback is the parent of the file
        // added next.
        files.getRemote().addUserFile(file("folder", "Docs", ""), folder);
        Got<UserFileEntity> added = new Got<>();
        files.getRemote().addUserFile(file("file", "a.pdf", folder.ok().getId()), added);
        added.ok();
        syncFiles(files);
        // getChildFolders lists folders only, so the top level shows just Docs, while the file
        // appears under the folder's id.
        assertEquals("[Docs]", names(files.getChildFolders("")).toString());
        assertEquals("[a.pdf]", names(files.getChildFiles(folder.value.getId())).toString());

        // The entity is taken from the local store after the sync, renamed and given the top-level
        // parent, then sent in a single updateUserFile call.
        UserFileEntity entity = files.getUserFileById(added.value.getId());
        entity.setName("b.pdf");
        entity.setParentId("");
        Got<UserFileEntity> updated = new Got<>();
        files.getRemote().updateUserFile(entity, updated);
        updated.ok();
        syncFiles(files);
        assertEquals("[]", names(files.getChildFiles(folder.value.getId())).toString());
        // getChildFiles returns folders as well as files: the top level now holds Docs and the
        // moved b.pdf, in that order.
        assertEquals("[Docs, b.pdf]", names(files.getChildFiles("")).toString());

        Got<Object> deleted = new Got<>();
        files.getRemote().deleteUserFile(entity, deleted.callback());
        deleted.ok();
        syncFiles(files);
        assertEquals("[Docs]", names(files.getChildFiles("")).toString());
    }

    @Test
    public void briefcaseFileAddedThenCleared() {
        TempFiles temp = newUser("Ann").getTempFiles();
        TempFileEntity entity = new TempFileEntity();
        entity.setType("file");
        entity.setName("note.txt");
        entity.setParentId("");
        Got<TempFileEntity> added = new Got<>();
        temp.getRemote().addTempFile(entity, added);
        added.ok();
        Got<Object> synced = new Got<>();
        temp.getRemote().sync(synced.callback());
        synced.ok();
        assertEquals("note.txt", temp.getChildFiles("").get(0).getEntity().getName());

        Got<Object> cleared = new Got<>();
        temp.getRemote().deleteAllTempFile(cleared.callback());
        cleared.ok();
        Got<Object> again = new Got<>();
        temp.getRemote().sync(again.callback());
        again.ok();
        assertEquals(0, temp.getChildFiles("").size());
    }

    @Test
    public void attachmentUploadedComesBackWithTheSameBytes() throws Exception {
        CurrentUser ann = newUser("Ann");
        File local = new File(AppContext.getAppContext().getCacheDir(), "photo.png");
        // A 70000-byte file with a repeating pattern: any byte lost, doubled or moved makes the
        // final array comparison fail.
        byte[] bytes = new byte[70000];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 31);
        }
        Files.write(local.toPath(), bytes);

        // The upload is registered for the local path, and AppData hands back the
        // AsyncMultiPartPost kept under that same path.
        FileSrv.getInstance().uploadMessagesFile(AppContext.getAppContext(), ann.getToken(), "https://attachment.galtavio.com/v1/attachments", local.getPath());
        AsyncMultiPartPost post = AppData.getInstance().getPost(local.getPath());
        final Got<String> reply = new Got<>();
        // The reply to the post is the server's JSON record of the stored attachment, parsed into
        // MessageFileReturn; its file name must be the local one.
        post.execute();
        post.setCallBackMsg(new AsyncMultiPartPost.CallBackMsg() {
            @Override
            public void msg(String msg) {
                reply.onSuccess(msg);
            }
        });
        MessageFileReturn stored = MessageFileReturn.parse(new Json(reply.ok()));
        assertEquals("photo.png", stored.getFileName());

        // The download address joins the attachment service's base with getMD5FileUrl(id, md5) of
        // the stored record.
        String url = "https://attachment.galtavio.com/v1/" + MessageFileReturn.getMD5FileUrl(stored.getId(), stored.getMd5());
        // AsyncMultiPartGet saves the download into the cache path under the given name and passes
        // the saved path to its callback, and that path is read back for the byte comparison.
        AsyncMultiPartGet get = new AsyncMultiPartGet(ann.getToken(), url, Config.CACHE_PATH_FILE, "photo.png");
        final Got<String> saved = new Got<>();
        get.setCallBackMsg(new AsyncMultiPartGet.CallBackMsg() {
            @Override
            public void msg(String path) {
                saved.onSuccess(path);
            }
        });
        get.execute();
        assertArrayEquals(bytes, Files.readAllBytes(new File(saved.ok()).toPath()));
    }

    @Test
    public void blankWhiteboardHasPageZeroInItsOwnSession() {
        CurrentUser ann = newUser("Ann");
        Got<WhiteBoadEntity> made = new Got<>();
        ann.getWhiteBoard().getRemote().createBlankWb(made);
        WhiteBoadEntity board = made.ok();
        assertTrue(board.getName().endsWith(".wb"));
        assertEquals("0", server.state().whiteboard(board.getId()).getJSONArray("pages").getJSONObject(0).getString("index"));
        assertEquals("[" + ann.getEntity().getId() + "]", server.state().memberUserIds(board.getChannelId()).toString());
    }

    /**
     * Whiteboard failures reach the Got's failure path: first before any user is created in this
     * test, then when only the page request is refused.
     */
    @Test
    public void whiteboardCreationFailureReachesTheCaller() {
        // The current user is re-initialised and nobody is logged in yet, and both creation calls
        // are expected to report 401.
        Users.getInstance().getCurrentUser().initCurrentUser();
        Got<WhiteBoadEntity> made = new Got<>();
        Users.getInstance().getCurrentUser().getWhiteBoard().getRemote().addWhiteboard("x.wb", made);
        assertEquals(401, made.failed());
        Got<WhiteBoadEntity> blank = new Got<>();
        Users.getInstance().getCurrentUser().getWhiteBoard().getRemote().createBlankWb(blank);
        assertEquals(401, blank.failed());

        // the board is made, its first page is refused
        CurrentUser ann = newUser("Ann");
        // The refusal covers every path under /v1/whiteboards/ with status 500. With it in place,
        // createBlankWb must pass the 500 on.
        refuse("/v1/whiteboards/", 500, "refused");
        try {
            Got<WhiteBoadEntity> pageless = new Got<>();
            ann.getWhiteBoard().getRemote().createBlankWb(pageless);
            assertEquals(500, pageless.failed());
        } finally {
            // The route is removed in finally, so the refusal ends here even if the assertion
            // fails.
            server.unroute("/v1/whiteboards/");
        }
    }
}
