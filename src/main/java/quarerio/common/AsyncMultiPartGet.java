/*
 * Runs each download on its own thread and writes it into a ".part" file beside the target,
 * renaming it to fileName only after the whole body has arrived, so a file under fileName is
 * complete. execute() registers the instance in AppData before the thread starts and removes it
 * once download() returns, before the path is posted. Progress and the result are posted through a
 * Handler on the main looper. The callback fields are read when each post runs, so callbacks set
 * late by a joining screen still receive later posts.
 */
package quarerio.common;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import quarerio.base.AppData;

/**
 * Downloads url with the user's token into dir/fileName. While it runs it is registered in
 * AppData under its url, so a screen that asks for the same url joins it (execute() starts it
 * once) and sets its own callbacks. Progress in percent goes to CallBack, the saved file's path
 * to CallBackMsg, both on the main thread. A cancelled or failed download leaves no file.
 */
public class AsyncMultiPartGet {

    public interface CallBack {
        void update(Integer i);
    }

    public interface CallBackMsg {
        void msg(String msg);
    }

    private final String token;
    private final String url;
    private final String dir;
    private final String fileName;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because screens set the callbacks and the cancel flag from the main thread while
     * the worker thread reads them.
     */
    private volatile CallBack callBack;
    private volatile CallBackMsg callBackMsg;
    private volatile boolean iscancel;
    private boolean started;

    public AsyncMultiPartGet(String token, String url, String dir, String fileName) {
        this.token = token;
        this.url = url;
        this.dir = dir;
        this.fileName = fileName;
    }

    public void setCallBack(CallBack callBack) {
        this.callBack = callBack;
    }

    public void setCallBackMsg(CallBackMsg callBackMsg) {
        this.callBackMsg = callBackMsg;
    }

    public void setIscancel(boolean iscancel) {
        this.iscancel = iscancel;
    }

    public synchronized void execute() {
        if (started) {
            return;
        }
        started = true;
        AppData.getInstance().putGet(url, this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String path = download();
                // Removed before the result is posted, on success and failure alike, so from here
                // getGet returns null for this url and a new request starts a fresh download.
                AppData.getInstance().removeGet(url);
                // A null path (error, non-2xx reply or cancel) posts nothing, so CallBackMsg never
                // hears of a failed download.
                if (path != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callBackMsg != null) {
                                callBackMsg.msg(path);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    private String download() {
        File folder = new File(dir);
        File target = new File(folder, fileName);
        File part = new File(folder, fileName + ".part");
        HttpURLConnection conn = null;
        try {
            folder.mkdirs();
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(60000);
            conn.setRequestProperty("Authorization", "Bearer " + token);
            // Any status outside 200 to 299, such as 404, ends with no file and no progress.
            if (conn.getResponseCode() / 100 != 2) {
                return null;
            }
            // This is -1 when the server sends no length, and the total > 0 test below then
            // suppresses all progress posts.
            long total = conn.getContentLength();
            InputStream in = conn.getInputStream();
            FileOutputStream out = new FileOutputStream(part);
            byte[] buf = new byte[8192];
            long got = 0;
            int n;
            int last = -1;
            while ((n = in.read(buf)) > 0) {
                // Checked after each read returns, so a cancel takes effect at the next chunk and
                // the chunk just read is dropped.
                if (iscancel) {
                    break;
                }
                out.write(buf, 0, n);
                got += n;
                // Posts only when the whole percent changes, so there are at most 101 posts per
                // file; for example 4096 of 10000 bytes gives 40.
                if (total > 0 && (int) (got * 100 / total) != last) {
                    last = (int) (got * 100 / total);
                    final int percent = last;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callBack != null) {
                                callBack.update(percent);
                            }
                        }
                    });
                }
            }
            out.close();
            in.close();
            if (iscancel || !part.renameTo(target)) {
                part.delete();
                return null;
            }
            return target.getPath();
        } catch (Exception e) {
            e.printStackTrace();
            part.delete();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
