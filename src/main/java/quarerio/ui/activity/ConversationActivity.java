/*
 * Shows conversations in a two-line list backed by a map-per-row list that the adapter holds by
 * reference, plus a parallel list of the UserConversation objects for taps. Each onResume first
 * calls show with the locally held conversations, then starts a remote sync whose result goes
 * through show again, so the screen updates twice when the server answers. show and
 * onConversationClick are protected hooks that ChooseSessionActivity overrides. A tap resolves the
 * session and opens either ChatActivity or a device screen, depending on the other side's contact
 * type.
 */
package quarerio.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pritero.quarerio.R;
import com.y2w.uikit.utils.StringUtil;
import com.y2w.uikit.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quarerio.entities.ContactEntity;
import quarerio.manage.Users;
import quarerio.model.Session;
import quarerio.model.UserConversation;
import quarerio.service.Back;

/**
 * The user's conversations, newest first, as known here and then as the server has them;
 * tapping one opens its ChatActivity.
 */
public class ConversationActivity extends Activity {

    /**
     * Protected so subclasses such as ChooseSessionActivity can pass it to toasts and intents.
     */
    protected Context context;
    /**
     * Replaced by each show call. Tap positions index into it, so it must match rows in order.
     */
    private List<UserConversation> conversations = new ArrayList<>();
    /**
     * Final because the SimpleAdapter was built on this very list: show must clear and refill it
     * in place, since a new list would never reach the adapter.
     */
    private final List<Map<String, String>> rows = new ArrayList<>();
    private SimpleAdapter adapter;
    private TextView noconversation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_conversation_list);
        context = this;
        initActionBar();
        ListView lv_conversation = (ListView) findViewById(R.id.lv_conversation);
        noconversation = (TextView) findViewById(R.id.noconversation);
        noconversation.setText(R.string.conversation_none);
        adapter = new SimpleAdapter(context, rows, android.R.layout.simple_list_item_2,
                new String[]{"name", "text"}, new int[]{android.R.id.text1, android.R.id.text2});
        lv_conversation.setAdapter(adapter);
        lv_conversation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position lines up with conversations because show builds one row per
                // conversation, in list order.
                onConversationClick(conversations.get(position));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so unread counts update when the user returns from a chat. The
        // local list is shown at once, before the server answers.
        show(Users.getInstance().getCurrentUser().getUserConversations().getUserConversations());
        // The sync result replaces the local list through show.
        Users.getInstance().getCurrentUser().getUserConversations().getRemote().sync(new Back.Result<List<UserConversation>>() {
            @Override
            public void onSuccess(List<UserConversation> result) {
                show(result);
            }

            @Override
            public void onError(int code, String error) {
                ToastUtil.ToastMessage(context, error);
            }
        });
    }

    /**
     * Protected so ChooseSessionActivity can retitle the bar and hide the file-messages button
     * after this setup.
     */
    protected void initActionBar() {
        ActionBar actionbar = this.getActionBar();
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setCustomView(R.layout.actionbar_chat);
        TextView texttitle = (TextView) actionbar.getCustomView().findViewById(R.id.text_title);
        texttitle.setText(R.string.conversation_title);
        // the commented files with unread comments
        TextView filemessages = (TextView) actionbar.getCustomView().findViewById(R.id.tv_right_oper);
        filemessages.setText(R.string.conversation_file_messages);
        filemessages.setVisibility(View.VISIBLE);
        filemessages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, FileMessageListActivity.class));
            }
        });
        ImageButton imageButtonclose = (ImageButton) actionbar.getCustomView().findViewById(R.id.left_close);
        imageButtonclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    protected void show(List<UserConversation> list) {
        // A sync callback can arrive after finish, when the views should no longer change.
        if (isFinishing()) {
            return;
        }
        conversations = list;
        rows.clear();
        for (UserConversation conversation : list) {
            Map<String, String> row = new HashMap<>();
            int unread = conversation.getEntity().getUnread();
            // Example: name "Team" with 3 unread becomes "Team (3)"; with 0 unread it stays
            // "Team".
            row.put("name", conversation.getEntity().getName() + (unread > 0 ? " (" + unread + ")" : ""));
            row.put("text", conversation.getEntity().getLastContext());
            rows.add(row);
        }
        // The adapter reads rows directly, so this notification is what makes the refilled rows
        // appear.
        adapter.notifyDataSetChanged();
        noconversation.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Protected so a subclass can replace what a tap does. The base version resolves the session
     * asynchronously and then picks the target screen.
     */
    protected void onConversationClick(final UserConversation conversation) {
        conversation.getSession(new Back.Result<Session>() {
            @Override
            public void onSuccess(Session session) {
                String otherId = session.getEntity().getOtherSideId();
                // a conversation with a TV opens that TV's screen
                ContactEntity other = StringUtil.isEmpty(otherId) ? null
                        : Users.getInstance().getCurrentUser().getContacts().getContact(otherId).getEntity();
                // Only a contact whose extended type is "device" takes this branch. An empty
                // otherId gives a null contact and falls through to the ordinary chat.
                if (other != null && "device".equals(other.getContactExtendEntity().getType())) {
                    Intent intent = new Intent(context, MeetingDeviceOperateActivity.class);
                    intent.putExtra("sessionId", session.getEntity().getId());
                    intent.putExtra("deviceId", otherId);
                    // The extra key is spelled "seesionName", and the receiving screen has to use
                    // the same spelling.
                    intent.putExtra("seesionName", conversation.getEntity().getName());
                    startActivity(intent);
                    return;
                }
                // Reached for people and for sessions with no other side; in the latter case
                // otherId is passed as it is, empty or null.
                startActivity(ChatActivity.intentFor(context, session, otherId, conversation.getEntity().getName()));
            }

            @Override
            public void onError(int code, String error) {
                ToastUtil.ToastMessage(context, error);
            }
        });
    }
}
