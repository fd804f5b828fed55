/*
 * Shows the details of a group meeting session. On creation it reads the channel id and other
 * extras, wires up the buttons, then loads the session remotely and syncs its members. If the
 * current user is not among the members, it first adds them as a plain user member and sends an
 * empty message before showing the session. Each successful load stores the session in
 * meetingsession and posts message 0 to updateMeetingHandler, which fills in the views; every
 * click handler checks meetingsession for null and does nothing until then. Edits made on the edit
 * screen return through onActivityResult with request code 100 and refresh the text fields through
 * message 1.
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritero.quarerio.R;
import com.umeng.analytics.MobclickAgent;
import com.y2w.uikit.utils.StringUtil;
import com.y2w.uikit.utils.ToastUtil;
import com.galtavio.imlib.IMClient;
import com.galtavio.imlib.IMSession;

import java.util.List;

import quarerio.entities.meetingEntities.SessionExtendEntity;
import quarerio.entities.meetingEntities.SessionMemberExtendEntity;
import quarerio.manage.CurrentUser;
import quarerio.manage.EnumManage;
import quarerio.manage.Users;
import quarerio.model.Session;
import quarerio.model.SessionMember;
import quarerio.model.SyncMessagesModel;
import quarerio.model.UserConversation;
import quarerio.service.Back;

/**
 * 会议详情界面
 */
public class MeetingDetailActivity extends Activity {


