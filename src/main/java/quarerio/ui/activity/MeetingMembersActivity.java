/*
 * Shows the member list of a meeting session and, while a call activity instance is alive, keeps
 * each member's "entered" flag in step with that call's online-member map. Loading is driven
 * through updateUihandler: message 0 fetches the session's members asynchronously and then posts
 * message 1. Message 1 hands the list to the adapter and, in modify mode, first inserts two action
 * rows at the head and starts timeUiHandler's one-second tick. Each tick refreshes the flags,
 * counts down per-member timers and re-posts itself. In modify mode, tapping row 0 shares a link
 * through the WeChat SDK, and tapping row 1 opens member selection; a matching result syncs the
 * members and reloads them.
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.pritero.quarerio.R;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.y2w.uikit.utils.StringUtil;
import com.y2w.uikit.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import quarerio.common.WeichatUtil;
import quarerio.entities.SessionMemberEntity;
import quarerio.entities.WxShareEntity;
import quarerio.manage.Users;
import quarerio.model.Session;
import quarerio.model.SessionMember;
import quarerio.service.Back;
import quarerio.ui.adapter.MeetingMemberAdapter;
import quarerio.ui.dialog.Y2wSelectDialog;

/**
 * Reads its configuration from intent extras "ismodify", "channelId", "opentype" and
 * "channelName", and passes all of them to the adapter.
 */
public class MeetingMembersActivity extends Activity {

