package com.zenririx.android.zenririx.data.realm;

import com.zenririx.android.zenririx.BaseApplication;
import com.zenririx.android.zenririx.utils.NetworkingUtils;

import java.util.Arrays;
import java.util.UUID;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * One Beam session of an article or its audio. Its id is the pageview id of all its events; the
 * user data is taken when the session is created.
 */
public class BeamArticleSession extends RealmObject {

    private String id;
    private Post post;
    private boolean syncTimeSpent = true;
    private double listenedAudioLength;
    private boolean articleScrolled;
    private float articleRatio;
    private float pageRatio;
    private boolean openedFromNotification;
    private String userId;
    private String ip;
    private boolean subscriber;
    private RealmList<String> subscriptionIds = new RealmList<>();
    private String appSessionId;
    private String referer;
    private String url;
    private String canonicalUrl;

    public static BeamArticleSession find(Realm realm, String id) {
        return realm.where(BeamArticleSession.class).equalTo("id", id).findFirst();
    }

    /**
     * A new session for the post's audio with the given referer (the audio queue type), stored in
     * its own transaction when the caller has none.
     */
    public static BeamArticleSession createForAudio(Realm realm, Post post, String referer) {
        BaseApplication app = BaseApplication.getInstance();
        boolean ownTransaction = !realm.isInTransaction();
        if (ownTransaction) realm.beginTransaction();
        BeamArticleSession session = new BeamArticleSession();
        session.id = UUID.randomUUID().toString();
        session.post = post;
        session.referer = referer;
        session.url = post.getUrl();
        session.canonicalUrl = post.getUrl();
        session.appSessionId = app.getBeamSessionId();
        session.userId = app.isUserLoggedIn() ? app.getLoggedUser().id + "" : null;
        session.ip = NetworkingUtils.getIpAddress();
        session.subscriber = app.getSubscriptionsData().hasSomeActiveSubscription();
        String ids = app.getSubscriptionsData().getCommaSeparatedListOfIds();
        if (ids != null && !ids.isEmpty()) session.subscriptionIds.addAll(Arrays.asList(ids.split(",")));
        session = realm.copyToRealm(session);
        if (ownTransaction) realm.commitTransaction();
        return session;
    }

    /**
     * Adds listened seconds; runs on the player's timer thread with no transaction, so it opens its
     * own Realm and transaction.
     */
    public void increaseListenedAudioLength(double seconds) {
        Realm realm = Realm.getDefaultInstance();
        boolean ownTransaction = !realm.isInTransaction();
        if (ownTransaction) realm.beginTransaction();
        listenedAudioLength += seconds;
        if (ownTransaction) realm.commitTransaction();
        realm.close();
    }

    public boolean isSyncTimeSpent() {
        return syncTimeSpent;
    }

    public void setSyncTimeSpent(boolean syncTimeSpent) {
        this.syncTimeSpent = syncTimeSpent;
    }

    public String getId() {
        return id;
    }

    public Post getPost() {
        return post;
    }

    /**
     * Whole seconds listened.
     */
    public int getTimeSpent() {
        return (int) listenedAudioLength;
    }

    public boolean articleWasScrolled() {
        return articleScrolled;
    }

    public float getArticleRatio() {
        return articleRatio;
    }

    public float getPageRatio() {
        return pageRatio;
    }

    /**
     * Records how far the article was read; marks it scrolled.
     */
    public void setProgress(float articleRatio, float pageRatio) {
        this.articleScrolled = true;
        this.articleRatio = articleRatio;
        this.pageRatio = pageRatio;
    }

    public boolean isOpenedFromNotification() {
        return openedFromNotification;
    }

    public void setOpenedFromNotification(boolean openedFromNotification) {
        this.openedFromNotification = openedFromNotification;
    }

    public String getUserId() {
        return userId;
    }

    public String getIp() {
        return ip;
    }

    public boolean isSubscriber() {
        return subscriber;
    }

    public RealmList<String> getSubscriptionIds() {
        return subscriptionIds;
    }

    public String getAppSessionId() {
        return appSessionId;
    }

    public String getReferer() {
        return referer;
    }

    public String getUrl() {
        return url;
    }

    public String getCanonicalUrl() {
        return canonicalUrl;
    }
}
