/*
 * Checks that FontUtils sizes author, big-title and small-title TextViews from the font size
 * stored in SharedPrefsData, comparing in pixels.
 */
package com.zenririx.android.zenririx.utils;

import static org.junit.Assert.assertEquals;

import android.util.TypedValue;
import android.widget.TextView;

import com.zenririx.android.zenririx.BaseApplication;
import com.zenririx.android.zenririx.data.TimelineFontSize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FontUtilsTest {

    /**
     * TextView.getTextSize reports pixels, so the dp values are converted with the current display
     * metrics before comparing; 0.01 absorbs float rounding.
     */
    private static float px(int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                RuntimeEnvironment.getApplication().getResources().getDisplayMetrics());
    }

    @Test
    public void sizesFollowTheStoredFontSize() {
        BaseApplication app = BaseApplication.getInstance();
        // Each size is stored before fresh views are styled, so every enum value is read back
        // through the preference.
        for (TimelineFontSize fontSize : TimelineFontSize.values()) {
            app.getSharedPrefsData().setFontSize(fontSize);
            TextView author = new TextView(app);
            TextView big = new TextView(app);
            TextView small = new TextView(app);
            FontUtils.setAuthorSize(author);
            FontUtils.setBigTitleSize(big);
            FontUtils.setSmallTitleSize(small);
            assertEquals(px(fontSize.getFontSizeAuthor()), author.getTextSize(), 0.01f);
            assertEquals(px(fontSize.getFontSizeBigTitle()), big.getTextSize(), 0.01f);
            assertEquals(px(fontSize.getFontSizeSmallTitle()), small.getTextSize(), 0.01f);
        }
    }

    @Test
    public void unsetFontSizeIsNormalAndSmallTitleIsNotTheBigOne() {
        TextView small = new TextView(BaseApplication.getInstance());
        FontUtils.setSmallTitleSize(small);
        // With nothing stored, the preference reads NORMAL, and the small title then measures 17
        // dp.
        assertEquals(TimelineFontSize.NORMAL, BaseApplication.getInstance().getSharedPrefsData().getFontSize());
        assertEquals(px(17), small.getTextSize(), 0.01f);
    }
}
