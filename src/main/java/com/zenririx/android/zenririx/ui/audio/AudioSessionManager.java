/*
 * Static helpers around the single MediaSessionCompat held by the application's AudioManager.
 * updatePlaybackState derives state, position and speed from the manager's public fields and its
 * player, and copies the playing post's title and duration into the metadata. AudioManager calls
 * it when buffering starts or ends and after each seek. getFinishState and getErrorState build
 * fixed states with the same action mask. setSessionCallbackListener forwards the session's
 * controls to AudioNotificationCallbacks, and updatePlayingPostQueIfNeeded republishes the queue.
 * The class keeps no state of its own.
 */
package com.zenririx.android.zenririx.ui.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.zenririx.android.zenririx.BaseApplication;
import com.zenririx.android.zenririx.data.realm.Post;
import com.zenririx.android.zenririx.ui.audio.ui.AudioPlayerActivity;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the media session's state, metadata and queue in step with the AudioManager, and routes
 * the session's transport controls to the player service.
 */
public class AudioSessionManager {

    /**
     * Every state built here carries this same mask, so controllers keep offering these controls
     * even when stopped or in error; an action missing from the mask may not be offered.
     */
    private static final long ACTIONS = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
            | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_SEEK_TO
            | PlaybackStateCompat.ACTION_FAST_FORWARD | PlaybackStateCompat.ACTION_REWIND
            | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;

    /**
     * Sets the session's state from the player: error, buffering while preparing or buffering,
     * playing, paused when prepared, stopped otherwise. Metadata follows the playing post.
     */
    public static void updatePlaybackState() {
        AudioManager audioManager = BaseApplication.getInstance().getAudioManager();
        MediaPlayer mediaPlayer = audioManager.getMediaPlayer();
        // Position and duration are taken from the player only when prepared; in any other case 0
        // is reported.
        boolean prepared = audioManager.mIsPreparingAudio == AudioPlayerActivity.State.PREPARED;

        int state;
        // Order matters: error wins over buffering, and buffering over playing. Example: a
        // prepared, playing player with mIsBuffering true reports BUFFERING at its current
        // position.
        if (audioManager.mIsPreparingAudio == AudioPlayerActivity.State.ERROR) {
            state = PlaybackStateCompat.STATE_ERROR;
        } else if (audioManager.mIsPreparingAudio == AudioPlayerActivity.State.PREPARE_IN_PROGRESS || audioManager.mIsBuffering) {
            state = PlaybackStateCompat.STATE_BUFFERING;
        } else if (mediaPlayer.isPlaying()) {
            state = PlaybackStateCompat.STATE_PLAYING;
        } else if (prepared) {
            state = PlaybackStateCompat.STATE_PAUSED;
        } else {
            state = PlaybackStateCompat.STATE_STOPPED;
        }
        long position = prepared ? mediaPlayer.getCurrentPosition() : 0;
        // Controllers extrapolate the position from speed and elapsed time, so speed 0 while
        // paused, buffering or stopped keeps the shown position from moving; while playing, the
        // stored speed keeps the extrapolation in step.
        float speed = state == PlaybackStateCompat.STATE_PLAYING ? audioManager.getPlaybackSpeed() : 0f;

        MediaSessionCompat mediaSession = audioManager.getMediaSession();
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(ACTIONS)
                .setState(state, position, speed)
                .build());

        // Metadata is replaced only when the post is found; with no playing post, or a post
        // missing from Realm, the previous metadata stays.
        String postId = audioManager.getPlayingPostId();
        if (postId != null) {
            Realm realm = Realm.getDefaultInstance();
            Post post = Post.find(realm, postId);
            if (post != null) {
                mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, postId)
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, post.getTitle())
                        .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, prepared ? mediaPlayer.getDuration() : 0)
                        .build());
            }
            realm.close();
        }
    }

    /**
     * A stopped state at position 0 with the usual action mask; it is only built here and not
     * applied to the session.
     */
    public static PlaybackStateCompat getFinishState() {
        return new PlaybackStateCompat.Builder()
                .setActions(ACTIONS)
                .setState(PlaybackStateCompat.STATE_STOPPED, 0, 0f)
                .build();
    }

    /**
     * Carries the given message as the error text under the generic unknown-error code, at
     * position 0 with speed 0.
     */
    public static PlaybackStateCompat getErrorState(String message) {
        return new PlaybackStateCompat.Builder()
                .setActions(ACTIONS)
                .setState(PlaybackStateCompat.STATE_ERROR, 0, 0f)
                .setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, message)
                .build();
    }

    /**
     * Routes the session's transport controls (notification, lock screen, car, the player screen)
     * to the service's callbacks and activates the session.
     */
    public static void setSessionCallbackListener(Context context, final AudioManager.AudioNotificationCallbacks callbacks) {
        // The callback holds only the application context, so it does not keep the caller's
        // context alive; onStop uses it to stop the service.
        final Context appContext = context.getApplicationContext();
        MediaSessionCompat mediaSession = BaseApplication.getInstance().getAudioManager().getMediaSession();
        // A session has one callback, so each call replaces the previous one and the latest
        // callbacks receive all controls.
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                callbacks.onPlay(false);
            }

            @Override
            public void onPause() {
                callbacks.onPause();
            }

            @Override
            public void onSkipToNext() {
                callbacks.next();
            }

            @Override
            public void onSkipToPrevious() {
                callbacks.previous();
            }

            @Override
            public void onFastForward() {
                callbacks.forward();
            }

            @Override
            public void onRewind() {
                callbacks.rewind();
            }

            @Override
            public void onSeekTo(long pos) {
                // The long position is cast to int milliseconds, which holds any position up to
                // Integer.MAX_VALUE, about 24.8 days. Passing true makes
                // AudioManager.seekToPosition tell the screens.
                callbacks.seekToPosition((int) pos, true);
            }

            @Override
            public void onStop() {
                AudioPlayerService.stop(appContext);
            }
        });
        // Activated only after the callback is set, so the first control already reaches the
        // callbacks.
        mediaSession.setActive(true);
    }

    /**
     * Re-reads the playing queue from the list it came from (new audio bookmarks may have been
     * loaded) and hands it to the session.
     */
    public static void updatePlayingPostQueIfNeeded(Context context, Realm realm) {
        AudioManager audioManager = BaseApplication.getInstance().getAudioManager();
        // Nothing is published when the manager keeps its queue: there is no playing post, the
        // post has left the queue, or its list came back empty.
        if (!audioManager.updatePlayingPostQue(realm)) {
            return;
        }
        List<MediaSessionCompat.QueueItem> queue = new ArrayList<>();
        // Item ids count only the posts that are kept, so they run 0, 1, 2 without gaps. Example:
        // for the queue a, b, c where b has no audio, a gets 0 and c gets 1. Posts without audio
        // are left out, as getNextAudioPost also skips them.
        long i = 0;
        for (String postId : audioManager.getPlayingPostQue()) {
            Post post = Post.find(realm, postId);
            if (post != null && post.getAudio() != null) {
                queue.add(new MediaSessionCompat.QueueItem(new MediaDescriptionCompat.Builder()
                        .setMediaId(postId)
                        .setTitle(post.getTitle())
                        .build(), i++));
            }
        }
        audioManager.getMediaSession().setQueue(queue);
    }
}
