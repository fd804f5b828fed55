/*
 * Hosts one WebView built in code and switches between three views of the layout: a loading view,
 * the page and a reload panel. load() clears the failure flag, shows the spinner and starts the
 * URL. The WebViewClient sets the flag on an error and, when the page finishes, shows either the
 * page or the reload panel. Subclasses choose the URL by overriding pageUrl(), which onCreate
 * calls after the action bar is set up and before the first load.
 */
package quarerio.ui.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritero.quarerio.R;

/**
 * A web page (extra "webUrl") under the app's bar, titled by the page; it shows a reload button
 * when the page fails to load. Back goes back through the pages first.
 */
public class StrongWebViewActivity extends Activity {
    /**
     * Created in onCreate instead of being inflated, added to the ll_webview container, and
     * destroyed in onDestroy.
     */
    private WebView mWebView;
    private View progressbar;
    private View ll_reload;
    private TextView texttitle;
    private String webUrl;
    /**
     * Set by onReceivedError during a load and read in onPageFinished; load() clears it so each
     * retry starts unflagged.
     */
    private boolean loadFailed;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_strongwebview);
        initActionBar();
        webUrl = pageUrl();
        // The layout's own toolbar is hidden, because the action bar set up above carries the
        // title.
        findViewById(R.id.toolbarweb).setVisibility(View.GONE);
        progressbar = findViewById(R.id.loadView);
        ll_reload = findViewById(R.id.ll_reload);

        mWebView = new WebView(this);
        mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((LinearLayout) findViewById(R.id.ll_webview)).addView(mWebView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Each title the page reports replaces the bar's text.
                texttitle.setText(title);
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // This only sets the flag; which view shows is decided when the page finishes.
                loadFailed = true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressbar.setVisibility(View.GONE);
                // A load that reported any error shows the reload panel in place of the page, even
                // though the page still finishes.
                ll_reload.setVisibility(loadFailed ? View.VISIBLE : View.GONE);
                mWebView.setVisibility(loadFailed ? View.GONE : View.VISIBLE);
            }
        });
        findViewById(R.id.bt_reload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                load();
            }
        });
        load();
    }

    /** The page to show: the extra "webUrl". */
    protected String pageUrl() {
        // getStringExtra gives null when the extra is absent.
        return getIntent().getStringExtra("webUrl");
    }

    private void load() {
        // The flag is cleared before loadUrl, so an error from the previous try does not hide the
        // new page.
        loadFailed = false;
        ll_reload.setVisibility(View.GONE);
        progressbar.setVisibility(View.VISIBLE);
        mWebView.loadUrl(webUrl);
    }

    private void initActionBar() {
        ActionBar actionbar = getActionBar();
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setCustomView(R.layout.actionbar_chat);
        texttitle = (TextView) actionbar.getCustomView().findViewById(R.id.text_title);
        actionbar.getCustomView().findViewById(R.id.left_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close ends the activity at once, unlike Back, which first steps back through the
                // page history.
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView was created with this activity as its context, so it is destroyed here
        // before the activity goes.
        mWebView.destroy();
        super.onDestroy();
    }
}
