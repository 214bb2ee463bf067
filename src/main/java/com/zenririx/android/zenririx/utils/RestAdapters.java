package com.zenririx.android.zenririx.utils;

import com.zenririx.android.zenririx.BaseApplication;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The Retrofit instances of the app, one per API group, all on one OkHttp client. Each is built on
 * first use. When the server setting holds a base URL, every request goes to its scheme, host and
 * port, keeping its own path and query.
 */
public class RestAdapters {

    private OkHttpClient mOkHttpClient;
    private GsonConverterFactory mGsonConverterFactory;

    private Retrofit mRestAdapter;
    private Retrofit mMpmRestAdapter;
    private Retrofit mBookmarksRestAdapter;
    private Retrofit mAuthRestAdapter;
    private Retrofit mCommentsRestAdapter;

    public synchronized Retrofit getRestAdapter() {
        if (mRestAdapter == null) {
            mRestAdapter = NetworkingUtils.createRestAdapter(getOkHttpClient(), getGsonConverterFactory());
        }
        return mRestAdapter;
    }

    public synchronized Retrofit getMpmRestAdapter() {
        if (mMpmRestAdapter == null) {
            mMpmRestAdapter = NetworkingUtils.createMpmRestAdapter(getOkHttpClient(), getGsonConverterFactory());
        }
        return mMpmRestAdapter;
    }

    public synchronized Retrofit getBookmarksRestAdapter() {
        if (mBookmarksRestAdapter == null) {
            mBookmarksRestAdapter = NetworkingUtils.createBookmarksRestAdapter(getOkHttpClient(), getGsonConverterFactory());
        }
        return mBookmarksRestAdapter;
    }

    public synchronized Retrofit getAuthRestAdapter() {
        if (mAuthRestAdapter == null) {
            mAuthRestAdapter = NetworkingUtils.createAuthRestAdapter(getOkHttpClient(), getGsonConverterFactory());
        }
        return mAuthRestAdapter;
    }

    public synchronized Retrofit getCommentsRestAdapter() {
        if (mCommentsRestAdapter == null) {
            mCommentsRestAdapter = NetworkingUtils.createCommentsRestAdapter(getOkHttpClient(), getGsonConverterFactory());
        }
        return mCommentsRestAdapter;
    }

    private OkHttpClient getOkHttpClient() {
        if (mOkHttpClient == null) {
            mOkHttpClient = NetworkingUtils.createOkHttpClient().newBuilder()
                    .addInterceptor(new ServerSettingInterceptor())
                    .build();
        }
        return mOkHttpClient;
    }

    private GsonConverterFactory getGsonConverterFactory() {
        if (mGsonConverterFactory == null) {
            mGsonConverterFactory = GsonConverterFactory.create();
        }
        return mGsonConverterFactory;
    }

    /**
     * Reads the server setting on every request, so setting it after the client was built still
     * takes effect. Unset, the request goes out unchanged.
     */
    private static class ServerSettingInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            String serverBaseUrl = BaseApplication.getInstance().getSharedPrefsData().getServerBaseUrl();
            HttpUrl base = serverBaseUrl == null ? null : HttpUrl.parse(serverBaseUrl);
            if (base != null) {
                HttpUrl url = request.url().newBuilder()
                        .scheme(base.scheme())
                        .host(base.host())
                        .port(base.port())
                        .build();
                request = request.newBuilder().url(url).build();
            }
            return chain.proceed(request);
        }
    }
}
