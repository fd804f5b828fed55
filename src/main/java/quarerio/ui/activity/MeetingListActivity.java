/*
 * Lists the current user's conference conversations and opens a meeting screen for the one tapped.
 * onCreate registers a CallBackUpdate around updateUiHandler under the meetinglist key, and
 * onResume calls its updateUI. The handler treats what 1 as the start of a load: it shows a
 * progress dialog and, on a ThreadPool task, keeps the conversations whose extend type is
 * conference and looks up each one's session and members asynchronously. It then posts the
 * finished list back as what 0, which hands it to the adapter, switches between the list and the
 * empty text, and closes the dialog. A device id received in the intent is forwarded to the
 * meeting screens this one opens.
 */
package quarerio.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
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
import com.umeng.analytics.MobclickAgent;
import com.y2w.uikit.utils.StringUtil;
import com.y2w.uikit.utils.ThreadPool;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import quarerio.base.AppData;
import quarerio.common.CallBackUpdate;
import quarerio.entities.MeetingEntity;
import quarerio.manage.CurrentUser;
import quarerio.manage.Users;
import quarerio.model.Session;
import quarerio.model.SessionMember;
import quarerio.model.UserConversation;
import quarerio.service.Back;
import quarerio.ui.adapter.MeetingListAdapter;

public class MeetingListActivity extends Activity {
    private ListView lv_meetingsession;
    private TextView noMeetingsession;
    private MeetingListAdapter meetingListAdapter;
    private CurrentUser currentUser = Users.getInstance().getCurrentUser();
    /**
     * Item clicks read entries by position from this list, and message 0 replaces it and hands the
     * same list to the adapter.
     */
    private List<MeetingEntity> meetinglist = new ArrayList<MeetingEntity>();
    private String deviceId;

