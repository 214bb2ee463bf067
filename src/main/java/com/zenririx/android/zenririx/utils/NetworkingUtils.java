/*
 * Builds the app's networking pieces and checks connectivity. createOkHttpClient makes a client
 * with fixed timeouts, optional body logging and an interceptor that adds app headers. The adapter
 * factories wrap a client and a Gson converter in Retrofit instances that differ only in base URL.
 * The tracker adapter reads its URL from preferences when it is built, so a later change needs a
 * new adapter. Connectivity checks go through ConnectivityManager. ServerErrorResponse is a
 * parcelable error body.
 */
package com.zenririx.android.zenririx.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenririx.android.zenririx.BaseApplication;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class NetworkingUtils {

    /**
     * Prefix for a bearer token value. The trailing space separates it from the token.
     */
    public static final String AUTH_BEARER = "Bearer ";
    /**
     * Error body with a boxed code, so a missing code stays null. It is parcelable so it can
     * travel in intents and bundles.
     */
    static public class ServerErrorResponse implements Parcelable {

        public String getMessage() {
            return message;
        }

        public String message;
        public Integer code;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel out, final int flags) {
            out.writeString(message);
            // writeValue keeps a null Integer intact across the round trip, which writeInt could
            // not do.
            out.writeValue(code);
        }

        /**
         * Parcelable requires this CREATOR to rebuild instances from a Parcel.
         */
        public static Parcelable.Creator<ServerErrorResponse> CREATOR
                = new Parcelable.Creator<ServerErrorResponse>()
        {
            public ServerErrorResponse createFromParcel(final Parcel in)
            {
                return new ServerErrorResponse(in);
            }

            public ServerErrorResponse[] newArray(final int size)
            {
                return new ServerErrorResponse[size];
            }
        };

        private ServerErrorResponse(final Parcel in)
        {
            // read in the same order as writeToParcel writes
            message = in.readString();
            code = (Integer) in.readValue(Integer.class.getClassLoader());
        }

        public ServerErrorResponse() {
        }

        /**
         * The server answers 404 for a post id it does not know.
         */
        public boolean isPostNotFound() {
            // The null check must come first, because comparing an Integer with an int unboxes it
            // and a missing code would throw NullPointerException.
            return code != null && code == 404;
        }

        /**
         * The server answers 404 for an author, tag or category it does not know.
         */
        public boolean isUnExistingTag() {
            // Same test as isPostNotFound. Only the caller's context tells the two meanings apart.
            return code != null && code == 404;
        }

    }


    /**
     * Also returns true while a connection is still being set up. With no active network,
     * networkInfo is null and the result is false.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    public static Retrofit createRestAdapter(OkHttpClient okHttpClient, GsonConverterFactory gsonConverterFactory) {
        return createAdapter("https://news.example/api/v2/reader/", okHttpClient, gsonConverterFactory);
    }

    public static Retrofit createRestV3Adapter(OkHttpClient okHttpClient, GsonConverterFactory gsonConverterFactory) {
        return createAdapter("https://news.example/api/v3/reader/", okHttpClient, gsonConverterFactory);
    }

    public static Retrofit createMpmRestAdapter(OkHttpClient okHttpClient, GsonConverterFactory gsonConverterFactory) {
        return createAdapter("https://news.example/api/v2/mpm/", okHttpClient, gsonConverterFactory);
    }

    public static Retrofit createBookmarksRestAdapter(OkHttpClient okHttpClient, GsonConverterFactory gsonConverterFactory) {
        return createAdapter("https://ustore.news.example/", okHttpClient, gsonConverterFactory);
    }

    public static Retrofit createAuthRestAdapter(OkHttpClient okHttpClient, GsonConverterFactory gsonConverterFactory) {
        return createAdapter("https://predplatne.news.example/", okHttpClient, gsonConverterFactory);
    }

    /**
     * The tracker URL is read from shared preferences once, when this adapter is built.
     */
    public static Retrofit createBeamRestAdapter(OkHttpClient okHttpClient, GsonConverterFactory gsonConverterFactory) {
        return createAdapter(BaseApplication.getInstance().getSharedPrefsData().getTracker().getUrl(), okHttpClient, gsonConverterFactory);
    }

    public static Retrofit createCommentsRestAdapter(OkHttpClient okHttpClient, GsonConverterFactory gsonConverterFactory) {
        return createAdapter("https://diskusie.news.example/api/", okHttpClient, gsonConverterFactory);
    }

    /**
     * Retrofit rejects a base URL that does not end in "/", so every URL passed here, including
     * the stored tracker URL, must end with one.
     */
    private static Retrofit createAdapter(String baseUrl, OkHttpClient okHttpClient, GsonConverterFactory gsonConverterFactory) {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(baseUrl)
                .client(okHttpClient)
                .addConverterFactory(gsonConverterFactory);
        return builder.build();
    }

    /**
     * Builds a new client on each call, so callers that want a shared connection pool must reuse
     * the result. Body logging is decided by developer mode at creation time and logs full request
     * and response bodies.
     */
    public static OkHttpClient createOkHttpClient() {

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        if (BaseApplication.getInstance().getSharedPrefsData().isDeveloperMode()) {
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            builder.addInterceptor(loggingInterceptor);
        }
        builder.readTimeout(30, TimeUnit.SECONDS);
        builder.writeTimeout(15, TimeUnit.SECONDS);
        builder.connectTimeout(10, TimeUnit.SECONDS);

        // Application interceptors run in the order they are added. The logging interceptor
        // therefore sees the request before these headers are attached.
        builder.addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request original = chain.request();

                        Request.Builder requestBuilder = original.newBuilder();

                        // The URL is rebuilt without changes; only the added headers alter the
                        // request.
                        HttpUrl originalHttpUrl = original.url();

                        HttpUrl.Builder urlBuilder = originalHttpUrl.newBuilder();

                        HttpUrl url = urlBuilder.build();

                        requestBuilder.url(url);

                        RetrofitHeaders.addRequestHeaders(requestBuilder);

                        Request request = requestBuilder.build();
                        return chain.proceed(request);
                    }
                });

        return builder.build();
    }

    /**
     * Walks every interface and address and keeps the last site-local (private-range) address
     * found, so with several such addresses the later one in enumeration order wins. Returns null
     * when none exists or when enumeration throws.
     */
    public static String getIpAddress() {
        String ip = null;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (inetAddress.isSiteLocalAddress()) {
                        ip = inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ip;
    }

    @SuppressWarnings("deprecation") @SuppressLint("MissingPermission")
    public static boolean isOnWifi(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] networks = connManager.getAllNetworks();
        boolean isWiFi = false;

        for (Network network : networks) {
            NetworkInfo networkInfo = connManager.getNetworkInfo(network);
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
                isWiFi |= networkInfo.isConnected();

        }

        return (isWiFi && isConnected(context));
    }

    /**
     * The charset in the media type makes OkHttp encode the string as UTF-8.
     */
    public static RequestBody getRequestBodyForJson(String jsonData) {
        MediaType JSON
                = MediaType.get("application/json; charset=utf-8");

        return RequestBody.create(JSON, jsonData);
    }
}
