/*
 * Applies the user's stored font-size preferences to text views. Each setter reads the current
 * value from the application's shared preferences at call time and applies it in
 * density-independent pixels, so a view must be set again to pick up a later change.
 */
package com.zenririx.android.zenririx.utils;

import android.util.TypedValue;
import android.widget.TextView;

import com.zenririx.android.zenririx.BaseApplication;

public class FontUtils {

    public static void setAuthorSize(TextView txt) {
        int size = BaseApplication.getInstance().getSharedPrefsData().getFontSize().getFontSizeAuthor();
        txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
    }

    public static void setBigTitleSize(TextView txt) {
        int size = BaseApplication.getInstance().getSharedPrefsData().getFontSize().getFontSizeBigTitle();
        txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
    }

    public static void setSmallTitleSize(TextView txt) {
        int size = BaseApplication.getInstance().getSharedPrefsData().getFontSize().getFontSizeSmallTitle();
        txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
    }
}
