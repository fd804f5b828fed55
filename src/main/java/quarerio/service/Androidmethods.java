package quarerio.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.JavascriptInterface;

import com.tencent.smtt.sdk.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The bridge between the app and its web pages, registered on the web view as "androidmethods".
 * Messages to the page are JSON {index, action, params}; sendwebMessage hands them to the
 * fragment's send handler (message 1), which calls the page's onmessage. The page calls
 * postMessage with JSON of the same shape: a message whose index matches one sent here is the
 * answer to it and goes to that message's callback ("error" in it means it failed); any other
 * message is a request of the page, which MakeWebmethods carries out.
 */
public class Androidmethods {
    private final Handler sendHandler;
    private final MakeWebmethods makeWebmethods;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Back.Result<String>> waiting = new HashMap<String, Back.Result<String>>();

    public Androidmethods(Handler sendHandler, MakeWebmethods makeWebmethods, WebView webView) {
        this.sendHandler = sendHandler;
        this.makeWebmethods = makeWebmethods;
        makeWebmethods.setAndroidmethods(this);
    }

    /** Sends json to the page; the page's answer with the same index goes to result (may be null). */
    public void sendwebMessage(String json, Back.Result<String> result, String index) {
        if (result != null && index != null) {
            synchronized (waiting) {
                waiting.put(index, result);
            }
        }
        Message msg = new Message();
        msg.what = 1;
        msg.obj = json;
        sendHandler.sendMessage(msg);
    }

    /** Called by the page with an answer or a request. */
    @JavascriptInterface
    public void postMessage(final String json) {
        final JSONObject message;
        try {
            message = new JSONObject(json);
        } catch (JSONException e) {
            return;
        }
        final Back.Result<String> result;
        synchronized (waiting) {
            result = waiting.remove(message.optString("index"));
        }
        if (result == null) {
            makeWebmethods.make(message);
            return;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                String error = message.optString("error");
                if (error.isEmpty()) {
                    result.onSuccess(json);
                } else {
                    result.onError(message.optInt("code", -1), error);
                }
            }
        });
    }
}
