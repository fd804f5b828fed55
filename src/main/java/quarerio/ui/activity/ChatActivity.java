/*
 * Shows one session's messages and sends text. It first resolves the session, either by id or as
 * the p2p session with the other user, then loads members and syncs messages from the server in
 * pages of 50. Every change redraws the list from the local MessageDb rather than from server
 * replies. rows and shown are parallel lists in the same order, so a tapped row maps to its
 * MessageEntity. The marking update slot is taken in onCreate and given back in onDestroy only if
 * it still holds this screen's callback.
 */
package quarerio.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.galtavio.imlib.IMClient;
import com.galtavio.imlib.IMSession;
import com.galtavio.utils.Json;
import com.pritero.quarerio.R;
import com.y2w.uikit.utils.StringUtil;
import com.y2w.uikit.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quarerio.base.AppData;
import quarerio.base.ClientFactory;
import quarerio.common.CallBackUpdate;
import quarerio.db.MessageDb;
import quarerio.entities.MessageEntity;
import quarerio.manage.EnumManage;
import quarerio.manage.Users;
import quarerio.model.MessageModel;
import quarerio.model.Session;
import quarerio.model.SessionMember;
import quarerio.model.SyncMessagesModel;
import quarerio.model.UserConversation;
import quarerio.model.messages.MessageCrypto;
import quarerio.model.messages.MessageFileReturn;
import quarerio.model.messages.MessageType;
import quarerio.service.Back;

/**
 * A session's messages, oldest first, and a text box that sends. Extras read: "sessionid",
 * "otheruserId" (without a session id, the p2p session with that user) and "name" (the title);
 * callers also pass "sessiontype" and "deviceId", which it does not need. New messages come through the CallBackUpdate registered under marking: the IM
 * bridge syncs them, then posts what 2 with the session id; the chat fetches as it reads, so that the server
 * clears the unread count too.
 */
public class ChatActivity extends Activity {

    /**
     * The activity itself, kept so that callbacks can show toasts and build intents.
     */
    private Context context;
    /**
     * Starts as the extra and is replaced by the loaded session's id, which is the only source of
     * the id when the chat was opened by otheruserId.
     */
    private String sessionId;
    private String otheruserId;
    /**
     * Null until the lookup succeeds; send, showMessages and chatHandler do nothing while it is
     * null.
     */
    private Session session;
    private EditText et_chat_input;
    private SimpleAdapter adapter;
    /**
     * The adapter's data: one map per message, with the keys "name" and "text" bound to the two
     * lines of each row.
     */
    private final List<Map<String, String>> rows = new ArrayList<>();
    /**
     * The entities behind rows, in the same order, so a list position indexes both lists.
     */
    private final List<MessageEntity> shown = new ArrayList<>();
    private CallBackUpdate callBackUpdate;
    /**
     * What the marking slot held before this screen took it; it is restored in onDestroy.
     */
    private Object previousUpdate;

