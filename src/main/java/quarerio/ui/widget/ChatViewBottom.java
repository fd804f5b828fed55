/*
 * Runs the bottom input bar and the list of mark messages for a session tied to a file, with every
 * UI step going through bottomHandler. init settles on a session: it uses the given session id if
 * the current user is a member, and otherwise asks the remote for one through getMarkSession.
 * Either path posts message 3, which loads the Session and then posts 4; message 4 builds the UI
 * and posts 2, which starts a remote sync. Synced marks are read locally after the newest loaded
 * creation time and merged by message 6 into tmpMessageList, which holds all marks, and
 * messageList, which the adapter shows and which single-page mode filters by pageId. Text and
 * voice are sent as Mark messages carrying fileId, pageId and isFile, and finish stops recording,
 * removes the update callback and clears the unread count.
 */
package quarerio.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pritero.quarerio.R;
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
import quarerio.entities.ShareFileSessionEntity;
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
import quarerio.service.FileSrv;
import quarerio.ui.activity.FileCommentActivity;
import quarerio.ui.adapter.FileMarkAdapter;

/**
 * Not a View itself: it finds its widgets by id in the Activity given to init, so that activity's
 * layout must hold every id used in initUi.
 */
public class ChatViewBottom {
    /**
     * Guards message 1: recognised speech text reaches the input only while this is true, and one
     * use resets it to false.
     */
    boolean isSpeechRecog=false;
    /**
     * Set on cancel and cleared on record start; while true, volume changes no longer swap the
     * level image, so the cancel image stays shown.
     */
    boolean isCancel;
    Context context;
    Activity activity;
    Session session;
    CallBackUpdate callBackUpdate;
    /**
     * Comes from init but is replaced by the server's value when getMarkSession succeeds; it goes
     * into every outgoing mark, the comment screen extras and the notice call.
     */
    String fileId;
    boolean isFile=false;
    /**
     * Flipped by tapping ll_filemark; when true, messages 6 and 8 copy into messageList only the
     * marks whose content pageId equals pageId.
     */
    boolean isOneFileMark=false;//批注模式，false:全文模式，true:单页模式
    String originSessionId;
    /**
     * The adapter keeps this exact list, so it is only ever cleared or added to in place, never
     * reassigned.
     */
    List<MessageModel> messageList=new ArrayList<>();
    /**
     * Every mark loaded so far, whatever its page; message 8 rebuilds messageList from it and
     * showMessage takes its sync cursor from it.
     */
    List<MessageModel> tmpMessageList=new ArrayList<>();
    /**
     * The page currently shown, 0 until setPageId is called; it is stamped into each outgoing mark
     * and used as the filter in single-page mode.
     */
    int pageId=0;

    /**
     * The result callback is invoked only on the getMarkSession path. If the session lookup or the
     * member fetch fails, only a toast is shown, the UI is never built and every view field stays
     * null.
     */
    public void init(String sessionId, String tmpOriginSessionId, String tmpfileId, boolean isfile, final String id, final String fileName, Context context, Activity activity, final Back.Result<ShareFileSessionEntity> result){
        this.context=context;
        this.activity=activity;
        fileId=tmpfileId;
        isFile=isfile;
        originSessionId=tmpOriginSessionId;
        // With no session id there is nothing to check membership against, so the mark session is
        // requested from the remote using id and fileName.
        if(StringUtil.isEmpty(sessionId)){
            getMarkSession(id,fileName,result);
        }else{
            Users.getInstance().getCurrentUser().getSessions().getSessionBySessionId(sessionId, new Back.Result<Session>() {
                @Override
                public void onSuccess(Session session) {
                    session.getMembers().getMembers(new Back.Result<List<SessionMember>>() {
                        @Override
                        public void onSuccess(List<SessionMember> sessionMembers) {
                            // Compares each member's user id with the current user's id; the first
                            // match ends the loop.
                            boolean find=false;
                            for(SessionMember sessionMember:sessionMembers){
                                if(sessionMember.getEntity().getUserId().equals(Users.getInstance().getCurrentUser().getEntity().getId())){
                                    find=true;
                                    break;
                                }
                            }
                            // A member uses the given session as is; posting message 3 lets the
                            // session load and UI setup run on the handler's thread rather than in
                            // this callback.
                            if(find) {
                                Message msg = new Message();
                                msg.what = 3;
                                msg.obj = sessionId;
                                bottomHandler.sendMessage(msg);
                            }else{
                                getMarkSession(id,fileName,result);
                            }
                        }

                        @Override
                        public void onError(int i, String s) {
                            ToastUtil.ToastMessage(context, s);
                        }
                    });
                }

                @Override
                public void onError(int i, String s) {
                    ToastUtil.ToastMessage(context, s);
                }
            });
        }

        // This runs right away, before either asynchronous path returns, so the normal chat area
        // is hidden while the session is still being resolved.
        activity.findViewById(R.id.ll_chatmessage).setVisibility(View.GONE);
    }

