/*
 * Covers NetworkingUtils and the application's RestAdapters. It checks the app headers on each
 * request and body logging only in developer mode against a MockWebServer. It also checks the
 * adapter base URLs, connectivity answers from a shadowed ConnectivityManager, the UTF-8 JSON
 * request body and the ServerErrorResponse Parcel round trip.
 */
package com.zenririx.android.zenririx.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;

import com.zenririx.android.zenririx.BaseApplication;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkingUtilsTest {

    private final BaseApplication app = BaseApplication.getInstance();

    @Test
    public void everyRequestCarriesTheAppHeadersAndDeveloperModeLogsBodies() throws Exception {
        MockWebServer server = new MockWebServer();
        // One queued response for the single request; the server records that request so its
        // headers can be read afterwards.
        server.enqueue(new MockResponse().setBody("{}"));
        server.start();
        OkHttpClient client = NetworkingUtils.createOkHttpClient();
        client.newCall(new Request.Builder().url(server.url("/x")).build()).execute().close();
        RecordedRequest request = server.takeRequest();
        // Shut down before asserting, so a failing check cannot skip the shutdown.
        server.shutdown();
        assertEquals("cz.npress.zenririx.zenririx", request.getHeader("X-App"));
        assertEquals("30016", request.getHeader("X-App-Build"));
        assertEquals("3.1.0", request.getHeader("X-App-Version"));

        // The first client was built with developer mode off and has no logging interceptor; a
        // client built after switching the preference carries one at BODY level.
        assertFalse(client.interceptors().stream().anyMatch(i -> i instanceof HttpLoggingInterceptor));
        app.getSharedPrefsData().setDeveloperMode(true);
        assertTrue(NetworkingUtils.createOkHttpClient().interceptors().stream().anyMatch(
                i -> i instanceof HttpLoggingInterceptor && ((HttpLoggingInterceptor) i).getLevel() == HttpLoggingInterceptor.Level.BODY));
    }

    @Test
    public void adaptersBuildOnTheirBaseUrls() {
        RestAdapters adapters = app.getRestAdapters();
        // Each adapter is expected on its own host or path, all ending in a slash.
        assertEquals("https://news.example/api/v2/reader/", adapters.getRestAdapter().baseUrl().toString());
        assertEquals("https://news.example/api/v2/mpm/", adapters.getMpmRestAdapter().baseUrl().toString());
        assertEquals("https://ustore.news.example/", adapters.getBookmarksRestAdapter().baseUrl().toString());
        assertEquals("https://predplatne.news.example/", adapters.getAuthRestAdapter().baseUrl().toString());
        assertEquals("https://diskusie.news.example/api/", adapters.getCommentsRestAdapter().baseUrl().toString());
    }

    @Test
    public void connectivityAnswersFromTheSystem() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With the shadow's default active network, the app reports connected.
        assertTrue(NetworkingUtils.isConnected(app));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // A disconnected Wi-Fi network reads as neither connected nor on Wi-Fi.
        assertFalse(NetworkingUtils.isConnected(app));
        assertFalse(NetworkingUtils.isOnWifi(app));

        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // The active info and the network list are both set to the same connected Wi-Fi entry, so
        // either source gives the same answer.
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(7), wifi);
        assertTrue(NetworkingUtils.isConnected(app));
        assertTrue(NetworkingUtils.isOnWifi(app));
    }

    @Test
    public void requestBodyForJson() throws Exception {
        RequestBody body = NetworkingUtils.getRequestBodyForJson("{\"a\":\"č\"}");
        Buffer buffer = new Buffer();
        // Writing the body into a Buffer and reading it as UTF-8 shows that č survives byte for
        // byte.
        body.writeTo(buffer);
        assertEquals("application/json; charset=utf-8", body.contentType().toString());
        assertEquals("{\"a\":\"č\"}", buffer.readUtf8());
    }

    @Test
    public void serverErrorSurvivesAParcel() {
        NetworkingUtils.ServerErrorResponse error = new NetworkingUtils.ServerErrorResponse();
        error.message = "Post not found";
        // A null code round-trips as null rather than 0.
        assertNull(parcelled(error).code);
        error.code = 404;
        NetworkingUtils.ServerErrorResponse back = parcelled(error);
        assertEquals("Post not found", back.getMessage());
        assertEquals(Integer.valueOf(404), back.code);
        // With code 404 and that message, isPostNotFound is expected to be true.
        assertTrue(back.isPostNotFound());
    }

    private static NetworkingUtils.ServerErrorResponse parcelled(NetworkingUtils.ServerErrorResponse error) {
        Parcel parcel = Parcel.obtain();
        error.writeToParcel(parcel, 0);
        // Rewinds to the start before reading; without it, createFromParcel would read past what
        // was written.
        parcel.setDataPosition(0);
        return NetworkingUtils.ServerErrorResponse.CREATOR.createFromParcel(parcel);
    }
}
