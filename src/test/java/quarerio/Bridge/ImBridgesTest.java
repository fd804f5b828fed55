package quarerio.Bridge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.galtavio.imlib.IMClient;
import com.galtavio.imlib.IMSession;
import com.galtavio.push.YunConnection;
import com.galtavio.utils.Json;
import com.pritero.quarerio.R;
import com.sun.net.httpserver.HttpHandler;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;
import java.util.Map;

import quarerio.ServerTestBase;
import quarerio.base.PushService;
import quarerio.db.MessageDb;
import quarerio.manage.CurrentUser;
import quarerio.manage.EnumManage;
import quarerio.model.Session;
import quarerio.model.SessionMember;
import quarerio.ui.activity.ChatActivity;
import quarerio.ui.activity.ConversationActivity;
import quarerio.ui.activity.MainActivity;
import quarerio.ui.adapter.FragmentAdapter;

public class ImBridgesTest extends ServerTestBase {
    private IMClient bob;
    private CurrentUser ann;

    @After
    public void disconnect() {
        if (bob != null) {
            bob.disConnect();
        }
        if (ann != null) {
            ann.getImBridges().disConnect();
        }
    }

    /** What the handler is told, once it is told `what`. */
    private static Got<Integer> status(CurrentUser user, final int what) {
        final Got<Integer> got = new Got<>();
        user.getImBridges().setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == what) {
                    got.onSuccess(what);
                }
            }
        });
        return got;
    }

    /** Bob on another phone: his own IM connection; returns what it receives first. */
    private Got<String[]> connectBob(CurrentUser bobUser) {
        final Got<String[]> received = new Got<>();
        final Got<Integer> connected = new Got<>();
        bob = new IMClient("f", bobUser.getAppKey(), bobUser.getToken(), bobUser.getEntity().getId());
        bob.connect(new IMClient.onConnectionStatusChanged() {
            @Override
            public void onChanged(int status, int reason) {
                if (status == 1) {
                    connected.onSuccess(status);
                }
            }
        }, new IMClient.OnMessageReceiveListener() {
            @Override
            public void onMessage(String who, IMSession session, String messageId, String content) {
                received.onSuccess(new String[]{who, session.getId(), content});
            }
        });
        connected.ok();
        return received;
    }

    private static IMClient.SendCallback callback(final Got<String> got) {
        return new IMClient.SendCallback() {
            @Override
            public void onReturnCode(int code, IMSession session, String messageId) {
                if (code == 0) {
                    got.onSuccess(messageId);
                } else {
                    got.onError(code, messageId);
                }
            }
        };
    }

    @Test
    public void groupNoticeReachesTheOtherMemberAndHisNoticeMakesMessagesSync() {
        CurrentUser bobUser = newUser("Bob");
        String bobId = bobUser.getEntity().getId();
        Got<String[]> atBob = connectBob(bobUser);
        ann = newUser("Ann");
        Got<Session> created = new Got<>();
        ann.getSessions().getRemote().sessionCreate("Weekly", "private", EnumManage.SessionType.group.toString(), "", "true", "{}", created);
        Session group = created.ok();
        Got<SessionMember> added = new Got<>();
        group.getMembers().getRemote().sessionMemberAdd(ann.getEntity().getId(), "Ann", "master", "", "active", "{}", added);
        added.ok();
        added = new Got<>();
        group.getMembers().getRemote().sessionMemberAdd(bobId, "Bob", "user", "", "active", "{}", added);
        added.ok();
        Got<Integer> connected = status(ann, 3);
        ann.getImBridges().connect();
        connected.ok();

        Got<String> sent = new Got<>();
        group.getMessages().getRemote().sendMessage("", false, callback(sent));
        sent.ok();
        String[] got = atBob.ok();
        assertEquals(ann.getEntity().getId(), got[0]);
        assertEquals(group.getEntity().getId(), got[1]);
        Json sync = new Json(got[2]).getList("syncs").get(0);
        assertEquals("group_" + group.getEntity().getId(), sync.getStr("sessionId"));

        // Bob stores a message and tells the group: Ann's messages sync it
        server.state().storeMessage(bobId, group.getEntity().getId(), "5", "{\"text\":\"hello\"}", "text");
        Got<String> bobSent = new Got<>();
        bob.sendMessage(new IMSession(group.getEntity().getId(), "group"), got[2], callback(bobSent));
        bobSent.ok();
        long end = System.currentTimeMillis() + 15000;
        while (MessageDb.queryLastMessageEntity(ann.getEntity().getId(), group.getEntity().getId()) == null
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertEquals("{\"text\":\"hello\"}",
                MessageDb.queryLastMessageEntity(ann.getEntity().getId(), group.getEntity().getId()).getContent());
    }

    /** The resource the "me" tab's chat icon shows. */
    private static int chatIcon(MainActivity main) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.main_viewpager);
        View me = ((FragmentAdapter) pager.getAdapter()).getItem(3).getView();
        return shadowOf(((ImageButton) me.findViewById(R.id.right_chat)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void messageStaysUnreadOnTheMeTabAndInTheConversationsUntilTheChatIsOpened() {
        CurrentUser bobUser = newUser("Bob");
        String bobId = bobUser.getEntity().getId();
        connectBob(bobUser);
        ann = newUser("Ann");
        String p2p = server.state().p2p(bobId, ann.getEntity().getId()).getString("id");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Got<Integer> connected = status(ann, 3);
        Robolectric.buildService(PushService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        connected.ok();

        // Bob writes: Ann's IM syncs the message, and it stays unread
        server.state().storeMessage(bobId, p2p, "m1", "{\"text\":\"hi Ann\"}", "text");
        Got<String> sent = new Got<>();
        bob.sendMessage(new IMSession(p2p, "p2p"), "{\"syncs\":[{\"type\":\"1\",\"sessionId\":\"p2p_" + p2p + "\"}]}", callback(sent));
        sent.ok();
        long end = System.currentTimeMillis() + 15000;
        while (chatIcon(main.get()) != R.drawable.main_unchat && System.currentTimeMillis() < end) {
            settle();
        }
        assertEquals(R.drawable.main_unchat, chatIcon(main.get()));
        assertEquals(1, server.state().conversationsOf(ann.getEntity().getId()).get(0).getIntValue("unread"));
        ActivityController<ConversationActivity> conversations = Robolectric.buildActivity(ConversationActivity.class).setup();
        settle();
        ListView list = (ListView) conversations.get().findViewById(R.id.lv_conversation);
        Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(0);
        assertEquals("Bob (1)", row.get("name"));
        assertEquals("hi Ann", row.get("text"));

        // Ann opens the chat: read, here and on the server
        list.performItemClick(null, 0, 0);
        settle();
        open(ChatActivity.class, started());
        conversations.pause().resume();
        settle();
        assertEquals("Bob", ((Map<?, ?>) list.getAdapter().getItem(0)).get("name"));
        main.pause().resume();
        settle();
        assertEquals(R.drawable.main_chat, chatIcon(main.get()));
    }

    @Test
    public void commandOverP2pArrivesWhole() {
        CurrentUser bobUser = newUser("Bob");
        String bobId = bobUser.getEntity().getId();
        Got<String[]> atBob = connectBob(bobUser);
        ann = newUser("Ann");
        Got<Integer> connected = status(ann, 3);
        ann.getImBridges().connect();
        connected.ok();
        Got<Session> p2p = new Got<>();
        ann.getSessions().getSessionByTargetId(bobId, EnumManage.SessionType.p2p.toString(), "", p2p);

        String command = CmdBuilder.AvCallMeeting("channel-1", "video", "call");
        Got<String> sent = new Got<>();
        ann.getImBridges().avCallMessage(p2p.ok(), command, callback(sent));
        sent.ok();
        String[] got = atBob.ok();
        assertEquals(command, got[2]);
        Json av = new Json(new Json(got[2]).getStr("av"));
        assertEquals(ann.getEntity().getId(), av.getStr("sender"));
        assertEquals("Ann", av.getStr("senderName"));
        assertEquals("channel-1", av.getStr("sessionId"));
        assertEquals("call", av.getStr("action"));
    }

    @Test
    public void unreachableGateIsReportedAsNetworkUnavailable() throws Exception {
        ann = newUser("Ann");
        String port = System.getProperty("https.proxyPort");
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            Got<Integer> unavailable = status(ann, 1);
            ann.getImBridges().connect();
            unavailable.ok();
        } finally {
            System.setProperty("https.proxyPort", port);
        }
    }

    @Test
    public void gateThatNamesNoRelayIsReportedAsTheGates() throws Exception {
        ann = newUser("Ann");
        HttpHandler gate = server.route("/gateHandler", ex -> {
            byte[] body = "{\"rtnval\":\"fail\",\"data\":\"busy\"}".getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        IMClient client = new IMClient("f", ann.getAppKey(), ann.getToken(), ann.getEntity().getId());
        try {
            final Got<Integer> reason = new Got<>();
            client.connect(new IMClient.onConnectionStatusChanged() {
                @Override
                public void onChanged(int status, int why) {
                    if (status == YunConnection.STATUS_UNAVAILABLE) {
                        reason.onSuccess(why);
                    }
                }
            }, null);
            assertEquals(YunConnection.REASON_GATE, (int) reason.ok());
        } finally {
            client.disConnect();
            server.route("/gateHandler", gate);
        }
    }
}
