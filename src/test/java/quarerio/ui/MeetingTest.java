/*
 * Tests meetings end to end through the app's screens against the stub server, with Ann as
 * organiser and Bob as member. Meetings are made in one of two ways: by driving the booking screen
 * (openBooking, book, meetingOfAnn, meetingOfAnnWithBob), or straight in the server state
 * (conference). Tests then open the main screen, the meeting list, the details or the meeting
 * home, and check views, toasts and the server's stored sessions, members and messages. newest()
 * returns whichever user newUser or login made current last. Some tests route a server path to
 * their own handler to fail or delay its answers.
 */
package quarerio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pritero.quarerio.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import quarerio.ServerTestBase;
import quarerio.manage.CurrentUser;
import quarerio.manage.EnumManage;
import quarerio.db.SessionMemberDb;
import quarerio.model.Session;
import quarerio.model.UserConversation;
import quarerio.ui.activity.AVCallMeetingActivity;
import quarerio.ui.activity.MainActivity;
import quarerio.ui.activity.MeetingDetailActivity;
import quarerio.ui.activity.MeetingDetailEditActivity;
import quarerio.ui.activity.MeetingListActivity;
import quarerio.ui.activity.MeetingMainActivity;
import quarerio.ui.activity.MeetingMembersActivity;
import quarerio.ui.activity.MeetingMembersStartActivity;
import quarerio.ui.activity.MeetingStartActivity;
import quarerio.ui.activity.SessionStartActivity;
import quarerio.ui.activity.StoreageFileSelectActivity;
import quarerio.ui.fragment.MeetingRoomFragment;

/** Meetings of two users, A organiser and B, through the screens, on the stub server. */
public class MeetingTest extends ServerTestBase {

    /**
     * Kept so that backToMain can pause and resume this same main screen.
     */
    private ActivityController<MainActivity> mainScreen;
    private MainActivity main;
    // the current user is one object, logged in again as each: these are the accounts
    private String ann;
    /**
     * Account names used by login to switch the current user between the two.
     */
    private String bob;

    // ---------------------------------------------------------------------------------------------
    // what the users do

    @Test
    public void bookMeetingShowsInMeetingsTab() {
        newUser("Ann");
        // With no name entered, tapping OK must only show a toast.
        MeetingStartActivity start = openBooking();
        // an empty name is refused before anything is sent
        start.findViewById(R.id.modify_meetingok).performClick();
        assertEquals("请输入会议名", ShadowToast.getTextOfLatestToast());

        ((EditText) start.findViewById(R.id.modify_textname)).setText("Weekly");
        // The 15th of next month always lies in the future, so the time check does not refuse it;
        // pickDay looks for it under that month's title.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.MONTH, 1);
        day.set(Calendar.DAY_OF_MONTH, 15);
        pickDay(start, day);
        start.findViewById(R.id.ll_start_time).performClick();
        Dialog time = ShadowDialog.getLatestDialog();
        ((NumberPicker) time.findViewById(R.id.picker_hour)).setValue(9);
        ((NumberPicker) time.findViewById(R.id.picker_minute)).setValue(30);
        time.findViewById(R.id.dialog_right).performClick();
        settle();
        assertEquals("09:30", text(start, R.id.modify_texttime));
        start.findViewById(R.id.modify_meetingok).performClick();
        settle();

        // The booking is Ann's only conversation on the server. Its extend JSON holds startTime as
        // year-month-day hour:minute:second, here the 15th at 09:30:00 of the chosen month.
        String extend = server.state().conversationsOf(newest().getEntity().getId()).get(0).getString("extend");
        assertEquals(String.format("%tY-%<tm-15 09:30:00", day), JSON.parseObject(extend).getString("startTime"));
        // The tab shows the new meeting only after the resume that backToMain triggers.
        backToMain();
        assertEquals(list("Weekly"), meetingTitles());
    }

    @Test
    public void addedMemberSeesMeetingAfterSync() {
        meetingOfAnnWithBob("Weekly");
        login(bob);
        // Bob's main screen is opened after he logs in, so his meetings tab loads the meeting he
        // was invited to.
        openMain();
        assertEquals(list("Weekly"), meetingTitles());
    }