    private ProgressDialog pd;
    private CallBackUpdate callBackUpdate;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_conversation_list);

        initUi();
        initActionBar();
        // Read after initUi and initActionBar, which is fine because their listeners read deviceId
        // only when clicked.
        deviceId = getIntent().getStringExtra("deviceId");

        // Lets whatever looks up the meetinglist key reach updateUiHandler.
        callBackUpdate = new CallBackUpdate(updateUiHandler);
        AppData.getInstance().getUpdateHashMap().put(CallBackUpdate.updateType.meetinglist.toString(), callBackUpdate);
    }

    private void initUi() {
        lv_meetingsession = (ListView)findViewById(R.id.lv_conversation);
        noMeetingsession = (TextView) findViewById(R.id.noconversation);
        noMeetingsession.setText("您还没有任何会议\n赶快点击上方加号，进入工作会议吧");
        meetingListAdapter = new MeetingListAdapter(this, this);
        lv_meetingsession.setAdapter(meetingListAdapter);
        lv_meetingsession.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Session meetingsession = meetinglist.get(i).getSession();
                // an entry whose session lookup failed has no meeting to open
                if (meetingsession == null) {
                    return;
                }
                Intent intent = new Intent(MeetingListActivity.this, AVCallMeetingActivity.class);
                Bundle bundle = new Bundle();
                // The bundle carries the session entity's id as channelId, its extend entity's
                // name and open type, and deviceId only when it is non-empty.
                bundle.putString("channelId", meetingsession.getEntity().getId());
                bundle.putString("channelName", meetingsession.getEntity().getSessionExtendEntity().getName());
                if (!StringUtil.isEmpty(deviceId)){bundle.putString("deviceId", deviceId);}
                bundle.putString("opentype",meetingsession.getEntity().getSessionExtendEntity().getOpenType());
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    private void initActionBar() {
        ActionBar actionbar = getActionBar();
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setCustomView(R.layout.actionbar_chat);
        TextView texttitle = (TextView) actionbar.getCustomView().findViewById(R.id.text_title);
        texttitle.setText(getResources().getString(R.string.meeting_room));
        ImageButton imageButtonclose = (ImageButton) actionbar.getCustomView().findViewById(R.id.left_close);


        ImageButton imageButtonright = (ImageButton) actionbar.getCustomView().findViewById(R.id.right_add);
        imageButtonright.setImageResource(R.drawable.lyy_main_add);
        imageButtonright.setVisibility(View.GONE);
        // Opens MeetingStartActivity, adding deviceId only when it is non-empty; the button itself
        // is hidden just above.
        imageButtonright.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MeetingListActivity.this, MeetingStartActivity.class);
                Bundle bundle = new Bundle();
                if (!StringUtil.isEmpty(deviceId)) { bundle.putString("deviceId", deviceId);}
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        imageButtonclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one right after onCreate.
        callBackUpdate.updateUI();
        MobclickAgent.onResume(this);
    }

    @Override
    public void finish() {
        super.finish();
        // Sets AppData's isRefreshConversation flag whenever this screen finishes.
        AppData.isRefreshConversation = true;
    }

    /**
     * Back is consumed and routed through finish so the refresh flag is set.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Created on the main thread: what 0 delivers a finished List<MeetingEntity>, and what 1
     * starts a load.
     */
    Handler updateUiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                meetinglist = (List<MeetingEntity>) msg.obj;
                meetingListAdapter.setMeetingsessions(meetinglist);
                meetingListAdapter.updateListView();

                // An empty result hides the list and shows the empty-state text.
                if (meetinglist.size() > 0) {
                    lv_meetingsession.setVisibility(View.VISIBLE);
                    noMeetingsession.setVisibility(View.GONE);
                }else{
                    lv_meetingsession.setVisibility(View.GONE);
                    noMeetingsession.setVisibility(View.VISIBLE);
                }
                // The dialog is closed if it is showing; any exception from dismiss is swallowed
                // so it cannot escape the handler after the list has been updated.
                try {
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                } catch (Exception e) {
                }
            } else if (msg.what == 1) {
                // Message 1 starts a load. Tapping outside closes the dialog but does not stop the
                // load. A load started while another is under way shows the same dialog.
                if (pd == null) {
                    // One dialog is created lazily and reused by every later load.
                    pd = new ProgressDialog(MeetingListActivity.this);
                }
                pd.setCanceledOnTouchOutside(true);
                pd.setMessage(getString(R.string.loading));
                pd.show();
                // The collection runs as a ThreadPool task; its result reaches the screen only
                // through a what 0 message to updateUiHandler.
                ThreadPool.getThreadPool().executUI(new Runnable() {
                    @Override
                    public void run() {
                        List<UserConversation> tempconversations = Users.getInstance().getCurrentUser().getUserConversations().getUserConversations();
                        final List<MeetingEntity> meetingEntities = new ArrayList<MeetingEntity>();
                        // find records whether any conference conversation was seen, which decides
                        // which of the two final posts handles the case with nothing pending.
                        boolean find = false;
                        if (tempconversations != null && tempconversations.size() > 0) {
                            // signNum counts this load's pending lookups, plus one for the loop
                            // itself. For example, with 3 conference conversations it rises to 4,
                            // each success or error brings it down by 1, as does the loop's end,
                            // and the last of these posts the list.
                            final AtomicInteger signNum = new AtomicInteger(1);
                            for (int i = 0; i < tempconversations.size(); i++) {
                                // The type comes from each conversation's extend entity; only the
                                // exact string conference is kept, and empty or null types are
                                // skipped.
                                String extend_type = tempconversations.get(i).getEntity().getUserConversationExtendEntity().getType();
                                if (!StringUtil.isEmpty(extend_type) && extend_type.equals("conference")) {
                                    find = true;
                                    final MeetingEntity meetingEntity = new MeetingEntity();
                                    meetingEntity.setUserConversation(tempconversations.get(i));
                                    // Entries are added before their lookups finish, so the posted
                                    // list keeps conversation order and also holds entries whose
                                    // lookups failed, with session or members left unset.
                                    meetingEntities.add(meetingEntity);
                                    // Incremented before getSession is called, so a callback that
                                    // answers at once cannot bring the count to zero while the
                                    // loop is still adding entries.
                                    signNum.incrementAndGet();
                                    tempconversations.get(i).getSession(new Back.Result<Session>() {
                                        @Override
                                        public void onSuccess(Session session) {
                                            // The member lookup follows the session lookup, and
                                            // the count drops only after it, so each conversation
                                            // gives exactly one decrement whichever path it takes.
                                            meetingEntity.setSession(session);
                                            session.getMembers().getMembers(new Back.Result<List<SessionMember>>() {
                                                @Override
                                                public void onSuccess(List<SessionMember> SessionMembers) {
                                                    meetingEntity.setSessionMembers(SessionMembers);
                                                    if (signNum.decrementAndGet() == 0) {
                                                        Message meetingsMsg = new Message();
                                                        meetingsMsg.obj = meetingEntities;
                                                        meetingsMsg.what = 0;
                                                        updateUiHandler.sendMessage(meetingsMsg);
                                                    }
                                                }

                                                @Override
                                                public void onError(int i, String s) {
                                                    if (signNum.decrementAndGet() == 0) {
                                                        Message meetingsMsg = new Message();
                                                        meetingsMsg.obj = meetingEntities;
                                                        meetingsMsg.what = 0;
                                                        updateUiHandler.sendMessage(meetingsMsg);
                                                    }
                                                }
                                            });
                                        }
                                        @Override
                                        public void onError(int i, String s) {
                                            if (signNum.decrementAndGet() == 0) {
                                                Message meetingsMsg = new Message();
                                                meetingsMsg.obj = meetingEntities;
                                                meetingsMsg.what = 0;
                                                updateUiHandler.sendMessage(meetingsMsg);
                                            }
                                        }
                                    });
                                }
                            }
                            // The loop's own share of the count. With no conference entries it
                            // goes from 1 to 0 but find is false, so the post below handles that
                            // case; if every callback has already run, this decrement is the last
                            // and posts the list.
                            if (signNum.decrementAndGet() == 0 && find) {
                                Message meetingsMsg = new Message();
                                meetingsMsg.obj = meetingEntities;
                                meetingsMsg.what = 0;
                                updateUiHandler.sendMessage(meetingsMsg);
                            }
                        }
                        // Covers a null or empty conversation list and a list with no conference
                        // entries: an empty list is posted so the empty text shows and the dialog
                        // closes.
                        if (!find) {
                            Message meetingsMsg = new Message();
                            meetingsMsg.obj = meetingEntities;
                            meetingsMsg.what = 0;
                            updateUiHandler.sendMessage(meetingsMsg);
                        }
                    }
                });
            }
        }
    };

}
