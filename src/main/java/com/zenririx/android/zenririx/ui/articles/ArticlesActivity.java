/*
 * Turns the values a caller passes to getIntent into extras, which onCreate reads back to build a
 * plain vertical layout of two text views. onCreate then registers on the default EventBus and
 * asks PostsService to load the posts. onPostsLoaded runs on the main thread, drops responses
 * meant for other screens, and fills the name and the title list from Realm. The Realm opened in
 * onCreate is shared by these lookups and is closed in onDestroy, right after the activity
 * unregisters from the bus.
 */
package com.zenririx.android.zenririx.ui.articles;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenririx.android.zenririx.BaseActivity;
import com.zenririx.android.zenririx.data.realm.AuthorTagCategory;
import com.zenririx.android.zenririx.data.realm.Post;
import com.zenririx.android.zenririx.services.posts.PostsService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import io.realm.Realm;

/**
 * Lists the posts of one author, tag or category, given by id or slug.
 */
public class ArticlesActivity extends BaseActivity {
    /**
     * Keys shared by getIntent and onCreate; renaming one on only one side makes onCreate read
     * null for it.
     */
    private static final String EXTRA_NAME = "EXTRA_NAME";
    private static final String EXTRA_OBJECT_ID = "EXTRA_OBJECT_ID";
    private static final String EXTRA_TYPE = "EXTRA_TYPE";
    private static final String EXTRA_SLUG = "EXTRA_SLUG";
    private static final String EXTRA_EXTRA = "EXTRA_EXTRA";
    private static final String EXTRA_REFERRER = "EXTRA_REFERRER";

    /**
     * May start null when only a slug is given; onPostsLoaded replaces it with the id of the first
     * matching response, and from then on responses are matched by that id.
     */
    private String mObjectId;
    private String mType;
    private String mSlug;
    private TextView mName;
    private TextView mPosts;
    private Realm mRealm;

    /**
     * The callers pass null for extra; it is only carried in the intent.
     */
    public static Intent getIntent(AppCompatActivity activity, String name, String objectId, String type, String slug,
                                   String extra, String referrer) {
        Intent intent = new Intent(activity, ArticlesActivity.class);
        intent.putExtra(EXTRA_NAME, name);
        intent.putExtra(EXTRA_OBJECT_ID, objectId);
        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_SLUG, slug);
        intent.putExtra(EXTRA_EXTRA, extra);
        intent.putExtra(EXTRA_REFERRER, referrer);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mName = new TextView(this);
        mPosts = new TextView(this);
        layout.addView(mName);
        layout.addView(mPosts);
        setContentView(layout);

        // Realm instances are bound to the thread that opens them; this one is opened on the main
        // thread, where the MAIN-mode handler also reads it.
        mRealm = Realm.getDefaultInstance();
        mObjectId = getIntent().getStringExtra(EXTRA_OBJECT_ID);
        mType = getIntent().getStringExtra(EXTRA_TYPE);
        mSlug = getIntent().getStringExtra(EXTRA_SLUG);
        mName.setText(getIntent().getStringExtra(EXTRA_NAME));

        // Registering before the load request means a response is received even if it is posted
        // before the request call returns.
        EventBus.getDefault().register(this);
        PostsService.loadAuthorTagCategory(this, mObjectId, mType, null, mSlug);
    }

    @Override
    protected void onDestroy() {
        // Unregistering first stops onPostsLoaded calls, which read mRealm and would fail once it
        // is closed below.
        EventBus.getDefault().unregister(this);
        mRealm.close();
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostsLoaded(PostsService.PostsResponse response) {
        // Takes only AUTHOR_TAG_CATEGORY responses with a post list whose id matches, or whose
        // slug matches while no id is known yet. Example: opened with slug "x" and no id, a
        // response with slug "x" and id "42" passes and sets mObjectId to "42". TextUtils.equals
        // counts two nulls as equal, so a null mObjectId also matches a response with a null id.
        if (response.loaderType != PostsService.LoaderType.AUTHOR_TAG_CATEGORY || response.postIds == null
                || !(TextUtils.equals(mObjectId, response.objectId) || (mObjectId == null && TextUtils.equals(mSlug, response.slug)))) {
            return;
        }
        mObjectId = response.objectId;
        // The name read from the intent stays unless an entity with this id and type is found.
        AuthorTagCategory authorTagCategory = AuthorTagCategory.find(mRealm, mObjectId, mType);
        if (authorTagCategory != null) {
            mName.setText(authorTagCategory.getName());
        }

        StringBuilder titles = new StringBuilder();
        // Ids with no stored Post are skipped; trim drops the last newline, and an empty list
        // leaves the text empty.
        for (String postId : response.postIds) {
            Post post = Post.find(mRealm, postId);
            if (post != null) {
                titles.append(post.getTitle()).append('\n');
            }
        }
        mPosts.setText(titles.toString().trim());
    }
}
