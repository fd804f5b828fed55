/*
 * Exercises the meeting, call, TV-device and audio screens under Robolectric against the test
 * server from ServerTestBase. One user is logged in as the app's phone user through onPhone or
 * login. The other users talk through their own IMClient links, whose incoming messages are
 * queued, so a test can both read the av and tv commands the phone sends and send its own. Waiting
 * is done by pumping the main looper with settle() until a condition holds or 15 seconds pass.
 * bookMeeting takes the current user as owner, so tests register Ann, the owner, after the others.
 * After each test the meeting screen's timer is cancelled, the screens' static instances are
 * cleared and every IM connection is closed.
 */
package quarerio.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.android.pushservice.PushMessageReceiver;
import com.galtavio.imlib.IMClient;
import com.galtavio.imlib.IMSession;
import com.pritero.quarerio.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import quarerio.ServerTestBase;
import quarerio.base.AppContext;
import quarerio.base.AppData;
import quarerio.manage.CurrentUser;
import quarerio.manage.EnumManage;
import quarerio.manage.Users;
import quarerio.model.Session;
import quarerio.model.SessionMember;
import quarerio.model.messages.MessageFileReturn;

/** Meetings and calls, each played on one user's phone with the other side on its own IM link. */
public class MeetingCallTest extends ServerTestBase {
    /**
     * Every IMClient opened by link(), kept so that disconnect() can close each one after the
     * test.
     */
    private final List<IMClient> links = new ArrayList<>();
    /**
     * The phone user from the latest onPhone or direct login; it stays null in tests that log
     * nobody in, which disconnect() checks before closing its IM bridge.
     */
    private CurrentUser phone;

    /** A user as registered (the app keeps one CurrentUser, which the next login takes over). */
    private static class Who {
        /**
         * Copied in the constructor, so a Who keeps naming its own user after a later registration
         * or login has taken over the shared CurrentUser.
         */
        final String id, name, account, token, appKey;

        Who(CurrentUser user) {
            id = user.getEntity().getId();
            name = user.getEntity().getName();
            account = user.getEntity().getAccount();
            token = user.getToken();
            appKey = user.getAppKey();
        }
    }

    /**
     * Registers the user and takes the snapshot at once, before the next registration replaces the
     * current user.
     */
    private Who who(String name) {
        return new Who(newUser(name));
    }

    // the phone plays what it is given (the ring, an audio file) as 65 s of sound
    @Before
    public void playableMedia() {
        // MediaInfo takes a duration of 65000 ms and a preparation delay of 0, so preparing
        // finishes at once and the audio screen can show 01:05 as the length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
    }

    // the screens a test leaves open are no part of the next run of the app (nor is their clock)
    @After
    public void forgetScreens() throws Exception {
        // The timer is read by reflection because the field is private. It is cancelled before the
        // static reference is cleared, since nothing could reach it afterwards.
        if (AVCallMeetingActivity.avCallMeetingActivity != null) {
            Field timer = AVCallMeetingActivity.class.getDeclaredField("timer");
            timer.setAccessible(true);
            if (timer.get(AVCallMeetingActivity.avCallMeetingActivity) != null) {
                ((java.util.Timer) timer.get(AVCallMeetingActivity.avCallMeetingActivity)).cancel();
            }
        }
        // Cleared so that a later test in the same JVM does not find the previous screens through
        // these static fields.
        AVCallMeetingActivity.avCallMeetingActivity = null;
        AVCallReceiveActivity.avCallReceiveActivity = null;
    }

    @After
    public void disconnect() {
        // Closing every link, and then the phone's IM bridge, leaves no connection open into the
        // next test.
        for (IMClient link : links) {
            link.disConnect();
        }
        if (phone != null) {
            phone.getImBridges().disConnect();
        }
    }

    /** A booked meeting of the owner (master) with the members. */
    private Session bookMeeting(String name, Who... members) {
        // The owner is whoever is current when this is called; the tests register Ann last, so she
        // is the one who books the meeting.
        CurrentUser owner = Users.getInstance().getCurrentUser();
        JSONObject extend = new JSONObject();
        extend.put("type", "conference");
        extend.put("name", name);
        extend.put("mode", 1);
        extend.put("openType", "video");
        // close true is the booked but not yet started state; closed() reads this flag back from
        // the server, and openMeeting clears it.
        extend.put("close", true);
        extend.put("first", false);
        Got<Session> created = new Got<>();
        // Creates a private group session whose extend carries the meeting fields as a JSON
        // string; created.ok() hands back the session once the server has made it.
        owner.getSessions().getRemote().sessionCreate(name, "private", EnumManage.SessionType.group.toString(), "", "true",
                extend.toJSONString(), created);
        Session meeting = created.ok();
        // The owner joins as master before the members join as plain users.
        addMember(meeting, new Who(owner), EnumManage.GroupRole.master.toString());
        for (Who member : members) {
            addMember(meeting, member, EnumManage.GroupRole.user.toString());
        }
        return meeting;
    }

    /**
     * Adds one member with active status and empty JSON extras, and waits for the server to
     * confirm.
     */
    private static void addMember(Session meeting, Who user, String role) {
        Got<SessionMember> added = new Got<>();
        meeting.getMembers().getRemote().sessionMemberAdd(user.id, user.name, role, "",
                EnumManage.UserStatus.active.toString(), "{}", added);
        added.ok();
    }

