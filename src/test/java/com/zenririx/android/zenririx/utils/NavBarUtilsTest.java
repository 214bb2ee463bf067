package com.zenririx.android.zenririx.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.zenririx.android.zenririx.BaseActivity.StatusBarMode;
import com.zenririx.android.zenririx.MainActivity;
import com.zenririx.android.zenririx.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class NavBarUtilsTest {
    private static final int BARS = WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
    private static final int LIGHT_NAV = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
    private static final int LIGHT_STATUS = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;

    private void check(StatusBarMode mode, int statusColorRes, int flags, int backgroundRes) {
        Window window = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow();
        window.setStatusBarColor(0x12345678);
        NavBarUtils.colorNavBarAndStatusBar(window, mode);
        Resources res = window.getContext().getResources();
        assertEquals(res.getColor(backgroundRes), window.getNavigationBarColor());
        assertEquals(statusColorRes == 0 ? 0x12345678 : res.getColor(statusColorRes), window.getStatusBarColor());
        assertEquals(flags, window.getDecorView().getSystemUiVisibility());
    }

    @Test
    public void barsPerModeLight() {
        check(StatusBarMode.BLACK, R.color.black, BARS, R.color.screen_background);
        check(StatusBarMode.NORMAL, R.color.screen_background, BARS | LIGHT_STATUS | LIGHT_NAV, R.color.screen_background);
        check(StatusBarMode.TRANSPARENT, 0, BARS | LIGHT_NAV, R.color.screen_background);
    }

    @Test
    public void barsPerModeDark() {
        RuntimeEnvironment.setQualifiers("+night");
        check(StatusBarMode.BLACK, R.color.black, BARS, R.color.screen_background_dark);
        check(StatusBarMode.NORMAL, R.color.screen_background_dark, BARS, R.color.screen_background_dark);
        check(StatusBarMode.TRANSPARENT, 0, BARS, R.color.screen_background_dark);
    }

    @Test
    @Config(qualifiers = "420dpi")
    public void toolbarHeightAt420dpi() {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(147, NavBarUtils.getToolbarHeight(app));
        // a theme without actionBarSize takes the fallback, which must not round 2.625 down to 2
        final Resources.Theme empty = app.getResources().newTheme();
        Context noActionBar = new ContextWrapper(app) {
            @Override
            public Resources.Theme getTheme() {
                return empty;
            }
        };
        assertEquals(147, NavBarUtils.getToolbarHeight(noActionBar));
    }
}