    /**
     * Adopts the fileId and originSessionId the server returns before posting message 3, so initUi
     * and every later mark use them rather than the values passed to init.
     */
    private void getMarkSession(String id,String fileName,final Back.Result<ShareFileSessionEntity> result){
        Users.getInstance().getCurrentUser().getSessions().getRemote().getMarkSession(id, fileName, new Back.Result<ShareFileSessionEntity>() {
            @Override
            public void onSuccess(ShareFileSessionEntity shareFileSessionEntity) {
                // The caller gets the entity first; the fields below are replaced right after,
                // within the same callback.
                result.onSuccess(shareFileSessionEntity);
                fileId = shareFileSessionEntity.getFileId();
                originSessionId = shareFileSessionEntity.getOriginSessionId();

                Message msg = new Message();
                msg.what = 3;
                msg.obj = shareFileSessionEntity.getSessionId();
                bottomHandler.sendMessage(msg);
                // The conversation sync is chained to run only after the session sync succeeds;
                // both results are ignored.
                Users.getInstance().getCurrentUser().getSessions().getRemote().syncSissionAll(shareFileSessionEntity.getSessionId(), new Back.Callback() {
                    @Override
                    public void onSuccess() {
                        Users.getInstance().getCurrentUser().getUserConversations().getRemote().sync(new Back.Result<List<UserConversation>>() {
                            @Override
                            public void onSuccess(List<UserConversation> userConversations) {

                            }

                            @Override
                            public void onError(int i, String s) {

                            }
                        });
                    }

                    @Override
                    public void onError(int i, String s) {

                    }
                });
            }

            @Override
            public void onError(int i, String s) {
                ToastUtil.ToastMessage(context, s);
            }
        });
    }

    /**
     * With tmpMessageList empty, the next showMessage falls back to the fixed starting cursor and
     * so reads every local mark again; pageId and the mode are left as they are.
     */
    public void clearDate(){
        tmpMessageList.clear();
        messageList.clear();
        if(fileMarkAdapter!=null)
            fileMarkAdapter.updateListView();
    }


    ImageButton ib_voice;
    EditText et_input;
    ImageButton ib_edit;
    ImageButton ib_chat;
    ImageButton ib_send;
    ImageView img_mark_choice;
    RecordButton rb_voice;
    FrameLayout fl_record;
    ImageView iv_record_volume;

