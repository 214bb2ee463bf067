/*
 * Tests the JSON rows that BeamPageviewJson writes into the BeamSync Realm table for listing and
 * article events. setUp empties BeamSync and saves a tracker with every flag on; each test then
 * sets the user, subscriptions or tracker flags, fires events, and reads the rows back as Gson
 * JsonObjects. rows checks each row's stored action and pageview id against its JSON, and actions
 * condenses the rows into a space-separated list of action names, with timespent rows that carry
 * an unload key tagged "+unload". Each article session is built on the POST fixture, saved through
 * Post.parseJsonResponseAndSaveToRealm first.
 */
package com.zenririx.android.zenririx.data.beam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenririx.android.zenririx.BaseApplication;
import com.zenririx.android.zenririx.data.BeamTracker;
import com.zenririx.android.zenririx.data.DennikUser;
import com.zenririx.android.zenririx.data.SharedPrefsData;
import com.zenririx.android.zenririx.data.realm.BeamArticleSession;
import com.zenririx.android.zenririx.data.realm.BeamListingSession;
import com.zenririx.android.zenririx.data.realm.BeamSync;
import com.zenririx.android.zenririx.data.realm.Post;
import com.zenririx.android.zenririx.services.auth.SubscriptionsResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class BeamPageviewJsonTest {

    /**
     * Listing rows must carry this as both url and canonical_url.
     */
    private static final String LISTING = "http://127.0.0.1/listing/home";
    /**
     * Single-quoted JSON, read by org.json. Two authors, a category slug and three tags, one with
     * slug "eu", one with an empty slug and one with none; the expected article object keeps only
     * the first author's name "Ann" and the tag "eu".
     */
    private static final String POST = "{'id':1,'url':'http://127.0.0.1/clanok/1','locked':true,"
            + "'authors':[{'id':5,'name':'Ann','slug':'ann'},{'id':6,'name':'Bob'}],'category':{'id':2,'slug':'svet'},"
            + "'tags':[{'id':3,'slug':'eu'},{'id':4,'slug':''},{'id':7}]}";

    private BaseApplication app;
    private Realm realm;

    @Before
    public void setUp() {
        app = BaseApplication.getInstance();
        // One Realm per test, closed in tearDown.
        realm = Realm.getDefaultInstance();
        clear();
        // Every flag on unless a test calls tracker again.
        tracker(true, true, true, true);
    }

    private void clear() {
        realm.beginTransaction();
        // Only BeamSync rows are deleted; saved posts stay.
        realm.delete(BeamSync.class);
        realm.commitTransaction();
    }

    @After
    public void tearDown() {
        realm.close();
    }

    private void tracker(boolean pageviews, boolean timespent, boolean progress, boolean audio) {
        // %b writes true or false into the JSON, e.g. tracker(true, false, true, true) gives
        // 'timespent':false; Gson's fromJson reads the single quotes leniently.
        String json = String.format("{'url':'http://127.0.0.1/','pageviews':%b,'timespent':%b,'progress':%b,'audio':%b}",
                pageviews, timespent, progress, audio);
        // The saved tracker's flags decide which rows the events write, as eachTrackerFlag shows.
        app.getSharedPrefsData().setTracker(new Gson().fromJson(json, BeamTracker.class));
    }

    private void subscriptions(String json) {
        app.getSubscriptionsData().setSubscriptions(new Gson().fromJson(json, SubscriptionsResponse.class));
    }

    private BeamArticleSession articleSession() throws Exception {
        realm.beginTransaction();
        // The post is saved in its own transaction; the session is created after commit with the
        // source "audio_list".
        Post post = Post.parseJsonResponseAndSaveToRealm(new JSONObject(POST), realm);
        realm.commitTransaction();
        return BeamArticleSession.createForAudio(realm, post, "audio_list");
    }

    private List<JsonObject> rows() {
        List<JsonObject> rows = new ArrayList<>();
        for (BeamSync sync : realm.where(BeamSync.class).findAll()) {
            JsonObject json = JsonParser.parseString(sync.getJson()).getAsJsonObject();
            // The row's action column plus its pageview id written by Gson must match the JSON's
            // action plus user.remp_pageview_id: a pageview id abc gives load"abc" on both sides,
            // and a null id gives "null" on both.
            assertEquals(sync.getAction() + new Gson().toJson(sync.getPageviewId()), json.get("action").getAsString() + user(json).get("remp_pageview_id"));
            rows.add(json);
        }
        return rows;
    }

    private static String actions(List<JsonObject> rows) {
        String s = "";
        for (JsonObject r : rows) {
            // A timespent row is tagged whenever its timespent object has an unload key, whatever
            // the key's value.
            s += " " + r.get("action").getAsString() + (r.has("timespent") && r.getAsJsonObject("timespent").has("unload") ? "+unload" : "");
        }
        // trim drops the leading space; no rows give "".
        return s.trim();
    }

    private static JsonObject user(JsonObject r) {
        return r.getAsJsonObject("user");
    }

    /** Listing and article events of a signed-in subscriber, read back from the BeamSync rows. */
    @Test
    public void eventsSavedForSync() throws Exception {
        DennikUser user = new DennikUser();
        user.id = "42";
        // A saved user with id 42, so every row carries that user id.
        DennikUser.saveUser(app, user);
        // Two of the three subscriptions are active, so rows expect subscriber true and
        // subscription_ids ["club","std"], in that order.
        subscriptions("{'subscriptions':[{'id':'club','active':true},{'id':'old','active':false},{'id':'std','active':true}]}");

        BeamListingSession listing = BeamListingSession.create(realm, LISTING, "menu");
        String listingPageview = BeamPageviewJson.createListLoadEvent(realm, listing);
        // The load event's pageview id is kept on the listing so the later progress event reuses
        // it.
        listing.setLastSessionId(listingPageview);
        // 12 seconds spent, written as timespent.seconds 12 in the second row.
        listing.setTimeSpent(12);
        // With false the listing row has no unload key; runEvents passes true and gets
        // "timespent+unload".
        BeamPageviewJson.createListProgressEvent(realm, listing, false);
        BeamArticleSession session = articleSession();
        // Opening from a notification gives the article rows the explicit_referer_medium value
        // checked below; listing rows have none.
        session.setOpenedFromNotification(true);
        BeamPageviewJson.createObjectWhenSessionCreated(session);
        // 7.6 seconds listened become timespent.seconds 7 in the fifth row.
        session.increaseListenedAudioLength(7.6);
        // Article ratio 0.5 and page ratio 0.25 become the progress row, which also carries unload
        // true.
        session.setProgress(0.5f, 0.25f);
        BeamPageviewJson.createObjectsToSyncAfterSessionFinish(session);
        List<JsonObject> rows = rows();
        // Listing load and timespent, then article load, timespent, timespent with unload, and
        // progress.
        assertEquals("load timespent load timespent timespent+unload progress", actions(rows));
        // The first two rows are listing rows: no article object, the listing URL as url and
        // canonical_url, and "menu" as referer.
        for (JsonObject row : rows.subList(0, 2)) {
            assertFalse(row.has("article"));
            assertEquals(listingPageview, user(row).get("remp_pageview_id").getAsString());
            assertEquals(LISTING, user(row).get("url").getAsString());
            assertEquals(LISTING, user(row).get("canonical_url").getAsString());
            assertEquals("menu", user(row).get("referer").getAsString());
            assertFalse(user(row).has("explicit_referer_medium"));
        }
        assertEquals(12, rows.get(1).getAsJsonObject("timespent").get("seconds").getAsInt());
        for (JsonObject row : rows) {
            assertEquals("42", user(row).get("id").getAsString());
            assertTrue(user(row).get("subscriber").getAsBoolean());
            assertEquals("[\"club\",\"std\"]", user(row).get("subscription_ids").toString());
            assertEquals(app.getBeamSessionId(), user(row).get("remp_session_id").getAsString());
        }
        // The last four rows are article rows, all using the session id as pageview id.
        for (JsonObject row : rows.subList(2, 6)) {
            assertEquals(session.getId(), user(row).get("remp_pageview_id").getAsString());
            assertEquals("not", user(row).get("explicit_referer_medium").getAsString());
            assertEquals("http://127.0.0.1/clanok/1", user(row).get("canonical_url").getAsString());
            // Ids become strings, author_id holds the first author's name, category its slug, and
            // tags only non-empty slugs.
            assertEquals("{\"id\":\"1\",\"author_id\":\"Ann\",\"category\":\"svet\",\"tags\":[\"eu\"],\"locked\":true}",
                    row.getAsJsonObject("article").toString());
        }
        assertEquals(7, rows.get(4).getAsJsonObject("timespent").get("seconds").getAsInt());
        assertEquals("{\"unload\":true,\"article_ratio\":0.5,\"page_ratio\":0.25}", rows.get(5).getAsJsonObject("progress").toString());
    }

    @Test
    public void signedOutWithNothingStored_noUserIdNoSubscription() throws Exception {
        // Nothing stored: no id list and no active subscription.
        assertNull(app.getSubscriptionsData().getCommaSeparatedListOfIds());
        assertFalse(app.getSubscriptionsData().hasSomeActiveSubscription());
        BeamArticleSession session = articleSession();
        BeamPageviewJson.createObjectWhenSessionCreated(session);
        // A listing with a null referer.
        BeamListingSession listing = BeamListingSession.create(realm, LISTING, null);
        // each listing load gets a fresh pageview id
        assertNotEquals(BeamPageviewJson.createListLoadEvent(realm, listing), BeamPageviewJson.createListLoadEvent(realm, listing));
        for (JsonObject row : rows()) {
            assertFalse(user(row).has("id"));
            assertFalse(user(row).has("explicit_referer_medium"));
            // With nothing stored, rows still carry subscriber false and an empty subscription_ids
            // array.
            assertFalse(user(row).get("subscriber").getAsBoolean());
            assertEquals("[]", user(row).get("subscription_ids").toString());
        }
    }

    @Test
    public void noActiveSubscription_emptyIds() {
        subscriptions("{'subscriptions':[{'id':'old','active':false}]}");
        // Only inactive subscriptions give "", not null as with nothing stored; both produce an
        // empty array in the row.
        assertEquals("", app.getSubscriptionsData().getCommaSeparatedListOfIds());
        assertFalse(app.getSubscriptionsData().hasSomeActiveSubscription());
        BeamPageviewJson.createListLoadEvent(realm, BeamListingSession.create(realm, LISTING, null));
        assertEquals("[]", user(rows().get(0)).get("subscription_ids").toString());
        // Setting null brings back the nothing-stored case.
        app.getSubscriptionsData().setSubscriptions(null);
        assertNull(app.getSubscriptionsData().getCommaSeparatedListOfIds());
    }

    /** Listing load, listing progress (unload), article session created, scrolled, finished. */
    private String runAll(boolean pageviews, boolean timespent, boolean progress, boolean audio) throws Exception {
        tracker(pageviews, timespent, progress, audio);
        return runEvents(pageviews);
    }

    private String runEvents(boolean pageviews) throws Exception {
        clear();
        BeamListingSession listing = BeamListingSession.create(realm, LISTING, null);
        // createListLoadEvent returns a pageview id only when pageviews are on, null otherwise.
        assertEquals(pageviews, BeamPageviewJson.createListLoadEvent(realm, listing) != null);
        // true marks the listing time-spent row as an unload.
        BeamPageviewJson.createListProgressEvent(realm, listing, true);
        BeamArticleSession session = articleSession();
        BeamPageviewJson.createObjectWhenSessionCreated(session);
        // Full progress, so the finish also writes a progress row.
        session.setProgress(1f, 1f);
        BeamPageviewJson.createObjectsToSyncAfterSessionFinish(session);
        return actions(rows());
    }

    @Test
    public void eachTrackerFlag() throws Exception {
        assertEquals("load timespent+unload load timespent timespent+unload progress", runAll(true, true, true, true));
        // Pageviews off removes only the two load rows.
        assertEquals("timespent+unload timespent timespent+unload progress", runAll(false, true, true, true));
        // Timespent off removes all three timespent rows.
        assertEquals("load load progress", runAll(true, false, true, true));
        // Progress off removes only the progress row.
        assertEquals("load timespent+unload load timespent timespent+unload", runAll(true, true, false, true));
        // shouldTrackBeamEvents gates the article events only
        assertEquals("load timespent+unload", runAll(true, true, true, false));
        // All flags off write no rows.
        assertEquals("", runAll(false, false, false, false));
        // commit writes synchronously, so the next events already find no stored tracker; they
        // write no rows and the list load returns null.
        SharedPrefsData.getPrefs(app).edit().remove("tracker").commit(); // before the first setup: an empty tracker
        assertEquals("", runEvents(false));
    }

    @Test
    public void notScrolled_noProgress_syncTimeSpentOff_onlyLoad() throws Exception {
        // Neither scrolled nor announced on creation: the finish writes only the unload timespent
        // row.
        BeamArticleSession session = articleSession();
        BeamPageviewJson.createObjectsToSyncAfterSessionFinish(session);
        assertEquals("timespent+unload", actions(rows()));
        clear();
        // With time-spent sync off, the finish writes neither timespent nor progress rows, even
        // after full progress; only the creation's load row remains.
        session.setSyncTimeSpent(false);
        session.setProgress(1f, 1f);
        BeamPageviewJson.createObjectWhenSessionCreated(session);
        BeamPageviewJson.createObjectsToSyncAfterSessionFinish(session);
        assertEquals("load", actions(rows()));
    }
}
