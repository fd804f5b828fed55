/*
 * Stand-in for the Agora RTC SDK's IRtcEngineEventHandler (video service, not served by any
 * registry and not rebuilt here). Only the callbacks the app overrides; every body is empty.
 */
package io.agora.rtc;

public abstract class IRtcEngineEventHandler {

    /** Call statistics handed to onLeaveChannel and onRtcStats. */
    public static class RtcStats {
    }

    /** Local video statistics handed to onLocalVideoStats. */
    public static class LocalVideoStats {
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onLeaveChannel(RtcStats stats) {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    public void onUserOffline(int uid, int reason) {
    }

    public void onUserMuteAudio(int uid, boolean muted) {
    }

    public void onUserMuteVideo(int uid, boolean muted) {
    }

    public void onUserEnableVideo(int uid, boolean enabled) {
    }

    public void onCameraReady() {
    }

    public void onVideoStopped() {
    }

    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
    }

    public void onFirstLocalVideoFrame(int width, int height, int elapsed) {
    }

    public void onVideoSizeChanged(int uid, int width, int height, int rotation) {
    }

    public void onError(int err) {
    }

    public void onWarning(int warn) {
    }

    public void onApiCallExecuted(String api, int error) {
    }

    public void onRtcStats(RtcStats stats) {
    }

    public void onLocalVideoStats(LocalVideoStats stats) {
    }

    public void onLastmileQuality(int quality) {
    }

    public void onMediaEngineLoadSuccess() {
    }

    public void onStreamMessageError(int uid, int streamId, int error, int missed, int cached) {
    }
}
