package com.zenririx.android.zenririx.ui.audio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.google.gson.Gson;
import com.zenririx.android.zenririx.BaseApplication;
import com.zenririx.android.zenririx.data.BeamTracker;
import com.zenririx.android.zenririx.data.realm.Audio;
import com.zenririx.android.zenririx.data.realm.BeamArticleSession;
import com.zenririx.android.zenririx.data.realm.BeamSync;
import com.zenririx.android.zenririx.data.realm.Post;
import com.zenririx.android.zenririx.ui.audio.ui.AudioPlayerActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;

/**
 * Job 16: AudioPlayerService driven through its start intent, media buttons and the timer, with
 * ShadowMediaPlayer as the device's player and posts from the store.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlaybackTest {

    private static final int DURATION = 600000;

    private BaseApplication app;
    private AudioManager am;
    private Realm realm;
    private ServiceController<AudioPlayerService> controller;
    private final List<Object> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = (BaseApplication) org.robolectric.RuntimeEnvironment.getApplication();
        am = app.getAudioManager();
        realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.deleteAll();
        for (int i = 1; i <= 3; i++) {
            Post p = Post.parseJsonResponseAndSaveToRealm(new JSONObject("{\"id\":\"p" + i + "\",\"title\":\"Titulek " + i
                    + "\",\"url\":\"https://n.example/p" + i + "\",\"locked\":" + (i == 3) + ",\"audio\":{\"id\":\"a" + i + "\",\"url\":\"http://127.0.0.1:1/a" + i + ".mp3\"}}"), realm);
            p.setAudioPostsOrder(i);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:1/a" + i + ".mp3"), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        }
        realm.commitTransaction();
        app.getSharedPrefsData().setTracker(new Gson().fromJson("{\"audio\":true,\"pageviews\":true,\"timespent\":true}", BeamTracker.class));
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        if (controller != null) controller.destroy();
        realm.close();
    }

    @Subscribe
    public void onEvent(AudioPlayerService.AudioPlaybackCallback event) {
        events.add(event.type);
    }

    @Subscribe
    public void onEvent(AudioPlayerService.AudioStoppedBySleepTimer event) {
        events.add(event);
    }

    /** Delivers the intents AudioPlayerService.start recorded to the (one) service. */
    private void deliverStarts() {
        Intent intent;
        while ((intent = shadowOf((Application) app).getNextStartedService()) != null) {
            if (controller == null) {
                controller = Robolectric.buildService(AudioPlayerService.class, intent).create().startCommand(0, 1);
            } else {
                controller.get().onStartCommand(intent, 0, 2);
            }
        }
        idle();
    }

    private void start(String postId, String audioId, boolean play) {
        AudioPlayerService.start(app, postId, audioId, play);
        deliverStarts();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void advance(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the service's 500 ms timer run and delivers what it posted. */
    private void tick() throws InterruptedException {
        Thread.sleep(700);
        idle();
    }

    private void button(int keyCode) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        controller.get().onStartCommand(intent, 0, 3);
        idle();
    }

    private MediaPlayer player() {
        return am.getMediaPlayer();
    }

    private int sessionState() {
        return am.getMediaSession().getController().getPlaybackState().getState();
    }

    private Audio audio(String id) {
        return Audio.find(realm, id);
    }

    private List<String> beamActions() {
        List<String> actions = new ArrayList<>();
        for (BeamSync s : realm.where(BeamSync.class).findAll()) actions.add(s.getAction());
        return actions;
    }

    @Test
    public void playPauseSeekNextPreviousAndStop() throws Exception {
        start("p1", "a1", true);
        assertEquals(AudioPlayerActivity.State.PREPARED, am.mIsPreparingAudio);
        assertTrue(player().isPlaying());
        assertEquals("p1", am.getPlayingPostId());
        assertFalse(am.mPlayingOfflineAudio);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState());
        Notification n = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("Titulek 1", shadowOf(n).getContentTitle());
        assertEquals("Pozastavit", n.actions[1].title);
        assertEquals("load", beamActions().get(0));

        advance(30000);
        tick();
        assertEquals(30000, audio("a1").realmGet$latestPosition(), 600);

        button(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(player().isPlaying());
        assertEquals(PlaybackStateCompat.STATE_PAUSED, sessionState());
        assertEquals("Přehrát", shadowOf(controller.get()).getLastForegroundNotification().actions[1].title);
        assertTrue(beamActions().contains("timespent"));

        button(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        assertEquals(45000, player().getCurrentPosition(), 100);
        button(KeyEvent.KEYCODE_MEDIA_REWIND);
        button(KeyEvent.KEYCODE_MEDIA_REWIND);
        assertEquals(15000, player().getCurrentPosition(), 100);
        controller.get().seekToPosition(100000, true);
        idle();
        assertEquals(100000, player().getCurrentPosition());
        assertTrue(events.contains(AudioPlayerService.AudioPlaybackCallback.Type.SEEK));

        button(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(player().isPlaying());

        // next: p2 from the same list; p1 goes to the history
        button(KeyEvent.KEYCODE_MEDIA_NEXT);
        deliverStarts();
        assertEquals("p2", am.getPlayingPostId());
        assertTrue(player().isPlaying());
        assertEquals("[p1]", am.getAudioQueHistory().toString());
        BeamArticleSession session = BeamArticleSession.find(realm, am.getBeamSessionId());
        assertEquals("p2", session.getPost().getId());
        assertEquals("next", session.getReferer());

        // previous at the start of p2: back to p1, which resumes where it was left
        button(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        deliverStarts();
        assertEquals("p1", am.getPlayingPostId());
        assertTrue(am.getAudioQueHistory().isEmpty());
        assertEquals(100000, player().getCurrentPosition(), 600);
        assertEquals("previous", BeamArticleSession.find(realm, am.getBeamSessionId()).getReferer());

        controller.destroy();
        controller = null;
        assertFalse(player().isPlaying());
        assertNull(am.getPlayingPostId());
        assertEquals(PlaybackStateCompat.STATE_STOPPED, sessionState());
    }
}
