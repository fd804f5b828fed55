/*
 * Shows the current user's conversations of type "conference" as a list of meetings, with a banner
 * for network state. Message 2 on updateUiHandler rebuilds the list from the cached session and
 * member tables. It sends the first conversation that has no cached data to message 1, which
 * fetches one conversation at a time through loadNetData. Message 0 then orders and shows the
 * list. onResume clears fetchedConversations, syncs conversations from the server and starts a
 * rebuild. callBackUpdate is stored in the AppData update map from when the view is made until
 * onDestroy.
 */
package quarerio.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pritero.quarerio.R;
import com.umeng.analytics.MobclickAgent;
import com.y2w.uikit.utils.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import quarerio.base.AppData;
import quarerio.common.CallBackUpdate;
import quarerio.db.SessionDb;
import quarerio.db.SessionMemberDb;
import quarerio.entities.MeetingEntity;
import quarerio.entities.SessionEntity;
import quarerio.entities.SessionMemberEntity;
import quarerio.manage.Users;
import quarerio.model.Session;
import quarerio.model.SessionMember;
import quarerio.model.UserConversation;
import quarerio.service.Back;
import quarerio.ui.activity.AVCallMeetingActivity;
import quarerio.ui.adapter.MeetingListAdapter;
import quarerio.ui.dialog.Y2wDialog;

public class MeetingRoomFragment extends Fragment {
    private String type;
    private String DEFAULT = "default";
    private Activity activity;
    private Context context;

    private ListView lv_meetingRoom;
    private TextView noMeetingEntity;
    private MeetingListAdapter meetingListAdapter;//会议列表适配器

    private LinearLayout ll_notice_net;
    private TextView tv_notice_net;

    private CallBackUpdate callBackUpdate;
    private String TAG = MeetingRoomFragment.class.getSimpleName();

    /**
     * Read when the fragment is constructed, so a current user must already exist. It is the owner
     * key for every SessionDb and SessionMemberDb query below.
     */
    private String myuserid = Users.getInstance().getCurrentUser().getEntity().getId();

    /**
     * activity and context are the ones the fragment is shown in, set when its view is made. The
     * adapter, the dialog and the open-meeting intent all use them. The argument bundle is empty.
     */
    public static MeetingRoomFragment newInstance(Activity _activity, Context _context) {
        MeetingRoomFragment newFragment = new MeetingRoomFragment();
        Bundle bundle = new Bundle();
        newFragment.setArguments(bundle);
        return newFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both fields hold the same host activity.
        activity = getActivity();
        context = getActivity();
        View view = inflater.inflate(R.layout.fragment_meetingroom_list, container, false);
        // meetingRoomInit creates callBackUpdate, so it must run before addCallBackUpdate, which
        // stores that object and calls updateUI on it.
        meetingRoomInit(view);
        addCallBackUpdate();
        // The IM bridge reports network state to mqttConnectHandler as what 1, 2 or 3.
        Users.getInstance().getCurrentUser().getImBridges().setHandler(mqttConnectHandler);
        return view;
    }

    private void addCallBackUpdate() {
        // Stored under the meetingRoom key, so a later put with the same key replaces this entry.
        // removeCallBackUpdate removes whatever entry sits under that key.
        AppData.getInstance().getUpdateHashMap().put(CallBackUpdate.updateType.meetingRoom.toString(), callBackUpdate);
        callBackUpdate.updateUI();
    }

    public void removeCallBackUpdate() {
        AppData.getInstance().getUpdateHashMap().remove(CallBackUpdate.updateType.meetingRoom.toString());
    }

