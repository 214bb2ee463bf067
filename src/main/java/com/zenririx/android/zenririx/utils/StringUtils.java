package com.zenririx.android.zenririx.utils;

import android.text.TextUtils;

public class StringUtils {

    /**
     * True only for a non-empty string of the digits 0-9, e.g. "123". "", null, "-1" and
     * "123-slug" are not numeric.
     */
    public static boolean isNumeric(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }
}
