/*
 * Plays one audio file, given by the intent's audiopath URL, with a MediaPlayer and offers a
 * control for sending it to a TV device or disconnecting from one. onCreate reads the intent,
 * wires the buttons and starts asynchronous preparation. Once the player is prepared, playback
 * begins, the seek bar is enabled and updateThread refreshes progress through the handler until
 * the player is set to null. The play/pause button, the call-state listener and completion all
 * share the mediaPlayer field, where null means no player exists and the next toggle builds a new
 * one.
 */
package quarerio.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pritero.quarerio.R;
import com.umeng.analytics.MobclickAgent;
import com.y2w.uikit.utils.StringUtil;
import com.y2w.uikit.utils.ToastUtil;
import com.galtavio.imlib.IMClient;
import com.galtavio.imlib.IMSession;

import java.util.ArrayList;

import quarerio.Bridge.CmdBuilder;
import quarerio.base.AppData;
import quarerio.entities.Showgallery;
import quarerio.manage.EnumManage;
import quarerio.manage.Users;
import quarerio.model.Session;
import quarerio.service.Back;

public class AudioActivity extends Activity {

	/**
	 * Null before preparation starts, after playback completes and after finish(). The click, seek
	 * and progress handlers check for null before using it.
	 */
	private MediaPlayer mediaPlayer;
	SeekBar seekBar;
	TextView audio_start_time, audio_finish_time;
	ImageView audio_out, audio_come;
	ImageView audio_play;
	private TelephonyManager manager;
	private CallStateListener callStateListener = new CallStateListener();
	private String audioUrl;
	private ImageView audio_disk;
	private Context context;
	private String audioTitle;
	ImageButton right_connect_tv;
	/**
	 * Only used to post updateThread onto the main thread; no messages are sent to it.
	 */
	Handler handler = new Handler() {
		// 该方法运行在主线程中
		// 接收到handler发送的消息，对UI进行操作
		@Override
		public void handleMessage(Message msg) {
			// 在这里可以进行UI操作
			super.handleMessage(msg);
		}
	};