    /** The intent that opens the chat of the session, titled name. */
    public static Intent intentFor(Context context, Session session, String otheruserId, String name) {
        Intent intent = new Intent(context, ChatActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("sessionid", session.getEntity().getId());
        bundle.putString("sessiontype", session.getEntity().getType());
        bundle.putString("otheruserId", otheruserId);
        bundle.putString("name", name);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        context = this;
        sessionId = getIntent().getStringExtra("sessionid");
        otheruserId = getIntent().getStringExtra("otheruserId");
        initActionBar(getIntent().getStringExtra("name"));
        initUi();

        // the screen that held marking before (e.g. a ChatViewBottom) gets it back in onDestroy
        callBackUpdate = new CallBackUpdate(chatHandler);
        callBackUpdate.setObject(sessionId);
        // Map.put returns the value it replaced, which is how the previous holder of marking is
        // captured.
        previousUpdate = AppData.getInstance().getUpdateHashMap().put(CallBackUpdate.updateType.marking.toString(), callBackUpdate);

        Back.Result<Session> loaded = new Back.Result<Session>() {
            @Override
            public void onSuccess(Session result) {
                session = result;
                // Taken from the loaded session so that lookups by otheruserId also end with a
                // real id for MessageDb queries and the handler's comparison.
                sessionId = session.getEntity().getId();
                // The redraw runs whether or not members load; without members, rows fall back to
                // sender ids as names.
                session.getMembers().getMembers(new Back.Result<List<SessionMember>>() {
                    @Override
                    public void onSuccess(List<SessionMember> members) {
                        showMessages();
                    }

                    @Override
                    public void onError(int code, String error) {
                        showMessages();
                    }
                });
                // The sync starts alongside the member load; each one redraws when it finishes, in
                // whichever order.
                syncMessages();
                UserConversation userConversation = Users.getInstance().getCurrentUser().getUserConversations()
                        .get(sessionId, session.getEntity().getType());
                if (userConversation != null) {
                    // Sets the unread count to zero locally, and addUserConversation stores the
                    // changed conversation back.
                    userConversation.getEntity().setUnread(0);
                    Users.getInstance().getCurrentUser().getUserConversations().addUserConversation(userConversation);
                }
            }

            @Override
            public void onError(int code, String error) {
                ToastUtil.ToastMessage(context, error);
            }
        };
        // A session id from the intent takes precedence; otherwise the p2p session with
        // otheruserId is looked up.
        if (!StringUtil.isEmpty(sessionId)) {
            Users.getInstance().getCurrentUser().getSessions().getSessionBySessionId(sessionId, loaded);
        } else {
            Users.getInstance().getCurrentUser().getSessions().getSessionByTargetId(otheruserId, EnumManage.SessionType.p2p.toString(), loaded);
        }
    }

    private void initActionBar(String name) {
        ActionBar actionbar = this.getActionBar();
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setCustomView(R.layout.actionbar_chat);
        TextView texttitle = (TextView) actionbar.getCustomView().findViewById(R.id.text_title);
        texttitle.setText(name);
        ImageButton imageButtonclose = (ImageButton) actionbar.getCustomView().findViewById(R.id.left_close);
        imageButtonclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initUi() {
        ListView lv_chat = (ListView) findViewById(R.id.lv_chat);
        // simple_list_item_2 shows the sender name in text1 and the message words in text2.
        adapter = new SimpleAdapter(context, rows, android.R.layout.simple_list_item_2,
                new String[]{"name", "text"}, new int[]{android.R.id.text1, android.R.id.text2});
        lv_chat.setAdapter(adapter);
        lv_chat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openFile(shown.get(position));
            }
        });
        et_chat_input = (EditText) findViewById(R.id.et_chat_input);
        findViewById(R.id.btn_chat_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                send();
            }
        });
    }

    private void send() {
        // Trimmed, so input that is only whitespace sends nothing.
        String sendMsg = et_chat_input.getText().toString().trim();
        // Checked before the emptiness test, so while the session is loading the user sees the
        // loading toast and the typed text stays in the box.
        if (session == null) {
            ToastUtil.ToastMessage(context, getString(R.string.loading));
            return;
        }
        if (StringUtil.isEmpty(sendMsg)) {
            return;
        }
        // The box is cleared at once, before the server answers, and the text is not put back if
        // the store fails.
        et_chat_input.setText("");
        // The same millisecond timestamp goes into the content JSON and into the message itself.
        String timestamp = System.currentTimeMillis() + "";
        MessageModel temp = session.getMessages().createMessage(MessageCrypto.getInstance().encryText(sendMsg, timestamp),
                MessageType.Text, timestamp);
        // Stores the message on the server; on success it redraws and then calls sendMessage,
        // whose return code is not used.
        session.getMessages().getRemote().store(temp, new Back.Result<MessageModel>() {
            @Override
            public void onSuccess(MessageModel model) {
                showMessages();
                session.getMessages().getRemote().sendMessage("", false, new IMClient.SendCallback() {
                    @Override
                    public void onReturnCode(int code, IMSession imSession, String messageId) {
                    }
                });
            }

            @Override
            public void onError(int code, String error) {
                showMessages();
                ToastUtil.ToastMessage(context, "发送失败");
            }
        });
        // Redraws at once, without waiting for the store to answer.
        showMessages();
    }

    /** Brings the messages the server has after the newest known here, 50 at a time, read here (isNew false). */
    private void syncMessages() {
        session.getMessages().getRemote().sync(false, null, session.getMessages().getMessageUpdateAt(), 50,
                new Back.Result<SyncMessagesModel>() {
                    @Override
                    public void onSuccess(SyncMessagesModel model) {
                        showMessages();
                        // A full page of 50 means more messages may be waiting, so the sync
                        // repeats until a page comes back shorter; for example, 120 new messages
                        // take three calls, of 50, 50 and 20.
                        if (model.getMessageModels().size() >= 50) {
                            syncMessages();
                        }
                    }

                    // Sync errors are dropped without a message, and the list keeps what it had.
                    @Override
                    public void onError(int code, String error) {
                    }
                });
    }

    private void showMessages() {
        if (session == null || isFinishing()) {
            return;
        }
        // Maps each member's user id to the member's name for the rows.
        Map<String, String> names = new HashMap<>();
        for (SessionMember member : session.getMembers().getLocmemberList()) {
            names.put(member.getEntity().getUserId(), member.getEntity().getName());
        }
        // The list is rebuilt in full each time, so redraws from send, sync and the member load
        // can overlap in any order and still end with what MessageDb holds.
        rows.clear();
        shown.clear();
        shown.addAll(MessageDb.queryAfterTime(Users.getInstance().getCurrentUser().getEntity().getId(), sessionId, "", null));
        for (MessageEntity entity : shown) {
            Map<String, String> row = new HashMap<>();
            String name = names.get(entity.getSender());
            // Falls back to the sender id when the sender is not a known member or has an empty
            // name.
            row.put("name", StringUtil.isEmpty(name) ? entity.getSender() : name);
            row.put("text", text(entity));
            rows.add(row);
        }
        adapter.notifyDataSetChanged();
    }

    // the words a message shows: its text, else the name of its file or whiteboard, else its type
    private static String text(MessageEntity entity) {
        // The keys are tried in order: {"name":"a.pdf"} shows "a.pdf", and a system message with
        // none of the keys shows "[system]".
        Json json = new Json(entity.getContent());
        for (String key : new String[]{"text", "name", "whiteboardName"}) {
            String value = json.getStr(key);
            if (!StringUtil.isEmpty(value)) {
                return value;
            }
        }
        return "[" + entity.getType() + "]";
    }

    /**
     * A file message opens as FileMessageListActivity opens one: its pages, with the comments kept
     * under the ids the message carries (forwarded from the viewer), else under the message itself.
     */
    private void openFile(final MessageEntity entity) {
        if (!MessageType.File.equals(entity.getType())) {
            return;
        }
        final Json json = new Json(entity.getContent());
        final String name = json.getStr("name");
        final String ext = StringUtil.getFileExtensionName(name);
        // For a src such as "x/attachments/12/ab", parts[1] is "12/ab" and the id passed on is
        // "12"; a src without the marker gives only one part.
        String[] parts = json.getStr("src").split("attachments/");
        if (!StringUtil.isWorkFile(ext) || parts.length < 2) {
            ToastUtil.ToastMessage(context, "暂不支持该类型");
            return;
        }
        ClientFactory.getInstance().getAttachmentInfo(Users.getInstance().getCurrentUser().getToken(), parts[1].split("/")[0],
                new Back.Result<MessageFileReturn>() {
                    @Override
                    public void onSuccess(MessageFileReturn file) {
                        // A fileId in the content (from a file shared from a session) takes
                        // precedence; otherwise the comments are kept under this message's own id.
                        String fileId = StringUtil.isEmpty(json.getStr("fileId")) ? entity.getId() : json.getStr("fileId");
                        Intent intent = new Intent(context, PdfBrowseActivity.class);
                        Bundle mBundle = new Bundle();
                        mBundle.putString("fileMd5", file.getMd5());
                        mBundle.putString("fileName", name);
                        mBundle.putString("fileType", ext);
                        mBundle.putString("fileSize", json.getStr("size"));
                        mBundle.putString("fileId", fileId);
                        mBundle.putString("sessionId", json.getStr("sessionId"));
                        // "id" carries the same value as "fileId".
                        mBundle.putString("id", fileId);
                        // The address comes from the id and md5 in the server's reply, not from
                        // the src stored in the message.
                        mBundle.putString("url", "https://attachment.galtavio.com/v1/" + MessageFileReturn.getMD5FileUrl(file.getId(), file.getMd5()));
                        mBundle.putString("originSessionId", json.getStr("originSessionId"));
                        intent.putExtras(mBundle);
                        startActivity(intent);
                    }

                    @Override
                    public void onError(int code, String error) {
                        ToastUtil.ToastMessage(context, error);
                    }
                });
    }

    /**
     * Created when the activity is constructed on the main thread, so its messages are handled
     * there.
     */
    Handler chatHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only what 2 for this session starts a sync; the session check also ensures sessionId
            // has been set from the loaded entity before equals is called on it.
            if (msg.what == 2 && session != null && sessionId.equals(msg.obj)) {
                syncMessages();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Map<String, Object> updates = AppData.getInstance().getUpdateHashMap();
        synchronized (updates) {
            // Another screen may have taken the marking slot since, so it is restored only if it
            // still holds this screen's callback.
            if (updates.get(CallBackUpdate.updateType.marking.toString()) == callBackUpdate) {
                // Returns the slot to its previous holder, or empties it when nothing held it
                // before.
                if (previousUpdate != null) {
                    updates.put(CallBackUpdate.updateType.marking.toString(), previousUpdate);
                } else {
                    updates.remove(CallBackUpdate.updateType.marking.toString());
                }
            }
        }
    }
}