    @Test
    public void bothOpenDetails() {
        meetingOfAnnWithBob("Weekly");
        // The same checks run for both accounts; user == ann compares the very string stored by
        // meetingOfAnn, which the loop takes from that field.
        for (String user : new String[]{ann, bob}) {
            login(user);
            openMain();
            MeetingDetailActivity detail = openDetails(0);
            assertEquals("Weekly", text(detail, R.id.tv_textname));
            assertEquals("Ann", text(detail, R.id.modify_textcreate));
            assertEquals("Ann,Bob", text(detail, R.id.modify_textplay));
            // only the organiser may edit
            assertEquals(user == ann, detail.getActionBar().getCustomView().findViewById(R.id.tv_right_oper).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void organiserEditsAndMemberSeesIt() {
        meetingOfAnnWithBob("Weekly");
        openMain();
        MeetingDetailActivity detail = openDetails(0);
        // The edit button starts MeetingDetailEditActivity for a result; the test opens that
        // screen itself with the same intent.
        detail.getActionBar().getCustomView().findViewById(R.id.tv_right_oper).performClick();
        Intent editIntent = shadowOf(detail).getNextStartedActivityForResult().intent;
        MeetingDetailEditActivity edit = open(MeetingDetailEditActivity.class, editIntent);
        ((EditText) edit.findViewById(R.id.modify_textname)).setText("Monthly");
        ((EditText) edit.findViewById(R.id.modify_textcontext)).setText("Budget");
        // a past start time is refused: the rename is still to be told with the next save
        Calendar day = Calendar.getInstance();
        day.add(Calendar.YEAR, -1);
        // A day one year back with 10:45 puts the start in the past.
        pickTime(edit, day, 10, 45);
        edit.getActionBar().getCustomView().findViewById(R.id.tv_right_oper).performClick();
        assertEquals("开始时间必须大于当前时间", ShadowToast.getTextOfLatestToast());
        day = Calendar.getInstance();
        day.add(Calendar.MONTH, 1);
        day.set(Calendar.DAY_OF_MONTH, 20);
        pickTime(edit, day, 10, 45);
        edit.getActionBar().getCustomView().findViewById(R.id.tv_right_oper).performClick();
        settle();
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        // RESULT_OK is what tells the details screen that an edit was saved.
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        login(bob);
        openMain();
        View row = meetingList().getAdapter().getView(0, null, meetingList());
        // Bob's row text begins with the rename notice, which names Ann and the new name.
        assertTrue(((TextView) row.findViewById(R.id.tv_context)).getText().toString().startsWith("Ann将会议更名为Monthly,"));
        MeetingDetailActivity seen = openDetails(0);
        assertEquals("Monthly", text(seen, R.id.tv_textname));
        assertEquals("Budget", text(seen, R.id.tv_textcontext));
        // stored in the booking's form, which the tab reads
        assertEquals(String.format("%tY-%<tm-20 10:45:00", day), text(seen, R.id.modify_texttime));
    }

    /** Picks the day and time in the edit screen's date and time dialogs. */
    private static void pickTime(Activity edit, Calendar day, int hour, int minute) {
        // The time field first opens a DatePickerDialog. Confirming it opens a TimePickerDialog,
        // and settle lets that dialog appear before it is read as the latest dialog.
        edit.findViewById(R.id.modify_texttime).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void membersScreenMarksOrganiser() {
        // Ann leaves the invite, then adds Bob from the members screen of the meeting home
        String id = meetingOfAnn("Weekly").getStringExtra("sessionId");
        MeetingMainActivity home = openHome(id);
        home.findViewById(R.id.ll_add_members).performClick();
        MeetingMembersActivity members = open(MeetingMembersActivity.class, started());
        ListView list = (ListView) members.findViewById(R.id.lv_meetingmembers);
        // Row 1 is the second fixed entry, 添加成员; it starts the contact picker for a result.
        list.performItemClick(null, 1, 0);
        Intent add = shadowOf(members).getNextStartedActivityForResult().intent;
        SessionStartActivity picker = open(SessionStartActivity.class, add);
        pickContact(picker, "Bob");
        // The picker's result code is passed back with no data intent.
        shadowOf(members).receiveResult(add, shadowOf(picker).getResultCode(), null);
        settle();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_contact_name)).getText().toString());
        }
        // Two fixed entries come first, then the members, with the organiser marked (发起人).
        assertEquals(list("微信好友", "添加成员", "Ann(发起人)", "Bob"), names);
    }