    FileMarkAdapter fileMarkAdapter;
    PullToRefreshListView messageListView;
    LinearLayout ll_filemark;
    /**
     * Runs once for each message 4, after message 3 has set session, which the adapter, the send
     * handlers and the callback registration all need.
     */
    private void initUi(){
        activity.findViewById(R.id.ll_message_normal).setVisibility(View.VISIBLE);
        ib_voice = (ImageButton) activity.findViewById(R.id.ib_keybord_voice);
        ib_voice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                voiceOnclick(context);
            }
        });

        et_input = (EditText) activity.findViewById(R.id.et_input);
        ib_edit = (ImageButton) activity.findViewById(R.id.ib_edit);
        ib_chat = (ImageButton) activity.findViewById(R.id.ib_chat);
        ib_send = (ImageButton) activity.findViewById(R.id.ib_send);
        img_mark_choice= (ImageView) activity.findViewById(R.id.img_mark_choice);

        messageListView=(PullToRefreshListView)activity.findViewById(R.id.messageListView);
        // The adapter receives messageList itself, so later changes to it show up after
        // updateListView.
        fileMarkAdapter=new FileMarkAdapter(activity,context,messageList,session,isFile);
        messageListView.setAdapter(fileMarkAdapter);
        // The list is set to the library's manual-only refresh mode, so items arrive through
        // messages 6 and 8 rather than through a pull gesture.
        messageListView.setMode(PullToRefreshBase.Mode.MANUAL_REFRESH_ONLY);

        ll_filemark= (LinearLayout) activity.findViewById(R.id.ll_filemark);
        if(isFile) {
            ll_filemark.setVisibility(View.VISIBLE);
            ll_filemark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flipping the mode swaps the icon and posts message 8, which rebuilds
                    // messageList from tmpMessageList under the new mode.
                    isOneFileMark=!isOneFileMark;
                    if(isOneFileMark)
                        img_mark_choice.setImageResource(R.drawable.markchat_choice);
                    else
                        img_mark_choice.setImageResource(R.drawable.markchat_unchoice);

                    bottomHandler.sendEmptyMessage(8);
                }
            });
        }else{
            ll_filemark.setVisibility(View.GONE);
        }


        // Reads the locally stored marks straight away; the message 2 that follows from message 4
        // then syncs with the remote and reads again.
        showMessage();
        ib_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        // The edit button has an empty listener and is kept hidden here and by every branch of the
        // text watcher.
        ib_edit.setVisibility(View.GONE);
        ib_chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The extras are read at click time, so the comment screen gets the pageId current
                // when the button is tapped.
                Intent intent = new Intent(activity, FileCommentActivity.class);
                intent.putExtra("sessionid", session.getEntity().getId());
                intent.putExtra("fileId",fileId);
                intent.putExtra("pageId", pageId);
                intent.putExtra("isFile", isFile);
                intent.putExtra("originSessionId", originSessionId);
                activity.startActivity(intent);
            }
        });


        ib_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Text that is empty after trimming is ignored. The input is cleared before the
                // store call, and the failure path does not put the text back.
                String sendMsg = et_input.getText().toString().trim();
                if (!StringUtil.isEmpty(sendMsg)) {
                    et_input.setText("");
                    String timestamp = System.currentTimeMillis() + "";
                    // A text mark has type "text", an empty URL and the typed text as its body.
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
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String content = s.toString();
                if (content.length() > 0) {
                    ib_chat.setVisibility(View.GONE);
                    ib_edit.setVisibility(View.GONE);
                    ib_send.setVisibility(View.VISIBLE);
                } else {
                    ib_chat.setVisibility(View.VISIBLE);
                    ib_edit.setVisibility(View.GONE);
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
                // Returning false leaves the touch to the EditText's own handling.
                return false;
            }
        });

        rb_voice = (RecordButton) activity.findViewById(R.id.rb_voice);
        fl_record = (FrameLayout) activity.findViewById(R.id.fl_record_volume);
        iv_record_volume = (ImageView) activity.findViewById(R.id.iv_record_volume);
        rb_voice.setOnRecordListener(new RecordButton.OnRecordListener() {
            @Override
            public void onRecordStart() {
                isCancel = false;
                rb_voice.setText("松开结束");
                iv_record_volume.setBackgroundResource(R.drawable.record_volume1);
                fl_record.setVisibility(View.VISIBLE);
                rb_voice.setBackgroundResource(R.drawable.button_chatedit_shape_click);
            }

            @Override
            public void onCancel() {
                // The cancel image shows at once. After 500 ms a background thread posts message
                // 5, because views may only be touched on the handler's thread.
                isCancel = true;
                iv_record_volume.setBackgroundResource(R.drawable.record_cancel);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        bottomHandler.sendEmptyMessage(5);
                    }
                }).start();
            }

            @Override
            public void onSuccess(String path, int code, int second) {
                // Result codes: -1 means too short and is discarded, 0 means maximum length and
                // falls through to 1, 1 sends, and 2 discards; each resets the button.
                switch (code) {
                    case -1:
                        ToastUtil.ToastMessage(context, "录音时间太短。");
                        fl_record.setVisibility(View.GONE);
                        if (new File(path).exists()) {
                            // deleteOnExit only schedules removal for when the VM exits, so the
                            // file stays on disk for now.
                            new File(path).deleteOnExit();
                        }
                        rb_voice.setText("按住说话");
                        rb_voice.setBackgroundResource(R.drawable.button_chatedit_shape);
                        break;
                    case 0:
                        ToastUtil.ToastMessage(context, "录音达到最大长度。");
                        // falls through: the recording is still sent
                    case 1:
                        sendVoice(path, second);
                        fl_record.setVisibility(View.GONE);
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
                // Levels 0 and 1 share the lowest image; any value outside 0 to 6 leaves the
                // current image unchanged.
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

        // The callback is registered under the marking key only when the session has an entity;
        // finish removes it from the same key.
        callBackUpdate=new CallBackUpdate(bottomHandler);
        if(session!=null&&session.getEntity()!=null) {
            callBackUpdate.setObject(session.getEntity().getId());
            AppData.getInstance().getUpdateHashMap().put(CallBackUpdate.updateType.marking.toString(), callBackUpdate);
        }
    }

    /**
     * Every UI change goes through these codes: 1 speech text, 2 sync request, 3 load session, 4
     * build UI, 5 hide the recorder overlay, 6 merge a batch, 7 scroll to top, 8 refilter.
     */
    Handler bottomHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==1){
                // Recognised speech is appended to the trimmed existing text, and the cursor is
                // moved to the end.
                String speechStr=(String)msg.obj;
                if(isSpeechRecog) {
                    isSpeechRecog=false;
                    String oldText = et_input.getText().toString().trim();
                    if(!StringUtil.isEmpty(oldText))
                        speechStr=oldText+speechStr;
                    et_input.setText(speechStr);
                    et_input.setSelection(et_input.length());
                }
            }else if(msg.what==2){
                // Only "updatemessage" or a string containing this session's id starts a sync; for
                // example, with session id "s1", "x-s1" matches and "s2" does not. If the session
                // or id is missing, the request is only remembered.
                String sessionId=(String) msg.obj;
                if(session!=null&&!StringUtil.isEmpty(sessionId)) {
                    if (sessionId.equals("updatemessage")||
                            sessionId.indexOf(session.getEntity().getId())!=-1) {
                        // A request that arrives during a load only sets the flag; the running
                        // loadNewMessage checks it when its last page ends and runs once more.
                        if (messageLoading) {
                            hasNewMessage = true;
                        } else {
                            loadNewMessage();
                        }
                    }
                }else{
                    hasNewMessage=true;
                }

            }else if(msg.what==3){
                String sessionId=(String) msg.obj;
                Users.getInstance().getCurrentUser().getSessions().getSessionBySessionId(sessionId, new Back.Result<Session>() {
                    @Override
                    public void onSuccess(Session tmpSession) {
                        // The session is stored before message 4 is posted, because initUi reads
                        // it.
                        session=tmpSession;
                        bottomHandler.sendEmptyMessage(4);
                    }
                    @Override
                    public void onError(int i, String s) {
                        ToastUtil.ToastMessage(context, s);
                    }
                });

            }else if(msg.what==4){
                // Builds the UI, then asks for the first remote sync through message 2 with the
                // "updatemessage" tag that is always accepted.
                initUi();
                Message newmsg = new Message();
                newmsg.what = 2;
                newmsg.obj = "updatemessage";
                bottomHandler.sendMessage(newmsg);

            }else if(msg.what==5){
                fl_record.setVisibility(View.GONE);
                rb_voice.setText("按住说话");
                rb_voice.setBackgroundResource(R.drawable.button_chatedit_shape);
            }else if(msg.what==6){
                // The whole batch goes to the front of tmpMessageList. In single-page mode only
                // entries whose content JSON has a pageId equal to pageId go to messageList: with
                // pageId 2 and pages 1, 2, 2, two entries are added at the front. With no match,
                // the list is neither updated nor scrolled.
                List<MessageModel> tmpMessageModel= (List<MessageModel>)msg.obj;

                tmpMessageList.addAll(0, tmpMessageModel);
                if(isOneFileMark) {
                    List<MessageModel> addMessageModel=new ArrayList<>();
                    for(MessageModel messageModel:tmpMessageModel){
                        // The mark content is parsed as JSON and must carry a pageId field for the
                        // filter to work.
                        int pageNum=new Json(messageModel.getEntity().getContent()).getInt("pageId");
                        if(pageId==pageNum){
                            addMessageModel.add(messageModel);
                        }
                    }

                    if(addMessageModel.size()>0) {
                        messageList.addAll(0, addMessageModel);
                        fileMarkAdapter.updateListView();
                        bottomHandler.sendEmptyMessageDelayed(7, 500);
                    }
                }else {
                    messageList.addAll(0, tmpMessageModel);
                    fileMarkAdapter.updateListView();
                    bottomHandler.sendEmptyMessageDelayed(7, 500);
                }
            }else if(msg.what==7){
                // New batches are inserted at index 0, so scrolling there brings them into view;
                // messages 6 and 8 post this 500 ms after changing the list.
                if (messageList != null && messageList.size() > 0)
                messageListView.getRefreshableView().setSelection(0);
            }else if(msg.what==8){
                // Rebuilds messageList in full from tmpMessageList, keeping its order; it is used
                // by both the mode toggle and page changes.
                messageList.clear();
                if(isOneFileMark){
                    List<MessageModel> addMessageModel=new ArrayList<>();
                    for(MessageModel messageModel:tmpMessageList){
                        int pageNum=new Json(messageModel.getEntity().getContent()).getInt("pageId");
                        if(pageId==pageNum){
                            addMessageModel.add(messageModel);
                        }
                    }
                    messageList.addAll(addMessageModel);
                    fileMarkAdapter.updateListView();
                    bottomHandler.sendEmptyMessageDelayed(7, 500);
                }else{
                    messageList.addAll(tmpMessageList);
                    fileMarkAdapter.updateListView();
                    bottomHandler.sendEmptyMessageDelayed(7, 500);
                }
            }

        }
    };

    /**
     * Starts true and is set whenever a sync is requested while one runs or before the session
     * exists; loadNewMessage clears it on entry and checks it when a run ends.
     */
    boolean hasNewMessage=true;
    /**
     * Needs session to be set; it runs from initUi and from sync callbacks. The batch is handed
     * over through message 6 instead of being merged here.
     */
    private void showMessage(){
        // A fixed early timestamp, used when nothing has been loaded yet. After that, the cursor
        // is the newest creation time in tmpMessageList (batches go in at its front).
        String aftertime="1990-01-01 00:00:00";
        // compareTo orders strings character by character, so it gives time order only when every
        // value shares the starting value's zero-padded layout.
        for(MessageModel loaded:tmpMessageList)
            if(loaded.getEntity().getBsCreateAt().compareTo(aftertime)>0)
                aftertime=loaded.getEntity().getBsCreateAt();
        List<MessageModel> tmpMessageModel=session.getMessages().getMarksAfterTime(aftertime);

        Message msg = new Message();
        msg.what = 6;
        msg.obj = tmpMessageModel;
        bottomHandler.sendMessage(msg);
    }

    private void sendVoice(String voicePath,int second){
        // The same voicePath is then used as the key to fetch the upload task from AppData.
        FileSrv.getInstance().uploadMessagesFile(context, Users.getInstance().getCurrentUser().getToken(), "https://attachment.galtavio.com/v1/attachments", voicePath);
        AsyncMultiPartPost post=AppData.getInstance().getPost(voicePath);
        post.execute();
        // Upload progress reports are ignored.
        post.setCallBack(new AsyncMultiPartPost.CallBack() {
            @Override
            public void update(Integer integer) {

            }
        });
        post.setCallBackMsg(new AsyncMultiPartPost.CallBackMsg() {
            @Override
            public void msg(String param) {
                // The upload response is parsed for a file id and md5; an empty id is treated as a
                // failed upload.
                MessageFileReturn audio= MessageFileReturn.parse(new Json(param));
                if(!StringUtil.isEmpty(audio.getId())){
                    // The audio URL is the attachments base followed by the path built from the id
                    // and md5, and it goes in as the mark's URL with an empty text body.
                    String audioUrl="https://attachment.galtavio.com/v1/"+MessageFileReturn.getMD5FileUrl(audio.getId(), audio.getMd5());
                    String timestamp=System.currentTimeMillis()+"";
                    String sendmsgContext= MessageCrypto.getInstance().encryMark("audio",fileId,pageId,audioUrl,"",isFile);
                    MessageModel temp=session.getMessages().createMessage(sendmsgContext, MessageType.Mark,timestamp);
                    sendMessageModel(temp,"audio");
                }else{
                    ToastUtil.ToastMessage(context, "发送失败");
                }
            }
        });
    }

    private void sendMessageModel(final MessageModel temp, final String noticeType){
        // On success, an "updatemessage" notice reloads the list, and a notice call is made whose
        // result is ignored. On failure, the message is marked storeFailed, the user is told,
        // and it is not retried.
        session.getMessages().getRemote().store(temp,new Back.Result<MessageModel>() {
            @Override
            public void onSuccess(MessageModel messageModel) {
                ToastUtil.ToastMessage(context, "发送成功");
                Message msg = new Message();
                msg.what = 2;
                msg.obj = "updatemessage";
                bottomHandler.sendMessage(msg);

                // noticeType is "text" or "audio", depending on which sender called this method.
                Users.getInstance().getRemote().noticeWx(session.getEntity().getId(), originSessionId, fileId, session.getEntity().getName(), noticeType, new Back.Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(int i, String s) {

                    }
                });
            }

            @Override
            public void onError(int i, String s) {
                temp.getEntity().setStatus(MessageEntity.MessageState.storeFailed.toString());
                ToastUtil.ToastMessage(context, "发送失败");
            }
        });
    }

    /**
     * Switches between the text box and the hold-to-talk button. Switching to voice hides the
     * keyboard; switching back does not reopen it.
     */
    private void voiceOnclick(Context context){
        if (et_input.getVisibility() == View.VISIBLE) {
            et_input.setVisibility(View.GONE);
            rb_voice.setVisibility(View.VISIBLE);
            ib_voice.setBackgroundResource(R.drawable.chat_file_keyboard);
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(et_input.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }else{
            et_input.setVisibility(View.VISIBLE);
            rb_voice.setVisibility(View.GONE);
            ib_voice.setBackgroundResource(R.drawable.chat_file_voice);
        }
    }

    /**
     * True while a sync run, including its follow-up pages, is in progress; message 2 uses it to
     * combine requests.
     */
    private boolean messageLoading=false;
    /**
     * Fetches up to 50 messages after the session's update time. A page with 50 or more starts
     * another run at once, so 120 new messages come in pages of 50, 50 and 20. The run stops after
     * the short page unless a request arrived meanwhile.
     */
    private void loadNewMessage() {
        messageLoading = true;
        hasNewMessage=false;
        String updateat = session.getMessages().getMessageUpdateAt();
        session.getMessages().getRemote().sync(true, null, updateat, 50, new Back.Result<SyncMessagesModel>() {
            @Override
            public void onSuccess(SyncMessagesModel syncMessagesModel) {
                List<MessageModel> models = syncMessagesModel.getMessageModels();
                boolean findMyMsg = false;
                // A batch of exactly one message sent by the current user, such as the echo of its
                // own send, skips the member update; any other non-empty batch triggers it.
                if (models != null && models.size() == 1) {
                    if (models.get(0).getEntity().getSender().equals(Users.getInstance().getCurrentUser().getEntity().getId())) {
                        findMyMsg = true;
                    }
                }

                if (!findMyMsg && models != null && models.size() > 0) {
                    session.getMessages().getRemote().sendupdateMembers();
                }
                // Reads the local marks after every page, so the list grows page by page during a
                // long sync.
                showMessage();

                if (models != null && models.size() >= 50) {
                    loadNewMessage();
                } else {
                    messageLoading = false;
                    if (hasNewMessage) {
                        loadNewMessage();
                    }
                }
            }

            @Override
            public void onError(int i, String s) {
                messageLoading = false;
                // Error 133 with a message shows it and ends the run even if a request is pending;
                // any other error retries only when a new request arrived during the run.
                if (i == 133 && !StringUtil.isEmpty(s)) {
                    ToastUtil.ToastMessage(context, s);
                } else if(hasNewMessage){
                    loadNewMessage();
                }
            }
        });
    }

    /**
     * In full-text mode, or when not showing a file, this only changes the page stamped into new
     * marks and the comment screen extras; the list is refiltered only in single-page mode.
     */
    public void setPageId(int pageId) {
        this.pageId=pageId;
        if(isOneFileMark&&isFile)
            bottomHandler.sendEmptyMessage(8);
    }

    /**
     * Every step assumes initUi has run. With rb_voice still null the first call throws, and the
     * catch swallows it, so the later steps are skipped.
     */
    public void finish() {
        try {
            rb_voice.stopRecording();
            AppData.getInstance().getUpdateHashMap().remove(CallBackUpdate.updateType.marking.toString());
            if(session!=null) {
                // The conversation is looked up as a group type, and its unread count is set to 0
                // and saved to the local database.
                UserConversation userConversation = Users.getInstance().getCurrentUser().getUserConversations().get(session.getEntity().getId(), EnumManage.SessionType.group.toString());
                userConversation.getEntity().setUnread(0);
                UserConversationDb.addUserConversation(userConversation.getEntity());
                // Fetching the session's messages marks it read on the server too, as opening a conversation does.
                session.getMessages().getRemote().sync(false, null, session.getMessages().getMessageUpdateAt(), 1, new Back.Result<SyncMessagesModel>() {
                    @Override
                    public void onSuccess(SyncMessagesModel syncMessagesModel) {
                    }

                    @Override
                    public void onError(int code, String error) {
                    }
                });
            }
        } catch (Exception ex) {
        }
    }
}
