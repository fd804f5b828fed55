/*
 * Handles pass-through push messages from the Baidu push service and routes each one by the kind
 * of payload it carries. onMessage unwraps the pns envelope and hands its payload to messageDeal,
 * which acts on the first non-empty key among syncs, av, tv and wb. For syncs it may raise a chat
 * notification through noticeToast and noticeShow; av opens or dismisses the incoming call screen;
 * tv fans device events out to UI callbacks registered in AppData; wb forwards the content to the
 * registered web view bridges. When no account is loaded, the av and chat paths first rebuild the
 * current user from stored credentials and reconnect before they continue.
 */
package quarerio.Bridge;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.y2w.uikit.utils.StringUtil;
import com.y2w.uikit.utils.ToastUtil;
import com.galtavio.utils.Json;

import java.util.ArrayList;
import java.util.List;

import quarerio.base.AppContext;
import quarerio.base.AppData;
import quarerio.common.CallBackUpdate;
import quarerio.common.NoticeUtil;
import quarerio.common.UserInfo;
import quarerio.httpApi.messages.AcCallQueue;
import quarerio.manage.CurrentUser;
import quarerio.manage.EnumManage;
import quarerio.manage.Users;
import quarerio.model.Session;
import quarerio.model.User;
import quarerio.service.Androidmethods;
import quarerio.service.Back;
import quarerio.ui.activity.AVCallMeetingActivity;
import quarerio.ui.activity.AVCallReceiveActivity;
import quarerio.ui.activity.ChatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Of the receiver callbacks, only onMessage does any work; the bind, tag, unbind and
 * notification-arrived or clicked callbacks are left empty.
 */
public class PushBaiduReceiver extends PushMessageReceiver {
    /**
     * 绑定请求的结果回调。
     *
     * @param context      BroadcastReceiver的执行Context
     * @param errorCode    绑定接口返回值
     * @param appid        应用id
     * @param userId       应用user id
     * @param channelId    应用channel id
     * @param requestId    向服务端发起的请求id
     */

    @Override
    public void onBind(Context context, int errorCode, String appid,
                       String userId, String channelId, String requestId) {
    }

    /**
     * 接收透传消息的函数。
     *
     * @param context             上下文
     * @param message             推送的消息
     * @param customContentString 自定义内容
     */
    @Override
    public void onMessage(Context context, String message,
                          String customContentString) {
        // The raw message is parsed once here; an empty pns field leaves nothing to route, so the
        // message is dropped.
        Json json = new Json(message);
        if (!json.getStr("pns").equals("")) {
            // msg carries the display text and payload carries the routing keys; the payload is
            // routed before the fallback notice below is decided.
            final Json msg = json.get("pns");
            String noticemessage = msg.getStr("msg");
            Json pld = msg.get("payload");
            messageDeal(pld, noticemessage);
            if (pld.getStr("av").equals("")) {
                // Pushes without an av payload are also shown as a plain notice using the msg text.
                NoticeUtil.notice(noticemessage);
            }
        }
    }