    @Test
    public void deleteByLongPressLeavesList() {
        newUser("Ann");
        book("Weekly");
        backToMain();
        assertEquals(list("Weekly"), meetingTitles());
        ListView list = meetingList();
        // The long-click listener is called directly on row 0, and the first choice of the options
        // dialog it opens is tapped; afterwards the tab must be empty.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        Dialog options = ShadowDialog.getLatestDialog();
        ListView choices = (ListView) options.findViewById(R.id.dialog_options);
        choices.performItemClick(null, 0, 0);
        settle();
        assertEquals(list(), meetingTitles());
        // With no meetings, the empty-state view next to the list (in the same parent) becomes
        // visible.
        assertEquals(View.VISIBLE, ((View) list.getParent()).findViewById(R.id.noconversation).getVisibility());
    }

    @Test
    public void meetingHomeShowsUploadsAndEnds() throws Exception {
        String id = meetingOfAnnWithBob("Weekly");
        // the organiser has opened the meeting (what the call screen does for the master)
        Got<Session> got = new Got<>();
        newest().getSessions().getSessionBySessionId(id, got);
        Session session = got.ok();
        // The session's close flag is cleared and saved remotely, so the server holds the meeting
        // as open before the home screen loads.
        session.getEntity().getSessionExtendEntity().setClose(false);
        Got<Session> opened = new Got<>();
        session.getSessions().getRemote().sessionUpdate(session, false, opened);
        opened.ok();

        MeetingMainActivity home = openHome(id);
        assertEquals("Weekly", text(home, R.id.text_title));
        // Before any upload: two members and no files.
        assertEquals("2人", text(home, R.id.tv_members_num));
        assertEquals("全部(0)", text(home, R.id.tv_meeting_files_num));

        // The file is written to external storage so the storage picker lists it; the test taps
        // the picker's last row and expects that row to be this file.
        File file = new File(Environment.getExternalStorageDirectory(), "agenda.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("agenda".getBytes("UTF-8"));
        }
        home.findViewById(R.id.tv_meeting_addfile).performClick();
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        StoreageFileSelectActivity select = open(StoreageFileSelectActivity.class, pick);
        ListView files = (ListView) select.findViewById(R.id.lv_files);
        files.performItemClick(null, files.getAdapter().getCount() - 1, 0);
        // The picker's result code and intent are handed back to the home screen. The file count
        // reaching 1 shows the upload is done, and the server then holds one file message for the
        // meeting.
        shadowOf(home).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        awaitTrue(() -> "全部(1)".equals(text(home, R.id.tv_meeting_files_num)));
        assertEquals(1, server.state().messagesAfter(newest().getEntity().getId(), id, "", 100).stream()
                .filter(m -> "file".equals(m.getString("type"))).count());

        assertEquals(View.VISIBLE, home.findViewById(R.id.tv_meeting_finish).getVisibility());
        home.findViewById(R.id.tv_meeting_finish).performClick();
        // Ending asks for confirmation in an alert. After confirming, the home screen finishes and
        // the server's extend for the session has close set to true.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(home.isFinishing());
        assertTrue(JSON.parseObject(server.state().session(newest().getEntity().getId(), id).getString("extend")).getBooleanValue("close"));
    }

