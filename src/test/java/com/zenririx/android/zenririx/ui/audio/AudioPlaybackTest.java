/*
 * Exercises the audio player service end to end. setUp wipes the default Realm, stores three posts
 * with audio and gives ShadowMediaPlayer a 600 s length for each audio URL. Tests request playback
 * through AudioPlayerService.start, and deliverStarts hands the recorded start intents to one
 * ServiceController. Playback position follows the main looper's clock, moved with advance, while
 * tick sleeps real time so the service's timer can fire before idle runs what it posted. Results
 * are read from the AudioManager, the media session, the foreground notification, the collected
 * EventBus events and the Audio, BeamSync and BeamArticleSession rows.
 */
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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zenririx.android.zenririx.BaseApplication;
import com.zenririx.android.zenririx.data.BeamTracker;
import com.zenririx.android.zenririx.data.realm.Asset;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;

/**
 * AudioPlayerService driven through its start intent, media buttons and the timer, with
 * ShadowMediaPlayer as the device's player and posts from the store.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlaybackTest {

    /**
     * Track length in milliseconds (10 minutes) reported by every seeded track; advancing by it
     * carries any track past its end.
     */
    private static final int DURATION = 600000;

    private BaseApplication app;
    private AudioManager am;
    private Realm realm;
    private ServiceController<AudioPlayerService> controller;
    /**
     * Filled by the two subscribers in arrival order: callback types for AudioPlaybackCallback,
     * and the event objects themselves for AudioStoppedBySleepTimer. Tests therefore match with
     * contains, count by class or compare the list's text.
     */
    private final List<Object> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = (BaseApplication) org.robolectric.RuntimeEnvironment.getApplication();
        am = app.getAudioManager();
        realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.deleteAll();
        for (int i = 1; i <= 3; i++) {
            // Only p3 gets locked true, which the lock test relies on; each post has audio aN with
            // its own URL.
            Post p = Post.parseJsonResponseAndSaveToRealm(new JSONObject("{\"id\":\"p" + i + "\",\"title\":\"Titulek " + i
                    + "\",\"url\":\"https://n.example/p" + i + "\",\"locked\":" + (i == 3) + ",\"audio\":{\"id\":\"a" + i + "\",\"url\":\"http://127.0.0.1:1/a" + i + ".mp3\"}}"), realm);
            // Orders the posts 1, 2, 3 in the audio list, so next from p1 is expected to reach p2.
            p.setAudioPostsOrder(i);
            // The MediaInfo gives the shadow player the track length and a 0 ms preparation delay,
            // so prepare completes as soon as the looper idles.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:1/a" + i + ".mp3"), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        }
        realm.commitTransaction();
        // Enables the audio, pageview and time-spent flags; the tests then expect BeamSync rows
        // such as load, timespent, ended and locked.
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
        // Drains every recorded start and skips intents for other services. The first
        // AudioPlayerService intent builds and creates the service with startId 1, and each later
        // one goes to onStartCommand on that same instance, so later starts reuse the running
        // service instead of building a new one.
        while ((intent = shadowOf((Application) app).getNextStartedService()) != null) {
            if (!intent.getComponent().getClassName().equals(AudioPlayerService.class.getName())) {
                continue;
            } else if (controller == null) {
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
        // One second of sleep spans two periods of that timer; the following idle runs what it
        // posted to the main looper.
        Thread.sleep(1000);
        idle();
    }

    private void button(int keyCode) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        // Only an ACTION_DOWN event is sent, and it goes straight to the existing controller, so
        // the service must already be running.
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
        // With no preparation delay, and the looper idled by deliverStarts, the track is already
        // prepared and playing here.
        assertEquals(AudioPlayerActivity.State.PREPARED, am.mIsPreparingAudio);
        assertTrue(player().isPlaying());
        assertEquals("p1", am.getPlayingPostId());
        assertFalse(am.mPlayingOfflineAudio);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState());
        Notification n = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("Titulek 1", shadowOf(n).getContentTitle());
        // actions[1] is the play/pause action; its title reads Pozastavit while playing and
        // Přehrát once paused.
        assertEquals("Pozastavit", n.actions[1].title);
        assertEquals("load", beamActions().get(0));

        advance(30000);
        tick();
        // Thirty seconds of playback followed by a timer pass store about 30000 ms; the 600 ms
        // tolerance covers the timer period.
        assertEquals(30000, audio("a1").getLatestPosition(), 600);

        button(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(player().isPlaying());
        assertEquals(PlaybackStateCompat.STATE_PAUSED, sessionState());
        assertEquals("Přehrát", shadowOf(controller.get()).getLastForegroundNotification().actions[1].title);
        assertTrue(beamActions().contains("timespent"));

        button(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        assertEquals(45000, player().getCurrentPosition(), 100);
        button(KeyEvent.KEYCODE_MEDIA_REWIND);
        EventBus.getDefault().postSticky(new AudioPlayerService.PlaybackRewind());
        idle();
        // The expected 15000 is two 15 s steps back from 45000: one from the rewind button and one
        // from the sticky PlaybackRewind event.
        assertEquals(15000, player().getCurrentPosition(), 100);
        controller.get().seekToPosition(100000, true);
        idle();
        // An explicit seek lands exactly, with no tolerance, and posts a SEEK callback.
        assertEquals(100000, player().getCurrentPosition());
        assertTrue(events.contains(AudioPlayerService.AudioPlaybackCallback.Type.SEEK));

        button(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(player().isPlaying());
        // This timer pass saves 100000 as a1's latest position, which the return to p1 below
        // resumes from.
        tick();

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
        // The history is popped back to empty, and p1 resumes from its saved 100000 ms rather than
        // from 0.
        assertEquals(100000, player().getCurrentPosition(), 600);
        assertEquals("previous", BeamArticleSession.find(realm, am.getBeamSessionId()).getReferer());

        controller.destroy();
        // Cleared so tearDown does not destroy the service a second time. Destroying it is
        // expected to stop playback, clear the playing post and leave the session STOPPED.
        controller = null;
        assertFalse(player().isPlaying());
        assertNull(am.getPlayingPostId());
        assertEquals(PlaybackStateCompat.STATE_STOPPED, sessionState());
    }
    @Test
    public void positionIsSavedOnlyBetweenTheStartAndEndOffsets() throws Exception {
        start("p1", "a1", true);
        advance(1500);
        tick();
        // At 1.5 s the position is still before the start offset, so nothing is stored.
        assertNull(audio("a1").getLatestPosition());
        advance(100000);
        tick();
        // 1500 + 100000 = 101500 ms lies inside the range and is stored; the track is not yet
        // ended.
        assertEquals(101500, audio("a1").getLatestPosition(), 600);
        assertFalse(audio("a1").isEnded());
        advance(493500); // 595 s: less than 10 s left
        tick();
        // Close to the end, the stored position is cleared and the ended flag is set in its place.
        assertNull(audio("a1").getLatestPosition());
        assertTrue(audio("a1").isEnded());
    }

    @Test
    public void completionAtTheEndPlaysTheNextPostWithAutoplay() throws Exception {
        start("p1", "a1", true);
        tick();
        // Advancing a full DURATION runs the player past its end, so the shadow fires completion
        // as a real finish.
        advance(DURATION);
        assertFalse(player().isPlaying());
        assertTrue(audio("a1").isEnded());
        assertTrue(beamActions().contains("ended"));
        // With autoplay on, completion queues a start for the next post, delivered here, and its
        // session carries the autoplay referer.
        deliverStarts();
        assertEquals("p2", am.getPlayingPostId());
        assertTrue(player().isPlaying());
        assertEquals("autoplay", BeamArticleSession.find(realm, am.getBeamSessionId()).getReferer());
    }

    @Test
    public void completionAtTheEndStopsWithoutAutoplay() throws Exception {
        // With autoplay off, the finished post stays current and nothing plays next.
        app.getSharedPrefsData().setAudioAutoPlayEnabled(false);
        start("p1", "a1", true);
        tick();
        advance(DURATION);
        deliverStarts();
        assertEquals("p1", am.getPlayingPostId());
        assertFalse(player().isPlaying());
        assertTrue(audio("a1").isEnded());
    }

    @Test
    public void earlyCompletionIsAnErrorAndReloadsAtTheSavedPosition() throws Exception {
        start("p1", "a1", true);
        advance(100000);
        tick();
        // Fires completion at 100 s of a 600 s track. The test expects this to be treated as an
        // error: the audio is prepared again and plays from the saved position, is not marked
        // ended, and no ended row is written.
        shadowOf(player()).invokeCompletionListener();
        idle();
        assertEquals(AudioPlayerActivity.State.PREPARED, am.mIsPreparingAudio);
        assertTrue(player().isPlaying());
        assertEquals(100000, player().getCurrentPosition(), 600);
        assertFalse(audio("a1").isEnded());
        assertFalse(beamActions().contains("ended"));
    }

    @Test
    public void previousRestartsTheTrackAfterTwoSeconds() throws Exception {
        start("p1", "a1", true);
        am.getAudioQueHistory().add("p2");
        advance(5000);
        button(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(0, player().getCurrentPosition());
        assertEquals("p1", am.getPlayingPostId());
        // Five seconds in, previous only rewinds to 0 and requests no service start. The second
        // press, now under two seconds in, goes back to p2 from the hand-filled history.
        assertNull(shadowOf((Application) app).peekNextStartedService());
        button(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        deliverStarts();
        assertEquals("p2", am.getPlayingPostId());
    }

    @Test
    public void lockedPostPausesPastTheLockTimeWithoutSubscription() throws Exception {
        File lock = new File(app.getFilesDir(), "lock.mp3");
        // An empty file is enough, because the shadow player takes the 3000 ms length from the
        // MediaInfo registered for its path.
        new FileOutputStream(lock).close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(lock.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        realm.beginTransaction();
        Asset.parseJsonResponseAndSaveToRealm(realm, "http://127.0.0.1:1/lock.mp3", "audioLock", "lock.mp3");
        realm.commitTransaction();

        start("p3", "a3", true);
        assertEquals(Integer.valueOf(AudioManager.LOCK_TIME), am.getCachedLockTime());
        advance(AudioManager.LOCK_TIME - 1000);
        tick();
        assertTrue(player().isPlaying());
        // Crossing LOCK_TIME by one second pauses playback, posts LOCK and writes a locked
        // BeamSync row tied to the current pageview id.
        advance(2000);
        tick();
        assertFalse(player().isPlaying());
        assertTrue(events.contains(AudioPlayerService.AudioPlaybackCallback.Type.LOCK));
        BeamSync locked = realm.where(BeamSync.class).equalTo("action", "locked").findFirst();
        assertEquals(am.getBeamSessionId(), locked.getPageviewId());
        assertTrue(locked.getJson(), locked.getJson().startsWith("{\"category\":\"audio\",\"action\":\"locked\",\"article_id\":\"p3\",\"user\":{\"remp_pageview_id\":\"" + am.getBeamSessionId()));
        // Cleared so the next check sees only what the play press produces: no playback, just
        // another LOCK.
        events.clear();
        button(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertFalse(player().isPlaying());
        assertEquals("[LOCK]", events.toString());
    }

    @Test
    public void sleepTimerPausesAtItsTimeOrAtTheEndOfTheTrack() throws Exception {
        realm.beginTransaction();
        // A downloaded file path on p1 makes the start use it, as mPlayingOfflineAudio confirms;
        // that path needs its own MediaInfo.
        Post.find(realm, "p1").setDownloadedAudioFile("/data/a1.mp3");
        realm.commitTransaction();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/data/a1.mp3"), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        am.setSleepTimer(10000);
        start("p1", "a1", true);
        assertTrue(am.mPlayingOfflineAudio);
        advance(11000);
        tick();
        assertFalse(player().isPlaying());
        // The 10 s timer fired by 11 s. Playback is paused, the reached flag is reset, and exactly
        // one sleep-timer event has been posted.
        assertFalse(am.isSleepTimerReached());
        assertEquals(1, events.stream().filter(e -> e instanceof AudioPlayerService.AudioStoppedBySleepTimer).count());

        // In end-of-track mode, completion stops on p1 instead of autoplaying p2, switches the
        // mode off and posts a second sleep-timer event.
        am.setSleepTimerForCurrentTrack();
        button(KeyEvent.KEYCODE_MEDIA_PLAY);
        tick();
        advance(DURATION);
        deliverStarts();
        assertEquals("p1", am.getPlayingPostId());
        assertFalse(am.isSleepTimerForCurrentTrack());
        assertEquals(2, events.stream().filter(e -> e instanceof AudioPlayerService.AudioStoppedBySleepTimer).count());
    }

    @Test
    public void playbackChangePostedBeforeTheServiceStartsIsHandledOnce() {
        // Posted sticky before any service exists; once started, the service is expected to be
        // playing and the sticky event removed.
        EventBus.getDefault().postSticky(new AudioPlayerService.PlaybackChange());
        start("p1", "a1", true);
        assertTrue(player().isPlaying());
        assertNull(EventBus.getDefault().getStickyEvent(AudioPlayerService.PlaybackChange.class));
    }

    @Test
    public void mediaButtonWithNothingPlayingShowsThePlaceholderAndStops() {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        // Built straight from a media-button intent with no post started. It still posts a
        // foreground notification, then stops itself and plays nothing.
        controller = Robolectric.buildService(AudioPlayerService.class, intent).create().startCommand(0, 1);
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertFalse(player().isPlaying());
    }

    @Test
    public void playerScreenStartsItsPostAndShowsTitleAndPlayPause() {
        ActivityController<AudioPlayerActivity> activity = Robolectric.buildActivity(AudioPlayerActivity.class,
                AudioPlayerActivity.getIntent(app, "p2", "a2", false, true)).setup();
        deliverStarts();
        assertTrue(player().isPlaying());
        // The content root is expected to hold the title TextView first and the play/pause Button
        // second.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Titulek 2", ((TextView) root.getChildAt(0)).getText().toString());
        Button button = (Button) root.getChildAt(1);
        assertEquals("Pozastavit", button.getText().toString());
        button.performClick();
        // The click reaches the player through another service start, so that start is delivered
        // before the pause and the label change are checked.
        deliverStarts();
        assertFalse(player().isPlaying());
        assertEquals("Přehrát", button.getText().toString());
        activity.destroy();
    }
}