    /** The user's phone in the app: its IM connected, the current user. */
    private CurrentUser onPhone(Who user) {
        // Logs the account in and stores it in the field, so disconnect() later closes this user's
        // bridge.
        phone = login(user.account);
        final Got<Integer> connected = new Got<>();
        // The handler is set before connect() so the status message cannot be missed; only a
        // message whose what is 3 completes the wait, and any other is ignored.
        phone.getImBridges().setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 3) {
                    connected.onSuccess(3);
                }
            }
        });
        phone.getImBridges().connect();
        connected.ok();
        return phone;
    }

    /** The user's other end: an IM link of its own; what reaches it is queued as {from, session, content}. */
    private static class Link extends LinkedBlockingQueue<String[]> {
        /**
         * The link's own IMClient, used by av() to send and closed through links after the test.
         */
        IMClient client;
        Who user;

        /** Sends an av command about the meeting to the other user over their p2p session. */
        void av(String p2pId, String meetingId, String action) {
            // Wraps a p2p session id; the other overload takes any session, and a group session is
            // used when a whole meeting is told.
            av(new IMSession(p2pId, "p2p"), meetingId, action);
        }

        void av(IMSession to, String meetingId, String action) {
            // Builds {"av": {...}} with an empty avatar and video as openType, which is the shape
            // nextAv looks for.
            JSONObject av = new JSONObject();
            av.put("sender", user.id);
            av.put("senderName", user.name);
            av.put("senderAvatar", "");
            av.put("sessionId", meetingId);
            av.put("openType", "video");
            av.put("action", action);
            JSONObject cmd = new JSONObject();
            cmd.put("av", av);
            final Got<String> sent = new Got<>();
            // The callback completes with the message id whatever code it reports, so sent.ok()
            // only waits for the send to be answered.
            client.sendMessage(to, cmd.toJSONString(), new IMClient.SendCallback() {
                @Override
                public void onReturnCode(int code, IMSession session, String messageId) {
                    sent.onSuccess(messageId);
                }
            });
            sent.ok();
        }
    }

    private Link link(Who user) {
        final Link received = new Link();
        final Got<Integer> connected = new Got<>();
        // Connects as a "pc" client using the user's app key and token, apart from the phone's own
        // IM bridge.
        IMClient link = new IMClient("pc", user.appKey, user.token, user.id);
        received.client = link;
        received.user = user;
        // Added to links before connecting, so the link is still closed after the test even if the
        // wait below fails.
        links.add(link);
        link.connect(new IMClient.onConnectionStatusChanged() {
            @Override
            public void onChanged(int status, int reason) {
                // Only status 1 completes the wait, and connected.ok() holds the test until that
                // happens.
                if (status == 1) {
                    connected.onSuccess(status);
                }
            }
        }, new IMClient.OnMessageReceiveListener() {
            @Override
            public void onMessage(String who, IMSession session, String messageId, String content) {
                // Every message is queued as {sender, session id, content} with no filtering; each
                // reader skips what it does not need.
                received.add(new String[]{who, session.getId(), content});
            }
        });
        connected.ok();
        return received;
    }

    /** The next av command that reached the link. */
    private static JSONObject nextAv(Link link) throws InterruptedException {
        // Polls in 100 ms steps for up to 15 s, settling the main looper after each poll so the
        // app under test keeps working and sending while the test waits.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            String[] got = link.poll(100, TimeUnit.MILLISECONDS);
            settle();
            // Messages without an "av" key are taken off the queue and dropped, so a later call
            // only sees newer messages.
            if (got != null && JSON.parseObject(got[2]).containsKey("av")) {
                return JSON.parseObject(got[2]).getJSONObject("av");
            }
        }
        throw new AssertionError("no av command");
    }

    /** Runs the main looper until the condition holds. */
    private static void until(java.util.function.BooleanSupplier condition) {
        // The condition is checked before each settle(), so a condition that already holds returns
        // without running the looper; after 15 s the test fails.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not reached");
            }
            settle();
        }
    }

    private static Intent meetingIntent(Session meeting) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AVCallMeetingActivity.class);
        // The session id is passed as the channel id the meeting screen joins.
        intent.putExtra("channelId", meeting.getEntity().getId());
        intent.putExtra("channelName", meeting.getEntity().getName());
        intent.putExtra("opentype", "video");
        return intent;
    }

    private boolean closed(Session meeting) {
        // Reads the session as the phone user sees it on the server and parses its extend text;
        // getBooleanValue gives false when close is missing.
        String extend = server.state().session(phone.getEntity().getId(), meeting.getEntity().getId()).getString("extend");
        return JSON.parseObject(extend).getBooleanValue("close");
    }

    /** Ann, on her phone, starts her booked meeting with Bob from its screen. */
    private AVCallMeetingActivity startMeeting(Who ann, Session meeting) {
        // The organiser must be on the phone before the screen opens. The screen first shows the
        // first status panel, and it joins the channel only after the start button is pressed,
        // which getConnectAgora reports.
        onPhone(ann);
        AVCallMeetingActivity screen = open(AVCallMeetingActivity.class, meetingIntent(meeting));
        until(() -> screen.findViewById(R.id.ll_meetingstatus1).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.bt_start_meeting).performClick();
        until(screen::getConnectAgora);
        return screen;
    }

    @Test
    public void organiserStartsBookedMeetingJoinsTheChannelAndTellsTheMembers() throws Exception {
        Who bob = who("Bob");
        // Bob's link exists before the meeting starts, so the connected notice sent on starting is
        // queued for nextAv.
        Link atBob = link(bob);
        Who ann = who("Ann");
        Session meeting = bookMeeting("Weekly", bob);
        AVCallMeetingActivity screen = startMeeting(ann, meeting);
        JSONObject av = nextAv(atBob);
        assertEquals("connected", av.getString("action"));
        assertEquals(meeting.getEntity().getId(), av.getString("sessionId"));
        // Starting the meeting clears close on the server.
        assertFalse(closed(meeting));
        // The engine is created on joining and, as the leaving test shows, dropped again on
        // leaving.
        assertNotNull(AppContext.getAppContext().getRtcEngine());
        // the stand-in reported the join: the own tile is shown
        LinearLayout tiles = screen.findViewById(R.id.ll_av_member);
        until(() -> tiles.getChildCount() == 1);
        // The phone user's own tile carries tag 0.
        assertEquals(0, tiles.getChildAt(0).getTag());
    }

    private static boolean engine(String state) throws Exception {
        // Reads a private boolean field of the app's current RtcEngine by name; a field that does
        // not exist makes the test throw.
        Field field = RtcEngine.class.getDeclaredField(state);
        field.setAccessible(true);
        return field.getBoolean(AppContext.getAppContext().getRtcEngine());
    }

    @Test
    public void micAndCameraControlsMuteAndRestoreTheEngine() throws Exception {
        Who bob = who("Bob");
        Who ann = who("Ann");
        AVCallMeetingActivity screen = startMeeting(ann, bookMeeting("Weekly", bob));
        // Each tap on the mute button flips the engine's local audio mute.
        assertFalse(engine("localAudioMuted"));
        screen.findViewById(R.id.img_mute).performClick();
        assertTrue(engine("localAudioMuted"));
        screen.findViewById(R.id.img_mute).performClick();
        assertFalse(engine("localAudioMuted"));

        // the camera button opens its menu; "close" stops the camera, the button then restarts it
        assertTrue(engine("previewing"));
        screen.findViewById(R.id.img_offcamera).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.functon_control_camera).getVisibility());
        screen.findViewById(R.id.tv_close_camera).performClick();
        assertTrue(engine("localVideoMuted"));
        // Closing the camera also stops the preview, and tapping the camera button again brings
        // both back.
        assertFalse(engine("previewing"));
        screen.findViewById(R.id.img_offcamera).performClick();
        assertFalse(engine("localVideoMuted"));
        assertTrue(engine("previewing"));
    }

    @Test
    public void membersReportedByTheEngineComeAndGoWithoutTakingTheLargeView() throws Exception {
        Who bob = who("Bob");
        JSONObject avatar = new JSONObject();
        // Bob's avatar is a bare relative path on the server.
        avatar.put("avatarUrl", "attachments/1/bob.png");
        server.state().updateUser(bob.id, bob.id, avatar);
        Who carl = who("Carl");
        // Carl's avatar is an image on the attachment host, kept as its path there
        JSONObject picture = server.state().addAttachment("carl.png", "image/png", png(7, 5));
        // Carl's avatar is the URL built from the attachment's id and md5, so his tile can load
        // the 7 by 5 image.
        avatar.put("avatarUrl", MessageFileReturn.getMD5FileUrl(picture.getString("id"), picture.getString("md5")));
        server.state().updateUser(carl.id, carl.id, avatar);
        Who ann = who("Ann");
        AVCallMeetingActivity screen = startMeeting(ann, bookMeeting("Weekly", bob, carl));
        Field field = RtcEngine.class.getDeclaredField("handler");
        field.setAccessible(true);
        // The event handler the app registered with the engine, read by reflection so the test can
        // raise join, leave and mute events itself.
        IRtcEngineEventHandler engine = (IRtcEngineEventHandler) field.get(AppContext.getAppContext().getRtcEngine());
        // The uid is the user id with the digit 2 appended, so an id of "15" becomes uid 152;
        // parseInt needs the ids to be numeric.
        int bobUid = Integer.parseInt(bob.id + "2");
        int carlUid = Integer.parseInt(carl.id + "2");
        LinearLayout tiles = screen.findViewById(R.id.ll_av_member);
        // The large view's first child, whose tag names the user shown there; tag 0 is the phone
        // user.
        View large = ((ViewGroup) screen.findViewById(R.id.user_local_view)).getChildAt(0);
        until(() -> tiles.getChildCount() == 1);

        // a mute reported before the member's join is no member's
        engine.onUserMuteAudio(carlUid, true);
        engine.onUserMuteVideo(carlUid, true);
        // Bob, who has an avatar, leaves before his name is looked up
        engine.onUserJoined(bobUid, 0);
        // Bob leaves straight after joining; settle() then runs whatever his join left pending,
        // with Bob already gone.
        engine.onUserOffline(bobUid, 0);
        settle();
        // Carl, in a small tile with his avatar from the attachment host, leaves: the large view stays the user's own
        engine.onUserJoined(carlUid, 0);
        // Two tiles are expected: the phone user's own tile and Carl's.
        until(() -> tiles.getChildCount() == 2);
        ImageView head = tiles.findViewWithTag(carlUid).findViewById(R.id.remote_user_voice_icon);
        // A width of 7 matches png(7, 5), which tells Carl's loaded avatar apart from any
        // placeholder drawable.
        java.util.function.BooleanSupplier carlsAvatar = () -> head.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth() == 7;
        until(carlsAvatar);
        // his tile, drawn again when he mutes, keeps it
        engine.onUserMuteAudio(carlUid, true);
        until(carlsAvatar);
        engine.onUserOffline(carlUid, 0);
        settle();
        assertEquals(1, tiles.getChildCount());
        // Once both have left, only the own tile remains and the large view still holds tag 0.
        assertEquals(0, large.getTag());
    }

    @Test
    public void organiserLeavesAndTheMeetingIsMarkedClosed() throws Exception {
        Who bob = who("Bob");
        Who ann = who("Ann");
        Session meeting = bookMeeting("Weekly", bob);
        AVCallMeetingActivity screen = startMeeting(ann, meeting);
        assertFalse(closed(meeting));
        // Leaving asks for confirmation, and the positive button confirms it.
        screen.findViewById(R.id.left_close).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(screen.isFinishing());
        // Leaving drops the engine at once, but the close flag reaches the server later, so the
        // test waits for it.
        assertNull(AppContext.getAppContext().getRtcEngine());
        until(() -> closed(meeting));
    }

    /** Ann's meeting, open (she started it). */
    private Session openMeeting(Who bob) {
        // Booked with Ann, the current user, as owner. close is then set to false on the entity
        // and written back, as starting the meeting would do, and the returned value is the
        // server's updated copy.
        Session meeting = bookMeeting("Weekly", bob);
        meeting.getEntity().getSessionExtendEntity().setClose(false);
        Got<Session> updated = new Got<>();
        meeting.getSessions().getRemote().sessionUpdate(meeting, false, updated);
        return updated.ok();
    }

    /** The incoming-call screen the app opened for a call that reached this phone. */
    private static AVCallReceiveActivity ringing() {
        // A one-element array is used because the lambda cannot assign a local; started() is
        // polled until the app has launched a screen.
        Intent[] ring = new Intent[1];
        until(() -> (ring[0] = started()) != null);
        // The launched screen must be the incoming-call screen before it is opened with that
        // intent.
        assertEquals(AVCallReceiveActivity.class.getName(), ring[0].getComponent().getClassName());
        return open(AVCallReceiveActivity.class, ring[0]);
    }

    @Test
    public void memberCalledOverImSeesTheCallAndAcceptsIntoTheMeeting() throws Exception {
        Who bob = who("Bob");
        Who ann = who("Ann");
        Link atAnn = link(ann);
        Session meeting = openMeeting(bob);
        // The p2p session between Ann and Bob on the server, over which her link sends the call.
        String p2p = server.state().p2p(ann.id, bob.id).getString("id");
        // Bob is logged in last, so he is the phone user who receives the call.
        onPhone(bob);

        atAnn.av(p2p, meeting.getEntity().getId(), "call");
        AVCallReceiveActivity call = ringing();
        // The caller's name comes from the senderName that Ann's link sent.
        assertEquals("Ann", ((TextView) call.findViewById(R.id.av_name)).getText().toString());
        // The status text follows openType: this call sends video, while the pushed call further
        // down sends audio and expects a different text.
        assertEquals("邀请您加入视频会议", ((TextView) call.findViewById(R.id.av_status)).getText().toString());
        // Accepting finishes the ringing screen and starts the meeting screen for the call's
        // session.
        call.findViewById(R.id.rll_on).performClick();
        assertTrue(call.isFinishing());
        Intent accepted = started();
        assertEquals(meeting.getEntity().getId(), accepted.getStringExtra("channelId"));
        AVCallMeetingActivity screen = open(AVCallMeetingActivity.class, accepted);
        // The meeting screen answers Ann with agree, sent as Bob.
        JSONObject av = nextAv(atAnn);
        assertEquals("agree", av.getString("action"));
        assertEquals(bob.id, av.getString("sender"));
        until(screen::getConnectAgora);
        // Bob joins as a member, not as master.
        assertFalse(screen.isMaster());
        LinearLayout tiles = screen.findViewById(R.id.ll_av_member);
        until(() -> tiles.getChildCount() == 1);
    }

    @Test
    public void declinedCallAnswersRefuseAndLeavesANoteInTheMeeting() throws Exception {
        Who bob = who("Bob");
        Who ann = who("Ann");
        Link atAnn = link(ann);
        Session meeting = openMeeting(bob);
        String p2p = server.state().p2p(ann.id, bob.id).getString("id");
        onPhone(bob);

        atAnn.av(p2p, meeting.getEntity().getId(), "call");
        AVCallReceiveActivity call = ringing();
        // Declining finishes the ringing screen and sends refuse back for that meeting.
        call.findViewById(R.id.rll_off).performClick();
        assertTrue(call.isFinishing());
        JSONObject av = nextAv(atAnn);
        assertEquals("refuse", av.getString("action"));
        assertEquals(meeting.getEntity().getId(), av.getString("sessionId"));
        // The note is written to the meeting asynchronously, so the test waits until Ann can read
        // at least one message there; the first of those is Bob's system note.
        until(() -> !server.state().messagesAfter(ann.id, meeting.getEntity().getId(), "", 10).isEmpty());
        JSONObject note = server.state().messagesAfter(ann.id, meeting.getEntity().getId(), "", 10).get(0);
        assertEquals(bob.id, note.getString("sender"));
        assertEquals("system", note.getString("type"));
    }

    @Test
    public void refusalReachesTheOrganisersMeetingAsANoticeNotAsACall() throws Exception {
        Who bob = who("Bob");
        Link atBob = link(bob);
        Who ann = who("Ann");
        Session meeting = bookMeeting("Weekly", bob);
        String p2p = server.state().p2p(ann.id, bob.id).getString("id");
        startMeeting(ann, meeting);
        // Drains every launched intent, so the assertNull below only sees what the refusal itself
        // starts.
        while (started() != null) {
            // what the meeting screen opened is not looked at here
        }

        // Bob's refusal travels over the p2p session but names the meeting, so the organiser's
        // meeting screen handles it.
        atBob.av(p2p, meeting.getEntity().getId(), "refuse");
        // The notice is a toast that names Bob; no call screen opens.
        until(() -> "Bob暂不方便参加会议".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(started());
        assertNull(AVCallReceiveActivity.avCallReceiveActivity);
    }
    /** The list's entry at the position as the grid shows it: {name, status}. */
    private static String[] entry(MeetingDeviceActivity list, int position) {
        GridView grid = list.findViewById(com.y2w.uikit.R.id.gridview);
        // Asks the adapter for a fresh item view, with no view to recycle, and reads its texts as
        // they would be shown.
        View item = grid.getAdapter().getView(position, null, grid);
        return new String[]{((TextView) item.findViewById(R.id.divice_name)).getText().toString(),
                ((TextView) item.findViewById(R.id.divice_status)).getText().toString()};
    }

    private static String status(MeetingDeviceActivity list) {
        GridView grid = list.findViewById(com.y2w.uikit.R.id.gridview);
        // An empty list gives an empty status, so a condition on the status simply stays false
        // until the first entry appears.
        return grid.getAdapter().getCount() == 0 ? "" : entry(list, 0)[1];
    }

    private static void longPress(MeetingDeviceActivity list, String option) {
        GridView grid = list.findViewById(com.y2w.uikit.R.id.gridview);
        // Calls the long-click listener directly for position 0 with no view, then clicks each
        // option whose text equals the given one in the options dialog that opens.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_options);
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            if (option.equals(options.getAdapter().getItem(i))) {
                options.performItemClick(null, i, i);
            }
        }
    }

    /** The device list in its main form (ismain), as the user's own device screen would open it. */
    private static MeetingDeviceActivity myDevices() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MeetingDeviceActivity.class);
        // ismain true opens the list as the user's own device list, without the meeting's
        // sessionId.
        intent.putExtra("ismain", true);
        return open(MeetingDeviceActivity.class, intent);
    }

    @Test
    public void organiserConnectsRenamesAndDisconnectsHisTv() throws Exception {
        Who bob = who("Bob");
        Who ann = who("Ann");
        // addDevice returns the TV's id, and the p2p session with Ann makes the TV reachable from
        // her.
        String tv = server.state().addDevice("Living room");
        server.state().p2p(ann.id, tv);
        AVCallMeetingActivity meeting = startMeeting(ann, bookMeeting("Weekly", bob));
        // Drains whatever starting the meeting launched, so the next started() is the device list.
        while (started() != null) {
            // what the meeting screen opened is not looked at here
        }

        // from the meeting: the TV answers the status query, then the connection
        meeting.findViewById(R.id.right_connect_tv).performClick();
        Intent toList = started();
        // The list is told which channel the TV should join.
        assertEquals(AVCallMeetingActivity.agoraChannelId, toList.getStringExtra("sessionId"));
        MeetingDeviceActivity list = open(MeetingDeviceActivity.class, toList);
        // The status of entry 0 is read until the TV's reply to the status query shows it free.
        until(() -> "待机".equals(status(list)));
        assertEquals("Living room", entry(list, 0)[0]);
        ((GridView) list.findViewById(com.y2w.uikit.R.id.gridview)).performItemClick(null, 0, 0);
        // Choosing the TV connects it and closes the list.
        until(list::isFinishing);
        assertEquals("连接成功", ShadowToast.getTextOfLatestToast());
        // Both the app's data and the meeting screen keep the connected TV's id.
        assertEquals(tv, AppData.getInstance().getDeviceId());
        assertEquals(tv, meeting.getDevice());
        // the TV takes the meeting's sound: the phone's microphone is muted
        assertTrue(engine("localAudioMuted"));

        // the user's own list: the TV is held by him
        MeetingDeviceActivity mine = myDevices();
        until(() -> "Ann连接中".equals(status(mine)));
        // The latest alert is dismissed, so the options dialog opened by the long press becomes
        // the latest dialog, which is the one longPress reads.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        longPress(mine, "修改备注");
        // The rename screen is started for a result, with flag 103.
        Intent rename = shadowOf(mine).getNextStartedActivityForResult().intent;
        assertEquals(103, rename.getIntExtra("flag", 0));
        PersonalInfoModifyActivity modify = open(PersonalInfoModifyActivity.class, rename);
        ((EditText) modify.findViewById(R.id.et_modify)).setText("Kitchen");
        modify.getActionBar().getCustomView().findViewById(R.id.tv_right_oper).performClick();
        until(modify::isFinishing);
        // Robolectric does not pass results back between screens, so the rename result is handed
        // to the list by hand.
        shadowOf(mine).receiveResult(rename, shadowOf(modify).getResultCode(), shadowOf(modify).getResultIntent());
        settle();
        assertEquals("Kitchen", entry(mine, 0)[0]);
        // The new name is stored on the server as Ann's contact name for the TV.
        assertEquals("Kitchen", server.state().contactsOf(ann.id).get(0).getString("name"));

        // disconnecting frees the TV: asked again, it is on standby
        ((GridView) mine.findViewById(com.y2w.uikit.R.id.gridview)).performItemClick(null, 0, 0);
        // The negative button of the dialog for the connected TV disconnects it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        until(() -> "待机".equals(status(mine)));
        // After disconnecting, the app no longer holds the TV's device id.
        assertEquals("", AppData.getInstance().getDeviceId());
        mine.finish();
        // A fresh list queries the TV again and finds it free.
        MeetingDeviceActivity again = myDevices();
        until(() -> "待机".equals(status(again)));
    }

    @Test
    public void deletingATvShowsItsProgressThenDropsIt() throws Exception {
        Who ann = who("Ann");
        String tv = server.state().addDevice("Living room");
        server.state().p2p(ann.id, tv);
        onPhone(ann);
        MeetingDeviceActivity mine = myDevices();
        until(() -> "待机".equals(status(mine)));

        // Deleting shows a progress dialog at once, before the server has answered.
        longPress(mine, "删除");
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("正在删除...", shadowOf(progress).getMessage().toString());
        // The entry leaves the list once deletion completes, and the progress dialog closes with
        // it.
        until(() -> ((GridView) mine.findViewById(com.y2w.uikit.R.id.gridview)).getAdapter().getCount() == 0);
        assertFalse(progress.isShowing());
        // The server keeps the contact but marks it with isDelete.
        assertTrue(server.state().contactsOf(ann.id).get(0).getBooleanValue("isDelete"));
    }

    private static String tvStatus(MeetingDeviceOperateActivity screen) {
        return ((TextView) screen.findViewById(R.id.meetingconnectstatu)).getText().toString();
    }

    @Test
    public void tvConversationOpensTheTvsScreenWhichStartsJoinsAndRenames() throws Exception {
        Who ann = who("Ann");
        String tv = server.state().addDevice("Living room");
        server.state().p2p(ann.id, tv);
        onPhone(ann);
        // what the login brings: the TV among the contacts
        Got<Object> synced = new Got<>();
        // The sync loads the contacts and conversations, so the TV's conversation is the first row
        // of the list.
        phone.getRemote().sync(synced.callback());
        synced.ok();

        ConversationActivity conversations = open(ConversationActivity.class);
        ((ListView) conversations.findViewById(R.id.lv_conversation)).performItemClick(null, 0, 0);
        Intent[] toTv = new Intent[1];
        until(() -> (toTv[0] = started()) != null);
        assertEquals(MeetingDeviceOperateActivity.class.getName(), toTv[0].getComponent().getClassName());
        // The operate screen is told which TV it is for through deviceId.
        assertEquals(tv, toTv[0].getStringExtra("deviceId"));
        MeetingDeviceOperateActivity screen = open(MeetingDeviceOperateActivity.class, toTv[0]);
        until(() -> "当前叩tv待机中".equals(tvStatus(screen)));
        TextView title = screen.getActionBar().getCustomView().findViewById(R.id.text_title);
        // The title is the TV's contact name.
        assertEquals("Living room", title.getText().toString());

        // The action bar's right button starts renaming with the same flag 103 that the device
        // list uses.
        screen.getActionBar().getCustomView().findViewById(R.id.tv_right_oper).performClick();
        Intent rename = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(103, rename.getIntExtra("flag", 0));
        PersonalInfoModifyActivity modify = open(PersonalInfoModifyActivity.class, rename);
        ((EditText) modify.findViewById(R.id.et_modify)).setText("Kitchen");
        modify.getActionBar().getCustomView().findViewById(R.id.tv_right_oper).performClick();
        until(modify::isFinishing);
        shadowOf(screen).receiveResult(rename, shadowOf(modify).getResultCode(), shadowOf(modify).getResultIntent());
        settle();
        assertEquals("Kitchen", title.getText().toString());
        assertEquals("Kitchen", server.state().contactsOf(ann.id).get(0).getString("name"));

        // Start opens the meeting-start screen for this TV and closes the operate screen.
        screen.findViewById(R.id.startmeeting).performClick();
        Intent start = started();
        assertEquals(MeetingStartActivity.class.getName(), start.getComponent().getClassName());
        assertEquals(tv, start.getStringExtra("deviceId"));
        assertTrue(screen.isFinishing());
        // The same intent opens the operate screen again to try the other button, which leads to
        // the meeting list for this TV.
        MeetingDeviceOperateActivity again = open(MeetingDeviceOperateActivity.class, toTv[0]);
        until(() -> "当前叩tv待机中".equals(tvStatus(again)));
        again.findViewById(R.id.gotomeeting).performClick();
        Intent join = started();
        assertEquals(MeetingListActivity.class.getName(), join.getComponent().getClassName());
        assertEquals(tv, join.getStringExtra("deviceId"));
    }

    @Test
    public void meetingJoinedFromTheTvsScreenStaysOpenAndConnectsThatTv() throws Exception {
        Who bob = who("Bob");
        Who ann = who("Ann");
        String tv = server.state().addDevice("Living room");
        server.state().p2p(ann.id, tv);
        // Ann books the meeting as the current user; only its id is kept, to match the TV's
        // command later.
        String id = bookMeeting("Weekly", bob).getEntity().getId();
        onPhone(ann);
        Got<Object> synced = new Got<>();
        phone.getRemote().sync(synced.callback());
        synced.ok();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MeetingDeviceOperateActivity.class);
        intent.putExtra("deviceId", tv);
        MeetingDeviceOperateActivity screen = open(MeetingDeviceOperateActivity.class, intent);
        until(() -> "当前叩tv待机中".equals(tvStatus(screen)));
        screen.findViewById(R.id.gotomeeting).performClick();
        // The meeting list opened for the TV, which holds the one booked meeting.
        ListView meetings = open(MeetingListActivity.class, started()).findViewById(R.id.lv_conversation);
        until(() -> meetings.getAdapter().getCount() == 1);
        meetings.performItemClick(null, 0, 0);
        AVCallMeetingActivity call = open(AVCallMeetingActivity.class, started());
        until(() -> call.findViewById(R.id.ll_meetingstatus1).getVisibility() == View.VISIBLE);
        // The server records what the TV received; the wait ends when a command containing
        // "connect" and the meeting id has arrived.
        until(() -> server.deviceReceived(tv).stream().anyMatch(c -> c.contains("\"connect\"") && c.contains("\"" + id + "\"")));
        // The meeting screen stays open with the TV as its device.
        assertFalse(call.isFinishing());
        assertEquals(tv, call.getDevice());
    }

    @Test
    public void tvHeldBySomeoneElseIsShownBusyAndStartsNothing() throws Exception {
        Who bob = who("Bob");
        Link atBob = link(bob);
        Who ann = who("Ann");
        String tv = server.state().addDevice("Living room");
        server.state().p2p(ann.id, tv);
        Got<String> held = new Got<>();
        // Bob's link sends the channel-connect command to the TV over his own p2p session with it,
        // so the TV is already held before Ann looks.
        atBob.client.sendMessage(new IMSession(server.state().p2p(bob.id, tv).getString("id"), "p2p"),
                quarerio.Bridge.CmdBuilder.ChannelConnect("c1", "0"), new IMClient.SendCallback() {
                    @Override
                    public void onReturnCode(int code, IMSession session, String id) {
                        held.onSuccess(id);
                    }
                });
        held.ok();
        onPhone(ann);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MeetingDeviceOperateActivity.class);
        intent.putExtra("deviceId", tv);
        MeetingDeviceOperateActivity screen = open(MeetingDeviceOperateActivity.class, intent);
        // Bob is no contact of Ann's
        until(() -> "其它设备正在连接中".equals(tvStatus(screen)));
        // Start is refused with a toast: nothing launches and the screen stays open.
        screen.findViewById(R.id.startmeeting).performClick();
        assertEquals("其他设备正在连接中..", ShadowToast.getTextOfLatestToast());
        assertNull(started());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void meetingsTabOpensTheUsersTvsInMainMode() {
        Who ann = who("Ann");
        server.state().p2p(ann.id, server.state().addDevice("Living room"));
        // No login is done here; the tab's button only needs the device list it opens.
        MainActivity main = open(MainActivity.class);
        TextView devices = main.getActionBar().getCustomView().findViewById(R.id.tv_right_oper);
        // The action-bar button on the meetings tab opens the device list in main mode.
        devices.performClick();
        Intent toList = started();
        assertTrue(toList.getBooleanExtra("ismain", false));
        MeetingDeviceActivity list = open(MeetingDeviceActivity.class, toList);
        until(() -> ((GridView) list.findViewById(com.y2w.uikit.R.id.gridview)).getAdapter().getCount() == 1);
        assertEquals("Living room", entry(list, 0)[0]);
        // the other tabs have no devices
        main.findViewById(R.id.tab_files).performClick();
        // Switching to another tab hides the button.
        assertEquals(View.GONE, devices.getVisibility());
    }

    @Test
    public void audioPlaysItsUrlAndIsCastToTheTv() throws Exception {
        Who ann = who("Ann");
        Link atAnn = link(ann);
        String tv = server.state().addDevice("Living room");
        String p2p = server.state().p2p(ann.id, tv).getString("id");
        onPhone(ann);
        String url = "https://attachment.galtavio.com/v1/attachments/7/song.mp3";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioActivity.class);
        // The player is given a remote URL and a title.
        intent.putExtra("audiopath", url);
        intent.putExtra("audioTitle", "song.mp3");
        AudioActivity audio = open(AudioActivity.class, intent);
        // The 65000 ms from the media provider shows as 01:05, that is 1 minute 5 seconds, and the
        // seek bar turns on once the player is prepared.
        until(() -> "01:05".equals(((TextView) audio.findViewById(R.id.audio_finish_time)).getText().toString()));
        assertTrue(audio.findViewById(R.id.seekbar).isEnabled());

        audio.findViewById(R.id.right_connect_tv).performClick();
        // The audio screen opens the same device list that the meeting screen does.
        Intent toList = started();
        MeetingDeviceActivity list = open(MeetingDeviceActivity.class, toList);
        until(() -> "待机".equals(status(list)));
        ((GridView) list.findViewById(com.y2w.uikit.R.id.gridview)).performItemClick(null, 0, 0);
        until(list::isFinishing);
        assertEquals(tv, AppData.getInstance().getDeviceId());
        // Ann's other end gets a copy of what her phone sends: the gallery, to the TV's session
        long end = System.currentTimeMillis() + 15000;
        JSONObject shown = null;
        // Polls Ann's link for up to 15 s, settling the looper each time, for a tv command with
        // action showgallery on the TV's p2p session; other messages are dropped.
        while (shown == null && System.currentTimeMillis() < end) {
            String[] got = atAnn.poll(100, TimeUnit.MILLISECONDS);
            settle();
            JSONObject tvCmd = got == null ? null : JSON.parseObject(got[2]).getJSONObject("tv");
            if (tvCmd != null && "showgallery".equals(tvCmd.getString("action")) && p2p.equals(got[1])) {
                shown = tvCmd;
            }
        }
        assertNotNull(shown);
        JSONObject item = shown.getJSONArray("gallery").getJSONObject(0);
        assertEquals("audio", item.getString("type"));
        // The gallery's first item is the audio, with the same URL the player plays.
        assertEquals(url, item.getString("url"));

        // closed, then a call rings: no player is touched or made again
        audio.findViewById(R.id.left_close).performClick();
        // A call ringing after the screen has closed must find no player, so the field stays null.
        shadowOf((TelephonyManager) audio.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        settle();
        Field player = AudioActivity.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        assertNull(player.get(audio));
    }

    @Test
    public void callPushedWhileTheAppIsNotRunningRebuildsTheLoginAndRings() {
        Who bob = who("Bob");
        Who ann = who("Ann");
        Session meeting = openMeeting(bob);
        // Bob is logged in first, then initCurrentUser rebuilds the current user from what the
        // login stored.
        phone = login(bob.account);
        // the process ended: only the stored login is left
        phone.initCurrentUser();

        // This av command carries audio as openType, unlike the calls sent over IM.
        JSONObject av = new JSONObject();
        av.put("sender", ann.id);
        av.put("senderName", "Ann");
        av.put("senderAvatar", "");
        av.put("sessionId", meeting.getEntity().getId());
        av.put("openType", "audio");
        av.put("action", "call");
        JSONObject payload = new JSONObject();
        payload.put("av", av);
        // Wrapped as {"pns": {"msg", "payload": {"av": ...}}}, the body the push receiver reads
        // from its message extra.
        JSONObject pns = new JSONObject();
        pns.put("msg", "Ann邀请您加入会议");
        pns.put("payload", payload);
        JSONObject push = new JSONObject();
        push.put("pns", pns);
        Intent delivered = new Intent("com.baidu.android.pushservice.action.MESSAGE");
        // Setting the package keeps the broadcast to this app's receivers.
        delivered.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        delivered.putExtra(PushMessageReceiver.EXTRA_MESSAGE, push.toJSONString());
        RuntimeEnvironment.getApplication().sendBroadcast(delivered);

        AVCallReceiveActivity call = ringing();
        // The invitation text for an audio meeting.
        assertEquals("邀请您加入音频会议", ((TextView) call.findViewById(R.id.av_status)).getText().toString());
        // The push did not switch the current user away from Bob.
        assertEquals(bob.id, Users.getInstance().getCurrentUser().getEntity().getId());
        call.findViewById(R.id.rll_on).performClick();
        Intent accepted = started();
        assertEquals(meeting.getEntity().getId(), accepted.getStringExtra("channelId"));
        // The accepted intent also names the caller as sender.
        assertEquals(ann.id, accepted.getStringExtra("sender"));
    }

    @Test
    public void memberWaitingInTheMeetingJoinsWhenTheOrganiserStartsIt() throws Exception {
        Who bob = who("Bob");
        Who ann = who("Ann");
        Link atAnn = link(ann);
        Session meeting = bookMeeting("Weekly", bob);
        onPhone(bob);
        // Bob, a member, opens the still-booked meeting; the screen shows the second status panel
        // and does not join.
        AVCallMeetingActivity screen = open(AVCallMeetingActivity.class, meetingIntent(meeting));
        until(() -> screen.findViewById(R.id.ll_meetingstatus2).getVisibility() == View.VISIBLE);
        assertFalse(screen.getConnectAgora());

        // Ann opens it (as her start does) and tells the meeting
        Got<Session> read = new Got<>();
        // Bob's phone reads the session and writes close false back, doing on Ann's behalf what
        // her start does.
        phone.getSessions().getRemote().getSession(meeting.getEntity().getId(), read);
        read.ok().getEntity().getSessionExtendEntity().setClose(false);
        Got<Session> opened = new Got<>();
        read.value.getSessions().getRemote().sessionUpdate(read.value, false, opened);
        opened.ok();
        // Ann's link then tells the whole meeting, over its group session, that it is connected.
        atAnn.av(new IMSession(meeting.getEntity().getId(), "group"), meeting.getEntity().getId(), "connected");
        // Bob's waiting screen joins on that notice without launching anything.
        until(screen::getConnectAgora);
        assertNull(started());
    }
}
