package com.zenririx.android.zenririx;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zenririx.android.zenririx.utils.NavBarUtils;

/**
 * Base of the app's screens: colours the status and navigation bars for the screen's mode.
 */
public class BaseActivity extends AppCompatActivity {

    public enum StatusBarMode {
        BLACK, NORMAL, TRANSPARENT
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NavBarUtils.colorNavBarAndStatusBar(getWindow(), getStatusBarMode());
    }

    protected StatusBarMode getStatusBarMode() {
        return StatusBarMode.NORMAL;
    }
}