	/**
	 * 每100毫秒更新一次进度条
	 *
	 */
	Runnable updateThread = new Runnable() {
		@Override
		public void run() {
			try {
				// The self-repost happens only while a player exists, so setting mediaPlayer to
				// null on completion or in finish() ends the loop. An exception thrown before the
				// repost also ends it.
				if (mediaPlayer != null) {
					seekBar.setProgress(mediaPlayer.getCurrentPosition());
					handler.postDelayed(updateThread, 100);
					audio_start_time
							.setText(timeToStr(mediaPlayer.getCurrentPosition()));
				}

			} catch (Exception e) {

			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio);

		manager = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		// Registered before the audiopath check, so it is active even when the screen returns
		// early. finish() removes it.
		manager.listen(callStateListener,
				PhoneStateListener.LISTEN_CALL_STATE);
		context=this;
		getActionBar().hide();
		Intent intent = getIntent();
		audioUrl = intent.getStringExtra("audiopath");
		// With no URL, the views and player are never set up, and onResume detects this through
		// right_connect_tv still being null.
		if (audioUrl == null || audioUrl.length() == 0) {
			ToastUtil.ToastMessage(AudioActivity.this, "参数不可用");
			return;
		}
		audioTitle = intent.getStringExtra("audioTitle");

		TextView text_title = (TextView) findViewById(R.id.text_title);
		TextView audio_name = (TextView) findViewById(R.id.audio_name);

		if (!StringUtil.isEmpty(audioTitle)) {
			text_title.setText(audioTitle);
			audio_name.setText(audioTitle);
            audio_name.setSelected(true);
		}
		audio_disk = (ImageView) findViewById(R.id.audio_disk);



		right_connect_tv=(ImageButton) findViewById(R.id.right_connect_tv);

		ImageButton left_close = (ImageButton) findViewById(R.id.left_close);
		left_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                AudioActivity.this.finish();
			}
		});


		right_connect_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {



				// An empty device id means no TV is connected. The track is wrapped as a single
				// audio showgallery entry at index 0, and the resulting command is handed to
				// MeetingDeviceActivity under actionMessage.
				if(StringUtil.isEmpty(AppData.getInstance().getDeviceId())){
					// 现在设备没有连接
					MobclickAgent.onEvent(context, "btn_index_tv");
					ArrayList<Showgallery> showgalleries = new ArrayList<>();
					Showgallery showgallery1 = new Showgallery();
					showgallery1.setType("audio");
					showgallery1.setName(audioTitle);
					showgallery1.setIndex("0");
					showgallery1.setUrl(audioUrl);
					showgalleries.add(showgallery1);
					String message = CmdBuilder.showgallery("0", showgalleries);



					Intent intentDevice = new Intent(context, MeetingDeviceActivity.class);
					intentDevice.putExtra("actionMessage", message);
					startActivity(intentDevice);
				}else{
					new AlertDialog.Builder(context)
							.setMessage("是否断开tv连接？")
							.setPositiveButton("断开",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {


											// The id is read before it is cleared because the
											// session lookup below needs the old device's id.
											String deviceId = AppData.getInstance().getDeviceId();
											AppData.getInstance().setDeviceId("");
											right_connect_tv.setImageResource(R.drawable.meeting_tv);
											// Looks up the p2p session with that device and sends
											// it a channel-close command stamped with the
											// session's message timestamp. Lookup errors and the
											// send result are ignored, and the local state is
											// already disconnected either way.
											Users.getInstance().getCurrentUser().getSessions().getSessionByTargetId(deviceId, EnumManage.SessionType.p2p.toString(), "", new Back.Result<Session>() {
												@Override
												public void onSuccess(Session session) {
													String message = CmdBuilder.ChannelClose("", session.getMessages().getTimeStamp());

													Users.getInstance().getCurrentUser().getImBridges().avCallMessage(session, message, new IMClient.SendCallback() {
														@Override
														public void onReturnCode(int code, IMSession session, String err) {


														}
													});

												}

												@Override
												public void onError(int errorCode, String message) {

												}
											});
										}
									})
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											return;
										}
									}).create().show();

				}





			}
		});



		initUi();
		try {
			play(audioUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		// Stays disabled until onPrepared sets its maximum to the duration, so progress values are
		// milliseconds that seekTo can take directly.
		seekBar.setEnabled(false);
		audio_start_time = (TextView) findViewById(R.id.audio_start_time);
		audio_finish_time = (TextView) findViewById(R.id.audio_finish_time);
		audio_out = (ImageView) findViewById(R.id.audio_out);
		audio_play = (ImageView) findViewById(R.id.audio_play);
		audio_come = (ImageView) findViewById(R.id.audio_come);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				// Only user drags seek the player. Progress set by updateThread arrives with
				// fromUser false and is not fed back into the player.
				if (fromUser && mediaPlayer != null) {
					mediaPlayer.seekTo(progress);
					audio_start_time.setText(timeToStr(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});
		audio_out.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mediaPlayer != null) {
					// Rewinds five seconds, clamped to the start: at 3200 ms the target is -1800,
					// which becomes 0.
					int position = mediaPlayer.getCurrentPosition() - 5000;
					if (position < 0) {
						position = 0;
					}
					mediaPlayer.seekTo(position);
					audio_start_time.setText(timeToStr(position));
				}
			}
		});
		audio_play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pause();
			}
		});
		audio_come.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mediaPlayer != null) {
					// Skips ahead five seconds, clamped to the duration: at 58000 ms of a 60000 ms
					// track, the target 63000 becomes 60000.
					int position = mediaPlayer.getCurrentPosition() + 5000;
					if (position >= mediaPlayer.getDuration()) {
						position = mediaPlayer.getDuration();
					}
					mediaPlayer.seekTo(position);
					audio_start_time.setText(timeToStr(position));
				}
			}
		});

	}

	/**
	 * 开始或停止唱片旋转动画
	 *
	 * @param isplay
	 *            是否播放动画
	 */
	private void imageAnimation(boolean isplay) {
		// A fresh animation is loaded on each call. Stopping clears whatever animation the disk
		// view is currently running.
		Animation circle_anim = AnimationUtils.loadAnimation(context,
				R.anim.audio_img_rotate);
		LinearInterpolator interpolator = new LinearInterpolator();
		circle_anim.setInterpolator(interpolator);
		if (circle_anim != null) {
			if (isplay) {
				audio_disk.startAnimation(circle_anim);
			} else {
				audio_disk.clearAnimation();
			}
		}

	}

	private void pause() {
		// Toggles playback. A playing player is paused, a missing one (never created, or released
		// on completion) is rebuilt from audioUrl, and a paused one resumes.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			imageAnimation(false);
			mediaPlayer.pause();
			audio_play.setImageResource(R.drawable.audio_play);
		} else {
			if (mediaPlayer == null) {
				try {
					play(audioUrl);
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				imageAnimation(true);
				audio_play.setImageResource(R.drawable.audio_stop);
				mediaPlayer.start();
			}

		}
	}

	private void play(String path) throws Exception {
		// Only the empty string is rejected here, because onCreate has already refused null and
		// empty URLs before the first call.
		if ("".equals(path)) {
			ToastUtil.ToastMessage(context, "地址不能为空");
		} else {
			// Each call creates a new player. Callers reach this only when mediaPlayer is null, so
			// no earlier instance is replaced.
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepareAsync();
			mediaPlayer
					.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							// The duration read here sets both the seek bar range and the end-time
							// label, and progress polling starts only from this point.
							mediaPlayer.start();
							imageAnimation(true);
							audio_play.setImageResource(R.drawable.audio_stop);
							int duration = mediaPlayer.getDuration();
							audio_finish_time.setText(timeToStr(duration));
							seekBar.setMax(duration);
							handler.post(updateThread);
							seekBar.setEnabled(true);
						}
					});
			mediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							// Releasing and nulling the player ends updateThread's loop and sends
							// the next play tap through pause()'s rebuild branch.
							mediaPlayer.release();
							mediaPlayer = null;
							seekBar.setProgress(0);
							audio_play.setImageResource(R.drawable.audio_play);
							audio_start_time.setText(timeToStr(0));
							imageAnimation(false);

						}
					});
		}
	}

	private String timeToStr(int time) {
		String strTime = "";
		// Converts milliseconds to mm:ss, with each part zero-padded to two digits: 125000 ms
		// becomes 125 s, then 2 min 5 s, giving 02:05. Minutes above 99 simply print more digits.
		time = time / 1000;
		int min = time / 60;
		int second = time % 60;
		if (min < 10) {
			strTime += "0" + min + ":";
		} else {
			strTime += min + ":";
		}
		if (second < 10) {
			strTime += "0" + second;
		} else {
			strTime += second;
		}
		return strTime;
	}
//=========================================================================================

	// 手机通话状态监听器
	private class CallStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state,
									   String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			// Idle and ringing both call the same toggle, so each change flips between playing and
			// paused, and with no player present it starts a new one. Other states are ignored.
			switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					pause(); // 继续播放
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					pause();
					break;
			}
		}
	}
	//======前台、后台运行操作
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// 参数不可用时界面未初始化
		if (right_connect_tv == null) {
			return;
		}
		// Refreshed on each resume so the icon follows the currently stored device id.
		if(!StringUtil.isEmpty(AppData.getInstance().getDeviceId())){
			right_connect_tv.setImageResource(R.drawable.meeting_tvclose);
		}else {
			right_connect_tv.setImageResource(R.drawable.meeting_tv);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void finish() {
		super.finish();
		// Stops listening to call states and releases the player when the screen closes,
		// stopping it first if it is still playing.
		manager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
}
