package com.y2w.uikit.customcontrols.record;

import android.media.AudioAttributes;
import android.media.MediaPlayer;

/**
 * Plays one voice clip at a time from a URL. Starting a clip stops the one playing. The listener
 * hears when playback starts and when it ends by itself or fails; stopPlay() tells it nothing,
 * since the caller resets its own views.
 */
public class RecordUtil {
    private static RecordUtil sigleton;

    /** starPlay when the clip starts; stopPlay when it ends by itself or cannot play. */
    public interface OnPlayListener {
        void stopPlay();

        void starPlay();
    }

    private MediaPlayer player;

    public static synchronized RecordUtil getSigleton() {
        if (sigleton == null) {
            sigleton = new RecordUtil();
        }
        return sigleton;
    }

    public void startPlay(String url, final OnPlayListener listener) {
        stopPlay();
        final MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer m) {
                if (player != mp) {
                    return;
                }
                m.start();
                listener.starPlay();
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer m) {
                end(mp, listener);
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer m, int what, int extra) {
                end(mp, listener);
                return true;
            }
        });
        try {
            mp.setDataSource(url);
            mp.prepareAsync();
        } catch (Exception e) {
            end(mp, listener);
        }
    }

    public void stopPlay() {
        if (player != null) {
            MediaPlayer mp = player;
            player = null;
            try {
                mp.stop();
            } catch (IllegalStateException e) {
                // not started yet
            }
            mp.release();
        }
    }

    private void end(MediaPlayer mp, OnPlayListener listener) {
        if (player == mp) {
            player = null;
            mp.release();
            listener.stopPlay();
        }
    }
}
