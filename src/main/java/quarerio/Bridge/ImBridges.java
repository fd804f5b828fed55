/*
 * Holds at most one IMClient for the given CurrentUser: connect() replaces it under the object
 * lock, and the send methods read it under the same lock, then send outside it. Send results and
 * incoming messages are both reposted to the main thread before any callback or handling runs. An
 * incoming payload is first scanned for message-sync notices, which page that session's messages
 * in and then refresh the conversations. The payload then goes to the open meeting screen or to
 * PushBaiduReceiver.messageDeal.
 */
package quarerio.Bridge;

import android.os.Handler;
import android.os.Looper;

import com.galtavio.imlib.IMClient;
import com.galtavio.imlib.IMSession;
import com.galtavio.push.YunConnection;
import com.galtavio.utils.Json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import quarerio.base.AppData;
import quarerio.common.CallBackUpdate;
import quarerio.httpApi.messages.AcCallQueue;
import quarerio.manage.CurrentUser;
import quarerio.model.Session;
import quarerio.model.SessionMember;
import quarerio.model.SyncMessagesModel;
import quarerio.model.UserConversation;
import quarerio.service.Back;
import quarerio.ui.activity.AVCallMeetingActivity;

/**
 * The current user's IM. It connects through IMClient and tells the handler set how the link
 * is (what 1 network unavailable, 2 reconnecting, 3 connected); it sends commands and message
 * notices to sessions. What arrives is handled on the main thread: a message notice makes that
 * session's messages sync, then the conversations, and every command goes to dealCommand.
 */
public class ImBridges {
    /** Sync type of a notice that a session has new messages. */
    static final String SYNC_MESSAGES = "1";

    private final CurrentUser user;
    private final Handler main = new Handler(Looper.getMainLooper());
    private IMClient imClient;
    /**
     * IMClient gets this value only when connect() builds the client, so a change reaches the link
     * at the next connect.
     */
    private String kickGroup = "";
    /**
     * May stay null; status changes are then dropped, not queued.
     */
    private Handler handler;

    public ImBridges(CurrentUser user) {
        this.user = user;
    }

