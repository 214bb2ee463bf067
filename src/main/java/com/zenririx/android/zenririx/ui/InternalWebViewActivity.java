package com.zenririx.android.zenririx.ui;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.zenririx.android.zenririx.BaseActivity;

/**
 * The in-app browser: the page and every link followed from it stay in this WebView.
 */
public class InternalWebViewActivity extends BaseActivity {
    private static final String EXTRA_URL = "EXTRA_URL";

    public static void start(AppCompatActivity activity, String url) {
        Intent intent = new Intent(activity, InternalWebViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
