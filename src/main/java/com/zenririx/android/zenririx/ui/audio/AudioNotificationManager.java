/*
 * Builds the media notification for a post and audio id fixed at construction. The constructor
 * creates the notification channel on Android O and later. When a post id is given, it also routes
 * the media session's controls to the callbacks through AudioSessionManager. updateNotification
 * reads the title from Realm and the play state from the application's player, then passes the
 * result to the callbacks. showDummyNotification passes a notification with only the app name.
 * Both start from createBuilder, so they share one channel, icon and visibility.
 */
package com.zenririx.android.zenririx.ui.audio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;

import com.zenririx.android.zenririx.BaseApplication;
import com.zenririx.android.zenririx.R;
import com.zenririx.android.zenririx.data.realm.Post;
import com.zenririx.android.zenririx.ui.audio.ui.AudioPlayerActivity;

import io.realm.Realm;

/**
 * Builds the media notification of the playing track and hands it to the service through
 * AudioNotificationCallbacks.showNotification. Its buttons send media-button intents to the service.
 */
public class AudioNotificationManager {

    /**
     * Every builder posts to this id; on Android O and later a notification sent to a channel that
     * was never created is not shown.
     */
    public static final String CHANNEL_ID = "audio_player";

    private final Context mContext;
    private final String mPostId;
    private final String mAudioId;
    private final AudioManager.AudioNotificationCallbacks mCallbacks;

    public AudioNotificationManager(Context context, String postId, String audioId, AudioManager.AudioNotificationCallbacks callbacks) {
        mContext = context;
        mPostId = postId;
        mAudioId = audioId;
        mCallbacks = callbacks;

        // Channels exist only from API 26; creating one that already exists only updates its name,
        // so doing this on each construction is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }

        // With a null post id the session's callbacks are left as they were.
        if (postId != null) {
            AudioSessionManager.setSessionCallbackListener(context, callbacks);
        }
    }

    /**
     * Title of the post, rewind, play or pause as the player is, forward.
     */
    public void updateNotification() {
        String title = null;
        Realm realm = Realm.getDefaultInstance();
        Post post = Post.find(realm, mPostId);
        if (post != null) {
            title = post.getTitle();
        }
        realm.close();

        // One read of the play state sets both the ongoing flag and the middle button, so the
        // notification reflects the moment it is built and has to be rebuilt after play or pause.
        boolean playing = BaseApplication.getInstance().getAudioManager().getMediaPlayer().isPlaying();

        Intent openIntent = AudioPlayerActivity.getIntent(mContext, mPostId, mAudioId, false, false);
        // Ongoing only while playing, so the user can swipe it away only while playback is paused.
        NotificationCompat.Builder builder = createBuilder()
                .setContentTitle(title)
                .setContentIntent(PendingIntent.getActivity(mContext, 0, openIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(playing)
                .addAction(android.R.drawable.ic_media_rew, mContext.getString(R.string.audio_rewind), getMediaButtonIntent(KeyEvent.KEYCODE_MEDIA_REWIND));
        // Actions are added as rewind, play or pause, forward; indexes 0, 1 and 2 in
        // setShowActionsInCompactView name these three, and inserting an action earlier would
        // shift what the compact view shows.
        if (playing) {
            builder.addAction(android.R.drawable.ic_media_pause, mContext.getString(R.string.audio_pause), getMediaButtonIntent(KeyEvent.KEYCODE_MEDIA_PAUSE));
        } else {
            builder.addAction(android.R.drawable.ic_media_play, mContext.getString(R.string.audio_play), getMediaButtonIntent(KeyEvent.KEYCODE_MEDIA_PLAY));
        }
        builder.addAction(android.R.drawable.ic_media_ff, mContext.getString(R.string.audio_forward), getMediaButtonIntent(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD))
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(BaseApplication.getInstance().getAudioManager().getMediaSession().getSessionToken())
                        .setShowActionsInCompactView(0, 1, 2));

        mCallbacks.showNotification(builder.build());
    }

    /**
     * For a media button with nothing to play: the service must go to the foreground before it
     * stops.
     */
    public void showDummyNotification() {
        mCallbacks.showNotification(createBuilder().setContentTitle(mContext.getString(R.string.app_name)).build());
    }

    private NotificationCompat.Builder createBuilder() {
        return new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_audio_notification)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
    }

    /**
     * Each key code doubles as the request code. PendingIntents whose intents differ only in
     * extras count as the same, so with one shared request code FLAG_UPDATE_CURRENT would leave
     * rewind, play or pause, and forward all sending the last key.
     */
    private PendingIntent getMediaButtonIntent(int keyCode) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setClass(mContext, AudioPlayerService.class);
        // Only an ACTION_DOWN event is carried, and no matching up event is sent.
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        return PendingIntent.getService(mContext, keyCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
