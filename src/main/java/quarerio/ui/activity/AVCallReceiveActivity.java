/*
 * Incoming audio or video meeting invitation screen. onCreate dismisses the keyguard and turns the
 * screen on, starts a looping ringtone, reads caller and session details from intent extras, fills
 * the UI, and schedules a 30-second timeout that closes the screen. Declining posts a system
 * notice to the meeting session and sends a refuse command to the caller's one-to-one session.
 * Accepting opens the meeting screen with the session details. Every exit goes through the
 * overridden finish, which stops the ringtone and clears the static reference.
 */
package quarerio.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pritero.quarerio.R;
import com.umeng.analytics.MobclickAgent;
import com.y2w.uikit.utils.StringUtil;
import com.galtavio.imlib.IMClient;
import com.galtavio.imlib.IMSession;

import quarerio.Bridge.CmdBuilder;
import quarerio.common.HeadImageView;
import quarerio.manage.EnumManage;
import quarerio.manage.Users;
import quarerio.model.MessageModel;
import quarerio.model.Session;
import quarerio.model.messages.MessageCrypto;
import quarerio.model.messages.MessageType;
import quarerio.service.Back;

public class AVCallReceiveActivity extends Activity {
	/**
	 * Static handle, set in onCreate and cleared in finish.
	 */
	public static AVCallReceiveActivity avCallReceiveActivity;
	private String senderName;
	private String senderheader;
	private String openType;
	private String sessionId;
	private String sender;
	private MediaPlayer player;
	//接听超时处理逻辑
	Handler handler = new Handler() {
		// Message 1 is the timeout posted from onCreate, and any other what value is ignored.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These flags let the invitation show and keep the display lit even when the device is
		// locked or asleep.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_avreceive);
		avCallReceiveActivity = this;
		// The ringtone starts before the extras are read, so it sounds even while the UI is still
		// being filled.
		startplay();
		getBundleDate();
		initUi();
		// Timeout of 30000 ms, that is 30 s. If neither button is pressed by then, finish closes
		// the screen and stops the ringtone.
		handler.sendEmptyMessageDelayed(1, 30000);
	}

	private void getBundleDate() {
		Intent intent = this.getIntent();
		senderName = intent.getStringExtra("senderName");
		senderheader = intent.getStringExtra("senderheader");
		openType = intent.getStringExtra("openType");
		sessionId = intent.getStringExtra("sessionId");
		sender = intent.getStringExtra("sender");

	}

	private void initUi() {
		HeadImageView headavar = (HeadImageView) findViewById(R.id.civ_av_header);
		TextView call_name = (TextView) findViewById(R.id.av_name);
		TextView call_state = (TextView) findViewById(R.id.av_status);
		RelativeLayout off = (RelativeLayout) findViewById(R.id.rll_off);
		RelativeLayout on = (RelativeLayout) findViewById(R.id.rll_on);
		headavar.loadBuddyAvatarbyurl(senderheader, R.drawable.default_person_icon);
		call_name.setText(senderName);
		// Only an exact "video" picks the video invitation text. Null, empty or any other value
		// falls through to the audio text.
		if (!StringUtil.isEmpty(openType) && openType.equals("video")) {
			//视频
			call_state.setText("邀请您加入视频会议");
		} else {
			//音频
			call_state.setText("邀请您加入音频会议");
		}
		off.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finds the meeting session by sessionId and stores an encrypted system message
				// built from the current user's name. The same sTime is passed to encryText and
				// used as the message time.
				Users.getInstance().getCurrentUser().getSessions().getSessionBySessionId(sessionId, new Back.Result<Session>() {
					@Override
					public void onSuccess(Session result) {
						String sTime = System.currentTimeMillis() + "";
						MessageModel model = result.getMessages().createMessage(MessageCrypto.getInstance().encryText(Users.getInstance().getCurrentUser().getEntity().getName() + "暂不方便参加会议", sTime), MessageType.System, sTime);
						result.getMessages().getRemote().store(model, new Back.Result<MessageModel>() {
							@Override
							public void onSuccess(MessageModel result) {

							}

							@Override
							public void onError(int errorCode, String errorMsg) {

							}
						});
					}

					@Override
					public void onError(int errorCode, String errorMsg) {

					}
				});
				// Separately looks up the one-to-one session with the caller and sends it a refuse
				// command built from sessionId and openType.
				Users.getInstance().getCurrentUser().getSessions().getSessionByTargetId(sender, EnumManage.SessionType.p2p.toString(),new Back.Result<Session>() {
					@Override
					public void onSuccess(Session result) {
						String sendmsg = CmdBuilder.AvCallMeeting(sessionId,openType,"refuse");
						Users.getInstance().getCurrentUser().getImBridges().avCallMessage(result, sendmsg, new IMClient.SendCallback() {
							@Override
							public void onReturnCode(int i, IMSession imSession, String s) {

							}
						});
					}

					@Override
					public void onError(int errorCode, String errorMsg) {

					}
				});
				// finish runs as soon as both lookups are started, without waiting for either
				// callback. Both error branches do nothing.
				finish();
			}
		});
		on.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The meeting screen receives sessionId under the key "channelId", and the type
				// under "opentype", which differs in case from the incoming "openType" extra.
				Intent intent = new Intent(AVCallReceiveActivity.this, AVCallMeetingActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("channelId", sessionId);
				bundle.putString("opentype", openType);
				bundle.putBoolean("fromcall", true);
				bundle.putString("sender",sender);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public void finish() {
		// Every exit path ends here, clearing the static reference and stopping and releasing the
		// ringtone.
		super.finish();
		avCallReceiveActivity = null;
		stopplay();
	}

	private void startplay() {
		// MediaPlayer.create loads the raw ringtone, and looping keeps it sounding until stopplay
		// runs.
		player = MediaPlayer.create(this, R.raw.chatvideo);
		player.setLooping(true);
		player.start();
	}
	/**
	 * Can run repeatedly: after release, player is null, so any later call skips both steps.
	 */
	private void stopplay(){
		if(player!=null&&player.isPlaying()){
			player.stop();
		}
		if(player!=null){
			player.release();
			player = null;
		}

	}
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);       //统计时长
	}
	/**
	 * Pairs with the onResume call so the analytics agent can measure time spent on this screen.
	 */
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
