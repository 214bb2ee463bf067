/*
 * Runs as an intent service that loads pages of recommended posts for a logged-in user, keyed by
 * the id of the last post already shown. A null last id rebuilds the list from order 0; any other
 * id appends the page after that post's recommendedOrder. Success and error responses both carry
 * nextPageLoading, so the receiver can tell a next-page load from a first load. Success responses
 * also say whether more posts may follow.
 */
package com.zenririx.android.zenririx.services;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zenririx.android.zenririx.BaseApplication;
import com.zenririx.android.zenririx.callers.PostServiceCaller;
import com.zenririx.android.zenririx.data.realm.Post;
import com.google.gson.JsonObject;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class RecommendedService extends BaseIntentService<RecommendedService.RecomendedServiceResponse> {

    private static final String JSON_POSTS = "posts";
	private static final String JSON_META = "meta";
	private static final String JSON_COUNT = "count";
	private static final String JSON_URL = "url";

    private static final String PARAM_LAST_POST_ID = "PARAM_LAST_POST_ID";

    /**
     * initParams sets this from the intent before handleLoad runs; it is null when the first page
     * is requested.
     */
    private String mLastPostId;

    public RecommendedService() {
        super("RecomendedService", RecomendedServiceResponse.class);
    }

    public class RecomendedServiceResponse extends BaseResponse {
        public boolean containsMorePosts = true;
        public boolean nextPageLoading = false;
        public RecomendedServiceResponse(Exception e) {
            super(e);
        }
        public RecomendedServiceResponse() {}
    }

    @Override
    public void initParams(Intent intent) {
        mLastPostId = intent.getStringExtra(PARAM_LAST_POST_ID);
    }

    @Override
    public void handleLoad() throws JSONException, IOException {
        // A logged-out user gets no response at all, not even an error.
        if(!BaseApplication.getInstance().isUserLoggedIn()) return;

        PostServiceCaller caller = BaseApplication.getInstance().getRestAdapters().getRestAdapter().create(PostServiceCaller.class);
        Response<JsonObject> resp = caller.getRecommends(BaseApplication.getInstance().getDeviceTokenHeaderValue(), mLastPostId, "dn-3-cz").execute();
        if(resp.isSuccessful()) {
            JSONObject response = getJSONObjectResponse(resp);
            getRealm().beginTransaction();
            int initialOrder = 0;
            if(mLastPostId == null) {
                // On a first page, every existing recommended order is cleared, so only the new
                // page keeps an order.
                Post.getRecommendedPosts(getRealm()).setValue("recommendedOrder", null);
            } else {
                Post lastRecommendedPost = Post.find(getRealm(), mLastPostId);
                // When the last post has order 19, the new page gets orders 20, 21 and so on.
                initialOrder = lastRecommendedPost.recommendedOrder + 1;
            }
            JSONArray postsArray = response.getJSONArray(JSON_POSTS);
            for(int i = 0; i < postsArray.length(); i++) {
                JSONObject postJson = postsArray.getJSONObject(i);
                Post.parseJsonResponseAndSaveToRealm(postJson, getRealm()).recommendedOrder = initialOrder + i;
            }
			JSONObject meta = response.getJSONObject(JSON_META);
			boolean containsMore;
			if(meta.has(JSON_COUNT)) {
				int count = meta.getInt(JSON_COUNT);
				// With count 20, a page of 20 posts means more may follow, while 15 means the list
				// ended; a missing count assumes more.
				containsMore = postsArray.length() >= count;
			} else containsMore = true;
			if(meta.has(JSON_URL)) {
				String listingUrl = meta.getString(JSON_URL);
				BaseApplication.getInstance().getSharedPrefsData().getTrackerListingUrls().setRecommendedListingUrl(listingUrl);
			}
            getRealm().commitTransaction();

            RecomendedServiceResponse res = new RecomendedServiceResponse();
            res.containsMorePosts = containsMore;
			// This must run before posting so the success response carries nextPageLoading.
			modifyResponseObject(res);
            res.setStatusOk();
            BaseApplication.postOnMain(res);
        } else {
            handleServerError(resp);
        }
    }

	@Override
	public RecomendedServiceResponse getResponseObject(Exception e){
		RecomendedServiceResponse res = new RecomendedServiceResponse(e);
		// Error responses get nextPageLoading too, so the receiver knows which load failed.
		modifyResponseObject(res);
		return res;
	}

	@Override
	public void modifyResponseObject(RecomendedServiceResponse response) {
		// A null or empty last id counts as a first-page load and gives false.
		response.nextPageLoading = !TextUtils.isEmpty(mLastPostId);
	}

    /**
     * Pass null as lastPostId to load the first page and anything else to fetch the page after
     * that post.
     */
    public static void load(Context c, String lastPostId) {
        try {
            Intent recommendedPostsService = new Intent(c, RecommendedService.class);
            recommendedPostsService.putExtra(PARAM_LAST_POST_ID, lastPostId);
            c.startService(recommendedPostsService);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
