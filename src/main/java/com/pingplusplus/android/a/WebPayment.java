/*
 * Loads a payment charge's web page and lets that page pick images from the device. The result
 * override reads the charge's channel and credential, takes the page URL from the credential and
 * passes it to the inherited loader. The setup override installs a web client and a chrome client:
 * closing the page window destroys it and triggers back navigation, and a file-chooser request
 * opens the system image picker.
 */
package com.pingplusplus.android.a;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.Objects;

import org.json.JSONObject;

public class WebPayment extends com.pingplusplus.android.j {

    boolean enabled = true;

    public WebPayment(Activity activity, JSONObject charge) {
        super(activity, charge);
    }


    @Override
    protected void a() {
        a.setWebViewClient(new f(this, Objects.requireNonNull(a)));

        //这个用于Html choose file支持
        a.setWebChromeClient(Objects.requireNonNull(a).new a_2(){

            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                window.destroy();
                //系统返回
                WebPayment.this.b.onBackPressed();
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams params) {
                // Returning true makes the app responsible for later answering the stored callback
                // with the picked URIs.
                WebPayment.this.a(filePathCallback);
                return true;
            }
        });
    }

    @Override
    protected void a(JSONObject result) {
        h = result.optString("channel");
        JSONObject credential = result.optJSONObject("credential");
        // For channel "x_wap" the URL is the credential's string under "x_wap"; for "qgbc_wap" it
        // is the nested object's "url".
        if (!"qgbc_wap".equals(h)) {
            c = credential.optString(h);
        } else {
            JSONObject o = credential.optJSONObject(h);
            c = o.optString("url");
        }
        a(c, null);
    }

    private void a(ValueCallback<Uri[]> filePathCallback){
        // The callback is stored so the picker's result can be passed back to the page.
        k = filePathCallback;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        Intent chooser = new Intent(Intent.ACTION_CHOOSER);
        chooser.putExtra(Intent.EXTRA_INTENT, i);
        chooser.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
        // The picker's result comes back to the activity with request code 2.
        b.startActivityForResult(chooser, 2);
    }

}
