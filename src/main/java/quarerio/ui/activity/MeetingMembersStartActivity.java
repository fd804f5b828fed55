package quarerio.ui.activity;

import com.pritero.quarerio.R;

/**
 * Invites members to the meeting "sessionId" once it exists: the picking and adding of
 * SessionStartActivity, without a result. "isNotice" calls the new members into the running
 * meeting ("opentype"); "imaddMember" tells the members over IM of the new ones.
 */
public class MeetingMembersStartActivity extends SessionStartActivity {

    @Override
    protected void readExtras() {
        sessionId = getIntent().getStringExtra("sessionId");
        opentype = getIntent().getStringExtra("opentype");
        invite = getIntent().getBooleanExtra("isNotice", false);
        noticeMembers = getIntent().getBooleanExtra("imaddMember", false);
    }

    @Override
    protected int titleRes() {
        return R.string.member_invite_title;
    }

    @Override
    protected void added() {
    }
}
