package com.zenririx.android.zenririx.data.beam;

import android.text.TextUtils;

import com.zenririx.android.zenririx.BaseApplication;
import com.zenririx.android.zenririx.data.BeamTracker;
import com.zenririx.android.zenririx.data.realm.BeamSync;
import com.google.gson.Gson;

import io.realm.Realm;

import java.util.Date;

/**
 * POJO and generator for Beam audio events of the playing track. The pageview id is the track's
 * beam session id; without a session or with beam events off in the tracker nothing is saved.
 */
public class BeamEventJson {
    public static final String CATEGORY_AUDIO = "audio";
    public static final String ACTION_LOCKED = "locked";
    public static final String ACTION_ENDED = "ended";

    /**
     * Gson writes field names as they stand as JSON keys.
     */
    public String category;
    public String action;
    public String article_id;
    public BeamPageviewJson.BeamUser user;
    public BeamPageviewJson.BeamSystem system;

    /**
     * Playback reached the lock of a locked post.
     */
    public static void createLockedEvent() {
        createAudioEvent(ACTION_LOCKED);
    }

    /**
     * Playback reached the end of the track.
     */
    public static void createEndedEvent() {
        createAudioEvent(ACTION_ENDED);
    }

    private static void createAudioEvent(String action) {
        BeamTracker tracker = BaseApplication.getInstance().getSharedPrefsData().getTracker();
        String sessionId = BaseApplication.getInstance().getAudioManager().getBeamSessionId();
        if (!tracker.shouldTrackBeamEvents() || TextUtils.isEmpty(sessionId)) {
            return;
        }

        BeamEventJson beamObject = new BeamEventJson();
        beamObject.category = CATEGORY_AUDIO;
        beamObject.action = action;
        beamObject.article_id = BaseApplication.getInstance().getAudioManager().getPlayingPostId();
        beamObject.user = BeamPageviewJson.BeamUser.createForAudioEvent(sessionId);
        beamObject.system = BeamPageviewJson.BeamSystem.create(new Date());

        Realm realm = Realm.getDefaultInstance();
        BeamSync.createSyncObject(realm, new Gson().toJson(beamObject), new Date().getTime(), sessionId, action);
        realm.close();
    }
}
