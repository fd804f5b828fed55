/*
 * Shows the comments (Mark messages) on one page of a file in a group session, and lets the user
 * add typed text or a recorded voice clip, each wrapped by MessageCrypto.encryMark with fileId,
 * pageId and isFile. The session id comes from the launching intent. The session is looked up
 * asynchronously and handed to uiHandler as message 4, which builds the adapter and starts the
 * first sync. Session lookup, cancelled recordings, stored comments and loaded comments reach the
 * UI as numbered messages to uiHandler, which changes the shared lists messageList and
 * tmpMessageList on the main thread. finish unregisters the update callback and clears the
 * conversation's unread count.
 */
package quarerio.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritero.quarerio.R;
import com.umeng.analytics.MobclickAgent;
import com.y2w.uikit.customcontrols.listview.PullToRefreshBase;
import com.y2w.uikit.customcontrols.listview.PullToRefreshListView;
import com.y2w.uikit.customcontrols.record.RecordButton;
import com.y2w.uikit.utils.StringUtil;
import com.y2w.uikit.utils.ToastUtil;
import com.galtavio.utils.Json;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import quarerio.base.AppData;
import quarerio.common.AsyncMultiPartPost;
import quarerio.common.CallBackUpdate;
import quarerio.db.UserConversationDb;
import quarerio.entities.MessageEntity;
import quarerio.manage.EnumManage;
import quarerio.manage.Users;
import quarerio.model.MessageModel;
import quarerio.model.Session;
import quarerio.model.SyncMessagesModel;
import quarerio.model.UserConversation;
import quarerio.model.messages.MessageCrypto;
import quarerio.model.messages.MessageFileReturn;
import quarerio.model.messages.MessageType;
import quarerio.service.Back;
import quarerio.service.FileSrv;
import quarerio.ui.adapter.FileMarkAdapter;

public class FileCommentActivity extends Activity {
    //基本信息
    private Context context;
    /**
     * Null until message 4 arrives; the send paths, loadNewMessage and showMessage all read it, so
     * each runs only after that point.
     */
    Session session;
    PullToRefreshListView messageListView;
    String sessionId;
    /**
     * Both fileId and pageId go into every comment built by encryMark and select which file page
     * the comments belong to. pageId defaults to 0 when the intent lacks it.
     */
    String fileId;
    int pageId;
    //底部布局
    RecordButton rb_voice;
    /**
     * Overlay showing the recording volume or cancel icon. It is visible from onRecordStart until
     * a result, an error or message 5 hides it.
     */
    FrameLayout fl_record;
    ImageView iv_record_volume;
    ImageButton ib_send, ib_voice;
    EditText et_input;
    //数据
    boolean isCancel;
    /**
     * Created only in message 4, so messages 6 and 10, which call updateListView, must not be
     * handled before the session has loaded.
     */
    FileMarkAdapter fileMarkAdapter;
    /**
     * Wraps uiHandler and is stored in the shared update map under the filecomment key, tagged
     * with the session id; finish removes the entry.
     */
    CallBackUpdate callBackUpdate;
    /**
     * Backs the adapter and holds every comment currently shown.
     */
    List<MessageModel> messageList = new ArrayList<>();
    /**
     * Holds the same comments that message 6 appended. Its last entry gives the creation time
     * after which showMessage looks for newer marks, and message 10 searches it by mid.
     */
    List<MessageModel> tmpMessageList = new ArrayList<>();

