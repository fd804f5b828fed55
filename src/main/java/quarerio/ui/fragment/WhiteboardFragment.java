/*
 * Hosts a web page in a WebView built in code and connects it to native code through an
 * Androidmethods bridge and a MakeWebmethods helper, both kept in static fields and registered
 * with AppData. The URL set by setFirstUrl is loaded once in initView, so it must be set before
 * the view is created. Three Handlers run work on the main thread: handlerui switches between the
 * spinner, page and reload panel and drives navigation, handlermsgsend delivers strings to the
 * page's onmessage function and queues them until onPageFinished, and handlerreload takes reload
 * requests from outside through gethandlerreload. Every fresh load arms a 20-second timeout that
 * swaps a still-visible spinner for the reload panel. onDestroy drops this instance's bridge from
 * the global list and clears the statics only while they still belong to it.
 */
package quarerio.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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

public class WhiteboardFragment extends Fragment{
    public Activity activity;
    public Context context;
    /**
     * Shared by all instances and overwritten by each initView, so the static getters return the
     * bridge of the fragment whose view was created last.
     */
    private static Androidmethods androidmethods;
    /**
     * Kept per instance because a later fragment may replace the static field before this one is
     * destroyed.
     */
    private Androidmethods ownAndroidmethods;// 本实例的接口，销毁时从全局列表移除的是它
    private LinearLayout ll_webview;// 用于添加webview
    private ObservableScrollWebView mWebView;
    private LoadingView progressbar;
    /**
     * Set by newInstance rather than stored in the arguments Bundle, so it holds the last value
     * passed; initView reads it to decide whether to join the global list.
     */
    private static String openType;// whiteboard 为开启白板

    /**
     * The page's pending file-chooser callback, held from onShowFileChooser until onActivityResult
     * with request code 706; only one is tracked at a time.
     */
    private ValueCallback<Uri[]> mUploadMessage;


    private static MakeWebmethods makeWebmethods;
    private RelativeLayout rl_menu_top;
    private ListView lv_menu_top;
    private List<Json> menus;
    private String DEFAULT="default";

    private String urlScript;
    /**
     * Set true in onPageFinished and false in newurl; handlermsgsend checks it to choose between
     * sending now and queuing.
     */
    private boolean iswebload = false;// web是否已加载完毕
    /**
     * Messages that arrived while a page was loading, flushed in arrival order by onPageFinished.
     */
    private List<String> waitSendmsg = new ArrayList<String>();
    /**
     * Set true before each fresh load of startFirstUrl and cleared by the next onPageFinished.
     */
    private boolean isFirstLoad = true;
    private LinearLayout ll_reload;


    /**
     * The activity and context arguments are not stored, and the Bundle is empty; only the open
     * type is kept, in the static field.
     */
    public static WhiteboardFragment newInstance(Activity _activity, Context _context, String _openType) {
        WhiteboardFragment newFragment = new WhiteboardFragment();

        Bundle bundle = new Bundle();
        newFragment.setArguments(bundle);
        openType = _openType;
        return newFragment;
    }

