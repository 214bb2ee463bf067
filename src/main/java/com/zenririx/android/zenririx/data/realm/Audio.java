package com.zenririx.android.zenririx.data.realm;

import org.json.JSONException;
import org.json.JSONObject;

import io.realm.Realm;
import io.realm.RealmObject;

/**
 * The audio of a post: its id and the URL it streams from.
 */
public class Audio extends RealmObject {

    private String id;
    private String url;
    // set by the player (AudioManager.setAudioLatestPosition)
    private Integer latestPosition;
    private boolean ended;

    public static Audio find(Realm realm, String id) {
        return realm.where(Audio.class).equalTo("id", id).findFirst();
    }

    /**
     * Creates or updates by id inside the caller's transaction. Keys: id, url.
     */
    public static Audio parseJsonResponseAndSaveToRealm(JSONObject json, Realm realm) throws JSONException {
        String id = json.getString("id");
        Audio audio = find(realm, id);
        if (audio == null) {
            audio = new Audio();
            audio.id = id;
            audio = realm.copyToRealm(audio);
        }
        if (json.has("url")) audio.url = Post.getString(json, "url");
        return audio;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public Integer getLatestPosition() {
        return latestPosition;
    }

    public void setLatestPosition(Integer latestPosition) {
        this.latestPosition = latestPosition;
    }

    public boolean isEnded() {
        return ended;
    }

    public void setEnded(boolean ended) {
        this.ended = ended;
    }
}
