/*
 * Application subclass that stores itself in a static field at onCreate, starts the IM client and
 * tracks the front activity through lifecycle callbacks. It owns the single video engine, which
 * the two setRtcEngine overloads create and destroy. The engine gets a fixed handler that forwards
 * each callback to whatever handler the meeting screen has registered. logout clears the stored
 * password, disconnects the IM and restarts the task at the splash screen.
 */
package quarerio.base;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.galtavio.imlib.IMClient;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import quarerio.common.UserInfo;
import quarerio.manage.Users;
import quarerio.ui.activity.SplashActivity;

/**
 * The application object; getAppContext hands it to code that has no Context of its own.
 */
public class AppContext extends Application {
    /**
     * Set in onCreate; getAppContext returns null before then.
     */
    private static AppContext appContext;
    private String currentActivityname = "backstage";
    /**
     * Null until setRtcEngine(key) runs, and null again after the two-argument overload.
     */
    private RtcEngine rtcEngine;
    // the meeting screen's handler, to which the engine's callbacks are handed on
    private IRtcEngineEventHandler engineEventHandlerActivity;
    /**
     * Given to the engine once at creation, so the screen's handler can be swapped or cleared
     * without recreating the engine; callbacks are dropped while no screen handler is set.
     */
    private final IRtcEngineEventHandler engineEventHandler = new IRtcEngineEventHandler() {
        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            if (engineEventHandlerActivity != null) engineEventHandlerActivity.onJoinChannelSuccess(channel, uid, elapsed);
        }

        @Override
        public void onLeaveChannel(RtcStats stats) {
            if (engineEventHandlerActivity != null) engineEventHandlerActivity.onLeaveChannel(stats);
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
            if (engineEventHandlerActivity != null) engineEventHandlerActivity.onUserJoined(uid, elapsed);
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            if (engineEventHandlerActivity != null) engineEventHandlerActivity.onUserOffline(uid, reason);
        }

        @Override
        public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
            if (engineEventHandlerActivity != null) engineEventHandlerActivity.onFirstRemoteVideoDecoded(uid, width, height, elapsed);
        }

        @Override
        public void onUserMuteAudio(int uid, boolean muted) {
            if (engineEventHandlerActivity != null) engineEventHandlerActivity.onUserMuteAudio(uid, muted);
        }

        @Override
        public void onUserMuteVideo(int uid, boolean muted) {
            if (engineEventHandlerActivity != null) engineEventHandlerActivity.onUserMuteVideo(uid, muted);
        }

        @Override
        public void onError(int err) {
            if (engineEventHandlerActivity != null) engineEventHandlerActivity.onError(err);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before IMClient.init, so code reached during init can already use getAppContext.
        appContext = this;
        IMClient.init(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // Resume sets the name and pause resets it; moving from one activity to another
                // runs the old one's pause and then the new one's resume, ending on the new name.
                currentActivityname = activity.getClass().getName();
            }

            @Override
            public void onActivityPaused(Activity activity) {
                currentActivityname = "backstage";
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static AppContext getAppContext() {
        return appContext;
    }

    /** Creates the video engine for a meeting with its vendor key. */
    public void setRtcEngine(String vendorKey) {
        // Each call creates an engine through RtcEngine.create with the shared forwarding handler.
        rtcEngine = RtcEngine.create(this, vendorKey, engineEventHandler);
    }

    /** Releases the video engine when the meeting ends (the second argument is always null). */
    public void setRtcEngine(String vendorKey, Object unused) {
        // The static RtcEngine.destroy releases the engine, and the field is nulled so
        // getRtcEngine reports none.
        RtcEngine.destroy();
        rtcEngine = null;
    }

    public RtcEngine getRtcEngine() {
        return rtcEngine;
    }

    public void setEngineEventHandlerActivity(IRtcEngineEventHandler handler) {
        // Null stops forwarding, and engine callbacks are then dropped.
        engineEventHandlerActivity = handler;
    }

    /** The activity in front, or "backstage" while none is. */
    public String getCurrentActivityname() {
        return currentActivityname;
    }

    /** Forgets the stored login, disconnects the IM and starts again at the start screen. */
    public void logout() {
        UserInfo.clearPassWord();
        // getCurrentUser must return a user here, or this throws NullPointerException before the
        // restart.
        Users.getInstance().getCurrentUser().getImBridges().disConnect();
        Intent intent = new Intent(this, SplashActivity.class);
        // NEW_TASK is required when starting an activity from the application context, and
        // CLEAR_TASK removes the old task's activities so Back cannot return to them.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
