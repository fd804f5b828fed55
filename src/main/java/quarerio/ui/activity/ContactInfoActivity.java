/*
 * Reads the contact's id, avatar URL and name from the intent, shows the avatar and name, and
 * wires the chat button to openChat. openChat asks the current user's sessions for the p2p session
 * with that id and opens ChatActivity with it. The id and name are kept in fields because openChat
 * needs them after onCreate.
 */
package quarerio.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pritero.quarerio.R;
import com.y2w.uikit.utils.ToastUtil;

import quarerio.common.HeadImageView;
import quarerio.manage.EnumManage;
import quarerio.manage.Users;
import quarerio.model.Session;
import quarerio.service.Back;

/**
 * A contact's avatar and name (extras "otheruserid", "avatarUrl", "username"; every caller puts
 * "flag" 1), and a button that opens the p2p chat with them; none for the user themself.
 */
public class ContactInfoActivity extends Activity {

    private Context context;
    /**
     * Compared with the current user's id to hide the chat button, and used as the p2p target in
     * openChat.
     */
    private String otheruserid;
    private String username;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_info);
        context = this;
        otheruserid = getIntent().getStringExtra("otheruserid");
        username = getIntent().getStringExtra("username");
        initActionBar();
        HeadImageView img_contact_avatar = (HeadImageView) findViewById(R.id.img_contact_avatar);
        // The URL comes straight from the extras. If that image cannot be loaded,
        // default_person_icon is what loadBuddyAvatarbyurl is given as the fallback.
        img_contact_avatar.loadBuddyAvatarbyurl(getIntent().getStringExtra("avatarUrl"), R.drawable.default_person_icon);
        ((TextView) findViewById(R.id.tv_contact_name)).setText(username);
        View btn_contact_chat = findViewById(R.id.btn_contact_chat);
        // equals is called on the current user's id, so a missing "otheruserid" extra compares
        // false and the button stays visible.
        if (Users.getInstance().getCurrentUser().getEntity().getId().equals(otheruserid)) {
            // The listener is still set below, but a GONE button cannot be tapped, so the user
            // cannot open a chat with themself.
            btn_contact_chat.setVisibility(View.GONE);
        }
        btn_contact_chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openChat();
            }
        });
    }

    private void initActionBar() {
        ActionBar actionbar = this.getActionBar();
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setCustomView(R.layout.actionbar_chat);
        TextView texttitle = (TextView) actionbar.getCustomView().findViewById(R.id.text_title);
        texttitle.setText(R.string.contact_info_title);
        ImageButton imageButtonclose = (ImageButton) actionbar.getCustomView().findViewById(R.id.left_close);
        imageButtonclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Looks up the p2p session for otheruserid through the current user's session manager, then
     * opens ChatActivity with that session, the id and the name from the intent. A failure only
     * shows the server's message.
     */
    private void openChat() {
        Users.getInstance().getCurrentUser().getSessions().getSessionByTargetId(otheruserid, EnumManage.SessionType.p2p.toString(),
                new Back.Result<Session>() {
                    @Override
                    public void onSuccess(Session session) {
                        startActivity(ChatActivity.intentFor(context, session, otheruserid, username));
                    }

                    @Override
                    public void onError(int code, String error) {
                        ToastUtil.ToastMessage(context, error);
                    }
                });
    }
}
