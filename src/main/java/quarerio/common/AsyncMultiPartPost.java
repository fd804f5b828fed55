/*
 * Builds a single-part multipart body by hand: a header naming the file, the raw file bytes, then
 * the closing boundary. It streams these in fixed-length mode so the body is not buffered in
 * memory. The upload runs in doInBackground, while progress and the reply reach the callbacks
 * through onProgressUpdate and onPostExecute on the UI thread. Any failure, including a non-2xx
 * status, yields "" instead of an exception.
 */
package quarerio.common;

import android.os.AsyncTask;

import org.apache.http.HttpResponse;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Uploads one file as multipart/form-data with the user's token, reporting progress in percent
 * through CallBack and the server's reply (the stored attachment's JSON, "" on failure) through
 * CallBackMsg.
 */
public class AsyncMultiPartPost extends AsyncTask<HttpResponse, Integer, String> {

    public interface CallBack {
        void update(Integer i);
    }

    public interface CallBackMsg {
        void msg(String msg);
    }

    private final String token;
    private final String url;
    private final String filePath;
    private CallBack callBack;
    private CallBackMsg callBackMsg;

    public AsyncMultiPartPost(String token, String url, String filePath) {
        this.token = token;
        this.url = url;
        this.filePath = filePath;
    }

    public void setCallBack(CallBack callBack) {
        this.callBack = callBack;
    }

    public void setCallBackMsg(CallBackMsg callBackMsg) {
        this.callBackMsg = callBackMsg;
    }

    @Override
    protected String doInBackground(HttpResponse... params) {
        // Derived from the current time, so each upload gets its own boundary string.
        String boundary = "----quarerio" + System.currentTimeMillis();
        File file = new File(filePath);
        HttpURLConnection conn = null;
        try {
            String name = file.getName();
            // Guessed from the file name's extension; when the extension is unknown the part falls
            // back to application/octet-stream.
            String type = URLConnection.guessContentTypeFromName(name);
            byte[] head = ("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n"
                    + "Content-Type: " + (type == null ? "application/octet-stream" : type) + "\r\n\r\n").getBytes("UTF-8");
            byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
            long total = file.length();
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(60000);
            conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // The declared length must equal every byte written below, which is head plus file
            // plus tail. If the file changes size while it is being sent, the write or the request
            // fails and the result is "".
            conn.setFixedLengthStreamingMode(head.length + total + tail.length);
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            out.write(head);
            InputStream in = new FileInputStream(file);
            byte[] buf = new byte[8192];
            long sent = 0;
            int n;
            int last = -1;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                sent += n;
                // Math.max keeps the divisor at least 1. For example, 8192 of 20000 bytes gives
                // 40, and only a change of the whole percent is published.
                int percent = (int) (sent * 100 / Math.max(total, 1));
                if (percent != last) {
                    last = percent;
                    publishProgress(percent);
                }
            }
            in.close();
            out.write(tail);
            out.flush();
            out.close();
            if (conn.getResponseCode() / 100 != 2) {
                return "";
            }
            // Lines are joined without their line breaks, which leaves a JSON reply intact.
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // Caught exceptions, such as a missing file or a dropped connection, also end in "",
            // so CallBackMsg cannot tell the kinds of failure apart.
            return "";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Runs on the UI thread, and a callback set after execute() still receives the updates
        // that follow.
        if (callBack != null) {
            callBack.update(values[0]);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (callBackMsg != null) {
            callBackMsg.msg(result);
        }
    }
}
