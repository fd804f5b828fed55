/*
 * Lets the user edit a meeting session's title, topic and start time and save them to the server.
 * onCreate looks the session up by the id in the launching intent. Once the session arrives, it
 * posts to updateMeetingHandler, which fills the form; the same handler also receives the start
 * time picked in the date dialog. The save action edits the shared Session in place, builds a
 * notice naming the changes and pushes the session with sessionUpdate. When something changed, it
 * also stores an encrypted system message, then returns RESULT_OK.
 */
package quarerio.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pritero.quarerio.R;
import com.umeng.analytics.MobclickAgent;
import com.y2w.uikit.utils.StringUtil;
import com.y2w.uikit.utils.ToastUtil;

import java.util.Date;

import quarerio.common.ChooseDateDialog;
import quarerio.entities.meetingEntities.SessionExtendEntity;
import quarerio.manage.Users;
import quarerio.model.MessageModel;
import quarerio.model.Session;
import quarerio.model.messages.MessageCrypto;
import quarerio.model.messages.MessageType;
import quarerio.service.Back;

/**
 * 会议修改
 */
public class MeetingDetailEditActivity extends Activity {
    /**
     * Kept so the click listeners can pass the activity to the analytics call.
     */
    private Context context;
    //会议的会话
    private Session meetingsession;
    /**
     * Both stay null until initUi runs; the save listener treats a null title field as a sign that
     * the form is not filled yet.
     */
    private EditText modify_textcontext, modify_textname;
    private TextView modify_texttime, tv_right_oper;

