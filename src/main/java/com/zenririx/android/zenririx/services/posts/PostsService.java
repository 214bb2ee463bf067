/*
 * Loads a page of posts from one of four feeds (trending, latest, blogs, or one author, tag or
 * category), saves them in Realm and reports which posts arrived. Each static load method packs
 * the feed type and paging cursor into the intent. initParams unpacks them and, for the
 * author/tag/category feed, routes the id to the matching query field. handleLoad picks the
 * endpoint by loader type and, in one transaction, saves the posts and, for that feed, the owner
 * record with its post list. It then posts a PostsResponse with the ids, a more-pages flag and the
 * request parameters.
 */
package com.zenririx.android.zenririx.services.posts;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zenririx.android.zenririx.BaseApplication;
import com.zenririx.android.zenririx.callers.PostServiceCaller;
import com.zenririx.android.zenririx.data.realm.AuthorTagCategory;
import com.zenririx.android.zenririx.data.realm.Post;
import com.zenririx.android.zenririx.services.BaseIntentService;
import com.zenririx.android.zenririx.services.BaseResponse;
import com.google.gson.JsonObject;

import io.realm.RealmList;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class PostsService extends BaseIntentService<PostsService.PostsResponse> {
    public static final String JSON_POSTS = "posts";
    public static final String JSON_META = "meta";
    public static final String JSON_COUNT = "count";
    public static final String JSON_URL = "url";

    private static final String SERVICE_OBJECT_TYPE_POST_BLOG = "post,blog";
    private static final String SERVICE_OBJECT_TYPE_POST = "post";
    private static final String SERVICE_OBJECT_TYPE_BLOG = "blog";

    private static final String PARAM_OBJECT_ID = "PARAM_OBJECT_ID";
    private static final String PARAM_OBJECT_TYPE = "PARAM_OBJECT_TYPE";
    private static final String PARAM_LOADER_TYPE = "PARAM_LOADER_TYPE";
    private static final String PARAM_LAST_POST_ID = "PARAM_LAST_POST_ID";
    private static final String PARAM_SLUG = "PARAM_SLUG";
    private static final String PARAM_TRENDING = "PARAM_TRENDING";

    private LoaderType mLoaderType;
    private String mLastPostId;
    private String mObjectId;
    private String mObjectType;
    private String mSlug;
    /**
     * At most one of these three is set, and only for the author/tag/category feed; they are
     * passed to getPosts as filters, and the unset ones stay null.
     */
    private String mAuthorId;
    private String mCategoryId;
    private String mTagId;
    /**
     * -1 when the intent carries no trending value.
     */
    private int mTrendingParam;

    public PostsService() {
        super("PostsService", PostsResponse.class);
    }

    @Override
    public void initParams(Intent intent) {
        mObjectId = intent.getStringExtra(PARAM_OBJECT_ID);
        mObjectType = intent.getStringExtra(PARAM_OBJECT_TYPE);
        mLastPostId = intent.getStringExtra(PARAM_LAST_POST_ID);
        mSlug = intent.getStringExtra(PARAM_SLUG);
        mLoaderType = (LoaderType) intent.getSerializableExtra(PARAM_LOADER_TYPE);
        mTrendingParam = intent.getIntExtra(PARAM_TRENDING, -1);

        if (mLoaderType == LoaderType.AUTHOR_TAG_CATEGORY) {
            // The id is preferred, and the slug is used only when the id is null or empty; for
            // example, type tag with an empty id and slug x gives mTagId = x.
            String objectId = TextUtils.isEmpty(mObjectId) ? mSlug : mObjectId;
            // Cleared on every intent because these fields live on the service instance and would
            // otherwise keep an earlier request's filter.
            mAuthorId = mTagId = mCategoryId = null;
            if (mObjectType.equals("author")) {
                mAuthorId = objectId;
            } else if (mObjectType.equals("tag")) {
                mTagId = objectId;
            } else if (mObjectType.equals("category")) {
                mCategoryId = objectId;
            }
        }
    }

    @Override
    public void handleLoad() throws JSONException, IOException {
        PostServiceCaller caller =
                BaseApplication.getInstance().getRestAdapters().getRestAdapter().create(PostServiceCaller.class);

        // Trending, blogs and latest use their own endpoints with mLastPostId as the cursor; any
        // other loader type, including none, falls through to getPosts with the author, category
        // and tag filters.
        Call<JsonObject> call = mLoaderType == LoaderType.TRENDING ? caller.getTrendingPosts(BaseApplication.getInstance().getDeviceTokenHeaderValue(), mLastPostId, SERVICE_OBJECT_TYPE_POST, mTrendingParam, "dn-3-cz")
                : mLoaderType == LoaderType.BLOGS ? caller.getBlogPosts(BaseApplication.getInstance().getDeviceTokenHeaderValue(), mLastPostId, SERVICE_OBJECT_TYPE_BLOG, "dn-3-cz")
                : mLoaderType == LoaderType.LATEST ? caller.getLatestPosts(BaseApplication.getInstance().getDeviceTokenHeaderValue(), mLastPostId, SERVICE_OBJECT_TYPE_POST, "dn-3-cz")
                : caller.getPosts(BaseApplication.getInstance().getDeviceTokenHeaderValue(), mAuthorId, mLastPostId, mCategoryId, mTagId, "dn-3-cz");
        Response<JsonObject> response = call.execute();

        if (response.isSuccessful()) {
            JSONObject resultObj = getJSONObjectResponse(response);

            getRealm().beginTransaction();

            // Keeps the saved posts in response order, both for the owner's post list and for the
            // ids in the event.
            RealmList<Post> postsRealmList = new RealmList<>();
            JSONArray jsonArray = resultObj.getJSONArray(JSON_POSTS);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                Post post = Post.parseJsonResponseAndSaveToRealm(jsonObj, getRealm());
                postsRealmList.add(post);
            }
            // meta is required in every response; without it getJSONObject throws.
            JSONObject meta = resultObj.getJSONObject(JSON_META);
            boolean containsMorePosts = containsMorePosts(resultObj, jsonArray);
            String url = getUrl(resultObj);
            if (mLoaderType == LoaderType.AUTHOR_TAG_CATEGORY) {
                AuthorTagCategory authorTagCategory = AuthorTagCategory.parseJsonResponseAndSaveToRealm(meta, getRealm(), mObjectType);
                // When the request used only a slug, the id is taken from the saved record so that
                // the event reports it.
                if (TextUtils.isEmpty(mObjectId)) {
                    mObjectId = authorTagCategory.getObjectId();
                }
                // An empty cursor means a first page, which replaces the stored list. Later pages
                // are appended, so a repeated page adds its posts twice.
                if (TextUtils.isEmpty(mLastPostId)) {
                    authorTagCategory.setPosts(postsRealmList);
                } else {
                    authorTagCategory.getPosts().addAll(postsRealmList);
                }
                // A missing or empty url leaves the previously stored one unchanged.
                if (!TextUtils.isEmpty(url)) {
                    authorTagCategory.setUrl(url);
                }
            }

            getRealm().commitTransaction();

            PostsResponse baseEvent = new PostsResponse();
            baseEvent.containsMorePosts = containsMorePosts;
            baseEvent.postIds = new ArrayList<>();
            for (Post p : postsRealmList) {
                baseEvent.postIds.add(p.getId());
            }
            modifyResponseObject(baseEvent);
            baseEvent.setStatusOk();
            BaseApplication.postOnMain(baseEvent);
        } else {
            handleServerError(response);
        }
    }

    @Override
    public PostsResponse getResponseObject(Exception e) {
        PostsResponse response = new PostsResponse(e);
        modifyResponseObject(response);
        return response;
    }

    @Override
    public void modifyResponseObject(PostsResponse response) {
        // Set on success and error events alike. nextPageLoading is true whenever a cursor was
        // passed, and objectId reflects any id resolved from meta during handleLoad.
        response.nextPageLoading = !TextUtils.isEmpty(mLastPostId);
        response.objectId = mObjectId;
        response.slug = mSlug;
        response.loaderType = mLoaderType;
        response.trendingParam = mTrendingParam;
    }

    /**
     * Returns false only when meta has a count and fewer posts came back than that count. For
     * example, count 20 with 12 posts gives false, 20 posts gives true, and no count always gives
     * true.
     */
    public static boolean containsMorePosts(JSONObject jsonObject, JSONArray jsonArray) throws JSONException {
        JSONObject meta = jsonObject.getJSONObject(JSON_META);
        if (meta.has(JSON_COUNT)) {
            int itemCount = meta.getInt(JSON_COUNT);
            if (jsonArray.length() < itemCount) {
                return false;
            }
        }
        return true;
    }

    /**
     * Null when meta has no url key.
     */
    public static String getUrl(JSONObject jsonObject) throws JSONException {
        JSONObject meta = jsonObject.getJSONObject(JSON_META);
        String url = null;
        if (meta.has(JSON_URL)) {
            url = meta.getString(JSON_URL);
        }
        return url;
    }

    /**
     * A null lastPostId requests the first page; any start error is printed and swallowed.
     */
    public static void loadTrending(Context context, String lastPostId, int trendingParam) {
        try {
            Intent i = new Intent(context, PostsService.class);
            i.putExtra(PARAM_TRENDING, trendingParam);
            i.putExtra(PARAM_LAST_POST_ID, lastPostId);
            i.putExtra(PARAM_LOADER_TYPE, LoaderType.TRENDING);
            context.startService(i);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadLatest(Context context, String lastPostId) {
        try {
            Intent i = new Intent(context, PostsService.class);
            i.putExtra(PARAM_LAST_POST_ID, lastPostId);
            i.putExtra(PARAM_LOADER_TYPE, LoaderType.LATEST);
            context.startService(i);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadBlogs(Context context, String lastPostId) {
        try {
            Intent i = new Intent(context, PostsService.class);
            i.putExtra(PARAM_LAST_POST_ID, lastPostId);
            i.putExtra(PARAM_LOADER_TYPE, LoaderType.BLOGS);
            context.startService(i);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The owner may be identified by either id or slug. type must be author, tag or category for
     * initParams to set a filter, and a null type makes initParams throw.
     */
    public static void loadAuthorTagCategory(Context context, String id, String type, String lastPostId,
                                             String slug) {
        try {
            Intent i = new Intent(context, PostsService.class);
            i.putExtra(PARAM_OBJECT_ID, id);
            i.putExtra(PARAM_OBJECT_TYPE, type);
            i.putExtra(PARAM_LAST_POST_ID, lastPostId);
            i.putExtra(PARAM_SLUG, slug);
            i.putExtra(PARAM_LOADER_TYPE, LoaderType.AUTHOR_TAG_CATEGORY);
            context.startService(i);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chosen by the load method and echoed back in every PostsResponse.
     */
    public enum LoaderType {
        AUTHOR_TAG_CATEGORY,
        TRENDING,
        LATEST,
        BLOGS
    }

    /**
     * containsMorePosts defaults to true and keeps that value on error events, where postIds stays
     * null.
     */
    public static class PostsResponse extends BaseResponse {
        public String objectId;
        public String slug;
        public ArrayList<String> postIds;
        public boolean containsMorePosts = true;
        public boolean nextPageLoading = false;
        public LoaderType loaderType;
        public int trendingParam;

        public PostsResponse(Exception exception) {
            super(exception);
        }

        public PostsResponse() {
        }
    }
}
