/*
 * Hosts a web page in a fragment and links it to native code. initView builds the WebView,
 * registers an Androidmethods object as its JavaScript interface and loads startFirstUrl, so
 * setFirstUrl has to be called before the view is created. Three handlers do their work on the
 * main thread: handlerui applies UI requests from MakeWebmethods, handlermsgsend hands outside
 * messages to the page or queues them until onPageFinished sets iswebload, and handlerreload
 * refreshes or re-checks the page. A 20-second timer swaps the loading view for a reload panel,
 * and onResume sends the page a testAlive ping, reloading it if no answer arrives within two
 * seconds.
 */
package quarerio.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONObject;
import com.pritero.quarerio.R;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.y2w.uikit.customcontrols.view.ObservableScrollWebView;
import com.y2w.uikit.utils.StringUtil;
import com.galtavio.utils.Json;

import java.util.ArrayList;
import java.util.List;

import quarerio.base.AppContext;
import quarerio.base.AppData;
import quarerio.service.Androidmethods;
import quarerio.service.Back;
import quarerio.service.MakeWebmethods;
import quarerio.ui.widget.loading.LoadingView;

import org.json.JSONArray;
import org.json.JSONException;

public class WorkFragment extends Fragment {
    private ObservableScrollWebView mWebView;
    private LinearLayout ll_webview, ll_reload;
    private LoadingView progressbar;
    private Androidmethods androidmethods;
    private MakeWebmethods makeWebmethods;

    private Context context;
    private Activity activity;
    /**
     * Static, so it is shared by every WorkFragment and holds whatever the latest newInstance call
     * passed. The value "whiteboard" skips the liveness check in onResume and adds androidmethods
     * to AppData's web-view list.
     */
    private static String openType;
    private String DEFAULT = "default";
    /**
     * False from the start and after each newurl call, and set to true by onPageFinished. While it
     * is false, outgoing messages are queued in waitSendmsg instead of being injected into the
     * page.
     */
    private boolean iswebload = false;    //web是否可发送信息
    /**
     * Messages that arrived before the page finished loading. onPageFinished re-posts them in
     * arrival order, then empties the list.
     */
    private List<String> waitSendmsg = new ArrayList<>();

    /**
     * The page's file-chooser callback that is still pending. onActivityResult answers it for
     * request code 706 and then clears it.
     */
    private ValueCallback<Uri[]> mUploadMessage;

    /**
     * Set by handlerui code 3, emptied by newurl when a new page loads, and created lazily by
     * getMenus.
     */
    private List<Json> menus;
    private RelativeLayout rl_menu_top;
    private ListView lv_menu_top;

    /**
     * Receives codes from MakeWebmethods, which is built with this handler, and from the fragment
     * itself. Code 3 replaces menus, 4 passes a date string to makeWebmethods.sendDate, 5 shows
     * the loaded page, 6 loads a URL in the app, 7 steps back in history and 10 is the load
     * timeout. Any exception, such as an obj of the wrong type, is caught and the message has no
     * effect.
     */
    Handler handlerui = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                if (msg.what == 1) {
                } else if (msg.what == 2) {//改变标题样式color
                    JSONObject data = (JSONObject) msg.obj;
                    if (data != null) {
                        String bgColor = data.getString("bgColor");
                        String color = data.getString("textColor");
                    }
                } else if (msg.what == 3) {//改变右侧菜单
                    // Unchecked cast: the sender must put a List<Json> in obj.
                    menus = (List<Json>) msg.obj;
                } else if (msg.what == 4) {//日历返回的日期
                    String returnDate = (String) msg.obj;
                    makeWebmethods.sendDate(returnDate);
                } else if (msg.what == 5) {//加载成功
                    progressbar.setVisibility(View.GONE);
                    mWebView.setVisibility(View.VISIBLE);
                    ll_reload.setVisibility(View.GONE);
                } else if (msg.what == 6) {//url变更
                    String url = (String) msg.obj;
                    newurl(url);
                } else if (msg.what == 7) {
                    if (mWebView != null && mWebView.canGoBack()) {
                        mWebView.goBack(); // goBack()表示返回WebView的上一页面
                    }
                } else if (msg.what == 10) {
                    // Takes effect only if the loading view is still showing, meaning code 5 did
                    // not arrive within the 20-second delay. For example, a page that never
                    // reports success leaves the user on the reload panel.
                    if (progressbar.getVisibility() == View.VISIBLE) {
                        progressbar.setVisibility(View.INVISIBLE);
                        ll_reload.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * 外网消息传向web界面
     */
    Handler handlermsgsend = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                // Code 1 carries a String. Because both paths run on the main thread, a queued
                // message keeps its place relative to later ones until onPageFinished flushes the
                // queue.
                if (msg.what == 1) {//发送消息
                    if (iswebload) {
                        sendMsgToWeb((String) msg.obj);
                    } else {
                        waitSendmsg.add((String) msg.obj);
                    }
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Code 1 asks the page to refresh itself. Code 2 reloads the WebView only while it is hidden,
     * and checkNetWork posts it when the connection returns. Code 3 is the liveness timeout
     * scheduled by onResume.
     */
    Handler handlerreload = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                reload();
            } else if (msg.what == 2) {
                if (mWebView != null && mWebView.getVisibility() != View.VISIBLE) {
                    mWebView.reload();
                }
            } else if (msg.what == 3) {
                // isAliveTest is still false only if the page did not answer testAlive within the
                // two seconds. The reload is skipped when the loading view or the reload panel is
                // already showing, so a load in progress is not restarted.
                if (!isAliveTest) {
                    if (progressbar.getVisibility() != View.VISIBLE && ll_reload.getVisibility() != View.VISIBLE) {
                        handlerui.sendEmptyMessageDelayed(10, 20 * 1000);
                        ll_reload.setVisibility(View.GONE);
                        progressbar.setVisibility(View.VISIBLE);
                        mWebView.setVisibility(View.GONE);
                        mWebView.loadUrl(startFirstUrl);
                    }
                }
            }
        }
    };
    /**
     * The start page. Its host also decides which links stay inside the app in
     * shouldOverrideUrlLoading.
     */
    String startFirstUrl = "";
    boolean isAliveTest = false;
    /**
     * The last known connection state. Only a change from false to true triggers a reload.
     */
    boolean isnetwork = true;


