/*
 * Covers documents end to end on Robolectric against the test server: PDF and Word viewing, page
 * comments, file messages, documents opened or shared from other apps, and meeting whiteboards and
 * work pages in web views. Most tests build a group with group, store an uploaded PDF in it as an
 * encrypted file message with fileMessage, and open it the way the meeting's files grid does,
 * through tapInFiles. A file's comments live in a session of their own, whose id the comment
 * screen carries in its sessionid extra. as switches the logged-in user between steps, until pumps
 * the main looper until an asynchronous result shows, and refuse makes chosen server paths fail so
 * error handling can be checked.
 */
package quarerio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pritero.quarerio.R;
import com.y2w.uikit.customcontrols.listview.PullToRefreshListView;
import com.y2w.uikit.utils.StringUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import quarerio.Bridge.PushBaiduReceiver;
import quarerio.ServerTestBase;
import quarerio.db.MessageDb;
import quarerio.db.ShareFileSessionDb;
import quarerio.entities.MessageEntity;
import quarerio.entities.TempFileEntity;
import quarerio.manage.CurrentUser;
import quarerio.manage.EnumManage;
import quarerio.manage.Users;
import quarerio.model.MessageModel;
import quarerio.model.Session;
import quarerio.model.SessionMember;
import quarerio.model.UserConversation;
import quarerio.model.messages.MessageCrypto;
import quarerio.model.messages.MessageType;
import quarerio.ui.activity.AVCallMeetingActivity;
import quarerio.ui.activity.ChatActivity;
import quarerio.ui.activity.ChooseSessionActivity;
import quarerio.ui.activity.ConversationActivity;
import quarerio.ui.activity.FileCommentActivity;
import quarerio.ui.activity.FileMessageListActivity;
import quarerio.ui.activity.MeetingWhiteboardlActivity;
import quarerio.ui.activity.TempFilesActivity;
import quarerio.ui.activity.OpenDocFileActivity;
import quarerio.ui.activity.PdfBrowseActivity;
import quarerio.ui.adapter.MeetingFileAdapter;
import quarerio.ui.dialog.Y2wDialog;
import quarerio.ui.fragment.WhiteboardFragment;
import quarerio.ui.fragment.WorkFragment;

/** Documents: the PDF viewer, its comments, file messages, documents from other apps, meeting whiteboards. */
public class DocumentTest extends ServerTestBase {

