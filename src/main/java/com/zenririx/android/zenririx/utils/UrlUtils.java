/*
 * Classifies urls by the file extension that MimeTypeMap extracts; openUrl uses isImageUrl to send
 * image links to the photo viewer.
 */
package com.zenririx.android.zenririx.utils;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

class UrlUtils {
    /**
     * Only the exact lowercase extensions jpg, jpeg and png match; a url with no extension gives
     * false.
     */
    public static boolean isImageUrl(String imageUrl) {
        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(imageUrl);
        if (!TextUtils.isEmpty(fileExtension)) {
            return (fileExtension.equals("jpg") || fileExtension.equals("jpeg") || fileExtension.equals("png"));
        }
        else {
            return false;
        }
    }

    /**
     * Same extension rule, matching only pdf.
     */
    public static boolean isPdfUrl(String url) {
        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (!TextUtils.isEmpty(fileExtension)) {
            return fileExtension.equals("pdf");
        }
        else {
            return false;
        }
    }
}
