package com.zenririx.android.zenririx.ui.audio;

import android.app.Notification;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;

import com.zenririx.android.zenririx.BaseApplication;
import com.zenririx.android.zenririx.data.BeamTracker;
import com.zenririx.android.zenririx.data.beam.BeamPageviewJson;
import com.zenririx.android.zenririx.data.realm.Asset;
import com.zenririx.android.zenririx.data.realm.Audio;
import com.zenririx.android.zenririx.data.realm.BeamArticleSession;
import com.zenririx.android.zenririx.data.realm.Bookmark;
import com.zenririx.android.zenririx.data.realm.Post;
import com.zenririx.android.zenririx.services.posts.PostRecommendsService;
import com.zenririx.android.zenririx.ui.audio.ui.AudioPlayerActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The app's one audio player: the MediaPlayer, the media session and the state of the playing
 * track (ids, queue, history, sleep timer, lock, beam session). AudioPlayerService drives it.
 */
public class AudioManager {

    /**
     * Step of forward and rewind.
     */
    public static final int SEEK_STEP = 15000;

    /**
     * How long a locked post plays for a user without an active subscription.
     */
    public static final int LOCK_TIME = 60000;

    public static final String BEAM_QUE_TYPE_NEXT = "next";
    public static final String BEAM_QUE_TYPE_AUTOPLAY = "autoplay";
    public static final String BEAM_QUE_TYPE_PREVIOUS = "previous";

    public interface AudioNotificationCallbacks {
        void onPause();

        void onPlay(boolean force);

        void forward();

        void rewind();

        void previous();

        void next();

        void seekToPosition(int position, boolean seekWithController);

        void showNotification(Notification notification);
    }

    private final Context mContext;
    private MediaPlayer mMediaPlayer;
    private MediaSessionCompat mMediaSession;

    private String mPlayingPostId;
    private String mPlayingAudioId;

    public AudioPlayerActivity.State mIsPreparingAudio = AudioPlayerActivity.State.NOT_PREPARED;
    public boolean mIsBuffering;
    public boolean mPlayingOfflineAudio;
    public boolean mConnectedToAndroidAuto;

    // post ids of the list the playing post came from; next walks it
    private List<String> mPlayingPostQue = new ArrayList<>();
    private boolean mQueFromBookmarks;
    // post ids left by next, newest last; previous goes back through it
    private final List<String> mAudioQueHistory = new ArrayList<>();
    private boolean mIsPlayingFromAutoPlay;

    private String mBeamSessionId;
    private String mBeamQueType;

    // elapsed realtime at which the sleep timer fires; null when no time is set
    private Long mSleepTimerEnd;
    private boolean mSleepTimerForCurrentTrack;

    private Integer mCachedLockTime;
    private String mCachedLockTimePostId;
    private MediaPlayer mLockPlayer;

    private Timer mBufferingTimer;
    private String mRecommendsLoadedPostId;

