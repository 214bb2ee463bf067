/*
 * Loads recommended posts for one post, grouped by tag and by category, and stores them in Realm.
 * load starts the service with the post id, and handleLoad requests the recommendations. Inside a
 * single Realm transaction, parseItem saves each tag or category and its posts and collects one
 * PostRecommend per group. The collected list is serialized with Gson into the post's JSON field
 * along with the update time, and a PostRecommendResponse carrying the post id is posted on the
 * main thread.
 */
package com.zenririx.android.zenririx.services.posts;

import android.content.Context;
import android.content.Intent;

import com.zenririx.android.zenririx.BaseApplication;
import com.zenririx.android.zenririx.callers.PostServiceCaller;
import com.zenririx.android.zenririx.data.realm.AuthorTagCategory;
import com.zenririx.android.zenririx.data.realm.Post;
import com.zenririx.android.zenririx.services.BaseIntentService;
import com.zenririx.android.zenririx.services.BaseResponse;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class PostRecommendsService extends BaseIntentService<PostRecommendsService.PostRecommendResponse> {
    private static final String PARAM_POST_ID = "PARAM_POST_ID";
    private static final String JSON_POSTS = "posts";
    private static final String JSON_TAGS = "tags";
    private static final String JSON_CATEGORIES = "categories";
    private static final String JSON_TAG = "tag";
    private static final String JSON_CATEGORY = "category";

    private String mPostId;

    public PostRecommendsService() {
        super("PostService", PostRecommendResponse.class);
    }

    @Override
    public void initParams(Intent intent) {
        mPostId = intent.getStringExtra(PARAM_POST_ID);
    }

    @Override
    public void handleLoad() throws JSONException, IOException {
        PostServiceCaller caller =
                BaseApplication.getInstance().getRestAdapters().getRestAdapter().create(PostServiceCaller.class);
        Call<JsonObject> call = caller.getPostRecommends(BaseApplication.getInstance().getDeviceTokenHeaderValue(), mPostId, "dn-3-cz");
        Response<JsonObject> response = call.execute();

        if (response.isSuccessful()) {
            JSONObject resultObj = getJSONObjectResponse(response);

            // Everything up to the commit belongs to this one transaction, including the Realm
            // writes made inside parseItem, so parseItem relies on it being open.
            getRealm().beginTransaction();

            ArrayList<Post.PostRecommend> postRecommends = new ArrayList<>();
            // Tag groups are added before category groups, so the stored list keeps that order;
            // array elements that are not JSON objects are skipped.
            JSONArray jsonArray = resultObj.getJSONArray(JSON_TAGS);
            for (int i = 0; i < jsonArray.length(); i++) {
                Object json = jsonArray.get(i);
                if (json instanceof JSONObject) {
                    JSONObject jsonObj = (JSONObject) json;
                    parseItem(postRecommends, jsonObj, JSON_TAG, "tag");
                }
            }
            jsonArray = resultObj.getJSONArray(JSON_CATEGORIES);
            for (int i = 0; i < jsonArray.length(); i++) {
                Object json = jsonArray.get(i);
                if (json instanceof JSONObject) {
                    JSONObject jsonObj = (JSONObject) json;
                    parseItem(postRecommends, jsonObj, JSON_CATEGORY, "category");
                }
            }

            Post post = Post.find(getRealm(), mPostId);
            Gson gson = new Gson();
            // The groups are kept as one JSON string rather than as Realm objects; for example,
            // one tag with posts a and b becomes a single element holding that tag's id and the
            // ids a and b.
            post.setPostRecommendsJson(gson.toJson(postRecommends));
            // Milliseconds since the epoch, taken from the device clock.
            post.setLastRecommendedPostsUpdateTime(new Date().getTime());

            getRealm().commitTransaction();

            PostRecommendResponse baseEvent = new PostRecommendResponse();
            modifyResponseObject(baseEvent);
            baseEvent.setStatusOk();
            BaseApplication.postOnMain(baseEvent);
        } else {
            handleServerError(response);
        }
    }

    @Override
    public PostRecommendResponse getResponseObject(Exception e) {
        PostRecommendResponse response = new PostRecommendResponse(e);
        modifyResponseObject(response);
        return response;
    }

    @Override
    public void modifyResponseObject(PostRecommendResponse response) {
        response.postId = mPostId;
    }

    /**
     * Turns one group object into a PostRecommend appended to outList. The group is skipped when
     * jsonTagCategoryKey is missing. Otherwise the tag or category is saved with the given type,
     * each entry of its posts array is saved as a Post, and the ids are kept in array order.
     * Category groups also store their id in tagId. A group that has the key but no posts array
     * throws JSONException.
     */
    private void parseItem(final List<Post.PostRecommend> outList, final JSONObject jsonObject, final String jsonTagCategoryKey, final String authorTagCategoryType) throws JSONException {
        if (jsonObject.has(jsonTagCategoryKey)) {
            AuthorTagCategory authorTagCategory = AuthorTagCategory.parseJsonResponseAndSaveToRealm(jsonObject.getJSONObject(jsonTagCategoryKey), getRealm(), authorTagCategoryType);

            List<String> postIds = new ArrayList<>();
            JSONArray postsArr = jsonObject.getJSONArray(JSON_POSTS);
            for (int j = 0; j < postsArr.length(); j++) {
                Post post = Post.parseJsonResponseAndSaveToRealm(postsArr.getJSONObject(j), getRealm());
                postIds.add(post.getId());
            }
            Post.PostRecommend postRecommend = new Post.PostRecommend();
            postRecommend.tagId = authorTagCategory.getId();
            postRecommend.postIds = postIds;
            outList.add(postRecommend);
        }
    }

    /**
     * Start errors are printed and swallowed, and no response event follows.
     */
    public static void load(Context context, String postId) {
        try {
            Intent i = new Intent(context, PostRecommendsService.class);
            i.putExtra(PARAM_POST_ID, postId);
            context.startService(i);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sent on success and, through getResponseObject, on failure; postId tells receivers which
     * post the event concerns.
     */
    public class PostRecommendResponse extends BaseResponse {
        public String postId;

        public PostRecommendResponse(Exception exception) {
            super(exception);
        }

        public PostRecommendResponse() {}
    }
}
