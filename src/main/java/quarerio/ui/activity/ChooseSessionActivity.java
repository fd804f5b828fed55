package quarerio.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.galtavio.imlib.IMClient;
import com.galtavio.imlib.IMSession;
import com.pritero.quarerio.R;
import com.y2w.uikit.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import quarerio.entities.MessageEntity;
import quarerio.manage.Users;
import quarerio.model.MessageModel;
import quarerio.model.Session;
import quarerio.model.UserConversation;
import quarerio.service.Back;

/**
 * Forwards the message "repeatMessage" (a MessageEntity not yet stored) into the conversation
 * tapped ("type" is "conversation" at every caller), then finishes with RESULT_OK. Unless
 * "isGotoChat" is false, that conversation's chat opens after.
 */
public class ChooseSessionActivity extends Activity {

    private Context context;
    private MessageEntity repeatMessage;
    private boolean isGotoChat;
    private List<UserConversation> conversations = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView noconversation;
    private boolean sending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_conversation_list);
        context = this;
        repeatMessage = (MessageEntity) getIntent().getSerializableExtra("repeatMessage");
        isGotoChat = getIntent().getBooleanExtra("isGotoChat", true);
        initActionBar();
        ListView lv_conversation = (ListView) findViewById(R.id.lv_conversation);
        noconversation = (TextView) findViewById(R.id.noconversation);
        noconversation.setText(R.string.conversation_none);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
        lv_conversation.setAdapter(adapter);
        lv_conversation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                forward(conversations.get(position));
            }
        });
        show(Users.getInstance().getCurrentUser().getUserConversations().getUserConversations());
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

    private void initActionBar() {
        ActionBar actionbar = this.getActionBar();
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setCustomView(R.layout.actionbar_chat);
        TextView texttitle = (TextView) actionbar.getCustomView().findViewById(R.id.text_title);
        texttitle.setText(R.string.choose_session_title);
        ImageButton imageButtonclose = (ImageButton) actionbar.getCustomView().findViewById(R.id.left_close);
        imageButtonclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void show(List<UserConversation> list) {
        if (isFinishing() || sending) {
            return;
        }
        conversations = list;
        adapter.clear();
        for (UserConversation conversation : list) {
            adapter.add(conversation.getEntity().getName());
        }
        noconversation.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void forward(final UserConversation conversation) {
        if (sending) {
            return;
        }
        sending = true;
        conversation.getSession(new Back.Result<Session>() {
            @Override
            public void onSuccess(final Session session) {
                MessageModel temp = session.getMessages().createMessage(repeatMessage.getContent(), repeatMessage.getType(),
                        repeatMessage.getMid());
                session.getMessages().getRemote().store(temp, new Back.Result<MessageModel>() {
                    @Override
                    public void onSuccess(MessageModel model) {
                        session.getMessages().getRemote().sendMessage("", false, new IMClient.SendCallback() {
                            @Override
                            public void onReturnCode(int code, IMSession imSession, String messageId) {
                            }
                        });
                        ToastUtil.ToastMessage(context, "转发成功");
                        if (isGotoChat) {
                            Intent intent = new Intent(context, ChatActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("sessionid", session.getEntity().getId());
                            bundle.putString("sessiontype", session.getEntity().getType());
                            bundle.putString("otheruserId", session.getEntity().getOtherSideId());
                            bundle.putString("name", conversation.getEntity().getName());
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onError(int code, String error) {
                        sending = false;
                        ToastUtil.ToastMessage(context, "转发失败");
                    }
                });
            }

            @Override
            public void onError(int code, String error) {
                sending = false;
                ToastUtil.ToastMessage(context, error);
            }
        });
    }
}