    public void meetingRoomInit(View view) {


        ll_notice_net = (LinearLayout) view.findViewById(R.id.ll_notice_net);
        tv_notice_net = (TextView) view.findViewById(R.id.tv_notice_net);
        // Tapping the network banner opens the system Settings screen.
        ll_notice_net.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                startActivity(intent);
            }
        });

        lv_meetingRoom = (ListView) view.findViewById(R.id.lv_conversation);
        noMeetingEntity = (TextView) view.findViewById(R.id.noconversation);
        noMeetingEntity.setText("您还没有任何会议\n赶快点击上方加号，进入工作会议吧");

        meetingListAdapter = new MeetingListAdapter(activity, context);
        lv_meetingRoom.setAdapter(meetingListAdapter);

        // Wraps updateUiHandler, so updates sent through this callback reach the same message
        // switch as refreshAll.
        callBackUpdate = new CallBackUpdate(updateUiHandler);
        lv_meetingRoom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes meetinglist, the same list the adapter shows, so it follows the
                // today-first order set in message 0.
                Session meetingsession = meetinglist.get(position).getSession();
                Intent intent = new Intent(activity, AVCallMeetingActivity.class);
                Bundle bundle = new Bundle();
                // The session id is passed as channelId, along with the name and open type from
                // the session's extend entity.
                bundle.putString("channelId", meetingsession.getEntity().getId());
                bundle.putString("channelName", meetingsession.getEntity().getSessionExtendEntity().getName());
                bundle.putString("opentype", meetingsession.getEntity().getSessionExtendEntity().getOpenType());
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        lv_meetingRoom.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Long presses on positions past the current list size do nothing.
                if (meetinglist != null && meetinglist.size() > position) {
                    final UserConversation userConversation = meetinglist.get(position).getUserConversation();
                    Y2wDialog dialog = new Y2wDialog(context);
                    dialog.addOption("删除");
                    dialog.show();
                    dialog.setOnOptionClickListener(new Y2wDialog.onOptionClickListener() {
                        @Override
                        public void onOptionClick(String option, int position) {
                            // The dialog has a single option, so index 0 is the delete choice.
                            if (position == 0) {
                                MobclickAgent.onEvent(context, "btn_index_conference_delete");

                                // The remote delete succeeds first, then a remote sync runs, and
                                // only when that sync succeeds does refreshAll rebuild the list.
                                // If either call fails, the list stays as it was.
                                Users.getInstance().getCurrentUser().getUserConversations().getRemote().deleteUserConversation(userConversation.getEntity().getId(), new Back.Callback() {
                                    @Override
                                    public void onSuccess() {
                                        Users.getInstance().getCurrentUser().getUserConversations().getRemote().sync(new Back.Result<List<UserConversation>>() {
                                            @Override
                                            public void onSuccess(List<UserConversation> userConversationList) {
                                                refreshAll();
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
                    });
                }
                // Returning true consumes the long press, so the item click that opens the meeting
                // does not also fire.
                return true;
            }
        });
    }

    /**
     * Message 2 is the full rebuild from the in-memory conversation list and the local tables.
     */
    public void refreshAll() {
        if (updateUiHandler != null) {
            updateUiHandler.sendEmptyMessage(2);
        }
    }


    /**
     * Codes 1 and 2 show the banner, each with its own text. Code 3 hides it, and any other code
     * is ignored.
     */
    Handler mqttConnectHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                //网络不可用
                tv_notice_net.setText("网络不可用,检查设置");
                ll_notice_net.setVisibility(View.VISIBLE);
            } else if (msg.what == 2) {
                //网络不好
                tv_notice_net.setText("网络不给力,正在重连服务器..");
                ll_notice_net.setVisibility(View.VISIBLE);
            } else if (msg.what == 3) {
                //网络好
                ll_notice_net.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Message 0 displays a built list in obj. Message 1 queues and fetches conversations that are
     * missing data. Message 2 rebuilds the list and posts 0.
     */
    Handler updateUiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // obj is the MeetingEntity list posted by message 2. It may be empty but not null.
            if (msg.what == 0) {
                List<MeetingEntity> tmpmeetinglist = (List<MeetingEntity>) msg.obj;

                // A meeting counts as today when its start time string begins with the current
                // date in this yyyy-MM-dd form.
                SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                String currentdate = sDateFormat.format(new Date());
                List<MeetingEntity> topmeetinglist = new ArrayList<>();
                List<MeetingEntity> bottommeetinglist = new ArrayList<>();
                for (int i = 0; i < tmpmeetinglist.size(); i++) {
                    boolean find = false;
                    // Only entries with mode 1 that start today go to the top. For example, with
                    // [A mode 1 today, B mode 0, C mode 1 today], the result is [A, C, B], and
                    // order inside each group is kept. Once a session entity exists, its extend
                    // entity and start time are read without null checks.
                    if (tmpmeetinglist.get(i).getSession() != null && tmpmeetinglist.get(i).getSession().getEntity() != null && tmpmeetinglist.get(i).getSession().getEntity().getSessionExtendEntity().getMode() == 1
                            && tmpmeetinglist.get(i).getSession().getEntity().getSessionExtendEntity().getStartTime().startsWith(currentdate)) {
                        topmeetinglist.add(tmpmeetinglist.get(i));
                        find = true;
                    }
                    if (!find) {
                        bottommeetinglist.add(tmpmeetinglist.get(i));
                    }
                }
                // The list object itself is kept and refilled, so the adapter and the click
                // listeners keep pointing at it.
                meetinglist.clear();
                meetinglist.addAll(topmeetinglist);
                meetinglist.addAll(bottommeetinglist);
                meetingListAdapter.setMeetingsessions(meetinglist);
                meetingListAdapter.updateListView();

                // Either the list or the empty-state text is visible, never both.
                if (meetinglist.size() > 0) {
                    lv_meetingRoom.setVisibility(View.VISIBLE);
                    noMeetingEntity.setVisibility(View.GONE);
                } else {
                    lv_meetingRoom.setVisibility(View.GONE);
                    noMeetingEntity.setVisibility(View.VISIBLE);
                }
            } else if (msg.what == 1) {
                // obj is null when loadNetData's callbacks post this code, so then only the
                // existing queue is worked on.
                List<UserConversation> tempconversations = (List<UserConversation>) msg.obj;
                if (tempconversations != null && tempconversations.size() > 0) {
                    for (int i = 0; i < tempconversations.size(); i++) {
                        String extend_type = tempconversations.get(i).getEntity().getUserConversationExtendEntity().getType();
                        if (!StringUtil.isEmpty(extend_type) && extend_type.equals("conference")) {
                            // Nothing removes duplicates, so a conversation sent twice sits in the
                            // queue twice.
                            waitLoadUserConversation.add(tempconversations.get(i));
                        }
                    }
                }

                // While a fetch is in flight, conversations are only queued here. The loadNetData
                // callbacks clear loadingData and post 1 again, so the queue is drained one
                // conversation at a time.
                if (!loadingData) {
                    for (int i = 0; i < waitLoadUserConversation.size(); i++) {
                        final UserConversation userConversation = waitLoadUserConversation.get(i);

                        // The conversation's target id is looked up as a session id in the cached
                        // session table.
                        final SessionEntity sessionEntity = SessionDb.queryBySessionId(myuserid, userConversation.getEntity().getTargetId());
                        boolean reload = false;
                        if (sessionEntity != null) {
                            // A cached session with no cached members still counts as missing and
                            // is fetched.
                            List<SessionMemberEntity> entities = SessionMemberDb.query(myuserid, sessionEntity.getId());
                            if (entities == null || entities.size() == 0) {
                                reload = true;
                            }
                        } else {
                            reload = true;
                        }
                        if (reload) {
                            // remove takes out the first equal entry. Any later copy stays for the
                            // next round.
                            waitLoadUserConversation.remove(userConversation);
                            loadNetData(userConversation);
                            // Only one network fetch runs at a time. The rest of the queue stays
                            // in waitLoadUserConversation until loadNetData's callback posts
                            // message 1 again.
                            return;
                        } else {
                            waitLoadUserConversation.remove(userConversation);
                            // the next entry has moved into this index
                            i--;
                        }
                    }
                }
            } else if (msg.what == 2) {
                // Reads the in-memory conversation list and makes no network call.
                List<UserConversation> tempconversations = Users.getInstance().getCurrentUser().getUserConversations().getUserConversations();
                List<MeetingEntity> meetingEntities = new ArrayList<>();
                if (tempconversations != null && tempconversations.size() > 0) {
                    boolean reload = false;
                    for (int i = 0; i < tempconversations.size(); i++) {
                        String extend_type = tempconversations.get(i).getEntity().getUserConversationExtendEntity().getType();
                        if (!StringUtil.isEmpty(extend_type) && extend_type.equals("conference")) {
                            MeetingEntity meetingEntity = new MeetingEntity();
                            final UserConversation userConversation = tempconversations.get(i);
                            final SessionEntity sessionEntity = SessionDb.queryBySessionId(myuserid, userConversation.getEntity().getTargetId());
                            List<SessionMemberEntity> entities = null;
                            if (sessionEntity != null) {
                                entities = SessionMemberDb.query(myuserid, sessionEntity.getId());
                            }

                            // A meeting is listed only when its session and at least one member
                            // are cached. Others are left out of this rebuild.
                            if (sessionEntity != null && entities != null && entities.size() > 0) {
                                meetingEntity.setUserConversation(userConversation);

                                // The Session and SessionMember wrappers are built from cached
                                // entities with a null first argument.
                                Session session = new Session(null, sessionEntity);
                                meetingEntity.setSession(session);

                                List<SessionMember> memberList = new ArrayList<>();
                                if (entities.size() > 0) {
                                    for (SessionMemberEntity entity : entities) {
                                        SessionMember sessionMember = new SessionMember(null, entity);
                                        memberList.add(sessionMember);
                                    }
                                    meetingEntity.setSessionMembers(memberList);
                                    meetingEntities.add(meetingEntity);
                                }
                            } else {
                                // Only the first conversation without a cached session or members
                                // is sent to message 1 per rebuild. The other missing ones are
                                // skipped in this pass and show up after a later rebuild. One
                                // already fetched since the last resume is not fetched again, so a
                                // failed fetch does not loop through rebuilds.
                                if (!reload && !fetchedConversations.contains(userConversation.getEntity().getTargetId())) {
                                    reload = true;
                                    List<UserConversation> loadConversation = new ArrayList<>();
                                    loadConversation.add(userConversation);
                                    // Posted rather than handled inline, so message 1 runs after
                                    // this pass and before the message 0 posted below.
                                    Message loadMsg = new Message();
                                    loadMsg.what = 1;
                                    loadMsg.obj = loadConversation;
                                    updateUiHandler.sendMessage(loadMsg);
                                }
                            }
                        }
                    }
                }

                // An empty result is shown too, so a deleted last meeting leaves the list.
                Message meetingsMsg = new Message();
                meetingsMsg.obj = meetingEntities;
                meetingsMsg.what = 0;
                updateUiHandler.sendMessage(meetingsMsg);
            }
        }
    };


    /**
     * The list shared by the adapter and both click listeners. Message 0 is the only code that
     * changes its contents.
     */
    private List<MeetingEntity> meetinglist = new ArrayList<>();

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Takes the update callback out of the AppData map so it is no longer reached through it.
        removeCallBackUpdate();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a non-empty sync result is passed on to callBackUpdate. An empty result or an error
        // leaves the list as it is.
        Users.getInstance().getCurrentUser().getUserConversations().getRemote().sync(new Back.Result<List<UserConversation>>() {
            @Override
            public void onSuccess(List<UserConversation> userConversationList) {
                if (userConversationList != null && userConversationList.size() > 0) {
                    callBackUpdate.setObject(userConversationList);
                    callBackUpdate.updateUI();
                }
            }

            @Override
            public void onError(int errorCode, String error) {

            }
        });

        // Cleared before refreshAll posts message 2, so each resume allows one more fetch per
        // missing conversation.
        fetchedConversations.clear();
        refreshAll();
        MobclickAgent.onPageStart("MeetingRoomFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("MeetingRoomFragment");
    }

    /**
     * Set by loadNetData and cleared in each of its three callbacks. While it is true, message 1
     * only adds to the queue.
     */
    boolean loadingData = false;
    private List<UserConversation> waitLoadUserConversation = new ArrayList<>();
    /**
     * Target ids fetched since the last resume. Message 2 skips these so it does not fetch them
     * again.
     */
    private List<String> fetchedConversations = new ArrayList<>();

    /**
     * Fetches the session, then its members. Message 2 rereads SessionDb and SessionMemberDb, so
     * fetched data shows up only through those tables.
     */
    private void loadNetData(final UserConversation userConversation) {
        loadingData = true;
        // The id is recorded before the request, so rebuilds that run during the fetch do not
        // queue the same conversation again.
        fetchedConversations.add(userConversation.getEntity().getTargetId());
        userConversation.getSession(new Back.Result<Session>() {
            @Override
            public void onSuccess(Session session) {
                // Members are requested only after the session fetch succeeds. A session failure
                // goes straight to the outer onError.
                session.getMembers().getMembers(new Back.Result<List<SessionMember>>() {
                    @Override
                    public void onSuccess(List<SessionMember> sessionMembers) {
                        loadingData = false;
                        // Message 1 is posted before message 2, so the next queued fetch starts
                        // before the rebuild runs.
                        if (waitLoadUserConversation.size() > 0) {
                            updateUiHandler.sendEmptyMessage(1);
                        }
                        updateUiHandler.sendEmptyMessage(2);
                    }

                    @Override
                    public void onError(int code, String error) {
                        // Failure is handled like success. The queue moves on and the list is
                        // rebuilt without this conversation.
                        loadingData = false;

                        if (waitLoadUserConversation.size() > 0) {
                            updateUiHandler.sendEmptyMessage(1);
                        }
                        updateUiHandler.sendEmptyMessage(2);

                    }
                });

            }

            @Override
            public void onError(int code, String error) {
                // A failed session fetch also clears the flag, so the queue does not stall.
                loadingData = false;


                if (waitLoadUserConversation.size() > 0) {
                    updateUiHandler.sendEmptyMessage(1);
                }
                updateUiHandler.sendEmptyMessage(2);
            }
        });
    }
}
