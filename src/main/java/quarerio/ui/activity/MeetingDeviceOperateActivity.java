/*
 * Shows the state of one device, given by id in the intent, and lets the user open meetings on it
 * only when that state allows. onCreate registers a CallBackUpdate wrapping updatesessionHandler
 * in AppData's update map under the meetingDeviceOperate key, and finish removes that key.
 * getdevicestatu sends a channel-status command over the device's p2p session and arms a
 * five-second timeout. updatesessionHandler treats what 10 messages as device replies: a reply
 * from the matching device overwrites the shared status string, which the two meeting click
 * handlers read to choose between a toast and opening MeetingStartActivity or MeetingListActivity.
 * A rename round trip through PersonalInfoModifyActivity comes back through onActivityResult and
 * handlerSyUpdateUi to update the title.
 */
package quarerio.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritero.quarerio.R;
import com.umeng.analytics.MobclickAgent;
import com.y2w.uikit.utils.StringUtil;
import com.y2w.uikit.utils.ToastUtil;
import com.galtavio.imlib.IMClient;
import com.galtavio.imlib.IMSession;
import com.galtavio.utils.Json;

import quarerio.Bridge.CmdBuilder;
import quarerio.base.AppData;
import quarerio.common.CallBackUpdate;
import quarerio.entities.ContactEntity;
import quarerio.manage.EnumManage;
import quarerio.manage.Users;
import quarerio.model.Session;
import quarerio.service.Back;

public class MeetingDeviceOperateActivity extends Activity {

    private TextView meetingconnectstatu;
    private TextView meetingreconnect;

    private ImageView imgStartMeeting;
    private ImageView imgGotoMeeting;
    private ImageView imgStartFile;
    private ImageView imgStartWebView;
    private CallBackUpdate callBackUpdate;
    private String deviceId;
    private String sessionId;
    /**
     * Last known device state as a string code. It starts at "2", which the timeout check reads as
     * no reply yet. It is replaced only by the state field of a reply whose sender matches
     * deviceId, and only "0" lets the meeting entries navigate.
     */
    private String status = "2";

    TextView texttitle;

    private String seesionName;

