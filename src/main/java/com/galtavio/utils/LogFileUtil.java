/*
 * Appends one timestamped line per call to a named file in the app's private "log" directory,
 * reached through the global AppContext.
 */
package com.galtavio.utils;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import quarerio.base.AppContext;

/**
 * Appends debug lines to a text file in the app's log folder.
 */
public class LogFileUtil {

    /**
     * Synchronized on the class so calls don't interleave; each call opens, appends and closes the
     * file, and any failure is dropped without a trace.
     */
    public static synchronized void writeTxtFile(String content, String fileName) {
        try {
            File dir = AppContext.getAppContext().getDir("log", Context.MODE_PRIVATE);
            FileWriter writer = new FileWriter(new File(dir, fileName), true);
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " + content + "\n");
            writer.close();
        } catch (Exception e) {
        }
    }
}
