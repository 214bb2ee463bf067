package com.zenririx.android.zenririx.ui;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The in-app browser: the page and every link followed from it stay in HtmlActivity's WebView.
 */
public class InternalWebViewActivity extends HtmlActivity {

    public static void start(AppCompatActivity activity, String url) {
        Intent intent = new Intent(activity, InternalWebViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        activity.startActivity(intent);
    }
}
