/*
 * Robolectric tests of what saving and dropping a signed-in user does across the app's shared
 * state: ApplicationData, SharedPrefsData, Realm tables, cookies, notification data and the login
 * manager. user() builds a user with a fixed id, email and two tokens used by all three tests. The
 * tests check that a saved user is found again by a fresh ApplicationData and resets load
 * timestamps, that saving with the flag true also clears per-user Realm data and reload flags, and
 * that logout clears the user everywhere and sends the logout request through LogoutService to a
 * local news server.
 */
package com.zenririx.android.zenririx.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;

import com.zenririx.android.zenririx.BaseApplication;
import com.zenririx.android.zenririx.data.realm.Bookmark;
import com.zenririx.android.zenririx.data.realm.BookmarkSync;
import com.zenririx.android.zenririx.data.realm.Follow;
import com.zenririx.android.zenririx.data.realm.Post;
import com.zenririx.android.zenririx.services.auth.LogoutService;
import com.zenririx.newsserver.NewsServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class SignedInSessionTest {

    private final BaseApplication app = BaseApplication.getInstance();
    private final SharedPrefsData prefs = app.getSharedPrefsData();

    /**
     * Returns a new object on each call, so one test's changes don't reach another.
     */
    private static DennikUser user() {
        DennikUser user = new DennikUser();
        user.id = "7";
        user.email = "jana@example.org";
        user.authToken = "auth7";
        user.deviceToken = "device7";
        return user;
    }

    @Test
    public void savedUserIsReloadedAndSyncStartsOver() {
        DennikUser user = user();
        // All three timestamps are set so the test can see the save turn them back to null.
        prefs.setSetupFullLoadTimestamp(1000L, app);
        user.setLastFollowsLoadTimestamp(1000L, app);
        user.setLastBookmarksLoadTimestamp(1000L, app);

        // Saved with the flag false; the second test passes true and also checks that per-user
        // Realm data is cleared.
        app.getAppData().saveLoggedUser(app, user, false);

        // A new ApplicationData reads the user back from storage, not from the in-memory instance,
        // so this proves the save was persisted.
        DennikUser reloaded = new ApplicationData(app).getLoggedUser();
        assertEquals("7", reloaded.id);
        assertEquals("jana@example.org", reloaded.email);
        assertTrue(app.isUserLoggedIn());
        // Each header is "Bearer " followed by the matching token.
        assertEquals("Bearer auth7", app.getAuthTokenHeaderValue());
        assertEquals("Bearer device7", app.getDeviceTokenHeaderValue());
        // Null load timestamps after the save mean the next setup, follows and bookmarks loads
        // start over.
        assertNull(prefs.getSetupFullLoadTimestamp(app));
        assertNull(reloaded.getLastFollowsLoadTimestamp(app));
        assertNull(reloaded.getLastBookmarksLoadTimestamp(app));
        assertTrue(prefs.loginLauncherWasOpened());
        assertTrue(prefs.subscriptionLauncherWasOpened());
        assertEquals("7", prefs.getNotificationsData().getUserId());
        // The auth token is also written into the cookie for the site URL.
        assertTrue(CookieManager.getInstance().getCookie("https://news.example").contains("auth7"));
    }

    @Test
    public void newAccountResetsFlagsAndRemovesUserData() throws Exception {
        // The Realm stays open so the same instance can be queried after the save; it is closed at
        // the end.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        Bookmark.parseJsonResponseAndSaveToRealm(new JSONObject("{\"id\":\"b1\",\"remote_id\":\"p1\",\"type\":\"read_later\"}"), realm);
        Post post = Post.parseJsonResponseAndSaveToRealm(new JSONObject("{\"id\":\"p1\"}"), realm);
        // Both orders are set so their reset to null can be checked.
        post.setReadOrder(1);
        post.recommendedOrder = 2;
        realm.commitTransaction();
        // Pending sync rows for a bookmark and a follow, both expected gone after the save.
        BookmarkSync.addPostBookmark("p1", true, "read_later", "https://x/p1");
        Follow.followUnfollowFromMainSync("author-3", true);
        ApplicationData appData = app.getAppData();
        // The flags start false so true after the save proves they were reset.
        appData.mFollowsShouldBeLoaded = false;
        appData.mBookmarksShouldBeLoaded = false;
        appData.mContainsMoreBookmarkAudioPostsToLoad = false;
        DennikUser user = user();
        // The read load state starts with no more posts, a last load at 5000 ms and a last post
        // id; after the save it must report more posts and no load date.
        user.setReadLoadStateData(app, false, new Date(5000), "p9");

        appData.saveLoggedUser(app, user, true);

        assertTrue(appData.mFollowsShouldBeLoaded);
        assertTrue(appData.mBookmarksShouldBeLoaded);
        assertTrue(appData.mContainsMoreBookmarkAudioPostsToLoad);
        assertTrue(realm.where(Bookmark.class).findAll().isEmpty());
        assertTrue(realm.where(BookmarkSync.class).findAll().isEmpty());
        assertTrue(realm.where(Follow.class).findAll().isEmpty());
        // The post itself survives the save; only its read and recommended orders are cleared.
        post = Post.find(realm, "p1");
        assertNull(post.getReadOrder());
        assertNull(post.recommendedOrder);
        assertTrue(user.getReadLoadState(app).containsMorePosts);
        assertNull(user.getReadLoadState(app).lastLoadDate);
        realm.beginTransaction();
        // The post is removed so later tests don't find it in the default Realm.
        post.deleteFromRealm();
        realm.commitTransaction();
        realm.close();
    }

    @Test
    public void logoutForgetsTheUserSignsOutAndTellsTheServer() {
        NewsServer server = NewsServer.start();
        prefs.setServerBaseUrl(server.baseUrl());
        app.getAppData().saveLoggedUser(app, user(), false);
        // Read before logout so the check counts exactly one more sign-out.
        int signOuts = app.getGoogleLoginManager().getSignOutCount();

        app.getAppData().logout();

        assertNull(app.getAppData().getLoggedUser());
        assertFalse(app.isUserLoggedIn());
        // A fresh ApplicationData also finds no user, so the user was cleared from storage too.
        assertNull(new ApplicationData(app).getLoggedUser());
        assertNull(prefs.getNotificationsData().getUserId());
        assertEquals(signOuts + 1, app.getGoogleLoginManager().getSignOutCount());
        // Logout starts LogoutService; the test runs it synchronously so its request reaches the
        // server before stop.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LogoutService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(LogoutService.class, started).create().handleIntent();
        server.stop();
        // Each recorded request reads as method, path and Authorization value; the list is also
        // the failure message.
        assertTrue(server.requests().toString(), server.requests().contains("POST /api/v1/users/logout/ Bearer auth7"));
    }
}