    public void setKickGroup(String kickGroup) {
        this.kickGroup = kickGroup;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /** Connects as the current user, replacing any earlier connection. */
    public synchronized void connect() {
        // The old client is disconnected first, so one ImBridges keeps a single link.
        if (imClient != null) {
            imClient.disConnect();
        }
        imClient = new IMClient(kickGroup, user.getAppKey(), user.getToken(), user.getEntity().getId());
        imClient.connect(new IMClient.onConnectionStatusChanged() {
            @Override
            public void onChanged(int status, int reason) {
                // Read once into a local, so the null check and the send use the same handler even
                // if setHandler runs meanwhile.
                Handler h = handler;
                if (h == null) {
                    return;
                }
                // Any other status sends nothing.
                if (status == YunConnection.STATUS_UNAVAILABLE) {
                    h.sendEmptyMessage(1);
                } else if (status == YunConnection.STATUS_RECONNECTING) {
                    h.sendEmptyMessage(2);
                } else if (status == YunConnection.STATUS_CONNECTED) {
                    h.sendEmptyMessage(3);
                }
            }
        }, new IMClient.OnMessageReceiveListener() {
            @Override
            public void onMessage(final String who, IMSession session, String messageId, final String content) {
                // receive, and through it the meeting screen and messageDeal, always runs on the
                // main thread, in the order the posts were made.
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        receive(who, content);
                    }
                });
            }
        });
    }

    public synchronized void disConnect() {
        if (imClient != null) {
            imClient.disConnect();
            // With the field null, later sends answer SEND_NOT_CONNECTED at once.
            imClient = null;
        }
    }

    /** Sends a command (CmdBuilder) to the session's other side or members. */
    public void avCallMessage(Session session, String message, IMClient.SendCallback callback) {
        IMClient client;
        // The lock only guards reading the field; the send itself runs outside it.
        synchronized (this) {
            client = imClient;
        }
        IMSession imSession = imSession(session);
        if (client == null) {
            // This answer reaches the callback directly on the caller's thread, not through
            // onMain, and nothing is sent.
            callback.onReturnCode(YunConnection.SEND_NOT_CONNECTED, imSession, "not connected");
            return;
        }
        client.sendMessage(imSession, message, onMain(callback));
    }

    /** Tells the session's members that it has new messages. */
    public void sendMessagesNotice(Session session, IMClient.SendCallback callback) {
        avCallMessage(session, notice(session), callback);
    }

    /** Tells the members known here, and the session's, that it has new messages. */
    public void updateMembersNotice(Session session, IMClient.SendCallback callback) {
        IMClient client;
        synchronized (this) {
            client = imClient;
        }
        IMSession imSession = imSession(session);
        if (client == null) {
            callback.onReturnCode(YunConnection.SEND_NOT_CONNECTED, imSession, "not connected");
            return;
        }
        JSONArray members = new JSONArray();
        // The user ids of the locally known members, as JSON array text.
        for (SessionMember member : session.getMembers().getLocmemberList()) {
            members.put(member.getEntity().getUserId());
        }
        // The member list goes out with the same notice that sendMessagesNotice sends.
        client.updateSession(imSession, members.toString(), notice(session), onMain(callback));
    }

    private static IMSession imSession(Session session) {
        return new IMSession(session.getEntity().getId(), session.getEntity().getType());
    }

    // {"syncs":[{"type":"1","sessionId":"<type>_<id>"}]}
    private static String notice(Session session) {
        try {
            JSONObject sync = new JSONObject();
            sync.put("type", SYNC_MESSAGES);
            // The session id goes out as type, underscore, id; receive keeps only the text after
            // the first underscore to find the session.
            sync.put("sessionId", session.getEntity().getType() + "_" + session.getEntity().getId());
            JSONObject notice = new JSONObject();
            notice.put("syncs", new JSONArray().put(sync));
            return notice.toString();
        } catch (JSONException e) {
            // Rethrown unchecked, so callers of notice need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    private IMClient.SendCallback onMain(final IMClient.SendCallback callback) {
        return new IMClient.SendCallback() {
            @Override
            public void onReturnCode(final int code, final IMSession session, final String messageId) {
                // Moves the IM library's send result onto the main thread.
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onReturnCode(code, session, messageId);
                    }
                });
            }
        };
    }

    private void receive(String who, String content) {
        Json json = new Json(content);
        for (Json sync : json.getList("syncs")) {
            String sessionId = sync.getStr("sessionId");
            // Entries of another type, or whose sessionId has no underscore, start no sync.
            if (SYNC_MESSAGES.equals(sync.getStr("type")) && sessionId.indexOf("_") >= 0) {
                syncMessages(sessionId.substring(sessionId.indexOf("_") + 1));
            }
        }
        String noticemessage = "";
        try {
            JSONObject notice = new JSONObject();
            // noticemessage becomes {"from": sender, "message": whole payload} and goes to
            // messageDeal along with the parsed payload.
            notice.put("from", who);
            notice.put("message", json.toJSONObject());
            noticemessage = notice.toString();
        } catch (JSONException e) {
            // a content that is no JSON object carries no notice
        }
        // Runs whether or not syncs were found, so one payload can both start syncs and carry a
        // command.
        dealCommand(json, noticemessage);
    }

    /**
     * Every command that arrives over IM (syncs, av, tv, wb) is handled as a push is, but the
     * calls the open meeting takes itself and the answers to calls, which never ring.
     */
    private void dealCommand(Json json, String noticemessage) {
        // Only a non-empty "av" value, which is itself JSON text and is parsed again, can go to
        // the meeting screen; everything else reaches messageDeal.
        if (!json.getStr("av").equals("") && toMeeting(new Json(json.getStr("av")))) {
            return;
        }
        new PushBaiduReceiver().messageDeal(json, noticemessage);
    }

    /**
     * Hands another user's av command to the open meeting screen; false when messageDeal takes it
     * (the user's own other end, or a call or "connected" with no meeting open here: it rings).
     */
    private boolean toMeeting(Json av) {
        // A command whose sender is this user, such as one from their other device, skips the
        // meeting screen.
        if (av.getStr("sender").equals(user.getEntity().getId())) {
            return false;
        }
        // The meeting screen's static instance; null when no meeting screen is open.
        AVCallMeetingActivity meeting = AVCallMeetingActivity.avCallMeetingActivity;
        String action = av.getStr("action");
        AcCallQueue call = new AcCallQueue();
        call.setSender(av.getStr("sender"));
        call.setSenderName(av.getStr("senderName"));
        call.setSenderAvatar(av.getStr("senderAvatar"));
        call.setSessionId(av.getStr("sessionId"));
        call.setOpenType(av.getStr("openType"));
        call.setAction(action);
        if ("call".equals(action)) {
            // The open meeting takes a call only if makeCallMessage accepts it; otherwise
            // messageDeal gets the call and it rings.
            return meeting != null && meeting.makeCallMessage(call);
        }
        if (meeting == null) {
            // With no meeting open, refuse and agree are dropped; other actions, such as
            // "connected", go to messageDeal.
            return "refuse".equals(action) || "agree".equals(action);
        }
        if ("refuse".equals(action)) {
            // A refusal reaches the meeting's handler as message what 1, carrying the call.
            meeting.getReceiveMessageHandler().obtainMessage(1, call).sendToTarget();
        } else if (!"agree".equals(action)) {
            // Agree is consumed with nothing done; any other action goes to isConnectAgro with the
            // session, the action and the sender.
            meeting.isConnectAgro(call.getSessionId(), action, call.getSender());
        }
        return true;
    }

    private void syncMessages(final String sessionId) {
        user.getSessions().getSessionBySessionId(sessionId, new Back.Result<Session>() {
            @Override
            public void onSuccess(Session session) {
                // Fetches at most 50 messages, starting from the session's getMessageUpdateAt.
                session.getMessages().getRemote().sync(true, null, session.getMessages().getMessageUpdateAt(), 50,
                        new Back.Result<SyncMessagesModel>() {
                            @Override
                            public void onSuccess(SyncMessagesModel model) {
                                // A full page of 50 means more may be waiting, so the method calls
                                // itself for the next page, starting from getMessageUpdateAt as it
                                // then stands. The listeners and the conversation refresh run only
                                // after a page of fewer than 50.
                                if (model.getMessageModels().size() >= 50) {
                                    syncMessages(sessionId);
                                    return;
                                }
                                for (CallBackUpdate.updateType key : new CallBackUpdate.updateType[]{
                                        CallBackUpdate.updateType.marking, CallBackUpdate.updateType.filecomment,
                                        CallBackUpdate.updateType.meetingmain}) {
                                    // Each of the three screens is told only if it has registered
                                    // under its key in AppData.
                                    CallBackUpdate update = (CallBackUpdate) AppData.getInstance().getUpdateHashMap().get(key.toString());
                                    if (update != null) {
                                        update.newMessage(sessionId);
                                    }
                                }
                                // their unread counts and last texts: the conversations and the "me" tab
                                user.getUserConversations().getRemote().sync(new Back.Result<List<UserConversation>>() {
                                    @Override
                                    public void onSuccess(List<UserConversation> result) {
                                    }

                                    @Override
                                    public void onError(int code, String error) {
                                    }
                                });
                            }

                            @Override
                            public void onError(int code, String error) {
                            }
                        });
            }

            @Override
            public void onError(int code, String error) {
            }
        });
    }
}
