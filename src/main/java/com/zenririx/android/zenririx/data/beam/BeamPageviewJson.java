/*
 * Builds Beam analytics events (load, timespent and progress) for article sessions and listings,
 * serializes each to JSON with Gson and queues it in Realm through BeamSync for later upload. Each
 * public static factory checks tracker flags from shared preferences, fills a new instance through
 * setMainData for articles or setDataForListing for listings, adds a timespent or progress block
 * where needed, and ends with saveToRealmToSync. The nested classes mirror the JSON object shapes,
 * so their field names become the JSON keys. Every article event takes its pageview id from the
 * session id, which ties the load, timespent and progress events of one session together.
 */
package com.zenririx.android.zenririx.data.beam;

import android.text.TextUtils;

import com.zenririx.android.zenririx.BaseApplication;
import com.zenririx.android.zenririx.data.realm.AuthorTagCategory;
import com.zenririx.android.zenririx.data.realm.BeamArticleSession;
import com.zenririx.android.zenririx.data.realm.BeamListingSession;
import com.zenririx.android.zenririx.data.realm.BeamSync;
import com.zenririx.android.zenririx.data.realm.Post;
import com.zenririx.android.zenririx.utils.DateUtils;
import com.zenririx.android.zenririx.utils.NetworkingUtils;
import com.google.gson.Gson;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/**
 * POJO and generator for Beam pageviews.
 */
public class BeamPageviewJson {
    /**
     * Static constants are skipped by Gson by default, so only the instance field action carries
     * one of these values into the JSON.
     */
    public static final String ACTION_LOAD = "load";

    public BeamArticle article;
    public BeamUser user;
    public BeamSystem system;
    public String action;

    /**
     * These stay null except on timespent and progress events respectively, and Gson leaves out
     * null fields by default, so each event carries at most the block matching its action.
     */
    public BeamTimespent timespent;
    public BeamProgress progress;

    public static final String ACTION_TIME_SPENT = "timespent";
    public static final String ACTION_PROGRESS = "progress";
    
    public static class BeamArticle {
        String id;
        String author_id;

        String category;
        List<String> tags;
        boolean locked;

        /**
         * author_id is filled from the first author's name and stays null when there are no
         * authors. Tags with empty or null slugs are dropped, and tags is always a list, so a post
         * without tags serializes as an empty array.
         */
        public static BeamArticle create(Post post) {
            BeamArticle article = new BeamArticle();
            article.id = post.getId();

            // get first author
            if (!post.getAllAuthors().isEmpty()) {
                article.author_id = post.getAllAuthors().get(0).getName();
            }

            // get category
            if (post.getCategory() != null) {
                article.category = post.getCategory().getSlug();
            }

            // get tags
            article.tags = new ArrayList<>();
            for (AuthorTagCategory tag : post.getTags()) {
                if (!TextUtils.isEmpty(tag.getSlug())) {
                    article.tags.add(tag.getSlug());
                }
            }

            article.locked = post.isLocked();

            return article;
        }
    }

    public static class BeamSystem {
        public String time;
        public String property_token;

        public static BeamSystem create(Date date) {
            BeamSystem system = new BeamSystem();

            // client-side property token is set in Remp server dashboard
            system.property_token = "<BEAM_PROPERTY_TOKEN>";

            // current time in RFC 3339 with milliseconds, in format yyyy-MM-ddTHH:mm:ss.SSSZ
            SimpleDateFormat rfc3339format =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", DateUtils.getLocale());
            rfc3339format.setTimeZone(TimeZone.getTimeZone("GMT")); // RFC 3339 requires to use the 'Z' time zone
            // The pattern has no zone field and the formatter is set to GMT, so appending a
            // literal Z is correct. A moment of 14:05:09.123 UTC formats as ...T14:05:09.123Z.
            system.time = rfc3339format.format(date) + "Z";

            return system;
        }
    }

    public static class BeamUser {
        String id;
        String remp_pageview_id;
        String remp_session_id;
        String url;
        String canonical_url;
        String referer;

        String explicit_referer_medium;

        Boolean subscriber;
        List<String> subscription_ids;
        String browser_id;
        String user_agent;
        String ip_address;


        /**
         * Create minimal object for audio play event
         */
        public static BeamUser createForAudioEvent(String remp_pageview_id) {
            BeamUser user = new BeamUser();

            // The user id is only added when someone is logged in; otherwise it stays null and is
            // left out of the JSON.
            if (BaseApplication.getInstance().isUserLoggedIn()) {
                user.id = "" + BaseApplication.getInstance().getLoggedUser().id;
            }
            user.browser_id = BaseApplication.getInstance().getPhoneDeviceId();
            user.remp_pageview_id = remp_pageview_id;

            return user;
        }

