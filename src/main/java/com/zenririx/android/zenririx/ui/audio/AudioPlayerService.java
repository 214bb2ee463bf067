/*
 * Runs playback of a post's audio as a started foreground service, driving the single MediaPlayer
 * and MediaSession held by the application's AudioManager. Intents built by start() carry a post
 * id, an audio id and an autoplay flag. onStartCommand stores them, builds the notification
 * manager and calls prepareAudio, whose onPrepared callback restores the saved position, plays or
 * pauses, and starts a 500 ms timer. Media buttons, the session and notification callbacks,
 * EventBus events, audio-focus changes and the becoming-noisy receiver drive playback through
 * onPlay, onPause, forward, rewind, next, previous and seekToPosition, which act only when the
 * shared preparation state allows. The timer enforces the lock time and sleep timer, records
 * progress in Realm and arms the completion handling that can advance to the next post, while
 * onDestroy resets the shared player and session.
 */
package com.zenririx.android.zenririx.ui.audio;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.zenririx.android.zenririx.BaseApplication;
import com.zenririx.android.zenririx.R;
import com.zenririx.android.zenririx.data.beam.BeamEventJson;
import com.zenririx.android.zenririx.data.realm.Audio;
import com.zenririx.android.zenririx.data.realm.BeamArticleSession;
import com.zenririx.android.zenririx.data.realm.Post;
import com.zenririx.android.zenririx.ui.audio.ui.AudioPlayerActivity;
import com.zenririx.android.zenririx.utils.NetworkingUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.realm.Realm;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the notification and session callback interface so the notification and session
 * managers can send transport commands back here. Most playback state lives in the
 * application-wide AudioManager, which every method reads afresh.
 */
public class AudioPlayerService extends Service implements AudioManager.AudioNotificationCallbacks {

    /**
     * Extra keys shared by start() and onStartCommand.
     */
    private static final String PARAM_POST_ID = "PARAM_POST_ID";
    private static final String PARAM_AUDIO_ID = "PARAM_AUDIO_ID";
    private static final String PARAM_SHOULD_PLAY_AFTER_OPEN = "PARAM_SHOULD_PLAY_AFTER_OPEN";

    /**
     * Ids from the most recent start intent that carried a post id. onPrepared, the analytics
     * events and the error restarts in onPlay and onPause all use them.
     */
    private String mPostId;
    private String mAudioId;

    /**
     * Progress timer, recreated by startAudioTimer and cancelled before each new preparation and
     * in onDestroy.
     */
    private Timer mTimer;

    /**
     * A resume position is saved only after 2000 ms of playback and while more than 10000 ms
     * remain; inside the last 10000 ms the audio is recorded as finished instead. For a 300000 ms
     * track, position 150000 is saved, 295000 marks it finished and 1500 writes nothing.
     */
    public static final int START_OFFSET_TO_SAVE_POSITION = 2000;
    public static final int END_OFFSET_TO_SAVE_POSITION = 10000;

    private BecomingNoisyReceiver myNoisyAudioStreamReceiver;
    private BroadcastReceiver mNetworkChangeReceiver;

    /**
     * Autoplay flag from the last start intent, true when the extra is absent. handleError
     * re-prepares using this value.
     */
    private boolean mShouldPlayAfterOpen;
    /**
     * Created lazily and not reference-counted, so one release undoes any number of acquires.
     */
    private WifiManager.WifiLock mWifiLock;

