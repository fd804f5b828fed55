package quarerio.ui.activity;

/**
 * A web page given by the Bundle "url", shown as StrongWebViewActivity shows its "webUrl".
 */
public class WebViewActivity extends StrongWebViewActivity {

    @Override
    protected String pageUrl() {
        return getIntent().getExtras().getString("url");
    }
}
