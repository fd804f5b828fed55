/*
 * Downloads whiteboard PDF files into a local cache folder and turns PDF pages into image files,
 * reporting each result to the whiteboard's web page as a push message. download and
 * getPDFImageUrl start background tasks on AsyncTask's thread pool. Their callbacks call
 * resultDownload and resultBitmap, which build the JSON message and hand it to the Androidmethods
 * bridge obtained from WhiteboardFragment. The lazily created singleton empties the cache folder
 * when it is built, so cached files last only as long as that instance. sessionId is kept from the
 * latest download call and is also attached to image results.
 */
package quarerio.common;

import android.os.AsyncTask;

import java.io.File;

import quarerio.base.Tool;
import quarerio.service.Androidmethods;
import quarerio.ui.fragment.WhiteboardFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class pdfManage {

    private static pdfManage INSTANCE = null;
    private static final String TAG = "pdfManage";
    /**
     * Cache folder under Config.DEFAULT_PATH_FILE. The download task is given the subfolder name
     * "wbfile" separately.
     */
    private String folderPath = Config.DEFAULT_PATH_FILE + "/wbfile/";
    /**
     * resultBitmap reads this field rather than taking a parameter, so image results carry the
     * session of the latest download call.
     */
    private String sessionId;

    public static pdfManage getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new pdfManage();
        }
        return INSTANCE;
    }

    /**
     * Creates the folder if it is absent; otherwise it tries to delete every entry listed in it. A
     * new instance therefore starts with an empty cache, and each URL is downloaded again.
     */
    public pdfManage() {
        File fo = new File(folderPath);
        if (!fo.exists()) {
            fo.mkdirs();
        } else {
            File[] files = fo.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    files[i].delete();
                }
            }
        }
    }

    /**
     * 下载文件
     *
     * @param url
     * @param sessionId
     */
    public void download(final String url, final String sessionId) {
        this.sessionId = sessionId;
        // The cache file name is whatever Tool.getIdMD5 returns for the URL, plus ".pdf". If that
        // file already exists, the download is skipped and success is reported at once, on the
        // caller's thread.
        String fileName = Tool.getIdMD5(url) + ".pdf";
        String filePath = folderPath + fileName;
        File file = new File(filePath);
        if (file.exists()) {
            resultDownload(true, url, sessionId);
        } else {
            DownloadAsyncTask dAsyncTask = new DownloadAsyncTask(url, "wbfile", fileName, new DownloadAsyncTask.OnDownCompleteListener() {
                @Override
                public void onError(Throwable error) {
                    resultDownload(false, url, sessionId);
                }

                @Override
                public void onSuccess(String folderPath) {
                    // The folder path passed back is not used; success reports only the URL and
                    // the session.
                    resultDownload(true, url, sessionId);
                }
            });
            // THREAD_POOL_EXECUTOR lets several downloads run in parallel instead of queuing on
            // AsyncTask's default serial executor.
            dAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * 获取图片路径
     *
     * @param url
     * @param pageNumber
     * @param width
     * @param height
     */
    public void getPDFImageUrl(final String url, final String pageNumber, String width, String height) {
        // Width, height and page number are passed as strings. The callbacks receive url and
        // pageNumber back, so each result can be matched to its request even when several run at
        // once.
        GetBitmapAsyncTask bitmapAsyncTask = new GetBitmapAsyncTask(width, height, pageNumber, url, new GetBitmapAsyncTask.OnBitmapCompleteListener() {
            @Override
            public void onError(Throwable error, String url, String pageNumber) {
                resultBitmap(false, null, url, pageNumber);
            }

            @Override
            public void onSuccess(String filePath, String url, String pageNumber) {
                resultBitmap(true, filePath, url, pageNumber);
            }
        });
        bitmapAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 推送
     * @param status
     * @param url
     * @param sessionId
     */
    private void resultDownload(boolean status, String url, String sessionId) {
        // Message shape: "index" holds the current millis as a string, "action" is
        // "receivePushMessage", and "params" is a one-element array with "type"
        // downloadWhiteBoardPDFComplete, "url", "sessionId" and "status" 1 or 0. url and sessionId
        // are left out when null.
        try {
            String index = "" + System.currentTimeMillis();
            JSONObject object = new JSONObject();
            object.put("index", index);
            object.put("action", "receivePushMessage");
            JSONArray jArray = new JSONArray();

            JSONObject jObject = new JSONObject();
            jObject.put("type", "downloadWhiteBoardPDFComplete");
            if (url != null) {
                jObject.put("url", url);
            }
            if (sessionId != null) {
                jObject.put("sessionId", sessionId);
            }
            if (status) {
                jObject.put("status", 1);
            } else {
                jObject.put("status", 0);
            }
            jArray.put(jObject);
            object.put("params", jArray);

            // When the bridge is not available the message is dropped; nothing is queued or
            // retried.
            Androidmethods androidmethods = WhiteboardFragment.getandroidmethods();
            if (androidmethods != null) {
                String s = object.toString();
                androidmethods.sendwebMessage(s, null, index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 推送
     * @param status
     * @param bitmapPath
     * @param url
     * @param pageNumber
     */
    private void resultBitmap(boolean status, String bitmapPath, String url, String pageNumber) {
        try {
            String index = "" + System.currentTimeMillis();

            JSONObject object = new JSONObject();
            object.put("index", index);
            object.put("action", "receivePushMessage");
            JSONArray jArray = new JSONArray();
            JSONObject jObject = new JSONObject();
            jObject.put("type", "getPDFImageUrlComplete");
            jObject.put("url", url);
            if (sessionId != null) {
                jObject.put("sessionId", sessionId);
            }
            if (status) {
                jObject.put("status", 1);
                jObject.put("imageUrl", "file://" + bitmapPath);
            } else {
                jObject.put("status", 0);
            }
            // Inside params, "index" holds the page number. The outer "index" is the millisecond
            // timestamp that is also passed as sendwebMessage's third argument.
            jObject.put("index", pageNumber);
            jArray.put(jObject);
            object.put("params", jArray);

            Androidmethods androidmethods = WhiteboardFragment.getandroidmethods();
            if (androidmethods != null) {
                String s = object.toString();
                androidmethods.sendwebMessage(s, null, index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