    public WorkFragment() { // Required empty public constructor
    }

    /**
     * 静态工厂方法，保存打开类型，然后返回新的fragment到调用者；activity和context在创建视图时取所在的activity
     */
    public static WorkFragment newInstance(Activity _activity, Context _context, String _openType) {
        // The bundle stays empty, so openType lives only in the static field and not in the
        // fragment arguments. The activity and context parameters are not stored; onCreateView
        // takes both from getActivity.
        WorkFragment newFragment = new WorkFragment();
        Bundle bundle = new Bundle();
        newFragment.setArguments(bundle);
        openType = _openType;
        return newFragment;
    }

    /**
     * Must be called before onCreateView, because initView loads startFirstUrl right away.
     */
    public void setFirstUrl(String _firstUrl) {
        startFirstUrl = _firstUrl;
    }

    public void setreLoadUrl(String _firstUrl) {
        // Does nothing if the new URL is empty or equal to the current one. It needs the view to
        // exist already, because it touches ll_reload, progressbar and mWebView. Like the initial
        // load, it arms the 20-second timeout and hides the page until code 5 arrives.
        if (!StringUtil.isEmpty(_firstUrl) && !startFirstUrl.equals(_firstUrl)) {
            startFirstUrl = _firstUrl;
            handlerui.sendEmptyMessageDelayed(10, 20 * 1000);
            ll_reload.setVisibility(View.GONE);
            progressbar.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.GONE);
            mWebView.loadUrl(startFirstUrl);
        }
    }

    /**
     * Sends the page a "resize" action with empty params through the same index-tagged protocol
     * that reload and onResume use. Both result callbacks are empty.
     */
    public void resetBody() {
        try {
            // The current time in milliseconds, as a string, serves as the request id that
            // sendwebMessage gets alongside the JSON.
            String index = "" + System.currentTimeMillis();
            org.json.JSONObject jsonObject = new org.json.JSONObject();
            jsonObject.put("index", index);
            jsonObject.put("action", "resize");
            JSONArray params = new JSONArray();
            jsonObject.put("params", params);
            androidmethods.sendwebMessage(jsonObject.toString(), new Back.Result<String>() {
                @Override
                public void onSuccess(String data) {
                }

                @Override
                public void onError(int status, String error) {
                }
            }, index);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        context = getActivity();
        // The WebView is not in this layout; initView creates it and adds it to ll_webview.
        View view = inflater.inflate(R.layout.activity_strongwebview, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onPause() {//失活
        super.onPause();
        if (mWebView != null) {
            // Pauses and resumes the WebView together with the fragment.
            mWebView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWebView != null) {
            mWebView.onResume();
        }
        // The liveness check only runs for pages that are not whiteboards and whose WebView is
        // currently visible.
        if (!StringUtil.isEmpty(openType) && !openType.equals("whiteboard") && mWebView != null && mWebView.getVisibility() == View.VISIBLE) {
            try {
                String index = "" + System.currentTimeMillis();
                org.json.JSONObject jsonObject = new org.json.JSONObject();
                jsonObject.put("index", index);
                jsonObject.put("action", "testAlive");
                // The flag is reset before the timeout is armed, so an answer to an earlier ping
                // cannot count for this one. Code 3 fires 2000 ms later.
                isAliveTest = false;
                handlerreload.sendEmptyMessageDelayed(3, 2000);
                androidmethods.sendwebMessage(jsonObject.toString(), new Back.Result<String>() {
                    @Override
                    public void onSuccess(String data) {
                        isAliveTest = true;
                    }

                    @Override
                    public void onError(int status, String error) {
                    }
                }, index);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 706 is the request code used by onShowFileChooser. The page receives null on cancel or
        // missing data, otherwise a one-element array with the chosen URI. The callback is then
        // cleared so the next chooser starts fresh.
        if (requestCode == 706) {
            if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(data == null || data.getData() == null || resultCode != Activity.RESULT_OK ? null : new Uri[]{data.getData()});
                mUploadMessage = null;
            }
        } else if (requestCode > 700 && requestCode < 800 && makeWebmethods != null) {
            makeWebmethods.activityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (androidmethods != null) {
            // Undoes the whiteboard registration made at the end of initView.
            AppData.getInstance().getWebViewAndroidMethods().remove(androidmethods);
        }
    }

    /**
     * Lets outside code post codes 1 to 3 to handlerreload.
     */
    public Handler gethandlerreload() {
        return handlerreload;
    }

    private void initView(View view) {
        ll_webview = (LinearLayout) view.findViewById(R.id.ll_webview);
        // Built with the application context rather than the hosting activity, and added to the
        // layout in code.
        mWebView = new ObservableScrollWebView(AppContext.getAppContext());
        mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ll_webview.addView(mWebView);
        progressbar = (LoadingView) view.findViewById(R.id.loadView);
        rl_menu_top = (RelativeLayout) view.findViewById(R.id.rl_menu_top);
        lv_menu_top = (ListView) view.findViewById(R.id.lv_menu_top);
        ll_reload = (LinearLayout) view.findViewById(R.id.ll_reload);
        // Initial state: loading view shown, page hidden, and the 20-second timeout armed until
        // code 5 arrives.
        progressbar.setVisibility(View.VISIBLE);
        handlerui.sendEmptyMessageDelayed(10, 20 * 1000);
        mWebView.setVisibility(View.GONE);
        view.findViewById(R.id.toolbarweb).setVisibility(View.GONE);
        Button bt_reload = (Button) view.findViewById(R.id.bt_reload);
        bt_reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Restarts the timeout and loading state. Clearing history means code 7 cannot go
                // back to pages visited before the retry.
                handlerui.sendEmptyMessageDelayed(10, 20 * 1000);
                ll_reload.setVisibility(View.GONE);
                progressbar.setVisibility(View.VISIBLE);
                mWebView.clearHistory();
                mWebView.loadUrl(startFirstUrl);
            }
        });

        // Tapping the menu overlay hides it.
        rl_menu_top.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rl_menu_top.setVisibility(View.GONE);
            }
        });

        // Order matters: MakeWebmethods gets handlerui, and Androidmethods wraps handlermsgsend,
        // makeWebmethods and the WebView. The result is also stored in AppData as the current
        // instance.
        makeWebmethods = new MakeWebmethods(handlerui, context, activity);
        androidmethods = new Androidmethods(handlermsgsend, makeWebmethods, mWebView);
        AppData.getInstance().setAndroidmethods(androidmethods);
        WebSettings webSettings = mWebView.getSettings();
        //设置支持Js
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        ObservableScrollWebView.setWebContentsDebuggingEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // The app cache goes in the app's private "cache" directory.
        String appCachePath = AppContext.getAppContext().getDir("cache", Context.MODE_PRIVATE).getPath();
        mWebView.getSettings().setAppCachePath(appCachePath);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAppCacheEnabled(true);

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Scales the page's 0–100 progress to the activity's 0–10000 range; 50 becomes
                // 5000.
                activity.setProgress(newProgress * 100);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }

            @Override
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {
                // If an earlier chooser is still pending, it is answered with null first, so that
                // page request is not left waiting.
                if (mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(null);
                }
                mUploadMessage = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // Returning true tells the WebView the app is handling the chooser and will call
                // back later.
                startActivityForResult(intent, 706);
                return true;
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {//本站页面转入时在应用内加载
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {//重写父类方法
                // 只有本应用页面所在站点的链接在带原生接口的webview内打开，其它站点交给系统浏览器
                if (!TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(startFirstUrl).getHost())) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                    }
                    return true;
                }
                // Same-host links go through newurl, which resets iswebload and clears menus
                // before loading.
                newurl(url);
                return true;
            }

            /**
             * 证书错误时取消加载
             * @param view
             * @param handler
             * @param error
             */
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }

            /**
             * 页面加载完毕执行js
             * @param view
             * @param url
             */
            @Override
            public void onPageFinished(WebView view, String url) {

                super.onPageFinished(view, url);
                // Queued messages are re-posted to handlermsgsend rather than sent directly. Since
                // iswebload is now true, each one reaches sendMsgToWeb. Clearing the list right
                // after is fine, because each Message already holds its string.
                iswebload = true;
                if (waitSendmsg.size() > 0) {
                    for (int i = 0; i < waitSendmsg.size(); i++) {
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = waitSendmsg.get(i);
                        handlermsgsend.sendMessage(msg);
                    }
                    waitSendmsg.clear();
                }
            }
        });

        // Page scripts reach the bridge under the name "androidmethods".
        mWebView.addJavascriptInterface(androidmethods, "androidmethods");
        mWebView.loadUrl(startFirstUrl);
        // Only whiteboard fragments join AppData's web-view list; onDestroy removes them again.
        if (!StringUtil.isEmpty(openType) && openType.equals("whiteboard")) {
            AppData.getInstance().getWebViewAndroidMethods().add(androidmethods);
        }
    }

    /**
     * 外界发送消息到web界面
     *
     * @param msg
     */
    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    public void sendMsgToWeb(String msg) {
        //因为json数据中有\"这种类型数据传递到js方法中,会自动把\“转义为"造成解析失败
        msg = msg.replace("\\", "\\\\").replace("\"", "\\\"");
        // Backslashes are doubled first so the quote escapes added next are not doubled again. For
        // example, {"a":"b"} becomes onmessage("{\"a\":\"b\"}").
        String sendmsg = "javascript:" + "onmessage(\"" + msg + "\")";
        // The generated script is recorded through AppData.setLogDate before it is run.
        AppData.getInstance().setLogDate(sendmsg);
        mWebView.loadUrl(sendmsg);
    }

    /**
     * 更新webview
     */
    public void reload() {
        // Builds the same index/action/params message as resetBody with the "refresh" action.
        // Nothing is sent before initView has created androidmethods.
        String index = "" + System.currentTimeMillis();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("index", index);
        jsonObject.put("action", "refresh");
        com.alibaba.fastjson.JSONArray params = new com.alibaba.fastjson.JSONArray();
        jsonObject.put("params", params);
        if (androidmethods != null) {
            androidmethods.sendwebMessage(jsonObject.toJSONString(), new Back.Result<String>() {
                @Override
                public void onSuccess(String data) {
                }

                @Override
                public void onError(int status, String error) {
                }
            }, index);
        }
    }

    /**
     * 在应用内加载页面
     *
     * @param url
     */

    private void newurl(String url) {
        // Messages queue again until onPageFinished, and the menus of the previous page are
        // discarded.
        iswebload = false;
        mWebView.loadUrl(url);
        if (menus != null && menus.size() > 0) {
            menus.clear();
        }
    }

    public List<Json> getMenus() {
        // Never returns null. The caller gets the live list, which newurl and handlerui code 3 may
        // clear or replace.
        if (menus == null)
            menus = new ArrayList<>();
        return menus;
    }

    public MakeWebmethods getMakeWebmethods() {
        return makeWebmethods;
    }

    public Androidmethods getandroidmethods() {
        return androidmethods;
    }

    /**
     * Afterwards mWebView is null. setreLoadUrl and sendMsgToWeb use it without a null check, so
     * callers must not invoke them after this.
     */
    public void cleanWebView() {
        if (mWebView != null) {
            mWebView.clearHistory();
            mWebView.removeAllViews();
            mWebView.destroy();
            ll_webview.removeView(mWebView);
            mWebView = null;
        }
    }

    /**
     * 重新获取焦点
     */
    public void reGetFocus() {

        if (mWebView != null) mWebView.requestFocus();
    }

    /**
     * Only a change from disconnected to connected posts code 2. For example, a null info sets
     * isnetwork to false, and the next connected call reloads the page if it is hidden.
     */
    public void checkNetWork(NetworkInfo netWorkInfo) {
        try {
            if (netWorkInfo != null && netWorkInfo.isConnected()) {
                if (!isnetwork) {
                    handlerreload.sendEmptyMessage(2);
                }
                isnetwork = true;
            } else {
                isnetwork = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
