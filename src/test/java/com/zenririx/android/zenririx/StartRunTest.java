package com.zenririx.android.zenririx;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.zenririx.android.zenririx.data.DennikUser;
import com.zenririx.android.zenririx.data.SharedPrefsData;
import com.zenririx.android.zenririx.data.realm.Menu;
import com.zenririx.android.zenririx.data.realm.Post;
import com.zenririx.android.zenririx.services.SetupService;
import com.zenririx.newsserver.NewsServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import io.realm.Realm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 1, and the README's start command: boots the app against the news-server stand-in and
 * prints what it then holds.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRunTest {

    private SharedPrefsData prefs;

    @Before
    public void setUp() throws Exception {
        prefs = BaseApplication.getInstance().getSharedPrefsData();
        freshProcess();
    }

    /** Robolectric keeps static fields between tests: empty the store and the setup guard as a new process has them. */
    public static void freshProcess() throws Exception {
        Field guard = SetupService.class.getDeclaredField("setupIsLoading");
        guard.setAccessible(true);
        guard.setBoolean(null, false);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.deleteAll();
        realm.commitTransaction();
        realm.close();
    }

    /** Runs every service started so far, and those they start, on this thread; returns their names. */
    @SuppressWarnings("unchecked")
    public static List<String> runStartedServices() throws Exception {
        List<String> names = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(BaseApplication.getInstance()).getNextStartedService()) != null) {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            names.add(cls.getSimpleName());
            Robolectric.buildIntentService((Class<IntentService>) cls, intent).create().handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return names;
    }

    @Test
    public void startLoadsFromNewsServer() throws Exception {
        NewsServer server = NewsServer.start();
        try {
            prefs.setServerBaseUrl(server.baseUrl());
            Robolectric.buildActivity(MainActivity.class).setup();
            assertEquals(1, prefs.getAppOpensCount());
            assertNotNull(prefs.getFirstOpen());

            List<String> ran = runStartedServices();
            System.out.println("Services run: " + ran);
            assertTrue(ran.contains("SetupService"));
            assertTrue(ran.contains("HomeService"));
            assertFalse("signed out", ran.contains("TopicFollowsSyncService"));

            Realm realm = Realm.getDefaultInstance();
            List<String> menus = new ArrayList<>();
            for (Menu menu : Menu.getAll(realm)) menus.add(menu.getName());
            List<String> home = new ArrayList<>();
            for (Post post : Post.getHomePosts(realm)) home.add(post.getTitle());
            realm.close();
            System.out.println("Menus: " + menus);
            System.out.println("Home posts: " + home);
            System.out.println("Tracker URL: " + prefs.getTracker().getUrl());
            assertFalse(menus.isEmpty());
            assertFalse(home.isEmpty());
            assertTrue(prefs.getTracker().getUrl().startsWith("http://127.0.0.1"));
            assertNull("first open: no review prompt", ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            server.stop();
        }
    }

    @Test
    public void signedInTenthOpenSyncsAndOffersReview() throws Exception {
        DennikUser user = new DennikUser();
        user.id = "42";
        user.authToken = "a";
        DennikUser.saveUser(BaseApplication.getInstance(), user);
        prefs.setIntroFinished(true);
        prefs.setAppOpensCount(9);
        prefs.setFirstOpen(new Date(System.currentTimeMillis() - 6 * 24 * 3600 * 1000L));

        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(10, prefs.getAppOpensCount());
        List<String> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(BaseApplication.getInstance()).getNextStartedService()) != null) {
            started.add(intent.getComponent().getShortClassName());
        }
        assertEquals("[.services.SetupService, .services.HomeService, .services.follows.TopicFollowsSyncService, "
                + ".services.bookmarks.BookmarksService, .services.bookmarks.BookmarkSyncService]", started.toString());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
