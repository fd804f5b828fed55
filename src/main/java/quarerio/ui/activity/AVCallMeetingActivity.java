/*
 * Runs one group audio/video meeting screen built on the Agora RtcEngine, together with an
 * embedded whiteboard and an optional paired TV device. onCreate builds the whiteboard fragment
 * and calls initControls, which loads the meeting session. getMeetingSession then finds the host
 * by member role and posts to initsessionHandler, whose numbered messages decide whether to start,
 * wait or join; message 7 finally runs initAgora and then joinChannel. Engine callbacks arrive in
 * MessageHandler and are moved to the UI thread, where they keep hasJoinMap and the member tiles
 * in ll_av_member in step. IM pushes enter through the public methods, which post to
 * receiveMessageHandler. TV and whiteboard commands go out as p2p IM messages built by CmdBuilder.
 */
package quarerio.ui.activity;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pritero.quarerio.R;
import com.umeng.analytics.MobclickAgent;
import com.y2w.uikit.common.ImagePool;
import com.y2w.uikit.utils.StringUtil;
import com.y2w.uikit.utils.ToastUtil;
import com.galtavio.imlib.IMClient;
import com.galtavio.imlib.IMSession;
import com.galtavio.utils.Json;
import com.galtavio.utils.LogFileUtil;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import quarerio.Bridge.CmdBuilder;
import quarerio.base.AppContext;
import quarerio.base.AppData;
import quarerio.common.CallBackUpdate;
import quarerio.common.UserInfo;
import quarerio.db.DaoManager;
import quarerio.entities.meetingEntities.SessionMemberExtendEntity;
import quarerio.httpApi.messages.AcCallQueue;
import quarerio.manage.CurrentUser;
import quarerio.manage.EnumManage;
import quarerio.manage.Users;
import quarerio.model.Contact;
import quarerio.model.Session;
import quarerio.model.SessionMember;
import quarerio.model.SyncMessagesModel;
import quarerio.model.User;
import quarerio.model.UserConversation;
import quarerio.service.Back;
import quarerio.service.MakeWebmethods;
import quarerio.ui.dialog.AvDialog;
import quarerio.ui.dialog.Y2wSelectDialog;
import quarerio.ui.dialog.Y2wSelectOneDialog;
import quarerio.ui.fragment.WhiteboardFragment;

public class AVCallMeetingActivity extends FragmentActivity {
    /**
     * Set to the live instance in onCreate and cleared in finish, so other code can reach the
     * running meeting; it is null whenever no meeting screen is alive.
     */
    public static AVCallMeetingActivity avCallMeetingActivity;
    private String TAG = AVCallMeetingActivity.class.getSimpleName();
    /**
     * Last quality value passed to onLastmileQuality. It is kept so that a network warning is
     * shown only when quality moves into a worse band, not on every report.
     */
    private int net_quality = 0;
    private boolean isMaster = false;//是否是主持人
    /**
     * Set true in joinChannel right after the join call, not when the engine confirms the join,
     * and reset in avClose. Invitation and "connected" handling read it to decide between replying
     * and joining.
     */
    private boolean isConnectAgora = false;//是否连接上了agora频道
    /**
     * Token returned by getAgoraKey. initAgora passes it to the engine factory and joinChannel
     * passes it to joinChannel, so it must be filled before message 7 of initsessionHandler runs.
     */
    private String agoraVendorKey = "";
    /**
     * Pixel width of each member tile. initAgora converts it from 80 dp, and addRemoteView uses
     * it, so tiles created before initAgora would get width 0.
     */
    private int mRemoteUserViewWidth = 0;
    private RtcEngine rtcEngine;

    private CurrentUser currentUser;
    private Session meetingSession;//会话详情
    private SurfaceView mLocalView;//本地窗口
    /**
     * Key 0 always means the local user; any other key is an Agora uid, which is a user id with
     * the digit 2 appended. Entries are created on join and on first decoded frame, and removed in
     * removeRemoteVideo.
     */
    private HashMap<Integer, userState> hasJoinMap;//所有频道里的人员和状态 (read and changed on the UI thread only)
    private String channelName;//频道名称
    private TextView meeting_members;//会议成员
    private TextView meetingtime;
    private TextView meetingtitle;

    private ImageButton closeMeeting;
    private ImageButton right_connect_tv;

    private LinearLayout ll_av_member;
    private FrameLayout flayout_local_video;//本地窗口父framelayout
    private RelativeLayout rl_av_member;//频道成员容器

    private CallBackUpdate callBackUpdate;
    private AvDialog avDialog;//远程提示
    /**
     * The meeting session id, used both as the Agora channel name and as the id that incoming
     * pushes are compared against. It is static, so it keeps its value after this activity
     * finishes until the next initControls overwrites it.
     */
    public static String agoraChannelId = "";
    private Context context;
    private ProgressDialog pd;
    private AlertDialog diveceDialog;

    private LinearLayout vp_whiteboard;
    private ImageView wb_show_hide;
    private WhiteboardFragment whiteboardFragment;

    private String whiteboardUrl;
    private String masterId;//主持人id
    private SessionMember masterMember;//主持人
    private String memberIds;//成员ids
    /**
     * Either "audio", which starts with the local camera muted and the large view hidden, or
     * anything else, treated as video. initControls defaults a missing value to "video".
     */
    String opentype;//音视频会议类型
    /**
     * Created in joinChannel to tick handlertime once per second; finish cancels it.
     */
    private Timer timer;
    private Button bt_create_meeting;
    private List<String> noticeList = new ArrayList<>();
    /**
     * Seconds since the channel was joined. Each handlertime tick advances it and shows it as the
     * meeting clock.
     */
    private int timecount = 0;

    /**
     * initControls checks every entry. If any one is not granted, the activity finishes with
     * RESULT_CANCELED before listeners are attached or the session is loaded.
     */
    private static final String[] MANDATORY_PERMISSIONS =
            {"android.permission.MODIFY_AUDIO_SETTINGS", "android.permission.RECORD_AUDIO", "android.permission.INTERNET"};

    /**
     * Lets outside code post pushes for this meeting to the handler below; the message codes it
     * understands are described there.
     */
    public Handler getReceiveMessageHandler() {
        return receiveMessageHandler;
    }

    public Handler getInitSessionHandler() {
        return initsessionHandler;
    }

