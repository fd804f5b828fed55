/*
 * Shows one meeting, held as a group session: its title, start time, member strip and shared
 * files, plus buttons for chat, video, inviting members, ending the meeting and pairing with a TV.
 * requestdate fetches the session remotely and syncs its members, adding the current user if
 * absent. It then syncs messages and posts what=0 to updateMeetingHandler, which renders
 * everything. onCreate registers a CallBackUpdate wrapping that handler in AppData's update map
 * under the meetingmain key, and finish removes it. Picked files upload one at a time through
 * shareFiles, loadFiles and nextFileShare, with filecount as the shared cursor; each stored file
 * message posts what=2, which triggers a coalesced message sync.
 */
package quarerio.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritero.quarerio.R;
import com.umeng.analytics.MobclickAgent;
import com.y2w.uikit.utils.ImageUtil;
import com.y2w.uikit.utils.StringUtil;
import com.y2w.uikit.utils.ToastUtil;
import com.galtavio.imlib.IMClient;
import com.galtavio.imlib.IMSession;
import com.galtavio.utils.Json;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import quarerio.Bridge.CmdBuilder;
import quarerio.base.AppData;
import quarerio.common.AsyncMultiPartPost;
import quarerio.common.CallBackUpdate;
import quarerio.common.SendUtil;
import quarerio.db.MessageDb;
import quarerio.entities.LocalFileEntity;
import quarerio.entities.MessageEntity;
import quarerio.entities.meetingEntities.SessionMemberExtendEntity;
import quarerio.manage.CurrentUser;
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
import quarerio.ui.adapter.GroupInfoAdapter;
import quarerio.ui.adapter.MeetingFileAdapter;

/**
 * Rendering is funnelled through updateMeetingHandler, so any callback thread that posts to it
 * gets its view changes run on the thread the handler was created on.
 */
public class MeetingMainActivity extends Activity {

    /**
     * Set to this in onCreate; the anonymous listeners and callbacks use it for dialogs, toasts
     * and intents.
     */
    private Context context;
    GridView grid_members;
    GridView grid_files;
    GroupInfoAdapter groupMemberAdapter;
    private MeetingFileAdapter meetingFileAdapter;
    private String sessionId;
    private String sessionTitle;

    /**
     * Captured once when the activity object is constructed; its id is used for the membership
     * check, the own-member add and the file-message query.
     */
    private CurrentUser currentUser = Users.getInstance().getCurrentUser();
    /**
     * Created per upload batch in shareFiles; its text is rewritten by the upload progress
     * callback and it is dismissed when the handler receives what=1.
     */
    private ProgressDialog shareFilepd;
    TextView tv_members_num;
    TextView tv_meeting_files_num;
    TextView meeting_create_time;
    /**
     * Confirmation dialog for disconnecting the TV, rebuilt on each tap of the TV button while a
     * device id is stored.
     */
    AlertDialog diveceDialog;
    ImageButton right_connect_tv;
    TextView text_title;
    /**
     * Files returned by the file picker (request code 3); shareFiles and nextFileShare index into
     * it with filecount.
     */
    ArrayList<LocalFileEntity> fileChoose;
    /**
     * 当前会议会话
     */
    private Session meetingsession;

