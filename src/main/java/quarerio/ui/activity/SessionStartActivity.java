/*
 * Builds a multi-choice list of contacts, adds the checked ones to a session with one request
 * each, and closes once every request has answered. load fetches the session and syncs its members
 * into excluded before loadContacts filters the contacts, so existing members are not offered.
 * choices and the adapter are filled in the same order, so a checked list position indexes
 * choices. addChosen counts requests in pending and successes in added; each callback goes through
 * done, and only the last one notifies, calls added() and finishes. Subclasses change the extras,
 * title and result through readExtras, titleRes and added.
 */
package quarerio.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.galtavio.imlib.IMClient;
import com.galtavio.imlib.IMSession;
import com.pritero.quarerio.R;
import com.y2w.uikit.utils.StringUtil;
import com.y2w.uikit.utils.ToastUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import quarerio.Bridge.CmdBuilder;
import quarerio.entities.ContactEntity;
import quarerio.entities.meetingEntities.SessionMemberExtendEntity;
import quarerio.manage.EnumManage;
import quarerio.manage.Users;
import quarerio.model.Contact;
import quarerio.model.Session;
import quarerio.model.SessionMember;
import quarerio.service.Back;

/**
 * Picks contacts to add to the meeting session "sessionId": those not among its members nor in
 * "userIds" (";"-joined), TV devices left out. The picked ones become members, the members hear
 * of it over IM, and with "iscall" (a call is running) each new member is called into it
 * ("opentype"). Result code 100 when members were added.
 */
public class SessionStartActivity extends Activity {