    //Thread
    Handler uiHandler = new Handler() {
        // The handler is created on the main thread with the activity, so these cases run there.
        // Code 2 requests a sync, 4 installs the session, 5 resets the recording UI, 6 appends
        // loaded comments, 7 scrolls to the end and 10 removes a comment by its mid.
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            if (msg.what == 2) {
                String sessionId = (String) msg.obj;
                // With no session yet, the request is only remembered. hasNewMessage stays true,
                // and message 4 then posts its own code 2 to start loading.
                if (session == null || StringUtil.isEmpty(sessionId)) {
                    hasNewMessage = true;
                    return;
                }
                // Accepts the generic "updatemessage" tag or any string containing this session's
                // id. While a sync is running the request is only flagged, and loadNewMessage
                // picks it up when that sync ends.
                if (sessionId.equals("updatemessage") || sessionId.indexOf(session.getEntity().getId()) != -1) {
                    if (messageLoading) {
                        hasNewMessage = true;
                    } else {
                        loadNewMessage();
                    }
                }

            } else if (msg.what == 4) {
                session = (Session) msg.obj;
                callBackUpdate = new CallBackUpdate(uiHandler);
                // Registration is skipped when the session or its entity is missing, but the
                // adapter is still built so the list can show.
                if (session != null && session.getEntity() != null) {
                    callBackUpdate.setObject(session.getEntity().getId());
                    AppData.getInstance().getUpdateHashMap().put(CallBackUpdate.updateType.filecomment.toString(), callBackUpdate);
                }

                fileMarkAdapter = new FileMarkAdapter(FileCommentActivity.this, context, messageList, session, isFile);
                messageListView.setAdapter(fileMarkAdapter);
                // Only manual refresh is allowed; new comments arrive through sync, not pull
                // gestures.
                messageListView.setMode(PullToRefreshBase.Mode.MANUAL_REFRESH_ONLY);
                // isFirst is true, so an empty first load shows no "no comments" toast.
                showMessage(true);

                Message newmsg = new Message();
                newmsg.what = 2;
                newmsg.obj = "updatemessage";
                uiHandler.sendMessage(newmsg);
            } else if (msg.what == 5) {
                fl_record.setVisibility(View.GONE);
                rb_voice.setText("按住说话");
                rb_voice.setBackgroundResource(R.drawable.button_chatedit_shape);
            } else if (msg.what == 6) {
                List<MessageModel> tmpMessageModel = (List<MessageModel>) msg.obj;
                tmpMessageList.addAll(tmpMessageModel);
                messageList.addAll(tmpMessageModel);
                fileMarkAdapter.updateListView();
                // Waits 500 ms before scrolling, giving the list time to lay out the added rows.
                uiHandler.sendEmptyMessageDelayed(7, 500);
            } else if (msg.what == 7) {
                // Selects position messageList.size(), one past the last index, to bring the
                // newest comment into view; nothing happens on an empty list.
                if (messageList != null && messageList.size() > 0)
                    messageListView.getRefreshableView().setSelection(messageList.size());
            } else if (msg.what == 10) {
                MessageModel model = (MessageModel) msg.obj;
                // Only the first entry with a matching mid is removed. The break right after
                // removal is required, because continuing a for-each over a list that was just
                // modified would throw ConcurrentModificationException.
                for (MessageModel messageModel : tmpMessageList) {
                    if (messageModel.getEntity().getMid().equals(model.getEntity().getMid())) {
                        tmpMessageList.remove(messageModel);
                        messageList.remove(messageModel);

                        fileMarkAdapter.updateListView();
                        uiHandler.sendEmptyMessageDelayed(7, 500);
                        break;
                    }
                }
            }
        }
    };
    //消息
    boolean hasNewMessage = true;
    /**
     * True while a sync chain from loadNewMessage is running; requests arriving then set
     * hasNewMessage instead of starting a second chain.
     */
    private boolean messageLoading = false;
    /**
     * Passed unchanged to noticeWx after a successful store.
     */
    String originSessionId;
    boolean isFile;

    /**
     * The layout must be set before initActionBar and initUi, since both look up views in it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fileconmment);
        context = this;
        initActionBar();
        initUi();
    }

    private void initActionBar() {
        ActionBar actionbar = getActionBar();
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setCustomView(R.layout.actionbar_chat);
        TextView tv = (TextView) actionbar.getCustomView().findViewById(R.id.text_title);
        tv.setText("评论");

        ImageButton imageButtonclose = (ImageButton) actionbar.getCustomView().findViewById(R.id.left_close);
        imageButtonclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileCommentActivity.this.finish();
            }
        });
    }

    private void initUi() {
        // The extra key is the lower-case "sessionid"; an empty value closes the activity below.
        sessionId = getIntent().getStringExtra("sessionid");
        fileId = getIntent().getStringExtra("fileId");
        pageId = getIntent().getIntExtra("pageId", 0);
        isFile = getIntent().getBooleanExtra("isFile", false);
        originSessionId = getIntent().getStringExtra("originSessionId");

        messageListView = (PullToRefreshListView) findViewById(R.id.messageListView);

        ib_voice = (ImageButton) findViewById(R.id.ib_keybord_voice);
        ib_voice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                voiceOnclick(context);
            }
        });

        et_input = (EditText) findViewById(R.id.et_input);
        ib_send = (ImageButton) findViewById(R.id.ib_send);
        ib_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String sendMsg = et_input.getText().toString().trim();
                // The send button appears for any non-empty text, including spaces, so the trimmed
                // check here is what keeps blank comments from being sent. Until message 4 has
                // brought the session, the text stays in the input.
                if (!StringUtil.isEmpty(sendMsg) && session != null) {
                    et_input.setText("");
                    String timestamp = System.currentTimeMillis() + "";
                    // A text comment passes an empty URL and the trimmed text; the voice path
                    // passes the URL and an empty text.
                    String sendmsgContext = MessageCrypto.getInstance().encryMark("text", fileId, pageId, "", sendMsg, isFile);
                    MessageModel temp = session.getMessages().createMessage(sendmsgContext, MessageType.Mark, timestamp);
                    sendMessageModel(temp, "text");
                }
            }
        });
        et_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // Any character, even a space, shows the send button; clearing the text hides it.
                if (s.length() > 0) {
                    ib_send.setVisibility(View.VISIBLE);
                } else {
                    ib_send.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        et_input.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // Returning false leaves the touch to the EditText's default handling, so focus
                // and the keyboard work as usual.
                return false;
            }
        });

        rb_voice = (RecordButton) findViewById(R.id.rb_voice);
        fl_record = (FrameLayout) findViewById(R.id.fl_record_volume);
        iv_record_volume = (ImageView) findViewById(R.id.iv_record_volume);
        rb_voice.setOnRecordListener(new RecordButton.OnRecordListener() {
            @Override
            public void onRecordStart() {
                // Clears the cancel flag left by a previous recording so volume updates show
                // again.
                isCancel = false;
                rb_voice.setText("松开结束");
                iv_record_volume.setBackgroundResource(R.drawable.record_volume1);
                fl_record.setVisibility(View.VISIBLE);
                rb_voice.setBackgroundResource(R.drawable.button_chatedit_shape_click);
            }

            @Override
            public void onCancel() {
                isCancel = true;
                iv_record_volume.setBackgroundResource(R.drawable.record_cancel);
                // The cancel icon stays for 500 ms on a background thread, then message 5 resets
                // the overlay and button on the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        uiHandler.sendEmptyMessage(5);
                    }
                }).start();

            }

            //自定义记录返回 -1 太短，为0 结束，为2 删除，为1正常
            @Override
            public void onSuccess(String path, int code, int second) {
                // Case 0 shows the maximum-length toast and then falls through into case 1, so a
                // recording that hit the limit is still sent. Codes -1 and 2 discard the clip, and
                // any other code leaves the UI unchanged.
                switch (code) {
                    case 0:
                        ToastUtil.ToastMessage(context, "录音达到最大长度。");
                    case 1:
                        sendVoice(path, second);
                        fl_record.setVisibility(View.GONE);
                        rb_voice.setText("按住说话");
                        rb_voice.setBackgroundResource(R.drawable.button_chatedit_shape);
                        break;
                    case -1:
                        ToastUtil.ToastMessage(context, "录音时间太短。");
                        fl_record.setVisibility(View.GONE);
                        if (new File(path).exists()) {
                            new File(path).deleteOnExit();
                        }
                        rb_voice.setText("按住说话");
                        rb_voice.setBackgroundResource(R.drawable.button_chatedit_shape);
                        break;
                    case 2:
                        fl_record.setVisibility(View.GONE);
                        new File(path).deleteOnExit();
                        rb_voice.setText("按住说话");
                        rb_voice.setBackgroundResource(R.drawable.button_chatedit_shape);
                        break;
                }
            }

            @Override
            public void onError(String msg) {
                fl_record.setVisibility(View.GONE);
                rb_voice.setBackgroundResource(R.drawable.button_chatedit_shape);
                rb_voice.setText("按住说话");
            }


            @Override
            public void onVolumeChange(int volume) {
                // Volume updates are ignored once either the button or this activity has flagged a
                // cancel, so the cancel icon is not overwritten. Levels 0 and 1 share the first
                // image, and values outside 0 to 6 keep the current one.
                if (!rb_voice.isCancel() && !isCancel) {
                    switch (volume) {
                        case 0:
                            iv_record_volume.setBackgroundResource(R.drawable.record_volume1);
                            break;
                        case 1:
                            iv_record_volume.setBackgroundResource(R.drawable.record_volume1);
                            break;
                        case 2:
                            iv_record_volume.setBackgroundResource(R.drawable.record_volume2);
                            break;
                        case 3:
                            iv_record_volume.setBackgroundResource(R.drawable.record_volume3);
                            break;
                        case 4:
                            iv_record_volume.setBackgroundResource(R.drawable.record_volume4);
                            break;
                        case 5:
                            iv_record_volume.setBackgroundResource(R.drawable.record_volume5);
                            break;
                        case 6:
                            iv_record_volume.setBackgroundResource(R.drawable.record_volume6);
                            break;

                    }
                }
            }
        });

        // rb_voice was already found above, so the finish call here can stop recording without
        // touching an unset field.
        if (StringUtil.isEmpty(sessionId)) {
            ToastUtil.ToastMessage(context, "初始信息失败");
            finish();
        } else {
            // The found session is posted as message 4 so setup runs on the main thread. On error
            // only a toast appears, session stays null, and sending stays disabled.
            Users.getInstance().getCurrentUser().getSessions().getSessionBySessionId(sessionId, new Back.Result<Session>() {
                @Override
                public void onSuccess(Session session) {
                    Message msg = new Message();
                    msg.what = 4;
                    msg.obj = session;
                    uiHandler.sendMessage(msg);
                }

                @Override
                public void onError(int code, String error) {
                    ToastUtil.ToastMessage(context, error);
                }
            });
        }
    }

    private void loadNewMessage() {
        // hasNewMessage is cleared before the request, so any code 2 arriving during the sync sets
        // it again and triggers one more pass.
        messageLoading = true;
        hasNewMessage = false;
        String updateat = session.getMessages().getMessageUpdateAt();

        // Fetches up to 50 messages newer than the session's stored update time. A full page of 50
        // means more may remain, so the method calls itself again. With 12, for example, the chain
        // ends unless a new request arrived meanwhile.
        session.getMessages().getRemote().sync(true, null, updateat, 50, new Back.Result<SyncMessagesModel>() {
            @Override
            public void onSuccess(SyncMessagesModel syncMessagesModel) {

                List<MessageModel> models = syncMessagesModel.getMessageModels();
                boolean findMyMsg = false;
                // A single message sent by the current user is treated as this user's own comment
                // coming back, and sendupdateMembers is skipped. Any other non-empty result calls
                // it.
                if (models != null && models.size() == 1 && models.get(0).getEntity().getSender().equals(Users.getInstance().getCurrentUser().getEntity().getId()))
                    findMyMsg = true;
                if (!findMyMsg && models != null && models.size() > 0)
                    session.getMessages().getRemote().sendupdateMembers();
                showMessage(false);
                if (models != null && models.size() >= 50) {
                    loadNewMessage();
                } else {
                    messageLoading = false;
                    if (hasNewMessage)
                        loadNewMessage();
                }
            }

            @Override
            public void onError(int errorCode, String error) {
                messageLoading = false;
                // Error code 133 with a message shows a toast and stops without a retry; other
                // errors retry only when a newer request is pending.
                if (errorCode == 133 && !StringUtil.isEmpty(error)) {
                    ToastUtil.ToastMessage(context, error);
                } else if (hasNewMessage) {
                    loadNewMessage();
                }
            }
        });
    }


    private void showMessage(boolean isFirst) {
        // When nothing has been shown yet this early fixed time is used, so every mark in the
        // session is returned. Otherwise only marks created after the last shown one are fetched.
        String aftertime = "1990-01-01 00:00:00";
        if (tmpMessageList.size() > 0)
            aftertime = tmpMessageList.get(tmpMessageList.size() - 1).getEntity().getBsCreateAt();
        List<MessageModel> tmpMessageModel = session.getMessages().getMarksAfterTime(aftertime);
        Message msg = new Message();
        msg.what = 6;
        msg.obj = tmpMessageModel;
        // The list is appended through message 6 rather than directly, keeping list and adapter
        // changes on the main thread.
        uiHandler.sendMessage(msg);

        // Shown only after a sync, not on the first load, and only when the session holds no
        // comments at all.
        if (!isFirst && tmpMessageModel.size() <= 0 && tmpMessageList.size() <= 0)
            ToastUtil.ToastMessage(context, "未收到任何评论");
    }

    private void sendVoice(String voicePath, final int second) {
        // After starting the upload, the request is looked up by the same voicePath and run. Its
        // progress callback is ignored; only the final response is used.
        FileSrv.getInstance().uploadMessagesFile(context, Users.getInstance().getCurrentUser().getToken(), "https://attachment.galtavio.com/v1/attachments", voicePath);
        AsyncMultiPartPost post = AppData.getInstance().getPost(voicePath);
        post.execute();
        post.setCallBack(new AsyncMultiPartPost.CallBack() {
            @Override
            public void update(Integer integer) {

            }
        });
        post.setCallBackMsg(new AsyncMultiPartPost.CallBackMsg() {
            @Override
            public void msg(String str) {
                // The response is parsed as JSON. An empty attachment id counts as a failure;
                // otherwise the clip's URL is built from the id and its MD5 and sent as an audio
                // comment.
                Json json = new Json(str);
                MessageFileReturn audio = MessageFileReturn.parse(json);
                if (StringUtil.isEmpty(audio.getId())) {
                    ToastUtil.ToastMessage(context, "发送失败");
                } else {
                    String audioUrl = "https://attachment.galtavio.com/v1/" + MessageFileReturn.getMD5FileUrl(audio.getId(), audio.getMd5());
                    String timestamp = System.currentTimeMillis() + "";
                    String sendmsgContext = MessageCrypto.getInstance().encryMark("audio", fileId, pageId, audioUrl, "", isFile);
                    MessageModel temp = session.getMessages().createMessage(sendmsgContext, MessageType.Mark, timestamp);
                    sendMessageModel(temp, "audio");
                }

            }

        });
    }

    /**
     * noticeType, either "text" or "audio", is passed to noticeWx along with the session, origin
     * session and file ids.
     */
    private void sendMessageModel(final MessageModel temp, final String noticeType) {
        session.getMessages().getRemote().store(temp, new Back.Result<MessageModel>() {
            @Override
            public void onSuccess(MessageModel model) {
                // The stored comment is not appended here. Message 2 starts a sync whose
                // showMessage picks it up by creation time, so the list keeps one path for new
                // entries.
                ToastUtil.ToastMessage(context, "发送成功");
                Message msg = new Message();
                msg.what = 2;
                msg.obj = "updatemessage";
                uiHandler.sendMessage(msg);

                //发送微信消息
                Users.getInstance().getRemote().noticeWx(session.getEntity().getId(), originSessionId, fileId, session.getEntity().getName(), noticeType, new Back.Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(int code, String msg) {

                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // On failure temp is marked storeFailed and the user is told. It is not added to
                // the list.
                temp.getEntity().setStatus(MessageEntity.MessageState.storeFailed.toString());
                ToastUtil.ToastMessage(context, "发送失败");
            }
        });
    }

    //录音键盘切换
    private void voiceOnclick(Context context) {
        // Switching to voice hides the text field and the soft keyboard. Switching back only shows
        // the text field again and does not reopen the keyboard.
        if (et_input.getVisibility() == View.VISIBLE) {
            et_input.setVisibility(View.GONE);
            rb_voice.setVisibility(View.VISIBLE);
            ib_voice.setBackgroundResource(R.drawable.chat_file_keyboard);
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(et_input.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } else {
            et_input.setVisibility(View.VISIBLE);
            rb_voice.setVisibility(View.GONE);
            ib_voice.setBackgroundResource(R.drawable.chat_file_voice);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // Back always goes through the overridden finish, so its cleanup also runs for this key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }


    //各种事件
    @Override
    public void onResume() {
        super.onResume();
        // onResume and onPause report this screen's sessions to the analytics agent and must stay
        // paired.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void finish() {
        super.finish();
        // Cleanup runs after super.finish and is wrapped so that any exception, such as a missing
        // conversation, cannot stop the activity from closing. Removing the filecomment entry
        // stops further updates from reaching this activity.
        try {
            rb_voice.stopRecording();
            AppData.getInstance().getUpdateHashMap().remove(CallBackUpdate.updateType.filecomment.toString());
            if (session != null) {
                // The unread count of the matching group conversation is set to 0 and saved
                // locally before the one-message sync runs.
                UserConversation userConversation = Users.getInstance().getCurrentUser().getUserConversations().get(session.getEntity().getId(), EnumManage.SessionType.group.toString());
                userConversation.getEntity().setUnread(0);
                UserConversationDb.addUserConversation(userConversation.getEntity());
                // read here: the server's unread count clears too, as where a conversation is opened
                session.getMessages().getRemote().sync(false, null, session.getMessages().getMessageUpdateAt(), 1, new Back.Result<SyncMessagesModel>() {
                    @Override
                    public void onSuccess(SyncMessagesModel syncMessagesModel) {
                    }

                    @Override
                    public void onError(int code, String error) {
                    }
                });
            }
        } catch (Exception e) {

        }
    }
}