    /**
     * Checks the keys in the order syncs, av, tv, wb and handles only the first non-empty one,
     * because the branches are chained with else-if; a payload carrying both av and tv is handled
     * as a call only. noticemessage is read only by the syncs branch.
     */
    void messageDeal(Json json, String noticemessage) {
        if (!json.getStr("syncs").equals("")) {
            List<Json> js = json.getList("syncs");
            for (Json j : js) {
                // noticeToast is called once for each sync entry of the chat-message type, and
                // only while the current activity name is the literal backstage, so a payload with
                // two such entries calls it twice.
                if (ImBridges.SYNC_MESSAGES.equals(j.getStr("type"))) {  //后台运行
                    if ("backstage".equals(AppContext.getAppContext().getCurrentActivityname())) {
                        noticeToast(noticemessage);
                    }
                }
            }
        } else if (!json.getStr("av").equals("")) {

            // The av value is itself a JSON string, so it is parsed a second time to reach sender,
            // sessionId and the other call fields.
            Json av = new Json(json.getStr("av"));

            // A call event whose sender is the logged-in user is treated as an action taken on
            // another of this user's endpoints: an open incoming-call screen is closed with a
            // toast, or else an open meeting screen is handed the session id, and in every case no
            // new call screen is started.
            if (!StringUtil.isEmpty(av.getStr("sender")) && av.getStr("sender").equals(Users.getInstance().getCurrentUser().getEntity().getId())) {
                if (AVCallReceiveActivity.avCallReceiveActivity != null) {
                    AVCallReceiveActivity.avCallReceiveActivity.finish();
                    ToastUtil.ToastMessage(AppContext.getAppContext(), "您的其它端已操作");
                } else if (AVCallMeetingActivity.avCallMeetingActivity != null) {
                    AVCallMeetingActivity.avCallMeetingActivity.myMessageMake(av.getStr("sessionId"));
                }
                return;
            }
            // The call fields are copied into an AcCallQueue and read back from it when the Bundle
            // is filled below.
            final AcCallQueue acCallQueue = new AcCallQueue();

            acCallQueue.setSender(av.getStr("sender"));
            acCallQueue.setSenderName(av.getStr("senderName"));
            acCallQueue.setSenderAvatar(av.getStr("senderAvatar"));
            acCallQueue.setSessionId(av.getStr("sessionId"));
            acCallQueue.setOpenType(av.getStr("openType"));
            acCallQueue.setAction(av.getStr("action"));
            String account = Users.getInstance().getCurrentUser().getEntity().getAccount();

            // With no account loaded, the current user is rebuilt from stored credentials before
            // the call screen opens; if the stored account or password is empty, the event is
            // dropped and no screen is shown. The user has to be created before its IM bridge is
            // configured and connected.
            if (StringUtil.isEmpty(account)) {
                String storedAccount = UserInfo.getAccount();
                String storedPassword = UserInfo.getPassWord();
                if (StringUtil.isEmpty(storedAccount) || StringUtil.isEmpty(storedPassword)) {
                    return;
                }
                Users.getInstance().getCurrentUser().initCurrentUser();
                Users.getInstance().createCurrentUser(UserInfo.getCurrentInfo());
                CurrentUser currentUser = Users.getInstance().getCurrentUser();
                currentUser.getImBridges().setKickGroup("f");
                currentUser.getImBridges().setHandler(null);
                currentUser.getImBridges().connect();
            }
            Bundle bundle = new Bundle();
            bundle.putString("senderName", acCallQueue.getSenderName());
            bundle.putString("sender", acCallQueue.getSender());
            bundle.putString("senderheader", acCallQueue.getSenderAvatar());
            bundle.putString("openType", acCallQueue.getOpenType());
            bundle.putString("sessionId", acCallQueue.getSessionId());
            // The activity is started from the application context rather than from an Activity,
            // which Android only allows with FLAG_ACTIVITY_NEW_TASK set.
            Intent intent = new Intent(AppContext.getAppContext(), AVCallReceiveActivity.class);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppContext.getAppContext().startActivity(intent);


        } else if (!json.getStr("tv").equals("")) {
            // The same tv object goes to each of the five device-related callbacks found in
            // AppData's update map under their updateType keys; a key with no registered callback
            // is skipped.
            final Json dev = json.get("tv");
            CallBackUpdate updatedevice = (CallBackUpdate) AppData.getInstance().getUpdateHashMap().get(CallBackUpdate.updateType.devicelist.toString());
            if (updatedevice != null) {
                updatedevice.deviceMessage(dev);
            }
            CallBackUpdate fileupdatedevice = (CallBackUpdate) AppData.getInstance().getUpdateHashMap().get(CallBackUpdate.updateType.filedevicelist.toString());
            if (fileupdatedevice != null) {
                fileupdatedevice.deviceMessage(dev);
            }
            CallBackUpdate updatemeetingroom = (CallBackUpdate) AppData.getInstance().getUpdateHashMap().get(CallBackUpdate.updateType.meetingroom.toString());
            if (updatemeetingroom != null) {
                updatemeetingroom.deviceMessage(dev);
            }
            CallBackUpdate updatedevicedetail = (CallBackUpdate) AppData.getInstance().getUpdateHashMap().get(CallBackUpdate.updateType.meetingDeviceDetail.toString());
            if (updatedevicedetail != null) {
                updatedevicedetail.deviceMessage(dev);
            }

            CallBackUpdate deviceOperate = (CallBackUpdate) AppData.getInstance().getUpdateHashMap().get(CallBackUpdate.updateType.meetingDeviceOperate.toString());
            if (deviceOperate != null) {
                deviceOperate.deviceMessage(dev);
            }
            // An endMeeting action is also sent to the callback under every relatedUpdate key,
            // after the five fixed callbacks above have received it.
            String action = dev.getStr("action");
            if (action.equals("endMeeting")) {
                CallBackUpdate.relatedUpdate[] relatedKeys = CallBackUpdate.relatedUpdate.values();
                for (int i = 0; i < relatedKeys.length; i++) {
                    CallBackUpdate related = (CallBackUpdate) AppData.getInstance().getUpdateHashMap().get(relatedKeys[i].toString());
                    if (related != null) {
                        related.deviceMessage(dev);
                    }
                }

            }

        } else if (!json.getStr("wb").equals("")) {  //web推送
            // Builds an envelope with index, action receivePushMessage and params holding the wb
            // content as its single element; index is the current time in milliseconds as text and
            // is also passed to each handler as a separate argument.
            try {
                String index = System.currentTimeMillis() + "";
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("index", index);
                jsonObject.put("action", "receivePushMessage");
                JSONArray array = new JSONArray();
                String wbContent = json.getStr("wb");
                // If wb is not valid JSON this throws before any handler is called, and the catch
                // below only prints the stack trace.
                JSONObject wbMessage = new JSONObject(wbContent);
                array.put(wbMessage);
                jsonObject.put("params", array);
                // The loop runs over a copy of AppData's handler list, so it covers the handlers
                // registered at this moment whatever later happens to that list.
                List<Androidmethods> webViewAndroidMethods = new ArrayList<Androidmethods>();
                webViewAndroidMethods.addAll(AppData.getInstance().getWebViewAndroidMethods());
                for(int i=0;i<webViewAndroidMethods.size();i++){
                    // Delivery results are not acted on; both callbacks are empty.
                    webViewAndroidMethods.get(i).sendwebMessage(jsonObject.toString(), new Back.Result<String>() {
                        @Override
                        public void onSuccess(String result) {

                        }

                        @Override
                        public void onError(int code, String error) {

                        }
                    }, index);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 接收通知到达的函数。
     *
     * @param context             上下文
     * @param title               推送的通知的标题
     * @param description         推送的通知的描述
     * @param customContentString 自定义内容
     */
    @Override
    public void onNotificationArrived(Context context, String title,
                                      String description, String customContentString) {
    }

    /**
     * 接收通知点击的函数。
     *
     * @param context             上下文
     * @param title               推送的通知的标题
     * @param description         推送的通知的描述
     * @param customContentString 自定义内容
     */
    @Override
    public void onNotificationClicked(Context context, String title,
                                      String description, String customContentString) {
    }

    /**
     * setTags() 的回调函数。
     *
     * @param context    上下文
     * @param errorCode  错误码
     * @param successTags 设置成功的tag
     * @param failTags   设置失败的tag
     * @param requestId  请求的id
     */
    @Override
    public void onSetTags(Context context, int errorCode,
                          List<String> successTags, List<String> failTags, String requestId) {
    }

    /**
     * delTags() 的回调函数。
     *
     * @param context    上下文
     * @param errorCode  错误码
     * @param successTags 成功删除的tag
     * @param failTags   删除失败的tag
     * @param requestId  请求的id
     */
    @Override
    public void onDelTags(Context context, int errorCode,
                          List<String> successTags, List<String> failTags, String requestId) {
    }

    /**
     * listTags() 的回调函数。
     *
     * @param context   上下文
     * @param errorCode 错误码
     * @param tags      tag列表
     * @param requestId 请求的id
     */
    @Override
    public void onListTags(Context context, int errorCode, List<String> tags,
                           String requestId) {
    }

    /**
     * 解绑定的回调函数。
     *
     * @param context   上下文
     * @param errorCode 错误码
     * @param requestId 请求的id
     */
    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {
    }

    /**
     * 收到消息后提示
     *
     * @param noticemessage
     */
    private void noticeToast(String noticemessage) {
        // No chat notification is raised for an empty message or while ChatActivity is on top.
        if (StringUtil.isEmpty(noticemessage) || isTopChatActivity()) {   //当前在会话窗口
            return;
        }
        // noticemessage is itself JSON: from gives the sender id, and message.syncs is read later
        // to find the session id.
        final Json json = new Json(noticemessage);
        String userId = json.getStr("from");
        //获取currentuser
        String account = Users.getInstance().getCurrentUser().getEntity().getAccount();
        CurrentUser currentUser = Users.getInstance().getCurrentUser();
        // Same credential restore as on the call path: with no account loaded and no stored
        // account or password, nothing is shown.
        if (StringUtil.isEmpty(account)) {
            String storedAccount = UserInfo.getAccount();
            String storedPassword = UserInfo.getPassWord();
            if (StringUtil.isEmpty(storedAccount) || StringUtil.isEmpty(storedPassword)) {
                return;
            }
            Users.getInstance().getCurrentUser().initCurrentUser();
            Users.getInstance().createCurrentUser(UserInfo.getCurrentInfo());
            currentUser = Users.getInstance().getCurrentUser();
            currentUser.getImBridges().setKickGroup("f");
            currentUser.getImBridges().setHandler(null);
            currentUser.getImBridges().connect();
        }
        //sessionNotice 显示通知
        if (!userId.equals(currentUser.getEntity().getId())) {
            // The final copy lets the anonymous callback use the current user, which may have been
            // replaced by the restore above.
            final CurrentUser finalCurrentUser = currentUser;
            Users.getInstance().getUser(userId, new Back.Result<User>() {
                @Override
                public void onSuccess(final User user) {
                    // The first sync entry with a non-empty sessionId is used; if none has one,
                    // sessionId stays empty and nothing is shown.
                    List<Json> js = json.get("message").getList("syncs");
                    String sessionId = "";
                    for (Json j : js) {
                        sessionId = j.getStr("sessionId");
                        if (!StringUtil.isEmpty(sessionId)) {
                            break;
                        }
                    }
                    if (!StringUtil.isEmpty(sessionId)) {
                        // Only the part after the first underscore is used for the session lookup,
                        // so ab_12_x becomes 12_x; an id with no underscore is skipped and no
                        // notification is shown.
                        int i = sessionId.indexOf("_");
                        if (i >= 0) {
                            sessionId = sessionId.substring(i + 1, sessionId.length());
                            finalCurrentUser.getSessions().getSessionBySessionId(sessionId, new Back.Result<Session>() {
                                @Override
                                public void onSuccess(Session session) {
                                    noticeShow(session, user);
                                }

                                // Failures in either lookup are ignored here and in the outer
                                // callback, so the notification is simply not shown.
                                @Override
                                public void onError(int i, String s) {

                                }
                            });
                        }
                    }
                }

                @Override
                public void onError(int i, String s) {

                }
            });
        }
    }

    /**
     * Group sessions are titled with the session name and all others with the sender's name; the
     * body text, the count of 1, the sender id, the session and its type are passed the same way
     * in both cases.
     */
    private void noticeShow(Session session, User user) {
        if (EnumManage.SessionType.group.toString().equals(session.getEntity().getType())) {
            NoticeUtil.notice(session.getEntity().getName(), "您有收到一条新的消息!", 1, user.getEntity().getId(), session, session.getEntity().getType());
        } else {
            NoticeUtil.notice(user.getEntity().getName(), "您有收到一条新的消息!", 1, user.getEntity().getId(), session, session.getEntity().getType());
        }
    }

    /**
     * @return 判断当前是否在会话窗口
     */
    private static boolean isTopChatActivity() {

        // Compares the top activity name reported by StringUtil with ChatActivity's canonical
        // name, so any other activity on top, a subclass included, gives false.
        return ChatActivity.class.getCanonicalName().equals(
                StringUtil.getTopActivityName(AppContext.getAppContext()));
    }
}