    /**
     * Id of the group session to load, passed to getSession in requestdate; comes from the
     * "channelId" extra.
     */
    private String channelId;
    /**
     * Passed unchanged to the call, chat and whiteboard screens; the call screen only receives it
     * when it is non-empty.
     */
    private String deviceId;
    /**
     * Loading dialog created in requestdate and dismissed on each success and error branch of the
     * remote chain.
     */
    private ProgressDialog pd;
    private TextView tv_textname;
    private TextView tv_textcontext;
    /**
     * User id of the member whose role contains the master role, set by upateUI; the edit action
     * shows only when it equals the current user's id, and it stays null when no member has that
     * role.
     */
    private String masterId;
    /**
     * Captured when the activity is constructed; supplies the id for the membership check and the
     * name, id and avatar used when adding the user to the session.
     */
    private CurrentUser currentUser = Users.getInstance().getCurrentUser();
    private TextView modify_texttime;
    private TextView modify_textcreate;
    private TextView modify_textplay;
    /**
     * When equal to "MeetingCome", upateUI hides the start/join row.
     */
    private String gotoType;
    /**
     * Passed as-is to the call screen, even when the extra was absent.
     */
    private String opentype;
    private LinearLayout modify_meetingok;
    private TextView modify_textok;
    private TextView tv_right_oper;
    TextView modify_textfinish;
    /**
     * Null until the remote load finishes; every click handler and both handler messages depend on
     * it being set.
     */
    private Session meetingsession;
    /**
     * Same object as this, set in onCreate; used for the analytics event and the whiteboard
     * intent.
     */
    private Context context;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meetingdetail);
        context = this;
        // The extras must be read before requestdate, since the remote load uses channelId.
        channelId = getIntent().getStringExtra("channelId");
        gotoType = getIntent().getStringExtra("gototype");
        deviceId = getIntent().getStringExtra("deviceId");
        opentype = getIntent().getStringExtra("opentype");
        //控件初始化
        initUi();
        // initUi and initActionBar must run before requestdate, because upateUI writes to the
        // views and to tv_right_oper that these methods look up.
        initActionBar();
        //业务请求。并显示
        requestdate();
    }

    /**
     * Looks up the views and attaches click listeners; each listener reads the loaded session, so
     * a tap before loading finishes has no effect.
     */
    private void initUi() {
        tv_textname = (TextView) findViewById(R.id.tv_textname);
        tv_textcontext = (TextView) findViewById(R.id.tv_textcontext);
        tv_textname.setVisibility(View.VISIBLE);
        tv_textcontext.setVisibility(View.VISIBLE);

        modify_texttime = (TextView) findViewById(R.id.modify_texttime);
        modify_textcreate = (TextView) findViewById(R.id.modify_textcreate);
        modify_textplay = (TextView) findViewById(R.id.modify_textplay);
        LinearLayout modify_meetingplay = (LinearLayout) findViewById(R.id.modify_meetingplay);
        // The participants row opens the member list in read-only mode (ismodify false) for this
        // session.
        modify_meetingplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (meetingsession != null) {
                    Intent intent = new Intent(MeetingDetailActivity.this, MeetingMembersActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("ismodify", false);
                    bundle.putString("channelId", meetingsession.getEntity().getId());
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });

        modify_meetingok = (LinearLayout) findViewById(R.id.modify_meetingok);
        modify_textok = (TextView) findViewById(R.id.modify_textok);
        modify_textfinish = (TextView) findViewById(R.id.modify_textfinish);
        //开始会议 或者加入会议
        modify_textok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the call screen with the session id and name. deviceId is added only when
                // non-empty, while opentype is always added. This screen then closes, so Back from
                // the call does not return here.
                if (meetingsession != null) {
                    Intent intent = new Intent(MeetingDetailActivity.this, AVCallMeetingActivity.class);
                    Bundle bundle = new Bundle();
                    if (meetingsession != null)
                        bundle.putString("channelId", meetingsession.getEntity().getId());
                    if (meetingsession != null)
                        bundle.putString("channelName", meetingsession.getEntity().getSessionExtendEntity().getName());

                    if (!StringUtil.isEmpty(deviceId))
                        bundle.putString("deviceId", deviceId);

                    bundle.putString("opentype", opentype);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    finish();
                }

            }
        });
        //结束会议
        modify_textfinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the session id to the start screen and closes this one; upateUI hides
                // this button on every load.
                if (meetingsession != null) {
                    Intent intent = new Intent(MeetingDetailActivity.this, MeetingStartActivity.class);
                    intent.putExtra("sessionId", meetingsession.getEntity().getId());
                    startActivity(intent);
                    finish();
                }
            }
        });
        //进入聊天
        LinearLayout modify_meetingchat = (LinearLayout) findViewById(R.id.modify_meetingchat);
        //进入文件
        LinearLayout modify_meetingfile = (LinearLayout) findViewById(R.id.modify_meetingfile);

        modify_meetingchat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the chat for this session with its id, type, other-side id, device id and
                // the meeting name from the extended entity.
                if (meetingsession != null) {
                    Intent intent = new Intent(MeetingDetailActivity.this, ChatActivity.class);
                    Bundle bundle = new Bundle();
                    if (meetingsession != null)
                        bundle.putString("sessionid", meetingsession.getEntity().getId());
                    if (meetingsession != null)
                        bundle.putString("sessiontype", meetingsession.getEntity().getType());
                    if (meetingsession != null)
                        bundle.putString("otheruserId", meetingsession.getEntity().getOtherSideId());
                    bundle.putString("deviceId", deviceId);
                    bundle.putString("name", meetingsession.getEntity().getSessionExtendEntity().getName());
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });

        modify_meetingfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the whiteboard with the same session id, type, device id and name as the
                // chat, but without the other-side id.
                if (meetingsession != null) {
                    Intent intentwb = new Intent(context, MeetingWhiteboardlActivity.class);
                    Bundle bundlewb = new Bundle();
                    if (meetingsession != null)
                        bundlewb.putString("sessionid", meetingsession.getEntity().getId());
                    if (meetingsession != null)
                        bundlewb.putString("sessiontype", meetingsession.getEntity().getType());
                    bundlewb.putString("deviceId", deviceId);
                    bundlewb.putString("name", meetingsession.getEntity().getSessionExtendEntity().getName());
                    intentwb.putExtras(bundlewb);
                    startActivity(intentwb);
                }
            }
        });
    }

    /**
     * Replaces the default action bar with a custom view; the text action starts hidden and
     * upateUI reveals it only for the meeting's master.
     */
    private void initActionBar() {

        ActionBar actionbar = getActionBar();
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setCustomView(R.layout.actionbar_chat);
        TextView texttitle = (TextView) actionbar.getCustomView().findViewById(R.id.text_title);
        texttitle.setText(getResources().getString(R.string.meeting_detail));
        ImageButton imageButtonclose = (ImageButton) actionbar.getCustomView().findViewById(R.id.left_close);
        ImageButton imageButtonright = (ImageButton) actionbar.getCustomView().findViewById(R.id.right_add);
        imageButtonright.setVisibility(View.GONE);
        tv_right_oper = (TextView) actionbar.getCustomView().findViewById(R.id.tv_right_oper);
        tv_right_oper.setText("修改");
        tv_right_oper.setVisibility(View.GONE);
        tv_right_oper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Logs an analytics event and opens the edit screen for a result with request code
                // 100, which onActivityResult matches.
                if (meetingsession != null) {
                    MobclickAgent.onEvent(context, "btn_conference_modify");
                    Intent intent = new Intent(MeetingDetailActivity.this, MeetingDetailEditActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("meetingsessionid", meetingsession.getEntity().getId());
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 100);
                }


            }
        });

        imageButtonclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button just ends the activity.
                finish();
            }
        });

    }


    /**
     * Only delegates to the default behaviour.
     */
    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back calls finish explicitly and still passes the event to the default handling; other
        // keys go straight to the default.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Chains three remote calls: fetch the group session, sync its members, and add the current
     * user if absent. Only then is the session stored and the UI update posted; any failure
     * dismisses the dialog and shows a toast.
     */
    private void requestdate() {
        pd = new ProgressDialog(this);
        // A touch outside can dismiss the dialog, but the remote chain keeps running and still
        // posts the update.
        pd.setCanceledOnTouchOutside(true);
        pd.setMessage(getString(R.string.loading));
        pd.show();

        // Requests the session by channelId with the group session type and an empty third
        // argument.
        Users.getInstance().getCurrentUser().getSessions().getRemote().getSession(
                channelId,
                EnumManage.SessionType.group.toString(), "", new Back.Result<Session>() {
                    @Override
                    public void onSuccess(final Session session) {
                        //获取会话成员的账号信息
                        session.getMembers().getRemote().sync(new Back.Result<List<SessionMember>>() {
                            @Override
                            public void onSuccess(final List<SessionMember> sessionmemberList) {

                                // A linear scan compares each member's userId with the current
                                // user's id. For example, three members without that id leave find
                                // false, so the user is added. A null or empty list skips the
                                // check and the session is shown directly.
                                if (sessionmemberList != null && sessionmemberList.size() > 0) {
                                    boolean find = false;
                                    String myid = currentUser.getEntity().getId();
                                    for (int i = 0; i < sessionmemberList.size(); i++) {
                                        if (sessionmemberList.get(i).getEntity().getUserId().equals(myid)) {
                                            find = true;
                                            break;
                                        }
                                    }
                                    if (!find) {
                                        //将自己加入会话
                                        SessionMemberExtendEntity sessionmemberextend = new SessionMemberExtendEntity();
                                        sessionmemberextend.setEnter(false);
                                        // Adds the current user with the user role and active
                                        // status. The extended data is an entity with enter set to
                                        // false, passed in its toString form.
                                        session.getMembers().getRemote().sessionAddOwn(currentUser.getEntity().getId(), currentUser.getEntity().getName(),
                                                EnumManage.GroupRole.user.toString(), currentUser.getEntity().getAvatarUrl(), EnumManage.UserStatus.active.toString(),
                                                sessionmemberextend.toString(), new Back.Result<SessionMember>() {
                                                    @Override
                                                    public void onSuccess(SessionMember sessionMember) {
                                                        // The new member is appended to the local list so
                                                        // that upateUI's participant list includes the
                                                        // current user.
                                                        session.getMembers().getLocmemberList().add(sessionMember);
                                                        // The session is stored before the handler message
                                                        // is sent, so upateUI never sees a null
                                                        // meetingsession.
                                                        meetingsession = session;
                                                        updateMeetingHandler.sendEmptyMessage(0);
                                                        pd.dismiss();
                                                        //发送一条消息， 通知我进入会议界面了， 至于 消息里面放什么东西， 看 前台自己怎么做
                                                        meetingsession.getMessages().getRemote().sendMessage("", false, new IMClient.SendCallback() {

                                                            @Override
                                                            public void onReturnCode(int code, IMSession session,
                                                                                     String msgId) {
                                                                Log.i("SessionStartActivity", "----------=sendMessage = " + code);

                                                            }

                                                        });

                                                        //将未读清零
                                                        UserConversation userConversation = Users.getInstance().getCurrentUser().getUserConversations().get(meetingsession.getEntity().getId(), meetingsession.getEntity().getType());
                                                        // Resets the local conversation's unread count to
                                                        // zero and stores it back; nothing happens when no
                                                        // conversation exists for this session id and type.
                                                        if (userConversation != null && userConversation.getEntity() != null) {
                                                            userConversation.getEntity().setUnread(0);
                                                            meetingsession.getSessions().getUser().getUserConversations().addUserConversation(userConversation);
                                                        }
                                                        // Starts a message sync from the last message update
                                                        // time; both success and error results are ignored.
                                                        meetingsession.getMessages().getRemote().sync(false, meetingsession.getMessages().getMessageUpdateAt(), 1, new Back.Result<SyncMessagesModel>() {
                                                            @Override
                                                            public void onSuccess(final SyncMessagesModel syncMessagesModels) {

                                                            }

                                                            @Override
                                                            public void onError(int errorCode, String error) {

                                                            }
                                                        });
                                                    }

                                                    @Override
                                                    public void onError(int i, String s) {
                                                        // Adding the user failed, so the session is never
                                                        // stored and the screen stays without details.
                                                        pd.dismiss();
                                                        ToastUtil.ToastMessage(MeetingDetailActivity.this, "获取会议详情失败");
                                                    }
                                                });
                                        // Returning here stops the shared path below from storing
                                        // and showing the session a second time; in this branch,
                                        // showing waits for the add to succeed.
                                        return;
                                    }
                                }

                                // Reached when the user is already a member or the member list is
                                // null or empty; it does the same publishing, unread reset and
                                // sync as the add branch, minus the add and the message.
                                meetingsession = session;
                                updateMeetingHandler.sendEmptyMessage(0);
                                pd.dismiss();
                                //将未读清零
                                UserConversation userConversation = Users.getInstance().getCurrentUser().getUserConversations().get(meetingsession.getEntity().getId(), meetingsession.getEntity().getType());
                                if (userConversation != null && userConversation.getEntity() != null) {
                                    userConversation.getEntity().setUnread(0);
                                    meetingsession.getSessions().getUser().getUserConversations().addUserConversation(userConversation);
                                }
                                meetingsession.getMessages().getRemote().sync(false, meetingsession.getMessages().getMessageUpdateAt(), 1, new Back.Result<SyncMessagesModel>() {
                                    @Override
                                    public void onSuccess(final SyncMessagesModel syncMessagesModels) {


                                    }

                                    @Override
                                    public void onError(int errorCode, String error) {

                                    }
                                });
                            }

                            @Override
                            public void onError(int errorCode, String error) {
                                // The member sync failed, so the session is not shown even though
                                // it was fetched.
                                pd.dismiss();
                                ToastUtil.ToastMessage(MeetingDetailActivity.this, "获取会议详情失败");
                            }
                        });
                    }

                    @Override
                    public void onError(int errorCode, String error) {
                        pd.dismiss();
                        ToastUtil.ToastMessage(MeetingDetailActivity.this, "获取会议详情失败");
                    }
                });
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, so
     * view updates run on that thread whichever thread delivers the remote callbacks.
     */
    Handler updateMeetingHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 0 rebuilds the whole screen after a load; message 1 refreshes only the name,
            // start time and remark after an edit.
            if (msg.what == 0) {
                upateUI();
            } else if (msg.what == 1) {
                if (meetingsession != null) {
                    SessionExtendEntity sessionExtendEntity = meetingsession.getEntity().getSessionExtendEntity();
                    if (sessionExtendEntity != null) {
                        tv_textname.setText(sessionExtendEntity.getName());
                        modify_texttime.setText(sessionExtendEntity.getStartTime());
                        tv_textcontext.setText(sessionExtendEntity.getRemark());
                    }


                }
            }

        }
    };

    /**
     * 更新界面
     */
    private void upateUI() {
        // The content container is made visible only once a session has been loaded.
        findViewById(R.id.uicontext).setVisibility(View.VISIBLE);
        // StringUtil.isEmpty guards gotoType before the equals check; any other value, including
        // null, shows the join row.
        if (!StringUtil.isEmpty(gotoType) && gotoType.equals("MeetingCome")) {
            modify_meetingok.setVisibility(View.GONE);
        } else {
            modify_meetingok.setVisibility(View.VISIBLE);
        }


        SessionExtendEntity sessionExtendEntity = meetingsession.getEntity().getSessionExtendEntity();
        List<SessionMember> memberList = meetingsession.getMembers().getLocmemberList();


        tv_textname.setText(sessionExtendEntity.getName());
        modify_texttime.setText(sessionExtendEntity.getStartTime());
        tv_textcontext.setText(sessionExtendEntity.getRemark());
        // Joins member names with commas, so members A, B and C give "A,B,C". Any member whose
        // role string contains the master role becomes the creator shown and sets masterId; if
        // several match, the last one wins.
        if (memberList != null && memberList.size() > 0) {
            String context = "";
            for (int i = 0; i < memberList.size(); i++) {
                if (i != 0) {
                    context = context + ",";
                }
                context = context + memberList.get(i).getEntity().getName();
                if (memberList.get(i).getEntity().getRole().contains(EnumManage.GroupRole.master.toString())) {
                    modify_textcreate.setText(memberList.get(i).getEntity().getName());
                    masterId = memberList.get(i).getEntity().getUserId();
                }
            }
            modify_textplay.setText(context);
        }

        // The finish button and its divider are always hidden, and the join button always reads
        // "enter meeting", whoever the user is.
        modify_textfinish.setVisibility(View.GONE);
        findViewById(R.id.view_divi).setVisibility(View.GONE);
        modify_textok.setText("进入会议");
        // Only the master sees the edit action; the comparison uses the current user's id as read
        // at this moment.
        if (!StringUtil.isEmpty(masterId) && masterId.equals(Users.getInstance().getCurrentUser().getEntity().getId())) {
            tv_right_oper.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        // Acts only on the edit screen's request code 100 with RESULT_OK and non-null data. It
        // reloads the session by id and copies its name and extended entity into the existing
        // meetingsession, keeping the member list, then posts message 1; load errors are ignored.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            if (data != null) {

                Users.getInstance().getCurrentUser().getSessions().getSessionBySessionId(meetingsession.getEntity().getId(), new Back.Result<Session>() {
                    @Override
                    public void onSuccess(Session session) {
                        meetingsession.getEntity().setName(session.getEntity().getName());
                        meetingsession.getEntity().setSessionExtendEntity(session.getEntity().getSessionExtendEntity());
                        updateMeetingHandler.sendEmptyMessage(1);
                    }

                    @Override
                    public void onError(int i, String s) {

                    }
                });
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Analytics session tracking is started here and paired with onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