    protected Context context;
    protected String sessionId;
    protected String opentype;
    /** Whether the new members are called into the running meeting. */
    protected boolean invite;
    /** Whether the members are told over IM of the new ones. */
    protected boolean noticeMembers = true;
    /**
     * User ids kept out of the list: the caller's "userIds", the current user and the existing
     * members. It is protected so that readExtras overrides can fill it.
     */
    protected final Set<String> excluded = new HashSet<>();
    private Session session;
    /**
     * Runs parallel to the adapter: entry i is the contact shown at list position i.
     */
    private final List<ContactEntity> choices = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private ListView lv_choose;
    private TextView noconversation;
    /**
     * Add requests still waiting for an answer. While it is above zero, a second submission is
     * blocked.
     */
    private int pending;
    /**
     * Successful adds in the current submission. If it is zero, nothing changed, so done neither
     * notifies nor finishes.
     */
    private int added;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_conversation_list);
        context = this;
        // readExtras must run before load, which uses the sessionId it sets.
        readExtras();
        excluded.add(Users.getInstance().getCurrentUser().getEntity().getId());
        initActionBar();
        lv_choose = (ListView) findViewById(R.id.lv_conversation);
        // Multiple-choice mode lets getCheckedItemPositions report the picked rows in addChosen.
        lv_choose.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        noconversation = (TextView) findViewById(R.id.noconversation);
        noconversation.setText(R.string.contact_none);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_multiple_choice, new ArrayList<String>());
        lv_choose.setAdapter(adapter);
        load();
    }

    protected void readExtras() {
        sessionId = getIntent().getStringExtra("sessionId");
        opentype = getIntent().getStringExtra("opentype");
        invite = getIntent().getBooleanExtra("iscall", false);
        String userIds = getIntent().getStringExtra("userIds");
        if (!StringUtil.isEmpty(userIds)) {
            // The ids are ";"-joined: "a;b" excludes a and b.
            excluded.addAll(Arrays.asList(userIds.split(";")));
        }
    }

    protected int titleRes() {
        return R.string.member_choose_title;
    }

    /** What the screen hands back when members were added. */
    protected void added() {
        setResult(100);
    }

    private void initActionBar() {
        ActionBar actionbar = this.getActionBar();
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setCustomView(R.layout.actionbar_chat);
        TextView texttitle = (TextView) actionbar.getCustomView().findViewById(R.id.text_title);
        texttitle.setText(titleRes());
        ImageButton imageButtonclose = (ImageButton) actionbar.getCustomView().findViewById(R.id.left_close);
        imageButtonclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tv_right_oper = (TextView) actionbar.getCustomView().findViewById(R.id.tv_right_oper);
        tv_right_oper.setText(R.string.member_choose_done);
        tv_right_oper.setVisibility(View.VISIBLE);
        tv_right_oper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addChosen();
            }
        });
    }

    // the session and its members first, then the contacts who are not members
    private void load() {
        // The member sync runs inside the session callback and the contact load inside the member
        // callback, so filtering starts only once every member id is in excluded. A failure at
        // either step only shows the error and leaves the list empty.
        Users.getInstance().getCurrentUser().getSessions().getSessionBySessionId(sessionId, new Back.Result<Session>() {
            @Override
            public void onSuccess(Session result) {
                session = result;
                session.getMembers().getRemote().sync(new Back.Result<List<SessionMember>>() {
                    @Override
                    public void onSuccess(List<SessionMember> members) {
                        for (SessionMember member : members) {
                            excluded.add(member.getEntity().getUserId());
                        }
                        loadContacts();
                    }

                    @Override
                    public void onError(int code, String error) {
                        ToastUtil.ToastMessage(context, error);
                    }
                });
            }

            @Override
            public void onError(int code, String error) {
                ToastUtil.ToastMessage(context, error);
            }
        });
    }

    private void loadContacts() {
        Users.getInstance().getCurrentUser().getContacts().getRemote().sync(new Back.Result<List<Contact>>() {
            @Override
            public void onSuccess(List<Contact> contacts) {
                // The sync can answer after the screen has been closed; in that case the views are
                // left alone.
                if (isFinishing()) {
                    return;
                }
                // Both are cleared together to keep their positions aligned.
                choices.clear();
                adapter.clear();
                for (Contact contact : contacts) {
                    ContactEntity entity = contact.getEntity();
                    // Contacts of type "device" are left out, along with the excluded ids.
                    if (!excluded.contains(entity.getUserId()) && !"device".equals(entity.getContactExtendEntity().getType())) {
                        choices.add(entity);
                        adapter.add(entity.getName());
                    }
                }
                // The empty hint shows when no contact is left to pick.
                noconversation.setVisibility(choices.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError(int code, String error) {
                ToastUtil.ToastMessage(context, error);
            }
        });
    }

    private void addChosen() {
        // Nothing happens until load has set session, or while an earlier submission is still
        // waiting for answers.
        if (session == null || pending > 0) {
            return;
        }
        List<ContactEntity> chosen = new ArrayList<>();
        SparseBooleanArray checked = lv_choose.getCheckedItemPositions();
        // Checked positions map straight into choices because the adapter was filled in the same
        // order.
        for (int i = 0; i < choices.size(); i++) {
            if (checked.get(i)) {
                chosen.add(choices.get(i));
            }
        }
        // With nothing checked, the screen closes without setting a result.
        if (chosen.isEmpty()) {
            finish();
            return;
        }
        // The requests run in parallel, and each answer, success or error, calls done once, so
        // pending reaches zero after the last one. Example: 3 picked and 1 fails, so pending goes
        // 3, 2, 1, 0 with added at 2, and the third answer finishes.
        pending = chosen.size();
        added = 0;
        for (final ContactEntity entity : chosen) {
            session.getMembers().getRemote().sessionMemberAdd(entity.getUserId(), entity.getName(), EnumManage.GroupRole.user.toString(),
                    entity.getAvatarUrl(), EnumManage.UserStatus.active.toString(), new SessionMemberExtendEntity().toString(),
                    new Back.Result<SessionMember>() {
                        @Override
                        public void onSuccess(SessionMember member) {
                            added++;
                            // The call is sent without waiting for it, so done may finish the
                            // screen before the call completes.
                            if (invite) {
                                call(entity.getUserId());
                            }
                            done();
                        }

                        @Override
                        public void onError(int code, String error) {
                            ToastUtil.ToastMessage(context, error);
                            done();
                        }
                    });
        }
    }

    private void done() {
        // Returns until the last answer arrives. If every add failed, pending is back at 0 and the
        // user can pick again.
        if (--pending > 0 || added == 0) {
            return;
        }
        if (noticeMembers) {
            // A single IM notice covers all the new members.
            session.getMessages().getRemote().sendupdateMembers();
        }
        added();
        finish();
    }

    // calls the new member into the meeting, as the member list's invite does
    private void call(String userId) {
        // Looks up the one-to-one session with the new member and sends a meeting call command
        // that carries sessionId and opentype. Failures at either step are ignored.
        Users.getInstance().getCurrentUser().getSessions().getSessionByTargetId(userId, EnumManage.SessionType.p2p.toString(),
                new Back.Result<Session>() {
                    @Override
                    public void onSuccess(Session p2p) {
                        Users.getInstance().getCurrentUser().getImBridges().avCallMessage(p2p,
                                CmdBuilder.AvCallMeeting(sessionId, opentype, "call"), new IMClient.SendCallback() {
                                    @Override
                                    public void onReturnCode(int code, IMSession imSession, String messageId) {
                                    }
                                });
                    }

                    @Override
                    public void onError(int code, String error) {
                    }
                });
    }
}
