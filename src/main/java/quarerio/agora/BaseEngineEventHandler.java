/*
 * Declares abstract callbacks for real-time channel events that every concrete subclass must
 * implement: errors, joining and leaving a channel, remote users arriving or going offline, mute
 * changes, first decoded remote video, and camera readiness.
 */
package quarerio.agora;

import io.agora.rtc.IRtcEngineEventHandler;

public abstract class BaseEngineEventHandler {

    public abstract void onError(int err);

    public abstract void onJoinChannelSuccess(String channel, int uid, int elapsed);

    public abstract void onUserMuteAudio(int uid, boolean muted);

    public abstract void onUserMuteVideo(int uid, boolean muted);

    public abstract void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed);

    public abstract void onUserJoined(int uid, int elapsed);

    public abstract void onUserOffline(int uid);

    public abstract void onCameraReady();

    /**
     * Receives the SDK's own statistics type, so subclasses depend on IRtcEngineEventHandler.
     */
    public abstract void onLeaveChannel(final IRtcEngineEventHandler.RtcStats stats);

}
