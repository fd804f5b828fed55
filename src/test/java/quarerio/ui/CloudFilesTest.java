/*
 * Exercises the files tab of the main screen on Robolectric against the test server. Folders are
 * made, local files uploaded, and files renamed, moved, deleted, forwarded and opened. Each step
 * is awaited first in the server's user-file records and then in the tab's rows. upload answers
 * the storage picker's intent directly with a chosen LocalFileEntity, and await polls the server
 * until a record with the given name appears. Started screens are checked by class name from
 * started() and, where their behaviour matters, opened from that same intent.
 */
package quarerio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.galtavio.utils.Json;
import com.pritero.quarerio.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import quarerio.entities.LocalFileEntity;
import quarerio.ui.activity.AVCallMeetingActivity;
import quarerio.ui.activity.ChatActivity;
import quarerio.ui.activity.ChooseSessionActivity;
import quarerio.ui.activity.MoreImageBrowseActivity;
import quarerio.ui.activity.MoveFilesActivity;
import quarerio.ui.activity.StoreageFileSelectActivity;

/** The files tab of the main screen: folders, uploads, rename, move, delete, whiteboards, opening files. */
public class CloudFilesTest extends FilesTestBase {
    /** The user picks the local file in StoreageFileSelectActivity. */
    private void upload(File file) {
        // The tab must start the storage picker, and its intent is answered with RESULT_OK and a
        // one-item list under the localFileEntity extra; settle then lets the upload run.
        menu("上传文件");
        Intent pick = started();
        assertEquals(StoreageFileSelectActivity.class.getName(), pick.getComponent().getClassName());
        LocalFileEntity picked = new LocalFileEntity();
        picked.setFilePath(file.getPath());
        ArrayList<LocalFileEntity> choice = new ArrayList<>();
        choice.add(picked);
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("localFileEntity", choice));
        settle();
    }

    /**
     * Polls until the user's files on the server hold a record of that name, then returns it.
     */
    private JSONObject await(final String name) {
        final String me = ann.getEntity().getId();
        until(() -> serverFile(false, me, name) != null);
        return serverFile(false, me, name);
    }

    @Test
    public void folderUploadRenameMoveDelete() throws Exception {
        final ListView files = filesTab();
        final String me = ann.getEntity().getId();
        menu("新建文件夹");
        edit("Plans");
        // Folder ids are kept so later checks can tell which folder a file landed in.
        String plans = await("Plans").getString("id");
        menu("新建文件夹");
        edit("Archive");
        String archive = await("Archive").getString("id");
        assertEquals("folder", serverFile(false, me, "Archive").getString("type"));

        until(() -> row(files, "Plans") >= 0);
        tap(files, "Plans");
        // Uploading while Plans is open puts the file there: its parentId is the Plans id, and its
        // size is the 11 bytes of "first notes".
        upload(localFile("notes.txt", "first notes"));
        JSONObject notes = await("notes.txt");
        assertEquals(plans, notes.getString("parentId"));
        assertEquals(11, notes.getIntValue("size"));

        until(() -> row(files, "notes.txt") >= 0);
        longPress(files, "notes.txt");
        option("重命名");
        // Only the base name is typed and the extension is kept, giving minutes.txt in the same
        // folder.
        edit("minutes");
        assertEquals(plans, await("minutes.txt").getString("parentId"));
        // the rename has reached the local store (the move screen reads the file from there)
        until(() -> ann.getUserFiles().getUserFileById(notes.getString("id")).getName().equals("minutes.txt"));

        until(() -> row(files, "minutes.txt") >= 0);
        longPress(files, "minutes.txt");
        option("移动");
        Intent move = started();
        assertEquals(MoveFilesActivity.class.getName(), move.getComponent().getClassName());
        // The move screen is opened from the intent the tab started. Choosing Archive and
        // confirming with the action-bar control must change the file's parentId on the server and
        // close the screen.
        MoveFilesActivity mover = open(MoveFilesActivity.class, move);
        tap(list(mover), "Archive");
        mover.getActionBar().getCustomView().findViewById(R.id.tv_right_oper).performClick();
        until(() -> archive.equals(serverFile(false, me, "minutes.txt").getString("parentId")));
        until(mover::isFinishing);

        // back to the top through the folder trail, then into Archive
        ((LinearLayout) fragment().getView().findViewById(R.id.layout_file_folder)).getChildAt(0).performClick();
        until(() -> row(files, "Archive") >= 0);
        tap(files, "Archive");
        until(() -> row(files, "minutes.txt") >= 0);
        longPress(files, "minutes.txt");
        option("删除");
        until(() -> serverFile(false, me, "minutes.txt") == null);
        until(() -> row(files, "minutes.txt") < 0);
    }

    @Test
    public void uploadOfAMissingFileIsRefused() {
        filesTab();
        // The path is in the cache directory but was never written, so the upload is refused with
        // a toast and nothing reaches the server.
        upload(new File(main.getCacheDir(), "gone.pdf"));
        assertEquals("文件不能为空", ShadowToast.getTextOfLatestToast());
        settle();
        assertTrue(serverFiles(false, ann.getEntity().getId()).isEmpty());
    }

    @Test
    public void newWhiteboardIsAFileWithItsBoardAndPage() {
        filesTab();
        // A new whiteboard is a file whose name gains .wb and whose type is whiteboard.
        menu("新建白板");
        edit("Sketch");
        JSONObject file = await("Sketch.wb");
        assertEquals("whiteboard", file.getString("type"));
        // The file's extend names the board, the board has exactly one page, and the file's url
        // carries the board id.
        Json extend = new Json(file.getString("extend"));
        JSONObject board = server.state().whiteboard(extend.getStr("whiteboardId"));
        assertEquals(1, board.getJSONArray("pages").size());
        assertTrue(file.getString("url").contains("whiteboardId=" + board.getString("id")));
    }

    @Test
    public void imageAndPdfOpenFromTheFilesTab() {
        final ListView files = filesTab();
        // The records are made on the server and only appear in the tab after syncFiles.
        JSONObject image = cloudFile("photo.jpg", "jpg", 5);
        JSONObject pdf = cloudFile("report.pdf", "pdf", 7);
        String pdfId = pdf.getString("id");
        cloudFile("notes", "", 3).remove("type"); // a file the server gives no type
        fragment().syncFiles();
        until(() -> row(files, "report.pdf") >= 0);
        assertTrue(row(files, "notes") >= 0);

        // An image opens the image browser with its url first in imgurls, and the browser does not
        // close itself.
        tap(files, "photo.jpg");
        Intent browse = started();
        assertEquals(MoreImageBrowseActivity.class.getName(), browse.getComponent().getClassName());
        assertEquals(image.getString("url"), browse.getStringArrayListExtra("imgurls").get(0));
        assertFalse(open(MoreImageBrowseActivity.class, browse).isFinishing());

        // A PDF opens the meeting screen instead. The whiteboardUrl query carries the file id
        // prefixed with F as key, then md5, name and the file's url, and the screen's web view
        // loads that same url.
        tap(files, "report.pdf");
        Intent board = started();
        assertEquals(AVCallMeetingActivity.class.getName(), board.getComponent().getClassName());
        String url = board.getStringExtra("whiteboardUrl");
        assertTrue(url, url.contains("key=F" + pdfId + "&md5=md5-report.pdf&name=report.pdf&url=" + pdf.getString("url")));
        AVCallMeetingActivity shown = open(AVCallMeetingActivity.class, board);
        // no meeting behind it: the screen stays, showing the document's whiteboard page
        assertFalse(shown.isFinishing());
        assertEquals(url, shadowOf(findWeb(shown.getWindow().getDecorView())).getLastLoadedUrl());
    }

    @Test
    public void fileIsForwardedIntoTheChosenConversation() {
        String bob = newUser("Bob").getEntity().getId();
        ann = newUser("Ann");
        // The conversation between the two users exists and holds one message, so the chooser
        // lists exactly one row.
        String p2p = server.state().p2p(bob, ann.getEntity().getId()).getString("id");
        server.state().storeMessage(bob, p2p, "m1", "{\"text\":\"hi Ann\"}", "text");
        final ListView files = filesTab();
        cloudFile("plan.pdf", "pdf", 9);
        fragment().syncFiles();
        until(() -> row(files, "plan.pdf") >= 0);
        longPress(files, "plan.pdf");
        option("转发给联系人");
        Intent choose = started();
        assertEquals(ChooseSessionActivity.class.getName(), choose.getComponent().getClassName());
        ChooseSessionActivity chooser = open(ChooseSessionActivity.class, choose);
        final ListView conversations = (ListView) chooser.findViewById(R.id.lv_conversation);
        until(() -> conversations.getCount() == 1);
        conversations.performItemClick(null, 0, 0);
        until(chooser::isFinishing);

        // The forwarded file is the newest message of that conversation, of type file, with the
        // file name in its JSON content; after it the chat screen opens on the same session.
        List<JSONObject> messages = server.state().messagesAfter(bob, p2p, "", 10);
        JSONObject forwarded = messages.get(messages.size() - 1);
        assertEquals("file", forwarded.getString("type"));
        assertEquals("plan.pdf", new Json(forwarded.getString("content")).getStr("name"));
        Intent chat = started();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(p2p, chat.getStringExtra("sessionid"));
    }
}
