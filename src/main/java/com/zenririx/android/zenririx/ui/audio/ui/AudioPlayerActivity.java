/*
 * Shows one post's title and a play/pause button, and drives playback only through
 * AudioPlayerService and the media session owned by the shared AudioManager. On first creation,
 * when the AudioManager's playing post id differs from this screen's post id, it stores the queue
 * source and starts the service with the post, audio and play flag. The button never touches the
 * player itself; it sends a media-button key event to the service. The label is re-read from the
 * shared MediaPlayer at start and after each playback state change that the session's controller
 * reports, and that controller callback is registered in onCreate and unregistered in onDestroy.
 */
package com.zenririx.android.zenririx.ui.audio.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenririx.android.zenririx.BaseApplication;
import com.zenririx.android.zenririx.R;
import com.zenririx.android.zenririx.data.realm.Post;
import com.zenririx.android.zenririx.ui.audio.AudioManager;
import com.zenririx.android.zenririx.ui.audio.AudioPlayerService;

import io.realm.Realm;

/**
 * The player screen: the post's title and a play/pause button. It starts the player service for
 * its post and audio unless that track is already the playing one.
 */
public class AudioPlayerActivity extends AppCompatActivity {

    /**
     * Extra keys written by getIntent and read back in onCreate; a boolean extra that is missing
     * reads back as false.
     */
    private static final String PARAM_POST_ID = "PARAM_POST_ID";
    private static final String PARAM_AUDIO_ID = "PARAM_AUDIO_ID";
    private static final String PARAM_FROM_BOOKMARKS = "PARAM_FROM_BOOKMARKS";
    private static final String PARAM_PLAY = "PARAM_PLAY";

    /**
     * Preparation state of the playing track, kept in AudioManager.mIsPreparingAudio.
     */
    public enum State {
        NOT_PREPARED,
        PREPARE_IN_PROGRESS,
        PREPARED,
        ERROR
    }

    private TextView mTitle;
    private Button mPlayPauseButton;
    /**
     * Set in onCreate and needed again in onDestroy to unregister the same callback.
     */
    private MediaControllerCompat mController;

    /**
     * Ignores the state it is handed and re-reads isPlaying from the shared player, so the label
     * follows the player itself.
     */
    private final MediaControllerCompat.Callback mControllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            showPlayPause();
        }
    };

    /**
     * fromBookmarks: the queue for next/previous is the audio bookmarks list. play: start playing
     * once prepared.
     */
    public static Intent getIntent(Context context, String postId, String audioId, boolean fromBookmarks, boolean play) {
        Intent intent = new Intent(context, AudioPlayerActivity.class);
        intent.putExtra(PARAM_POST_ID, postId);
        intent.putExtra(PARAM_AUDIO_ID, audioId);
        intent.putExtra(PARAM_FROM_BOOKMARKS, fromBookmarks);
        intent.putExtra(PARAM_PLAY, play);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is built in code, with the title above the button in one vertical column.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mTitle = new TextView(this);
        mPlayPauseButton = new Button(this);
        layout.addView(mTitle);
        layout.addView(mPlayPauseButton);
        setContentView(layout);

        String postId = getIntent().getStringExtra(PARAM_POST_ID);
        String audioId = getIntent().getStringExtra(PARAM_AUDIO_ID);

        // The title is read before close because managed Realm objects can't be used once their
        // Realm is closed; an unknown post id leaves the title empty.
        Realm realm = Realm.getDefaultInstance();
        Post post = Post.find(realm, postId);
        if (post != null) {
            mTitle.setText(post.getTitle());
        }
        realm.close();

        AudioManager audioManager = BaseApplication.getInstance().getAudioManager();
        // A null savedInstanceState limits this to first creation, so a screen recreated after
        // rotation doesn't restart the service. Only post ids are compared; audioId takes no part
        // in the check.
        if (savedInstanceState == null && !TextUtils.equals(postId, audioManager.getPlayingPostId())) {
            audioManager.setQueFromBookmarks(getIntent().getBooleanExtra(PARAM_FROM_BOOKMARKS, false));
            AudioPlayerService.start(this, postId, audioId, getIntent().getBooleanExtra(PARAM_PLAY, false));
        }

        // The controller belongs to the AudioManager's session, so state changes the service makes
        // on that session reach this screen's callback.
        mController = audioManager.getMediaSession().getController();
        mController.registerCallback(mControllerCallback);
        mPlayPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The key is chosen from the player's state at click time: playing sends
                // MEDIA_PAUSE, otherwise MEDIA_PLAY, as a single ACTION_DOWN event addressed to
                // the service class.
                boolean playing = BaseApplication.getInstance().getAudioManager().getMediaPlayer().isPlaying();
                Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                intent.setClass(AudioPlayerActivity.this, AudioPlayerService.class);
                intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, playing ? KeyEvent.KEYCODE_MEDIA_PAUSE : KeyEvent.KEYCODE_MEDIA_PLAY));
                startService(intent);
            }
        });
        // The callback fires only on changes, so the first label is set here.
        showPlayPause();
    }

    @Override
    protected void onDestroy() {
        // Without this, the session would keep calling into a destroyed activity.
        mController.unregisterCallback(mControllerCallback);
        super.onDestroy();
    }

    private void showPlayPause() {
        boolean playing = BaseApplication.getInstance().getAudioManager().getMediaPlayer().isPlaying();
        mPlayPauseButton.setText(playing ? R.string.audio_pause : R.string.audio_play);
    }
}