    /** Runs the main looper, its clock moving on, until the condition holds. */
    static void until(String what, Callable<Boolean> condition) {
        // Gives each condition up to 20 seconds of wall time before failing with its description.
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("never: " + what);
                }
                // Each round moves the main looper's clock on by 100 ms so posted and delayed work
                // runs, then sleeps 10 ms so background threads can progress.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // Exceptions from the condition become AssertionErrors. fail's own AssertionError is
            // an Error, not an Exception, so it passes through this catch unchanged.
            throw new AssertionError(e);
        }
    }

    /** A PDF of blank A4 pages. */
    static byte[] pdf(int pages) {
        // Object 1 is the catalog, object 2 the page tree, and objects from 3 up are one page
        // each. With 2 pages, Kids reads "3 0 R 4 0 R " and Count is 2; with 0 pages both are
        // empty.
        StringBuilder kids = new StringBuilder();
        StringBuilder objects = new StringBuilder();
        for (int i = 0; i < pages; i++) {
            kids.append(3 + i).append(" 0 R ");
            objects.append(3 + i).append(" 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] >> endobj\n");
        }
        // ISO-8859-1 keeps each character to one byte, so the same page count always yields the
        // same bytes.
        return ("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n2 0 obj << /Type /Pages /Kids [" + kids
                + "] /Count " + pages + " >> endobj\n" + objects + "trailer << /Root 1 0 R >>\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * Writes into the app's cache directory, replacing any earlier file of that name.
     */
    static File localFile(String name, byte[] data) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
        return f;
    }

    /** A group of the current user (master) and the other user. */
    private Session group(CurrentUser owner, String other) {
        // The owner becomes master and the other user plain user; each display name is read from
        // the server's user record.
        Got<Session> created = new Got<>();
        owner.getSessions().getRemote().sessionCreate("Review", "private", EnumManage.SessionType.group.toString(), "", "true", "{}", created);
        Session session = created.ok();
        for (String id : new String[]{owner.getEntity().getId(), other}) {
            Got<SessionMember> added = new Got<>();
            session.getMembers().getRemote().sessionMemberAdd(id, server.state().user(id).getString("name"),
                    id.equals(other) ? "user" : "master", "", "active", "{}", added);
            added.ok();
        }
        return session;
    }

    /** Logs the user with that id in, as the current user. */
    private CurrentUser as(String id) {
        return login(server.state().user(id).getString("account"));
    }

    /** The PDF, uploaded, as a file message of the session. */
    private MessageEntity fileMessage(Session session, String name, int pages) {
        return fileMessage(session, name, pages, "https://attachment.galtavio.com/v1/");
    }

    /** The same, its address relative to the attachment host when base is "", as other clients send it. */
    private MessageEntity fileMessage(Session session, String name, int pages, String base) {
        // The attachment is placed straight into the server state, with its id and md5 forming the
        // message's src.
        JSONObject a = server.state().addAttachment(name, "application/pdf", pdf(pages));
        String src = base + "attachments/" + a.getString("id") + "/" + a.getString("md5");
        // One timestamp string is used both inside the encrypted content and as createMessage's
        // third argument.
        String ts = "" + System.currentTimeMillis();
        Got<MessageModel> stored = new Got<>();
        session.getMessages().getRemote().store(session.getMessages().createMessage(
                MessageCrypto.getInstance().encryFile(src, "", "", 0, 0, name, "" + a.getLongValue("size"), ts), MessageType.File, ts), stored);
        return stored.ok().getEntity();
    }

    /** Taps the file in the meeting's files grid, as MeetingMainActivity shows it, and opens what it starts. */
    private PdfBrowseActivity openFromFiles(CurrentUser user, Session session) {
        Intent next = tapInFiles(user, session);
        assertEquals(PdfBrowseActivity.class.getName(), next.getComponent().getClassName());
        return open(PdfBrowseActivity.class, next);
    }

    /** What a tap on the session's first file in the meeting's files grid starts. */
    private Intent tapInFiles(CurrentUser user, Session session) {
        // getMessageFileAll is awaited before MessageDb.queryFiledAll is read, so the adapter is
        // given this session's file messages.
        Got<Session> mine = new Got<>();
        user.getSessions().getSessionBySessionId(session.getEntity().getId(), mine);
        Got<List<MessageModel>> files = new Got<>();
        mine.ok().getMessages().getMessageFileAll(files);
        files.ok();
        // A bare activity hosts the adapter's row views; the click on rela_context is what the
        // meeting's grid reacts to.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MeetingFileAdapter adapter = new MeetingFileAdapter(host);
        adapter.setFileMessages(MessageDb.queryFiledAll(user.getEntity().getId(), session.getEntity().getId()));
        adapter.getView(0, null, new FrameLayout(host)).findViewById(R.id.rela_context).performClick();
        Intent[] next = new Intent[1];
        // The intent is passed out through a one-element array because the lambda can only capture
        // effectively final locals.
        until("a screen is started", () -> (next[0] = started()) != null);
        return next[0];
    }

    @Test
    public void whiteboardMessageOpensItsBoardInTheMeeting() {
        String bob = newUser("Bob").getEntity().getId();
        CurrentUser ann = newUser("Ann");
        Session session = group(ann, bob);
        String ts = "" + System.currentTimeMillis();
        Got<MessageModel> stored = new Got<>();
        // The message names board wb7 in this session. Tapping it opens the meeting screen, whose
        // page url ends with that channel and board.
        session.getMessages().getRemote().store(session.getMessages().createMessage(MessageCrypto.getInstance().encryWhiteBoard(
                session.getEntity().getId(), "wb7", "Sketch", "", "normal", ts), MessageType.Whiteboard, ts), stored);
        stored.ok();

        Intent board = tapInFiles(ann, session);
        assertEquals(AVCallMeetingActivity.class.getName(), board.getComponent().getClassName());
        AVCallMeetingActivity meeting = open(AVCallMeetingActivity.class, board);
        String url = shadowOf(findWeb(meeting.getWindow().getDecorView())).getLastLoadedUrl();
        assertTrue(url, url.endsWith("channelId=" + session.getEntity().getId() + "&whiteboardId=wb7"));
    }

    @Test
    public void videoAndAudioInTheMeetingFilesPlayFromTheAttachmentHostWithTheToken() {
        String bob = newUser("Bob").getEntity().getId();
        CurrentUser ann = newUser("Ann");
        // Each row holds the file name, its MIME type and the extra under which the started screen
        // carries the play address. Every loop makes a new group, so the tapped first file is this
        // one.
        for (String[] media : new String[][]{{"clip.mp4", "video/mp4", "videopath"}, {"talk.mp3", "audio/mpeg", "audiopath"}}) {
            Session session = group(ann, bob);
            JSONObject a = server.state().addAttachment(media[0], media[1], new byte[]{1, 2, 3});
            // The src is relative, as other clients send it; the assertion expects the attachment
            // host put in front of it and the token appended.
            String src = "attachments/" + a.getString("id") + "/" + a.getString("md5");
            String ts = "" + System.currentTimeMillis();
            Got<MessageModel> stored = new Got<>();
            session.getMessages().getRemote().store(session.getMessages().createMessage(
                    MessageCrypto.getInstance().encryFile(src, "", "", 0, 0, media[0], "3", ts), MessageType.File, ts), stored);
            stored.ok();
            // the relative address is played from the attachment host, with the user's token
            assertEquals("https://attachment.galtavio.com/v1/" + src + "?access_token=" + ann.getToken(),
                    tapInFiles(ann, session).getStringExtra(media[2]));
        }
    }

    /**
     * The page pager is shared by the PDF and Word viewers, so both are checked through it.
     */
    private static ViewPager pager(Activity a) {
        return (ViewPager) a.findViewById(R.id.vp_image_viewPager);
    }

    @Test
    public void pdfFromAFileMessageOpensAndPagesThrough() {
        String bob = newUser("Bob").getEntity().getId();
        CurrentUser ann = newUser("Ann");
        Session session = group(ann, bob);
        fileMessage(session, "plan.pdf", 3);

        PdfBrowseActivity viewer = openFromFiles(ann, session);
        until("the pages are built", () -> pager(viewer).getAdapter() != null);
        assertEquals(3, pager(viewer).getAdapter().getCount());
        // Item 2 is the third page, so the index label reads 3/3. The page image's pool-url tag
        // ends in _2.png, which is the zero-based page number.
        pager(viewer).setCurrentItem(2);
        settle();
        assertEquals("3/3", ((TextView) viewer.findViewById(R.id.tv_image_index)).getText().toString());
        // the page is drawn from the downloaded PDF
        ImageView page = (ImageView) ((Fragment) ((FragmentPagerAdapter) pager(viewer).getAdapter()).getItem(2)).getView().findViewById(R.id.iv_preview);
        until("page 3 is drawn", () -> String.valueOf(page.getTag(R.id.image_pool_url)).endsWith("_2.png") && page.getDrawable() != null);
    }

    @Test
    public void pdfTheServerFindsNoPagesInLeavesNoOpeningDialog() {
        String bob = newUser("Bob").getEntity().getId();
        CurrentUser ann = newUser("Ann");
        Session session = group(ann, bob);
        // A PDF with no pages: the viewer gives up after retrying, shows a toast, and must not
        // leave a ProgressDialog showing.
        fileMessage(session, "empty.pdf", 0);
        openFromFiles(ann, session);
        until("the retries give up", () -> "打开失败，请重试！".equals(ShadowToast.getTextOfLatestToast()));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }

    /**
     * Both the viewer and the comment screen hold messageListView. Callers that may run before the
     * list is set up check for null first.
     */
    private static ListAdapter marks(Activity a) {
        return ((PullToRefreshListView) a.findViewById(R.id.messageListView)).getRefreshableView().getAdapter();
    }

    private static String markText(Activity a, int row) {
        // Builds the row's view into a throwaway FrameLayout and reads its text.
        return ((TextView) marks(a).getView(row, null, new FrameLayout(a)).findViewById(R.id.mark_context)).getText().toString();
    }

    /** Types a comment into the viewer's bar and sends it. */
    private static void comment(PdfBrowseActivity viewer, String text) {
        // Sending waits for the normal input bar to be visible before the text is typed.
        until("the comment bar is up", () -> viewer.findViewById(R.id.ll_message_normal).getVisibility() == View.VISIBLE);
        ((EditText) viewer.findViewById(R.id.et_input)).setText(text);
        viewer.findViewById(R.id.ib_send).performClick();
    }

    private static FileCommentActivity comments(PdfBrowseActivity viewer) {
        // The viewer's chat button starts the comment screen, which is opened from that intent.
        viewer.findViewById(R.id.ib_chat).performClick();
        Intent next = started();
        assertEquals(FileCommentActivity.class.getName(), next.getComponent().getClassName());
        return open(FileCommentActivity.class, next);
    }

    @Test
    public void commentOnPageOneIsSeenInTheCommentsAndByTheOtherUser() {
        String bob = newUser("Bob").getEntity().getId();
        CurrentUser ann = newUser("Ann");
        Session session = group(ann, bob);
        fileMessage(session, "plan.pdf", 2);

        PdfBrowseActivity viewer = openFromFiles(ann, session);
        comment(viewer, "Check the figures");
        until("the comment is listed under the file", () -> marks(viewer).getCount() == 1);
        FileCommentActivity list = comments(viewer);
        until("the comments are loaded", () -> marks(list) != null && marks(list).getCount() == 1);
        assertEquals("Check the figures", markText(list, 0));
        // The row's page label names page one, the page the viewer showed when the comment was
        // sent.
        assertEquals("第1页", ((TextView) marks(list).getView(0, null, new FrameLayout(list)).findViewById(R.id.tv_pageid)).getText().toString());

        // The other member opens the same file through their own session copy and sees the comment
        // the server now holds.
        PdfBrowseActivity bobs = openFromFiles(as(bob), session);
        until("Bob sees Ann's comment", () -> marks(bobs) != null && marks(bobs).getCount() == 1);
        assertEquals("Check the figures", markText(bobs, 0));
    }

    @Test
    public void ownCommentIsDeletedAndOnlyOwnOffersDelete() {
        String bob = newUser("Bob").getEntity().getId();
        CurrentUser ann = newUser("Ann");
        String annId = ann.getEntity().getId();
        Session session = group(ann, bob);
        fileMessage(session, "plan.pdf", 1);
        PdfBrowseActivity viewer = openFromFiles(ann, session);
        comment(viewer, "Wrong page");
        until("the comment is listed", () -> marks(viewer).getCount() == 1);

        FileCommentActivity bobs = comments(openFromFiles(as(bob), session));
        until("Bob's list is loaded", () -> marks(bobs) != null && marks(bobs).getCount() == 1);
        // Only the author is offered deletion: a long-press on someone else's comment must open no
        // Y2wDialog.
        marks(bobs).getView(0, null, new FrameLayout(bobs)).performLongClick();
        assertFalse("no delete on another's comment", ShadowDialog.getLatestDialog() instanceof Y2wDialog);

        FileCommentActivity list = comments(openFromFiles(as(annId), session));
        until("Ann's list is loaded", () -> marks(list) != null && marks(list).getCount() == 1);
        marks(list).getView(0, null, new FrameLayout(list)).performLongClick();
        ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_options);
        // The dialog's first option deletes the comment.
        options.performItemClick(null, 0, 0);
        until("the comment leaves the list", () -> marks(list).getCount() == 0);
        // on the server it is now a notice of the deletion
        String marksId = list.getIntent().getStringExtra("sessionid");
        // The first stored message of the comment session is read back. Its type is System and its
        // content is the deletion notice.
        JSONObject stored = server.state().messagesAfter(annId, marksId, "", 10).get(0);
        assertEquals(MessageType.System, stored.getString("type"));
        assertEquals("Ann删除了一条消息", stored.getString("content"));

        // a deletion the server refuses leaves the comment as it was
        PdfBrowseActivity anns = openFromFiles(as(annId), session);
        comment(anns, "Right page");
        until("the second comment is listed", () -> marks(anns).getCount() == 1);
        FileCommentActivity again = comments(anns);
        until("the list is loaded again", () -> marks(again) != null && marks(again).getCount() == 1);
        // The refusal covers the message paths under the comment session, so the delete request
        // fails with the text refused, which the screen shows as a toast.
        refuse("/v1/sessions/" + marksId + "/messages/", 500, "refused");
        marks(again).getView(0, null, new FrameLayout(again)).performLongClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_options)).performItemClick(null, 0, 0);
        until("the refusal is shown", () -> "refused".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Right page", markText(again, 0));
    }

    @Test
    public void commentSentBeforeTheListLoadsStaysTypedAndOneTheServerRefusesIsReported() {
        String bob = newUser("Bob").getEntity().getId();
        CurrentUser ann = newUser("Ann");
        Session session = group(ann, bob);
        fileMessage(session, "plan.pdf", 1);
        PdfBrowseActivity viewer = openFromFiles(ann, session);
        comment(viewer, "First");
        until("the comment is listed", () -> marks(viewer).getCount() == 1);
        viewer.findViewById(R.id.ib_chat).performClick();
        Intent toList = started();

        // Bob taps send before his screen has fetched the comment session
        as(bob);
        // Only create() runs on this activity, opened as the other member with the owner's intent,
        // so the comment session has not been fetched when send is pressed.
        FileCommentActivity list = Robolectric.buildActivity(FileCommentActivity.class, toList).create().get();
        EditText input = (EditText) list.findViewById(R.id.et_input);
        input.setText("Too soon");
        list.findViewById(R.id.ib_send).performClick();
        // The text typed before loading finished stays in the box rather than being lost.
        assertEquals("Too soon", input.getText().toString());
        until("the comments are loaded", () -> marks(list) != null && marks(list).getCount() == 1);

        // the server refuses it now: Bob is told
        refuse("/v1/sessions/" + toList.getStringExtra("sessionid") + "/messages", 500, "down");
        list.findViewById(R.id.ib_send).performClick();
        until("the failure is shown", () -> "发送失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Taps the row of the list whose text holds the words, and opens the screen it starts, of that class. */
    private static <T extends Activity> T tapRow(ListView list, String words, Class<T> screen) {
        // Matches on the adapter item's toString(), not on the row's view. An empty words string
        // matches any row, so the first row is tapped.
        until("a row of " + words, () -> {
            for (int i = 0; i < list.getCount(); i++) {
                if (list.getAdapter().getItem(i).toString().contains(words)) {
                    list.performItemClick(null, i, i);
                    return true;
                }
            }
            return false;
        });
        // With a null screen only the tap is done, for callers that wait for the outcome
        // themselves.
        if (screen == null) {
            return null;
        }
        Intent[] next = new Intent[1];
        until("a screen is started", () -> (next[0] = started()) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return open(screen, next[0]);
    }

    @Test
    public void commentsOnAFileFromAnotherAppReachTheUserItIsForwardedTo() throws Exception {
        String bob = newUser("Bob").getEntity().getId();
        String ann = newUser("Ann").getEntity().getId();
        server.state().p2p(ann, bob);
        // The PDF arrives by ACTION_VIEW with a file uri, as another app would hand it over.
        PdfBrowseActivity viewer = open(PdfBrowseActivity.class, viewIntent(PdfBrowseActivity.class, localFile("minutes.pdf", pdf(2)), "application/pdf"));
        comment(viewer, "Ann on page one");
        until("Ann's comment is listed", () -> marks(viewer).getCount() > 0);
        settle();
        // settle lets the server's reply arrive, and the comment must still be listed just once.
        assertEquals("listed once, not again when stored", 1, marks(viewer).getCount());
        // goto_contact forwards the file; choosing the other member's conversation closes the
        // chooser.
        viewer.findViewById(R.id.goto_contact).performClick();
        ChooseSessionActivity chooser = open(ChooseSessionActivity.class, started());
        tapRow((ListView) chooser.findViewById(R.id.lv_conversation), "Bob", null);
        until("the file is forwarded", chooser::isFinishing);
        viewer.finish();

        as(bob);
        ChatActivity chat = tapRow((ListView) open(ConversationActivity.class).findViewById(R.id.lv_conversation), "Ann", ChatActivity.class);
        PdfBrowseActivity bobs = tapRow((ListView) chat.findViewById(R.id.lv_chat), "minutes.pdf", PdfBrowseActivity.class);
        until("Bob sees Ann's comment", () -> marks(bobs) != null && marks(bobs).getCount() == 1);
        assertEquals("Ann on page one", markText(bobs, 0));
        comment(bobs, "Bob agrees");
        until("Bob's comment is listed", () -> marks(bobs).getCount() == 2);
        bobs.finish();

        CurrentUser again = as(ann);
        Got<List<UserConversation>> synced = new Got<>();
        // Syncing the user conversations brings the comment session into the file-message list,
        // whose first row is tapped.
        again.getUserConversations().getRemote().sync(synced);
        synced.ok();
        PdfBrowseActivity anns = tapRow((ListView) open(FileMessageListActivity.class).findViewById(R.id.lv_filemessage), "", PdfBrowseActivity.class);
        until("Ann sees both comments", () -> marks(anns) != null && marks(anns).getCount() == 2);
        assertEquals("Bob agrees", markText(anns, 1));
        FileCommentActivity list = comments(anns);
        until("the comments are loaded", () -> marks(list) != null && marks(list).getCount() == 2);
        // Row 0 is the owner's own earlier comment, which is deleted, while the other member's
        // comment stays.
        marks(list).getView(0, null, new FrameLayout(list)).performLongClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_options)).performItemClick(null, 0, 0);
        until("Ann's comment leaves the list", () -> marks(list).getCount() == 1);
        // Reopening reads the list again, and only the other member's comment remains.
        FileCommentActivity reopened = comments(anns);
        until("the comments are loaded again", () -> marks(reopened) != null && marks(reopened).getCount() > 0);
        settle();
        assertEquals(1, marks(reopened).getCount());
        assertEquals("Bob agrees", markText(reopened, 0));

        // Ann answers: Bob's 文件消息 lists the file with it unread, and opens it with the comments that stand
        comment(anns, "Ann again");
        // The server must count one unread message for the other member before that member syncs.
        until("Ann's answer is stored", () -> server.state().conversationsOf(bob).toString().contains("\"unread\":1"));
        Got<List<UserConversation>> bobsList = new Got<>();
        as(bob).getUserConversations().getRemote().sync(bobsList);
        bobsList.ok();
        PdfBrowseActivity bobsAgain = tapRow((ListView) open(FileMessageListActivity.class).findViewById(R.id.lv_filemessage), "", PdfBrowseActivity.class);
        until("the comments are shown", () -> marks(bobsAgain) != null && marks(bobsAgain).getCount() > 1);
        settle();
        assertEquals(2, marks(bobsAgain).getCount());
        // Compared as sets, because the two remaining comments may be listed in either order.
        assertEquals(new HashSet<>(Arrays.asList("Bob agrees", "Ann again")), new HashSet<>(Arrays.asList(markText(bobsAgain, 0), markText(bobsAgain, 1))));
    }

    /**
     * An ACTION_VIEW intent with a file uri and MIME type, aimed by class at the given screen.
     */
    private static Intent viewIntent(Class<? extends Activity> screen, File file, String type) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), type).setClass(RuntimeEnvironment.getApplication(), screen);
    }

    @Test
    public void pdfFromAnotherAppIsUploadedToTheUsersFilesAndShown() throws Exception {
        String ann = newUser("Ann").getEntity().getId();
        File file = localFile("minutes.pdf", pdf(2));
        PdfBrowseActivity viewer = open(PdfBrowseActivity.class, viewIntent(PdfBrowseActivity.class, file, "application/pdf"));
        until("the pages are shown", () -> pager(viewer).getAdapter() != null);
        assertEquals(2, pager(viewer).getAdapter().getCount());
        // A file opened from outside shows the open-file bar.
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.ll_openfile).getVisibility());
        // Opening it also uploads it to the user's files: exactly one record, named after the file
        // and carrying the local file's MD5.
        List<JSONObject> files = server.state().filesAfter(false, ann, null, null, 100);
        assertEquals(1, files.size());
        assertEquals("minutes.pdf", files.get(0).getString("name"));
        assertEquals(StringUtil.getFileMD5(file), files.get(0).getString("md5"));
    }

    /** A Word file that states its page count. */
    static byte[] docx(int pages) throws Exception {
        // A zip with an empty document part and a properties part whose Pages element states the
        // count. In the test, docx(3) yields a pager of 3 items labelled 1/3.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("word/document.xml"));
        zip.write("<w:document/>".getBytes(StandardCharsets.UTF_8));
        zip.putNextEntry(new ZipEntry("docProps/app.xml"));
        zip.write(("<Properties><Pages>" + pages + "</Pages></Properties>").getBytes(StandardCharsets.UTF_8));
        zip.close();
        return bytes.toByteArray();
    }

    @Test
    public void wordFileFromAnotherAppShowsItsPagesAndNamesItsTypeToTheTv() throws Exception {
        String ann = newUser("Ann").getEntity().getId();
        File file = localFile("report.docx", docx(3));
        OpenDocFileActivity doc = open(OpenDocFileActivity.class, viewIntent(OpenDocFileActivity.class, file,
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document"));
        until("the pages are shown", () -> pager(doc).getAdapter() != null);
        assertEquals(3, pager(doc).getAdapter().getCount());
        assertEquals("1/3", ((TextView) doc.findViewById(R.id.tv_image_index)).getText().toString());
        assertEquals("report.docx", server.state().filesAfter(false, ann, null, null, 100).get(0).getString("name"));

        // with no TV yet, the TV button hands the page window to the device picker
        doc.findViewById(R.id.right_connect_tv).performClick();
        // The started intent's actionMessage JSON holds a tv object, whose gallery entry gives the
        // page type as word.
        JSONObject tv = JSON.parseObject(started().getStringExtra("actionMessage")).getJSONObject("tv");
        assertEquals("word", tv.getJSONArray("gallery").getJSONObject(0).getString("type"));

        // started with no file to view, it closes (and, finished in onCreate, is not resumed)
        assertTrue(Robolectric.buildActivity(OpenDocFileActivity.class).create().get().isFinishing());
    }

    @Test
    public void fileMessagesListTheCommentedFileWithItsUnreadCountAndOpenIt() {
        String bob = newUser("Bob").getEntity().getId();
        CurrentUser ann = newUser("Ann");
        String annId = ann.getEntity().getId();
        Session session = group(ann, bob);
        // An empty base makes the message's address relative, so the download below depends on the
        // viewer adding the host.
        fileMessage(session, "plan.pdf", 2, "");
        openFromFiles(as(bob), session).finish();
        PdfBrowseActivity viewer = openFromFiles(as(annId), session);
        comment(viewer, "See page one");
        until("the comment is listed", () -> marks(viewer).getCount() == 1);

        CurrentUser bobUser = as(bob);
        Got<List<UserConversation>> synced = new Got<>();
        bobUser.getUserConversations().getRemote().sync(synced);
        synced.ok();
        FileMessageListActivity files = open(FileMessageListActivity.class);
        ListView list = (ListView) files.findViewById(R.id.lv_filemessage);
        until("the file is listed", () -> list.getAdapter().getCount() == 1);
        // The row shows the file name, an unread badge of 1 and the newest comment as its content.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("plan.pdf", ((TextView) row.findViewById(R.id.tv_filemessage_name)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_filemessage_unread).getVisibility());
        assertEquals("1", ((TextView) row.findViewById(R.id.tv_filemessage_unread)).getText().toString());
        assertEquals("See page one", ((TextView) row.findViewById(R.id.message_content)).getText().toString());

        list.performItemClick(row, 0, 0);
        Intent[] next = new Intent[1];
        until("the file is opened", () -> (next[0] = started()) != null);
        assertEquals(PdfBrowseActivity.class.getName(), next[0].getComponent().getClassName());
        PdfBrowseActivity bobs = open(PdfBrowseActivity.class, next[0]);
        until("its pages are shown", () -> pager(bobs).getAdapter() != null);
        assertEquals(2, pager(bobs).getAdapter().getCount());
        until("with Ann's comment", () -> marks(bobs) != null && marks(bobs).getCount() == 1);
        // its relative address is completed to the attachment host's, from which the file downloads
        bobs.findViewById(R.id.file_down).performClick();
        File saved = new File(quarerio.common.Config.CACHE_PATH_FILE, "plan.pdf");
        // Success is checked by length against a fresh pdf(2), which always builds the same bytes.
        until("the file is downloaded", () -> saved.length() == pdf(2).length);
    }

    @Test
    public void fileMessagesRowRecycledForAnotherPhotoKeepsItsThumbnail() {
        String bob = newUser("Bob").getEntity().getId();
        String ann = newUser("Ann").getEntity().getId();
        String p2p = server.state().p2p(ann, bob).getString("id");
        JSONObject a = server.state().addAttachment("a.jpg", "image/jpeg", new byte[]{1, 2, 3});
        String src = "https://attachment.galtavio.com/v1/attachments/" + a.getString("id") + "/" + a.getString("md5");
        // The photo message gives the attachment's src and fileId a1, and a comment session tied
        // to that message holds one comment.
        String photo = server.state().storeMessage(ann, p2p, "m1", "{\"src\":\"" + src + "\",\"name\":\"a.jpg\",\"size\":\"3\",\"fileId\":\"a1\"}", "file").getString("id");
        server.state().storeMessage(ann, server.state().markSession(bob, photo, "a.jpg").getString("sessionId"), "m2", "{\"type\":\"text\",\"text\":\"nice\"}", "mark");
        // comments on a photo whose session names no file: its thumbnail stays the first one
        JSONObject in = new JSONObject();
        in.put("type", "group");
        in.put("name", "b.jpg");
        in.put("extend", "{\"type\":\"mark\"}");
        String other = server.state().createSession(ann, in).getString("id");
        server.state().addMember(other, bob, "Bob", "user", "", "active", "{}");
        server.state().storeMessage(ann, other, "m3", "{\"type\":\"text\",\"text\":\"ok\"}", "mark");

        Got<List<UserConversation>> synced = new Got<>();
        as(bob).getUserConversations().getRemote().sync(synced);
        synced.ok();
        ListView list = (ListView) open(FileMessageListActivity.class).findViewById(R.id.lv_filemessage);
        until("both photos are listed", () -> list.getAdapter().getCount() == 2);
        // The a.jpg row is located by name, so the test does not depend on list order.
        int first = ((UserConversation) list.getAdapter().getItem(0)).getEntity().getName().equals("a.jpg") ? 0 : 1;
        View row = list.getAdapter().getView(first, null, list);
        // The built row is passed back as convertView for the other photo, as a ListView recycles
        // rows.
        list.getAdapter().getView(1 - first, row, list);
        // Once a1's address is recorded, the recycled row's image tag must be the other
        // conversation's id, not the first photo's.
        until("the first photo's address is found", () -> ShareFileSessionDb.queryByFileId("a1") != null);
        settle();
        assertEquals(((UserConversation) list.getAdapter().getItem(1 - first)).getEntity().getId(),
                row.findViewById(R.id.img_context).getTag(R.id.image_pool_url));
    }

    @Test
    public void meetingFilesGetABlankWhiteboardAndABriefcaseFileBothListed() throws Exception {
        String bob = newUser("Bob").getEntity().getId();
        CurrentUser ann = newUser("Ann");
        Session meeting = group(ann, bob);
        TempFileEntity brief = new TempFileEntity();
        brief.setName("agenda.pdf");
        brief.setType("file");
        brief.setParentId("");
        // The briefcase file's extend gives 2048 bytes, which the meeting list shows as 2.00 KB
        // (2048 / 1024).
        brief.setUrl("https://attachment.galtavio.com/v1/attachments/1/abc");
        brief.setExtend("{\"size\":2048}");
        Got<TempFileEntity> added = new Got<>();
        ann.getTempFiles().getRemote().addTempFile(brief, added);
        added.ok();

        MeetingWhiteboardlActivity files = open(MeetingWhiteboardlActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MeetingWhiteboardlActivity.class).putExtra("sessionid", meeting.getEntity().getId()));
        ListView list = (ListView) files.findViewById(R.id.lv_meetingwhiteboards);
        // The add control opens the choices, and blank_wb creates the board that becomes the first
        // row.
        files.getActionBar().getCustomView().findViewById(R.id.right_add).performClick();
        files.findViewById(R.id.blank_wb).performClick();
        until("the whiteboard is listed", () -> list.getCount() == 1);

        files.findViewById(R.id.load_tempfile).performClick();
        Intent pick = started();
        TempFilesActivity briefcase = open(TempFilesActivity.class, pick);
        ListView briefs = (ListView) briefcase.findViewById(R.id.lv_files);
        until("the briefcase is listed", () -> briefs.getAdapter().getCount() == 1);
        briefs.performItemClick(null, 0, 0);
        // The briefcase's result is delivered back against the intent the meeting screen started,
        // so the file is sent into the meeting.
        shadowOf(files).receiveResult(pick, shadowOf(briefcase).getResultCode(), shadowOf(briefcase).getResultIntent());
        until("the file is listed too", () -> list.getCount() == 2);
        // the file's row, recycled for the whiteboard, drops the file's size
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("2.00 KB", ((TextView) row.findViewById(R.id.tv_content)).getText().toString());
        // Recycling the file's row for the whiteboard must clear the size text to empty.
        list.getAdapter().getView(0, row, list);
        assertEquals("", ((TextView) row.findViewById(R.id.tv_content)).getText().toString());

        // Stored in order: the whiteboard first, then the file, whose content keeps the size 2048
        // as a string.
        List<JSONObject> stored = server.state().messagesAfter(ann.getEntity().getId(), meeting.getEntity().getId(), "", 10);
        assertEquals(MessageType.Whiteboard, stored.get(0).getString("type"));
        assertEquals(MessageType.File, stored.get(1).getString("type"));
        assertEquals("2048", JSON.parseObject(stored.get(1).getString("content")).getString("size"));

        // a local file is uploaded, and sent at the attachment host's address
        files.findViewById(R.id.file_local).performClick();
        // The picker started by file_local is answered with a file uri, and the uploaded file
        // becomes the third message.
        shadowOf(files).receiveResult(started(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(localFile("minutes.txt", new byte[]{1, 2, 3}))));
        until("the local file is listed", () -> list.getCount() == 3);
        String src = JSON.parseObject(server.state().messagesAfter(ann.getEntity().getId(), meeting.getEntity().getId(), "", 10)
                .get(2).getString("content")).getString("src");
        // Its src must be an absolute address on the attachment host.
        assertTrue(src, src.startsWith("https://attachment.galtavio.com/v1/attachments/"));
    }

    @Test
    public void whiteboardPageLoadsAndAWbPushReachesItThroughTheBridge() {
        newUser("Ann");
        // hosted as the meeting screen hosts it, and given the page as openWhiteBoard gives it
        Activity meeting = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout box = new FrameLayout(meeting);
        box.setId(R.id.vp_whiteboard);
        meeting.setContentView(box);
        // A bare activity with a frame of id vp_whiteboard hosts the fragment.
        WhiteboardFragment board = WhiteboardFragment.newInstance(meeting, meeting, "whiteboard");
        meeting.getFragmentManager().beginTransaction().add(R.id.vp_whiteboard, board).commitNow();
        String page = "https://enterprise.galtavio.com/server.html#/whiteboard/index.html?channelId=5&whiteboardId=9";
        board.setreLoadUrl(page);
        // The web view sits two levels inside ll_webview; it must load the given page and expose
        // the androidmethods JavaScript interface.
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) meeting.findViewById(R.id.ll_webview)).getChildAt(0)).getChildAt(0);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        assertNotNull(shadowOf(web).getJavascriptInterface("androidmethods"));

        // The push JSON carries a wb payload as an escaped JSON string naming board 9, delivered
        // through the push receiver.
        Intent push = new Intent("com.baidu.android.pushservice.action.MESSAGE").setClass(meeting, PushBaiduReceiver.class)
                .putExtra("message_string", "{\"pns\":{\"msg\":\"\",\"payload\":{\"wb\":\"{\\\"type\\\":\\\"draw\\\",\\\"whiteboardId\\\":\\\"9\\\"}\"}}}");
        meeting.sendBroadcast(push);
        settle();
        // held until the page has loaded, then handed to its onmessage
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        // Finishing the load releases the waiting message as a javascript:onmessage call naming
        // receivePushMessage.
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        settle();
        String sent = shadowOf(web).getLastLoadedUrl();
        assertTrue(sent, sent.startsWith("javascript:onmessage(\"") && sent.contains("receivePushMessage") && sent.contains("whiteboardId"));
        // A link to board 10 on the same site must stay in the view.
        assertLinksOfOtherSitesGoToTheBrowser(web, "https://enterprise.galtavio.com/server.html#/whiteboard/index.html?channelId=5&whiteboardId=10");
    }

    /** A link on the page's own site loads in the bridged view; one to another site goes to the browser. */
    private static void assertLinksOfOtherSitesGoToTheBrowser(WebView web, String own) {
        // The own-site link becomes the last loaded url.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, own);
        assertEquals(own, shadowOf(web).getLastLoadedUrl());
        // The other-site link leaves that url unchanged and starts an ACTION_VIEW intent for the
        // link instead.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://elsewhere.example/page.html");
        assertEquals(own, shadowOf(web).getLastLoadedUrl());
        Intent browser = started();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://elsewhere.example/page.html", browser.getDataString());
    }

    @Test
    public void workPagesFileInputGetsThePickedFile() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout box = new FrameLayout(host);
        box.setId(R.id.vp_whiteboard);
        host.setContentView(box);
        WorkFragment work = WorkFragment.newInstance(host, host, "work");
        work.setFirstUrl("https://portal.example");
        host.getSupportFragmentManager().beginTransaction().add(R.id.vp_whiteboard, work).commitNow();
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) host.findViewById(R.id.ll_webview)).getChildAt(0)).getChildAt(0);
        Uri[][] got = new Uri[1][];
        // The page's file input reaches onShowFileChooser; the lambda stores whatever uris the
        // fragment passes back.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, value -> got[0] = value, null);
        // The fragment must start ACTION_GET_CONTENT for a result and hand the picked uri to the
        // waiting callback once the result arrives.
        Intent pick = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri picked = Uri.parse("file:///sdcard/notes.pdf");
        shadowOf(host).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertNotNull("the page got no answer", got[0]);
        assertEquals(picked, got[0][0]);
        assertLinksOfOtherSitesGoToTheBrowser(web, "https://portal.example/#/task/list.html");
    }

    @Test
    public void commentBarListsEachCommentOnceAsMoreArrive() {
        String bob = newUser("Bob").getEntity().getId();
        CurrentUser ann = newUser("Ann");
        Session session = group(ann, bob);
        fileMessage(session, "plan.pdf", 1);
        PdfBrowseActivity viewer = openFromFiles(ann, session);
        // Each comment is awaited before the next is sent, with at least n rows required after the
        // n-th.
        for (int i = 1; i <= 3; i++) {
            comment(viewer, "note " + i);
            int n = i;
            until(n + " comments listed", () -> marks(viewer).getCount() >= n);
        }
        settle();
        // After settling there are exactly three rows, none listed twice.
        assertEquals(3, marks(viewer).getCount());
    }

    /** The microphone: a recording, once stopped, leaves this clip in its file. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * Written to the recorder's output path when recording stops, so the uploaded attachment
         * can be compared byte for byte.
         */
        static final byte[] CLIP = "#!AMR\nvoice".getBytes(StandardCharsets.ISO_8859_1);

        @Implementation
        @Override
        protected void stop() {
            // The shadow's own stop runs first, before the file is written.
            super.stop();
            try {
                Files.write(new File(getOutputPath()).toPath(), CLIP);
            } catch (IOException e) {
                // stop() declares no checked exception, so an IOException is rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }
    }

    /** Taps the voice comment in that row of the list: the icon turns to stop once its clip plays. */
    private static void play(FileCommentActivity list, int row) {
        View voice = marks(list).getView(row, null, new FrameLayout(list)).findViewById(R.id.ll_message_voice);
        voice.performClick();
        ImageView icon = (ImageView) voice.findViewById(R.id.iv_message_voice_icon);
        // Playback has started once the icon is drawn from the stop drawable's resource.
        until("the voice comment in row " + row + " plays", () -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.voice_icon_otherside_stop);
    }

    @Test
    @Config(shadows = Microphone.class)
    public void voiceCommentIsUploadedAndEachVoiceCommentPlaysFromItsHost() throws Exception {
        String bob = newUser("Bob").getEntity().getId();
        CurrentUser ann = newUser("Ann");
        String annId = ann.getEntity().getId();
        Session session = group(ann, bob);
        fileMessage(session, "plan.pdf", 1);
        FileCommentActivity list = comments(openFromFiles(ann, session));
        String marksId = list.getIntent().getStringExtra("sessionid");
        // voice comments of another client: one with its clip's path on the attachment host, one in silk (played as its mp3),
        // and one with the clip's older absolute http address (played over https, as the token goes with it)
        JSONObject clip = server.state().addAttachment("bob.amr", "audio/amr", new byte[]{1, 2});
        JSONObject silk = server.state().addAttachment("bob.silk", "audio/silk", new byte[]{3, 4});
        JSONObject mark = JSON.parseObject(MessageCrypto.getInstance().encryMark("audio", list.getIntent().getStringExtra("fileId"), 0,
                "attachments/" + clip.getString("id") + "/" + clip.getString("md5"), "", true));
        // The JSONObject is edited between stores, and each store sends its state at that moment.
        server.state().storeMessage(bob, marksId, "v1", mark.toJSONString(), MessageType.Mark);
        mark.put("url", "attachments/" + silk.getString("id") + "/" + silk.getString("md5"));
        mark.put("ext", "silk");
        server.state().storeMessage(bob, marksId, "v2", mark.toJSONString(), MessageType.Mark);
        mark.put("url", "http://attachment.galtavio.com/v1/attachments/" + clip.getString("id") + "/" + clip.getString("md5"));
        mark.remove("ext");
        server.state().storeMessage(bob, marksId, "v3", mark.toJSONString(), MessageType.Mark);

        // Ann holds the record button (it times the hold on the wall clock) and lets go
        list.findViewById(R.id.ib_keybord_voice).performClick();
        View record = list.findViewById(R.id.rb_voice);
        // Down and up are separate touch events; until here waits on the system clock, not on any
        // app state.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        long held = System.currentTimeMillis() + 1500;
        until("the button is held", () -> System.currentTimeMillis() > held);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 1500, MotionEvent.ACTION_UP, 1, 1, 0));
        until("the voice comment is listed", () -> marks(list).getCount() == 4);
        // The fourth stored message is the recorded comment. Its url path "/v1/attachments/ID/MD5"
        // splits into "", v1, attachments, ID, MD5, so path[3] is the attachment id and path[4]
        // its md5.
        String url = JSON.parseObject(server.state().messagesAfter(annId, marksId, "", 10).get(3).getString("content")).getString("url");
        String[] path = Uri.parse(url).getPath().split("/");
        assertTrue(Arrays.equals(Microphone.CLIP, server.state().attachmentBytes(path[3])));

        String token = "?access_token=" + ann.getToken();
        // ShadowMediaPlayer is given media info for each address that will be played, each with
        // the token. The amr clip serves v1 and v3, the silk clip is played as its mp3 from the
        // document service, and the recorded clip has its own address.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://attachment.galtavio.com/v1/attachments/" + clip.getString("id") + "/" + clip.getString("md5") + token), new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://doc2pi.galtavio.com/v1/documents/" + silk.getString("md5") + "/mp3" + token), new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://attachment.galtavio.com/v1/attachments/" + path[3] + "/" + path[4] + token), new ShadowMediaPlayer.MediaInfo());
        // Rows 0 to 3 are the three marks from the other member and the new recording.
        for (int row = 0; row < 4; row++) {
            play(list, row);
        }
    }
}