    /**
     * 接收提醒消息的消息处理handler
     */
    Handler handlerui = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                // The catch below swallows any exception raised by these branches.
                if (msg.what == 1) {

                } else if (msg.what == 2) {
                    JSONObject json = (JSONObject) msg.obj;
                    if (json != null) {
                        String bgColor = json.getString("bgColor");
                        String textColor = json.getString("textColor");
                    }

                } else if (msg.what == 3) {
                    // Replaces the menu list with the one carried by the message; newurl empties
                    // it and getMenus returns it.
                    menus = (List<Json>) msg.obj;
                } else if (msg.what == 4) {
                    String data = (String) msg.obj;
                    // Passes the string to the static MakeWebmethods instance.
                    makeWebmethods.sendDate(data);

                } else if (msg.what == 5) {// 正常打开webView
                    progressbar.setVisibility(View.GONE);
                    mWebView.setVisibility(View.VISIBLE);
                    ll_reload.setVisibility(View.GONE);
                } else if (msg.what == 6) {
                    newurl((String) msg.obj);
                } else if (msg.what == 7) {

                    if (mWebView != null && mWebView.canGoBack())// ==查找之前浏览过的页面
                    {

                        mWebView.goBack();

                    }
                } else if (msg.what == 10) {

                    // Timeout sent 20 seconds after a load starts; it acts only if the spinner is
                    // still showing, meaning message 5 never revealed the page, and then offers
                    // the reload panel.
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
     * 向webview发送消息的消息处理handler
     */
    Handler handlermsgsend = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                if (msg.what == 1) {
                    // Before onPageFinished the page's onmessage may not exist yet, so the string
                    // is held in waitSendmsg instead.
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
     * 网络重连消息处理handler
     */
    Handler handlerreload = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                // Asks the page itself to refresh through a "refresh" action rather than reloading
                // the WebView.
                reload();
            } else if (msg.what == 2) {// 网络重连刷新
                // Reloads only a page that never became visible; a page already showing is left
                // alone after a reconnect.
                if (mWebView.getVisibility() != View.VISIBLE) {
                    mWebView.reload();
                }
            }
            else if(msg.what==3)
            {
                // Restarts from startFirstUrl only when nothing is loading and the reload panel is
                // not offered, so repeated requests during a load are ignored.
                if(!isAliveTest&&progressbar.getVisibility()!=View.VISIBLE&&ll_reload.getVisibility()!=View.VISIBLE)
                {
                    handlerui.sendEmptyMessageDelayed(10, 20 * 1000);
                    ll_reload.setVisibility(View.GONE);
                    progressbar.setVisibility(View.VISIBLE);
                    mWebView.setVisibility(View.INVISIBLE);
                    isFirstLoad = true;
                    mWebView.loadUrl(startFirstUrl);
                }
            }
        }

    };

    // 首次加载的url
    String startFirstUrl = "";
    boolean isAliveTest=false;
    /**
     * Must be called before onCreateView, because initView loads this URL once; later changes go
     * through setreLoadUrl.
     */
    public void setFirstUrl(String url) {

        startFirstUrl = url;

    }
    public void setreLoadUrl(String url)
    {
        // An empty URL or the one already loaded is ignored; otherwise the view returns to its
        // loading state with a new timeout before loading. The views must already exist.
        if(!StringUtil.isEmpty(url))
        {
            if(!startFirstUrl.equals(url)) {
                startFirstUrl=url;
                handlerui.sendEmptyMessageDelayed(10, 20 * 1000);
                ll_reload.setVisibility(View.GONE);
                progressbar.setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.INVISIBLE);
                isFirstLoad = true;
                mWebView.loadUrl(startFirstUrl);
            }
        }
    }


    public void resetBody(){
        try {
            // The current time in milliseconds doubles as the message index and is passed again as
            // the last argument of sendwebMessage.
            String index = System.currentTimeMillis()+"";
            // Builds {"index":..., "action":"resize", "params":[]}; both callbacks ignore the
            // result.
            org.json.JSONObject jsonObject=new org.json.JSONObject();
            jsonObject.put("index",index);
            jsonObject.put("action","resize");
            JSONArray params=new JSONArray();
            jsonObject.put("params",params);
            androidmethods.sendwebMessage(jsonObject.toString(), new Back.Result<String>() {
                @Override
                public void onSuccess(String s) {

                }

                @Override
                public void onError(int i, String s) {

                }
            },index);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // ====webView生命周期
    boolean isnetwork = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Both fields hold the host activity; they must be set before initView, which hands them
        // to MakeWebmethods.
        activity = getActivity();
        context = getActivity();
        View view = inflater.inflate(R.layout.activity_strongwebview, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Null after cleanWebView, hence the check in both lifecycle methods.
        if (mWebView != null) {
            mWebView.onResume();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        if (mWebView != null) {
            mWebView.onPause();
        }


    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // 706 is the code used by onShowFileChooser; a cancelled pick or missing data answers null
        // so the page's chooser is completed rather than left pending.
        if (requestCode == 706) {
            if (mUploadMessage != null) {
                if (data == null || data.getData() == null) {
                    mUploadMessage.onReceiveValue(null);
                    mUploadMessage = null;
                } else {
                    Uri uri = null;
                    // With data present but a result other than RESULT_OK, uri stays null and the
                    // page receives a one-element array holding null.
                    if (data != null && resultCode == Activity.RESULT_OK) {
                        uri = data.getData();

                    }
                    mUploadMessage.onReceiveValue(new Uri[]{uri});
                    mUploadMessage = null;
                }

            }
        } else if (requestCode > 700 && requestCode < 800) {
            if (makeWebmethods != null) {
                makeWebmethods.activityResult(requestCode, resultCode, data);

            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(ownAndroidmethods!=null)
        {
            AppData.getInstance().getWebViewAndroidMethods().remove(ownAndroidmethods);
        }
        // If a later fragment has already replaced the statics, they are left for that fragment.
        if (androidmethods == ownAndroidmethods) {// 静态接口仍是本实例的，放开已销毁的activity和webview
            androidmethods = null;
            makeWebmethods = null;
        }

    }
    public Handler gethandlerreload()
    {
        return handlerreload;
    }
    private void initView(View view) {
        ll_webview = (LinearLayout) view.findViewById(R.id.ll_webview);
        // Built with the application context and added to ll_webview in code, so cleanWebView can
        // detach and destroy it.
        mWebView = new ObservableScrollWebView(AppContext.getAppContext());
        mWebView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        ll_webview.addView(mWebView);
        progressbar = (LoadingView) view.findViewById(R.id.loadView);
        rl_menu_top = (RelativeLayout) view.findViewById(R.id.rl_menu_top);
        lv_menu_top = (ListView) view.findViewById(R.id.lv_menu_top);
        ll_reload = (LinearLayout) view.findViewById(R.id.ll_reload);
        // The page starts hidden behind the spinner until message 5 reveals it or the 20-second
        // timeout shows the reload panel.
        progressbar.setVisibility(View.VISIBLE);
        handlerui.sendEmptyMessageDelayed(10, 20 * 1000);
        mWebView.setVisibility(View.INVISIBLE);
        view.findViewById(R.id.toolbarweb).setVisibility(View.GONE);
        Button bt_reload = (Button) view.findViewById(R.id.bt_reload);
        bt_reload.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                handlerui.sendEmptyMessageDelayed(10, 20 * 1000);
                ll_reload.setVisibility(View.GONE);
                progressbar.setVisibility(View.VISIBLE);

                // Clearing history means later back navigation through message 7 stops at the
                // restarted page.
                mWebView.clearHistory();
                isFirstLoad = true;

                mWebView.loadUrl(startFirstUrl);

            }
        });
        rl_menu_top.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                rl_menu_top.setVisibility(View.GONE);
            }
        });
        // Both objects must exist before addJavascriptInterface and the first load below; creating
        // them here replaces any earlier instance's statics.
        makeWebmethods = new MakeWebmethods(handlerui, context, activity);
        androidmethods = new Androidmethods(handlermsgsend, makeWebmethods, this.mWebView);
        ownAndroidmethods = androidmethods;
        AppData.getInstance().setAndroidmethods(androidmethods);
        WebSettings webSettings = this.mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        ObservableScrollWebView.setWebContentsDebuggingEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        String appCachePath = AppContext.getAppContext().getDir("cache", Context.MODE_PRIVATE).getPath();
        mWebView.getSettings().setAppCachePath(appCachePath);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAppCacheEnabled(true);

        mWebView.setWebChromeClient(new WebChromeClient() {

            public void onProgressChanged(WebView view, int newProgress) {

                // Scales the WebView's 0–100 progress to the activity's 0–10000 range, for example
                // 50 becomes 5000.
                activity.setProgress(newProgress * 100);
            }

            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);

            }

            @Override
            public boolean onShowFileChooser(WebView webView,
                                             ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // Any earlier callback is answered with null first so the page is not left waiting
                // on it.
                if (mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(null);
                }
                mUploadMessage = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intent, 706);
                return true;
            }
        });
        this.mWebView.setWebViewClient(new WebViewClient() {


            // For example, with startFirstUrl on host a.example, a link to a.example/page goes
            // through newurl while one to b.example opens outside; both branches return true, so
            // the WebView never navigates on its own, and a link no activity can open is dropped.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 只有本应用页面所在站点的链接在带原生接口的webview内打开，其它站点交给系统浏览器
                if (!TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(startFirstUrl).getHost())) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                    }
                    return true;
                }
                newurl(url);
                return true;
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                // Every SSL error cancels the load; no certificate is accepted here.
                sslErrorHandler.cancel();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Queued strings are re-posted through handlermsgsend; since iswebload is now true
                // they are sent rather than queued again, and the handler keeps their order.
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

                if (isFirstLoad) {
                    isFirstLoad = false;
                }

            }
        });
        // Page scripts reach the bridge through the global name "androidmethods".
        this.mWebView.addJavascriptInterface(androidmethods, "androidmethods");
        this.mWebView.loadUrl(startFirstUrl);

        // Only "whiteboard" instances join the global list that onDestroy removes them from.
        if (!StringUtil.isEmpty(openType))
        {
            if(openType.equals("whiteboard"))
            {
                AppData.getInstance().getWebViewAndroidMethods().add(androidmethods);
            }
        }

    }




    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    public void sendMsgToWeb(String msg) {
        // Backslashes are escaped before quotes so the added escapes are not doubled; for example
        // a"b\c becomes javascript:onmessage("a\"b\\c"). The script is logged through AppData
        // before loading.
        String sendmsg = "javascript:onmessage(\"" + msg.replace("\\", "\\\\").replace("\"", "\\\"") + "\")";
        AppData.getInstance().setLogDate(sendmsg);
        try {
            mWebView.loadUrl(sendmsg);
        } catch (Exception e) {
            e.getMessage();
        }
    }

    // 重新加载
    public void reload() {
        // Builds {"index":..., "action":"refresh", "params":[]}, the same shape as resetBody but
        // with a different action; nothing is sent once onDestroy has cleared the static bridge.
        String index = System.currentTimeMillis() + "";
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("index", index);
        jsonObject.put("action", "refresh");
        com.alibaba.fastjson.JSONArray params = new com.alibaba.fastjson.JSONArray();
        jsonObject.put("params", params);
        if(androidmethods!=null) {
            androidmethods.sendwebMessage(jsonObject.toJSONString(), new Back.Result<String>() {
                @Override
                public void onSuccess(String o) {

                }

                @Override
                public void onError(int i, String s) {

                }
            }, index);
        }
    }

    // 唤起新的web
    private void newurl(String url) {
        // Marks the page as not loaded so messages queue until the new page finishes, and drops
        // menus that belonged to the old page.
        iswebload = false;
        mWebView.loadUrl(url);
        if (menus != null && menus.size() > 0) {
            menus.clear();
        }

    }


    public List<Json> getMenus() {
        // Created lazily so callers never get null; the list returned is the same object message 3
        // replaces and newurl clears.
        if (menus == null) {
            menus = new ArrayList<Json>();
        }
        return menus;
    }
    public static MakeWebmethods getMakeWebmethods() {
        return makeWebmethods;
    }

    public static Androidmethods getandroidmethods() {
        return androidmethods;
    }
    public void cleanWebView() {

        // Destroys and detaches the WebView; afterwards mWebView is null and the lifecycle methods
        // skip it.
        if (mWebView != null) {
            mWebView.clearHistory();
            mWebView.removeAllViews();
            mWebView.destroy();
            ll_webview.removeView(mWebView);
            mWebView = null;
        }

    }
    /**
     * 网络连接状态的改变
     */
    public void checkNetWork(NetworkInfo networkInfo) {

        try {
            if (networkInfo != null && networkInfo.isConnected()) {
                // Acts only on a change from disconnected to connected: isnetwork starts true, so
                // the first connected report does nothing, while a drop followed by a reconnect
                // sends message 2, which reloads only a hidden page.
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