    /**
     * Message codes: 1 is an invitee's reply, 2 is an unanswered call, 3 is a channel status
     * action, 4 marks unread chat, 5 asks the host to start, and 6 dismisses the start dialog.
     */
    Handler receiveMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                AcCallQueue sq = (AcCallQueue) msg.obj;
                // Only replies whose session id equals the current channel produce a toast. A
                // reply meant for another meeting, or one arriving while no channel id is set, is
                // dropped.
                if (sq != null && !StringUtil.isEmpty(agoraChannelId)) {//判断是否是本频道的推送
                    if (!StringUtil.isEmpty(sq.getSessionId()) && sq.getSessionId().equals(agoraChannelId)) {
                        String action = sq.getAction();
                        // The action "refuse" shows "is not free to join the meeting". Any other
                        // action shows "is in a meeting, please call again later".
                        if (action.equals("refuse")) {
                            ToastUtil.ToastMessage(context, sq.getSenderName() + "暂不方便参加会议");
                        } else {
                            ToastUtil.ToastMessage(context, sq.getSenderName() + "正在会议中，请稍后再拨");
                        }
                    }
                }
            } else if (msg.what == 2) {
                // msg.obj carries only the display name of the person who did not answer.
                String name = (String) msg.obj;
                ToastUtil.ToastMessage(context, name + "暂未接听，请稍后再拨");
            } else if (msg.what == 3) {
                String action = (String) msg.obj;
                // Posted by isConnectAgro and makeCallMessage when the host announces "connected".
                // The isConnectAgora check stops a member who is already in the channel from
                // fetching a key and joining a second time.
                if (action != null && action.equals("connected")) {
                    if (!isConnectAgora) {
                        //获取频道
                        getAgoraVendorKey();
                    }
                }
            } else if (msg.what == 4) {
                // Posted by getMeetingSession when the session has unread messages; opening the
                // chat from the messagechat button switches the icon back.
                ImageView imgmessage = (ImageView) findViewById(R.id.messagechat);
                imgmessage.setImageResource(R.drawable.bar_unchat_icon);
            } else if (msg.what == 5) {
                AcCallQueue sq = (AcCallQueue) msg.obj;
                // A host who is not in the channel yet gets an Agree/Refuse dialog for a member's
                // request to start. Agree reopens the session and replies "agree"; Refuse replies
                // "refuse". A host already in the channel replies "agree" at once.
                if (!isConnectAgora) {
                    MessageStartDialog = new AlertDialog.Builder(context)
                            .setTitle("选择")
                            .setMessage(sq.getSenderName() + "邀请您开启会议")
                            .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    createMeetingStart(true, sq);
                                }
                            }).setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    agreeMessage(sq.getSender(), sq.getSessionId(), sq.getOpenType(), "refuse");
                                }
                            }).create();
                    MessageStartDialog.show();
                } else {
                    agreeMessage(sq.getSender(), sq.getSessionId(), sq.getOpenType(), "agree");
                }
            } else if (msg.what == 6) {
                try {
                    // Posted by myMessageMake when the same account has answered the request on
                    // another device. If the start dialog is still open it is closed, with a toast
                    // saying another client has already acted.
                    if (MessageStartDialog != null) {
                        if (MessageStartDialog.isShowing()) {
                            MessageStartDialog.dismiss();
                            ToastUtil.ToastMessage(AppContext.getAppContext(), "您的其它端已操作");
                        }
                    }
                } catch (Exception ex) {
                }
            }
        }
    };

    /**
     * Kept in a field so that message 6 can find and dismiss the dialog that message 5 opened.
     */
    AlertDialog MessageStartDialog;

    //管道更新的推送
    Handler updatesessionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 10) {
                Json json = (Json) msg.obj;
                String action = json.getStr("action");
                if (!StringUtil.isEmpty(action)) {
                    if (action.equals("isbusycallback")) {

                    } else if (action.equals("connectcallback")) {

                    }
                }
            }
        }
    };
    /**
     * Message codes: 0 sets up after loading, 1 reads the channel name, 2 shows the title, 3
     * switches to TV mode, 4 connects and announces, 5 offers a retry after a start failure, 6
     * shows an error, and 7 starts the engine and joins.
     */
    Handler initsessionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Posted by getMeetingSession once the host is known, and for a host only after the
            // key was fetched. With no loaded session it does nothing.
            if (msg.what == 0) {
                if (meetingSession != null) {
                    List<SessionMember> members = meetingSession.getMembers().getLocmemberList();
                    if (members != null) {
                        if (members.size() > 0) {
                            // Joins the member names with commas and appends the count; for
                            // example members Li and Wang give "Li,Wang(2)". An empty list leaves
                            // the previous text unchanged.
                            String text_members = "";
                            for (int i = 0; i < members.size(); i++) {
                                if (i != 0) {
                                    text_members = text_members + ",";
                                }
                                text_members = text_members + members.get(i).getEntity().getName();
                            }
                            meeting_members.setText(text_members + "(" + members.size() + ")");
                        }
                    }

                    // These extras are set when the screen was opened by accepting a call. sender
                    // is the user the reply must go back to.
                    boolean fromcall = getIntent().getBooleanExtra("fromcall", false);
                    String sender = getIntent().getStringExtra("sender");
                    // A host whose meeting has mode 0 and is entered for the first time starts it
                    // at once. Every other host case shows panel 1, which holds the start button.
                    if (isMaster) {
                        if (meetingSession.getEntity().getSessionExtendEntity().getMode() == 0) {
                            if (meetingSession.getEntity().getSessionExtendEntity().isFirst()) {
                                //主持人首次进入，直接开启会议
                                getAgoraVendorKey();
                                findViewById(R.id.ll_meetingstatus3).setVisibility(View.VISIBLE);

                                //发送connected
                                String message = CmdBuilder.AvCallMeeting(agoraChannelId, "", "connected");
                                // Broadcasts "connected" to the whole meeting session. Members who
                                // receive it go through isConnectAgro to message 3 and join.
                                Users.getInstance().getCurrentUser().getImBridges().avCallMessage(meetingSession, message, new IMClient.SendCallback() {
                                    @Override
                                    public void onReturnCode(int i, IMSession imSession, String s) {

                                    }
                                });

                                // Clears the first flag so the next entry by the host does not
                                // start the meeting automatically, and clears the close flag so
                                // members see the meeting as open. The update is then pushed to
                                // the server.
                                meetingSession.getEntity().getSessionExtendEntity().setFirst(false);
                                meetingSession.getEntity().getSessionExtendEntity().setClose(false);
                                meetingSession.getSessions().getRemote().sessionUpdate(meetingSession, false, new Back.Result<Session>() {
                                    @Override
                                    public void onSuccess(Session session) {

                                    }

                                    @Override
                                    public void onError(int code, String error) {

                                    }
                                });
                            } else {
                                findViewById(R.id.ll_meetingstatus1).setVisibility(View.VISIBLE);
                            }

                        } else {
                            findViewById(R.id.ll_meetingstatus1).setVisibility(View.VISIBLE);
                        }

                        // The host was opened from a call, so the session is reopened and "agree"
                        // is sent back to the caller.
                        if (fromcall) {
                            //判断是否从打开过来的
                            createMeetingStart1(true, sender, agoraChannelId, opentype);
                        }

                    } else {
                        // A member opened from a call answers "agree" first. The member connects
                        // only if the session is not marked closed; otherwise the member waits on
                        // panel 2.
                        if (fromcall) {//判断是否从打开过来的
                            agreeMessage(sender, agoraChannelId, opentype, "agree");
                        }

                        findViewById(R.id.ll_meetingstatus2).setVisibility(View.VISIBLE);
                        if (!meetingSession.getEntity().getSessionExtendEntity().isClose()) {
                            getAgoraVendorKey();
                        }
                    }
                    // Chains to message 1, which reads the channel name and posts 2 to set the
                    // title, so the title always reflects the loaded session.
                    initsessionHandler.sendEmptyMessage(1);
                }
            } else if (msg.what == 1) {
                if (meetingSession != null) {
                    channelName = meetingSession.getEntity().getSessionExtendEntity().getName();
                    initsessionHandler.sendEmptyMessage(2);
                }
            } else if (msg.what == 2) {
                meetingtitle.setText("会议名称:" + channelName);
            } else if (msg.what == 3) {
                // Posted by setDevice when a TV device id is set. controlTvaudio(false) turns off
                // the phone speaker and mutes the mic. The TV icon is shown, and the whiteboard is
                // re-sent to the TV if it is open.
                controlTvaudio(false);
                right_connect_tv.setImageResource(R.drawable.device_icon_connect);
                if (vp_whiteboard.getVisibility() == View.VISIBLE) {
                    if (!StringUtil.isEmpty(whiteboardUrl)) {
                        openWbToTv(whiteboardUrl);
                    }
                }
            } else if (msg.what == 4) {
                // Posted by createMeetingStart1 after the session was reopened. It fetches the
                // key, which later leads to message 7, and sends "connected" to the session
                // without waiting for the key.
                getAgoraVendorKey();
                //发送connected
                String message = CmdBuilder.AvCallMeeting(agoraChannelId, "", "connected");
                Users.getInstance().getCurrentUser().getImBridges().avCallMessage(meetingSession, message, new IMClient.SendCallback() {
                    @Override
                    public void onReturnCode(int i, IMSession imSession, String s) {

                    }
                });
            } else if (msg.what == 5) {
                // Posted when reopening the session fails. The dialog's button retries the start
                // with no reply to send.
                Y2wSelectOneDialog selectOneDialog = new Y2wSelectOneDialog(context);
                selectOneDialog.setTitle("开启失败");
                selectOneDialog.setcontent("请检查您的网络,重新开始会议");
                selectOneDialog.setRightOnClick("重新开始会议", new Back.ListenBack() {
                    @Override
                    public void onListenBack(View v) {
                        createMeetingStart(false, null);
                    }
                });
            } else if (msg.what == 6) {
                // Carries the error text of a getAgoraKey failure with code 100; an empty text
                // shows nothing.
                String error = (String) msg.obj;
                if (!StringUtil.isEmpty(error)) {
                    Y2wSelectOneDialog selectOneDialog = new Y2wSelectOneDialog(context);
                    selectOneDialog.setTitle("提示");
                    selectOneDialog.setcontent(error);
                    selectOneDialog.setRightOnClick("我知道了", new Back.ListenBack() {
                        @Override
                        public void onListenBack(View v) {

                        }
                    });
                }
            } else if (msg.what == 7) {
                // Hides the waiting panels and shows the in-meeting panel. initAgora must run
                // before joinChannel because it assigns rtcEngine, which joinChannel uses.
                findViewById(R.id.ll_meetingstatus1).setVisibility(View.GONE);
                findViewById(R.id.ll_meetingstatus2).setVisibility(View.GONE);
                findViewById(R.id.ll_meetingstatus3).setVisibility(View.VISIBLE);

                initAgora();
                joinChannel();
            }
        }
    };

    /**
     * Counts handlertime ticks from 0 to 9 and then wraps to 0; click2show also sets it back to 0.
     */
    private int hideFunction = 0;
    /**
     * Receives the timer's once-per-second posts, because the Timer thread cannot touch views; it
     * updates the clock and sends periodic reports.
     */
    Handler handlertime = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideFunction++;
            if (hideFunction == 10) {
                if (findViewById(R.id.rlayout_control).getVisibility() == View.VISIBLE) {
                }
                hideFunction = 0;
            }
            //每60秒调用一次getAgoraCount
            if (timecount % 60 == 0) {
                Users.getInstance().getRemote().getAgoraCount(masterId, agoraChannelId, new Back.Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(int code, String error) {

                    }
                });
            }
            timecount++;
            // Shows the elapsed seconds after formatting them with StringUtil.getmstimeTostr.
            meetingtime.setText(StringUtil.getmstimeTostr(timecount));

            //30分钟后 对时长大于30分钟的视频会议进行记录
            if (timecount == 1800) {
                MobclickAgent.onEvent(context, "video_than_30");
            }
        }
    };

    /**
     * Seconds elapsed in the 30-second countdown of the urge button; sendmaster sets it back to 0.
     */
    private int count = 0;
    /**
     * Code 1 runs the countdown, 2 confirms an urge was sent, 3 reports a missing microphone
     * permission and 4 a missing camera permission. Codes 3 and 4 come from engine errors, and
     * closing their dialogs leaves the meeting.
     */
    private Handler handlerbttime = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // Each tick posts the next tick one second later until count reaches 30; for
                // example count 1 shows "29s". At 30 the button becomes clickable again and gets
                // its normal text and background.
                count++;
                bt_create_meeting.setText("再催发起人" + (30 - count) + "s");
                if (count == 30) {
                    bt_create_meeting.setClickable(true);
                    bt_create_meeting.setText("再催发起人");
                    bt_create_meeting.setBackgroundResource(R.drawable.bar_startmeeting_bg);
                } else {
                    Message msg1 = new Message();
                    msg1.what = 1;
                    handlerbttime.sendMessageDelayed(msg1, 1000);
                }
            } else if (msg.what == 2) {
                Y2wSelectOneDialog y2wSelectOneDialog = new Y2wSelectOneDialog(AVCallMeetingActivity.this);
                y2wSelectOneDialog.setTitle("发送成功");
                y2wSelectOneDialog.setcontent("会议发起人已收到您的通知,请耐心等待,您可先查看会议文件");
                y2wSelectOneDialog.setRightOnClick("我知道了", new Back.ListenBack() {
                    @Override
                    public void onListenBack(View v) {
                    }
                });
            } else if (msg.what == 3) {
                Y2wSelectOneDialog y2wSelectOneDialog = new Y2wSelectOneDialog(AVCallMeetingActivity.this);
                y2wSelectOneDialog.setTitle("开启录音权限");
                y2wSelectOneDialog.setcontent("打开录音失败，请尝试以下路径开启权限再重试：设置->应用权限管理->叩.tv->使用话筒录音->允许");
                y2wSelectOneDialog.setRightOnClick("我知道了", new Back.ListenBack() {
                    @Override
                    public void onListenBack(View v) {
                        avClose();
                    }
                });
            } else if (msg.what == 4) {
                Y2wSelectOneDialog y2wSelectOneDialog = new Y2wSelectOneDialog(AVCallMeetingActivity.this);
                y2wSelectOneDialog.setTitle("开启摄像头权限");
                y2wSelectOneDialog.setcontent("打开摄像头失败，请尝试以下路径开启权限再重试：设置->应用权限管理->叩.tv->打开摄像头->允许");
                y2wSelectOneDialog.setRightOnClick("我知道了", new Back.ListenBack() {
                    @Override
                    public void onListenBack(View v) {
                        avClose();
                    }
                });
            }
        }
    };

    ///////////////////////////////onCreate/////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Keeps the screen on, dismisses the keyguard, shows over the lock screen and turns the
        // screen on, so that a meeting opened while the phone is locked is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_meeting);

        context = this;
        avCallMeetingActivity = this;

        vp_whiteboard = (LinearLayout) findViewById(R.id.vp_whiteboard);
        wb_show_hide = (ImageView) findViewById(R.id.wb_show_hide);

        // The fragment is added before initControls because initControls may give it its first
        // whiteboard URL and switch to the whiteboard view.
        whiteboardFragment = WhiteboardFragment.newInstance(this, context, "whiteboard");
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.vp_whiteboard, whiteboardFragment);
        transaction.commit();

        // Registers updatesessionHandler so meeting-room update pushes reach it; finish removes
        // the same key.
        callBackUpdate = new CallBackUpdate(updatesessionHandler);
        AppData.getInstance().getUpdateHashMap().put(CallBackUpdate.updateType.meetingroom.toString(), callBackUpdate);
        currentUser = Users.getInstance().getCurrentUser();
        // Created before initControls and any engine callback, since tiles and handlers read it.
        hasJoinMap = new HashMap<>();

        Bundle extras = getIntent().getExtras();
        initControls(extras);

        pd = new ProgressDialog(AVCallMeetingActivity.this);
        pd.setCanceledOnTouchOutside(true);

        // With a stored TV device the screen switches to TV audio mode and sends a channel-connect
        // command to the device. With no device, setDevice only stores the empty id.
        if (!StringUtil.isEmpty(deviceId)) {
            controlTvaudio(false);
            right_connect_tv.setImageResource(R.drawable.device_icon_connect);
            getdeviceconnect(deviceId);
        } else {
            setDevice(deviceId);
        }

        //判断是否是首次创建的，如果是弹框提示邀请成员
        boolean isfirst = getIntent().getBooleanExtra("isfirst", false);
        if (isfirst) {
            Y2wSelectDialog selectDialog = new Y2wSelectDialog(this);
            selectDialog.setTitle("邀请会议成员");
            selectDialog.setLeftOnClick("取消", null);
            selectDialog.setRightOnClick("去邀请", new Back.ListenBack() {
                @Override
                public void onListenBack(View v) {
                    Intent intentmembers = new Intent(AVCallMeetingActivity.this, MeetingMembersStartActivity.class);
                    Bundle bundlesign = new Bundle();
                    bundlesign.putString("sessionId", agoraChannelId);
                    bundlesign.putBoolean("isNotice", true);
                    bundlesign.putString("opentype", "video");
                    bundlesign.putBoolean("imaddMember", true);
                    intentmembers.putExtras(bundlesign);
                    startActivity(intentmembers);
                }
            });
        }
        //判断是否是第一次使用
        boolean newlead = UserInfo.getNewLead();
        if (newlead) {//显示引导页
            UserInfo.setNewLead();//将状态变化为已显示

            final RelativeLayout lead_bg = (RelativeLayout) findViewById(R.id.lead_bg);
            lead_bg.setVisibility(View.VISIBLE);
            findViewById(R.id.meeting_lead1).setVisibility(View.VISIBLE);
            findViewById(R.id.meeting_lead2).setVisibility(View.GONE);
            lead_bg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (findViewById(R.id.meeting_lead1).getVisibility() == View.VISIBLE) {
                        findViewById(R.id.meeting_lead1).setVisibility(View.GONE);
                        findViewById(R.id.meeting_lead2).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.lead_bg).setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Looks up the p2p session with the TV device and sends it a channel-connect command with the
     * current channel and that session's message timestamp. On lookup failure it only dismisses
     * the progress dialog field.
     */
    private void getdeviceconnect(String device) {
        Users.getInstance().getCurrentUser().getSessions().getSessionByTargetId(device, EnumManage.SessionType.p2p.toString(), "", new Back.Result<Session>() {
            @Override
            public void onSuccess(Session session) {
                String message = CmdBuilder.ChannelConnect(agoraChannelId, session.getMessages().getTimeStamp());
                Users.getInstance().getCurrentUser().getImBridges().avCallMessage(session, message, new IMClient.SendCallback() {
                    @Override
                    public void onReturnCode(int i, IMSession imSession, String s) {

                    }
                });
            }

            @Override
            public void onError(int errorCode, String error) {
                pd.dismiss();
            }
        });
    }

    //根据msession获取session
    private void getMeetingSession() {
        // A local dialog that hides the pd field; every branch dismisses this one.
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setCanceledOnTouchOutside(false);
        pd.setMessage(getString(R.string.loading));
        pd.show();
        Users.getInstance().getCurrentUser().getSessions().getRemote().getSession(agoraChannelId, new Back.Result<Session>() {
            @Override
            public void onSuccess(final Session session) {
                //处理成员列表
                session.getMembers().getRemote().sync(new Back.Result<List<SessionMember>>() {
                    @Override
                    public void onSuccess(List<SessionMember> sessionMembers) {
                        // meetingSession is assigned only after the member sync succeeds, so click
                        // handlers that check it for null keep showing "loading" until then.
                        meetingSession = session;
                        LogFileUtil.writeTxtFile("88.." + sessionMembers.size(), "meetingrequest.txt");
                        if (sessionMembers != null) {
                            if (sessionMembers.size() > 0) {
                                for (int i = 0; i < sessionMembers.size(); i++) {
                                    // Roles are matched by substring, and the break stops at the
                                    // first match, so only the first master in list order becomes
                                    // the host.
                                    if (sessionMembers.get(i).getEntity().getRole().contains(EnumManage.GroupRole.master.toString())) {
                                        String userId = sessionMembers.get(i).getEntity().getUserId();
                                        masterMember = sessionMembers.get(i);
                                        masterId = userId;

                                        // isMaster is set only when the host is the signed-in
                                        // user; members leave it false.
                                        if (userId.equals(Users.getInstance().getCurrentUser().getEntity().getId())) {
                                            isMaster = true;
                                            //获取频道
                                            Users.getInstance().getRemote().getAgoraKey(masterId, meetingSession.getEntity().getId(), new Back.Result<String>() {
                                                @Override
                                                public void onSuccess(String s) {
                                                    agoraVendorKey = s;
                                                    initsessionHandler.sendEmptyMessage(0);
                                                    pd.dismiss();
                                                }

                                                @Override
                                                public void onError(int code, String error) {
                                                    pd.dismiss();
                                                    // Code 100 keeps the screen open and shows the error
                                                    // text in a dialog through message 6. Any other code
                                                    // shows a toast and closes the meeting.
                                                    if (code == 100) {
                                                        Message msg = new Message();
                                                        msg.what = 6;
                                                        msg.obj = error;
                                                        initsessionHandler.sendMessage(msg);
                                                    } else {
                                                        ToastUtil.ToastMessage(context, error);
                                                        finish();
                                                    }
                                                }
                                            });
                                        } else {
                                            initsessionHandler.sendEmptyMessage(0);
                                            pd.dismiss();
                                        }
                                        break;
                                    }
                                }
                            }

                            // When the meeting's conversation has unread messages the chat icon is
                            // marked through message 4. The count is then set to 0 and saved, so
                            // opening the meeting counts as reading.
                            UserConversation userConversation = Users.getInstance().getCurrentUser().getUserConversations().get(meetingSession.getEntity().getId(), meetingSession.getEntity().getType());
                            if (userConversation != null) {
                                if (userConversation.getEntity() != null) {
                                    if (userConversation.getEntity().getUnread() > 0) {
                                        receiveMessageHandler.sendEmptyMessage(4);
                                    }
                                    userConversation.getEntity().setUnread(0);
                                    meetingSession.getSessions().getUser().getUserConversations().addUserConversation(userConversation);

                                }
                            }
                            // Pulls messages newer than the stored update time. Both callbacks
                            // ignore the result.
                            meetingSession.getMessages().getRemote().sync(false, meetingSession.getMessages().getMessageUpdateAt(), 1, new Back.Result<SyncMessagesModel>() {
                                @Override
                                public void onSuccess(SyncMessagesModel syncMessagesModels) {
                                }

                                @Override
                                public void onError(int errorCode, String error) {
                                }
                            });

                            // If the current user is not in the synced member list, the user adds
                            // itself with role user, status active and an extend entity whose
                            // enter flag is false. On success the local member list is extended
                            // and a message with empty content is sent to the session.
                            if (sessionMembers.size() > 0) {
                                boolean find = false;
                                String myid = currentUser.getEntity().getId();
                                for (int i = 0; i < sessionMembers.size(); i++) {
                                    if (sessionMembers.get(i).getEntity().getUserId().equals(myid)) {
                                        find = true;
                                        break;
                                    }
                                }
                                if (!find) {
                                    SessionMemberExtendEntity sessionMemberExtendEntity = new SessionMemberExtendEntity();
                                    sessionMemberExtendEntity.setEnter(false);
                                    meetingSession.getMembers().getRemote().sessionAddOwn(currentUser.getEntity().getId(), currentUser.getEntity().getName(),
                                            EnumManage.GroupRole.user.toString(), currentUser.getEntity().getAvatarUrl(), EnumManage.UserStatus.active.toString(), sessionMemberExtendEntity.toString(), new Back.Result<SessionMember>() {
                                                @Override
                                                public void onSuccess(SessionMember sessionMember) {
                                                    //记录成员列表更新
                                                    meetingSession.getMembers().getLocmemberList().add(sessionMember);
                                                    meetingSession.getMessages().getRemote().sendMessage("", false, new IMClient.SendCallback() {
                                                        @Override
                                                        public void onReturnCode(int i, IMSession imSession, String s) {

                                                        }
                                                    });
                                                }

                                                @Override
                                                public void onError(int code, String error) {

                                                }
                                            });
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(int code, String error) {
                        pd.dismiss();
                        ToastUtil.ToastMessage(context, "会议加载失败");
                        finish();
                    }
                });
            }

            @Override
            public void onError(int errorCode, String error) {
                pd.dismiss();
                ToastUtil.ToastMessage(context, "会议加载失败");
                finish();
            }
        });
    }


    /**
     * Reads the extras, binds views and listeners, checks permissions, opens a whiteboard if one
     * was passed, and finally loads the session. An early return skips every step after it.
     */
    private void initControls(Bundle bundle) {
        agoraChannelId = bundle.getString("channelId", "");
        channelName = bundle.getString("channelName", "");
        // a file opened as a whiteboard (CloudStorageFragment) brings its page; a meeting's
        // whiteboard message (MeetingFileAdapter) brings the board's id
        whiteboardUrl = bundle.getString("whiteboardUrl", "");
        String whiteboardId = bundle.getString("whiteboardId", "");
        // When only a whiteboard id is given, the page URL is built from the channel and board
        // ids; for example channel "abc" and board "w1" give a URL ending in
        // "channelId=abc&whiteboardId=w1".
        if (StringUtil.isEmpty(whiteboardUrl) && !StringUtil.isEmpty(whiteboardId)) {
            whiteboardUrl = "https://enterprise.galtavio.com/server.html#/whiteboard/index.html?channelId=" + agoraChannelId
                    + "&whiteboardId=" + whiteboardId;
        }

        opentype = getIntent().getStringExtra("opentype");
        if (StringUtil.isEmpty(opentype)) {
            opentype = "video";
        }
        // Falls back to the device id stored globally in AppData when the extras carry none.
        deviceId = bundle.getString("deviceId", AppData.getInstance().getDeviceId());

        //会议名称和时长
        meetingtitle = (TextView) findViewById(R.id.meeting_title);
        meetingtime = (TextView) findViewById(R.id.meetingtime);
        meetingtitle.setText("会议名称:" + channelName);
        //会议成员
        meeting_members = (TextView) findViewById(R.id.meeting_members);
        Button bt_start_meeting = (Button) findViewById(R.id.bt_start_meeting);
        // The host's start button reopens the session and connects without replying to anyone.
        bt_start_meeting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(context, "btn_conference_start");
                createMeetingStart(false, null);
            }
        });

        final Button bt_file_meeting = (Button) findViewById(R.id.bt_file_meeting);
        // Opens the meeting-files web page with the session id and the user's token. It reads
        // meetingSession without a null check, unlike right_meeting_files.
        bt_file_meeting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(context, "btn_conference_files");
                Intent intentwb = new Intent(context, StrongWebViewActivity.class);
                intentwb.putExtra("webUrl", "https://enterprise.galtavio.com/#/imGroupFile/index.html?title=会议文件&sessionId=" + meetingSession.getEntity().getId() + "&token=" + Users.getInstance().getCurrentUser().getToken());
                startActivity(intentwb);
            }
        });
        bt_create_meeting = (Button) findViewById(R.id.bt_create_meeting);
        // Lets a member remind the host to start; see sendmaster.
        bt_create_meeting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendmaster();
            }
        });
        closeMeeting = (ImageButton) findViewById(R.id.left_close);
        rl_av_member = (RelativeLayout) findViewById(R.id.rl_av_member);
        ll_av_member = (LinearLayout) findViewById(R.id.ll_av_member);
        right_connect_tv = (ImageButton) findViewById(R.id.right_connect_tv);
        flayout_local_video = (FrameLayout) findViewById(R.id.user_local_view);

        // 缺少必要权限时直接退出
        for (String permission : MANDATORY_PERMISSIONS) {
            if (checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
        }

        //监听点击
        closeMeeting.setOnClickListener(myOnClickListener);
        findViewById(R.id.img_mute).setOnClickListener(myOnClickListener);
        findViewById(R.id.img_handfree).setOnClickListener(myOnClickListener);
        findViewById(R.id.img_offcamera).setOnClickListener(myOnClickListener);
        findViewById(R.id.tv_control_camera).setOnClickListener(myOnClickListener);
        findViewById(R.id.tv_close_camera).setOnClickListener(myOnClickListener);
        findViewById(R.id.img_more).setOnClickListener(myOnClickListener);
        findViewById(R.id.img_detail).setOnClickListener(myOnClickListener);
        wb_show_hide.setOnClickListener(myOnClickListener);
        findViewById(R.id.right_zoom).setOnClickListener(myOnClickListener);
        findViewById(R.id.right_share).setOnClickListener(myOnClickListener);
        findViewById(R.id.right_add_member).setOnClickListener(myOnClickListener);
        findViewById(R.id.right_meeting_files).setOnClickListener(myOnClickListener);
        findViewById(R.id.right_connect_tv).setOnClickListener(myOnClickListener);
        findViewById(R.id.messagechat).setOnClickListener(myOnClickListener);
        findViewById(R.id.right_share).setVisibility(View.GONE);

        findViewById(R.id.text_deailmeeting).setOnClickListener(myOnClickListener);

        // A passed whiteboard becomes the fragment's first page and is shown at once. With no
        // channel id the method returns before getMeetingSession, so only the whiteboard is
        // loaded.
        if (!StringUtil.isEmpty(whiteboardUrl)) {
            whiteboardFragment.setFirstUrl(whiteboardUrl);
            change_av_wb();
            // with no channel there is no meeting to load, only the whiteboard
            if (StringUtil.isEmpty(agoraChannelId)) return;
        }
        getMeetingSession();
    }

    //主持人开启会议
    private void createMeetingStart(Boolean sendmsg, final AcCallQueue sq) {
        if (sq != null) {
            createMeetingStart1(sendmsg, sq.getSender(), sq.getSessionId(), sq.getOpenType());
        } else {
            createMeetingStart1(sendmsg, null, null, null);
        }

    }


    //成员催促主持人
    private void sendmaster() {
        count = 0;
        bt_create_meeting.setClickable(false);
        bt_create_meeting.setBackgroundResource(R.drawable.bar_nostartmeeting_bg);
        Message msg1 = new Message();
        msg1.what = 1;
        handlerbttime.sendMessageDelayed(msg1, 1000);
        // Replaces the shared pd field, so the dismiss calls in the callbacks close this dialog.
        pd = new ProgressDialog(context);
        pd.setCanceledOnTouchOutside(false);
        pd.setMessage("正在邀请中...");
        pd.show();
        //获取管道

        MobclickAgent.onEvent(context, "btn_urge_meeting");
        Users.getInstance().getCurrentUser().getSessions().getSessionByTargetId(masterMember.getEntity().getUserId(), EnumManage.SessionType.p2p.toString(), new Back.Result<Session>() {
            @Override
            public void onSuccess(Session session) {
                // Registers a wait notice keyed by the host id and channel; onUserJoined removes
                // it when the host's uid enters the channel.
                AppData.getInstance().addNoticeWaitTask(session.getEntity().getOtherSideId(), agoraChannelId, masterMember.getEntity().getName());

                // The toast and the confirmation dialog appear as soon as the session is found;
                // the send callback ignores its result.
                String message = CmdBuilder.AvCallMeeting(agoraChannelId, opentype, "call");
                ToastUtil.ToastMessage(context, "邀请已发送");
                handlerbttime.sendEmptyMessage(2);
                try {
                    if (pd != null) {
                        pd.dismiss();
                    }
                } catch (Exception ex) {
                }
                Users.getInstance().getCurrentUser().getImBridges().avCallMessage(session, message, new IMClient.SendCallback() {
                    @Override
                    public void onReturnCode(int i, IMSession imSession, String s) {
                    }
                });
            }

            @Override
            public void onError(int errorCode, String error) {
                try {
                    if (pd != null) {
                        pd.dismiss();
                    }
                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * Reloads the session, clears its close flag and pushes the update. Only after the update
     * succeeds does it reply "agree" (when asked) and post message 4 to connect. Either failure
     * posts message 5 for a retry.
     */
    private void createMeetingStart1(final Boolean sendmsg, final String sender, final String sessionId, final String openType) {
        final ProgressDialog pd = new ProgressDialog(context);
        pd.setCanceledOnTouchOutside(false);
        pd.setMessage(getString(R.string.loading));
        pd.show();
        Users.getInstance().getCurrentUser().getSessions().getRemote().getSession(agoraChannelId, new Back.Result<Session>() {
            @Override
            public void onSuccess(final Session session) {
                // Clearing the close flag is what lets members who check isClose connect on their
                // own.
                session.getEntity().getSessionExtendEntity().setClose(false);
                session.getSessions().getRemote().sessionUpdate(session, false, new Back.Result<Session>() {
                    @Override
                    public void onSuccess(Session session) {
                        if (sendmsg) {
                            agreeMessage(sender, sessionId, openType, "agree");
                        }
                        //连接agora
                        initsessionHandler.sendEmptyMessage(4);
                        pd.dismiss();
                    }

                    @Override
                    public void onError(int code, String error) {
                        initsessionHandler.sendEmptyMessage(5);
                        pd.dismiss();
                    }
                });
            }

            @Override
            public void onError(int code, String error) {
                initsessionHandler.sendEmptyMessage(5);
                pd.dismiss();
            }
        });
    }

    private View.OnClickListener myOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.left_close://关闭窗口
                    // Exit asks for confirmation first; confirming runs avClose.
                    new AlertDialog.Builder(context)
                            .setMessage("是否退出？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    avClose();
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create().show();
                    break;
                case R.id.img_mute:
                    // Mic, speaker and camera controls need the engine, which exists only after
                    // initAgora; before that they show "audio/video not started yet".
                    if (rtcEngine != null) {
                        controlmute();
                    } else {
                        ToastUtil.ToastMessage(context, "音视频暂未开启");
                    }
                    break;
                case R.id.img_handfree://扬声器
                    if (rtcEngine != null) {
                        // The analytics event is picked from the state before the toggle. When the
                        // speaker is on, its volume is set to 254.
                        if (selectehandfree) {
                            MobclickAgent.onEvent(context, "btn_conference_mute_close");
                        } else {
                            MobclickAgent.onEvent(context, "btn_conference_mute_open");
                        }
                        selectehandfree = !selectehandfree;
                        rtcEngine.setEnableSpeakerphone(selectehandfree);
                        if (rtcEngine.isSpeakerphoneEnabled()) {
                            rtcEngine.setSpeakerphoneVolume(254);
                        }
                        ImageView img_handfree = (ImageView) findViewById(R.id.img_handfree);
                        if (selectehandfree) {
                            img_handfree.setImageResource(R.drawable.av_action_handsfree_right_selected);
                        } else {
                            img_handfree.setImageResource(R.drawable.av_action_handsfree_right);
                        }
                    } else {
                        ToastUtil.ToastMessage(context, "音视频暂未开启");
                    }
                    break;
                case R.id.tv_close_camera:
                    MobclickAgent.onEvent(context, "btn_conference_vedio_close");
                    // Hides the camera panel, stops the preview and mutes local video. The self
                    // entry's video is set to the flag's current value, false when the camera was
                    // on, and then the flag flips to true.
                    if (rtcEngine != null) {
                        findViewById(R.id.functon_control_camera).setVisibility(View.GONE);
                        rtcEngine.stopPreview();
                        rtcEngine.muteLocalVideoStream(true);
                        ImageView img_offcamera = (ImageView) findViewById(R.id.img_offcamera);
                        img_offcamera.setImageResource(R.drawable.av_action_offcamera_right);
                        userState state = hasJoinMap.get(0);
                        if (state != null) {
                            state.video = seletecameraoff;
                        }
                        refreshVideoViews(0);
                        seletecameraoff = !seletecameraoff;
                    } else {
                        ToastUtil.ToastMessage(context, "音视频暂未开启");
                    }
                    break;
                case R.id.tv_control_camera:
                    // Switches between cameras and flips cameraChangeTop, which records which
                    // camera is in use; both branches set the same label.
                    if (rtcEngine != null) {
                        findViewById(R.id.functon_control_camera).setVisibility(View.GONE);
                        rtcEngine.switchCamera();
                        cameraChangeTop = !cameraChangeTop;
                        TextView tv_control_camera = (TextView) findViewById(R.id.tv_control_camera);
                        if (cameraChangeTop) {
                            tv_control_camera.setText("切换摄像头");
                        } else {
                            tv_control_camera.setText("切换摄像头");
                        }
                    } else {
                        ToastUtil.ToastMessage(context, "音视频暂未开启");
                    }
                    break;
                case R.id.img_offcamera:
                    // Either reopens a closed camera or toggles the camera panel; see
                    // controlCamera.
                    controlCamera();
                    break;
                case R.id.img_more:
                    // Toggles the more panel and always hides the camera panel, so that only one
                    // pop-up is open at a time.
                    if (findViewById(R.id.linear_more).getVisibility() == View.VISIBLE) {
                        findViewById(R.id.linear_more).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.linear_more).setVisibility(View.VISIBLE);
                    }
                    findViewById(R.id.functon_control_camera).setVisibility(View.GONE);
                    break;
                // Both ids open the meeting detail screen with the channel id, channel name and
                // gototype "MeetingCome".
                case R.id.text_deailmeeting:
                case R.id.img_detail://呼出详情
                    MobclickAgent.onEvent(context, "btn_conference_info");
                    Intent intentdeail = new Intent(AVCallMeetingActivity.this, MeetingDetailActivity.class);
                    Bundle bundledeail = new Bundle();
                    bundledeail.putString("channelId", agoraChannelId);
                    bundledeail.putString("gototype", "MeetingCome");
                    bundledeail.putString("channelName", channelName);
                    intentdeail.putExtras(bundledeail);
                    startActivity(intentdeail);
                    break;
                case R.id.messagechat:
                    // The chat needs the loaded session. It restores the read icon before opening
                    // the chat with the session id, type, other side and the TV device id.
                    if (meetingSession == null) {
                        ToastUtil.ToastMessage(AVCallMeetingActivity.this, "正在加载中...");
                    } else {
                        MobclickAgent.onEvent(context, "btn_conference_chat");
                        ImageView imgmessage = (ImageView) findViewById(R.id.messagechat);
                        imgmessage.setImageResource(R.drawable.bar_chat_icon);
                        Intent intent = new Intent(context, ChatActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("sessionid", meetingSession.getEntity().getId());
                        bundle.putString("sessiontype", meetingSession.getEntity().getType());
                        bundle.putString("otheruserId", meetingSession.getEntity().getOtherSideId());
                        bundle.putString("deviceId", deviceId);
                        bundle.putString("name", meetingSession.getEntity().getSessionExtendEntity().getName());
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                    break;
                case R.id.right_zoom:
                    // Toggles full-screen and also resets the whiteboard layout.
                    click2show(true);
                    break;
                case R.id.wb_show_hide:
                    change_av_wb();
                    break;
                case R.id.right_add_member://成员列表
                    // Opens the member editor with ismodify true, the channel and the meeting
                    // type.
                    if (meetingSession == null) {
                        ToastUtil.ToastMessage(context, "正在初始化数据");
                    } else {
                        MobclickAgent.onEvent(context, "btn_conference_member");
                        Intent intentmembers = new Intent(AVCallMeetingActivity.this, MeetingMembersActivity.class);
                        Bundle bundlesign = new Bundle();
                        bundlesign.putBoolean("ismodify", true);
                        bundlesign.putString("channelId", agoraChannelId);
                        bundlesign.putString("channelName", channelName);
                        bundlesign.putString("opentype", opentype);
                        intentmembers.putExtras(bundlesign);
                        startActivity(intentmembers);
                    }
                    break;
                case R.id.right_meeting_files://会议文件
                    if (meetingSession == null) {
                        ToastUtil.ToastMessage(AVCallMeetingActivity.this, "正在加载中...");
                    } else {
                        MobclickAgent.onEvent(context, "btn_conference_files");
                        Intent intentwb = new Intent(context, StrongWebViewActivity.class);
                        intentwb.putExtra("webUrl", "https://enterprise.galtavio.com/#/imGroupFile/index.html?title=会议文件&sessionId=" + meetingSession.getEntity().getId() + "&token=" + Users.getInstance().getCurrentUser().getToken());
                        startActivity(intentwb);
                    }
                    break;
                case R.id.right_connect_tv:
                    // With no TV paired the device picker opens for this channel. Otherwise a
                    // dialog offers to disconnect: it sends the close command, clears the id,
                    // restores the phone speaker and mic, and closes the whiteboard.
                    if (StringUtil.isEmpty(deviceId)) {
                        MobclickAgent.onEvent(context, "btn_conference_tv");
                        Intent intent = new Intent(AVCallMeetingActivity.this, MeetingDeviceActivity.class);
                        intent.putExtra("sessionId", agoraChannelId);
                        startActivity(intent);
                    } else {
                        diveceDialog = new AlertDialog.Builder(context)
                                .setTitle("选择")
                                .setMessage("是否断开tv连接？")
                                .setPositiveButton("断开", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //发送断开
                                        getDeivceClose(deviceId);
                                        deviceId = "";
                                        right_connect_tv.setImageResource(R.drawable.main_tv);
                                        controlTvaudio(true);
                                        if (!StringUtil.isEmpty(whiteboardUrl)) {
                                            closeWhiteBoard();
                                        }
                                    }
                                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).create();
                        diveceDialog.show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /*
    * 隐躲全屏按钮
    * zoom:是否重置白板页面
    * */
    private void click2show(boolean zoom) {
        ImageButton image_zoom = (ImageButton) findViewById(R.id.right_zoom);
        if (findViewById(R.id.rlayout_control).getVisibility() == View.VISIBLE) {
            findViewById(R.id.rlayout_control).setVisibility(View.GONE);
            findViewById(R.id.rl_av_member).setVisibility(View.GONE);
            findViewById(R.id.control_viewline).setVisibility(View.GONE);
            if (ll_av_member != null) {
                int count = ll_av_member.getChildCount();
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        View view = ll_av_member.getChildAt(i);
                        if (view != null) {
                            int remoteId = (Integer) view.getTag();
                            View childView = view.findViewById(R.id.flayout_video);
                            if (childView != null) {
                                childView.setVisibility(View.GONE);
                                View surfaceView = ((FrameLayout) childView).getChildAt(0);
                                if (surfaceView != null) {
                                    surfaceView.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }
            }
            image_zoom.setImageResource(R.drawable.av_zoom_open);
        } else {
            findViewById(R.id.rlayout_control).setVisibility(View.VISIBLE);
            findViewById(R.id.rl_av_member).setVisibility(View.VISIBLE);
            findViewById(R.id.control_viewline).setVisibility(View.VISIBLE);
            if (ll_av_member != null) {
                int count = ll_av_member.getChildCount();
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        View view = ll_av_member.getChildAt(i);
                        if (view != null) {
                            int remoteId = (Integer) view.getTag();
                            // A tile whose uid has no state entry keeps its video hidden.
                            userState userState1 = hasJoinMap.get(remoteId);
                            View childView = view.findViewById(R.id.flayout_video);
                            if (childView != null) {
                                if (userState1 != null) {
                                    if (userState1.video) {
                                        childView.setVisibility(View.VISIBLE);
                                    } else {
                                        childView.setVisibility(View.GONE);
                                    }
                                } else {
                                    childView.setVisibility(View.GONE);
                                }
                                View surfaceView = ((FrameLayout) childView).getChildAt(0);
                                if (surfaceView != null) {
                                    if (userState1 != null) {
                                        if (userState1.video) {
                                            surfaceView.setVisibility(View.VISIBLE);
                                        } else {
                                            surfaceView.setVisibility(View.GONE);
                                        }
                                    } else {
                                        surfaceView.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            image_zoom.setImageResource(R.drawable.av_zoom_close);
            hideFunction = 0;
        }

        findViewById(R.id.linear_more).setVisibility(View.GONE);
        findViewById(R.id.functon_control_camera).setVisibility(View.GONE);

        // zoom true also makes the whiteboard recompute its layout; the panels are closed in both
        // cases.
        if (zoom) {
            whiteboardFragment.resetBody();
        }
    }

    /**
     * Needs masterId and meetingSession to be set. On success it stores the key and posts message
     * 7 to start the engine and join; failures are handled as in getMeetingSession.
     */
    private void getAgoraVendorKey() {
        Users.getInstance().getRemote().getAgoraKey(masterId, meetingSession.getEntity().getId(), new Back.Result<String>() {
            @Override
            public void onSuccess(String s) {
                agoraVendorKey = s;
                //连接agora
                initsessionHandler.sendEmptyMessage(7);
            }

            @Override
            public void onError(int code, String error) {
                if (code == 100) {
                    Message msg = new Message();
                    msg.what = 6;
                    msg.obj = error;
                    initsessionHandler.sendMessage(msg);
                } else {
                    ToastUtil.ToastMessage(context, error);
                    finish();
                }
            }
        });
    }

    /**
     * Creates the engine through AppContext with the key, sets its log file and makes
     * MessageHandler the event target. It then puts a renderer in the large frame and enables
     * video. Audio or video mode decides whether the preview runs.
     */
    private void initAgora() {
        MobclickAgent.onEvent(context, "open_video");
        // Converts 80 dp to pixels; for example a screen density of 2.0 gives 160 px.
        mRemoteUserViewWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());

        AppContext.getAppContext().setRtcEngine(agoraVendorKey);
        rtcEngine = AppContext.getAppContext().getRtcEngine();
        // getExternalFilesDir(null) can return null when external storage is unavailable.
        rtcEngine.setLogFile(getApplicationContext().getExternalFilesDir(null).toString() + "/agorasdk.log");
        ((AppContext) getApplication()).setEngineEventHandlerActivity(new MessageHandler());
        // Create render view
        mLocalView = RtcEngine.CreateRendererView(AppContext.getAppContext());
        flayout_local_video.addView(mLocalView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rtcEngine.enableVideo();
        ImageView img_offcamera = (ImageView) findViewById(R.id.img_offcamera);

        // The large view's tag holds the uid shown there: 0 is the local user, and 1 means no one.
        // In audio mode nobody is shown large and the local video stream is muted.
        if (!StringUtil.isEmpty(opentype) && opentype.equals("audio")) {
            mLocalView.setTag(1);
            // This is a toggle, not a set. On a first init the flag goes from false to true, so
            // the camera counts as off and the self entry later gets video false.
            seletecameraoff = !seletecameraoff;
            //停止发送本地视频流
            rtcEngine.muteLocalVideoStream(seletecameraoff);
            rtcEngine.stopPreview();
            img_offcamera.setImageResource(R.drawable.av_action_offcamera_right);
            flayout_local_video.setVisibility(View.GONE);
            mLocalView.setVisibility(View.GONE);
        } else {
            // Setup local video to render your local camera preview
            mLocalView.setTag(0);

            rtcEngine.startPreview();
            rtcEngine.muteLocalVideoStream(seletecameraoff);
            rtcEngine.setupLocalVideo(new VideoCanvas(mLocalView));
            flayout_local_video.setVisibility(View.VISIBLE);
            img_offcamera.setImageResource(R.drawable.av_action_offcamera_right_selected);
        }
        ImageView img_mute = (ImageView) findViewById(R.id.img_mute);
        ImageView img_handfree = (ImageView) findViewById(R.id.img_handfree);
        // The mic and speaker icons are set to their on state regardless of the flags.
        img_mute.setImageResource(R.drawable.av_action_mute_right_selected);
        img_handfree.setImageResource(R.drawable.av_action_handsfree_right_selected);
        rl_av_member.setVisibility(View.VISIBLE);
        // Receives every remote video stream; local audio is muted only if the user muted before
        // joining.
        rtcEngine.muteAllRemoteVideoStreams(false);
        rtcEngine.muteLocalAudioStream(selectedmute);
    }

    private void joinChannel() {
        // An empty user id cannot form an Agora uid. In that case the IM link is dropped, the
        // splash screen is started from the main activity, the database is closed, and both
        // activities finish with a toast saying the app is restarting.
        if (StringUtil.isEmpty(currentUser.getEntity().getId())) {
            try {
                if (AppData.getInstance().getMainActivity() != null) {
                    //断开socket 然后跳转到启动页
                    Users.getInstance().getCurrentUser().getImBridges().disConnect();
                    Intent intent = new Intent(AppData.getInstance().getMainActivity(), SplashActivity.class);
                    AppData.getInstance().getMainActivity().startActivity(intent);
                    DaoManager.getInstance(AppContext.getAppContext()).close();
                    AppData.getInstance().getMainActivity().finish();
                    ToastUtil.ToastMessage(AVCallMeetingActivity.this, "空间不足,应用自动重启");
                    finish();
                }
            } catch (Exception ex) {
            }
        } else {
            // The uid is the user id with the digit 2 appended, parsed as an int; for example id
            // "1057" gives uid 10572. The receiving side drops the last digit to get the id back.
            rtcEngine.joinChannel(agoraVendorKey, agoraChannelId, "", Integer.valueOf(currentUser.getEntity().getId() + "2"));
            // Set as soon as the join is requested, before onJoinChannelSuccess confirms it.
            isConnectAgora = true;

            // The timer ticks at once and then every second; finish cancels it.
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // 需要做的事:发送消息
                    handlertime.sendEmptyMessage(1);
                }
            }, 0, 1000);
        }
    }

    /**
     * 消息打开对方的提醒
     */
    public void myMessageMake(String channelId) {
        if (!StringUtil.isEmpty(channelId)) {
            if (channelId.equals(agoraChannelId)) {
                receiveMessageHandler.sendEmptyMessage(6);
            }
        }
    }

    /**
     * Handles a "call" push and returns false when the push carries no session id or names another
     * meeting, true otherwise. A connected host agrees, and an unconnected host gets the start
     * dialog. A member agrees and, if not yet connected, joins once the remote session shows the
     * meeting open.
     */
    public boolean makeCallMessage(final AcCallQueue sq) {
        boolean result = true;
        String sessionId = sq.getSessionId();
        if (!StringUtil.isEmpty(sessionId)) {
            if (sessionId.equals(agoraChannelId)) {
                if (isMaster) {
                    if (isConnectAgora) {
                        agreeMessage(sq.getSender(), sq.getSessionId(), sq.getOpenType(), "agree");
                    } else {
                        Message msg = new Message();
                        msg.what = 5;
                        msg.obj = sq;
                        receiveMessageHandler.sendMessage(msg);
                    }
                } else {
                    agreeMessage(sq.getSender(), sq.getSessionId(), sq.getOpenType(), "agree");
                    if (!isConnectAgora) {
                        //判断是否已连接
                        Users.getInstance().getCurrentUser().getSessions().getRemote().getSession(sq.getSessionId(), new Back.Result<Session>() {
                            @Override
                            public void onSuccess(Session session) {
                                // Only an open session, one whose close flag is false, triggers
                                // the same "connected" path that a host announcement uses.
                                if (!session.getEntity().getSessionExtendEntity().isClose()) {
                                    Message msg = new Message();
                                    msg.what = 3;
                                    msg.obj = "connected";
                                    receiveMessageHandler.sendMessage(msg);
                                }
                            }

                            @Override
                            public void onError(int code, String error) {

                            }
                        });
                    }
                }
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Finds or creates the p2p session with the sender and sends an AvCallMeeting command with the
     * meeting id, the type and the action. This class uses "agree" and "refuse"; lookup and send
     * failures are ignored.
     */
    private void agreeMessage(String sender, final String sessionId, String openType, String action) {
        Users.getInstance().getCurrentUser().getSessions().getSessionByTargetId(sender, EnumManage.SessionType.p2p.toString(), new Back.Result<Session>() {
            @Override
            public void onSuccess(Session session) {
                String message = CmdBuilder.AvCallMeeting(sessionId, openType, action);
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
     * An "isConnected" query gets a "connected" reply to the sender only from a host who is in the
     * channel; anyone else stays silent. Every other action goes to message 3, which acts only on
     * "connected".
     */
    public void isConnectAgro(String channelId, String action, String sender) {
        if (!StringUtil.isEmpty(channelId)) {
            if (channelId.equals(agoraChannelId)) {
                if (action != null && action.equals("isConnected")) {
                    if (isMaster) {
                        if (isConnectAgora) {
                            Users.getInstance().getCurrentUser().getSessions().getSessionByTargetId(sender, EnumManage.SessionType.p2p.toString(), new Back.Result<Session>() {
                                @Override
                                public void onSuccess(Session session) {
                                    //发送connected
                                    String message = CmdBuilder.AvCallMeeting(agoraChannelId, "", "connected");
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
                    }
                } else {
                    Message msg = new Message();
                    msg.what = 3;
                    msg.obj = action;
                    receiveMessageHandler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * A tile's renderer is the first child of its flayout_video frame, as placed by addRemoteView;
     * it returns null when no tile has this uid.
     */
    private SurfaceView findSurfaceViewByTag(int tag) {
        SurfaceView surfaceView = null;
        View remoteVideoUser = findViewByTag(tag);
        if (remoteVideoUser != null) {
            surfaceView = (SurfaceView) ((FrameLayout) remoteVideoUser.findViewById(R.id.flayout_video)).getChildAt(0);
        }
        return surfaceView;
    }

    /**
     * Builds a tile for a uid once, with id abs(uid), tag uid, the computed width and 10 px side
     * margins, and a renderer drawn above the large view. The click listener is set on every call.
     * Tapping a tile swaps that user into the large view and tells the TV which uid to show.
     */
    private void addRemoteView(final int remoteId) {
        View remoteVideoUser = findViewByTag(remoteId);
        if (remoteVideoUser == null) {
            remoteVideoUser = getLayoutInflater().inflate(R.layout.viewlet_remote_user, null);
            // The tag is what findViewByTag compares. The id lets MessageHandler test with
            // findViewById whether a tile exists.
            remoteVideoUser.setId(Math.abs(remoteId));
            remoteVideoUser.setTag(remoteId);
            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(mRemoteUserViewWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            lparams.setMargins(10, 0, 10, 0);
            ll_av_member.addView(remoteVideoUser, lparams);

            // Create render view by RtcEngine
            SurfaceView remoteView = RtcEngine.CreateRendererView(getApplicationContext());
            // Add to the remote container
            ((FrameLayout) remoteVideoUser.findViewById(R.id.flayout_video)).addView(remoteView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            remoteView.setZOrderOnTop(true);
            remoteView.setZOrderMediaOverlay(true);
        }
        remoteVideoUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasJoinMap.get((Integer) v.getTag()) != null) {
                    changetime = System.currentTimeMillis();
                    int targetId = (Integer) v.getTag();

                    exchangVideoView(targetId);

                    if (!StringUtil.isEmpty(deviceId)) {
                        getChangeTv(deviceId, String.valueOf(targetId));
                    }
                }
            }
        });

        final View finalRemoteVideoUser = remoteVideoUser;
        // For the local tile the name and avatar come from the self entry. A URL that contains
        // "http" is loaded as is; any other URL is prefixed with the attachment base address. The
        // user token is passed in both cases.
        if (remoteId == 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView textViewname = (TextView) finalRemoteVideoUser.findViewById(R.id.remote_user_name);
                    ImageView imgHead = (ImageView) finalRemoteVideoUser.findViewById(R.id.remote_user_voice_icon);
                    userState state = hasJoinMap.get(remoteId);
                    if (state != null) {
                        textViewname.setText(state.name);
                        if (StringUtil.isEmpty(state.avatarUrl)) {
                            imgHead.setImageResource(R.drawable.default_person_icon);
                        } else {
                            String url = state.avatarUrl;
                            String fileToken = Users.getInstance().getCurrentUser().getToken();
                            if (url != null && url.contains("http")) {
                                ImagePool.getInstance(AppContext.getAppContext()).load(url, fileToken, imgHead, R.drawable.default_person_icon);
                            } else {
                                ImagePool.getInstance(AppContext.getAppContext()).load("https://attachment.galtavio.com/v1/" + url, fileToken, imgHead, R.drawable.default_person_icon);
                            }
                        }
                    }
                }
            });
        } else {
            // Drops the trailing 2 from the uid to get the user id; for example 10572 gives
            // "1057". A contact's own name is preferred over the account name.
            String userid = String.valueOf(remoteId);
            userid = userid.substring(0, userid.length() - 1);
            Users.getInstance().getUser(userid, new Back.Result<User>() {
                @Override
                public void onSuccess(final User user) {
                    Contact contact = Users.getInstance().getCurrentUser().getContacts().getContact(user.getEntity().getId());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TextView textViewname = (TextView) finalRemoteVideoUser.findViewById(R.id.remote_user_name);
                            String othername = "";
                            if (contact.getEntity() != null) {
                                if (!StringUtil.isEmpty(contact.getEntity().getName())) {
                                    othername = contact.getEntity().getName();
                                } else {
                                    othername = user.getEntity().getName();
                                }
                            } else {
                                othername = user.getEntity().getName();
                            }
                            ToastUtil.ToastMessage(AppContext.getAppContext(), othername + "进入会议");
                            textViewname.setText(othername);
                            // Stores the resolved name and avatar in the entry, so later calls to
                            // refreshVideoViews redraw the same values instead of the uid text.
                            userState state = hasJoinMap.get(remoteId);
                            if (state != null) {
                                state.name = othername;
                                state.avatarUrl = user.getEntity().getAvatarUrl();
                            }
                            ImageView imgHead = (ImageView) finalRemoteVideoUser.findViewById(R.id.remote_user_voice_icon);
                            if (StringUtil.isEmpty(user.getEntity().getAvatarUrl())) {
                                imgHead.setImageResource(R.drawable.default_person_icon);
                            } else {
                                String url = user.getEntity().getAvatarUrl();
                                String fileToken = Users.getInstance().getCurrentUser().getToken();
                                if (url != null && url.contains("http")) {
                                    ImagePool.getInstance(AppContext.getAppContext()).load(url, fileToken, imgHead, R.drawable.default_person_icon);
                                } else {
                                    ImagePool.getInstance(AppContext.getAppContext()).load("https://attachment.galtavio.com/v1/" + url, fileToken, imgHead, R.drawable.default_person_icon);
                                }
                            }
                        }
                    });
                }

                @Override
                public void onError(int code, String error) {
                }
            });
        }
    }

    private void removeRemoteVideo(int remoteId, int reason) {
        View remoteView = ll_av_member.findViewById(Math.abs(remoteId));
        // only a user shown in the large view is swapped back out of it
        if ((int) mLocalView.getTag() == remoteId) {
            exchangVideoView(remoteId);
        }
        View remoteVideoUser = findViewByTag(remoteId);
        if (remoteVideoUser != null) {
            // The tile and the state entry are removed only while the engine exists. After avClose
            // has nulled it, they are left as they are.
            if (rtcEngine != null) {
                rtcEngine.muteRemoteVideoStream(remoteId, true);
                ll_av_member.removeView(remoteVideoUser);
                hasJoinMap.remove(remoteId);
            }
        }
    }

    /**
     * The large view's tag holds whoever is shown there. Tapping that same uid moves it back into
     * its tile and marks the large view empty with tag 1. Tapping any other uid sends the previous
     * occupant back to its tile and draws the new uid large.
     */
    private void exchangVideoView(int remoteId) {
        int localId = (int) mLocalView.getTag();
        if (localId == remoteId) {//反向切换
            flayout_local_video.setVisibility(View.GONE);
            mLocalView.setVisibility(View.GONE);
            //判断是谁的视频窗口
            if (remoteId == 0) {
                rtcEngine.setupLocalVideo(new VideoCanvas(findSurfaceViewByTag(remoteId)));
            } else {
                rtcEngine.setupRemoteVideo(new VideoCanvas(findSurfaceViewByTag(remoteId), VideoCanvas.RENDER_MODE_ADAPTIVE, remoteId));
            }
            userState state = hasJoinMap.get(remoteId);
            View remoteVideoUser = findViewByTag(remoteId);
            if (state != null && remoteVideoUser != null) {
                if (remoteVideoUser.findViewById(R.id.flayout_video) != null && remoteVideoUser.findViewById(R.id.llayout_audio) != null) {
                    if (state.video) {
                        findSurfaceViewByTag(remoteId).setVisibility(View.VISIBLE);
                        remoteVideoUser.findViewById(R.id.flayout_video).setVisibility(View.VISIBLE);
                        remoteVideoUser.findViewById(R.id.llayout_audio).setVisibility(View.GONE);
                    } else if (state.audio) {
                        findSurfaceViewByTag(remoteId).setVisibility(View.GONE);
                        remoteVideoUser.findViewById(R.id.flayout_video).setVisibility(View.GONE);
                        remoteVideoUser.findViewById(R.id.llayout_audio).setVisibility(View.VISIBLE);
                    } else {
                        findSurfaceViewByTag(remoteId).setVisibility(View.GONE);
                        remoteVideoUser.findViewById(R.id.flayout_video).setVisibility(View.GONE);
                        remoteVideoUser.findViewById(R.id.llayout_audio).setVisibility(View.GONE);
                    }
                }
            }
            // Tag 1 means no one is in the large view, which change_av_wb checks.
            mLocalView.setTag(1);
        } else {//正向切换
            // When moving self to the large view, the previous occupant goes back to its tile and
            // the local camera goes to the large renderer.
            if (remoteId == 0) {
                rtcEngine.setupRemoteVideo(new VideoCanvas(findSurfaceViewByTag(localId), VideoCanvas.RENDER_MODE_ADAPTIVE, localId));
                rtcEngine.setupLocalVideo(new VideoCanvas(mLocalView));
            } else {//两边都不是自己
                //判断谁在本地窗口
                if (localId == 0) {
                    rtcEngine.setupLocalVideo(new VideoCanvas(findSurfaceViewByTag(localId), VideoCanvas.RENDER_MODE_ADAPTIVE, localId));
                } else {
                    rtcEngine.setupRemoteVideo(new VideoCanvas(findSurfaceViewByTag(localId), VideoCanvas.RENDER_MODE_ADAPTIVE, localId));
                }

                rtcEngine.setupRemoteVideo(new VideoCanvas(mLocalView, VideoCanvas.RENDER_MODE_ADAPTIVE, remoteId));
            }

            userState state = hasJoinMap.get(remoteId);
            // A user with video who takes the large view hides the whiteboard, shows its toggle
            // and closes the whiteboard on the TV.
            if (state != null) {
                if (state.video) {
                    if (vp_whiteboard.getVisibility() == View.VISIBLE) {
                        vp_whiteboard.setVisibility(View.GONE);
                        wb_show_hide.setVisibility(View.VISIBLE);
                        if (!StringUtil.isEmpty(whiteboardUrl)) {
                            closeWhiteBoard();
                        }
                    }
                }
            }

            // The tag changes before refreshing, because refreshVideoViews uses it to tell the
            // large-view occupant from the others.
            mLocalView.setTag(remoteId);
            refreshVideoViews(remoteId);
            refreshVideoViews(localId);
        }
    }

    /**
     * Redraws one uid's tile: name, avatar and mic icon from its entry. The large-view occupant's
     * tile shows the audio placeholder, and the large view and select mark follow its video flag.
     * Any other tile shows its own video or the audio placeholder.
     */
    private void refreshVideoViews(int remoteId) {
        userState state = hasJoinMap.get(remoteId);
        int localId = (int) mLocalView.getTag();

        View remoteVideoUser = findViewByTag(remoteId);
        ImageView img_select = null;
        if (remoteVideoUser != null && state != null) {
            img_select = (ImageView) remoteVideoUser.findViewById(R.id.remote_user_select);
            TextView textViewname = (TextView) remoteVideoUser.findViewById(R.id.remote_user_name);
            if (textViewname != null) {
                textViewname.setText(state.name);
            }
            ImageView imgHead = (ImageView) remoteVideoUser.findViewById(R.id.remote_user_voice_icon);
            if (imgHead != null) {
                if (StringUtil.isEmpty(state.avatarUrl)) {
                    imgHead.setImageResource(R.drawable.default_person_icon);
                } else {
                    String url = state.avatarUrl;
                    String fileToken = Users.getInstance().getCurrentUser().getToken();
                    if (url != null && url.contains("http")) {
                        ImagePool.getInstance(AppContext.getAppContext()).load(url, fileToken, imgHead, R.drawable.default_person_icon);
                    } else {
                        ImagePool.getInstance(AppContext.getAppContext()).load("https://attachment.galtavio.com/v1/" + url, fileToken, imgHead, R.drawable.default_person_icon);
                    }
                }
            }
            ImageView imgaudio = (ImageView) remoteVideoUser.findViewById(R.id.audio_status);
            if (state.audio) {
                imgaudio.setImageResource(R.drawable.audio_open);
            } else {
                imgaudio.setImageResource(R.drawable.audio_close);
            }
        }

        if (localId == remoteId && state != null) {
            if (state.video) {
                flayout_local_video.setVisibility(View.VISIBLE);
                mLocalView.setVisibility(View.VISIBLE);
                if (img_select != null) {
                    img_select.setVisibility(View.VISIBLE);
                }
            } else {
                flayout_local_video.setVisibility(View.GONE);
                mLocalView.setVisibility(View.GONE);
                if (img_select != null) {
                    img_select.setVisibility(View.GONE);
                }
            }
            if (remoteVideoUser != null) {
                if (remoteVideoUser.findViewById(R.id.flayout_video) != null && remoteVideoUser.findViewById(R.id.llayout_audio) != null) {
                    findSurfaceViewByTag(remoteId).setVisibility(View.GONE);
                    remoteVideoUser.findViewById(R.id.flayout_video).setVisibility(View.GONE);
                    remoteVideoUser.findViewById(R.id.llayout_audio).setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (img_select != null) {
                img_select.setVisibility(View.GONE);
            }
            if (remoteVideoUser != null && state != null) {

                if (remoteVideoUser.findViewById(R.id.flayout_video) != null && remoteVideoUser.findViewById(R.id.llayout_audio) != null) {
                    if (state.video) {
                        findSurfaceViewByTag(remoteId).setVisibility(View.VISIBLE);
                        remoteVideoUser.findViewById(R.id.flayout_video).setVisibility(View.VISIBLE);
                        View view = ((FrameLayout) remoteVideoUser.findViewById(R.id.flayout_video)).getChildAt(0);
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        remoteVideoUser.findViewById(R.id.llayout_audio).setVisibility(View.GONE);
                    } else {
                        findSurfaceViewByTag(remoteId).setVisibility(View.GONE);
                        remoteVideoUser.findViewById(R.id.flayout_video).setVisibility(View.GONE);
                        remoteVideoUser.findViewById(R.id.llayout_audio).setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Scans the member strip for the child whose tag equals the uid; the int is boxed, so equals
     * compares Integer values. Returns null when no tile matches.
     */
    private View findViewByTag(int tag) {
        View remoteVideoUser = null;
        int conunt = ll_av_member.getChildCount();
        for (int i = 0; i < conunt; i++) {
            View childAt = ll_av_member.getChildAt(i);
            if (childAt.getTag().equals(tag)) {
                remoteVideoUser = childAt;
                break;
            }
        }
        return remoteVideoUser;
    }

    /**
     * Clears the tiles, tells a paired TV the meeting is over, disables video, leaves the channel
     * and releases the engine in AppContext. It then resets the join flag, closes the whiteboard
     * and finishes. Engine exceptions are swallowed so that the rest still runs.
     */
    private void avClose() {
        if (ll_av_member != null) {
            ll_av_member.removeAllViews();
        }
        if (!StringUtil.isEmpty(deviceId)) {
            getMeetingClose(deviceId);
        }

        if (rtcEngine != null) {

            try {
                controlvideo(false);
                rtcEngine.leaveChannel();
                rtcEngine = null;
            } catch (Exception ex) {
            }

            AppContext.getAppContext().setRtcEngine(agoraVendorKey, null);
        }
        isConnectAgora = false;

        if (!StringUtil.isEmpty(whiteboardUrl)) {
            closeWhiteBoard();
        }

        finish();
    }

    public boolean getConnectAgora() {
        return isConnectAgora;
    }

    public boolean isMaster() {
        return isMaster;
    }

    /*
    * tv改变频道
    * */
    private void getChangeTv(String deviceId, String deviceTo) {
        // "0" is how tiles name the local user. The TV needs the real uid, so the user id plus 2
        // is sent; for example id "1057" becomes "10572".
        if (deviceTo.equals("0")) {
            deviceTo = Users.getInstance().getCurrentUser().getEntity().getId() + 2 + "";
            deviceTo = StringUtil.isEmpty(deviceTo) ? "0" : deviceTo;
        }
        final String changeId = deviceTo;

        Users.getInstance().getCurrentUser().getSessions().getSessionByTargetId(deviceId, EnumManage.SessionType.p2p.toString(), "", new Back.Result<Session>() {
            @Override
            public void onSuccess(Session session) {
                String message = CmdBuilder.ChannelSwitch(agoraChannelId, session.getMessages().getTimeStamp(), changeId);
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

    /*
    * 关闭会议
    * */
    public void getMeetingClose(String otherId) {
        Users.getInstance().getCurrentUser().getSessions().getSessionByTargetId(otherId, EnumManage.SessionType.p2p.toString(), "", new Back.Result<Session>() {
            @Override
            public void onSuccess(Session session) {
                String message = CmdBuilder.ChannelFinish(agoraChannelId, session.getMessages().getTimeStamp());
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

    /*
    * 关闭tv连接
    * */
    public void getDeivceClose(String otherId) {
        // The global device id is cleared before the close command is sent, so a later screen does
        // not reconnect to this TV.
        AppData.getInstance().setDeviceId("");
        Users.getInstance().getCurrentUser().getSessions().getSessionByTargetId(otherId, EnumManage.SessionType.p2p.toString(), "", new Back.Result<Session>() {
            @Override
            public void onSuccess(Session session) {
                String message = CmdBuilder.ChannelClose(agoraChannelId, session.getMessages().getTimeStamp());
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
     * 手机端打开白板
     *
     * @param url
     */
    public void openWhiteBoard(final String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                whiteboardUrl = url;
                change_av_wb();
                whiteboardFragment.setreLoadUrl(url);
            }
        });
    }

    /**
     * 发送消息让tv打开或刷新白板
     *
     * @param url
     */
    public void openWbToTv(final String url) {
        // Only sent when a TV is paired; the command carries the channel, the session timestamp
        // and the page URL.
        if (!StringUtil.isEmpty(deviceId)) {
            Users.getInstance().getCurrentUser().getSessions().getSessionByTargetId(deviceId, EnumManage.SessionType.p2p.toString(), "", new Back.Result<Session>() {
                @Override
                public void onSuccess(Session session) {
                    String message = CmdBuilder.WhiteboardOpen(agoraChannelId, session.getMessages().getTimeStamp(), url);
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
    }

    /**
     * 切换音频白板
     */
    private void change_av_wb() {
        // If a user with visible video is in the large view, that user is first moved back into
        // the tile, so the whiteboard takes the main area.
        if (mLocalView != null) {
            int localId = (int) mLocalView.getTag();
            if (localId != 1) {
                if (mLocalView.getVisibility() == View.VISIBLE) {
                    exchangVideoView(localId);
                }
            }
        }
        wb_show_hide.setVisibility(View.GONE);
        vp_whiteboard.setVisibility(View.VISIBLE);
        if (vp_whiteboard.getVisibility() == View.VISIBLE) {
            if (!StringUtil.isEmpty(whiteboardUrl)) {
                openWbToTv(whiteboardUrl);
            }
        }
    }

    public void closeWhiteBoard() {
        // Only a paired TV is told to close its whiteboard; the phone's own whiteboard view is not
        // changed here.
        if (!StringUtil.isEmpty(deviceId)) {
            Users.getInstance().getCurrentUser().getSessions().getSessionByTargetId(deviceId, EnumManage.SessionType.p2p.toString(), "", new Back.Result<Session>() {
                @Override
                public void onSuccess(Session session) {
                    String message = CmdBuilder.WhiteBoardClose(agoraChannelId, session.getMessages().getTimeStamp());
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
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation changes the available area, so the whiteboard recomputes its layout.
        whiteboardFragment.resetBody();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ||
                newConfig.orientation == getResources().getConfiguration().ORIENTATION_LANDSCAPE) {
            //横屏
        } else {
            //竖屏
        }
    }

    @Override
    public void finish() {
        // finish can run more than once (from avClose, onLeaveChannel and error paths), so each
        // step must be repeatable. A host marks the session closed on the server, so that members
        // who check the close flag do not auto-join. The callback is unregistered, the timer
        // stopped, the web view cleaned and notices cleared, and any exception is swallowed.
        super.finish();
        avCallMeetingActivity = null;
        try {
            if (isMaster) {
                Users.getInstance().getCurrentUser().getSessions().getRemote().getSession(agoraChannelId, new Back.Result<Session>() {
                    @Override
                    public void onSuccess(final Session session) {
                        session.getEntity().getSessionExtendEntity().setClose(true);
                        session.getSessions().getRemote().sessionUpdate(session, false, new Back.Result<Session>() {
                            @Override
                            public void onSuccess(Session session) {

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
            AppData.getInstance().getUpdateHashMap().remove(CallBackUpdate.updateType.meetingroom.toString());

            if (timer != null) {
                timer.cancel();
            }

            if (whiteboardFragment != null) {
                whiteboardFragment.cleanWebView();
            }

            AppData.getInstance().removeAllNotice();
        } catch (Exception ex) {

        }
    }

    @Override
    public void onBackPressed() {
        // Back asks for the same confirmation as the close button instead of leaving at once.
        new AlertDialog.Builder(context)
                .setMessage("是否退出？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        avClose();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).create().show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((AppContext) getApplication()).setEngineEventHandlerActivity(null);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 merges ";"-separated member ids, skipping any already contained; for example
        // "a;b" with a result of "b;c" gives "a;b;c". Code 102 with result 100 resyncs members and
        // re-reads the title. Codes 701 to 799 go to the whiteboard's web methods.
        if (requestCode == 1) {
            if (data != null) {
                String meminfo = data.getExtras().getString("memberIds", "");
                String mems[] = meminfo.split(";");
                for (int i = 0; i < mems.length; i++) {
                    if (!memberIds.contains(mems[i])) {
                        memberIds = memberIds + ";" + mems[i];
                    }
                }
            }
        } else if (requestCode == 102 && resultCode == 100) {
            meetingSession.getMembers().getRemote().sync(new Back.Result<List<SessionMember>>() {
                @Override
                public void onSuccess(List<SessionMember> sessionMembers) {
                    //发送消息
                    initsessionHandler.sendEmptyMessage(1);
                }

                @Override
                public void onError(int Code, String error) {

                }
            });
        } else if (requestCode > 700 && requestCode < 800) {
            if (whiteboardFragment != null) {
                MakeWebmethods makeWebmethods = WhiteboardFragment.getMakeWebmethods();
                if (makeWebmethods != null) {
                    makeWebmethods.activityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    /**
     * TV device id; empty means no TV is paired, which many TV commands test before sending.
     */
    String deviceId;

    /**
     * Called from outside to pair a TV. A non-empty id posts message 3 to switch the audio and
     * re-send the whiteboard; an empty id only stores the value.
     */
    public void setDevice(String id) {
        this.deviceId = id;
        if (!StringUtil.isEmpty(this.deviceId)) {
            if (initsessionHandler != null) {
                //修改ui排布
                initsessionHandler.sendEmptyMessage(3);
            }
        }
    }

    public String getDevice() {
        return deviceId;
    }

    /**
     * Receives Agora events on the engine's thread. Every callback that touches views or
     * hasJoinMap posts its work with runOnUiThread.
     */
    class MessageHandler extends IRtcEngineEventHandler {

        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            AVCallMeetingActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The self entry has audio on, video from the camera flag and the name "self".
                    // The local tile is created only if one does not exist, then redrawn.
                    hasJoinMap.put(0, new userState(true, !seletecameraoff, "自己", Users.getInstance().getCurrentUser().getEntity().getAvatarUrl()));
                    if (ll_av_member.findViewById(Math.abs(0)) == null) {
                        addRemoteView(0);
                    }
                    refreshVideoViews(0);
                }
            });
        }

        @Override
        public void onLeaveChannel(RtcStats stats) {
            // Leaving the channel, for example through avClose, also closes the screen.
            AVCallMeetingActivity.this.finish();
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
            // The uid without its trailing 2 is the user id, used to cancel the wait notice that
            // sendmaster registered for that user.
            noticeList.remove(String.valueOf(uid));
            //取消对方的等待通知
            String userid = String.valueOf(uid);
            userid = userid.substring(0, userid.length() - 1);
            AppData.getInstance().removeNoticeWaitTask(userid, agoraChannelId);
            AVCallMeetingActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A joiner starts with audio on and video off until its first frame is
                    // decoded, and is named by its uid until addRemoteView resolves the real name.
                    hasJoinMap.put(uid, new userState(true, false, uid + "", ""));
                    if (ll_av_member.findViewById(Math.abs(uid)) == null && rtcEngine != null) {
                        addRemoteView(uid);
                        rtcEngine.muteRemoteVideoStream(uid, false);
                    }
                    refreshVideoViews(uid);
                }
            });
        }

        @Override
        public void onCameraReady() {

        }

        @Override
        public void onFirstRemoteVideoDecoded(final int uid, int width, int height, int elapsed) {
            AVCallMeetingActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The first decoded frame marks video on, creating the entry if the join event
                    // has not arrived yet, and binds the uid to its tile's renderer.
                    userState state = hasJoinMap.get(uid);
                    if (state != null) {
                        state.video = true;
                    } else {
                        hasJoinMap.put(uid, new userState(true, true, uid + "", ""));
                    }
                    if (rtcEngine != null && findSurfaceViewByTag(uid) != null) {
                        rtcEngine.setupRemoteVideo(new VideoCanvas(findSurfaceViewByTag(uid), VideoCanvas.RENDER_MODE_ADAPTIVE, uid));
                    }
                    refreshVideoViews(uid);
                }
            });
        }

        @Override
        public void onUserOffline(final int uid, final int reason) {
            // No tile is removed while the screen is finishing.
            if (!AVCallMeetingActivity.this.isFinishing() && ll_av_member != null) {
                AVCallMeetingActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        removeRemoteVideo(uid, reason);
                    }
                });
            }
        }

        @Override
        public void onUserMuteAudio(final int uid, final boolean muted) {
            AVCallMeetingActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    userState state = hasJoinMap.get(uid);
                    if (state != null) {
                        // The mic icon follows the remote mute state.
                        state.audio = !muted;
                    }
                    refreshVideoViews(uid);
                }
            });
        }

        @Override
        public void onUserMuteVideo(final int uid, final boolean muted) {
            if (!AVCallMeetingActivity.this.isFinishing() && ll_av_member != null) {

                // Also stops or resumes receiving that user's video to match their mute; this call
                // runs on the engine thread.
                rtcEngine.muteRemoteVideoStream(uid, muted);
                AVCallMeetingActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        userState state = hasJoinMap.get(uid);
                        if (state != null) {
                            state.video = !muted;
                        }
                        refreshVideoViews(uid);
                    }
                });
            }
        }

        @Override
        public void onError(int err) {
            // 1001 shows a start failure toast, 1002 opens the microphone permission dialog and
            // 1003 the camera one; other codes are ignored.
            switch (err) {
                case 1001:
                    ToastUtil.ToastMessage(AppContext.getAppContext(), "初始会议失败");
                    break;
                case 1002:
                    //提示开启录音权限
                    handlerbttime.sendEmptyMessage(3);
                    break;
                case 1003:
                    //提示开启摄像头权限
                    handlerbttime.sendEmptyMessage(4);
                    break;
            }
        }

        @Override
        public void onWarning(int warn) {
            super.onWarning(warn);
        }

        @Override
        public void onApiCallExecuted(String api, int error) {
            super.onApiCallExecuted(api, error);
        }

        @Override
        public void onVideoStopped() {
            super.onVideoStopped();
        }

        @Override
        public void onRtcStats(RtcStats stats) {
            super.onRtcStats(stats);
        }

        @Override
        public void onUserEnableVideo(int uid, boolean enabled) {
            super.onUserEnableVideo(uid, enabled);
        }

        @Override
        public void onLocalVideoStats(LocalVideoStats stats) {
            super.onLocalVideoStats(stats);
        }

        @Override
        public void onFirstLocalVideoFrame(int width, int height, int elapsed) {
            super.onFirstLocalVideoFrame(width, height, elapsed);
        }

        @Override
        public void onVideoSizeChanged(int uid, int width, int height, int rotation) {
            super.onVideoSizeChanged(uid, width, height, rotation);
        }

        @Override
        public void onLastmileQuality(int quality) {
            super.onLastmileQuality(quality);
            // 3 and 4 form the "poor" band and 5 and 6 the "bad" band. A toast appears only when
            // entering a band; for example 2 to 3 toasts, 3 to 4 does not, and 4 to 5 toasts
            // again.
            switch (quality) {
                case 3:
                case 4://网络不佳，仅在质量变化时提示
                    if (net_quality != 3 && net_quality != 4) {
                        ToastUtil.ToastMessage(AppContext.getAppContext(), "当前网络环境不佳,视频可能模糊");
                    }
                    break;
                case 5:
                case 6://网络较差，仅在质量变化时提示
                    if (net_quality != 5 && net_quality != 6) {
                        ToastUtil.ToastMessage(AppContext.getAppContext(), "当前网络较差,建议检查网络或关闭视频");
                    }
                    break;
            }
            net_quality = quality;
        }
        @Override
        public void onMediaEngineLoadSuccess() {
            super.onMediaEngineLoadSuccess();
        }

        @Override
        public void onStreamMessageError(int uid, int streamId, int error, int missed, int cached) {
            super.onStreamMessageError(uid, streamId, error, missed, cached);
        }
    }

    /*
    * 人员在线状态和音视频状态
    * */
    public class userState {
        boolean audio;
        boolean video;
        String name;
        String avatarUrl;

        public userState(boolean Audio, boolean Video, String name, String avatarUrl) {
            this.audio = Audio;
            this.video = Video;
            this.name = name;
            this.avatarUrl = avatarUrl;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setAvatarUrl(String avatarUrl) {
            this.avatarUrl = avatarUrl;
        }
    }

    private List<Fragment> fragmentList = new ArrayList();

    long changetime = 0;

    /**
     * selectedmute true means the local mic is muted. selectehandfree means the speakerphone is on
     * and starts true. seletecameraoff true means the local camera is off. cameraChangeTop tracks
     * the camera switch.
     */
    boolean selectedmute = false, selectehandfree = true, seletecameraoff = false, cameraChangeTop = true;

    public boolean getSeletecameraoff() {
        return seletecameraoff;
    }

    /*
    * 视频
    * */
    public void controlvideo(boolean open) {
        // Does nothing before the engine exists or after avClose.
        if (rtcEngine != null) {
            if (open) {
                rtcEngine.enableVideo();
            } else {
                rtcEngine.disableVideo();
            }
        }
    }

    /*
    * 摄像头已关闭时重新打开，否则切换摄像头控制面板
    * */
    public void controlCamera() {
        ImageView img_offcamera = (ImageView) findViewById(R.id.img_offcamera);

        // A closed camera is reopened: preview on, stream unmuted, self video set to the flag's
        // current true value, then the flag flips to false. An open camera only toggles the panel
        // that offers switching or closing it.
        if (seletecameraoff) {
            MobclickAgent.onEvent(context, "btn_conference_vedio_open");
            rtcEngine.startPreview();
            rtcEngine.muteLocalVideoStream(false);
            img_offcamera.setImageResource(R.drawable.av_action_offcamera_right_selected);
            userState state = hasJoinMap.get(0);
            if (state != null) {
                state.video = seletecameraoff;
            }
            refreshVideoViews(0);
            seletecameraoff = !seletecameraoff;
        } else {
            MobclickAgent.onEvent(context, "btn_conference_vedio_close");
            if (findViewById(R.id.functon_control_camera).getVisibility() == View.VISIBLE) {
                findViewById(R.id.functon_control_camera).setVisibility(View.GONE);
            } else {
                findViewById(R.id.functon_control_camera).setVisibility(View.VISIBLE);
            }
        }
    }

    /*
    * 麦克风
    * */
    public void controlmute() {
        // The analytics event is picked from the state before the toggle. After it, the icon and
        // the self entry's audio flag are updated and the local tile is redrawn.
        if (selectedmute) {
            MobclickAgent.onEvent(context, "btn_conference_microphone_open");
        } else {
            MobclickAgent.onEvent(context, "btn_conference_microphone_close");
        }
        selectedmute = !selectedmute;
        rtcEngine.muteLocalAudioStream(selectedmute);
        ImageView image_mute = (ImageView) findViewById(R.id.img_mute);
        if (selectedmute) {
            image_mute.setImageResource(R.drawable.av_action_mute_right);
        } else {
            image_mute.setImageResource(R.drawable.av_action_mute_right_selected);
        }

        userState state = hasJoinMap.get(0);
        if (state != null) {
            state.audio = !selectedmute;
            refreshVideoViews(0);
        }
    }

    /**
     * 连接tv时关闭本机扬声器和麦克风，断开时恢复
     */
    private void controlTvaudio(boolean opencontrol) {
        // true, on TV disconnect, turns the phone speaker back on and unmutes. false, on TV
        // connect, turns the speaker off and mutes. Each step changes only a state that differs,
        // so calling twice with the same value does nothing the second time.
        if (rtcEngine != null) {
            if (opencontrol) {
                if (!selectehandfree) {
                    selectehandfree = !selectehandfree;
                    rtcEngine.setEnableSpeakerphone(selectehandfree);
                    if (rtcEngine.isSpeakerphoneEnabled()) {
                        rtcEngine.setSpeakerphoneVolume(254);
                    }
                    ImageView img_handfree = (ImageView) findViewById(R.id.img_handfree);
                    if (selectehandfree) {
                        img_handfree.setImageResource(R.drawable.av_action_handsfree_right_selected);
                    } else {
                        img_handfree.setImageResource(R.drawable.av_action_handsfree_right);
                    }
                }

                if (selectedmute) {
                    controlmute();
                }
            } else {
                if (selectehandfree) {
                    selectehandfree = !selectehandfree;
                    rtcEngine.setEnableSpeakerphone(selectehandfree);
                    if (rtcEngine.isSpeakerphoneEnabled()) {
                        rtcEngine.setSpeakerphoneVolume(254);
                    }
                    ImageView img_handfree = (ImageView) findViewById(R.id.img_handfree);
                    if (selectehandfree) {
                        img_handfree.setImageResource(R.drawable.av_action_handsfree_right_selected);
                    } else {
                        img_handfree.setImageResource(R.drawable.av_action_handsfree_right);
                    }
                }
                if (!selectedmute) {
                    controlmute();
                }
            }
        }
    }

    /**
     * Creates the map if needed and returns the live map; entries change on the UI thread as users
     * join, mute and leave.
     */
    public HashMap<Integer, userState> getOnlineMembers() {
        if (hasJoinMap == null) {
            hasJoinMap = new HashMap<>();
        }
        return hasJoinMap;
    }

    /*
    * 统计
    * */
    @Override
    public void onResume() {
        super.onResume();
        // Each resume is paired with a pause call so that the analytics library can time the
        // screen.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
