package com.zenririx.newsserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zenririx.android.zenririx.BaseApplication;
import com.zenririx.android.zenririx.callers.PostServiceCaller;
import com.zenririx.android.zenririx.data.DennikUser;
import com.zenririx.android.zenririx.services.BaseIntentService;
import com.zenririx.android.zenririx.services.auth.LogoutService;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Response;

/**
 * The stand-in reached through the app's own adapters: a logout tells it, and it answers the
 * callers' paths.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsServerTest {

    private final BaseApplication app = BaseApplication.getInstance();
    private final NewsServer server = NewsServer.start();

    @Before
    public void setUp() {
        app.getSharedPrefsData().setServerBaseUrl(server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void logoutReachesTheServerWithTheUsersToken() {
        DennikUser user = new DennikUser();
        user.id = "3";
        user.authToken = "tok3";
        app.getAppData().saveLoggedUser(app, user, false);
        app.getAppData().logout();
        assertFalse(app.isUserLoggedIn());

        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(LogoutService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildIntentService(LogoutService.class, intent).create().handleIntent();
        assertTrue(server.requests().toString(), server.requests().contains("POST /api/v1/users/logout/ Bearer tok3"));
    }

    @Test
    public void answersTheAppsPaths() throws Exception {
        PostServiceCaller posts = app.getRestAdapters().getRestAdapter().create(PostServiceCaller.class);
        JsonObject tag = posts.getPosts(null, null, null, null, "klima", "dn-3-cz").execute().body();
        assertEquals("tag", tag.getAsJsonObject("meta").get("type").getAsString());
        assertEquals("101", tag.getAsJsonObject("meta").get("id").getAsString());
        assertEquals(3, tag.getAsJsonArray("posts").size());
        Response<JsonObject> unknown = posts.getPosts(null, "77", null, null, null, "dn-3-cz").execute();
        assertTrue(BaseIntentService.getServerErrorObject(unknown).isUnExistingTag());
    }
}
