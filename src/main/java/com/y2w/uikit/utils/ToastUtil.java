/*
 * Shows toasts of a given length and skips the call when the context or the text is null. A call
 * made off the main thread is posted to a main-looper Handler, so Toast.makeText runs only on the
 * main thread.
 */
package com.y2w.uikit.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toasts that may be asked for from any thread; they are shown on the main thread.
 */
public class ToastUtil {

    public static void ToastMessage(Context context, String msg) {
        showToast(context, msg, Toast.LENGTH_SHORT);
    }

    public static void showToast(final Context context, final String msg, final int duration) {
        if (context == null || msg == null) {
            return;
        }
        // On the main thread the toast shows at once, with no post and no delay.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, msg, duration).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, msg, duration).show();
                }
            });
        }
    }
}
