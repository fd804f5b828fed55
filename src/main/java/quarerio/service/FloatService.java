/*
 * Shows a small floating video window while this service runs. On creation it builds a renderer
 * view from RtcEngine and adds it to the WindowManager near the top-right corner. It then routes
 * video into that view: the remote stream of the static userId when that is nonzero, otherwise the
 * local camera preview. The engine used is the one held by the application object. Destroying the
 * service removes the view again.
 */
package quarerio.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.WindowManager;

import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

import quarerio.base.AppContext;

public class FloatService extends Service {
	/**
	 * Read once in onCreate. 0 selects the local camera preview, and any other value is the remote
	 * user whose video is shown.
	 */
	public static int userId = 0;
	private SurfaceView mView;
	/**
	 * Per-user record of audio and video flags plus a display name.
	 */
	public class userState{
		public boolean audio;
		public boolean video;
		public String name;
		public userState(boolean Audio,boolean Video,String name) {
			this.audio = Audio;
			this.video = Video;
			this.name = name;
		}
		public void setName(String name)
		{
			this.name = name;
		}
	}

	public FloatService() {}

	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		WindowManager myWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		WindowManager.LayoutParams myParams = new WindowManager.LayoutParams();
		myParams.type = WindowManager.LayoutParams.TYPE_TOAST;
		// FLAG_NOT_FOCUSABLE keeps key input going to the window underneath instead of this
		// overlay.
		myParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		myParams.gravity = Gravity.RIGHT | Gravity.TOP;
		// applyDimension multiplies dp by display density. At density 2.0 the 30dp offsets become
		// 60px from the right and top edges, and the 90x160dp window becomes 180x320px.
		myParams.x = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,30, getResources().getDisplayMetrics());
		myParams.y = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,30, getResources().getDisplayMetrics());
		myParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,90, getResources().getDisplayMetrics());
		myParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,160, getResources().getDisplayMetrics());
		myParams.format = PixelFormat.TRANSLUCENT;

		mView = RtcEngine.CreateRendererView(getApplicationContext());
		myWindowManager.addView(mView, myParams);
		// Both z-order settings lift the SurfaceView's video surface above other window content so
		// frames are visible.
		mView.setZOrderOnTop(true);
		mView.setZOrderMediaOverlay(true);
		RtcEngine mRtcEngine = ((AppContext) getApplication()).getRtcEngine();
		if(userId != 0) {
			// remote stream is muted while its renderer is switched to the floating view
			mRtcEngine.muteRemoteVideoStream(userId,true);
			mRtcEngine.setupRemoteVideo(new VideoCanvas(mView, VideoCanvas.RENDER_MODE_ADAPTIVE, userId));
			mRtcEngine.muteRemoteVideoStream(userId,false);
		}else {
			// Preview is stopped before the local canvas is replaced and then restarted, so it
			// renders into the new view.
			mRtcEngine.stopPreview();
			mRtcEngine.setupLocalVideo(new VideoCanvas(mView));
			mRtcEngine.startPreview();
		}

	}

	@Override
	public void onDestroy() {
		// Removes the view added in onCreate, so mView must already have been set there.
		super.onDestroy();
		((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(mView);
	}
}