    public AudioManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public synchronized MediaPlayer getMediaPlayer() {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                        mIsBuffering = true;
                        startBufferingTimer();
                        AudioSessionManager.updatePlaybackState();
                        return true;
                    } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                        stopBufferingTimer();
                        AudioSessionManager.updatePlaybackState();
                        return true;
                    }
                    return false;
                }
            });
        }
        return mMediaPlayer;
    }

    public synchronized MediaSessionCompat getMediaSession() {
        if (mMediaSession == null) {
            mMediaSession = new MediaSessionCompat(mContext, "AudioPlayer");
        }
        return mMediaSession;
    }

    // playing track

    /**
     * A new post starts a new beam session and lock; a post outside the current queue takes the
     * queue of the list it is in.
     */
    public void setPlayingPostId(String postId, String audioId) {
        if (!TextUtils.equals(postId, mPlayingPostId)) {
            mBeamSessionId = null;
            mCachedLockTimePostId = null;
            mCachedLockTime = null;
        }
        mPlayingPostId = postId;
        mPlayingAudioId = audioId;
        if (postId != null && !mPlayingPostQue.contains(postId)) {
            Realm realm = Realm.getDefaultInstance();
            mPlayingPostQue = getQueContaining(realm, postId);
            realm.close();
        }
    }

    public String getPlayingPostId() {
        return mPlayingPostId;
    }

    public void clearAudioData() {
        stopBufferingTimer();
        mPlayingPostId = null;
        mPlayingAudioId = null;
        mIsPreparingAudio = AudioPlayerActivity.State.NOT_PREPARED;
        mPlayingOfflineAudio = false;
        mPlayingPostQue = new ArrayList<>();
        mQueFromBookmarks = false;
        mIsPlayingFromAutoPlay = false;
        mBeamSessionId = null;
        mBeamQueType = null;
        mCachedLockTime = null;
        mCachedLockTimePostId = null;
        mRecommendsLoadedPostId = null;
    }

    // playback

    /**
     * Starts playback. Past the lock time a play without force only announces the lock; a forced
     * play (right after preparing) starts and the service's timer stops it at the lock.
     */
    public void onPlayClick(Integer lockTime, boolean force) {
        MediaPlayer mediaPlayer = getMediaPlayer();
        if (lockTime != null && !force && mediaPlayer.getCurrentPosition() >= lockTime) {
            BaseApplication.postOnMain(new AudioPlayerService.AudioPlaybackCallback(AudioPlayerService.AudioPlaybackCallback.Type.LOCK));
            return;
        }
        createBeamSessionIfPossible();
        try {
            mediaPlayer.start();
            setMediaPlayerPlaybackSpeed(true);
        } catch (IllegalStateException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            mIsPreparingAudio = AudioPlayerActivity.State.ERROR;
            BaseApplication.postOnMain(new AudioPlayerService.AudioPlaybackCallback(AudioPlayerService.AudioPlaybackCallback.Type.PREPARE_CHANGE));
        }
    }

    /**
     * syncBeam: save the beam session's events for the time played so far.
     */
    public void pauseMediaPlayer(boolean syncBeam) {
        if (getMediaPlayer().isPlaying()) {
            getMediaPlayer().pause();
        }
        if (syncBeam && mBeamSessionId != null) {
            Realm realm = Realm.getDefaultInstance();
            BeamArticleSession session = BeamArticleSession.find(realm, mBeamSessionId);
            if (session != null) {
                BeamPageviewJson.createObjectsToSyncAfterSessionFinish(session);
            }
            realm.close();
        }
    }

    public void forward() {
        MediaPlayer mediaPlayer = getMediaPlayer();
        seekToPosition(Math.min(mediaPlayer.getCurrentPosition() + SEEK_STEP, mediaPlayer.getDuration()), true);
    }

    public void rewind() {
        seekToPosition(Math.max(getMediaPlayer().getCurrentPosition() - SEEK_STEP, 0), true);
    }

    /**
     * seekWithController: the user moved the position; the screens are told.
     */
    public void seekToPosition(int position, boolean seekWithController) {
        getMediaPlayer().seekTo(position);
        if (seekWithController) {
            BaseApplication.postOnMain(new AudioPlayerService.AudioPlaybackCallback(AudioPlayerService.AudioPlaybackCallback.Type.SEEK, mPlayingPostId));
        }
        AudioSessionManager.updatePlaybackState();
    }

    public float getPlaybackSpeed() {
        return BaseApplication.getInstance().getSharedPrefsData().getAudioPlaybackSpeed();
    }

    /**
     * The stored speed is applied only to a playing player; setting it on a paused one would
     * start it.
     */
    public void setMediaPlayerPlaybackSpeed(boolean playing) {
        if (playing) {
            getMediaPlayer().setPlaybackParams(new PlaybackParams().setSpeed(getPlaybackSpeed()));
        }
    }

    // latest position

    /**
     * Saved on the playing audio; ended marks a track heard to its end (position null).
     */
    public void setAudioLatestPosition(Realm realm, Integer position, boolean ended) {
        Audio audio = Audio.find(realm, mPlayingAudioId);
        if (audio == null) {
            return;
        }
        boolean ownTransaction = !realm.isInTransaction();
        if (ownTransaction) {
            realm.beginTransaction();
        }
        audio.setLatestPosition(position);
        audio.setEnded(ended);
        if (ownTransaction) {
            realm.commitTransaction();
        }
    }

    public Integer getAudioLatestPosition(Realm realm) {
        Audio audio = Audio.find(realm, mPlayingAudioId);
        return audio == null ? null : audio.getLatestPosition();
    }

    // queue

    public void setQueFromBookmarks(boolean fromBookmarks) {
        mQueFromBookmarks = fromBookmarks;
    }

    public List<String> getPlayingPostQue() {
        return mPlayingPostQue;
    }

    /**
     * The next post with audio after the playing one in its queue; null at the end.
     */
    public Post getNextAudioPost(Realm realm) {
        int index = mPlayingPostQue.indexOf(mPlayingPostId);
        for (int i = index + 1; index >= 0 && i < mPlayingPostQue.size(); i++) {
            Post post = Post.find(realm, mPlayingPostQue.get(i));
            if (post != null && post.getAudio() != null) {
                return post;
            }
        }
        return null;
    }

    /**
     * Re-reads the queue from its list while the playing post is still in it; true when it did.
     */
    public boolean updatePlayingPostQue(Realm realm) {
        if (mPlayingPostId == null || !mPlayingPostQue.contains(mPlayingPostId)) {
            return false;
        }
        List<String> que = getQueContaining(realm, mPlayingPostId);
        if (que.isEmpty()) {
            return false;
        }
        mPlayingPostQue = que;
        return true;
    }

    /**
     * The first list holding the post: audio bookmarks first when the player was opened from
     * them, then audio posts, podcasts, audio bookmarks.
     */
    private List<String> getQueContaining(Realm realm, String postId) {
        List<List<String>> lists = new ArrayList<>();
        if (mQueFromBookmarks) {
            lists.add(getAudioBookmarkPostIds(realm));
        }
        lists.add(getPostIds(Post.getAudioPosts(realm)));
        lists.add(getPostIds(Post.getAudioPodcasts(realm)));
        lists.add(getAudioBookmarkPostIds(realm));
        for (List<String> list : lists) {
            if (list.contains(postId)) {
                return list;
            }
        }
        return new ArrayList<>();
    }

    private static List<String> getPostIds(List<Post> posts) {
        List<String> ids = new ArrayList<>();
        for (Post post : posts) {
            ids.add(post.getId());
        }
        return ids;
    }

    private static List<String> getAudioBookmarkPostIds(Realm realm) {
        List<String> ids = new ArrayList<>();
        for (Bookmark bookmark : Bookmark.getAudioBookmarkPosts(realm)) {
            ids.add(bookmark.getRemoteId());
        }
        return ids;
    }

    public List<String> getAudioQueHistory() {
        return mAudioQueHistory;
    }

    public void clearAudioQueHistory() {
        mAudioQueHistory.clear();
    }

    public void setIsPlayingFromAutoPlay(boolean isPlayingFromAutoPlay) {
        mIsPlayingFromAutoPlay = isPlayingFromAutoPlay;
    }

    /**
     * How the next track was reached, for its beam session: by autoplay or by next.
     */
    public void evaluateBeamQueType(Post post, Audio audio) {
        mBeamQueType = mIsPlayingFromAutoPlay ? BEAM_QUE_TYPE_AUTOPLAY : BEAM_QUE_TYPE_NEXT;
        mIsPlayingFromAutoPlay = false;
    }

    public void setBeamQueTypeForPrevious() {
        mBeamQueType = BEAM_QUE_TYPE_PREVIOUS;
    }

    // sleep timer

    public void setSleepTimer(long durationMs) {
        mSleepTimerEnd = SystemClock.elapsedRealtime() + durationMs;
        mSleepTimerForCurrentTrack = false;
    }

    public void setSleepTimerForCurrentTrack() {
        mSleepTimerEnd = null;
        mSleepTimerForCurrentTrack = true;
    }

    public boolean isSleepTimerReached() {
        Long end = mSleepTimerEnd;
        return end != null && SystemClock.elapsedRealtime() >= end;
    }

    public boolean isSleepTimerForCurrentTrack() {
        return mSleepTimerForCurrentTrack;
    }

    public void cancelSleepTimer() {
        mSleepTimerEnd = null;
        mSleepTimerForCurrentTrack = false;
    }

    // lock

    /**
     * LOCK_TIME for a locked post while no subscription is active, else null. cache: keep the
     * result for the timer.
     */
    public Integer getLockTime(boolean cache) {
        String postId = mPlayingPostId;
        Integer lockTime = null;
        Realm realm = Realm.getDefaultInstance();
        Post post = Post.find(realm, postId);
        if (post != null && post.isLocked() && !BaseApplication.getInstance().getSubscriptionsData().hasSomeActiveSubscription()) {
            lockTime = LOCK_TIME;
        }
        realm.close();
        if (cache) {
            mCachedLockTime = lockTime;
            mCachedLockTimePostId = postId;
        }
        return lockTime;
    }

    public void cacheLockTimeIfNeeded() {
        if (mPlayingPostId != null && !mPlayingPostId.equals(mCachedLockTimePostId)) {
            getLockTime(true);
        }
    }

    public Integer getCachedLockTime() {
        return mCachedLockTime;
    }

    /**
     * Plays the lock sound downloaded by SetupService, on its own player.
     */
    public void playLockAudio() {
        Realm realm = Realm.getDefaultInstance();
        Asset asset = realm.where(Asset.class).equalTo("type", "audioLock").findFirst();
        File file = asset == null ? null : new File(mContext.getFilesDir(), asset.getFileName());
        realm.close();
        if (file == null || !file.exists()) {
            return;
        }
        try {
            if (mLockPlayer != null) {
                mLockPlayer.release();
            }
            mLockPlayer = new MediaPlayer();
            mLockPlayer.setDataSource(file.getAbsolutePath());
            mLockPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            mLockPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            mLockPlayer.prepareAsync();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    // beam

    /**
     * One beam session per track, when the tracker allows audio events.
     */
    public void createBeamSessionIfPossible() {
        BeamTracker tracker = BaseApplication.getInstance().getSharedPrefsData().getTracker();
        if (mBeamSessionId != null || mPlayingPostId == null || !tracker.shouldTrackBeamEvents()) {
            return;
        }
        Realm realm = Realm.getDefaultInstance();
        Post post = Post.find(realm, mPlayingPostId);
        if (post != null) {
            BeamArticleSession session = BeamArticleSession.createForAudio(realm, post, mBeamQueType);
            BeamPageviewJson.createObjectWhenSessionCreated(session);
            mBeamSessionId = session.getId();
            mBeamQueType = null;
        }
        realm.close();
    }

    public String getBeamSessionId() {
        return mBeamSessionId;
    }

    // recommendations

    public void loadRecommendsIfNeeded(Context context) {
        if (mPlayingPostId != null && !mPlayingPostId.equals(mRecommendsLoadedPostId)) {
            mRecommendsLoadedPostId = mPlayingPostId;
            PostRecommendsService.load(context, mPlayingPostId);
        }
    }

    // buffering

    /**
     * Some streams never report the end of buffering: while buffering, a moving position ends it.
     */
    private synchronized void startBufferingTimer() {
        stopBufferingTimer();
        final int startPosition = getMediaPlayer().getCurrentPosition();
        mBufferingTimer = new Timer();
        mBufferingTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (getMediaPlayer().isPlaying() && getMediaPlayer().getCurrentPosition() > startPosition) {
                    stopBufferingTimer();
                }
            }
        }, 1000, 1000);
    }

    public synchronized void stopBufferingTimer() {
        if (mBufferingTimer != null) {
            mBufferingTimer.cancel();
            mBufferingTimer = null;
        }
        mIsBuffering = false;
    }
}
