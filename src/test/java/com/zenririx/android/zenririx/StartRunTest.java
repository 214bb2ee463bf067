/*
 * Robolectric tests of app start-up, each launching MainActivity and checking the open counters,
 * the services the launch starts and, in the first test, what those services load. Before each
 * test, freshProcess clears the Realm store and resets the SetupService loading guard. The first
 * test points the app at a local news server through the server base URL setting and runs every
 * started IntentService on the test thread through runStartedServices. The second test, for a
 * signed-in user on the tenth open, only lists the started services without running them and
 * checks that the review dialog shows.
 */
package com.zenririx.android.zenririx;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.zenririx.android.zenririx.data.*;
import com.zenririx.android.zenririx.data.realm.*;
import com.zenririx.android.zenririx.services.SetupService;
import com.zenririx.newsserver.NewsServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.*;

import io.realm.Realm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: boots the app against the news-server stand-in and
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
        // The guard is a private static boolean, so it is reached by reflection and set with a
        // null instance.
        Field guard = SetupService.class.getDeclaredField("setupIsLoading");
        guard.setAccessible(true);
        guard.setBoolean(null, false);
        Realm realm = Realm.getDefaultInstance();
        // deleteAll must run inside a transaction; it empties every table of the default Realm.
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
        // getNextStartedService hands out intents in start order and removes each one, so services
        // started by a service run here are picked up by later turns of the loop.
        while ((intent = shadowOf(BaseApplication.getInstance()).getNextStartedService()) != null) {
            // Every started service must be an IntentService, since its class is cast to one and
            // built as one.
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            names.add(cls.getSimpleName());
            Robolectric.buildIntentService((Class<IntentService>) cls, intent).create().handleIntent();
            // Work the service posted to the main looper runs before the next intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return names;
    }

    @Test
    public void startLoadsFromNewsServer() throws Exception {
        NewsServer server = NewsServer.start();
        try {
            // Set before the activity is built so the services' requests go to the local server
            // from the first call.
            prefs.setServerBaseUrl(server.baseUrl());
            Robolectric.buildActivity(MainActivity.class).setup();
            // A first launch counts one open and records the first-open date.
            assertEquals(1, prefs.getAppOpensCount());
            assertNotNull(prefs.getFirstOpen());

            List<String> ran = runStartedServices();
            assertEquals("signed out: no follows or bookmarks pull", "[SetupService, HomeService, BookmarkSyncService]", ran.toString());
            Realm realm = Realm.getDefaultInstance();
            String menus = "", home = "";
            for (Menu m : Menu.getAll(realm)) menus += m.getName() + "; ";
            for (Post p : Post.getHomePosts(realm)) home += p.getTitle() + "; ";
            realm.close();
            System.out.println("Services run: " + ran + "\nMenus: " + menus + "\nHome posts: " + home + "\nTracker URL: " + prefs.getTracker().getUrl());
            assertTrue(menus.startsWith("Minúta po minúte; ") && home.contains("Vláda schválila rozpočet; "));
            assertTrue(prefs.getTracker().getUrl().startsWith("http://127.0.0.1"));
            // The first open shows no review dialog.
            assertNull("first open: no review prompt", ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            server.stop();
        }
    }

    @Test
    public void signedInTenthOpenSyncsAndOffersReview() {
        DennikUser user = new DennikUser();
        user.authToken = "a";
        DennikUser.saveUser(BaseApplication.getInstance(), user);
        prefs.setIntroFinished(true);
        // Nine previous opens, so this launch is the tenth.
        prefs.setAppOpensCount(9);
        // First open six days back: 6 × 24 × 3,600,000 ms = 518,400,000 ms before now.
        prefs.setFirstOpen(new Date(System.currentTimeMillis() - 6 * 24 * 3600000L));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(10, prefs.getAppOpensCount());
        String started = "";
        Intent intent;
        while ((intent = shadowOf(BaseApplication.getInstance()).getNextStartedService()) != null) {
            // The regex drops everything up to the last dot and puts a space in its place, e.g.
            // ".services.SetupService" becomes " SetupService".
            started += intent.getComponent().getShortClassName().replaceAll(".*\\.", " ");
        }
        // Signed in, the launch also starts TopicFollowsSyncService and BookmarksService, in this
        // order.
        assertEquals(" SetupService HomeService TopicFollowsSyncService BookmarksService BookmarkSyncService", started);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