    /**
     * what=0 re-renders the whole screen from meetingsession, what=1 ends an upload batch, and
     * what=2 carries a session id in obj and requests a message sync when it matches this meeting.
     */
    Handler updateMeetingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                // Before requestdate has stored a session, what=0 is ignored, so the loading
                // overlay stays visible; onResume posts what=0 early and relies on this.
                if(meetingsession!=null) {
                    findViewById(R.id.rela_load).setVisibility(View.GONE);
                    // The title and start time come from the session's extend entity, replacing
                    // the title passed in the intent.
                    sessionTitle = meetingsession.getEntity().getSessionExtendEntity().getName();
                    text_title.setText(sessionTitle);
                    meeting_create_time.setText(meetingsession.getEntity().getSessionExtendEntity().getStartTime());
                    // listMembers is replaced by the session's local member list, so the grid
                    // click handler indexes the same list the adapter shows.
                    listMembers = meetingsession.getMembers().getLocmemberList();
                    if (listMembers != null) {
                        // Each member cell is 50dp wide, and the grid is sized to hold every
                        // member in a single row with one column per member. For example, four
                        // members at density 2.0 give 100px cells, a 400px-wide and 100px-high
                        // grid, and four columns.
                        int converViewWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics()));
                        int total = listMembers.size();
                        ViewGroup.LayoutParams params = grid_members.getLayoutParams();
                        params.width = converViewWidth * total;
                        params.height = converViewWidth;
                        grid_members.setLayoutParams(params);
                        grid_members.setNumColumns(listMembers.size());
                        groupMemberAdapter.setListViewdate(listMembers);
                        groupMemberAdapter.updateListView();
                        if (tv_members_num != null) {
                            tv_members_num.setText(listMembers.size() + "人");
                        }
                    }
                    // File messages are read from the local message database for this user and
                    // session, so the count reflects what the last message sync stored.
                    List<MessageEntity> fileMessages = MessageDb.queryFiledAll(currentUser.getEntity().getId(), sessionId);
                    if (fileMessages != null && fileMessages.size() > 0) {
                        tv_meeting_files_num.setText("全部(" + fileMessages.size() + ")");
                        findViewById(R.id.meeting_nofile).setVisibility(View.GONE);
                        grid_files.setVisibility(View.VISIBLE);
                        WindowManager wm = getWindowManager();

                        int width = wm.getDefaultDisplay().getWidth();
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) grid_files.getLayoutParams();
                        params.width = width;
                        // The file grid spans the screen width and is one row high for up to three
                        // files, otherwise two rows. On a 1080px-wide screen that gives 360px or
                        // 720px.
                        if (fileMessages.size() <= 3) {
                            params.height = width / 3;
                        } else {
                            params.height = width * 2 / 3;
                        }

                        grid_files.setLayoutParams(params);

                        meetingFileAdapter.setFileMessages(fileMessages);
                    } else {
                        tv_meeting_files_num.setText("全部(0)");
                        findViewById(R.id.meeting_nofile).setVisibility(View.VISIBLE);
                        grid_files.setVisibility(View.GONE);
                    }
                    // A closed meeting shows the finished panel; an open one shows the start
                    // panel, with the end button offered only to the session master.
                    if(meetingsession.getEntity().getSessionExtendEntity().isClose()){
                        findViewById(R.id.meeting_finish).setVisibility(View.VISIBLE);
                        findViewById(R.id.meeting_start).setVisibility(View.GONE);
                    }else{
                        findViewById(R.id.meeting_finish).setVisibility(View.GONE);
                        findViewById(R.id.meeting_start).setVisibility(View.VISIBLE);
                        if(isMaster){
                            findViewById(R.id.tv_meeting_finish).setVisibility(View.VISIBLE);
                        }else{
                            findViewById(R.id.tv_meeting_finish).setVisibility(View.GONE);
                        }
                    }
                }
            } else if (msg.what == 1) {
                // The dialog is null if no batch was started, for example when what=1 arrives from
                // onActivityResult.
                if (shareFilepd != null) {
                    shareFilepd.dismiss();
                }
                ToastUtil.ToastMessage(context, "上传完成");
            } else if (msg.what == 2) {
                // what=2 always sets hasMessage for this session. A new sync starts only when none
                // is running; otherwise the running sync sees hasMessage and repeats itself when
                // it completes.
                String receiveId = (String) msg.obj;
                if (!StringUtil.isEmpty(receiveId) && receiveId.equals(sessionId)) {
                    hasMessage = true;
                    if (!syncMessage) {
                        syncMessage();
                    }
                }
            }
        }
    };

    /**
     * Set in requestdate when the current user's member role contains the master role string; it
     * is read only when rendering the end button.
     */
    boolean isMaster = false;
    /**
     * 会议成员
     */
    List<SessionMember> listMembers = new ArrayList<>();

    /**
     * initUi must run before requestdate and before the callback registration, because the
     * handler's what=0 branch touches views that initUi looks up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meetingmain);
        context = this;
        getActionBar().hide();
        sessionId = getIntent().getStringExtra("sessionId");
        sessionTitle = getIntent().getStringExtra("sessionTitle");
        initUi();
        requestdate();
        // Registering the handler under the meetingmain key in AppData lets code elsewhere post
        // updates here; the session id is attached to the callback object.
        CallBackUpdate callBackUpdate = new CallBackUpdate(updateMeetingHandler);
        callBackUpdate.setObject(sessionId);
        AppData.getInstance().getUpdateHashMap().put(CallBackUpdate.updateType.meetingmain.toString(), callBackUpdate);
        // When launched with isfirst, the user is offered to invite members straight away through
        // MeetingMembersStartActivity with imaddMember set; cancelling just closes the dialog.
        boolean isfirst = getIntent().getBooleanExtra("isfirst",false);
        if(isfirst){
            AlertDialog selectDialog = new AlertDialog.Builder(context).setMessage("邀请会议成员")
                    .setPositiveButton("去邀请", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intentmembers = new Intent(MeetingMainActivity.this, MeetingMembersStartActivity.class);
                            Bundle bundlesign = new Bundle();
                            bundlesign.putString("sessionId", sessionId);
                            bundlesign.putBoolean("isNotice", false);
                            bundlesign.putString("opentype", "video");
                            bundlesign.putBoolean("imaddMember", true);
                            intentmembers.putExtras(bundlesign);
                            startActivity(intentmembers);
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create();
            selectDialog.show();
        }
    }

    /**
     * Looks up the views, wires every button, and creates both grid adapters empty. Data arrives
     * later through the handler's what=0 branch.
     */
    private void initUi() {
        ImageButton imageClose = (ImageButton) findViewById(R.id.left_close);
        imageClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        text_title = (TextView) findViewById(R.id.text_title);
        text_title.setText(sessionTitle);
        right_connect_tv = (ImageButton) findViewById(R.id.right_connect_tv);
        right_connect_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty device id in AppData means no TV is connected, so the tap opens the
                // device screen with an empty session id. Otherwise it asks to disconnect the
                // current device.
                if (StringUtil.isEmpty(AppData.getInstance().getDeviceId())) {
                    MobclickAgent.onEvent(context, "btn_conference_tv");
                    Intent intent = new Intent(MeetingMainActivity.this, MeetingDeviceActivity.class);
                    intent.putExtra("sessionId", "");
                    startActivity(intent);
                } else {
                    MobclickAgent.onEvent(context, "btn_conference_closetv");
                    diveceDialog = new AlertDialog.Builder(context).setMessage("是否断开tv连接？")
                            .setPositiveButton("断开", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The icon is reset right after the close request is issued,
                                    // without waiting for its result.
                                    getDeivceClose(AppData.getInstance().getDeviceId());
                                    right_connect_tv.setImageResource(R.drawable.meeting_tv);
                                }
                            }).setNegativeButton("取消",
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {

                                        }
                                    }).create();
                    diveceDialog.show();
                }
            }
        });
        // The loading overlay stays up until the first successful what=0 render hides it.
        findViewById(R.id.rela_load).setVisibility(View.VISIBLE);

        meeting_create_time = (TextView) findViewById(R.id.meeting_create_time);

        tv_members_num = (TextView) findViewById(R.id.tv_members_num);
        // The add-members row and the member count text open the same member screen with identical
        // extras, in modify mode and without a request step.
        LinearLayout ll_add_members = (LinearLayout) findViewById(R.id.ll_add_members);
        ll_add_members.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(context, "btn_conference_member");
                Intent intentmembers = new Intent(MeetingMainActivity.this, MeetingMembersActivity.class);
                Bundle bundlesign = new Bundle();
                bundlesign.putBoolean("ismodify", true);
                bundlesign.putString("channelId", sessionId);
                bundlesign.putString("channelName", sessionTitle);
                bundlesign.putString("opentype", "video");
                bundlesign.putBoolean("isrequest", false);

                intentmembers.putExtras(bundlesign);
                startActivity(intentmembers);
            }
        });
        tv_members_num.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(context, "btn_conference_member");
                Intent intentmembers = new Intent(MeetingMainActivity.this, MeetingMembersActivity.class);
                Bundle bundlesign = new Bundle();
                bundlesign.putBoolean("ismodify", true);
                bundlesign.putString("channelId", sessionId);
                bundlesign.putString("channelName", sessionTitle);
                bundlesign.putString("opentype", "video");
                bundlesign.putBoolean("isrequest", false);

                intentmembers.putExtras(bundlesign);
                startActivity(intentmembers);
            }
        });
        LinearLayout ll_meeting_chat = (LinearLayout) findViewById(R.id.ll_meeting_chat);
        ll_meeting_chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // meetingsession is null until requestdate's member sync succeeds, so the chat and
                // video buttons refuse to act before then.
                if (meetingsession == null) {
                    ToastUtil.ToastMessage(context, "等待初始化完成");
                    return;
                }
                MobclickAgent.onEvent(context, "btn_conference_chat");
                Intent intent = new Intent(context, ChatActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("sessionid", meetingsession.getEntity().getId());
                bundle.putString("sessiontype", meetingsession.getEntity().getType());
                bundle.putString("otheruserId", meetingsession.getEntity().getOtherSideId());
                bundle.putString("deviceId", AppData.getInstance().getDeviceId());
                bundle.putString("name", meetingsession.getEntity().getSessionExtendEntity().getName());
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        grid_members = (GridView) findViewById(R.id.grid_members);
        grid_files = (GridView) findViewById(R.id.grid_files);
        tv_meeting_files_num = (TextView) findViewById(R.id.tv_meeting_files_num);
        groupMemberAdapter = new GroupInfoAdapter(context);
        grid_members.setAdapter(groupMemberAdapter);
        grid_members.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MobclickAgent.onEvent(context, "btn_meetingdetail_member_info");
                // position maps directly to listMembers because the adapter was given that same
                // list in the last render.
                SessionMember sessionMember = listMembers.get(position);
                Intent intent = new Intent(context, ContactInfoActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("otheruserid", sessionMember.getEntity().getUserId());
                bundle.putString("avatarUrl", sessionMember.getEntity().getAvatarUrl());
                bundle.putString("username", sessionMember.getEntity().getName());
                bundle.putInt("flag", 1);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // Whether this button is shown is decided in the what=0 branch by isMaster and the closed
        // flag.
        TextView tv_meeting_finish = (TextView) findViewById(R.id.tv_meeting_finish);
        tv_meeting_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(context, "btn_meetingdetail_finish_meeting");
                finishMeetting();
            }
        });

        TextView tv_meeting_start = (TextView) findViewById(R.id.tv_meeting_start);
        tv_meeting_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(meetingsession==null){
                    ToastUtil.ToastMessage(context,"等待初始化完成");
                }else {
                    MobclickAgent.onEvent(context, "btn_meetingdetail_goto_video");

                    Intent intent = new Intent(MeetingMainActivity.this, AVCallMeetingActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("channelId", meetingsession.getEntity().getId());
                    bundle.putString("channelName", meetingsession.getEntity().getSessionExtendEntity().getName());
                    bundle.putString("opentype", meetingsession.getEntity().getSessionExtendEntity().getOpenType());
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
        // Request code 3 is the one onActivityResult treats as a file-picker result.
        TextView tv_meeting_addfile = (TextView) findViewById(R.id.tv_meeting_addfile);
        tv_meeting_addfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(context, "btn_meetingdetail_upload_file");

                Intent intent = new Intent(MeetingMainActivity.this, StoreageFileSelectActivity.class);
                Bundle extras = new Bundle();
                extras.putString("type", "chat");
                intent.putExtras(extras);
                startActivityForResult(intent, 3);
            }
        });
        meetingFileAdapter = new MeetingFileAdapter(context);
        grid_files.setAdapter(meetingFileAdapter);
    }

    /**
     * Clears the stored device id first, so onResume and the TV button treat the TV as
     * disconnected whatever happens next. It then resolves the p2p session whose target is the
     * device id and sends a channel-close command built from this meeting's id and that session's
     * message timestamp. The return code and lookup errors are ignored.
     */
    public void getDeivceClose(final String otherId) {
        AppData.getInstance().setDeviceId("");
        Users.getInstance().getCurrentUser().getSessions().getSessionByTargetId(otherId, EnumManage.SessionType.p2p.toString(), "", new Back.Result<Session>() {
            @Override
            public void onSuccess(Session session) {
                String message = CmdBuilder.ChannelClose(sessionId, session.getMessages().getTimeStamp());
                Users.getInstance().getCurrentUser().getImBridges().avCallMessage(session, message, new IMClient.SendCallback() {
                    @Override
                    public void onReturnCode(int i, IMSession imSession, String s) {

                    }
                });
            }

            @Override
            public void onError(int errorCode, String error) {

            }
        });

    }

    /**
     * Asks for confirmation, then marks the session closed on the local object and pushes it with
     * sessionUpdate. On success the activity finishes; on error the message is toasted and the
     * screen stays open.
     */
    public void finishMeetting() {

        AlertDialog selectDialog = new AlertDialog.Builder(context).setMessage("是否结束会议？")
                .setPositiveButton("结束", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final ProgressDialog pd = new ProgressDialog(context);
                        pd.setCanceledOnTouchOutside(false);
                        pd.setMessage("正在提交结束..");
                        pd.show();
                        // The flag is set on the shared session object before sessionUpdate,
                        // because that call is given this object to send.
                        meetingsession.getEntity().getSessionExtendEntity().setClose(true);
                        meetingsession.getSessions().getRemote().sessionUpdate(meetingsession, false, new Back.Result<Session>() {
                            @Override
                            public void onSuccess(Session session) {
                                pd.dismiss();
                                finish();
                            }

                            @Override
                            public void onError(int code, String error) {
                                ToastUtil.ToastMessage(context, error);
                                pd.dismiss();
                            }
                        });
                    }
                }).setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                            }
                        }).create();
        selectDialog.show();

    }

    /**
     * Loads the meeting in stages: fetch the group session, sync its members, make sure the
     * current user is a member, then sync messages and post what=0. meetingsession is set only
     * after a non-empty member sync, and every failure stops the chain with a toast.
     */
    private void requestdate() {
        Users.getInstance().getCurrentUser().getSessions().getRemote().getSession(sessionId, EnumManage.SessionType.group.toString(), "", new Back.Result<Session>() {
            @Override
            public void onSuccess(final Session session) {
                session.getMembers().getRemote().sync(new Back.Result<List<SessionMember>>() {
                    @Override
                    public void onSuccess(List<SessionMember> sessionMembers) {
                        // An empty or null member list leaves meetingsession null, so the screen
                        // keeps its loading overlay and the session-dependent buttons keep
                        // refusing.
                        if (sessionMembers != null && sessionMembers.size() > 0) {
                            boolean find = false;
                            String myid = currentUser.getEntity().getId();
                            // Linear scan for the current user's own member entry; its role
                            // decides isMaster, and finding it skips the self-add.
                            for (int i = 0; i < sessionMembers.size(); i++) {
                                if (sessionMembers.get(i).getEntity().getUserId().equals(myid)) {
                                    if (sessionMembers.get(i).getEntity().getRole().contains(EnumManage.GroupRole.master.toString())) {
                                        isMaster = true;
                                    }
                                    find = true;
                                    break;
                                }
                            }
                            // Assigned before the self-add, so the nested callbacks below reach
                            // the same session through meetingsession.
                            meetingsession = session;
                            // A user opening a meeting they are not in is added with the plain
                            // user role, active status, and an extend entity whose enter flag is
                            // false.
                            if (!find) {
                                //发送添加成员
                                SessionMemberExtendEntity sessionMemberExtendEntity = new SessionMemberExtendEntity();
                                sessionMemberExtendEntity.setEnter(false);
                                session.getMembers().getRemote().sessionAddOwn(currentUser.getEntity().getId(), currentUser.getEntity().getName(), EnumManage.GroupRole.user.toString(), currentUser.getEntity().getAvatarUrl(), EnumManage.UserStatus.active.toString(), sessionMemberExtendEntity.toString(), new Back.Result<SessionMember>() {
                                    @Override
                                    public void onSuccess(SessionMember sessionMember) {
                                        // The returned member is appended to the local list so the
                                        // next render shows the current user without another
                                        // member sync.
                                        session.getMembers().getLocmemberList().add(sessionMember);

                                        meetingsession.getMessages().getRemote().sendMessage("", false, new IMClient.SendCallback() {
                                            @Override
                                            public void onReturnCode(int i, IMSession imSession, String s) {

                                            }
                                        });
                                        // If a conversation entry exists for this session, its
                                        // unread count is reset to 0 and written back through the
                                        // user's conversation store.
                                        UserConversation userConversation = Users.getInstance().getCurrentUser().getUserConversations().get(meetingsession.getEntity().getId(), meetingsession.getEntity().getType());
                                        if (userConversation != null && userConversation.getEntity() != null) {
                                            userConversation.getEntity().setUnread(0);
                                            meetingsession.getSessions().getUser().getUserConversations().addUserConversation(userConversation);
                                        }
                                        // Syncs messages newer than the session's last message
                                        // update time, with a limit of 10000, and renders once
                                        // they are stored, so the file grid reads fresh data.
                                        meetingsession.getMessages().getRemote().sync(true, null, meetingsession.getMessages().getMessageUpdateAt(), 10000, new Back.Result<SyncMessagesModel>() {
                                            @Override
                                            public void onSuccess(SyncMessagesModel syncMessagesModels) {
                                                updateMeetingHandler.sendEmptyMessage(0);
                                            }

                                            @Override
                                            public void onError(int errorCode, String error) {
                                                ToastUtil.ToastMessage(MeetingMainActivity.this, error);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onError(int code, String error) {
                                        ToastUtil.ToastMessage(MeetingMainActivity.this, error);
                                    }
                                });
                            } else {
                                // Existing members skip the self-add and go straight to the same
                                // message sync and render.
                                meetingsession.getMessages().getRemote().sync(true, null, meetingsession.getMessages().getMessageUpdateAt(), 10000, new Back.Result<SyncMessagesModel>() {
                                    @Override
                                    public void onSuccess(SyncMessagesModel syncMessagesModels) {
                                        updateMeetingHandler.sendEmptyMessage(0);
                                    }

                                    @Override
                                    public void onError(int errorCode, String error) {
                                        ToastUtil.ToastMessage(MeetingMainActivity.this, error);
                                    }
                                });
                            }
                        } else {
                            ToastUtil.ToastMessage(MeetingMainActivity.this, "未找到任何人加入");
                        }
                    }

                    @Override
                    public void onError(int code, String error) {
                        ToastUtil.ToastMessage(MeetingMainActivity.this, error);
                    }
                });
            }

            @Override
            public void onError(int code, String error) {
                ToastUtil.ToastMessage(MeetingMainActivity.this, error);
            }
        });
    }

    /**
     * Removes the meetingmain callback from AppData so posts from elsewhere stop reaching this
     * activity's handler. Every exit path (close button, back key, ending the meeting) goes
     * through here.
     */
    @Override
    public void finish() {
        super.finish();
        AppData.getInstance().getUpdateHashMap().remove(CallBackUpdate.updateType.meetingmain.toString());
    }

    /**
     * Back calls finish directly so the callback is unregistered, then the default key handling
     * still runs.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Request code 100 refreshes the session's name and extend entity from the stored session and
     * posts what=1. Request code 3 accepts any result code as long as data is present.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100 && resultCode == RESULT_OK && data != null) {
            Users.getInstance().getCurrentUser().getSessions().getSessionBySessionId(meetingsession.getEntity().getId(), new Back.Result<Session>() {
                @Override
                public void onSuccess(Session session) {
                    meetingsession.getEntity().setName(session.getEntity().getName());
                    meetingsession.getEntity().setSessionExtendEntity(session.getEntity().getSessionExtendEntity());
                    updateMeetingHandler.sendEmptyMessage(1);
                }

                @Override
                public void onError(int code, String error) {

                }
            });
        } else if (requestCode == 3 && data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                // The picker returns its selection as a serializable list of LocalFileEntity under
                // localFileEntity; it replaces any previous selection before uploading.
                fileChoose = (ArrayList<LocalFileEntity>) bundle.getSerializable("localFileEntity");
                shareFiles();
            }
        }
    }

    /**
     * Starts an upload batch: resets the cursor, shows a progress dialog and uploads index 0.
     * Later files are driven by nextFileShare. With three files the first message reads (1/3);
     * with one file no counter is shown.
     */
    private void shareFiles() {
        if (fileChoose != null && fileChoose.size() > 0) {
            filecount = 0;
            shareFilepd = new ProgressDialog(context);
            shareFilepd.setCanceledOnTouchOutside(false);
            if (fileChoose.size() == 1) {
                shareFilepd.setMessage("正在上传文件中..");
            } else {
                shareFilepd.setMessage("正在上传文件(" + (1) + "/" + fileChoose.size() + ")..");
            }
            shareFilepd.show();
            loadFiles(fileChoose.get(filecount).getFilePath());
        }
    }

    /**
     * filecount is incremented at the start of loadFiles. During an upload it is the 1-based
     * number of the current file, and in nextFileShare it is the 0-based index of the next file.
     */
    private int filecount = 0;

    /**
     * Uploads one file, then stores a message pointing at it. Whether upload, parse or store
     * succeeds or fails, nextFileShare is called to advance the batch. A missing file is skipped
     * the same way.
     */
    public void loadFiles(final String filePath) {
        filecount++;
        if (!StringUtil.isEmpty(filePath)) {
            // The file name is taken as the last path segment after splitting on slashes, and the
            // extension from that name decides image versus file handling.
            final String[] tmp = filePath.split("/");
            final String fileFullName = tmp[tmp.length - 1];

            final String extensionName = StringUtil.getFileExtensionName(fileFullName);
            File file = new File(filePath);
            if (!file.exists()) {
                //文件不存在
                nextFileShare();
            } else {
                final long filesize = file.length();
                // The upload is started through FileSrv, and the AsyncMultiPartPost that AppData
                // keeps for this path is then executed and given its progress and response
                // callbacks.
                FileSrv.getInstance().uploadMessagesFile(context, Users.getInstance().getCurrentUser().getToken(), "https://attachment.galtavio.com/v1/attachments", filePath);
                AsyncMultiPartPost post = AppData.getInstance().getPost(filePath);
                post.execute();
                post.setCallBack(new AsyncMultiPartPost.CallBack() {
                    @Override
                    public void update(Integer i) {
                        if (shareFilepd != null) {
                            if (fileChoose.size() == 1) {
                                shareFilepd.setMessage("正在上传文件中.." + i + "%");
                            } else {
                                shareFilepd.setMessage("正在上传文件(" + filecount + "/" + fileChoose.size() + ").." + i + "%");
                            }
                            if (i == 100) {
                            }
                        }
                    }
                });
                post.setCallBackMsg(new AsyncMultiPartPost.CallBackMsg() {
                    @Override
                    public void msg(String param) {
                        // The server response is parsed into a MessageFileReturn; an empty id
                        // means no attachment was created, so no message is sent and the batch
                        // moves on.
                        final MessageFileReturn fileReturn = MessageFileReturn.parse(new Json(param));
                        if (StringUtil.isEmpty(fileReturn.getId())) {
                            nextFileShare();
                        } else {
                            // The attachment URL is built from the returned id and md5 through
                            // MessageFileReturn.getMD5FileUrl.
                            String netPath = "https://attachment.galtavio.com/v1/" + MessageFileReturn.getMD5FileUrl(fileReturn.getId(), fileReturn.getMd5());
                            String timestamp = "" + System.currentTimeMillis();
                            String content = "";
                            String messageType = "";
                            // Images are compressed first, and their width and height are read
                            // from the compressed copy and put into the encrypted image content.
                            // Other files get encrypted file content with the name and size.
                            if (StringUtil.isImageWithSuffixName(extensionName)) {
                                String compressPath = SendUtil.compressOriginPicture(context, filePath);
                                int[] wh = ImageUtil.getImageWidthHeight(compressPath);
                                content = MessageCrypto.getInstance().encryImage(netPath, filePath, netPath, wh[0], wh[1], timestamp);
                                messageType = MessageType.Image;
                            } else {
                                content = MessageCrypto.getInstance().encryFile(netPath, filePath, "", 200, 202, fileFullName, filesize, timestamp);
                                messageType = MessageType.File;
                            }
                            // The same millisecond timestamp goes into both the encrypted content
                            // and the created message.
                            MessageModel temp = meetingsession.getMessages().createMessage(content, messageType, timestamp);
                            meetingsession.getMessages().getRemote().store(temp, new Back.Result<MessageModel>() {
                                @Override
                                public void onSuccess(MessageModel netmodel) {
                                    // After a stored message, the next file starts and what=2 with
                                    // this session id asks the handler to sync messages so the new
                                    // file appears in the grid.
                                    nextFileShare();
                                    Message msg = new Message();
                                    msg.what = 2;
                                    msg.obj = sessionId;
                                    updateMeetingHandler.sendMessage(msg);
                                }

                                @Override
                                public void onError(int errorCode, String error) {
                                    ToastUtil.ToastMessage(context, error);
                                    nextFileShare();
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * Ends the batch once filecount has reached the list size, otherwise uploads the file at index
     * filecount. For example, with two files, the first call after file 1 sees 1 < 2 and loads
     * index 1, and the call after file 2 sees 2 <= 2 and posts what=1.
     */
    private void nextFileShare() {
        if (fileChoose.size() <= filecount) {
            updateMeetingHandler.sendEmptyMessage(1);
        } else {
            loadFiles(fileChoose.get(filecount).getFilePath());
        }
    }

    /**
     * hasMessage records that a sync request arrived; syncMessage is true while a sync is running.
     * Together they collapse bursts of what=2 into back-to-back syncs, with at most one running at
     * a time.
     */
    boolean hasMessage = false;
    boolean syncMessage = false;

    /**
     * Clears the pending flag before starting, so any request arriving during the sync sets it
     * again. On success it repeats if such a request came in, otherwise it renders with what=0. On
     * error it repeats only if a request is pending, and always toasts the error.
     */
    private void syncMessage() {
        hasMessage = false;
        syncMessage = true;
        meetingsession.getMessages().getRemote().sync(true, null, meetingsession.getMessages().getMessageUpdateAt(), 10000, new Back.Result<SyncMessagesModel>() {
            @Override
            public void onSuccess(final SyncMessagesModel syncMessagesModels) {
                syncMessage = false;
                if (hasMessage) {
                    syncMessage();
                } else {
                    updateMeetingHandler.sendEmptyMessage(0);
                }
            }

            @Override
            public void onError(int errorCode, String error) {
                syncMessage = false;
                if (hasMessage) {
                    syncMessage();
                }
                ToastUtil.ToastMessage(MeetingMainActivity.this, error);
            }
        });
    }

    /**
     * Posting what=0 on every resume re-renders after returning from other screens, and does
     * nothing until the session has loaded. The TV icon reflects whether AppData holds a device
     * id.
     */
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        updateMeetingHandler.sendEmptyMessage(0);
        if (!StringUtil.isEmpty(AppData.getInstance().getDeviceId())) {
            right_connect_tv.setImageResource(R.drawable.meeting_tvclose);
        } else {
            right_connect_tv.setImageResource(R.drawable.meeting_tv);
        }
    }

    /**
     * Paired with the analytics resume call in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