    /**
     * Start time as shown on screen, taken from the session and then replaced by each String the
     * handler receives with what 4; comparing it to the stored start time tells whether the time
     * changed.
     */
    private String meetingtime;
    /**
     * Notice text built by the save listener and read later in the update callback.
     */
    String sendMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meetingdetail);
        context = this;
        // The session arrives asynchronously, so initUi runs only once onSuccess posts message 1.
        // Until then the edit fields stay unassigned and save does nothing. A failed lookup leaves
        // the form unfilled.
        String meetingsessionid = getIntent().getStringExtra("meetingsessionid");
        //获取会议会话实体信息
        Users.getInstance().getCurrentUser().getSessions().getSessionBySessionId(meetingsessionid, new Back.Result<Session>() {
            @Override
            public void onSuccess(Session session) {
                meetingsession = session;
                updateMeetingHandler.sendEmptyMessage(1);
            }

            @Override
            public void onError(int code, String error) {

            }
        });

        initActionBar();
    }

    /**
     * Runs from the handler after the session has loaded, so meetingsession is set here. Shows the
     * edit fields, hides the member, history and confirm views of the shared layout, and hands the
     * handler to the date dialog.
     */
    private void initUi() {
        findViewById(R.id.uicontext).setVisibility(View.VISIBLE);
        findViewById(R.id.meetingmember).setVisibility(View.GONE);
        findViewById(R.id.meeting_hostory).setVisibility(View.GONE);
        findViewById(R.id.modify_meetingok).setVisibility(View.GONE);
        modify_textname = (EditText) findViewById(R.id.modify_textname);
        modify_textcontext = (EditText) findViewById(R.id.modify_textcontext);
        modify_textname.setVisibility(View.VISIBLE);
        modify_textcontext.setVisibility(View.VISIBLE);
        modify_texttime = (TextView) findViewById(R.id.modify_texttime);
        SessionExtendEntity sessionExtendEntity = meetingsession.getEntity().getSessionExtendEntity();
        modify_textname.setText(sessionExtendEntity.getName());
        modify_textname.setHint("请输入会议标题");
        modify_textcontext.setText(sessionExtendEntity.getRemark());
        modify_textcontext.setHint("请输入会议议题");
        meetingtime = sessionExtendEntity.getStartTime();
        modify_texttime.setText(meetingtime);
        modify_texttime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChooseDateDialog times = new ChooseDateDialog();
                times.showDialog(MeetingDetailEditActivity.this, true, meetingtime, updateMeetingHandler);
            }
        });
    }

    /**
     * Replaces the action bar with a custom view: a title text, a close button that finishes the
     * activity, a hidden add button and a save text action that holds the whole save flow.
     */
    private void initActionBar() {
        //标题栏设置
        ActionBar actionbar = getActionBar();
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setDisplayShowCustomEnabled(true);

        actionbar.setCustomView(R.layout.actionbar_chat);
        TextView center_title = (TextView) actionbar.getCustomView().findViewById(R.id.text_title);
        center_title.setText("取消编辑");

        ImageButton imageButtonclose = (ImageButton) actionbar.getCustomView().findViewById(R.id.left_close);
        ImageButton imageButtonadd = (ImageButton) actionbar.getCustomView().findViewById(R.id.right_add);
        imageButtonadd.setVisibility(View.GONE);

        tv_right_oper = (TextView) actionbar.getCustomView().findViewById(R.id.tv_right_oper);
        tv_right_oper.setText("保存");
        tv_right_oper.setVisibility(View.VISIBLE);
        tv_right_oper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(context, "btn_conference_modify_submit");
                // A tap before the session has loaded finds the fields unset and is ignored.
                if (modify_textname == null) {
                    return;
                }
                String channelName = modify_textname.getText().toString().trim();
                String channelremark = modify_textcontext.getText().toString().trim();

                if (StringUtil.isEmpty(channelName)) {
                    ToastUtil.ToastMessage(MeetingDetailEditActivity.this, "会议名称不能为空");
                } else {
                    // Each tap restarts the notice and the changed flag, so a retry after a failed
                    // update rebuilds both.
                    sendMsg = "";
                    issend = false;
                    String username = Users.getInstance().getCurrentUser().getEntity().getName();
                    sendMsg = username;
                    // The session is shared with the other screens: what a refused or failed save
                    // changed on it is put back, so that a retry sees the change again.
                    final String savedName = meetingsession.getEntity().getName();
                    // The extend object is kept in its string form, which onError passes back to
                    // setExtend.
                    final String savedExtend = meetingsession.getEntity().getSessionExtendEntity().toString();
                    //会议名称有无改变
                    if (!meetingsession.getEntity().getName().equals(channelName)) {
                        meetingsession.getEntity().setName(channelName);
                        sendMsg += "将会议更名为" + channelName;
                        issend = true;
                    }
                    //会议时间有改变
                    if (!StringUtil.isEmpty(meetingtime) && !meetingsession.getEntity().getSessionExtendEntity().getStartTime().equals(meetingtime)) {
                        // If the conversion throws, the start time stays as stored, nothing is
                        // added to the notice and the save carries on.
                        try {
                            // The picked value gets ":00" appended before conversion, and the two
                            // normalized times are then ordered by plain string comparison.
                            String selectTime = StringUtil.getNormTimeByNormal(meetingtime + ":00");
                            String starttime = StringUtil.getNormTime(new Date());
                            //选择时间与当前时间，若选择时间早于当前时间提示，选择时间不能小于当前时间
                            if (selectTime.compareTo(starttime) < 0) {
                                ToastUtil.ToastMessage(MeetingDetailEditActivity.this, "开始时间必须大于当前时间");
                                // Only the name needs undoing here, because the extend fields are
                                // changed only after this check.
                                meetingsession.getEntity().setName(savedName);
                                return;
                            } else {
                                meetingsession.getEntity().getSessionExtendEntity().setStartTime(selectTime);
                                // The notice is longer than the bare user name only when an
                                // earlier change was appended, so the comma lands between changes.
                                if (sendMsg.length() > username.length()) {
                                    sendMsg += ",";
                                }
                                sendMsg += "将开始时间改为" + meetingtime;
                                issend = true;
                            }
                        } catch (Exception e) {

                        }
                    }
                    // The extend copy of the title is set on every save, whether or not the title
                    // changed.
                    meetingsession.getEntity().getSessionExtendEntity().setName(channelName);
                    //会议议题有无改变
                    if (!meetingsession.getEntity().getSessionExtendEntity().getRemark().equals(channelremark)) {
                        meetingsession.getEntity().getSessionExtendEntity().setRemark(channelremark);
                        // Example: user A who renames the meeting to X and edits the topic gets
                        // the notice A将会议更名为X,修改了会议议题.
                        if (sendMsg.length() > username.length()) {
                            sendMsg += ",";
                        }
                        sendMsg += "修改了会议议题";
                        issend = true;
                    }

                    final ProgressDialog pd = new ProgressDialog(MeetingDetailEditActivity.this);
                    pd.setMessage(getString(R.string.modifying));
                    pd.show();

                    // Passes false as the second argument; the callbacks work on meetingsession
                    // rather than on the session they receive.
                    meetingsession.getSessions().getRemote().sessionUpdate(meetingsession, false, new Back.Result<Session>() {
                                @Override
                                public void onSuccess(Session session) {
                                    if (issend) {
                                        // The same millisecond timestamp goes both to the
                                        // encryption and to createMessage.
                                        String timestamp = System.currentTimeMillis() + "";
                                        //加密发送内容
                                        MessageModel temp = meetingsession.getMessages().createMessage(
                                                MessageCrypto.getInstance().encryText(sendMsg, timestamp),
                                                MessageType.System, timestamp);
                                        // Both outcomes of the store are ignored, and the screen
                                        // closes without waiting for it.
                                        meetingsession.getMessages().getRemote().store(temp, new Back.Result<MessageModel>() {
                                            @Override
                                            public void onSuccess(MessageModel model) {
                                            }

                                            @Override
                                            public void onError(int errorCode, String error) {
                                            }
                                        });
                                    }
                                    pd.dismiss();
                                    ToastUtil.ToastMessage(MeetingDetailEditActivity.this, "修改成功");
                                    Intent intent = new Intent();
                                    // RESULT_OK tells the caller that the update went through; the
                                    // intent carries no extras.
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }

                                @Override
                                public void onError(int code, String error) {
                                    // Restoring the name and extend undoes the in-place edits, and
                                    // the screen stays open for a retry.
                                    meetingsession.getEntity().setName(savedName);
                                    meetingsession.getEntity().setExtend(savedExtend);
                                    pd.dismiss();
                                    ToastUtil.ToastMessage(MeetingDetailEditActivity.this, "修改失败");
                                }
                            }
                    );
                }

            }
        });
        imageButtonclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Set during a save when any field changed; an update with no change is still sent but posts
     * no notice.
     */
    boolean issend = false;

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the activity directly, and the event is still passed to the superclass
        // afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Built with the looper of the thread that creates the activity, the main thread, so the views
     * are touched there whichever thread posts.
     */
    Handler updateMeetingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                initUi();
            } else if (msg.what == 4) {
                // For what 4, obj must be the picked time as a String.
                meetingtime = (String) msg.obj;
                modify_texttime.setText(meetingtime);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Umeng page tracking is paired with the activity's resume and pause.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
