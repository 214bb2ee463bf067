/*
 * Displays a stored post's title, and loads the post through PostService when Realm does not have
 * it yet. onCreate opens a Realm and registers on the EventBus before the first lookup, so a
 * load's answer is not missed. onPostLoaded reruns the lookup when the answer names this post, and
 * onDestroy unregisters and closes the Realm. The open data, flag, referrer and extra are put into
 * the intent but never read here.
 */
package com.zenririx.android.zenririx.ui.articles;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenririx.android.zenririx.BaseActivity;
import com.zenririx.android.zenririx.data.realm.Post;
import com.zenririx.android.zenririx.services.posts.PostService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.Serializable;

import io.realm.Realm;

/**
 * Shows one post. A post that is not stored yet is loaded and shown when it arrives.
 */
public class ArticleDetailActivity extends BaseActivity {
    private static final String EXTRA_ARTICLE_ID = "EXTRA_ARTICLE_ID";
    private static final String EXTRA_OPEN_DATA = "EXTRA_OPEN_DATA";
    private static final String EXTRA_FLAG = "EXTRA_FLAG";
    private static final String EXTRA_REFERRER = "EXTRA_REFERRER";
    private static final String EXTRA_EXTRA = "EXTRA_EXTRA";

    public enum OpenMode {
        NORMAL, COMMENTS
    }

    /**
     * How the post opens: NORMAL, or COMMENTS with the comment to show.
     */
    public static class OpenData implements Serializable {
        /**
         * Serializable, so the whole object can go into the intent as a single extra.
         */
        public OpenMode mode;
        public String commentId;

        public OpenData(OpenMode mode) {
            this.mode = mode;
        }
    }

    private String mArticleId;
    private TextView mTitle;
    private Realm mRealm;

    /**
     * The callers pass false for flag and null for extra; both are only carried in the intent.
     */
    public static Intent getIntent(AppCompatActivity activity, String articleId, OpenData openData, boolean flag,
                                   String referrer, String extra) {
        Intent intent = new Intent(activity, ArticleDetailActivity.class);
        intent.putExtra(EXTRA_ARTICLE_ID, articleId);
        intent.putExtra(EXTRA_OPEN_DATA, openData);
        intent.putExtra(EXTRA_FLAG, flag);
        intent.putExtra(EXTRA_REFERRER, referrer);
        intent.putExtra(EXTRA_EXTRA, extra);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitle = new TextView(this);
        setContentView(mTitle);

        mRealm = Realm.getDefaultInstance();
        mArticleId = getIntent().getStringExtra(EXTRA_ARTICLE_ID);
        EventBus.getDefault().register(this);
        // showPost returns false only when the post is not stored, and only that case starts a
        // load.
        if (!showPost()) {
            PostService.load(this, mArticleId);
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        mRealm.close();
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostLoaded(PostService.PostResponse response) {
        // Responses for other post ids are ignored. If the load stored nothing, showPost finds no
        // post and the title stays unset.
        if (mArticleId != null && mArticleId.equals(response.postId)) {
            showPost();
        }
    }

    private boolean showPost() {
        // Queries the activity's own Realm, which is opened in onCreate and closed in onDestroy.
        Post post = Post.find(mRealm, mArticleId);
        if (post == null) {
            return false;
        }
        mTitle.setText(post.getTitle());
        return true;
    }
}
