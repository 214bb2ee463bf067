package com.zenririx.android.zenririx.utils;

import okhttp3.Request;

/**
 * Purpose of this class is to put custom header to retrofit requests in one place
 */
public class RetrofitHeaders {

    public static final String HEADER_APP = "X-App";
    public static final String HEADER_APP_BUILD = "X-App-Build";
    public static final String HEADER_APP_VERSION = "X-App-Version";

    /**
     * addHeader appends, so calling this twice on one builder sends each header twice. Build and
     * version are fixed strings.
     */
    public static void addRequestHeaders(Request.Builder requestBuilder) {
        requestBuilder.addHeader(HEADER_APP, "cz.npress.zenririx.zenririx");
        requestBuilder.addHeader(HEADER_APP_BUILD, "30016");
        requestBuilder.addHeader(HEADER_APP_VERSION, "3.1.0");
    }

}