        /**
         * Create general object for regular events
         */
        public static BeamUser createFull(boolean notificationReceived, String remp_session_id, String remp_pageview_id, String referer, String url, String canonical_url, String userId, String userIp, boolean subscriber, List<String> subscriptionIds) {
            BeamUser user = new BeamUser();

            user.browser_id = BaseApplication.getInstance().getPhoneDeviceId();
            // Only events opened from a notification carry an explicit referer medium; otherwise
            // the field stays null and is omitted.
            if (notificationReceived) {
                user.explicit_referer_medium = "not";
            }
            user.id = userId;
            // The boxed Boolean is always assigned from a primitive here, so subscriber is written
            // to every full user object, even when false.
            user.subscriber = subscriber;
            user.subscription_ids = subscriptionIds;
            // The user agent is a fixed string and does not read the runtime device or app
            // information.
            user.user_agent = "zenririx_app_android_3.1.0";
            user.ip_address = userIp;
            user.remp_pageview_id = remp_pageview_id;
            user.remp_session_id = remp_session_id;

            user.referer = referer;
            user.url = url;
            user.canonical_url = canonical_url;

            return user;
        }
    }

    public static class BeamTimespent {
        public Boolean unload;
        public int seconds;

        /**
         * seconds is always written, including 0, while unload only appears when true.
         */
        public static BeamTimespent create(int seconds, boolean unload) {
            BeamTimespent timespent = new BeamTimespent();
            timespent.seconds = seconds;
            if (unload) {
                timespent.unload = true;
            } else {
                // use null instead of false, to remove "unload: false" from json
                timespent.unload = null;
            }
            return timespent;
        }
    }

    public static class BeamProgress {
        public boolean unload = true; // all our progress events are considered unload
        public float article_ratio;
        public float page_ratio;

        public static BeamProgress create(float articleRatio, float pageRatio) {
            BeamProgress progress = new BeamProgress();
            progress.article_ratio = articleRatio;
            progress.page_ratio = pageRatio;
            return progress;
        }
    }

    /**
     * Create load listing object and save it to Realm
     */
    public static String createListLoadEvent(Realm realm, BeamListingSession session) {
        // Returns the new pageview id so the caller can keep it, or null when page view tracking
        // is off and nothing is saved.
        if (BaseApplication.getInstance().getSharedPrefsData().getTracker().shouldTrackPageViews()) {
            String pageviewId = UUID.randomUUID().toString();

            BeamPageviewJson beamObject = new BeamPageviewJson();
            beamObject.action = BeamPageviewJson.ACTION_LOAD;
            beamObject.setDataForListing(pageviewId, session.getListingUrl(), session.getReferer());
            beamObject.saveToRealmToSync(realm);

            return pageviewId;
        } else {
            return null;
        }
    }

    /**
     * Create timespent object for listing and save it to Realm
     */
    public static void createListProgressEvent(Realm realm, BeamListingSession session, boolean unload) {
        if (BaseApplication.getInstance().getSharedPrefsData().getTracker().shouldTrackTimeSpent()) {
            BeamPageviewJson beamObject = new BeamPageviewJson();
            beamObject.action = BeamPageviewJson.ACTION_TIME_SPENT;
            // No new id is generated here; the pageview id comes from the session's
            // getLastSessionId, and listing events carry no article block.
            beamObject.setDataForListing(session.getLastSessionId(), session.getListingUrl(), session.getReferer());
            beamObject.timespent = BeamTimespent.create(session.getTimeSpent(), unload);
            beamObject.saveToRealmToSync(realm);
        }
    }

    /**
     * Create load object and save it to Realm, called on creating session;
     * timespent object is created too if the session is set to sync it
     */
    public static void createObjectWhenSessionCreated(BeamArticleSession session) {
        // Sessions without a post are skipped, because BeamArticle.create reads from the post.
        if (BaseApplication.getInstance().getSharedPrefsData().getTracker().shouldTrackBeamEvents() && session.getPost() != null) {
            createLoadEvent(session);
            // At session start the timespent event is saved with unload false, so its JSON has no
            // unload key.
            if (session.isSyncTimeSpent()) {
                createTimeSpentEvent(session, false);
            }
        }
    }


    /**
     * Create object for progress and timespent ONLY if it's set to sync
     */
    public static void createObjectsToSyncAfterSessionFinish(BeamArticleSession session) {
        if (BaseApplication.getInstance().getSharedPrefsData().getTracker().shouldTrackBeamEvents() && session.getPost() != null) {
            // Progress is only queued when timespent syncing is enabled, and it is saved after the
            // final timespent event; each helper then checks its own tracker flag again.
            if (session.isSyncTimeSpent()) {
                createTimeSpentEvent(session, true);
                createProgressEvent(session);
            }
        }
    }

