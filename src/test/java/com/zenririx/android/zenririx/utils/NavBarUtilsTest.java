/*
 * Checks how NavBarUtils colours the status and navigation bars and sets light-bar flags for each
 * StatusBarMode, in both light and night configurations. It also checks the toolbar height
 * reported at 420 dpi, with and without the theme attribute.
 */
package com.zenririx.android.zenririx.utils;

import android.content.*;
import android.content.res.Resources;
import android.view.Window;

import com.zenririx.android.zenririx.BaseActivity.StatusBarMode;
import com.zenririx.android.zenririx.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class NavBarUtilsTest {
    /**
     * Sentinel status-bar colour written before colouring; reading it back shows that the mode
     * left the status bar alone.
     */
    private static final int KEEP = 0x12345678;

    /** Status bar colour, navigation bar colour and system UI flags (hex) after colouring in this mode. */
    private String bars(StatusBarMode mode) {
        // A fresh activity per call, so each mode starts from a new window and picks up the
        // current qualifiers.
        Window w = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow();
        w.setStatusBarColor(KEEP);
        NavBarUtils.colorNavBarAndStatusBar(w, mode);
        return name(w.getStatusBarColor()) + " " + name(w.getNavigationBarColor()) + " " + Integer.toHexString(w.getDecorView().getSystemUiVisibility());
    }

    private static String name(int color) {
        Resources r = RuntimeEnvironment.getApplication().getResources();
        for (int id : new int[]{R.color.black, R.color.screen_background, R.color.screen_background_dark}) {
            // Returns the first of the three resource colours that matches; otherwise it returns
            // kept for the sentinel or the raw hex.
            if (r.getColor(id) == color) return r.getResourceEntryName(id);
        }
        return color == KEEP ? "kept" : Integer.toHexString(color);
    }

    @Test
    public void barsPerModeLightAndDark() {
        // 80000000 draws the bar backgrounds, 2000 light status bar, 10 light navigation bar
        assertEquals("black screen_background 80000000", bars(StatusBarMode.BLACK));
        assertEquals("screen_background screen_background 80002010", bars(StatusBarMode.NORMAL));
        assertEquals("kept screen_background 80000010", bars(StatusBarMode.TRANSPARENT));
        // In night mode no light flags are set, leaving only 80000000 in every mode.
        RuntimeEnvironment.setQualifiers("+night");
        assertEquals("black screen_background_dark 80000000", bars(StatusBarMode.BLACK));
        assertEquals("screen_background_dark screen_background_dark 80000000", bars(StatusBarMode.NORMAL));
        assertEquals("kept screen_background_dark 80000000", bars(StatusBarMode.TRANSPARENT));
    }

    @Test
    @Config(qualifiers = "420dpi")
    public void toolbarHeightAt420dpi() {
        Context app = RuntimeEnvironment.getApplication();
        // At 420 dpi the scale is 2.625, and 56 dp × 2.625 = 147 px.
        assertEquals(147, NavBarUtils.getToolbarHeight(app));
        final Resources.Theme empty = app.getResources().newTheme(); // no actionBarSize: the fallback
        // A context whose theme lacks the attribute must still yield the same height.
        assertEquals(147, NavBarUtils.getToolbarHeight(new ContextWrapper(app) {
            @Override
            public Resources.Theme getTheme() {
                return empty;
            }
        }));
    }
}