    private ListView lv_meetingmembers;
    private MeetingMemberAdapter meetingMemberAdapter;
    /**
     * Replaced wholesale on each load and shared by reference with the adapter; in modify mode,
     * indexes 0 and 1 hold the action rows, not real members.
     */
    private List<SessionMember> sessionMembers = new ArrayList<>();
    /**
     * Controls three things: whether rows can be clicked, whether the action rows are inserted,
     * and whether the countdown tick is started.
     */
    private boolean ismodify;
    /**
     * Used both as the session id for member lookups and as the group id in the share request.
     */
    private String channelId;
    private String channelName;
    private String opentype;
    private Context context;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meeting_members);
        context=this;
        // The extras must be read before initUi, which copies them into the adapter.
        ismodify = getIntent().getBooleanExtra("ismodify", false);

        channelId = getIntent().getStringExtra("channelId");
        opentype = getIntent().getStringExtra("opentype");
        channelName = getIntent().getStringExtra("channelName");


        initUi();
        initActionBar();

        // Starts the first load; the list stays empty until the asynchronous fetch completes.
        updateUihandler.sendEmptyMessage(0);
    }

    private void initUi() {
        lv_meetingmembers = (ListView) findViewById(R.id.lv_meetingmembers);
        meetingMemberAdapter = new MeetingMemberAdapter(this);
        lv_meetingmembers.setAdapter(meetingMemberAdapter);
        // The adapter gets this handler, so it can post the same message codes that this activity
        // handles.
        meetingMemberAdapter.setHandler(updateUihandler);
        meetingMemberAdapter.setIsmodify(ismodify);
        meetingMemberAdapter.setChannelId(channelId);
        meetingMemberAdapter.setOpentype(opentype);
        meetingMemberAdapter.setChannelName(channelName);

        // The click positions below assume that message 1 has already placed the share row at 0
        // and the add row at 1.
        if (ismodify) {

            lv_meetingmembers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    if (position == 0) {
                        MobclickAgent.onEvent(context,"btn_conference_member_weixin");
                        final ProgressDialog pd = new ProgressDialog(context);
                        pd.setCanceledOnTouchOutside(false);
                        pd.setMessage("正在生成分享链接"); //提示语
                        pd.show();
                        // The progress dialog is dismissed on every outcome, whether the call
                        // succeeds, returns an empty URL or fails.
                        Users.getInstance().getRemote().wxShareGroup(channelId,"meeting",new Back.Result<WxShareEntity>() {
                            @Override
                            public void onSuccess(WxShareEntity wxShareEntity) {
                                String wxpath = wxShareEntity.getUrl();
                                // An empty URL is reported the same way as a request error.
                                if (!StringUtil.isEmpty(wxpath)) {
                                    // A new API instance is created and registered on each tap
                                    // before sharing.
                                    IWXAPI api = WXAPIFactory.createWXAPI(context, WeichatUtil.APP_ID, false);
                                    WeichatUtil.registerApp(api);
                                    WeichatUtil.share2weixin(api, wxpath, wxShareEntity.getTitle(), wxShareEntity.getRemark(), wxShareEntity.getPic());
                                    pd.dismiss();

                                }else{
                                    pd.dismiss();
                                    ToastUtil.ToastMessage(context,"生成失败");
                                }


                            }

                            @Override
                            public void onError(int code, String error) {
                                pd.dismiss();
                                ToastUtil.ToastMessage(context,"生成失败");
                            }
                        });

                    } else if (position == 1) {


                        // Guards against taps that arrive before the first load; after a load in
                        // modify mode, the list holds at least the two action rows.
                        if (sessionMembers.size() <= 0) {
                            ToastUtil.ToastMessage(MeetingMembersActivity.this, "正在载入,请稍后再试");
                            return;
                        } else {
                        MobclickAgent.onEvent(context,"btn_conference_member_add_contact");
                        Intent intentadd = new Intent(MeetingMembersActivity.this, SessionStartActivity.class);
                        Bundle bundleadd = new Bundle();
                        bundleadd.putString("sessionId", channelId);

                        // Joins the real members' user ids with semicolons and no trailing
                        // separator; for example, users A, B, C at indexes 2, 3, 4 give "A;B;C".
                        String userIds = "";
                        List<SessionMember> listMembers = sessionMembers;
                        if (listMembers != null) {
                            // the two action rows at the head have no user id
                            for (int i = 2; i < listMembers.size(); i++) {
                                userIds += listMembers.get(i).getEntity().getUserId();
                                if (i < listMembers.size() - 1) {
                                    userIds += ";";
                                }

                            }
                        }
                        bundleadd.putString("userIds", userIds);
                        bundleadd.putBoolean("iscreate", false);//是否创建群
                        bundleadd.putString("type", "meettingselect");

                        // The call flag is added only when a live call activity instance exists.
                        if (AVCallMeetingActivity.avCallMeetingActivity != null) {
                            bundleadd.putBoolean("iscall", AVCallMeetingActivity.avCallMeetingActivity.getConnectAgora());
                        }

                        bundleadd.putString("opentype", opentype);
                        intentadd.putExtras(bundleadd);
                        // Request code 102 is matched in onActivityResult together with result
                        // code 100.
                        startActivityForResult(intentadd, 102);
                    }
                }

            }
        });
        }



    }

    @Override
    public void finish() {
        // Without this, the tick would keep posting itself every second after the screen closes.
        timeUiHandler.removeMessages(1);
        super.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Sending the back key through finish makes sure the pending tick is removed.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initActionBar() {
        // Replaces the default action bar with a custom view, showing a title and a close button
        // and hiding the add button.
        ActionBar actionbar = this.getActionBar();
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setCustomView(R.layout.actionbar_chat);
        TextView texttitle = (TextView) actionbar.getCustomView().findViewById(R.id.text_title);
        texttitle.setText(getResources().getString(R.string.meeting_join));

        ImageButton imageButtonclose = (ImageButton) actionbar.getCustomView().findViewById(R.id.left_close);
        ImageButton imageButtonadd = (ImageButton) actionbar.getCustomView().findViewById(R.id.right_add);
        imageButtonadd.setVisibility(View.GONE);
        imageButtonclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * Message codes: 0 loads the members, 1 renders them (adding the action rows in modify mode),
     * 2 shows a call-failed dialog.
     */
    Handler updateUihandler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                // Two nested asynchronous lookups: the session by id, then its members. Both error
                // callbacks do nothing, so the list shown earlier stays unchanged.
                Users.getInstance().getCurrentUser().getSessions().getSessionBySessionId(channelId, new Back.Result<Session>() {
                    @Override
                    public void onSuccess(Session session) {
                        session.getMembers().getMembers(new Back.Result<List<SessionMember>>() {
                            @Override
                            public void onSuccess(List<SessionMember> members) {

                                sessionMembers = members;
                                // Sets the first "entered" flags before the first render, so rows
                                // do not start blank until the first tick.
                                if (ismodify&&AVCallMeetingActivity.avCallMeetingActivity != null) {


                                    HashMap<Integer, AVCallMeetingActivity.userState> onlineMembers = AVCallMeetingActivity.avCallMeetingActivity.getOnlineMembers();
                                    for (int i = 0; i < sessionMembers.size(); i++) {
                                        boolean find = false;
                                        Iterator<Map.Entry<Integer, AVCallMeetingActivity.userState>> iter = onlineMembers.entrySet().iterator();
                                        while (iter.hasNext()) {
                                            Map.Entry<Integer, AVCallMeetingActivity.userState> entry = iter.next();
                                            Integer key = entry.getKey();
                                            String userid;
                                            // Maps an online key to a user id string: a nonzero
                                            // key is divided by 10 using integer division, so 1234
                                            // becomes "123", while 0 stays "0".
                                            if (key != 0) {

                                                userid = key / 10 + "";
                                            } else {
                                                userid = key.toString();
                                            }

                                            // A nested scan over members and online entries; it
                                            // stops at the first match for each member.
                                            if (sessionMembers.get(i).getEntity().getUserId().equals(userid)) {
                                                find = true;
                                                break;
                                            }
                                        }
                                        if (find) {
                                            sessionMembers.get(i).getEntity().getSessionMemberExtendEntity().setEnter(true);
                                        } else {
                                            sessionMembers.get(i).getEntity().getSessionMemberExtendEntity().setEnter(false);
                                        }
                                    }
                                }
                                // Rendering goes through message 1 so that it runs on this
                                // handler's thread, after the list reference has been swapped.
                                updateUihandler.sendEmptyMessage(1);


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


            } else if (msg.what == 1) {
                if (ismodify) {

                    // Both action rows are made with a null first argument and the id "0"; the
                    // code never reads a user id from them.
                    SessionMemberEntity frEntity = new SessionMemberEntity();
                    frEntity.setName("添加成员");
                    frEntity.setId("0");
                    SessionMember frMember = new SessionMember(null, frEntity);
                    // Inserting both rows at index 0 leaves the share row at 0 and the add row at
                    // 1, the order that onItemClick expects.
                    sessionMembers.add(0, frMember);

                    SessionMemberEntity wxEntity = new SessionMemberEntity();
                    wxEntity.setName("微信好友");
                    wxEntity.setId("0");
                    SessionMember wxMember = new SessionMember(null, wxEntity);
                    sessionMembers.add(0, wxMember);


                    // keep a single running countdown loop
                    timeUiHandler.removeMessages(1);
                    // The first tick runs one second after the render.
                    timeUiHandler.sendEmptyMessageDelayed(1, 1000);
                }
                // The adapter receives the same list reference, so changes the tick makes to the
                // entries appear on each updateListView.
                meetingMemberAdapter.setListViewdate(sessionMembers);
                meetingMemberAdapter.updateListView();


            } else if (msg.what == 2) {
                // When the right button is pressed, the dialog calls the adapter's sendmaster; the
                // left button has no listener.
                Y2wSelectDialog selectDialog = new Y2wSelectDialog(context);
                selectDialog.setTitle("呼叫失败");
                selectDialog.setcontent("会议尚未开启,请先通知发起人开启会议");
                selectDialog.setLeftOnClick("取消",null);
                selectDialog.setRightOnClick("通知发起人", new Back.ListenBack() {
                    @Override
                    public void onListenBack(View v) {
                      meetingMemberAdapter.sendmaster();
                      }
                }
                );
                selectDialog.show();

            }
        }

        ;
    };

    /**
     * Runs once a second while the list is non-empty and a call activity instance exists. If
     * either check fails, the loop ends without re-posting and only message 1 restarts it.
     */
    Handler timeUiHandler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1 && sessionMembers != null && sessionMembers.size() > 0 && AVCallMeetingActivity.avCallMeetingActivity != null) {


                HashMap<Integer, AVCallMeetingActivity.userState> onlineMembers = AVCallMeetingActivity.avCallMeetingActivity.getOnlineMembers();
                int start = 0;
                // Skips the two action rows, which have no entry in the online map.
                if (ismodify) {
                    start = 2;
                }

                for (int i = start; i < sessionMembers.size(); i++) {
                    boolean find = false;
                    Iterator<Map.Entry<Integer, AVCallMeetingActivity.userState>> iter = onlineMembers.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry<Integer, AVCallMeetingActivity.userState> entry = iter.next();
                        Integer key = entry.getKey();
                        String userid;
                        if (key != 0) {

                            userid = key / 10 + "";
                        } else {
                            userid = key.toString();
                        }

                        if (sessionMembers.get(i).getEntity().getUserId().equals(userid)) {
                            find = true;
                            break;
                        }
                    }
                    // A member found online is marked as entered and has any running countdown
                    // cleared.
                    if (find) {
                        sessionMembers.get(i).getEntity().getSessionMemberExtendEntity().setEnter(true);


                        sessionMembers.get(i).getEntity().getSessionMemberExtendEntity().setIscountTime(false);
                        sessionMembers.get(i).getEntity().getSessionMemberExtendEntity().setCountTime(0);


                    } else {
                        sessionMembers.get(i).getEntity().getSessionMemberExtendEntity().setEnter(false);


                        // For an offline member with a running countdown, the count drops by one
                        // each tick; starting from 3, it goes 2, 1, 0, and on the third tick the
                        // flag is cleared and the count is reset to 0.
                        if ((sessionMembers.get(i).getEntity().getSessionMemberExtendEntity().iscountTime())) {
                            int conntTime = sessionMembers.get(i).getEntity().getSessionMemberExtendEntity().getCountTime();
                            conntTime--;
                            sessionMembers.get(i).getEntity().getSessionMemberExtendEntity().setCountTime(conntTime);
                            if (conntTime <= 0) {
                                sessionMembers.get(i).getEntity().getSessionMemberExtendEntity().setIscountTime(false);
                                sessionMembers.get(i).getEntity().getSessionMemberExtendEntity().setCountTime(0);
                            }

                        }


                    }

                }

                // Only the view is refreshed here; the list itself is not replaced.
                meetingMemberAdapter.updateListView();
                // Re-posting keeps the one-second loop going.
                timeUiHandler.sendEmptyMessageDelayed(1, 1000);


            }
        }

        ;
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 102 with result code 100 starts a sync of the session's members from
        // remote; the sync's own list is ignored and message 0 reloads the members.
        if (requestCode == 102 && resultCode == 100) {
            Users.getInstance().getCurrentUser().getSessions().getSessionBySessionId(channelId, new Back.Result<Session>() {
                @Override
                public void onSuccess(Session session) {
                    session.getMembers().getRemote().sync(new Back.Result<List<SessionMember>>() {

                        @Override
                        public void onSuccess(List<SessionMember> sessionMembers) {
                            // The reload runs only if the handler is still set.
                            if (updateUihandler != null) {
                                updateUihandler.sendEmptyMessage(0);
                            }

                        }

                        @Override
                        public void onError(int Code, String error) {

                        }
                    });
                }

                @Override
                public void onError(int code, String error) {

                }
            });


        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Analytics session tracking, paired with the call in onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause(){
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
