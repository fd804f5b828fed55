/*
 * Reuses ConversationActivity's list, title bar and server sync, and changes three hooks: the
 * title bar loses its right-hand button, show is muted while a forward runs, and a tap forwards
 * the message instead of opening the chat. The forward is a chain of callbacks. The conversation's
 * session is fetched, a copy of the message is created in it and stored on the server, and only
 * then is the result set and the activity finished. The sending flag is shared by the tap handler,
 * show and both error branches.
 */
package quarerio.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galtavio.imlib.IMClient;
import com.galtavio.imlib.IMSession;
import com.pritero.quarerio.R;
import com.y2w.uikit.utils.ToastUtil;

import java.util.List;

import quarerio.entities.MessageEntity;
import quarerio.model.MessageModel;
import quarerio.model.Session;
import quarerio.model.UserConversation;
import quarerio.service.Back;

/**
 * The user's conversations, as ConversationActivity lists them; the message "repeatMessage" (a
 * MessageEntity not yet stored) is forwarded into the one tapped ("type" is "conversation" at
 * every caller), then it finishes with RESULT_OK. Unless "isGotoChat" is false, that
 * conversation's chat opens after.
 */
public class ChooseSessionActivity extends ConversationActivity {

    /**
     * Read once from the intent in onCreate. Only its content, type and mid are copied into the
     * new message.
     */
    private MessageEntity repeatMessage;
    private boolean isGotoChat;
    /**
     * True from the tap that starts a forward until a step fails. While it is set, further taps
     * are ignored and list refreshes are dropped.
     */
    private boolean sending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both extras are read before super.onCreate, so they are in place before the inherited
        // list can be shown or tapped.
        repeatMessage = (MessageEntity) getIntent().getSerializableExtra("repeatMessage");
        isGotoChat = getIntent().getBooleanExtra("isGotoChat", true);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        ((TextView) getActionBar().getCustomView().findViewById(R.id.text_title)).setText(R.string.choose_session_title);
        getActionBar().getCustomView().findViewById(R.id.tv_right_oper).setVisibility(View.GONE);
    }

    @Override
    protected void show(List<UserConversation> list) {
        // A sync result that arrives during a forward is discarded, so the rows cannot change
        // under the pending tap. After a failure the list refreshes on the next onResume.
        if (!sending) {
            super.show(list);
        }
    }

    @Override
    protected void onConversationClick(final UserConversation conversation) {
        if (sending) {
            return;
        }
        sending = true;
        conversation.getSession(new Back.Result<Session>() {
            @Override
            public void onSuccess(final Session session) {
                // The copy belongs to the target session and keeps the original's content, type
                // and mid.
                MessageModel temp = session.getMessages().createMessage(repeatMessage.getContent(), repeatMessage.getType(),
                        repeatMessage.getMid());
                session.getMessages().getRemote().store(temp, new Back.Result<MessageModel>() {
                    @Override
                    public void onSuccess(MessageModel model) {
                        // Runs once the stored copy exists. The toast, the optional chat and
                        // finish follow at once, without waiting for this callback.
                        session.getMessages().getRemote().sendMessage("", false, new IMClient.SendCallback() {
                            @Override
                            public void onReturnCode(int code, IMSession imSession, String messageId) {
                            }
                        });
                        ToastUtil.ToastMessage(context, "转发成功");
                        if (isGotoChat) {
                            startActivity(ChatActivity.intentFor(context, session, session.getEntity().getOtherSideId(),
                                    conversation.getEntity().getName()));
                        }
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onError(int code, String error) {
                        // Clearing the flag lets the user tap a conversation again to retry.
                        sending = false;
                        ToastUtil.ToastMessage(context, "转发失败");
                    }
                });
            }

            @Override
            public void onError(int code, String error) {
                // Failing to get the session also re-enables taps, and the server's own error text
                // is shown.
                sending = false;
                ToastUtil.ToastMessage(context, error);
            }
        });
    }
}
