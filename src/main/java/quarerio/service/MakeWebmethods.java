package quarerio.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.galtavio.utils.Json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quarerio.common.ChooseDateDialog;

/**
 * Carries out what a web page asks of the app (its JSON {index, action, params} through
 * Androidmethods.postMessage). Screen changes go to the fragment's ui handler: "setTitleColor"
 * (message 2, params[0] {bgColor, textColor}), "setMenus" (3, params: the menu items), "loaded"
 * (5, the page is ready), "openUrl" (6, params[0]), "goBack" (7). "chooseDate" (params[0] the
 * current "yyyy-MM-dd HH:mm") shows the date picker, whose message 4 comes back through
 * sendDate; "chooseFile" (params[0] a MIME type) opens a file picker with request code 701,
 * whose result comes back through activityResult. Both answer the page with its request's index
 * and the result in params.
 */
public class MakeWebmethods {
    private static final int REQUEST_CHOOSE_FILE = 701;

    private final Handler uiHandler;
    private final Activity activity;
    private Androidmethods androidmethods;
    private String dateIndex;
    private final Map<Integer, String> activityIndex = new HashMap<Integer, String>();

    public MakeWebmethods(Handler uiHandler, Context context, Activity activity) {
        this.uiHandler = uiHandler;
        this.activity = activity;
    }

    void setAndroidmethods(Androidmethods androidmethods) {
        this.androidmethods = androidmethods;
    }

    /** A request of the page; runs on the web view's bridge thread. */
    void make(JSONObject request) {
        final String index = request.optString("index");
        String action = request.optString("action");
        JSONArray params = request.optJSONArray("params");
        if (params == null) {
            params = new JSONArray();
        }
        if (action.equals("setTitleColor")) {
            JSONObject colors = params.optJSONObject(0);
            send(2, colors == null ? null : JSON.parseObject(colors.toString()));
        } else if (action.equals("setMenus")) {
            List<Json> menus = new ArrayList<Json>();
            for (int i = 0; i < params.length(); i++) {
                JSONObject item = params.optJSONObject(i);
                if (item != null) {
                    menus.add(new Json(item.toString()));
                }
            }
            send(3, menus);
        } else if (action.equals("loaded")) {
            send(5, null);
        } else if (action.equals("openUrl")) {
            send(6, params.optString(0));
        } else if (action.equals("goBack")) {
            send(7, null);
        } else if (action.equals("chooseDate")) {
            dateIndex = index;
            final String current = params.optString(0);
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    new ChooseDateDialog().showDialog(activity, true, current, uiHandler);
                }
            });
        } else if (action.equals("chooseFile")) {
            final String type = params.optString(0, "*/*");
            activityIndex.put(REQUEST_CHOOSE_FILE, index);
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType(type.isEmpty() ? "*/*" : type);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    activity.startActivityForResult(intent, REQUEST_CHOOSE_FILE);
                }
            });
        }
    }

    /** The date the picker gave (message 4), answered to the page's "chooseDate". */
    public void sendDate(String date) {
        if (dateIndex != null) {
            answer(dateIndex, "chooseDate", date);
            dateIndex = null;
        }
    }

    /** A result of an activity this class started; "" when nothing was chosen. */
    public void activityResult(int requestCode, int resultCode, Intent data) {
        String index = activityIndex.remove(requestCode);
        if (index == null) {
            return;
        }
        String uri = resultCode == Activity.RESULT_OK && data != null && data.getData() != null
                ? data.getData().toString() : "";
        answer(index, "chooseFile", uri);
    }

    private void answer(String index, String action, String value) {
        if (androidmethods == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("index", index);
            json.put("action", action);
            json.put("params", new JSONArray().put(value));
            androidmethods.sendwebMessage(json.toString(), null, index);
        } catch (JSONException e) {
            // put with a String key and value does not throw
        }
    }

    private void send(int what, Object obj) {
        Message msg = new Message();
        msg.what = what;
        msg.obj = obj;
        uiHandler.sendMessage(msg);
    }
}
