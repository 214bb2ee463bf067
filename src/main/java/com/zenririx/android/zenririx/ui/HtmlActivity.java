/*
 * Opens the URL passed in the intent in a full-screen WebView built in code.
 */
package com.zenririx.android.zenririx.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenririx.android.zenririx.BaseActivity;

/**
 * Shows a web page inside the app.
 */
public class HtmlActivity extends BaseActivity {
    static final String EXTRA_URL = "EXTRA_URL";

    public static void startActivityForUrl(Context context, String url) {
        Intent intent = new Intent(context, HtmlActivity.class);
        intent.putExtra(EXTRA_URL, url);
        // Starting an activity from a context that is not an Activity, such as the application,
        // needs the new-task flag.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // With a WebViewClient set, followed links load inside this WebView instead of leaving the
        // app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
