package com.y2w.uikit.customcontrols.record;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import java.io.File;

/**
 * Hold to talk: pressing starts recording a voice clip with MediaRecorder, releasing ends it.
 * Sliding the finger up off the button cancels the clip. The listener hears of each step.
 */
public class RecordButton extends Button {
    /** Clips shorter than this are reported as too short. */
    private static final int MIN_MILLIS = 1000;
    /** A clip stops by itself at this length. */
    private static final int MAX_SECONDS = 60;
    private static final int VOLUME_INTERVAL_MILLIS = 100;

    /**
     * onSuccess codes: -1 too short, 0 stopped at the maximum length, 1 normal end, 2 discarded
     * (cancelled or stopped from outside). The file at path is the clip in each case.
     */
    public interface OnRecordListener {
        void onRecordStart();

        void onCancel();

        void onSuccess(String path, int code, int seconds);

        void onError(String msg);

        /** Loudness from 0 (quiet) to 6. */
        void onVolumeChange(int volume);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnRecordListener listener;
    private MediaRecorder recorder;
    private String path;
    private long startTime;
    private boolean cancel;

    private final Runnable volumeTask = new Runnable() {
        @Override
        public void run() {
            if (recorder == null) {
                return;
            }
            if ((System.currentTimeMillis() - startTime) / 1000 >= MAX_SECONDS) {
                finish(0);
                return;
            }
            int level = recorder.getMaxAmplitude() * 7 / 32768;
            if (listener != null) {
                listener.onVolumeChange(Math.min(6, Math.max(0, level)));
            }
            handler.postDelayed(this, VOLUME_INTERVAL_MILLIS);
        }
    };

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRecordListener(OnRecordListener listener) {
        this.listener = listener;
    }

    /** True while the finger has slid off, i.e. this clip will be thrown away. */
    public boolean isCancel() {
        return cancel;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startRecording();
                break;
            case MotionEvent.ACTION_MOVE:
                if (recorder != null && !cancel && event.getY() < -getHeight() / 2f) {
                    cancel = true;
                    if (listener != null) {
                        listener.onCancel();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (recorder != null) {
                    finish(cancel ? 2 : 1);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (recorder != null) {
                    finish(2);
                }
                break;
        }
        return true;
    }

    /** Ends a clip in progress and reports it as discarded; does nothing when idle. */
    public void stopRecording() {
        if (recorder != null) {
            finish(2);
        }
    }

    private void startRecording() {
        cancel = false;
        File dir = new File(getContext().getExternalFilesDir(null), "record");
        dir.mkdirs();
        path = new File(dir, System.currentTimeMillis() + ".amr").getAbsolutePath();
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(path);
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            recorder.release();
            recorder = null;
            if (listener != null) {
                listener.onError("录音失败");
            }
            return;
        }
        startTime = System.currentTimeMillis();
        if (listener != null) {
            listener.onRecordStart();
        }
        handler.postDelayed(volumeTask, VOLUME_INTERVAL_MILLIS);
    }

    private void finish(int code) {
        handler.removeCallbacks(volumeTask);
        long millis = System.currentTimeMillis() - startTime;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when nothing was recorded yet; the clip is then too short
            code = code == 2 ? 2 : -1;
        }
        recorder.release();
        recorder = null;
        if (code == 1 && millis < MIN_MILLIS) {
            code = -1;
        }
        if (listener != null) {
            listener.onSuccess(path, code, (int) (millis / 1000));
        }
    }
}