    /**
     * Replaced on every start intent that carries a post id and null until the first one, which
     * updateNotification checks.
     */
    private AudioNotificationManager mMediaNotificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        EventBus.getDefault().register(this);
        logAudioEvent("MediaSessionService onCreate");
        final IntentFilter becomingNoisyIntentFilter = new IntentFilter(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        myNoisyAudioStreamReceiver = new BecomingNoisyReceiver(this);
        registerReceiver(myNoisyAudioStreamReceiver, becomingNoisyIntentFilter);

        final IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mNetworkChangeReceiver = new NetworkReceiver();
        registerReceiver(mNetworkChangeReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        if (BaseApplication.getInstance().getAudioManager().getBeamSessionId() != null && BaseApplication.getInstance().getAudioManager().getMediaPlayer().isPlaying()) {
            BaseApplication.getInstance().getAudioManager().pauseMediaPlayer(true);
        }

        if (myNoisyAudioStreamReceiver != null) {
            unregisterReceiver(myNoisyAudioStreamReceiver);
        }

        if (mNetworkChangeReceiver != null) {
            unregisterReceiver(mNetworkChangeReceiver);
        }

        logAudioEvent("MediaSessionService onDestroy");
        stopAudioTimer();
        EventBus.getDefault().unregister(this);

        BaseApplication.getInstance().getAudioManager().getMediaPlayer().setOnCompletionListener(null);
        // Detaching keeps the last notification visible after the service leaves the foreground
        // instead of removing it.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);
        BaseApplication.getInstance().getAudioManager().getMediaPlayer().stop();
        AudioSessionManager.updatePlaybackState();
        BaseApplication.getInstance().getAudioManager().getMediaPlayer().reset();
        abandonFocus();
        releaseWifiLock();
        MediaSessionCompat mediaSession = BaseApplication.getInstance().getAudioManager().getMediaSession();
        mediaSession.setPlaybackState(AudioSessionManager.getFinishState());
        mediaSession.setActive(false);
        BaseApplication.getInstance().getAudioManager().clearAudioData();
        BaseApplication.getInstance().getAudioManager().clearAudioQueHistory();
        BaseApplication.getInstance().getAudioManager().cancelSleepTimer();
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        logAudioEvent("MediaSessionService onTaskRemoved");
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logAudioEvent("MediaSessionService onStartCommand called, intent post param: " + intent.getStringExtra(PARAM_POST_ID) + " | original saved post param: "
                + mPostId + " | intent action: " + intent.getAction());
        if (!TextUtils.isEmpty(intent.getStringExtra(PARAM_POST_ID))) {
            BaseApplication.getInstance().getAudioManager().getMediaSession().setPlaybackState(AudioSessionManager.getFinishState());

            mPostId = intent.getStringExtra(PARAM_POST_ID);
            mAudioId = intent.getStringExtra(PARAM_AUDIO_ID);
            mShouldPlayAfterOpen = intent.getBooleanExtra(PARAM_SHOULD_PLAY_AFTER_OPEN, true);

            // Published before preparation because prepareAudio and onPrepared both read
            // getPlayingPostId.
            BaseApplication.getInstance().getAudioManager().setPlayingPostId(mPostId, mAudioId);

            Log.e("notiftest", "onStartCommand");
            mMediaNotificationManager = new AudioNotificationManager(this, mPostId, mAudioId, this);
            prepareAudio(true);
            BaseApplication.getInstance().getAudioManager().loadRecommendsIfNeeded(this);
        } else if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            // A media button with no current post shows a dummy notification only if no manager
            // exists yet, then the service stops itself.
            if (TextUtils.isEmpty(mPostId)) {
                logAudioEvent("onStartCommand stopSelf because post is null");
                if (mMediaNotificationManager == null) {
                    mMediaNotificationManager = new AudioNotificationManager(this, null, null, this);
                    mMediaNotificationManager.showDummyNotification();
                }
                stopSelf();
                return Service.START_NOT_STICKY;
            } else {
                logAudioEvent("onStartCommand stopSelf because post is null");
                // Each key code maps to one transport call and unknown codes are ignored. Stop
                // halts the player and drops audio focus but keeps the service running; pause acts
                // only while the player is playing and not buffering.
                KeyEvent event = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
                if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_STOP) {
                    BaseApplication.getInstance().getAudioManager().getMediaPlayer().stop();
                    abandonFocus();
                } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                    if (BaseApplication.getInstance().getAudioManager().getMediaPlayer().isPlaying() && !BaseApplication.getInstance().getAudioManager().mIsBuffering) {
                        onPause();
                    }
                } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY) {
                    onPlay(false);
                } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                    forward();
                } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_REWIND) {
                    rewind();
                } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT) {
                    next();
                } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                    previous();
                }
            }
        }

        return Service.START_NOT_STICKY;
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onPlaybackChange(PlaybackChange event) {
        updateNotification();
        EventBus.getDefault().removeStickyEvent(event);

        if (BaseApplication.getInstance().getAudioManager().getMediaPlayer().isPlaying()) {
            requestAudioFocus();
            requestWifiLock();
        } else {
            releaseWifiLock();
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onPlaybackRewind(PlaybackRewind event) {
        rewind();
        EventBus.getDefault().removeStickyEvent(event);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onPlaybackForward(PlaybackForward event) {
        forward();
        EventBus.getDefault().removeStickyEvent(event);
    }

    @Subscribe
    public void onBrowserSessionCreated(BrowserSessionCreated event) {
        Log.e("testosino", "MyMediaBrowserService onBrowserSessionCreated");
        AudioSessionManager.setSessionCallbackListener(this, this);
        EventBus.getDefault().removeStickyEvent(event);
    }

    @Override
    public void onPause() {
        logAudioEvent("AudioPlayerService onPause");
        if (BaseApplication.getInstance().getAudioManager().mIsPreparingAudio == AudioPlayerActivity.State.PREPARED) {
            BaseApplication.getInstance().getAudioManager().pauseMediaPlayer(true);

            BaseApplication.getInstance().getAnalyticsTrackers().logAudioEvents("pauza_prehrávania", mPostId);
            updateNotification();
            releaseWifiLock();
        } else if (BaseApplication.getInstance().getAudioManager().mIsPreparingAudio == AudioPlayerActivity.State.ERROR) {
            start(this, mPostId, mAudioId, false);
        }
    }

    @Override
    public void onPlay(boolean force) {
        logAudioEvent("AudioPlayerService onPlay");
        if (BaseApplication.getInstance().getAudioManager().mIsPreparingAudio == AudioPlayerActivity.State.PREPARED) {
            BaseApplication.getInstance().getAudioManager().onPlayClick(BaseApplication.getInstance().getAudioManager().getLockTime(true), force);
            updateNotification();
            requestAudioFocus();
            requestWifiLock();
        } else if (BaseApplication.getInstance().getAudioManager().mIsPreparingAudio == AudioPlayerActivity.State.ERROR) {
            start(this, mPostId, mAudioId, true);
        }
    }

    @Override
    public void forward() {
        if (BaseApplication.getInstance().getAudioManager().mIsPreparingAudio == AudioPlayerActivity.State.PREPARED) {
            BaseApplication.getInstance().getAudioManager().forward();
        }
    }

    @Override
    public void rewind() {
        if (BaseApplication.getInstance().getAudioManager().mIsPreparingAudio == AudioPlayerActivity.State.PREPARED) {
            BaseApplication.getInstance().getAudioManager().rewind();
        }
    }

    @Override
    public void previous() {
        preparePrevious();
    }

    @Override
    public void next() {
        prepareNext(false);
    }

    @Override
    public void seekToPosition(int position, boolean seekWithController) {
        if (BaseApplication.getInstance().getAudioManager().mIsPreparingAudio == AudioPlayerActivity.State.PREPARED) {
            BaseApplication.getInstance().getAudioManager().seekToPosition(position, seekWithController);
        }
    }

    @Override
    public void showNotification(Notification notification) {
        startForeground(412, notification);
    }

    /**
     * Uses the same cached listener instance as requestAudioFocus, since focus is released per
     * listener. Failures are reported to Crashlytics and swallowed so callers such as onDestroy
     * continue.
     */
    private void abandonFocus() {
        try {
            android.media.AudioManager audioManager = (android.media.AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.abandonAudioFocus(getAudioFocusListener());
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Focus is requested only while the player is already playing; later focus changes arrive
     * through getAudioFocusListener.
     */
    private void requestAudioFocus() {
        try {
            if (BaseApplication.getInstance().getAudioManager().getMediaPlayer().isPlaying()) {
                android.media.AudioManager audioManager = (android.media.AudioManager) getSystemService(Context.AUDIO_SERVICE);
                audioManager.requestAudioFocus(getAudioFocusListener(), android.media.AudioManager.STREAM_MUSIC, android.media.AudioManager.AUDIOFOCUS_GAIN);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Acquired only while the player is playing. With reference counting off, repeated acquires
     * from onPlay, onPlaybackChange and prepareAudio need only one release.
     */
    private void requestWifiLock() {
        try {
            if (BaseApplication.getInstance().getAudioManager().getMediaPlayer().isPlaying()) {
                // Enable WiFi lock
                if (mWifiLock == null) {
                    final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "cz.npress.zenririx.zenririx:WifiLock");
                    mWifiLock.setReferenceCounted(false);
                }
                mWifiLock.acquire();
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Does nothing before the lock is first created; exceptions go to Crashlytics.
     */
    private void releaseWifiLock() {
        try {
            if (mWifiLock != null) {
                mWifiLock.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Cancels but keeps the reference; startAudioTimer always replaces it, because a cancelled
     * Timer cannot be scheduled again.
     */
    private void stopAudioTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    /**
     * Schedules a task every 500 ms with no initial delay on the Timer's own background thread,
     * which is why onPause and all listener and notification work are posted to the main looper.
     * Each tick checks the sleep timer and the lock time, credits listening time, saves the resume
     * position and manages the completion listener.
     */
    private void startAudioTimer() {
        stopAudioTimer();
        mTimer = new Timer();
        mTimer.scheduleAtFixedRate(new TimerTask() {
            // True once the completion listener has been attached during the current stretch of
            // playback. A tick that sees the player not playing resets it, so the next playing
            // tick attaches the listener again.
            boolean isCompletionListenerSet;

            @Override
            public void run() {
                // Refreshes the cached lock time that the lock check below reads.
                BaseApplication.getInstance().getAudioManager().cacheLockTimeIfNeeded();

                // When the sleep timer is reached, playback is paused on the main thread if it is
                // playing, and the timer is cancelled and the stop event posted whether or not
                // anything was playing.
                if (BaseApplication.getInstance().getAudioManager().isSleepTimerReached()) {
                    if (BaseApplication.getInstance().getAudioManager().getMediaPlayer().isPlaying()) {
                        new Handler(Looper.getMainLooper()).post(() -> onPause());
                    }

                    BaseApplication.getInstance().getAudioManager().cancelSleepTimer();

                    BaseApplication.postOnMain(new AudioStoppedBySleepTimer());
                }

                if (BaseApplication.getInstance().getAudioManager().getMediaPlayer().isPlaying()) {
                    Integer lockValue = BaseApplication.getInstance().getAudioManager().getCachedLockTime();
                    int currentPosition = BaseApplication.getInstance().getAudioManager().getMediaPlayer().getCurrentPosition();
                    // Passing the cached lock position pauses playback, records a locked beam
                    // event, posts LOCK and plays the lock audio. With lockValue 60000, a tick at
                    // 60400 locks; a null lockValue never locks.
                    if (lockValue != null && currentPosition > lockValue) {
                        BaseApplication.getInstance().getAudioManager().pauseMediaPlayer(true);
                        BeamEventJson.createLockedEvent();
                        BaseApplication.postOnMain(new AudioPlaybackCallback(AudioPlaybackCallback.Type.LOCK));
                        BaseApplication.getInstance().getAudioManager().playLockAudio();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                updateNotification();
                            }
                        });
                    }

                    // Each tick opens its own Realm instance on the timer thread and closes it
                    // below, because a Realm instance belongs to the thread that opened it.
                    Realm realm = Realm.getDefaultInstance();

                    // Buffering ticks are not counted; each counted tick adds 0.5, matching the
                    // 500 ms period.
                    if (!BaseApplication.getInstance().getAudioManager().mIsBuffering) {
                        BeamArticleSession beamArticleSession = BeamArticleSession.find(realm, BaseApplication.getInstance().getAudioManager().getBeamSessionId());
                        if (beamArticleSession != null) {
                            beamArticleSession.increaseListenedAudioLength(0.5);
                        }
                    }

                    // A track in its first 2000 ms writes nothing, so any earlier saved position
                    // stays as it is.
                    if (currentPosition > START_OFFSET_TO_SAVE_POSITION) {
                        if (BaseApplication.getInstance().getAudioManager().getMediaPlayer().getDuration() - currentPosition > END_OFFSET_TO_SAVE_POSITION) {
                            BaseApplication.getInstance().getAudioManager().setAudioLatestPosition(realm, currentPosition, false);
                        } else {
                            BaseApplication.getInstance().getAudioManager().setAudioLatestPosition(realm, null, true);
                        }
                    }

                    realm.close();

                    // Attached on the first playing tick after preparation (prepareAudio clears
                    // any earlier listener), and set through the main looper like the other player
                    // calls.
                    if (!isCompletionListenerSet) {
                        isCompletionListenerSet = true;
                        new Handler(Looper.getMainLooper()).post(() -> BaseApplication.getInstance().getAudioManager().getMediaPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                try {
                                    int currentPosition = BaseApplication.getInstance().getAudioManager().getMediaPlayer().getCurrentPosition();
                                    int duration = BaseApplication.getInstance().getAudioManager().getMediaPlayer().getDuration();
                                    boolean isAudioOnTheEnd = false;

                                    if (currentPosition > 0 && duration > 0) {
                                        isAudioOnTheEnd = currentPosition > duration - 5000;
                                    }

                                    logAudioEvent("MediaSessionService onCompletion isAudioOnTheEnd " + isAudioOnTheEnd);
                                    if (isAudioOnTheEnd) {
                                        Realm realm = Realm.getDefaultInstance();
                                        // A real end marks the audio finished, detaches this
                                        // listener so it cannot fire again, pauses and records an
                                        // ended beam event.
                                        BaseApplication.getInstance().getAudioManager().setAudioLatestPosition(realm, null, true);
                                        realm.close();
                                        BaseApplication.getInstance().getAudioManager().getMediaPlayer().setOnCompletionListener(null);
                                        BaseApplication.getInstance().getAudioManager().pauseMediaPlayer(true);
                                        BeamEventJson.createEndedEvent();
                                        updateNotification();
                                        // A sleep timer set for the current track takes priority
                                        // over autoplay: playback stops here and
                                        // AudioStoppedBySleepTimer is posted. Otherwise, with
                                        // autoplay enabled in preferences, the next post starts
                                        // with the autoplay flag set.
                                        if (BaseApplication.getInstance().getAudioManager().isSleepTimerForCurrentTrack()) {
                                            BaseApplication.getInstance().getAudioManager().cancelSleepTimer();
                                            BaseApplication.postOnMain(new AudioStoppedBySleepTimer());
                                        } else if (BaseApplication.getInstance().getSharedPrefsData().isAudioAutoPlayEnabled()) {
                                            prepareNext(true);
                                        }
                                    } else {
                                        handleError();
                                    }
                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                    e.printStackTrace();
                                }
                            }
                        }));
                    }
                } else {
                    // While not playing, the flag is cleared and the listener detached on the main
                    // thread, so it is attached fresh when playback resumes.
                    isCompletionListenerSet = false;
                    new Handler(Looper.getMainLooper()).post(() -> BaseApplication.getInstance().getAudioManager().getMediaPlayer().setOnCompletionListener(null));
                }
            }
        }, 0, 500);
    }

    /**
     * Asks the shared manager for the next post and does nothing if it or its audio is missing.
     * Otherwise the current post id is pushed onto the queue history for preparePrevious, playback
     * is paused, the beam queue type is set from the target and the service is restarted for it
     * with autoplay on. The start intent is handled later, so mPostId normally still names the
     * post being left when the analytics event is logged.
     */
    private void prepareNext(boolean isPlayingFromAutoPlay) {
        logAudioEvent("AudioPlayerService prepareNext");
        if (isPlayingFromAutoPlay) {
            BaseApplication.getInstance().getAudioManager().setIsPlayingFromAutoPlay(true);
        }

        // Closed at the end on every path, including when no next post exists.
        Realm realm = Realm.getDefaultInstance();

        Post post = BaseApplication.getInstance().getAudioManager().getNextAudioPost(realm);
        Audio audio = null;

        if (post != null) {
            audio = post.getAudio();
        }

        if (post != null && audio != null) {
            BaseApplication.getInstance().getAudioManager().getAudioQueHistory().add(mPostId);

            if (BaseApplication.getInstance().getAudioManager().getMediaPlayer().isPlaying()) {
                BaseApplication.getInstance().getAudioManager().pauseMediaPlayer(true);
            }

            BaseApplication.getInstance().getAudioManager().evaluateBeamQueType(post, audio);
            start(this, post.getId(), audio.getId(), true);
            BaseApplication.getInstance().getAnalyticsTrackers().logAudioEvents("nasledujúci_track", mPostId);
        }

        realm.close();
    }

    /**
     * More than 2000 ms into a prepared track, this seeks back to 0. Otherwise it takes the last
     * id from the queue history and starts that post with autoplay. At 1500 ms with history [a,
     * b], post b starts and the history becomes [a]; with an empty history nothing happens.
     */
    private void preparePrevious() {
        logAudioEvent("AudioPlayerService preparePrevious");
        boolean isAudioQueHistoryEmpty = BaseApplication.getInstance().getAudioManager().getAudioQueHistory().isEmpty();

        if (BaseApplication.getInstance().getAudioManager().mIsPreparingAudio == AudioPlayerActivity.State.PREPARED && BaseApplication.getInstance().getAudioManager().getMediaPlayer().getCurrentPosition() > 2000) {
            seekToPosition(0, true);
        } else if (!isAudioQueHistoryEmpty) {
            Realm realm = Realm.getDefaultInstance();

            String previousPostId = BaseApplication.getInstance().getAudioManager().getAudioQueHistory().get(BaseApplication.getInstance().getAudioManager().getAudioQueHistory().size() - 1);
            Post previousPost = Post.find(realm, previousPostId);
            Audio previousAudio = null;

            if (previousPost != null) {
                previousAudio = previousPost.getAudio();
            }

            // The history entry is removed only when its post and audio still exist; otherwise it
            // stays, and nothing is started.
            if (previousPost != null && previousAudio != null) {
                BaseApplication.getInstance().getAudioManager().getAudioQueHistory().remove(BaseApplication.getInstance().getAudioManager().getAudioQueHistory().size() - 1);

                if (BaseApplication.getInstance().getAudioManager().getMediaPlayer().isPlaying()) {
                    BaseApplication.getInstance().getAudioManager().pauseMediaPlayer(true);
                }

                BaseApplication.getInstance().getAudioManager().setBeamQueTypeForPrevious();
                start(this, previousPostId, previousAudio.getId(), true);
                BaseApplication.getInstance().getAnalyticsTrackers().logAudioEvents("predchádzajúci_track", BaseApplication.getInstance().getAudioManager().getPlayingPostId());
            }

            realm.close();
        }
    }

    /**
     * Looks up the stored post and audio ids in a short-lived Realm and delegates; a missing audio
     * makes the call a no-op.
     */
    private void prepareAudio(boolean startPlaying) {
        Realm realm = Realm.getDefaultInstance();
        prepareAudio(Post.find(realm, mPostId), Audio.find(realm, mAudioId), startPlaying);
        realm.close();
    }

    /**
     * Resets the shared player and starts asynchronous preparation; nothing happens when audio is
     * null. The completion listener, progress timer and buffering timer are stopped first so no
     * callback from the previous track runs during the switch. The state moves to
     * PREPARE_IN_PROGRESS with a PREPARE_CHANGE event; onPrepared normally moves it to PREPARED
     * and an IOException to ERROR, each followed by another PREPARE_CHANGE.
     */
    private void prepareAudio(Post post, Audio audio, boolean startPlaying) {
        if (audio != null) {
            logAudioEvent("MediaSessionService prepareAudio");

            BaseApplication.getInstance().getAudioManager().getMediaPlayer().setOnCompletionListener(null);
            stopAudioTimer();
            BaseApplication.getInstance().getAudioManager().stopBufferingTimer();

            // A missing playing post id is only reported to Crashlytics; preparation continues and
            // the ids are set again.
            if (BaseApplication.getInstance().getAudioManager().getPlayingPostId() == null) {
                FirebaseCrashlytics.getInstance().recordException(new IllegalStateException("prepareAudio getPlayingPostId was null"));
            }

            BaseApplication.getInstance().getAudioManager().setPlayingPostId(mPostId, mAudioId);

            requestAudioFocus();
            requestWifiLock();

            MediaPlayer mediaPlayer = BaseApplication.getInstance().getAudioManager().getMediaPlayer();
            try {
                // stop then reset returns the player to its idle state whatever it was doing,
                // which setDataSource requires.
                mediaPlayer.stop();
                mediaPlayer.reset();
                // The partial wake lock keeps the CPU running during playback with the screen off;
                // MediaPlayer holds it only while playing.
                mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

                String offlinePath = post.getDownloadedFileIfAny(mAudioId);
                // The flag is true when no downloaded file exists, so the first branch streams
                // from the audio URL and the second plays the local file. mPlayingOfflineAudio
                // records which branch ran, for the network receiver.
                boolean isPlayingOffline = TextUtils.isEmpty(offlinePath);
                if (isPlayingOffline) {
                    mediaPlayer.setAudioStreamType(android.media.AudioManager.STREAM_MUSIC);
                    mediaPlayer.setDataSource(audio.getUrl());
                    BaseApplication.getInstance().getAudioManager().mPlayingOfflineAudio = false;
                } else {
                    mediaPlayer.setDataSource(offlinePath);
                    BaseApplication.getInstance().getAudioManager().mPlayingOfflineAudio = true;
                }

                BaseApplication.getInstance().getAudioManager().mIsPreparingAudio = AudioPlayerActivity.State.PREPARE_IN_PROGRESS;
                BaseApplication.postOnMain(new AudioPlaybackCallback(AudioPlaybackCallback.Type.PREPARE_CHANGE));

                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    // Runs when prepareAsync finishes. If the playing post id was cleared
                    // meanwhile, the player is left as is and the state stays PREPARE_IN_PROGRESS.
                    // Otherwise the order matters: PREPARED is set first because seekToPosition
                    // and onPlay check it, then the speed is applied, the saved position restored,
                    // and only then does playback start, or the player pause after a beam session
                    // is created.
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        logAudioEvent("MediaSessionService onPrepared");

                        if (BaseApplication.getInstance().getAudioManager().getPlayingPostId() == null) {
                            logAudioEvent("onPrepared  getPlayingPostId() == null");
                            return;
                        }

                        BaseApplication.getInstance().getAudioManager().setPlayingPostId(mPostId, mAudioId);

                        BaseApplication.getInstance().getAudioManager().mIsPreparingAudio = AudioPlayerActivity.State.PREPARED;

                        // startPlaying only decides whether a start analytics event is logged,
                        // split by Android Auto connection; whether sound starts is decided by
                        // mShouldPlayAfterOpen below.
                        if (startPlaying) {
                            if (BaseApplication.getInstance().getAudioManager().mConnectedToAndroidAuto) {
                                BaseApplication.getInstance().getAnalyticsTrackers().logAudioEvents("spustenie_prehrávania_auto", mPostId);
                            } else {
                                BaseApplication.getInstance().getAnalyticsTrackers().logAudioEvents("spustenie_prehrávania", mPostId);
                            }
                        }

                        BaseApplication.getInstance().getAudioManager().setMediaPlayerPlaybackSpeed(false);

                        updateNotification();
                        Realm realm = Realm.getDefaultInstance();
                        Integer audioLatestPosition = BaseApplication.getInstance().getAudioManager().getAudioLatestPosition(realm);
                        realm.close();

                        if (audioLatestPosition != null) {
                            seekToPosition(audioLatestPosition, false);
                        }

                        if (mShouldPlayAfterOpen) {
                            onPlay(true);
                        } else {
                            BaseApplication.getInstance().getAudioManager().createBeamSessionIfPossible();
                            BaseApplication.getInstance().getAudioManager().pauseMediaPlayer(false);
                        }

                        // Started on both paths, so position saving and the completion listener
                        // follow any later play call.
                        startAudioTimer();
                        BaseApplication.postOnMain(new AudioPlaybackCallback(AudioPlaybackCallback.Type.PREPARE_CHANGE));
                    }
                });

                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        if (what == -38) {
                            // Ignore this error
                        } else {
                            logAudioEvent("MediaSessionService onError: " + what + " i1: " + extra);
                            handleError();
                        }
                        return true;
                    }
                });

                // Returns at once; the listeners above deliver the outcome.
                mediaPlayer.prepareAsync();
                // When streaming without a connection, the session shows an error state with the
                // offline title, posted 100 ms later through a Handler on the current thread. The
                // state stays PREPARE_IN_PROGRESS, and NetworkReceiver retries preparation once
                // connectivity returns.
                if (isPlayingOffline && !NetworkingUtils.isConnected(this)) {
                    MediaSessionCompat mediaSession = BaseApplication.getInstance().getAudioManager().getMediaSession();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mediaSession.setPlaybackState(AudioSessionManager.getErrorState(getResources().getString(R.string.offline_title)));
                        }
                    }, 100);
                }
            } catch (IOException e) {
                // setDataSource failures land here. The ERROR state makes the next onPlay or
                // onPause restart the service for the same post.
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                BaseApplication.getInstance().getAudioManager().mIsPreparingAudio = AudioPlayerActivity.State.ERROR;
                BaseApplication.postOnMain(new AudioPlaybackCallback(AudioPlaybackCallback.Type.PREPARE_CHANGE));
            }
        }
    }

    /**
     * Pauses, publishes the playback state and prepares the stored post again from scratch.
     * onPrepared then seeks to the last saved resume position, so playback can resume near where
     * the timer last saved it.
     */
    private void handleError() {
        logAudioEvent("MediaSessionService handleError isPlaying: " + BaseApplication.getInstance().getAudioManager().getMediaPlayer().isPlaying());
        onPause();
        AudioSessionManager.updatePlaybackState();
        prepareAudio(false);
    }

    /**
     * Also starts recommendation loading and publishes the session state, so every notification
     * refresh keeps all three in step.
     */
    private void updateNotification() {
        BaseApplication.getInstance().getAudioManager().loadRecommendsIfNeeded(this);
        // A sticky PlaybackChange can arrive in onCreate, before onStartCommand made the manager.
        if (mMediaNotificationManager != null) {
            mMediaNotificationManager.updateNotification();
        }
        AudioSessionManager.updatePlaybackState();
    }

    /**
     * Writes both a Crashlytics log entry and a logcat line; static so start() and stop() can use
     * it.
     */
    private static void logAudioEvent(String eventDescription) {
        FirebaseCrashlytics.getInstance().log(eventDescription);
        Log.e("audioEvent", eventDescription);
    }

    /**
     * Sends a start intent with the ids and the autoplay flag, which onStartCommand handles on a
     * running or a new instance. An empty post id sends nothing and is reported to Crashlytics.
     * startForegroundService requires the service to call startForeground soon after starting; any
     * exception from starting is recorded and swallowed.
     */
    public static void start(Context context, String postId, String audioId, boolean play) {
        if (TextUtils.isEmpty(postId)) {
            logAudioEvent("AudioPlayerService start post is null");
            FirebaseCrashlytics.getInstance().recordException(new Exception("AudioPlayerService start post is null"));
        } else {
            try {
                logAudioEvent("MediaSessionService start call post: " + postId);
                Intent intent = new Intent(context, AudioPlayerService.class);
                intent.putExtra(PARAM_POST_ID, postId);
                intent.putExtra(PARAM_AUDIO_ID, audioId);
                intent.putExtra(PARAM_SHOULD_PLAY_AFTER_OPEN, play);

                ContextCompat.startForegroundService(context, intent);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Stopping the service runs onDestroy, which resets the shared player and session.
     */
    public static void stop(Context context) {
        logAudioEvent("MediaSessionService stop call");
        context.stopService(new Intent(context, AudioPlayerService.class));
    }

    /**
     * Created once and reused, so the same instance reaches both the request and abandon calls.
     */
    private android.media.AudioManager.OnAudioFocusChangeListener mAfChangeListener;

    private android.media.AudioManager.OnAudioFocusChangeListener getAudioFocusListener() {
        if (mAfChangeListener == null) {
            mAfChangeListener = new android.media.AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    try {
                        if (focusChange == android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                            if (BaseApplication.getInstance().getAudioManager().getMediaPlayer().isPlaying()) {
                                onPause();
                            } else {
                                abandonFocus();
                            }
                            logAudioEvent("MediaSessionService onAudioFocusChange AUDIOFOCUS_LOSS_TRANSIENT");
                        } else if (focusChange == android.media.AudioManager.AUDIOFOCUS_LOSS) {
                            onPause();
                            abandonFocus();
                            logAudioEvent("MediaSessionService onAudioFocusChange AUDIOFOCUS_LOSS");
                        } else if (focusChange == android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                            //pass
                        } else if (focusChange == android.media.AudioManager.AUDIOFOCUS_GAIN) {
                            onPlay(false);
                            logAudioEvent("MediaSessionService onAudioFocusChange AUDIOFOCUS_GAIN");
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            };
        }
        return mAfChangeListener;
    }

    /**
     * Static and given the callbacks explicitly, so it holds only the interface. Pauses when audio
     * output is about to become noisy, such as headphones being unplugged, and only while the
     * player is playing.
     */
    private static class BecomingNoisyReceiver extends BroadcastReceiver {
        private final AudioManager.AudioNotificationCallbacks callbacks;

        public BecomingNoisyReceiver(AudioManager.AudioNotificationCallbacks callbacks) {
            this.callbacks = callbacks;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()) && BaseApplication.getInstance().getAudioManager().getMediaPlayer().isPlaying()) {
                callbacks.onPause();
            }
        }
    }

    /**
     * Reacts only to transitions. Losing connectivity just records it; regaining it re-prepares
     * the current post if a streamed, not downloaded, preparation is still in progress. The
     * starting state comes from the constructor, so a connection already present at registration
     * is not treated as a transition.
     */
    private class NetworkReceiver extends BroadcastReceiver {
        private boolean lastStateWasConnected;

        public NetworkReceiver() {
            this.lastStateWasConnected = NetworkingUtils.isConnected(AudioPlayerService.this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                if (info == null || !info.isConnectedOrConnecting()) {
                    if (lastStateWasConnected) {
                        lastStateWasConnected = false;
                    }
                } else {
                    if (!lastStateWasConnected) {
                        Log.e("MediaSessionService", "MediaSessionService on network connected");
                        if (BaseApplication.getInstance().getAudioManager().mIsPreparingAudio == AudioPlayerActivity.State.PREPARE_IN_PROGRESS && !BaseApplication.getInstance().getAudioManager().mPlayingOfflineAudio) {
                            AudioSessionManager.updatePlaybackState();
                            logAudioEvent("MediaSessionService prepare from network listener: ");
                            prepareAudio(true);
                        }
                        lastStateWasConnected = true;
                    }
                }
            }
        }
    }

    /**
     * Event posted through BaseApplication.postOnMain; type tells observers what changed, and
     * postId is set only by the two-argument constructor. This service posts LOCK and
     * PREPARE_CHANGE.
     */
    public static class AudioPlaybackCallback {

        public enum Type {
            LOCK,
            SEEK,
            PREPARE_CHANGE,
            POST_LOADED,
            RELOAD_POST
        }

        public Type type;
        public String postId;

        public AudioPlaybackCallback(Type type) {
            this.type = type;
        }

        public AudioPlaybackCallback(Type type, String postId) {
            this.type = type;
            this.postId = postId;
        }

    }

    /**
     * Marker events carry no data; the class alone identifies them. This one is posted when the
     * sleep timer stops playback.
     */
    public static class AudioStoppedBySleepTimer {
    }

    /**
     * Received by onBrowserSessionCreated to point the session callbacks at this service.
     */
    public static class BrowserSessionCreated {
    }

    /**
     * Consumed by the sticky subscriber onPlaybackRewind.
     */
    public static class PlaybackRewind {
    }

    /**
     * Consumed by the sticky subscriber onPlaybackForward.
     */
    public static class PlaybackForward {
    }

    /**
     * Consumed by the sticky subscriber onPlaybackChange, which refreshes the notification, focus
     * and Wi-Fi lock.
     */
    public static class PlaybackChange {
    }

}
