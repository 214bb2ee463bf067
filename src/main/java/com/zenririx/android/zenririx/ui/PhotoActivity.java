/*
 * Shows one image full-screen. Callers build the intent with either a file path or a URL, and
 * onCreate decodes the file directly or lets Glide fetch the URL into a centered ImageView.
 */
package com.zenririx.android.zenririx.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.zenririx.android.zenririx.BaseActivity;

/**
 * Shows one image, from a downloaded file or from its URL.
 */
public class PhotoActivity extends BaseActivity {
    private static final String EXTRA_FILE = "EXTRA_FILE";
    private static final String EXTRA_URL = "EXTRA_URL";

    public static Intent getIntentForFile(Context context, String path) {
        Intent intent = new Intent(context, PhotoActivity.class);
        intent.putExtra(EXTRA_FILE, path);
        return intent;
    }

    public static Intent getIntentForUrl(Context context, String url) {
        Intent intent = new Intent(context, PhotoActivity.class);
        intent.putExtra(EXTRA_URL, url);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        setContentView(imageView);

        // A file path takes priority, and the URL extra is read only when no path was given.
        String path = getIntent().getStringExtra(EXTRA_FILE);
        if (path != null) {
            // Decodes the whole file at full size on the main thread. If the file cannot be
            // decoded, decodeFile returns null and the view stays empty.
            imageView.setImageBitmap(BitmapFactory.decodeFile(path));
        } else {
            Glide.with(this).load(getIntent().getStringExtra(EXTRA_URL)).into(imageView);
        }
    }

    @Override
    protected StatusBarMode getStatusBarMode() {
        return StatusBarMode.BLACK;
    }
}
