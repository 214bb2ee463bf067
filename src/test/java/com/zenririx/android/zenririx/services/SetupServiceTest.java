/*
 * Runs SetupService against the local news server and checks what full, partial and failed setup
 * loads store in Realm and SharedPrefsData. Each test starts from StartRunTest.freshProcess() and
 * a new helper, so the store is empty and no setup timestamp is set. The tests expect loadIfNeeded
 * and loadPartialIfNeeded to start the service once their timestamp is a full interval old. They
 * expect the force variants to start it unless a run is already under way, and a failed run to
 * release that guard without changing either timestamp.
 */
package com.zenririx.android.zenririx.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.zenririx.android.zenririx.BaseApplication;
import com.zenririx.android.zenririx.StartRunTest;
import com.zenririx.android.zenririx.data.SharedPrefsData;
import com.zenririx.android.zenririx.data.realm.Asset;
import com.zenririx.android.zenririx.data.realm.AuthorTagCategory;
import com.zenririx.android.zenririx.data.realm.Menu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import io.realm.Realm;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;

/** SetupService against the news-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SetupServiceTest {

    private ServiceTestHelper h;
    private SharedPrefsData prefs;
    private Realm realm;

    @Before
    public void setUp() throws Exception {
        // Runs before the helper is created, so the helper's store wipe and server setting are
        // applied after the reset.
        StartRunTest.freshProcess();
        h = new ServiceTestHelper();
        prefs = BaseApplication.getInstance().getSharedPrefsData();
        realm = Realm.getDefaultInstance();
    }

    @After
    public void tearDown() {
        realm.close();
        h.close();
    }

    private List<String> menus() {
        List<String> out = new ArrayList<>();
        // A menu with no type prints as "null", which is how the untyped entry is told apart.
        for (Menu m : Menu.getAll(realm)) out.add(m.getType() + ":" + m.isSeen());
        return out;
    }

    private AuthorTagCategory atc(String id, String type) {
        // The same id can exist under several types, so lookups pass both.
        return AuthorTagCategory.find(realm, id, type);
    }

    @Test
    public void fullLoadStoresEverything() throws Exception {
        SetupService.loadIfNeeded(h.app);
        h.run(SetupService.class);

        assertTrue(h.events(SetupService.SetupServiceResponse.class).get(0).isStatusOk());
        // Exactly one menu-loaded event is expected per full run.
        assertEquals(1, h.events(SetupService.SetupMenuLoaded.class).size());
        // fresh install: typed menus seen, the untyped one not
        assertEquals(Arrays.asList("latest:true", "important:true", "category:true", "category:true", "null:false"), menus());
        // Five Menu rows are stored but the count is 4, the number of typed entries.
        assertEquals(4, prefs.getMenuCount());
        assertEquals(Integer.valueOf(1), atc("2", "author").getAuthorFollowOptionsOrder());
        assertEquals(Integer.valueOf(1), atc("102", "tag").getTagFollowOptionsOrder());
        // "newsfilter" items are stored as tags
        assertEquals(Integer.valueOf(0), atc("6358", "tag").getFeaturedOrder());
        assertEquals(Integer.valueOf(1), atc("101", "tag").getFeaturedOrder());
        assertEquals(Integer.valueOf(0), atc("6358", "tag").getDailyDigestOrder());
        String base = h.server.baseUrl();
        // The tracker and listing URLs are expected to be built from the server's base URL.
        assertEquals(base + "tracker/", prefs.getTracker().getUrl());
        assertTrue(prefs.getTracker().shouldTrackPageViews());
        assertFalse(prefs.getTracker().shouldTrackProgress());
        assertEquals(base + "citat-neskor/", prefs.getTrackerListingUrls().getBookmarkListingUrl());
        assertEquals(Arrays.asList("1"), prefs.getNewsFilterAuthors());
        assertEquals("1006", prefs.getTestPostId());
        assertEquals("431", prefs.getAudioCategory());
        assertEquals(base + "shooty/", prefs.getShootyBuyUrl());
        assertNotNull(prefs.getFeature()); // "feature": null stores an empty one
        List<String> assets = new ArrayList<>();
        for (Asset a : realm.where(Asset.class).findAll()) {
            // Each asset's file is read from filesDir by its stored name and compared in stored
            // order.
            File f = new File(h.app.getFilesDir(), a.getFileName());
            assets.add(a.getType() + ":" + new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        }
        assertEquals(Arrays.asList("style:body{margin:0}", "script:console.log('app');", "audioLock:ID3 lock"), assets);
        assertNotNull(prefs.getSetupFullLoadTimestamp(h.app));
        assertNotNull(prefs.getSetupPartialLoadTimestamp(h.app));
        // A successful full load is expected to clear this flag.
        assertFalse(BaseApplication.getInstance().getAppData().mSetupShouldBeLoaded);
    }

    @Test
    public void refreshKeepsSeenFlagsClearsOrdersAndMarksStaleAssets() throws Exception {
        SetupService.forceLoad(h.app);
        h.run(SetupService.class);
        realm.beginTransaction();
        // Index 2 is the first category menu; it is still unseen after the refresh, so refreshing
        // keeps seen flags.
        Menu.getAll(realm).get(2).setSeen(false);
        // Tag 102 is not featured by the server, so finding its order null afterwards shows that
        // orders are cleared before being applied again.
        atc("102", "tag").setFeaturedOrder(7);
        // The server does not list this URL, so it is expected to be marked for delete but kept: 4
        // assets stored, 3 unmarked.
        Asset stale = Asset.parseJsonResponseAndSaveToRealm(realm, "http://127.0.0.1:1/old.css", "style", "old.css");
        realm.commitTransaction();
        // File count taken before the second load, to show afterwards that nothing new was
        // downloaded.
        int files = h.app.getFilesDir().list().length;

        SetupService.forceLoad(h.app);
        h.run(SetupService.class);

        assertEquals(Arrays.asList("latest:true", "important:true", "category:false", "category:true", "null:false"), menus());
        assertNull(atc("102", "tag").getFeaturedOrder());
        assertEquals(Integer.valueOf(1), atc("101", "tag").getFeaturedOrder());
        assertTrue(stale.isMarkedForDelete());
        assertEquals(4, realm.where(Asset.class).findAll().size());
        assertEquals(3, realm.where(Asset.class).equalTo("markedForDelete", false).findAll().size());
        assertEquals(files, h.app.getFilesDir().list().length); // known URLs are not downloaded again
    }

    @Test
    public void guardAndTimestamps() throws Exception {
        SetupService.loadIfNeeded(h.app);
        SetupService.forceLoad(h.app); // dropped: a run is under way
        h.run(SetupService.class);
        // The dropped forceLoad is not queued for later: no further start is recorded.
        assertNull(shadowOf(h.app).getNextStartedService());

        // Kept to show that a partial load leaves the full timestamp untouched.
        Long full = prefs.getSetupFullLoadTimestamp(h.app);
        SetupService.loadIfNeeded(h.app);
        SetupService.loadPartialIfNeeded(h.app);
        assertNull(shadowOf(h.app).getNextStartedService()); // both fresh

        long now = new Date().getTime();
        // Set exactly one interval back, so by the check it is at least that old and counts as
        // due.
        prefs.setSetupPartialLoadTimestamp(now - SetupService.PARTIAL_LOAD_INTERVAL, h.app);
        SetupService.loadPartialIfNeeded(h.app);
        h.run(SetupService.class);
        assertEquals(full, prefs.getSetupFullLoadTimestamp(h.app));
        assertTrue(prefs.getSetupPartialLoadTimestamp(h.app) >= now);
        // Outside developer mode a partial load leaves the feature flags empty.
        assertTrue(prefs.getFeature().isEmpty());

        prefs.setDeveloperMode(true); // flags come from "feature_test", kept as sent

        prefs.setSetupFullLoadTimestamp(now - SetupService.FULL_LOAD_INTERVAL, h.app);
        SetupService.loadIfNeeded(h.app);
        h.run(SetupService.class);
        assertTrue(prefs.getSetupFullLoadTimestamp(h.app) >= now);
        // The "feature_test" flags arrive as a map with these two entries.
        assertEquals("{audio_player=true, variant=b}", prefs.getFeature().toString());
    }

    @Test
    public void partialLoadSkipsAssetsAndAnErrorReleasesTheGuard() throws Exception {
        SetupService.loadPartialIfNeeded(h.app); // never the first load
        assertNull(shadowOf(h.app).getNextStartedService());
        SetupService.forceLoadPartial(h.app);
        h.run(SetupService.class);
        // A partial load still stores all five menus, but no assets and no full timestamp.
        assertEquals(5, Menu.getAll(realm).size());
        assertTrue(realm.where(Asset.class).findAll().isEmpty());
        assertNull(prefs.getSetupFullLoadTimestamp(h.app));
        Long partial = prefs.getSetupPartialLoadTimestamp(h.app);
        assertNotNull(partial);

        MockWebServer down = new MockWebServer();
        ((QueueDispatcher) down.getDispatcher()).setFailFast(new MockResponse().setResponseCode(500).setBody("{\"message\":\"down\",\"code\":500}"));
        down.start();
        try {
            prefs.setServerBaseUrl(down.url("/").toString());
            SetupService.forceLoad(h.app);
            h.run(SetupService.class);
            SetupService.SetupServiceResponse error = h.events(SetupService.SetupServiceResponse.class).get(1);
            assertFalse(error.isStatusOk());
            assertEquals("down", error.getException().getMessage());
            // The failure leaves the partial timestamp as it was and the full one unset.
            assertEquals(partial, prefs.getSetupPartialLoadTimestamp(h.app));
            assertNull(prefs.getSetupFullLoadTimestamp(h.app));
            SetupService.forceLoad(h.app); // the guard let it start
            h.run(SetupService.class);
        } finally {
            down.shutdown();
        }
        // Three responses in all: the partial success, the error, and the final run.
        assertEquals(3, h.events(SetupService.SetupServiceResponse.class).size());
    }
}