    @Test
    public void meetingListOpensConference() {
        String id = meetingOfAnnWithBob("Weekly");
        login(bob);
        openMain();
        MeetingListActivity meetings = open(MeetingListActivity.class);
        ListView list = (ListView) meetings.findViewById(R.id.lv_conversation);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Weekly", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_title)).getText().toString());
        // The list screen starts the call screen directly and passes the session id as channelId.
        list.performItemClick(null, 0, 0);
        Intent call = started();
        assertEquals(AVCallMeetingActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(id, call.getStringExtra("channelId"));
    }

    @Test
    public void meetingListEntryWhoseMeetingCannotBeReadOpensNothing() {
        String bobId = newUser("Bob").getEntity().getId();
        bob = newest().getEntity().getAccount();
        String id = conference(newUser("Ann").getEntity().getId(), "Weekly", bobId);
        // The session read of this meeting returns 404, so Bob's list still shows the entry, but
        // tapping it must start no activity.
        refuse("/v1/sessions/" + id, 404, "gone");
        login(bob);
        syncConversations();
        ListView list = (ListView) open(MeetingListActivity.class).findViewById(R.id.lv_conversation);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        assertNull(started());
    }

    @Test
    public void meetingListReturnedToWhileItLoadsShowsTheNewLoad() throws Exception {
        String bobId = newUser("Bob").getEntity().getId();
        bob = newest().getEntity().getAccount();
        String annId = newUser("Ann").getEntity().getId();
        final String x = conference(annId, "X", bobId);
        // the server answers the first two reads of X when each is let go
        final AtomicInteger reads = new AtomicInteger();
        // Read n waits on letGo[min(n, 1)]: the first read waits on letGo[0] and every later read
        // on letGo[1], each for up to 15 seconds before it answers anyway.
        final CountDownLatch[] letGo = {new CountDownLatch(1), new CountDownLatch(1)};
        String me = login(bob).getEntity().getId();
        server.route("/v1/sessions/" + x, ex -> {
            // Requests under this path other than the session read itself (such as its members)
            // are answered without waiting.
            boolean session = ex.getRequestURI().getPath().equals("/v1/sessions/" + x);
            if (session) {
                int n = reads.getAndIncrement();
                try {
                    letGo[Math.min(n, 1)].await(15, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            // The session comes from the server state as Bob (me) sees it; members come from the
            // state without that.
            byte[] body = JSON.toJSONString(session ? server.state().session(me, x) : server.state().members(x)).getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        syncConversations();
        // setup takes the list screen through resume; its first load is held at the first read of
        // X.
        ActivityController<MeetingListActivity> screen = Robolectric.buildActivity(MeetingListActivity.class).setup();
        awaitTrue(() -> reads.get() == 1);
        // the user is away while Y comes, and back while X is still being read
        final String y = conference(annId, "Y", bobId);
        syncConversations();
        // Pausing and resuming starts a second load while the first is still held.
        screen.pause().resume();
        // The wait ends once the second read of X has begun and Y's members are stored locally for
        // Bob, so the second load will include Y.
        awaitTrue(() -> reads.get() == 2 && SessionMemberDb.query(me, y).size() > 0);
        settle();
        ListView list = (ListView) screen.get().findViewById(R.id.lv_conversation);
        // The older load is released first and shows only X; the newer load, released next, must
        // leave both X and Y on screen.
        letGo[0].countDown();
        awaitTrue(() -> list.getAdapter().getCount() == 1);
        letGo[1].countDown();
        awaitTrue(() -> list.getAdapter().getCount() == 2);
        // No progress dialog from either load may still be showing.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown.isShowing());
        }
    }

    private void syncConversations() {
        Got<List<UserConversation>> synced = new Got<>();
        // Syncs the current user's conversations with the server, so later screens find them
        // locally.
        newest().getUserConversations().getRemote().sync(synced);
        synced.ok();
    }

    // ---------------------------------------------------------------------------------------------
    // rules these rest on

    @Test
    public void defaultTimeAt23IsMidnightOfNextDay() {
        TimeZone zone = TimeZone.getDefault();
        // a zone where it is now about 23:30
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // offset is the number of minutes to add to UTC so that local time is 23:30. The
        // difference is wrapped into 0..1439, and anything above 720 is moved to the negative
        // side. For example, at 14:00 UTC, 1410 − 840 = 570, so +9:30; at 02:00 UTC, 1410 − 120 =
        // 1290, which becomes −150, so −2:30.
        int offset = ((23 * 60 + 30 - utc.get(Calendar.HOUR_OF_DAY) * 60 - utc.get(Calendar.MINUTE)) % 1440 + 1440) % 1440;
        if (offset > 720) {
            offset -= 1440;
        }
        // SimpleTimeZone takes its offset in milliseconds, hence the factor of 60000.
        TimeZone.setDefault(new SimpleTimeZone(offset * 60000, "late"));
        try {
            newUser("Ann");
            book("Late");
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.add(Calendar.DATE, 1);
            String extend = server.state().conversationsOf(newest().getEntity().getId()).get(0).getString("extend");
            // Booking with the default day and time at about 23:30 local must store midnight at
            // the start of the next day.
            assertEquals(String.format("%tY-%<tm-%<td 00:00:00", tomorrow), JSON.parseObject(extend).getString("startTime"));
        } finally {
            // The real default zone is put back even when the test fails, so other tests run in
            // it.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void syncLoadsEveryNewMeetingOfTheTab() {
        String bobId = newUser("Bob").getEntity().getId();
        bob = newest().getEntity().getAccount();
        String annId = newUser("Ann").getEntity().getId();
        String z = conference(annId, "Z", bobId);
        String x = conference(annId, "X", bobId);
        login(bob);
        openMain();
        // Z was created before X, yet the tab lists X above Z.
        assertEquals(list("X", "Z"), meetingTitles());
        // then Bob is added to Y, and X has news: the sync lists X, Y, Z with Y alone not held here
        conference(annId, "Y", bobId);
        // A message in X gives it news, so X stays first and Y is added between X and Z.
        server.state().storeMessage(annId, x, "m1", "hi", "text");
        openMain();
        assertEquals(list("X", "Y", "Z"), meetingTitles());
    }

    @Test
    public void meetingWhoseMembersCannotBeFetchedIsNotAskedForAgainAndAgain() {
        String bobId = newUser("Bob").getEntity().getId();
        bob = newest().getEntity().getAccount();
        String annId = newUser("Ann").getEntity().getId();
        String x = conference(annId, "X", bobId);
        conference(annId, "Z", bobId);
        final AtomicInteger asked = new AtomicInteger();
        // Every members fetch of X fails with a 500 and no body (a length of −1); asked counts the
        // fetches.
        server.route("/v1/sessions/" + x + "/members", ex -> {
            asked.incrementAndGet();
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        login(bob);
        openMain();
        // X is left out of the tab. After settling, the fetch count must not grow, so the failure
        // is not retried on its own.
        assertEquals(list("Z"), meetingTitles());
        int n = asked.get();
        assertTrue(n > 0);
        settle();
        assertEquals(n, asked.get());
    }

    @Test
    public void refusedJoinClosesDetailsProgress() {
        bob = newUser("Bob").getEntity().getAccount();
        String annId = newUser("Ann").getEntity().getId();
        // The meeting has only Ann as a member, so opening its details makes Bob try to join.
        final String id = conference(annId, "Weekly");
        server.route("/v1/sessions/" + id + "/members", ex -> {
            // GET of the members list succeeds; any other method on it, such as the join, gets a
            // 403 with a JSON code and message.
            boolean read = ex.getRequestMethod().equals("GET");
            byte[] body = (read ? JSON.toJSONString(server.state().members(id)) : "{\"code\":403,\"message\":\"refused\"}").getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(read ? 200 : 403, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        login(bob);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MeetingDetailActivity.class);
        intent.putExtra("channelId", id);
        open(MeetingDetailActivity.class, intent);
        // After the refused join, the failure toast must be shown and the latest dialog, the
        // progress dialog, must no longer be showing.
        assertEquals("获取会议详情失败", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    // ---------------------------------------------------------------------------------------------
    // helpers

    interface Check {
        boolean ok();
    }

    /**
     * Unlike until in FilesTestBase, this settles between checks without sleeping, and fails with
     * an assertion after 15 seconds.
     */
    private static void awaitTrue(Check check) {
        long end = System.currentTimeMillis() + 15000;
        while (!check.ok()) {
            assertTrue("not reached", System.currentTimeMillis() < end);
            settle();
        }
    }

    private static List<String> list(String... items) {
        // Builds an ArrayList, so assertEquals against the title lists compares them element by
        // element.
        List<String> l = new ArrayList<>();
        for (String s : items) {
            l.add(s);
        }
        return l;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static CurrentUser newest() {
        return quarerio.manage.Users.getInstance().getCurrentUser();
    }

    /** A and B, contacts of each other; A books the meeting and invites B from the dialog that follows. */
    private String meetingOfAnnWithBob(String name) {
        Intent inviteIntent = meetingOfAnn(name);
        MeetingMembersStartActivity invite = open(MeetingMembersStartActivity.class, inviteIntent);
        pickContact(invite, "Bob");
        // Confirming the pick closes the invite screen, and the server then holds two members: Ann
        // and Bob.
        assertTrue(invite.isFinishing());
        String id = inviteIntent.getStringExtra("sessionId");
        assertEquals(2, server.state().members(id).size());
        return id;
    }

    /** A and B, contacts of each other; A books the meeting: the intent of the invite that follows. */
    private Intent meetingOfAnn(String name) {
        // Bob is created first and Ann last, so Ann is current when the booking is made.
        String bobId = newUser("Bob").getEntity().getId();
        bob = newest().getEntity().getAccount();
        ann = newUser("Ann").getEntity().getAccount();
        Got<Session> p2p = new Got<>();
        // Looking up Ann's p2p session with Bob before booking; the member pickers later expect
        // Bob as their first contact.
        newest().getSessions().getSessionByTargetId(bobId, EnumManage.SessionType.p2p.toString(), p2p);
        p2p.ok();
        MeetingStartActivity start = book(name);
        // Tapping the negative button of the dialog shown after booking closes the booking screen
        // and starts the invite screen, whose intent carries the new sessionId.
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
        assertTrue(start.isFinishing());
        Intent inviteIntent = started();
        assertEquals(MeetingMembersStartActivity.class.getName(), inviteIntent.getComponent().getClassName());
        return inviteIntent;
    }

    /** Picks the contact on a member picker and confirms. */
    private static void pickContact(Activity picker, String name) {
        ListView contacts = (ListView) picker.findViewById(R.id.lv_conversation);
        // The contact must be the picker's first item; only that row is ever tapped.
        assertEquals(name, contacts.getAdapter().getItem(0));
        contacts.performItemClick(null, 0, 0);
        picker.getActionBar().getCustomView().findViewById(R.id.tv_right_oper).performClick();
        settle();
    }

    /** A meeting that the organiser booked elsewhere, with the members given. */
    private String conference(String organiser, String name, String... members) {
        JSONObject in = new JSONObject();
        in.put("name", name);
        in.put("type", "group");
        // extend takes the shape of the booking screen's JSON: a conference with a fixed future
        // start, close set to true, and video.
        in.put("extend", "{\"type\":\"conference\",\"name\":\"" + name + "\",\"mode\":1,\"startTime\":\"2030-01-01 10:00:00\",\"remark\":\"\",\"close\":true,\"openType\":\"video\"}");
        String id = server.state().createSession(organiser, in).getString("id");
        // The organiser is stored as master;speaker under the name Ann, and every member as user
        // under the name Bob, whatever their ids.
        server.state().addMember(id, organiser, "Ann", "master;speaker", "", "active", "{}");
        for (String member : members) {
            server.state().addMember(id, member, "Bob", "user", "", "active", "{}");
        }
        return id;
    }

    /** The main screen of the current user, on its meetings tab. */
    private MainActivity openMain() {
        // Each call builds a new controller and takes it through resume; the later settle lets the
        // tabs load.
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainScreen.get();
        settle();
        return main;
    }

    /** Back on the main screen (its meetings tab syncs on resume). */
    private void backToMain() {
        // Pausing and resuming the same screen makes the meetings tab sync again.
        mainScreen.pause().resume();
        settle();
    }

    /** The booking screen, from the "+" of the meetings tab. */
    private MeetingStartActivity openBooking() {
        openMain();
        // The "+" in the action bar of the meetings tab must start MeetingStartActivity; the test
        // opens it with that intent.
        main.getActionBar().getCustomView().findViewById(R.id.right_add).performClick();
        Intent book = started();
        assertEquals(MeetingStartActivity.class.getName(), book.getComponent().getClassName());
        return open(MeetingStartActivity.class, book);
    }

    /** Books a meeting with the name alone (its default day and time). */
    private MeetingStartActivity book(String name) {
        MeetingStartActivity start = openBooking();
        ((EditText) start.findViewById(R.id.modify_textname)).setText(name);
        // Only the name is set, so the booking uses the screen's default day and time.
        start.findViewById(R.id.modify_meetingok).performClick();
        settle();
        return start;
    }

    /** The meeting home of the current user. */
    private MeetingMainActivity openHome(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MeetingMainActivity.class);
        intent.putExtra("sessionId", id);
        return open(MeetingMainActivity.class, intent);
    }

    /** From the meetings tab: the meeting's call screen, then its details ("会议信息"). */
    private MeetingDetailActivity openDetails(int row) {
        ListView list = meetingList();
        list.performItemClick(null, row, 0);
        Intent call = started();
        assertEquals(AVCallMeetingActivity.class.getName(), call.getComponent().getClassName());
        // Tapping a meeting opens its call screen first; the details are reached from its details
        // link.
        AVCallMeetingActivity screen = open(AVCallMeetingActivity.class, call);
        screen.findViewById(R.id.text_deailmeeting).performClick();
        Intent detail = started();
        assertEquals(MeetingDetailActivity.class.getName(), detail.getComponent().getClassName());
        return open(MeetingDetailActivity.class, detail);
    }

    private ListView meetingList() {
        // The meetings list lives in the main screen's MeetingRoomFragment; a missing fragment
        // fails as an assertion.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MeetingRoomFragment) {
                return (ListView) f.getView().findViewById(R.id.lv_conversation);
            }
        }
        throw new AssertionError("no meetings tab");
    }

    /** The titles the meetings tab shows, row by row. */
    private List<String> meetingTitles() {
        ListView list = meetingList();
        List<String> titles = new ArrayList<>();
        // A hidden list counts as no titles, whatever its adapter still holds.
        if (list.getVisibility() != View.VISIBLE) {
            return titles;
        }
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row's view is built from the adapter and its tv_title text is read.
            titles.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.tv_title)).getText().toString());
        }
        return titles;
    }

    private static View find(View view, String text) {
        // Depth-first search for the first TextView with this exact text that also has a click
        // listener, so labels that show the same number are skipped.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text) && view.hasOnClickListeners()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the day in the calendar of the booking screen. */
    private static void pickDay(Activity screen, Calendar day) {
        // The calendar's first child holds a flat sequence. Each TextView is a month title (year,
        // 年, month, 月), and the views after it, up to the next title, are that month's days.
        ViewGroup months = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.pickerView)).getChildAt(0);
        String title = day.get(Calendar.YEAR) + "年" + (day.get(Calendar.MONTH) + 1) + "月";
        boolean inMonth = false;
        for (int i = 0; i < months.getChildCount(); i++) {
            View child = months.getChildAt(i);
            if (child instanceof TextView) {
                // Only views after the wanted month's title are searched, so the same day number
                // in another month is never tapped.
                inMonth = ((TextView) child).getText().toString().equals(title);
            } else if (inMonth) {
                View cell = find(child, String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
                if (cell != null) {
                    cell.performClick();
                    return;
                }
            }
        }
        // Neither the month nor the day was found among the calendar's children.
        throw new AssertionError("no day " + title + day.get(Calendar.DAY_OF_MONTH));
    }
}
