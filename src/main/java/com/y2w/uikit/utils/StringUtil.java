/*
 * Stateless static helpers. They split file names and sort extensions against fixed lower-case
 * lists, give MD5 hex digests of text or files, and format sizes and durations. They also turn
 * "yyyy-MM-dd HH:mm:ss" time text into shorter display forms. Most failures come back as empty
 * strings; getNormTimeByNormal is the only method that declares a checked exception.
 */
package com.y2w.uikit.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * String, file name and time helpers. Times are kept as "yyyy-MM-dd HH:mm:ss" text.
 */
public class StringUtil {
    /**
     * getNormTime, getNormTimeByNormal and parseNorm all use this pattern; each call builds its
     * own SimpleDateFormat, so no formatter instance is shared between threads.
     */
    private static final String NORM_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    //扩展名, without the dot; "" when the name has none
    public static String getFileExtensionName(String fileName) {
        if (isEmpty(fileName)) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        // A trailing dot or no dot gives "", so "a." and "a" both yield "". A leading dot counts,
        // so ".txt" gives "txt".
        if (dot < 0 || dot == fileName.length() - 1) {
            return "";
        }
        return fileName.substring(dot + 1);
    }

    //去掉扩展名的文件名
    public static String getFileNoExName(String fileName) {
        if (isEmpty(fileName)) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        // Only the last extension is removed: "a.tar.gz" gives "a.tar". The dot > 0 test keeps a
        // name that only starts with a dot, such as ".txt", whole.
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    private static boolean extIn(String ext, String... exts) {
        if (isEmpty(ext)) {
            return false;
        }
        // The extension is lower-cased with Locale.US to match the lower-case lists, so "JPG"
        // matches "jpg". The argument is the extension without its dot, as getFileExtensionName
        // returns it.
        String e = ext.toLowerCase(Locale.US);
        for (String one : exts) {
            if (one.equals(e)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isImageWithSuffixName(String ext) {
        return extIn(ext, "jpg", "jpeg", "png", "gif", "bmp", "webp");
    }

    public static boolean isVideoWithSuffixName(String ext) {
        return extIn(ext, "mp4", "3gp", "avi", "mov", "mkv", "wmv", "flv", "rmvb", "rm", "mpg", "mpeg", "m4v");
    }

    public static boolean isAudioWithSuffixName(String ext) {
        return extIn(ext, "mp3", "wav", "amr", "aac", "m4a", "ogg", "wma", "flac");
    }

    public static boolean isPdfFileWithSuffixName(String ext) {
        return extIn(ext, "pdf");
    }

    public static boolean isPPTFileWithSuffixName(String ext) {
        return extIn(ext, "ppt", "pptx");
    }

    public static boolean isDocFileWithSuffixName(String ext) {
        return extIn(ext, "doc", "docx");
    }

    public static boolean isXlsFileWithSuffixName(String ext) {
        return extIn(ext, "xls", "xlsx");
    }

    public static boolean isZIPFileWithSuffixName(String ext) {
        return extIn(ext, "zip", "rar", "7z", "tar", "gz");
    }

    public static boolean isTxtFileWithSuffixName(String ext) {
        return extIn(ext, "txt");
    }

    public static boolean isApkFileWithSuffixName(String ext) {
        return extIn(ext, "apk");
    }

    //白板
    public static boolean isWbFileWithSuffixName(String ext) {
        return extIn(ext, "wb");
    }

    //office documents and PDF, which open as pages
    public static boolean isWorkFile(String ext) {
        return isPdfFileWithSuffixName(ext) || isPPTFileWithSuffixName(ext)
                || isDocFileWithSuffixName(ext) || isXlsFileWithSuffixName(ext);
    }

    //sum of the character codes, for picking a colour
    public static int parseAscii(String str) {
        int sum = 0;
        if (str != null) {
            for (int i = 0; i < str.length(); i++) {
                // Adds the char values: "ab" gives 97 + 98 = 195, and null gives 0.
                sum += str.charAt(i);
            }
        }
        return sum;
    }

    public static String getTopActivityName(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Only the top task is asked for. An empty answer, no top activity or any exception
            // all give "".
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            if (tasks != null && tasks.size() > 0) {
                ComponentName top = tasks.get(0).topActivity;
                if (top != null) {
                    return top.getClassName();
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    public static String get32MD5(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // MD5 of the UTF-8 bytes as 32 lower-case hex digits; a null string fails inside the
            // try and gives "".
            return toHex(md.digest(str.getBytes("UTF-8")));
        } catch (Exception e) {
            return "";
        }
    }

    public static String getFileMD5(File file) {
        InputStream in = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            // Reads in 8 KB chunks, so the file is never held in memory whole; finally closes the
            // stream on every path.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                md.update(buffer, 0, len);
            }
            return toHex(md.digest());
        } catch (Exception e) {
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // b & 0xff turns the signed byte into 0 to 255, so -1 prints "ff"; %02x pads 5 to
            // "05".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static String getFriendlyFileSize(long size) {
        DecimalFormat df = new DecimalFormat("0.0");
        // Steps of 1024 with one decimal: 1536 gives "1.5KB" and 5,000,000 gives "4.8MB". Below
        // 1024 the bytes print whole, as in "512B".
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return df.format(size / 1024.0) + "KB";
        } else if (size < 1024L * 1024 * 1024) {
            return df.format(size / (1024.0 * 1024)) + "MB";
        }
        return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
    }

    public static String getNormTime(Date date) {
        return new SimpleDateFormat(NORM_FORMAT, Locale.US).format(date);
    }

    //e.g. "2017-3-5 9:30:00" gives "2017-03-05 09:30:00"
    public static String getNormTimeByNormal(String time) throws ParseException {
        // Text that does not parse throws ParseException to the caller; getFriendlyTime instead
        // returns such text unchanged.
        return getNormTime(new SimpleDateFormat(NORM_FORMAT, Locale.US).parse(time));
    }

    //seconds as "mm:ss", or "HH:mm:ss" from one hour on
    public static String getmstimeTostr(int seconds) {
        // 3725 seconds gives h 1, m 2, s 5, and so "01:02:05"; 125 gives "02:05".
        int h = seconds / 3600;
        int m = seconds % 3600 / 60;
        int s = seconds % 60;
        if (h > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    private static Date parseNorm(String time) {
        // Returns null for empty or unparsable text; getFriendlyTime and getFriendlyDate then show
        // the text as given.
        if (isEmpty(time)) {
            return null;
        }
        try {
            return new SimpleDateFormat(NORM_FORMAT, Locale.US).parse(time);
        } catch (ParseException e) {
            return null;
        }
    }

    //today "HH:mm", this year "MM-dd HH:mm", else "yyyy-MM-dd"; unparsable text as it is
    public static String getFriendlyTime(String time) {
        Date date = parseNorm(time);
        if (date == null) {
            // A null time shows as "" instead of "null".
            return time == null ? "" : time;
        }
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        String pattern;
        // The year is compared first, so the same day of a different year is not taken for today.
        if (now.get(Calendar.YEAR) != then.get(Calendar.YEAR)) {
            pattern = "yyyy-MM-dd";
        } else if (now.get(Calendar.DAY_OF_YEAR) != then.get(Calendar.DAY_OF_YEAR)) {
            pattern = "MM-dd HH:mm";
        } else {
            pattern = "HH:mm";
        }
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    //the day part, "yyyy-MM-dd"
    public static String getFriendlyDate(String time) {
        Date date = parseNorm(time);
        if (date == null) {
            return time == null ? "" : time;
        }
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }
}
