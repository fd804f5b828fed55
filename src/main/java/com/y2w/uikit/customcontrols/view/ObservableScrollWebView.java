package com.y2w.uikit.customcontrols.view;

import android.content.Context;

import com.tencent.smtt.sdk.WebView;

/**
 * The web view the whiteboard and work pages run in: the X5 WebView, created in code.
 */
public class ObservableScrollWebView extends WebView {

    public ObservableScrollWebView(Context context) {
        super(context);
    }
}
