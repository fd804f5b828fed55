/*
 * Lets the current user schedule a video conference by entering a name, picking a day in a
 * three-month calendar and an hour and minute in a time dialog, then creating a private group
 * session with a conference extension. When opened with a sessionId extra, it loads that session's
 * members into the in-memory member list, with the current user always kept first. Network
 * callbacks post Messages to two Handlers so that list and view updates run on the UI thread. On
 * the confirm tap, creation is chained: the session is created, then the user is added as a
 * member, then a dialog offers to open the member-invite screen.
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
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.andexert.calendarlistview.library.DatePickerController;
import com.andexert.calendarlistview.library.DayPickerView;
import com.andexert.calendarlistview.library.SimpleMonthAdapter;
import com.pritero.quarerio.R;
import com.umeng.analytics.MobclickAgent;
import com.y2w.uikit.utils.StringUtil;
import com.y2w.uikit.utils.ToastUtil;
import com.y2w.uikit.utils.pinyinutils.SortModel;
import com.galtavio.imlib.IMClient;
import com.galtavio.imlib.IMSession;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import quarerio.entities.SessionEntity;
import quarerio.entities.meetingEntities.SessionExtendEntity;
import quarerio.entities.meetingEntities.SessionMemberExtendEntity;
import quarerio.manage.CurrentUser;
import quarerio.manage.EnumManage;
import quarerio.manage.Users;
import quarerio.model.Session;
import quarerio.model.SessionMember;
import quarerio.model.UserConversation;
import quarerio.service.Back;
import quarerio.ui.dialog.TimeDialog;
import quarerio.ui.dialog.Y2wSelectOneDialog;

public class MeetingStartActivity extends Activity {
    private TextView modify_texttime;
    private String selecthour;
    private ProgressDialog pd;
    /**
     * Read once when the activity is constructed; every member model and the creator's membership
     * use this user's id, name and avatar.
     */
    private CurrentUser currentUser = Users.getInstance().getCurrentUser();
    private EditText modify_textname;
    private DayPickerView dayPickerView;
    /**
     * Holds the last "yyyy-MM-dd HH:mm:ss" string built on confirm; it is cleared at the start of
     * each confirm tap, so a failed attempt leaves no stale prefix.
     */
    private String meetingtime = "";
    private String deviceId;

    /**
     * Created during activity construction, so handleMessage runs on the main looper, even when
     * the session lookup callback runs on another thread.
     */
    Handler initdateMeetingHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // what 1 carries the Session whose members were just fetched; other codes are ignored
            // here.
            if (msg.what == 1) {
                Session session = (Session) msg.obj;
                initData(session.getEntity(), session.getMembers().getLocmemberList());
            }
        }
    };

    /**
     * Dispatches on msg.what: 1 replaces the member list, 4 stores and shows a full meeting time,
     * 5 shows only the picked "HH:mm", and 6 offers the invite dialog after creation succeeds.
     */
    Handler updateMeetingMemberHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                ArrayList<SortModel> choiceContacts = (ArrayList<SortModel>) msg.obj;
                // Index 0 always exists here, because onCreate adds the current user before any
                // message can be posted.
                SortModel myModel = meetingmembers.get(0);
                meetingmembers.clear();
                // the organizer stays first, then the members chosen or loaded (a result with no
                // contacts adds none)
                meetingmembers.add(myModel);
                for (int i = 0; choiceContacts != null && i < choiceContacts.size(); i++) {
                    // Only entries equal to the current user are skipped; duplicates among the
                    // chosen contacts themselves are kept.
                    if (!myModel.getUserId().equals(choiceContacts.get(i).getUserId())) {
                        meetingmembers.add(choiceContacts.get(i));
                    }
                }
            } else if (msg.what == 4) {
                meetingtime = (String) msg.obj;
                modify_texttime.setText(meetingtime);
            } else if (msg.what == 5) {
                //选择时间
                String time = (String) msg.obj;
                modify_texttime.setText(time);
            } else if (msg.what == 6) {
                // Posted by addMembers once the creator is a member, so the session id passed on
                // is a created one.
                final Session session = (Session) msg.obj;
                //弹出dialog
                final Y2wSelectOneDialog y2wSelectOneDialog = new Y2wSelectOneDialog(MeetingStartActivity.this);
                y2wSelectOneDialog.setTitle("预约会议已创建");
                // The right-hand button opens the member picker in video mode for adding members
                // to this session.
                y2wSelectOneDialog.setRightOnClick("邀请会议成员", new Back.ListenBack() {
                    @Override
                    public void onListenBack(View v) {
                        //进入会议之成员选择
                        Intent intentmembers = new Intent(MeetingStartActivity.this, MeetingMembersStartActivity.class);
                        Bundle bundlesign = new Bundle();
                        bundlesign.putString("sessionId", session.getEntity().getId());
                        bundlesign.putBoolean("isNotice", false);
                        bundlesign.putString("opentype", "video");
                        bundlesign.putBoolean("imaddMember", true);
                        intentmembers.putExtras(bundlesign);
                        startActivity(intentmembers);
                        // Finishing means that Back from the member picker does not return to this
                        // form, where tapping confirm again would create a second session.
                        MeetingStartActivity.this.finish();
                    }
                });
            }
        }
    };
    /**
     * Local members of the meeting, with the current user at index 0; the confirm flow below sends
     * only the current user to the server, not this list.
     */
    private List<SortModel> meetingmembers = new ArrayList<SortModel>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meetingstart);
        // The current user is seeded first so that updateMeetingMemberHandler can always keep them
        // at the head of the list.
        SortModel myModel = new SortModel();
        myModel.setUserId(currentUser.getEntity().getId());
        myModel.setAvatarUrl(currentUser.getEntity().getAvatarUrl());
        myModel.setName(currentUser.getEntity().getName());
        meetingmembers.add(myModel);
        // initUi sets the selected date to today, so confirming without tapping a calendar day
        // schedules for today.
        initUi();

        initActionBar();

        // Starts an asynchronous load; the form stays usable while it runs.
        getIntentDate();

        dayPickerView = (DayPickerView) findViewById(R.id.pickerView);

        dayPickerView.setController(new DatePickerController() {
            @Override
            public int getMaxYear() {
                // the months shown (getCountMonth) reach into the next year in November and December
                return Calendar.getInstance().get(Calendar.YEAR) + 1;
            }

            @Override
            public int getCountMonth() {
                // Three months are shown, starting from the current one, so a meeting can be
                // booked only within that range.
                return 3;
            }

            @Override
            public void onDayOfMonthSelected(int year, int month, int day) {
                selectyear = year;
                // The month is shifted to 1-based to match initUi and the zero padding in the
                // confirm handler; for example, a picker month of 2 is stored as 3 and written as
                // "03". A previously picked hour is kept when the day changes.
                selectmonth = month + 1;
                selectday = day;
            }

            @Override
            public void onDateRangeSelected(SimpleMonthAdapter.SelectedDays<SimpleMonthAdapter.CalendarDay> selectedDays) {
            }
        });
    }

    private void getIntentDate() {

        // Read and stored, but not used by the rest of this class.
        deviceId = getIntent().getStringExtra("deviceId");

        String sessionId = getIntent().getStringExtra("sessionId");
        // With no sessionId, the member list stays as just the current user.
        if (!StringUtil.isEmpty(sessionId)) {
            //已有会话，进行数据初始化
            Users.getInstance().getCurrentUser().getSessions().getSessionBySessionId(sessionId, new Back.Result<Session>() {
                @Override
                public void onSuccess(final Session session) {
                    // Members are fetched first; the handler then reads the session's local member
                    // list, not the list passed to this callback.
                    session.getMembers().getMembers(new Back.Result<List<SessionMember>>() {
                        @Override
                        public void onSuccess(List<SessionMember> sessionMembers) {
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = session;
                            initdateMeetingHandler.sendMessage(msg);
                        }

                        // Fetch failures are silent; the member list keeps only the current user.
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

    private void initData(SessionEntity sessionEntity, List<SessionMember> sessionMembers) {
        // A null or empty list posts nothing, so the current member list is left as it is.
        if (sessionMembers != null && sessionMembers.size() > 0) {
            ArrayList<SortModel> choiceContacts = new ArrayList<SortModel>();
            for (int i = 0; i < sessionMembers.size(); i++) {
                // Each SessionMember is reduced to the id, avatar and name that the member list
                // uses.
                final SortModel sortModel = new SortModel();
                sortModel.setUserId(sessionMembers.get(i).getEntity().getUserId());
                sortModel.setAvatarUrl(sessionMembers.get(i).getEntity().getAvatarUrl());
                sortModel.setName(sessionMembers.get(i).getEntity().getName());
                choiceContacts.add(sortModel);
            }
            Message msg = new Message();
            msg.what = 1;
            msg.obj = choiceContacts;
            updateMeetingMemberHandler.sendMessage(msg);
        }
    }


    /**
     * The selected calendar date, with a 1-based month; 0 means not set, but initUi replaces these
     * values with today.
     */
    private int selectyear = 0;
    private int selectmonth = 0;
    private int selectday = 0;
    /**
     * Defaults to "00", so a meeting confirmed without opening the time dialog starts on the hour.
     */
    private String selectminute = "00";

    private void initUi() {
        //获取当前时间，然后初始化
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        // The local hour is not used here; the click handlers read the clock again at tap time.
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        selectyear = year;
        selectmonth = month;
        selectday = day;

        modify_textname = (EditText) findViewById(R.id.modify_textname);
        modify_texttime = (TextView) findViewById(R.id.modify_texttime);


        LinearLayout ll_start_time = (LinearLayout) findViewById(R.id.ll_start_time);
        modify_textname.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Next action hides the keyboard instead of moving focus, and
                // returning true consumes the action.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    return true;
                }
                return false;
            }
        });


        ll_start_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH) + 1;
                int day = calendar.get(Calendar.DATE);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                boolean istoday = false;
                // Compares against the clock at tap time, so a day picked yesterday stops counting
                // as today after midnight.
                if (selectyear == year && selectmonth == month && selectday == day) {
                    istoday = true;
                }
                //时间选择器
                new TimeDialog(MeetingStartActivity.this, new TimeDialog.ResultHandler() {
                    @Override
                    public void handle(String hour, String minute) {
                        selecthour = hour;
                        selectminute = minute;
                        Message msg = new Message();
                        msg.what = 5;
                        // For example, hour "09" and minute "30" produce the label "09:30"; the
                        // parts are stored as the dialog returns them.
                        msg.obj = selecthour + ":" + selectminute;
                        updateMeetingMemberHandler.sendMessage(msg);
                    }

                }, istoday, hour, 0);
            }
        });


        LinearLayout modify_meetingok = (LinearLayout) findViewById(R.id.modify_meetingok);
        modify_meetingok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String channelName = modify_textname.getText().toString().trim();
                // The name is trimmed first, so a name of only spaces is rejected with a prompt
                // and nothing is created.
                if (StringUtil.isEmpty(channelName)) {
                    ToastUtil.ToastMessage(MeetingStartActivity.this, "请输入会议名");
                    return;
                }

                meetingtime = "";
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH) + 1;
                int day = calendar.get(Calendar.DATE);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                // Builds the zero-padded "yyyy-MM-dd " prefix from the picked date, or from today
                // if no day is set.
                if (selectday == 0) {
                    meetingtime = year + "-";
                    if (month < 10) {
                        meetingtime += "0" + month + "-";
                    } else {
                        meetingtime += month + "-";
                    }
                    if (day < 10) {
                        meetingtime += "0" + day + " ";
                    } else {
                        meetingtime += day + " ";
                    }
                } else {
                    meetingtime = selectyear + "-";
                    if (selectmonth < 10) {
                        meetingtime += "0" + selectmonth + "-";
                    } else {
                        meetingtime += selectmonth + "-";
                    }
                    if (selectday < 10) {
                        meetingtime += "0" + selectday + " ";
                    } else {
                        meetingtime += selectday + " ";
                    }
                }
                // With no picked hour, the meeting defaults to the next whole hour; at 14:20 it
                // becomes "15:" followed by selectminute.
                if (StringUtil.isEmpty(selecthour)) {
                    hour++;
                    // Example: at 23:40, hour becomes 24 and wraps to 0, and the date prefix is
                    // rebuilt as the day after the selected day, giving "<next day> 00:00:00" with
                    // the default minute.
                    if (hour > 23) {
                        // at 23:xx: 00 of the next day
                        hour = 0;
                        Calendar nextDay = Calendar.getInstance();
                        if (selectday != 0) {
                            // set() changes only the date fields, and the month is shifted back to
                            // 0-based for Calendar; the time of day left in nextDay does not
                            // matter, because only the date is formatted.
                            nextDay.set(selectyear, selectmonth - 1, selectday);
                        }
                        nextDay.add(Calendar.DATE, 1);
                        meetingtime = new SimpleDateFormat("yyyy-MM-dd ").format(nextDay.getTime());
                    }
                    if (hour < 10) {
                        meetingtime += "0" + hour + ":";
                    } else {
                        meetingtime += hour + ":";
                    }
                } else {
                    meetingtime += selecthour + ":";
                }

                // Seconds are always "00", completing "yyyy-MM-dd HH:mm:ss".
                meetingtime += selectminute + ":00";

                // If converting the built string throws, the start time falls back to the current
                // moment instead of aborting creation.
                String starttime = StringUtil.getNormTime(new Date());
                try {
                    starttime = StringUtil.getNormTimeByNormal(meetingtime);
                } catch (Exception se) {

                }

                pd = new ProgressDialog(MeetingStartActivity.this);
                // The dialog cannot be dismissed by an outside touch; each success and error path
                // below dismisses it.
                pd.setCanceledOnTouchOutside(false);
                pd.setMessage(getString(R.string.creategrups));
                pd.show();

                //开始创建
                SessionExtendEntity extendEntity = new SessionExtendEntity();
                extendEntity.setType("conference");
                extendEntity.setName(channelName);
                extendEntity.setMode(1);
                extendEntity.setStartTime(starttime);
                // Start and end are set to the same moment.
                extendEntity.setEndTime(starttime);
                extendEntity.setOpenType("video");
                extendEntity.setRemark("");
                extendEntity.setPeriod(0);
                extendEntity.setClose(true);

                // Creates the session as a private group session, passing the conference extension
                // as its string form.
                Users.getInstance().getCurrentUser().getSessions().getRemote().sessionCreate(channelName, "private", EnumManage.SessionType.group.toString(), " ", "true", extendEntity.toString(), new Back.Result<Session>() {
                    @Override
                    public void onSuccess(final Session session) {
                        final SortModel member = new SortModel();
                        member.setUserId(currentUser.getEntity().getId());
                        member.setAvatarUrl(currentUser.getEntity().getAvatarUrl());
                        member.setName(currentUser.getEntity().getName());
                        SessionMemberExtendEntity sessionMemberExtendEntity = new SessionMemberExtendEntity();
                        sessionMemberExtendEntity.setEnter(false);
                        // Only the creator is added, as master and speaker, with an extension that
                        // marks them as not entered yet.
                        addMembers(session, member.getUserId(), member.getName(), EnumManage.GroupRole.master.toString() + ";" + EnumManage.GroupRole.speaker.toString(), member.getAvatarUrl(), EnumManage.UserStatus.active.toString(), sessionMemberExtendEntity.toString());
                    }

                    @Override
                    public void onError(int errorCode, String error) {
                        // A failed session creation leaves the form filled in so the user can
                        // retry.
                        ToastUtil.ToastMessage(MeetingStartActivity.this, "创建失败");
                        pd.dismiss();
                    }
                });
            }
        });
    }

    private void addMembers(final Session session, String userid, String username, String role, String avatarUrl, String userStatus, String extend) {
        // The whole creation counts as complete only when this member add succeeds.
        session.getMembers().getRemote().sessionMemberAdd(userid, username, role, avatarUrl, userStatus, extend, new Back.Result<SessionMember>() {
            //没有错误说明群已经创建完成了
            @Override
            public void onSuccess(SessionMember sessionMember) {
                String sessionId = session.getEntity().getId();
                // An empty message is sent into the new session; its return code is ignored.
                session.getMessages().getRemote().sendMessage("", false, new IMClient.SendCallback() {
                    @Override
                    public void onReturnCode(int i, IMSession imSession, String s) {

                    }
                });
                // Refreshes the user's conversation list; the result and errors are ignored, and
                // nothing waits for it.
                Users.getInstance().getCurrentUser().getUserConversations().getRemote().sync(new Back.Result<List<UserConversation>>() {
                    @Override
                    public void onSuccess(List<UserConversation> userConversations) {
                        //同步更新会话列表
                    }

                    @Override
                    public void onError(int code, String error) {

                    }
                });
                // Dismissed right after the send and sync are started, without waiting for either
                // to finish.
                pd.dismiss();
                Message msg = new Message();
                msg.what = 6;
                msg.obj = session;
                // Routes through the Handler so the dialog is shown on the UI thread.
                updateMeetingMemberHandler.sendMessage(msg);
            }

            @Override
            public void onError(int errorCode, String error) {
                // Here the session exists without its creator as a member; only a failure message
                // is shown.
                pd.dismiss();
                ToastUtil.ToastMessage(MeetingStartActivity.this, "创建失败");
            }
        });
    }


    private void initActionBar() {
        ActionBar actionbar = getActionBar();
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setDisplayShowCustomEnabled(true);
        // Replaces the default bar with a custom layout and reuses its close button as back
        // navigation.
        actionbar.setCustomView(R.layout.actionbar_chat);
        TextView text_title = (TextView) actionbar.getCustomView().findViewById(R.id.text_title);
        text_title.setText("预约会议");
        ImageButton imageButtonclose = (ImageButton) actionbar.getCustomView().findViewById(R.id.left_close);
        ImageButton imageButtonright = (ImageButton) actionbar.getCustomView().findViewById(R.id.right_add);
        // The right add button in the shared layout is hidden here.
        imageButtonright.setVisibility(View.GONE);
        imageButtonclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request code 101 with data is handled; a cancelled pick leaves the
        // member list unchanged.
        if (requestCode == 101 && resultCode == RESULT_OK) {
            if (null != data) {
                // The "choiceperson" extra must be a serialized ArrayList of SortModel; the
                // handler then rebuilds the list with the current user first.
                ArrayList<SortModel> choiceContacts = (ArrayList<SortModel>) data.getExtras().getSerializable("choiceperson");
                Message msg = new Message();
                msg.what = 1;
                msg.obj = choiceContacts;
                updateMeetingMemberHandler.sendMessage(msg);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPause, as the analytics agent needs, to record how long this screen is in
        // use.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
