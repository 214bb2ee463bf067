/*
 * Colors the system bars to match the app theme and resolves the toolbar height.
 * colorNavBarAndStatusBar acts only on Android 8.0 (API 26) and later and does nothing below that.
 * The navigation bar always gets the screen background color. The mode decides the status bar
 * color and which light-bar flags are set. Light-bar flags, which request dark icons, are set only
 * when dark mode is off.
 */
package com.zenririx.android.zenririx.utils;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.zenririx.android.zenririx.BaseActivity;
import com.zenririx.android.zenririx.BaseApplication;
import com.zenririx.android.zenririx.R;

public class NavBarUtils {

    /**
     * setSystemUiVisibility replaces the whole flag set, so each branch passes every flag it
     * needs. BLACK mode sets no light-bar flag, keeping light icons over the black status bar.
     */
    public static void colorNavBarAndStatusBar(Window window, BaseActivity.StatusBarMode mode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            View decor = window.getDecorView();
            window.setNavigationBarColor(BaseApplication.getInstance().getColoringUtils().getScreenBackgroundColor());
            if (mode == BaseActivity.StatusBarMode.BLACK) {
                window.setStatusBarColor(decor.getContext().getResources().getColor(R.color.black));
                decor.setSystemUiVisibility(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            } else {
                // NORMAL paints the status bar with the screen background. TRANSPARENT leaves the
                // status bar color as it is.
                if (mode == BaseActivity.StatusBarMode.NORMAL) {
                    window.setStatusBarColor(BaseApplication.getInstance().getColoringUtils().getScreenBackgroundColor());
                }
                // TRANSPARENT requests dark icons only on the navigation bar. Every other
                // non-BLACK mode, including NORMAL, requests dark icons on both bars.
                if (mode == BaseActivity.StatusBarMode.TRANSPARENT) {
                    if (BaseApplication.getInstance().isDarkModeActive()) {
                        decor.setSystemUiVisibility(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    } else {
                        decor.setSystemUiVisibility(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                    }
                } else {
                    if (BaseApplication.getInstance().isDarkModeActive()) {
                        decor.setSystemUiVisibility(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    } else {
                        decor.setSystemUiVisibility(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                    }
                }
            }
        }
    }

    /**
     * Resolves the theme's actionBarSize attribute and converts that complex dimension to pixels
     * with the current display metrics.
     */
    public static int getToolbarHeight(Context context) {
        TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
        } else {
            // Used when the theme defines no actionBarSize. Example: 480 dpi gives 56 * 3 = 168
            // px, 420 dpi gives 56 * 2.625 = 147 px.
            return (int) (56 * (context.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
        }
    }
}