    private static void createLoadEvent(BeamArticleSession session) {
        if (BaseApplication.getInstance().getSharedPrefsData().getTracker().shouldTrackPageViews()) {
            BeamPageviewJson beamObject = new BeamPageviewJson();
            beamObject.action = BeamPageviewJson.ACTION_LOAD;
            beamObject.setMainData(session);
            beamObject.saveToRealmToSync(session.getRealm());
        }
    }

    public static void createTimeSpentEvent(BeamArticleSession session, boolean unload) {
        if (BaseApplication.getInstance().getSharedPrefsData().getTracker().shouldTrackTimeSpent()) {
            int timespent = session.getTimeSpent();
            BeamPageviewJson beamObject = new BeamPageviewJson();
            beamObject.action = BeamPageviewJson.ACTION_TIME_SPENT;
            beamObject.setMainData(session);
            beamObject.timespent = BeamTimespent.create(timespent, unload);
            beamObject.saveToRealmToSync(session.getRealm());
        }
    }

    /**
     * Send progress
     */
    private static void createProgressEvent(BeamArticleSession session) {
        // Besides the progress flag, nothing is saved unless the article was scrolled, so sessions
        // with no scroll produce no progress event.
        if (BaseApplication.getInstance().getSharedPrefsData().getTracker().shouldTrackProgress() && session.articleWasScrolled()) {
             // also set pageviewID the same as for pageview
            float articleRatio = session.getArticleRatio();
            float pageRatio = session.getPageRatio();

            BeamPageviewJson beamObject = new BeamPageviewJson();
            beamObject.action = BeamPageviewJson.ACTION_PROGRESS;
            beamObject.setMainData(session);
            beamObject.progress = BeamProgress.create(articleRatio, pageRatio);
            beamObject.saveToRealmToSync(session.getRealm());
        }
    }


    private void setDataForListing(String pageviewID, String listingUrl, String referer){
        // String concatenation turns the numeric user id into text; logged-out users get null.
        String userId = BaseApplication.getInstance().isUserLoggedIn() ? BaseApplication.getInstance().getLoggedUser().id + "" : null;
        String userIp = NetworkingUtils.getIpAddress();
        boolean subscriber = BaseApplication.getInstance().getSubscriptionsData().hasSomeActiveSubscription();
        String subscriptionsString = BaseApplication.getInstance().getSubscriptionsData().getCommaSeparatedListOfIds();
        List<String> subscriptionIds = new ArrayList<>();
        // A value such as "12,34" becomes ["12", "34"], while a null or empty string leaves an
        // empty list. The list from Arrays.asList is fixed-size.
        if (subscriptionsString != null && !subscriptionsString.isEmpty()) {
            subscriptionIds = Arrays.asList(subscriptionsString.split(","));
        }
        String sessionId = BaseApplication.getInstance().getBeamSessionId();
        Date date = new Date();
        // Clearing article makes Gson leave out the article key for listing events.
        this.article = null;
        // The listing URL is used as both url and canonical_url, and notificationReceived is
        // false, so listing events never carry a referer medium.
        this.user = BeamUser.createFull(false, sessionId, pageviewID, referer, listingUrl, listingUrl, userId, userIp, subscriber, subscriptionIds);
        this.system = BeamSystem.create(date);
    }

    /**
     * User and article data come from what the session recorded, but the system time is the moment
     * this event is built, not the moment of the session.
     */
    private void setMainData(BeamArticleSession session) {
        boolean notificationReceived = session.isOpenedFromNotification();
        String userId = session.getUserId();
        String userIp = session.getIp();
        boolean subscriber = session.isSubscriber();
        List<String> subscriptionIds = session.getSubscriptionIds();
        String sessionId = session.getAppSessionId();
        String pageviewID = session.getId();
        String referer = session.getReferer();

        String url = session.getUrl();
        String canonicalUrl = session.getCanonicalUrl();

        Date date = new Date();
        this.article = BeamArticle.create(session.getPost());
        this.user = BeamUser.createFull(notificationReceived, sessionId, pageviewID, referer, url, canonicalUrl, userId, userIp, subscriber, subscriptionIds);
        this.system = BeamSystem.create(date);
    }

    /**
     * Serializes this event to JSON and saves it to Realm to be synced later
     */
    private void saveToRealmToSync(Realm realm) {
        // Gson serializes the public and package-private instance fields and by default leaves out
        // nulls, which is what drops the unused blocks.
        String json = new Gson().toJson(this);
        // Reads user.remp_pageview_id, so user must already be set by setMainData or
        // setDataForListing; the current time in milliseconds and the action are stored next to
        // the JSON.
        BeamSync.createSyncObject(realm, json, new Date().getTime(), this.user.remp_pageview_id, this.action);
    }
}