    ColorMatrixColorFilter filter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meetingdeviceoperate);
        sessionId = getIntent().getStringExtra("sessionId");
        deviceId  = getIntent().getStringExtra("deviceId");
        seesionName  = getIntent().getStringExtra("seesionName");
        // Wraps updatesessionHandler so that whatever looks up the map entry registered below can
        // post to this screen's main-thread handler.
        callBackUpdate = new CallBackUpdate(updatesessionHandler);

        // Saturation 0 maps every colour to grey, so the filter built from this matrix draws
        // images in grayscale.
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        filter = new ColorMatrixColorFilter(matrix);

        // The key is fixed, and finish removes the same key, so the entry is tied to this screen
        // staying open.
        AppData.getInstance().getUpdateHashMap().put(CallBackUpdate.updateType.meetingDeviceOperate.toString(), callBackUpdate);

        // initUi must run before getdevicestatu, which writes to meetingconnectstatu and the image
        // views that initUi looks up.
        initUi();
        initActionBar();
        getdevicestatu(deviceId);
    }

    private void initUi() {
        meetingconnectstatu = (TextView) findViewById(R.id.meetingconnectstatu);
        meetingreconnect = (TextView) findViewById(R.id.meetingreconnect);

        meetingreconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the button again and resends the status request, which arms a fresh
                // five-second timeout of its own.
                meetingreconnect.setVisibility(View.GONE);
                getdevicestatu(deviceId);
            }
        });

        imgStartMeeting = (ImageView)findViewById(R.id.img_startmeeting);
        imgGotoMeeting = (ImageView)findViewById(R.id.img_gotomeeting);
        imgStartFile = (ImageView)findViewById(R.id.img_startfile);
        imgStartWebView = (ImageView)findViewById(R.id.img_startwebview);

        LinearLayout linearLayout1 = (LinearLayout) findViewById(R.id.startmeeting);
        LinearLayout linearLayout2 = (LinearLayout)findViewById(R.id.startfile);
        LinearLayout linearLayout3 = (LinearLayout)findViewById(R.id.startwebview);
        LinearLayout linearLayout4 = (LinearLayout)findViewById(R.id.gotomeeting);

        linearLayout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The status code chooses the outcome: "3", "2" and "1" each only show a toast and
                // stay here, "0" opens MeetingStartActivity for this device and finishes this
                // screen, and any other value does nothing.
                if(status.equals("3")){
                    ToastUtil.ToastMessage(MeetingDeviceOperateActivity.this,"正在连接获取我的叩tv状态..");
                }else if(status.equals("2")){
                    ToastUtil.ToastMessage(MeetingDeviceOperateActivity.this,"未检出到可用的叩tv，请检查我的叩tv是否连接");
                }else if(status.equals("1")){
                    ToastUtil.ToastMessage(MeetingDeviceOperateActivity.this,"其他设备正在连接中..");
                }else if(status.equals("0")){
                    Intent intent =  new Intent(MeetingDeviceOperateActivity.this, MeetingStartActivity.class);
                    intent.putExtra("deviceId",deviceId);
                    startActivity(intent);
                    finish();
                }
            }
        });

        // The file and web-view entries only show a toast, whatever the status.
        linearLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ToastUtil.ToastMessage(MeetingDeviceOperateActivity.this, "正在努力开发中...");
            }
        });

        linearLayout3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ToastUtil.ToastMessage(MeetingDeviceOperateActivity.this, "正在努力开发中...");
            }
        });

        linearLayout4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same gating as the start entry, but "0" opens MeetingListActivity with the
                // device id instead.
                if(status.equals("3")){
                    ToastUtil.ToastMessage(MeetingDeviceOperateActivity.this,"正在连接获取我的叩tv状态..");
                }else if(status.equals("2")){
                    ToastUtil.ToastMessage(MeetingDeviceOperateActivity.this,"未检出到可用的叩tv，请检查我的叩tv是否连接");
                }else if(status.equals("1")){
                    ToastUtil.ToastMessage(MeetingDeviceOperateActivity.this,"其他设备正在连接中..");
                }else if(status.equals("0")){
                    Intent intent =  new Intent(MeetingDeviceOperateActivity.this, MeetingListActivity.class);
                    intent.putExtra("deviceId",deviceId);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    /**
     * Created on the main thread, so messages run there. what 1 is the timeout queued by
     * getdevicestatu, and what 10 carries a Json device message with action, from and state
     * fields.
     */
    Handler updatesessionHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                // No status reply from the device yet: offer a reconnect
                if(status.equals("2")){
                    meetingconnectstatu.setText("请确认当前叩tv是否在线");
                    meetingreconnect.setVisibility(View.VISIBLE);
                }
            } else if (msg.what == 10) {
                Json deviceMsg = (Json) msg.obj;
                String action = deviceMsg.getStr("action");
                String from = deviceMsg.getStr("from");
                String state = deviceMsg.getStr("state");
                // A message without an action is dropped before any screen state changes.
                if (StringUtil.isEmpty(action))
                    return;
                if(action.equals("isbusycallback")){
                        // Replies whose from differs from deviceId are ignored.
                        if(deviceId.equals(from)){
                            status = state;
                            // Any matching reply hides the reconnect button, and unless its state
                            // is itself "2", a pending timeout will find status changed and leave
                            // the text alone.
                            meetingreconnect.setVisibility(View.GONE);
                            // State "0" restores the active meeting images; state "1" keeps the
                            // images set by getdevicestatu and names who is connecting. Any other
                            // state changes only status.
                            if(status.equals("0")){
                                meetingconnectstatu.setText("当前叩tv待机中");
                                imgStartMeeting.setImageResource(R.drawable.device_startmeeting);
                                imgGotoMeeting.setImageResource(R.drawable.device_gotomeeting);
                            }else if(status.equals("1")){
                                imgStartMeeting.setImageResource(R.drawable.device_startmeetinged);
                                imgGotoMeeting.setImageResource(R.drawable.device_gotomeetinged);
                                String userID = deviceMsg.getStr("connector");
                                // The connector id is looked up among the current user's contacts;
                                // when its entity is null the text gets a generic prefix instead
                                // of a name.
                                ContactEntity entity = Users.getInstance().getCurrentUser().getContacts().getContact(userID).getEntity();
                                String context = "连接中";
                                if (entity != null){
                                    context = entity.getName() + context;
                                }else{
                                    context = "其它设备正在" + context;
                                }
                                meetingconnectstatu.setText(context);
                            }
                        }
                }else if(action.equals("connectcallback")){
                    if(deviceId.equals(from)){
                        status = state;
                    }
                }
            }
        }
    };

    /**
     * Applies a name from onActivityResult. seesionName must be kept in step with the title
     * because the rename button passes it on as the text to edit.
     */
    Handler handlerSyUpdateUi = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what==1){
                seesionName = (String)msg.obj;
                texttitle.setText(seesionName);
            }
        }
    };

    /**
     * Starts one status query: queues a what 1 timeout for 5000 ms, shows the pending text and the
     * -ed images, then gets the p2p session for otherId and sends a ChannelStatu command built
     * from that session's message timestamp over the user's IM bridge. Neither the send result nor
     * a lookup error is acted on, so when no matching reply comes the timeout is what offers a
     * reconnect.
     */
    private void getdevicestatu(String otherId){
        Message msgdelay = new Message();
        msgdelay.what = 1;
        // Each call, including each reconnect, queues its own timeout message.
        updatesessionHandler.sendMessageDelayed(msgdelay, 5000);
        meetingconnectstatu.setText("正在获取我的叩tv状态....");
        imgStartMeeting.setImageResource(R.drawable.device_startmeetinged);
        imgGotoMeeting.setImageResource(R.drawable.device_gotomeetinged);

        Users.getInstance().getCurrentUser().getSessions().getSessionByTargetId(otherId, EnumManage.SessionType.p2p.toString(), "", new Back.Result<Session>() {
            @Override
            public void onSuccess(Session session) {
                String message = CmdBuilder.ChannelStatu(session.getMessages().getTimeStamp());
                Users.getInstance().getCurrentUser().getImBridges().avCallMessage(session, message, new IMClient.SendCallback() {
                    @Override
                    public void onReturnCode(int i, IMSession imSession, String s) {

                    }
                });
            }

            @Override
            public void onError(int i, String s) {

            }
        });
    }

    /**
     * Every exit in this class goes through here (close button, back key, the two navigation
     * clicks), so each one drops the update-map entry.
     */
    @Override
    public void finish() {
        super.finish();
        AppData.getInstance().getUpdateHashMap().remove(CallBackUpdate.updateType.meetingDeviceOperate.toString());
    }

    /**
     * Back is routed through the overridden finish so the registration is removed; the event is
     * still passed to the superclass afterwards.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Installs the shared chat action-bar layout, hides its right add button, and turns the right
     * text view into a rename entry. The rename opens PersonalInfoModifyActivity with flag 103,
     * the current name as modifytext and the device id under the userid key, using request code
     * 102, which onActivityResult matches.
     */
    private void initActionBar() {
        ActionBar actionbar = getActionBar();
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setCustomView(R.layout.actionbar_chat);
        texttitle = (TextView) actionbar.getCustomView().findViewById(R.id.text_title);
        texttitle.setText(seesionName);
        ImageButton imageButtonclose = (ImageButton) actionbar.getCustomView().findViewById(R.id.left_close);

        ImageButton imageButtonright = (ImageButton) actionbar.getCustomView().findViewById(R.id.right_add);
        imageButtonright.setVisibility(View.GONE);

        TextView tv_right_oper = (TextView) actionbar.getCustomView().findViewById(R.id.tv_right_oper);
        tv_right_oper.setText("改名");
        tv_right_oper.setVisibility(View.VISIBLE);
        tv_right_oper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MeetingDeviceOperateActivity.this, PersonalInfoModifyActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("flag", 103);
                bundle.putString("modifytext",seesionName);
                bundle.putString("userid",deviceId);
                intent.putExtras(bundle);
                startActivityForResult(intent, 102);
            }
        });

        imageButtonclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * Only a RESULT_OK reply to request 102 with non-null data is used; the new name comes from
     * the contactname extra and goes through handlerSyUpdateUi as a what 1 message.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 102 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String devicename = data.getExtras().getString("contactname");
                Message msg = new Message();
                msg.what = 1;
                msg.obj = devicename;
                handlerSyUpdateUi.sendMessage(msg);
            }
        }
    }

    /**
     * Reports each resume and pause of this screen to the Umeng analytics agent.
     */
    @Override
    public void onResume() {
        super.onResume();

        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
